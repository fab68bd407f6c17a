/*
 * Every parse goes through an LRU cache of up to 10000 strings, whose create hook picks the format
 * by string length. A parse failure is wrapped in an unchecked exception to get out of create,
 * then unwrapped again in parseTime.
 */
package app.epg.xmltv;

import androidx.collection.LruCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Parses XMLTV dates, with or without a zone offset, caching the results. */
public class DateParser
{
	public final SimpleDateFormat zonedFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
	public final SimpleDateFormat plainFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public final LruCache<String, Long> cache = new LruCache<String, Long>(10000)
	{
		@Override
		public Long create(String key)
		{
			try
			{
				// Anything longer than the 14 digits of yyyyMMddHHmmss is taken to carry a zone
				// part.
				return ((key.length() > 14 ? zonedFormat : plainFormat).parse(key)).getTime();
			}
			catch(ParseException e)
			{
				throw new ParseWrapperException(e);
			}
		}
	};

	public long parseTime(String s) throws ParseException
	{
		try
		{
			// A string already in the cache returns its stored value without being parsed again.
			return cache.get(s);
		}
		catch(ParseWrapperException e)
		{
			// Restores the checked ParseException that create could not throw directly.
			throw (ParseException) e.getCause();
		}
	}

	public static class ParseWrapperException extends RuntimeException
	{
		public ParseWrapperException(ParseException cause)
		{
			super(cause);
		}
	}
}
