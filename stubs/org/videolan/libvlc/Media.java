/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A location to play, with its meta values and options. Reference counted: the creator holds one
 * reference, a player holding it and every getMedia() add one, release() drops one. The tracks are
 * those a player saw when it opened the location.
 */
public class Media {

    public static class Track {

        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;

        Track(int type) {
            this.type = type;
        }
    }

    public static class VideoTrack extends Track {

        public static class Orientation {
            public static final int TopLeft = 0;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            super(Type.Video);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }

    /**
     * The stand-in raises no media events, so the listener is not kept.
     */
    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    final LibVLC libVLC;
    final Uri uri;
    /** Options in the ":name=value" form; http-user-agent and http-referrer are read on open. */
    final List<String> options = new ArrayList<>();
    final SparseArray<String> meta = new SparseArray<>();
    Track[] tracks = new Track[0];
    int references = 1;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public synchronized void addOption(String option) {
        options.add(option);
    }

    /**
     * Keeps a meta value by its type (0 title, 9 setting, 15 artwork URL).
     */
    public synchronized void nativeSetMeta(int type, String value) {
        meta.put(type, value);
    }

    public void setEventListener(EventListener listener) {
    }

    /**
     * The value of option name: this media's ":name=value", else set, else the LibVLC's
     * "--name=value"; null when none is given.
     */
    synchronized String option(String name, String set) {
        for (String option : options) {
            if (option.startsWith(":" + name + "=")) {
                return option.substring(name.length() + 2);
            }
        }
        if (set != null) {
            return set;
        }
        for (String option : libVLC.options) {
            if (option.startsWith("--" + name + "=")) {
                return option.substring(name.length() + 3);
            }
        }
        return null;
    }

    synchronized void setTracks(Track... tracks) {
        this.tracks = tracks;
    }

    /**
     * The tracks seen when a player opened this media; empty before that.
     */
    private synchronized Track[] nativeGetTracks() {
        return tracks.clone();
    }

    synchronized void retain() {
        references++;
    }

    /**
     * Drops one reference; the last one lets go of the meta, options and tracks. The URI stays
     * readable.
     */
    public synchronized void release() {
        if (references > 0 && --references == 0) {
            meta.clear();
            options.clear();
            tracks = new Track[0];
        }
    }
}
