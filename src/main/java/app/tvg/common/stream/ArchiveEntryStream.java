package app.tvg.common.stream;

import java.io.IOException;
import java.io.InputStream;

import app.tvg.common.archive.ArchiveReader;

/**
 * The current entry of an archive as a stream. Closing it leaves the archive open, so the next
 * entry can still be read.
 */
public class ArchiveEntryStream extends InputStream {
    public final ArchiveReader archive;

    public ArchiveEntryStream(ArchiveReader archive) {
        this.archive = archive;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return archive.read(buffer, offset, length);
    }

    @Override
    public void close() {
    }
}
