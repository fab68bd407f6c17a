/*
 * Reports read progress to a listener as a percentage, taking the stream's available() at the
 * first bulk read as the total size.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends FilterInputStream {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    public ProgressInputStream.ProgressListener listener;
    public int total = -1;
    public int remaining;

    public int read(byte[] buffer, int offset, int length) throws IOException {
        // total stays -1 until the first read, and an available() of 0 is raised to 1 so that the
        // division below never divides by zero.
        if (total == -1) {
            total = this.available();
            if (total == 0) {
                total = 1;
            }

            remaining = total;
        }

        int count = super.read(buffer, offset, length);
        if (count != -1) {
            remaining -= count;
            // Example: with a total of 200, reads of 50 and then 100 report 25 and then 75; if
            // available() understated the size, remaining goes negative and the percentage exceeds
            // 100.
            this.listener.onProgress((int) (100L * (total - remaining) / total));
            return count;
        } else {
            this.listener.onProgress(100);
            return count;
        }
    }

    public ProgressInputStream(InputStream in, ProgressInputStream.ProgressListener listener) {
        super(in);
        this.listener = listener;
    }
}
