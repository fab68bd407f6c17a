package app.tvg.database;

import android.content.ContentResolver;
import android.net.Uri;

import ru.bellevio.android.tvg.provider.TvgProvider;

public class ChannelUris {

    public static Uri baseUri;

    public static Uri getBaseUri() {

        // Parsed only on the first call.
        if (baseUri == null)
            baseUri = Uri.parse(
                    new StringBuilder()
                            .append(ContentResolver.SCHEME_CONTENT)
                            .append("://")
                            .append(TvgProvider.authority)
                            .toString()
            );

        return baseUri;
    }
}
