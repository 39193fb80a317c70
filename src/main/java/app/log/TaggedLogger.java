/*
 * Wraps android.util.Log for one tag. Every message gets a bracketed list of extra tags as a
 * prefix. Debug and verbose messages are dropped below a level that is computed once, in the
 * constructor. The constructor builds the prefix, checks the tag length and probes Log.isLoggable.
 * Each log method then goes through format, which calls String.format only when arguments are
 * given.
 */
package app.log;

import android.util.Log;

import java.util.Locale;

public final class TaggedLogger
{
	public final int level;
	public final String prefix;
	public final String tag;

	public TaggedLogger(String tag, String... tags)
	{
		if (tags.length == 0)
		{
			prefix = "";
		}
		else
		{
			StringBuilder builder = new StringBuilder();
			builder.append('[');
			for (int i = 0; i < tags.length; i++)
			{
				String part = tags[i];
				// Length above 1 means a tag was already written after the bracket, so tags a and
				// b give "[a,b] ". An empty first tag leaves the length at 1, so no comma follows
				// it.
				if (builder.length() > 1)
				{
					builder.append(",");
				}
				builder.append(part);
			}
			prefix = builder.append("] ").toString();
		}
		this.tag = tag;
		if (tag.length() > 23)
		{
			Object[] objects = {tag, 23};
			throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", objects));
		}
		// Lowest priority from VERBOSE (2) up that is loggable for the tag.
		int i = 2;
		while (true)
		{
			// Stops at the first loggable priority, for example 4 when the tag allows INFO. If
			// nothing from 2 to 7 is loggable the loop ends at 8, which suppresses both debug and
			// verbose.
			boolean bl = i > 7 || Log.isLoggable(this.tag, i);
			if (bl) break;
			++i;
		}
		this.level = i;

	}

	public final void debug(String string, Object... objectArray)
	{
		int n = this.level;
		if (n <= 3)
		{
			String string2 = this.tag;
			String string3 = this.format(string, objectArray);
			Log.d((String)string2, (String)string3);
		}
	}

	/**
	 * Errors and warnings are logged whatever the level.
	 */
	public final void error(String string, Object... objectArray)
	{
		String string2 = this.tag;
		String string3 = this.format(string, objectArray);
		Log.e((String)string2, (String)string3);
	}

	public final void errorWithException(String string, Exception exception, Object... fmt)
	{
		String tag = this.tag;
		String prefixed = format(string, fmt);
		Log.e((String) tag, (String) prefixed, (Throwable) exception);
	}

	public final String format(String string, Object... objectArray)
	{
		// With no arguments the message is used verbatim, so a literal percent sign in it is not
		// parsed as a format specifier.
		if (objectArray.length > 0)
		{
			string = String.format(Locale.US, string, objectArray);
		}
		return this.prefix.concat(string);
	}

	public final void verbose(String string, Object... objectArray)
	{
		int n = this.level;
		if (n <= 2)
		{
			String string2 = this.tag;
			String string3 = this.format(string, objectArray);
			Log.v((String)string2, (String)string3);
		}
	}

	public final void warn(String string, Object... objectArray)
	{
		String string2 = this.tag;
		String string3 = this.format(string, objectArray);
		Log.w((String)string2, (String)string3);
	}

}
