/*
 * Titled time span whose scaleTo maps a moment onto the range 0 to max by how far into the span it
 * falls.
 */
package app.core.epg;

public class ProgramSpan {

    public final long start, end;
    public final String title;

    public ProgramSpan(long start, long end, String title, long id) {
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public long getDuration() {
        return end - start;
    }

    public int scaleTo(long start, int max) {
        if (start <= this.start)
            return 0;
        else if (start >= end)
            return max;

        // The division is reached only when this.start < start < end, so the duration is positive.
        // Example: span 100 to 200, time 150, max 10 gives 50 * 10 / 100 = 5.
        return (int) (((start - this.start) * max) / getDuration());
    }

}
