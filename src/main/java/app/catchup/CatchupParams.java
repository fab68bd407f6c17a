/*
 * Holds one catchup request as immutable values: the type and day limit, the URL template, the
 * playlist URL and four timestamps. It can be built from a Bundle or from JSON and written back to
 * JSON, with toJson and fromJson using the same eight keys. isLive, isFlussonicExpired and
 * isSameCatchup derive their answers only from these fields.
 */
package app.catchup;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.factory.Utils;
import app.tvg.playlist.PlaylistType;

public class CatchupParams {
    public final PlaylistType type;
    public final int days;
    public final String playlistUrl;
    public final String template;
    public final long start;
    public final long end;
    public final long now;
    /**
     * Equal to now when the params describe live playback; see isLive.
     */
    public final long position;

    public CatchupParams(@NonNull PlaylistType type, int days, String template, String playlistUrl,
                         long now, long start, long position, long end) {
        this.type = type;
        this.days = days;
        this.playlistUrl = playlistUrl;
        this.template = template;
        this.now = now;
        this.start = start;
        this.position = position;
        this.end = end;
    }

    /**
     * Missing Bundle keys fall back to defaults: type code 0, days 0, null strings and 0 for every
     * timestamp, so a partly filled Bundle still yields params.
     */
    @Nullable
    public static CatchupParams fromBundle(@Nullable Bundle bundle) {
        if (bundle == null)
            return null;

        return new CatchupParams(
                PlaylistType.fromCode(bundle.getInt("catchupType", 0)),
                bundle.getInt("catchupDays"),
                bundle.getString("catchupTemplate"),
                bundle.getString("catchupPlaylistUrl"),
                bundle.getLong("catchupNow", 0),
                bundle.getLong("catchupStart", 0),
                bundle.getLong("catchupPosition", 0),
                bundle.getLong("catchupEnd", 0));
    }

    /**
     * Unlike fromBundle, every key is required; a missing or mistyped key throws JSONException,
     * which is logged and turns into null.
     */
    @Nullable
    public static CatchupParams fromJson(JSONObject json) {
        if (json == null)
            return null;

        try {
            return new CatchupParams(
                    PlaylistType.fromCode(json.getInt("catchupType")),
                    json.getInt("catchupDays"),
                    json.getString("catchupTemplate"),
                    json.getString("catchupPlaylistUrl"),
                    json.getLong("catchupNow"),
                    json.getLong("catchupStart"),
                    json.getLong("catchupPosition"),
                    json.getLong("catchupEnd"));
        } catch (JSONException e) {
            Log.e("a", "Error parsing json", e);
            return null;
        }
    }

    /**
     * Compares only playlist URL, start, end and live state; type, days, template and now are
     * ignored. Positions count only when neither side is live, so two live params on the same URL
     * with start 100 and end 200 are equal whatever their positions.
     */
    public static boolean isSameCatchup(@Nullable CatchupParams params, @Nullable CatchupParams other) {
        if (params == null) return other == null;
        if (other == null) return false;

        return Utils.equalsNullSafe(params.playlistUrl, other.playlistUrl)
                && params.start == other.start && params.end == other.end
                && params.isLive() == other.isLive()
                && (params.isLive() || params.position == other.position);
    }

    /**
     * Live means position equals now exactly; a position even 1 ms behind now counts as recorded
     * playback.
     */
    public boolean isLive() {
        return now == position;
    }

    /**
     * Only FLUSSONIC params expire, once now is past end; applyCatchup then leaves the command's
     * start position untouched.
     */
    public boolean isFlussonicExpired() {
        return type == PlaylistType.FLUSSONIC && now > end;
    }

    /**
     * Writes the same eight keys fromJson reads, storing the type by its code; returns null if
     * JSONObject.put throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("catchupType", type.code);
            json.put("catchupDays", days);
            json.put("catchupPlaylistUrl", playlistUrl);
            json.put("catchupTemplate", template);
            json.put("catchupNow", now);
            json.put("catchupStart", start);
            json.put("catchupPosition", position);
            json.put("catchupEnd", end);
            return json;
        } catch (JSONException e) {
            Log.e("a", "Error creating json", e);
            return null;
        }
    }
}
