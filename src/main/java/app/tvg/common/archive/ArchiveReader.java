package app.tvg.common.archive;

import java.io.IOException;

/**
 * Reads the entries of an archive one after another. read returns the bytes of the current entry
 * only, and -1 at its end.
 */
public interface ArchiveReader {
    /**
     * Moves to the next entry; null at the end of the archive.
     */
    ArchiveEntry nextEntry() throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
