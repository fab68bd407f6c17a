/*
 * Builds catchup parameters for a playlist and playback request, and rewrites play commands when a
 * saved position must be applied to a catchup stream. createCatchup merges the playlist's source
 * settings with the request's player options in getDefaultSettings. It then resolves an AUTODETECT
 * type in determineDefaultType, and returns null whenever either step yields no settings.
 * applyCatchup drives shiftCatchupNow and resolveUri, which rebuild the command's URL through the
 * request. The intent and cursor readers turn stored settings back into SourceKey values; the
 * intent keys are shared with writeSettingsToIntent.
 */
package app.catchup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.playback.PlaybackPosition;
import app.core.playback.PlaybackServiceHolder;
import app.util.StringUtils;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;
import app.playlist.db.PlaylistPrefs;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public final class CatchupHelper {
    /**
     * AUTODETECT with no template and days -1; passed as the source to getDefaultSettings, the -1
     * days would be replaced by 5.
     */
    public static final SourceKey DEFAULT_SETTINGS =
            new SourceKey(PlaylistType.AUTODETECT, null, -1);

    @Nullable
    public static CatchupParams createCatchup(Playlist playlist, PlaybackRequest request, long start,
                                              long position, long end, long now) {
        SourceKey settings = request.playerOptions;

        // Null here means the playlist has no source settings, or the program options set days to
        // 0; either way no catchup is offered.
        SourceKey catchupSettings = getDefaultSettings(playlist.source, settings);
        if (catchupSettings == null) return null;

        // Only AUTODETECT needs resolving; determineDefaultType returns null when neither the URL
        // nor the provider checks match, which again ends in no catchup.
        if (catchupSettings.type == PlaylistType.AUTODETECT)
            catchupSettings = determineDefaultType(playlist, request, catchupSettings);
        if (catchupSettings == null) return null;

        // The constructor order is type, days, template, playlistUrl, now, start, position, end,
        // so now goes before start here even though this method takes it last.
        return new CatchupParams(catchupSettings.type, catchupSettings.days, catchupSettings.template,
                playlist.url, now, start, position, end);
    }

    /**
     * Program options only override the source when the source type is AUTODETECT; for any other
     * source, or a null one, the source is returned as is and program options are ignored.
     * Example: source days 7 with program days -1 gives the program options with days 7; source
     * days -1 with no program options gives the source with days 5.
     */
    @Nullable
    private static SourceKey getDefaultSettings(@Nullable SourceKey source, @Nullable SourceKey programSettings) {
        if (source != null && source.type == PlaylistType.AUTODETECT) {
            if (programSettings != null) {
                // Days 0 in the program options switches catchup off outright.
                if (programSettings.days == 0) return null;
                else if (programSettings.days < 0 && source.days > 0)
                    programSettings = programSettings.withDays(source.days);
            }

            // Whichever settings are in effect, days of zero or below fall back to 5, so a
            // non-null result from this branch has positive days.
            if ((programSettings != null ? programSettings : source).days <= 0)
                programSettings = (programSettings != null ? programSettings : source).withDays(5);
            return programSettings != null ? programSettings : source;
        }

        return source;
    }

    /**
     * Xtream Codes URLs are checked first and win over the provider checks; both results keep the
     * days already settled and carry no template.
     */
    @Nullable
    private static SourceKey determineDefaultType(Playlist playlist, PlaybackRequest request, @NonNull SourceKey settings) {
        if (isXtreamCodesUrl(playlist.url))
            return new SourceKey(PlaylistType.XTREAM_CODES, null, settings.days);

        // The display name and the request URL's host are both matched by substring against fixed
        // lists, so any host that merely contains a listed name also matches.
        String detectedProviderName = PlaylistPrefs.getDisplayName(playlist.url, playlist.name);
        String host = Uri.parse(request.url).getHost();
        if ((StringUtils.contains(detectedProviderName, "edem")
                || StringUtils.contains(detectedProviderName, "эдем"))
                || (host != null &&
                (host.contains("kartoshkaka.ru")
                        || host.contains("iptvspy.me")
                        || host.contains("shukinuki.ru")
                        || host.contains("machkalan.ru")
                        || host.contains("suklakakl.site")
                        || host.contains("ottrast.com")))) {
            return new SourceKey(PlaylistType.SHIFT, null, settings.days);
        }

        return null;
    }

    /**
     * True only for a URL with exactly one path segment, get.php, non-empty username and password
     * query parameters and type m3u_plus; a path of /api/get.php has two segments and fails. Any
     * exception while parsing counts as false.
     */
    private static boolean isXtreamCodesUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return (uri.getPathSegments().size() == 1
                    && "get.php".equals(uri.getPathSegments().get(0))
                    && !StringUtils.isEmpty(uri.getQueryParameter("username"))
                    && !StringUtils.isEmpty(uri.getQueryParameter("password"))
                    && "m3u_plus".equals(uri.getQueryParameter("type")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the three extras that readSettingsFromIntent reads back; the key strings in both
     * methods must stay identical.
     */
    public static void writeSettingsToIntent(Intent intent, SourceKey source) {
        intent.putExtra("catchupSettings.type", source.type.code);
        intent.putExtra("catchupSettings.template", source.template);
        intent.putExtra("catchupSettings.days", source.days);
    }

    /**
     * The request is copied with its catchup params set to null before the URL is built, so the
     * returned command carries no catchup state.
     */
    @NonNull
    public static PlayCommand resolveUri(PlayCommand command, boolean content) {
        PlaybackRequest request = command.request.withCatchup(null);
        return new PlayCommand(Uri.parse(request.buildCatchupUrl(content)), request);
    }

    /**
     * position is an offset from catchup.start, and the sum is compared with
     * System.currentTimeMillis(). Example: start 1,000,000 and position 30,000 give 1,030,000; if
     * the clock reads 1,020,000 that point lies ahead, so catchup is dropped via resolveUri.
     * Otherwise the params are rebuilt with now set to the clock time and the new absolute
     * position.
     */
    @NonNull
    public static PlayCommand shiftCatchupNow(PlayCommand command, CatchupParams catchup,
                                              long position, boolean content) {
        long newPosition = position + catchup.start;
        long now = System.currentTimeMillis();
        if (newPosition > now) return resolveUri(command, content);

        catchup = new CatchupParams(catchup.type, catchup.days, catchup.template,
                catchup.playlistUrl, now, catchup.start, newPosition,
                catchup.end);

        PlaybackRequest request = command.request.withCatchup(catchup);
        return new PlayCommand(Uri.parse(request.buildCatchupUrl(content)), request);
    }

    /**
     * A pending position is used once: with catchup it is folded into the catchup URL, without
     * catchup it becomes the seek start, and then pos.position is reset to the -1 sentinel. With
     * no pending position, a non-live catchup that is not an expired Flussonic one starts at 0; in
     * other cases startPosition is left as it was.
     */
    @NonNull
    public static PlayCommand applyCatchup(@NonNull PlayCommand command, PlaybackPosition pos, boolean content) {
        CatchupParams catchup = command.request.catchupOptions;

        if (pos != null && pos.position != -1) {
            if (catchup != null) {
                command = shiftCatchupNow(command, catchup, pos.position, content);
                // The playback service, when running, is given the rebuilt command so its current
                // session matches what will play.
                PlaybackService service = PlaybackServiceHolder.getService();
                if (service != null) service.setCurrentSession(command);

                // The offset is already encoded in the catchup URL, so playback starts from the
                // beginning of that stream.
                command.startPosition = 0;
            } else
                command.startPosition = pos.position;

            pos.position = -1;
        } else if (catchup != null && !catchup.isLive() && !catchup.isFlussonicExpired())
            command.startPosition = 0;

        return command;
    }

    /**
     * A type of -1, including an absent extra, returns defaultValue; otherwise a missing days
     * extra reads as -1 and a missing template as null.
     */
    public static SourceKey readSettingsFromIntent(Intent requestIntent, SourceKey defaultValue) {
        int catchupType = requestIntent.getIntExtra("catchupSettings.type", -1);
        return catchupType == -1 ? defaultValue : new SourceKey(
                PlaylistType.fromCode(catchupType),
                requestIntent.getStringExtra("catchupSettings.template"),
                requestIntent.getIntExtra("catchupSettings.days", -1));
    }

    /**
     * Returns null when the type column is SQL NULL, when its code maps to no PlaylistType, or
     * when any of the three columns is missing, since getColumnIndexOrThrow then throws
     * IllegalArgumentException.
     */
    @Nullable
    public static SourceKey readSettingsFromCursor(Cursor c, String typeKey, String templateKey, String daysKey) {
        try {
            int pos = c.getColumnIndexOrThrow(typeKey);
            if (c.isNull(pos))
                return null;

            PlaylistType type = PlaylistType.fromCode(c.getInt(pos));
            if (type == null) return null;

            int posTemplate = c.getColumnIndexOrThrow(templateKey);
            int posDays = c.getColumnIndexOrThrow(daysKey);
            return new SourceKey(type, c.getString(posTemplate), c.getInt(posDays));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
