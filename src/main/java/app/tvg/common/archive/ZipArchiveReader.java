package app.tvg.common.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip stream. Names not flagged as UTF-8 are read as CP866, the code page that DOS and
 * Windows zip tools use for Cyrillic names.
 */
public class ZipArchiveReader implements ArchiveReader {
    public final ZipInputStream zip;

    public ZipArchiveReader(InputStream in) {
        zip = new ZipInputStream(in, Charset.forName("CP866"));
    }

    @Override
    public ArchiveEntry nextEntry() throws IOException {
        ZipEntry entry = zip.getNextEntry();
        return entry == null ? null : new ArchiveEntry(entry.getName());
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return zip.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
