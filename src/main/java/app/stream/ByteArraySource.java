/*
 * Serves bytes from an in-memory array, with one position that read, readByte and seek all share.
 */
package app.stream;

import java.io.EOFException;

public class ByteArraySource extends ByteReader {
    public final byte[] data;
    public int position = 0;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    public int read(byte[] buffer) {
        // Copies at most the bytes that are left: with 10 bytes, position 8 and a 4-byte buffer,
        // it copies 2, and at the end it returns 0 rather than -1.
        int count = this.data.length - this.position;
        if (buffer.length < count) {
            count = buffer.length;
        }

        System.arraycopy(this.data, this.position, buffer, 0, count);
        this.position += count;
        return count;
    }

    public void close() {
    }

    /**
     * No range check is made; a position outside the array makes readByte report end of stream.
     */
    public void seek(int pos) {
        this.position = pos;
    }

    public int readByte() {
        try {
            // An index past the array end becomes an EOFException that is thrown unchecked; the
            // position has still advanced by one.
            return this.data[this.position++] & 255;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw sneakyThrow(new EOFException());
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
