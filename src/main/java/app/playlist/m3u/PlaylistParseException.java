package app.playlist.m3u;

import java.io.IOException;

/**
 * The content is not a playlist the parser understands.
 */
public class PlaylistParseException extends IOException {

    public PlaylistParseException(String message) {
        super(message);
    }

    public PlaylistParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
