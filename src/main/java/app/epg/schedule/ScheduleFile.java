package app.epg.schedule;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.prober.CharsetProber;

import app.stream.ByteArraySource;
import app.stream.ByteReader;
import app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A JTV schedule: the .ndx index file holds the start times, the data file the titles. The index
 * is a record count, then per record 2 unused bytes, a Windows FILETIME and the offset of the
 * title in the data file. A title is its length followed by its bytes. All numbers are
 * little-endian.
 */
public class ScheduleFile extends ScheduleBase {
    /**
     * 1970-01-01 in milliseconds after 1601-01-01, where FILETIME counts from.
     */
    public static final long FILETIME_EPOCH = 11644473600000L;
    /**
     * The code page of JTV titles that are not UTF-8.
     */
    public static final Charset legacyCharset = Charset.forName(Constants.CHARSET_WINDOWS_1251);

    public final int[] titleOffsets;
    public final File data;
    /**
     * The data file, read whole at the first title.
     */
    private byte[] titles;

    public ScheduleFile(long[] startTimes, int[] titleOffsets, File data) {
        super(startTimes);
        this.titleOffsets = titleOffsets;
        this.data = data;
    }

    public static File indexFile(File dir, String channelKey) {
        return new File(dir, channelKey + ".ndx");
    }

    public static File dataFile(File dir, String channelKey) {
        return new File(dir, channelKey + ScheduleStore.fileExtension);
    }

    /**
     * Reads the whole index. The data file is opened only when a title is read, so it may still
     * be missing here.
     */
    public static ScheduleFile open(File index, File data) throws IOException {
        ByteReader reader = new ByteArraySource(readAll(index));
        try {
            int count = reader.readUnsignedShort();
            long[] starts = new long[count];
            int[] titleOffsets = new int[count];
            for (int i = 0; i < count; i++) {
                reader.readUnsignedShort();
                // FILETIME counts 100 ns ticks
                starts[i] = reader.readLong() / 10000 - FILETIME_EPOCH;
                titleOffsets[i] = reader.readUnsignedShort();
            }
            return new ScheduleFile(starts, titleOffsets, data);
        } finally {
            reader.close();
        }
    }

    /**
     * A title that the UTF-8 prober rejects is read as windows-1251.
     */
    @Override
    public String readTitle(int index) throws IOException {
        if (titles == null) {
            titles = readAll(data);
        }
        ScheduleStore store = new ScheduleStore(new ByteArraySource(titles));
        try {
            store.reader.seek(titleOffsets[index]);
            byte[] title = new byte[store.reader.readUnsignedShort()];
            store.reader.read(title);
            store.prober.handleData(title, 0, title.length);
            return new String(title, store.prober.getState() == CharsetProber.ProbingState.NOT_ME
                    ? legacyCharset : ScheduleStore.charset);
        } finally {
            store.reader.close();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            FileUtils.copy(in, bytes);
        }
        return bytes.toByteArray();
    }
}
