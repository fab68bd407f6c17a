/*
 * Parses one XMLTV source stream, with this writer as the parser's callback for each channel, and
 * decides per channel whether its cached state takes this source's version; ids of refreshed
 * channels collect in loadedChannelIds.
 */
package app.epg.sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.epg.xmltv.XmlChannel;
import app.tvg.cache.ChannelState;
import app.tvg.cache.SourceState;
import app.core.factory.Utils;

/**
 * Writer of XMLTV sources.
 */
public final class XmlSourceLoader extends EpgWriter {

    public final Set<String> loadedChannelIds = new HashSet<>();
    public final InputStream input;

    public XmlSourceLoader(EpgWriterConfig config, SourceState source, InputStream input) {
        super(config, source);
        this.input = input;
    }

    @Override
    public void commitBatch() throws IOException {

        try {
            Utils.parseXmlEpgStream(input, this, this.source.language);
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup and SAX failures surface as IOException, the only checked type
            // commitBatch declares.
            throw new IOException(e);
        }
    }

    public void addChannels(XmlChannel xmlChannel) {

        checkCancelled();

        String channelId = xmlChannel.id;
        ChannelState entry = loadChannel(channelId);

        for (String name : xmlChannel.displayNames) {
            if (source.changed) {
                changedChannels.put(name, entry);
            }
        }

        boolean changed = matchesChannel(channelId);

        if (!changed) {
            for (String name : xmlChannel.displayNames) {
                if (isKnownChannel(name)) {
                    changed = true;
                    break;
                }
            }
        }

        // Only relevant channels whose cached entry differs from the source in time, zone offset
        // or language are refreshed; a repeated id is stored once in the set.
        if (changed && !entry.matches(source)) {
            loadedChannelIds.add(channelId);
            applySourceVersion(entry);
        }
    }
}
