/*
 * Reads an XML file into an IptvConfig, checking the IptvConfig root tag and the version attribute
 * before four fill passes that each collect one section. Every pass finds its section elements
 * anywhere in the tree, walks their direct children of the matching entry name, and reads fields
 * from those children's child elements. Entries failing a section's check are dropped with a
 * warning key added to config.warnings, and most bad numbers only add warnings too. The document,
 * config and access-time bounds are instance fields that parse resets and the passes share, so
 * parse must run before isProxyEnabled is called.
 */
package app.iptv.config;

import app.util.StringUtils;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IptvConfigParser {

    /**
     * document, config and the bounds below are overwritten by every parse call, so concurrent
     * calls on one instance would share them.
     */
    public Document document;
    public IptvConfig config;
    public long maxAccessTime = 0;
    public long minAccessTime = 0;

    /**
     * Each call builds a new IptvConfig, so a config returned earlier is not changed by later
     * calls.
     */
    public IptvConfig parse(String path) throws ConfigException {
        try {
            this.config = new IptvConfig();
            // The access time bounds are this file's alone.
            this.maxAccessTime = 0;
            this.minAccessTime = 0;
            File fXmlFile = new File(path);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the parsed config
            disableFeature(dbFactory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbFactory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            document = dBuilder.parse(fXmlFile);
            // normalize merges adjacent text nodes, so each field element's text sits in one node.
            document.getDocumentElement().normalize();

            Node configNode = document.getDocumentElement();

            // Only the root element's name is checked; any other root stops the parse here.
            if (!configNode.getNodeName().equals("IptvConfig")) {
                throw new ConfigException("ERROR_WRONG_ROOT_TAG");
            }

            try {
                // A missing version attribute yields an empty string, which Integer.valueOf
                // rejects, so it ends as ERROR_UNKNOWN_VERSION; a value such as 3 only adds a
                // warning and parsing continues.
                int configVersion = Integer.valueOf(document.getDocumentElement().getAttribute("version"));
                if (configVersion > 2) {
                    config.warnings.add("ERROR_NEWER_CONFIG_VERSION");
                }
            } catch (NumberFormatException ex) {
                throw new ConfigException("ERROR_UNKNOWN_VERSION");
            }

            // Each pass writes a separate part of config, so this order fixes only the order in
            // which warnings are added.
            fillPlaylists(configNode);
            fillEpgSources(configNode);
            fillUdpProxies(configNode);
            fillPreferences(configNode);
        } catch (Exception ex) {
            // IOException, SAXException and ConfigException leave unchanged even though parse
            // declares only ConfigException.
            throw sneakyThrow(ex);
        }

        return config;
    }

    /**
     * A factory that does not recognize the feature throws ParserConfigurationException, which is
     * swallowed so parsing continues with that factory's default for it.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
    }

    private void fillPlaylists(Node configNode) {
        ArrayList<IptvConfig.Playlist> playlists = new ArrayList<>();
        // getElementsByTagName matches Playlists elements at any depth, so several such blocks
        // merge into one list in document order.
        NodeList playListsParent = ((Element) configNode).getElementsByTagName("Playlists");
        for (int i = 0; i < playListsParent.getLength(); i++) {
            Node listsNode = playListsParent.item(i);
            NodeList listsChilds = listsNode.getChildNodes();
            // Only direct children named Playlist count; whitespace text nodes and other elements
            // fail the name check.
            for (int p = 0; p < listsChilds.getLength(); p++) {
                Node playlistNode = listsChilds.item(p);
                if (playlistNode.getNodeName().equals("Playlist")) {
                    IptvConfig.Playlist playlist = new IptvConfig.Playlist();
                    NodeList mapChild = playlistNode.getChildNodes();
                    // Unknown child names, including #text whitespace nodes, fall through the
                    // switch, and a repeated child overwrites the earlier value.
                    for (int m = 0; m < mapChild.getLength(); m++) {
                        Node mNode = mapChild.item(m);
                        switch (mNode.getNodeName()) {
                            case "Name":
                                playlist.name = mNode.getTextContent();
                                break;
                            case "Url":
                                playlist.url = mNode.getTextContent();
                                break;
                            case "AccessTime":
                                long accessTime;
                                try {
                                    // The text is parsed as is, so whitespace around the digits
                                    // makes it non-numeric and leads to the warning and 0.
                                    accessTime = Long.valueOf(mNode.getTextContent());
                                    if (accessTime < 0) {
                                        config.warnings.add("WARNING_NEGATIVE_ACCESS_TIME");
                                        accessTime = 0;
                                    }
                                } catch (NumberFormatException ex) {
                                    config.warnings.add("WARNING_NO_LONG_FORMAT_ACCESS_TIME");
                                    accessTime = 0;
                                }
                                playlist.accessTime = accessTime;
                                // Bounds are updated before the URL check, so a playlist later
                                // dropped for lacking a URL still counts; for example times 7 then
                                // 4 give max 7 and min 4.
                                if (accessTime > maxAccessTime) {
                                    maxAccessTime = accessTime;
                                }
                                // minAccessTime of 0 marks the bound as not yet set, so the first
                                // access time read replaces it.
                                if (accessTime < minAccessTime || minAccessTime == 0) {
                                    minAccessTime = accessTime;
                                }
                                break;
                            case "CatchupType":
                                // Not guarded, so a non-numeric value aborts the whole parse
                                // call.
                                playlist.catchupType = Integer.valueOf(mNode.getTextContent());
                                break;
                            case "CatchupTemplate":
                                playlist.catchupTemplate = mNode.getTextContent();
                                break;
                            case "CatchupDays":
                                // Unguarded like CatchupType; catchupDays stays 0 when the element
                                // is absent.
                                playlist.catchupDays = Integer.valueOf(mNode.getTextContent());
                                break;
                        }
                    }
                    // Only the URL is required; Name, AccessTime and the catch-up fields are
                    // optional.
                    if (StringUtils.isEmpty(playlist.url)) {
                        config.warnings.add("WARNING_PLAYLIST_WITHOUT_URL");
                    } else {
                        playlists.add(playlist);
                    }
                }
            }
        }
        // The collected list and bounds replace the IptvConfig defaults wholesale.
        config.playlists = playlists;
        config.minAccessTime = minAccessTime;
        config.maxAccessTime = maxAccessTime;
    }

    private void fillEpgSources(Node configNode) {
        ArrayList<IptvConfig.EpgSource> sources = new ArrayList<>();
        NodeList epgSourcesParent = ((Element) configNode).getElementsByTagName("EpgSources");
        for (int i = 0; i < epgSourcesParent.getLength(); i++) {
            Node sourcesNode = epgSourcesParent.item(i);
            NodeList sourcesChilds = sourcesNode.getChildNodes();
            for (int p = 0; p < sourcesChilds.getLength(); p++) {
                Node sourceNode = sourcesChilds.item(p);
                if (sourceNode.getNodeName().equals("EpgSource")) {
                    IptvConfig.EpgSource source = new IptvConfig.EpgSource();

                    NamedNodeMap attMap = sourceNode.getAttributes();
                    // Without an active attribute the source stays inactive with no warning; only
                    // the exact text "true" activates it, so "TRUE" or "1" adds
                    // WARNING_SOURCE_WRONG_TRUE_VALUE and leaves it inactive.
                    if (attMap.getNamedItem("active") != null) {
                        Node namedItem = attMap.getNamedItem("active");
                        String sVal = namedItem.getTextContent();
                        if (!StringUtils.isEmpty(sVal)) {
                            if (sVal.equals("true")) {
                                source.active = true;
                            } else {
                                config.warnings.add("WARNING_SOURCE_WRONG_TRUE_VALUE");
                            }
                        }
                    }

                    NodeList mapChild = sourceNode.getChildNodes();
                    for (int m = 0; m < mapChild.getLength(); m++) {
                        Node mNode = mapChild.item(m);
                        switch (mNode.getNodeName()) {
                            case "Url":
                                source.url = mNode.getTextContent();
                                break;
                        }
                    }

                    // An active flag alone does not keep a source; its Url child decides.
                    if (StringUtils.isEmpty(source.url)) {
                        config.warnings.add("WARNING_SOURCE_WITHOUT_URL");
                    } else {
                        sources.add(source);
                    }
                }
            }
        }
        config.epgSources = sources;
    }

    private void fillUdpProxies(Node configNode) {
        boolean proxiesEnabled = false;

        ArrayList<IptvConfig.UdpProxy> proxies = new ArrayList<>();
        NodeList udpProxiesParent = ((Element) configNode).getElementsByTagName("UdpProxies");
        for (int i = 0; i < udpProxiesParent.getLength(); i++) {
            Node proxiesNode = udpProxiesParent.item(i);
            // The section flag turns true at the first UdpProxies block whose active attribute is
            // "true"; later blocks are then not checked, so their wrong active values add no
            // warning.
            if (!proxiesEnabled) {
                if (isProxyEnabled(proxiesNode)) {
                    proxiesEnabled = true;
                }
            }

            NodeList proxiesChilds = proxiesNode.getChildNodes();
            for (int p = 0; p < proxiesChilds.getLength(); p++) {
                Node proxyNode = proxiesChilds.item(p);
                if (proxyNode.getNodeName().equals("UdpProxy")) {
                    IptvConfig.UdpProxy proxy = new IptvConfig.UdpProxy();
                    // Each proxy's enabled flag comes from its own active attribute, independent
                    // of the section flag.
                    proxy.enabled = isProxyEnabled(proxyNode);

                    NodeList mapChild = proxyNode.getChildNodes();
                    for (int m = 0; m < mapChild.getLength(); m++) {
                        Node mNode = mapChild.item(m);
                        switch (mNode.getNodeName()) {
                            case "Name":
                                proxy.name = mNode.getTextContent();
                                break;
                            case "Host":
                                proxy.host = mNode.getTextContent();
                                break;
                            case "Port":
                                try {
                                    proxy.port = Integer.valueOf(mNode.getTextContent());
                                } catch (NumberFormatException ex) {
                                    // -1 makes the entry fail the port check below, so a
                                    // non-numeric port yields two warnings.
                                    proxy.port = -1;
                                    config.warnings.add("WARNING_NO_INT_FORMAT_PROXY_PORT");
                                }
                                break;
                            case "Type":
                                try {
                                    proxy.type = Integer.valueOf(mNode.getTextContent());
                                } catch (NumberFormatException ex) {
                                    // -1 fails the type check below, so a non-numeric type also
                                    // yields a second warning.
                                    proxy.type = -1;
                                    config.warnings.add("WARNING_NO_INT_FORMAT_PROXY_TYPE");
                                }
                                break;

                        }
                    }

                    // Host, a positive port and a non-negative type are required; a missing Port
                    // stays 0 and drops the entry, while a missing Type stays 0 and passes.
                    if (StringUtils.isEmpty(proxy.host) || proxy.port <= 0 || proxy.type < 0) {
                        config.warnings.add("WARNING_PROXY_WITHOUT_HOST_PORT_TYPE");
                    } else {
                        proxies.add(proxy);
                    }
                }
            }
        }

        // The entry only pairs the two results before they are copied into config.
        Map.Entry<Boolean, List<IptvConfig.UdpProxy>> entry = new AbstractMap.SimpleImmutableEntry<>(
                proxiesEnabled, proxies);

        // Save it
        config.proxiesEnabled = entry.getKey();
        config.udpProxies = entry.getValue();
    }

    private void fillPreferences(Node configNode) {
        ArrayList<IptvConfig.Preference> preferences = new ArrayList<>();
        NodeList preferencesParent = ((Element) configNode).getElementsByTagName("Preferences");
        for (int i = 0; i < preferencesParent.getLength(); i++) {
            Node preferencesNode = preferencesParent.item(i);
            NodeList preferencesChilds = preferencesNode.getChildNodes();
            for (int p = 0; p < preferencesChilds.getLength(); p++) {
                Node preferenceNode = preferencesChilds.item(p);
                if (preferenceNode.getNodeName().equals("Preference")) {
                    IptvConfig.Preference preference = new IptvConfig.Preference();

                    NodeList mapChild = preferenceNode.getChildNodes();
                    for (int m = 0; m < mapChild.getLength(); m++) {
                        Node mNode = mapChild.item(m);
                        switch (mNode.getNodeName()) {
                            case "ChannelName":
                                preference.channelName = mNode.getTextContent();
                                break;
                            case "ChannelUrl":
                                preference.channelUrl = mNode.getTextContent();
                                break;
                            case "Favorite":
                                // On a non-numeric value each field keeps its default, 0 for
                                // favorite and parentalControl or -1 for sortId, and a warning is
                                // added.
                                try {
                                    preference.favorite = Integer.parseInt(mNode.getTextContent());
                                } catch (NumberFormatException ignore) {
                                    config.warnings.add("IMPORT_WARNING_NO_INT_FORMAT_PREFERENCE_FAVORITE");
                                }
                                break;
                            case "ParentalControl":
                                try {
                                    preference.parentalControl = Integer.parseInt(mNode.getTextContent());
                                } catch (NumberFormatException ignore) {
                                    config.warnings.add("IMPORT_WARNING_NO_INT_FORMAT_PREFERENCE_PARENTAL_CONTROL");
                                }
                                break;
                            case "SortId":
                                try {
                                    preference.sortId = Integer.parseInt(mNode.getTextContent());
                                } catch (NumberFormatException ignore) {
                                    config.warnings.add("IMPORT_WARNING_NO_INT_FORMAT_PREFERENCE_SORT_ID");
                                }
                                break;
                        }
                    }

                    // A preference needs a channel name or URL, where an empty element still
                    // counts because only null is tested, and at least one value: favorite or
                    // parentalControl above 0, or sortId 0 or more; ChannelName A with only SortId
                    // 0 is kept, with only Favorite 0 dropped.
                    if ((preference.channelName == null && preference.channelUrl == null)
                            || (preference.favorite <= 0 && preference.parentalControl <= 0 && preference.sortId < 0)) {
                        config.warnings.add("WARNING_PREFERENCE_WITHOUT_CHANNEL_OR_VALUE");
                    } else {
                        preferences.add(preference);
                    }
                }
            }
        }

        config.preferences = preferences;
    }

    /**
     * Returns true only for an active attribute whose text is exactly "true", and any other
     * non-empty value adds WARNING_PROXY_WRONG_TRUE_VALUE; since it writes to config, parse must
     * have set that field first.
     */
    public final boolean isProxyEnabled(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes.getNamedItem("active") != null) {
            Node active = attributes.getNamedItem("active");
            String sVal = active.getTextContent();
            if (!StringUtils.isEmpty(sVal)) {
                if (sVal.equals("true")) {
                    return true;
                } else {
                    config.warnings.add("WARNING_PROXY_WRONG_TRUE_VALUE");
                }
            }
        }

        return false;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so nothing is checked at run time and the original exception is
        // thrown as is; the RuntimeException return type only lets the caller write throw
        // sneakyThrow(ex).
        throw (T) thrown;
    }
}
