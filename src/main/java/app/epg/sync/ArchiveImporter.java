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

    public final EpgImporter context;
    public final ChannelCacheWriter channelHandler;
    public final SourceState sourceState;

    /**
     * The new write queue is stored on the context as well as handed to the channel cache writer,
     * so release() stops it, also when a session for an .xml entry replaces it later.
     */
    public ArchiveImporter(EpgImporter context, SourceState sourceState) {
        this.context = context;

        DatabaseHelper writeQueue = context.writeQueue = new DatabaseHelper(context.resolver,
                new EventValuesBuilder(context), context.batchSize, context.queueSize);
        this.channelHandler = new ChannelCacheWriter(
                new EpgWriterConfig(context.resolver, context.matcher, writeQueue,
                        context.batchSize, context.startTime, context.cancelToken),
                sourceState, context.cacheDir);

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
                        this.context.createSession(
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
