/*
 * Remembers the first -1 from the wrapped stream and from then on answers each bulk read with -1
 * and available with 0, without touching the wrapped stream again.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EofStickyInputStream extends FilterInputStream {

    public boolean eofReached;

    public EofStickyInputStream(InputStream in) {
        super(in);
    }
    public int available() throws IOException {
        return this.eofReached ? 0 : super.available();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!this.eofReached) {
            int count = super.read(buffer, offset, length);
            if (count != -1) {
                return count;
            }

            // Set only here, and nothing in the class clears it.
            this.eofReached = true;
        }

        return -1;
    }
}
