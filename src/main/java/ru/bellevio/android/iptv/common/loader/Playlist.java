/*
 * Holds an immutable playlist entry (id, URL, name, aliases and an optional source key) that can
 * be passed between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must read and write the fields in the same order, with -1 marking an absent source key.
 */
package ru.bellevio.android.iptv.common.loader;

import app.core.factory.Utils;

import android.os.Parcel;
import android.os.Parcelable;

import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;

import java.util.Arrays;

public class Playlist implements Parcelable {

    public final String name;
    public final String[] aliases;
    public final String url;
    public final long id;
    public final SourceKey source;

    public Playlist(long id, String url, String name, String[] aliases, SourceKey source) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.aliases = aliases;
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(url);
        out.writeString(name);
        out.writeStringArray(aliases);
        // The source key is flattened to its type code, template and days, in that order.
        if (source != null) {
            out.writeInt(source.type.code);
            out.writeString(source.template);
            out.writeInt(source.days);
        } else {
            // -1 stands for a null source, so no real type code may be -1.
            out.writeInt(-1);
        }
    }

    public static final Parcelable.Creator<Playlist> CREATOR
            = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }
        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public Playlist(Parcel in) {
        id = in.readLong();
        url = in.readString();
        name = in.readString();
        aliases = in.createStringArray();
        int type = in.readInt();
        // Fields after the type code are read only when a source was written, matching
        // writeToParcel.
        if (type != -1) {
            source = new SourceKey(PlaylistType.fromCode(type), in.readString(), in.readInt());
        } else {
            source = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist))
            return false;

        Playlist p = (Playlist) o;
        // The name is not compared: two playlists that differ only in name are equal.
        return p.id == id
                && Utils.equalsNullSafe(url, p.url)
                && Arrays.equals(aliases, p.aliases)
                && Utils.equalsNullSafe(source, p.source);
    }

    @Override
    public int hashCode() {
        // The hash mixes only id, url and aliases; equal playlists share these, so they hash alike
        // even though source is ignored.
        int result = (int) id * 17 + 37 + 17;
        // Source should be ignored.
        return (url.hashCode() * result + 17) * Arrays.hashCode(aliases);
    }
}
