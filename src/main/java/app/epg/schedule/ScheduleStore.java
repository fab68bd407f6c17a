package app.epg.schedule;

import app.stream.ByteReader;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.prober.UTF8Prober;

import java.nio.charset.Charset;

/**
 * Binds a byte reader to a UTF-8 prober buffer. fileExtension is shared by every instance.
 */
public class ScheduleStore {
    public static String fileExtension = ".pdt";

    public static final Charset charset = Charset.forName(Constants.CHARSET_UTF_8);
    public final ByteReader reader;
    public final UTF8Prober prober = new UTF8Prober();

    public ScheduleStore(ByteReader reader) {
        this.reader = reader;
    }

}
