package app.epg.sync;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.tvg.common.archive.ArchiveEntry;
import app.tvg.common.archive.ArchiveReader;
import app.tvg.common.archive.ZipArchiveReader;
import app.tvg.common.stream.ArchiveEntryStream;
import app.tvg.cache.SourceState;

/**
 * Imports archive file containing source and channel XMLTV EPG files.
 */
public class ArchiveImporter {

    public final EpgImporter importer;
    public final ChannelCacheWriter channelHandler;
    public final SourceState sourceState;

    /**
     * The new write queue is stored on the importer as well as handed to the channel cache writer,
     * so release() stops it, also when a session for an .xml entry replaces it later.
     */
    public ArchiveImporter(EpgImporter importer, SourceState sourceState) {
        this.importer = importer;

        DatabaseHelper writeQueue = importer.writeQueue = new DatabaseHelper(importer.resolver,
                new EventValuesBuilder(importer), importer.batchSize, importer.queueSize);
        this.channelHandler = new ChannelCacheWriter(
                new EpgWriterConfig(importer.resolver, importer.matcher, writeQueue,
                        importer.batchSize, importer.startTime, importer.cancelToken),
                sourceState, importer.cacheDir);

        this.sourceState = sourceState;
    }

    public void importStream(InputStream is) throws IOException, InterruptedException {

        ArchiveReader archive = new ZipArchiveReader(is);

        try {
            while (true) {
                // Entries are read in order, and a null entry marks the end of the archive.
                ArchiveEntry entry = archive.nextEntry();
                if (entry == null)
                    break;

                // Folder entries carry no data.
                if (entry.name.endsWith("/")) {
                    // Entry is a folder.
                    continue;
                }

                String name = entry.name;

                if (name.endsWith(".xml")) {
                    // Source
                    try {
                        // Each .xml entry is parsed as a source through a session that reads only
                        // the current entry. A failure is swallowed so that one bad source does
                        // not stop the remaining entries.
                        this.importer.createSession(
                                this.sourceState,
                                new BufferedInputStream(new ArchiveEntryStream(archive))).finish();
                    } catch (Exception ignored) {
                    }
                } else {
                    // Channel
                    this.channelHandler.load(name, archive);
                }
            }
        } finally {
            try {
                // A close failure is ignored so it cannot replace an exception thrown by the loop.
                archive.close();
            } catch (IOException ignored) {
            }
        }

        // This runs only after the archive is closed and only if the loop completed without
        // throwing.
        this.channelHandler.finish();
    }
}
