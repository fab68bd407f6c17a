/*
 * One parsed programme. The channel id, the start and stop times and the preferred language are
 * fixed at construction. Title, sub-title, description, categories, icon and the language each
 * text arrived in are filled in afterwards as elements are read.
 */
package app.epg.xmltv;

import app.core.epg.PendingItem;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

/** Parsed program event. */
public class XmlProgramme implements PendingItem 
{
	public final String channelId;
	public final long start;
	public final long stop;
	public final String language;
	public String title;
	public String subTitle;
	public String desc;
	public ArrayList<String> categories;
	public String iconSrc;
	public String titleLang;
	public String subTitleLang;
	public String descLang;

	public XmlProgramme(String channelId, long start, long stop, String language)
	{
		this.channelId = channelId;
		this.start = start;
		this.stop = stop;
		this.language = language;
	}

	public void addCategory(String s)
	{
		// Empty categories are skipped, and the list is created on first use, so categories stays
		// null when nothing was added.
		if(StringUtils.isEmpty(s))
			return;
		if(categories == null)
			categories = new ArrayList<>();
		categories.add(s);
	}

	public final boolean matchesLanguage(String lang)
	{
		// With no preferred language nothing matches.
		if(language == null)
			return false;
		// equalsIgnoreCase returns false for a null lang, so a text with no recorded language
		// never counts as preferred.
		return language.equalsIgnoreCase(lang);
	}

	@Override
	public long getStartTime() {
		return start;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(new Date(start));
		sb.append(" - ");
		sb.append(new Date(stop));
		sb.append(' ');
		// Two spaces end up between the stop time and the title: one is appended above and one
		// here.
		if(title != null)
			sb.append(' ').append(title);
		return sb.toString();
	}
}
