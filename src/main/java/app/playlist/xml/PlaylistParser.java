/*
 * SAX handler for XSPF playlists that builds a PlaylistItem from each track element, numbering
 * them from 1 in document order and resolving the icon when the track closes. VLC extension nodes
 * then assign groups: a vlc:node pushes its title, and each vlc:item inside it gives the track
 * whose vlc:id equals its tid the innermost node's title. Because tracks are looked up by id, a
 * vlc:item only finds tracks already seen. Cancellation is checked at each start tag.
 */
package app.playlist.xml;

import app.core.image.IconResolver;
import app.names.IconCache;
import app.util.CancelToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CancellationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlaylistParser extends DefaultHandler
{
	// Tracks character data inside XML tags
	public final StringBuilder text  = new StringBuilder();
	public final IconCache     resolver;
	public final CancelToken   monitor;
	// Collected items during parsing
	public final ArrayList<PlaylistItem>     items        = new ArrayList<>();
	public       PlaylistItem                currentItem   = null;
	// Mapping from IDs to items for group lookup
	public final Map<String, PlaylistItem>   itemsById     = new HashMap<>();
	/**
	 * Titles of open vlc:node elements, innermost on top; a node with no title pushes null.
	 */
	public final Stack<String>               groupStack    = new Stack<>();

	public PlaylistParser(IconCache resolver, CancelToken monitor)
	{
		this.resolver = resolver;
		this.monitor = monitor;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
		throws SAXException
	{
		// A stop request aborts parsing as a SAXException wrapping a CancellationException.
		if(monitor.isStopped()) throw new SAXException(new CancellationException());

		// Start element handling
		switch(qName)
		{
			case "track":
				// Begin new item
				currentItem = new PlaylistItem(items.size() + 1);
				break;
			case "vlc:node":
				String groupTitle = attrs.getValue("title");
				groupStack.push(groupTitle);
				break;
			case "vlc:item":
				String tid = attrs.getValue("tid");
				if(tid != null)
				{
					PlaylistItem item = itemsById.get(tid);
					if(item != null && !groupStack.isEmpty())
					{
						// Nested nodes give the innermost title, and a later vlc:item with the
						// same tid overwrites the group.
						item.group = groupStack.peek();
					}
				}
				break;
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if(currentItem != null)
		{
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Content handling
		if(currentItem != null)
		{
			switch(qName)
			{
				case "location":
				case "cn:location":
					currentItem.url = text.toString().trim();
					break;
				case "title":
					currentItem.name = text.toString().trim();
					break;
				case "image":
					currentItem.icon = text.toString().trim();
					break;
				case "vlc:id":
					// The same id seen again maps to the later track.
					itemsById.put(text.toString().trim(), currentItem);
					break;
				case "track":
					// Complete and store item
					currentItem.icon = ((IconResolver) resolver).resolveUrl(currentItem.getIcon(), currentItem.getName());
					items.add(currentItem);
					currentItem = null;
					break;
			}
		}

		// Group handling
		if(qName.equals("vlc:node"))
		{
			// Matches the push in startElement, so the top of the stack always belongs to the
			// innermost open node.
			groupStack.pop();
		}

		text.setLength(0);
	}
}
