/*
 * Describes a channel list filter as a kind plus a display name. parse rebuilds a filter from JSON
 * with a "kind" field. Favorites and all-channels filters take their names from string resources.
 * Category filters also read "name" from the JSON.
 */
package e.a.a.a.a.channels;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.StringIds;

import org.json.JSONObject;

public class ChannelFilter {

    public final Kind kind;
    public final String name;

    public static ChannelFilter createFavorites(Context context) {
        // The display name is localized, so it follows the current locale and not the saved JSON.
        return new ChannelFilter(Kind.FAVORITES, context.getString(StringIds.favorites));
    }

    public static ChannelFilter createAll(Context context) {
        return new ChannelFilter(Kind.ALL, context.getString(StringIds.all_channels));
    }

    public ChannelFilter(@NonNull Kind kind, @NonNull String name) {
        this.kind = kind;
        this.name = name;
    }

    @Nullable
    public static ChannelFilter parse(Context context, @Nullable String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(json);
            // An unknown kind string makes valueOf throw; the catch below turns that into null.
            Kind kind = Kind.valueOf(object.getString("kind"));
            switch (kind) {
                case FAVORITES:
                    return createFavorites(context);
                case ALL:
                    return createAll(context);
                default:
                    // Only CATEGORY reaches this branch, and its JSON must contain "name".
                    return new ChannelFilter(kind, object.getString("name"));
            }
        } catch (Exception e) {
            // Malformed JSON or a missing field is logged and gives null, just like a null input.
            Log.e("a", "Error parsing json", e);
            return null;
        }
    }

    public enum Kind {FAVORITES, ALL, CATEGORY}
}
