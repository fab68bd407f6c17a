/*
 * Reads a file opened read-only through RandomAccessFile; seek moves the one file pointer that
 * both read and readByte advance.
 */
package app.stream;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessSource extends ByteReader {

    public final RandomAccessFile file;

    public RandomAccessSource(File source) throws FileNotFoundException {
        // Throws FileNotFoundException when the file cannot be opened for reading; once opened,
        // the file stays open until close.
        this.file = new RandomAccessFile(source, "r");
    }

    public int read(byte[] buffer) throws IOException {
        // Returns -1 at end of file and may fill less than the whole buffer.
        return this.file.read(buffer);
    }

    public void close() {
        try {
            // An IOException from closing is ignored.
            this.file.close();
        } catch (IOException ignored) {
        }

    }

    public void seek(int pos) throws IOException {
        // The int parameter limits seeks to offsets below 2^31.
        this.file.seek(pos);
    }

    public int readByte() {
        try {
            int value = this.file.read();
            // End of file becomes an EOFException, which the catch below rethrows unchecked
            // together with any other IOException.
            if (value < 0) {
                throw new EOFException();
            } else {
                return value;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
