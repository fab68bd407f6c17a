package app.tvg.common.archive;

/**
 * One entry of an archive. Folder names end with "/".
 */
public class ArchiveEntry {
    public final String name;

    public ArchiveEntry(String name) {
        this.name = name;
    }
}
