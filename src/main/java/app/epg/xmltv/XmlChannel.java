/*
 * Holds an XMLTV channel id and the display names collected for it; toString gives the id alone.
 */
package app.epg.xmltv;

import java.util.ArrayList;

/** Minimal channel metadata. */
public class XmlChannel 
{
	public String id;
	public ArrayList<String> displayNames = new ArrayList<>();

	public XmlChannel(String id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return id;
	}
}
