/*
 * SAX handler that builds XmlChannel and XmlProgramme objects from XMLTV elements and hands them
 * to the XmlSourceLoader. A channel goes to addChannels at its end tag, and a programme that has a
 * title goes to addEvent at its end tag. Text is buffered only while a channel or programme is
 * open and is cleared at every start and end tag, so each element sees only its own characters.
 * Cancellation is checked at each start and end tag.
 */
package app.epg.xmltv;

import app.epg.sync.XmlSourceLoader;

import java.text.ParseException;
import java.util.concurrent.CancellationException;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** SAX handler for XMLTV channel and programme elements. */
public class XmlTvParser extends DefaultHandler
{
	public final StringBuilder text = new StringBuilder();
	public final DateParser dateParser = new DateParser();
	public final String language;
	public final XmlSourceLoader store;
	public XmlChannel channel = null;
	public XmlProgramme programme = null;

	public XmlTvParser(XmlSourceLoader store, String language)
	{
		this.store = store;
		this.language = language;
	}

	@Override
	@SneakyThrows
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
	// @SneakyThrows lets checked exceptions from here and the SAXException below leave a method
	// that declares none.
	store.checkCancelled();
		if(this.programme != null)
		{
			switch(qName)
			{
				// Visual representation of show.
				case "icon": final String iconUrl = attributes.getValue("src");
					if(iconUrl != null) programme.iconSrc = iconUrl;
					break;
				// Show title.
				case "title": final String titleLanguage = attributes.getValue("lang");
					// Keeps replacing the text until one in the preferred language is held. With
					// "en" preferred and titles in "de", "en", "fr": de is stored, en replaces it
					// because de does not match, and fr is ignored because en matches and the
					// title stays non-null.
					if(!programme.matchesLanguage(programme.titleLang))
					{
						programme.titleLang = titleLanguage;
						programme.title = null;
					}
					break;
				// SubTitle or the title of an episode.
				case "sub-title": String subTitleLanguage = attributes.getValue("lang");
					// Same rule as for titles.
					if(!programme.matchesLanguage(programme.subTitleLang))
					{
						programme.subTitleLang = subTitleLanguage;
						programme.subTitle = null;
					}
					break;
				// Show Description.
				case "desc": String descLanguage = attributes.getValue("lang");
					// Same rule as for titles.
					if(!programme.matchesLanguage(programme.descLang))
					{
						programme.descLang = descLanguage;
						programme.desc = null;
					}
					break;
			}
		}

		// Only channels already in loadedChannelIds get programmes. A programme missing its start or
		// stop is dropped.
		if(qName.equals("programme"))
		{
			final String channelId = attributes.getValue("channel");
			if(channelId != null)
			{
			store.checkCancelled();
			if(store.loadedChannelIds.contains(channelId))
			{
				final String start = attributes.getValue("start");
				final String stop = attributes.getValue("stop");
				if(start != null && stop != null)
				{
				try
				{
					// Both times go through the cached DateParser, and a bad date aborts the whole
					// parse as a SAXException.
					programme = new XmlProgramme(channelId, dateParser.parseTime(start), dateParser.parseTime(stop), language);
				}
				catch(ParseException e)
				{
					throw new SAXException(e);
				}
				}
				else
				{
					programme = null;
				}
			}
			}
		}
		else if(qName.equals("channel"))
		{
			final String id = attributes.getValue("id");
			if(id != null)
			{
				// A channel element without an id leaves channel as it was.
				channel = new XmlChannel(id);
			}
		}

		if(channel != null)
		{
			if(qName.equals("icon"))
			{
				final String iconUrl = attributes.getValue("src");
				if(iconUrl != null && channel == null)
				{
					throw null;
				}
			}
		}

		// Clears whitespace or other text collected between the previous tag and this one.
		this.text.setLength(0);

	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Outside an open programme or channel nothing is kept, so the text of dropped programmes
		// is skipped.
		if(this.programme != null || this.channel != null)
			this.text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
		store.checkCancelled();
		if(this.programme != null)
		{
			switch(qName)
			{
				// Show title.
				case "title": if(programme.title == null)
						programme.title = text.toString().trim();
					break;
				// SubTitle or the title of an episode.
				case "sub-title": if(programme.subTitle == null)
						programme.subTitle = text.toString().trim();
					break;
				// Show Description.
				case "desc": if(programme.desc == null)
						programme.desc = this.text.toString().trim();
					break;
				// Show categories.
				case "category": programme.addCategory(this.text.toString().trim());
					break;
				// A programme with no title is dropped. loadChannel is called with its id before
				// addEvent.
				case "programme": store.checkCancelled();
					if(programme.title != null)
						store.addEvent(store.loadChannel(programme.channelId), programme);
					// Clearing programme stops text buffering until the next accepted programme.
					this.programme = null;
					break;
			}
		}
		if(this.channel != null)
		{
			if(qName.equals("display-name"))
			{
				// Every display-name is added in document order, empty ones included.
				channel.displayNames.add(this.text.toString().trim());
			}
			else if(qName.equals("channel"))
			{
				this.store.addChannels(channel);
				channel = null;
			}
		}
		}
		catch(CancellationException e)
		{
			// A CancellationException raised in this block is rethrown as a SAXException so the
			// SAX parser stops.
			throw new SAXException(e);
		}
		finally
		{
			// Runs even when an exception leaves the block, so the buffer never carries over.
			text.setLength(0);
		}
	}
}
