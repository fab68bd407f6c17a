/*
 * Adapts an InputStream to ByteReader for forward-only reading: read passes straight through, seek
 * is not supported, and readByte reports end of stream as an EOFException.
 */
package app.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamSource extends ByteReader {

    public final InputStream stream;

    public InputStreamSource(InputStream stream) {
        this.stream = stream;
    }

    public int read(byte[] buffer) throws IOException {
        // Returns whatever the stream gives, including -1 at the end, unlike readByte.
        return this.stream.read(buffer);
    }

    public void seek(int pos) {
        throw new UnsupportedOperationException();
    }

    public int readByte() {
        try {
            int value = this.stream.read();
            // A negative result means end of stream; it becomes an EOFException, which the catch
            // below rethrows unchecked along with any other IOException.
            if (value < 0) {
                throw new EOFException();
            } else {
                return value;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void close() {
        // A null stream is skipped, and an IOException from close is swallowed.
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException ignored) {
            }

        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
