/*
 * Passes reads through to the wrapped stream but ignores close, so the underlying stream stays
 * open after a consumer closes this wrapper.
 */
package app.playlist;

import java.io.FilterInputStream;
import java.io.InputStream;

public final class NonClosingInputStream extends FilterInputStream {

    public NonClosingInputStream(InputStream in) {
            super(in);
        }

        public void close() {
        }
}
