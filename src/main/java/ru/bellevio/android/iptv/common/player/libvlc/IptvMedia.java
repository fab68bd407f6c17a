package ru.bellevio.android.iptv.common.player.libvlc;

import app.core.factory.Utils;

import android.content.Context;

import app.core.image.IconResolver;
import app.core.player.vlc.MediaOptionsHelper;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Media for one PlayCommand. Equality and hash use only the URI and the hardware decoding flag,
 * not the meta values.
 */
public class IptvMedia extends Media {

    public boolean hardwareDecoding;

    public IptvMedia(LibVLC libVLC, Context context, PlayCommand command) {
        super(libVLC, command.uri);

        PlaybackRequest request = command.request;

        // Title, cast custom data and logo are written as meta entries by numeric type, before the
        // options are applied.
        nativeSetMeta(0, Utils.getChannelTitle(context, request));
        nativeSetMeta(9, ChromecastService.createCustomData(command).toString());
        if (request.logo != null) {
            try {
                // Never runs: getIconUrl throws URISyntaxException unchecked, and the catch needs it.
                if (false)
                    throw new URISyntaxException("", "");
                // Logo meta is skipped when the request has no logo or when resolving the icon URL
                // throws URISyntaxException.
                nativeSetMeta(15, URLDecoder.decode(IconResolver.getInstance(context).getIconUrl(request.logo, 0)));
            } catch (URISyntaxException ignored) {
            }
        }

        // Options depend on whether a cast session is connected. The result records whether
        // hardware decoding is on.
        hardwareDecoding = MediaOptionsHelper.applyOptions(context, this,
                request.videoOptions.pickCodec(ChromecastService.getInstance(context).castConnected));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IptvMedia &&
                getUri().equals(((IptvMedia)obj).getUri()) &&
                hardwareDecoding ==((IptvMedia)obj).hardwareDecoding;
    }

    @Override
    public int hashCode() {
        // Adds 1 when hardware decoding is on, so this agrees with equals. The same URI with and
        // without it gives hashes h and h+1.
        return getUri().hashCode() + (hardwareDecoding ? 1 : 0);
    }
}
