package app.epg.schedule;

import app.stream.ByteReader;
import d.a.a.c.n;

import java.nio.charset.Charset;

/**
 * Binds a byte reader to an n buffer. fileExtension is shared by every instance.
 */
public class ScheduleStore {
    public static String fileExtension = ".pdt";

    public static final Charset charset = Charset.forName(d.a.a.a_2.u);
    public final ByteReader database;
    public final n buffer = new n();

    public ScheduleStore(ByteReader database) {
        this.database = database;
    }

}
