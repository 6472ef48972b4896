package com.evsavex.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The game's texts: UTF-8, one "key=value" a line, read up to the first 0 byte.
 */
public class StringsLoader
{
	private final HashMap<String, String> mStrings = new HashMap<String, String>();

	public StringsLoader(byte[] buffer)
	{
		int length = 0;
		while (length < buffer.length && buffer[length] != 0)
			length++;

		for (String line : new String(buffer, 0, length, StandardCharsets.UTF_8).split("\r?\n"))
		{
			int separator = line.indexOf('=');
			if (separator > 0)
				mStrings.put(line.substring(0, separator), line.substring(separator + 1));
		}
	}

	/**
	 * The text for the key, or the key itself when there is none.
	 */
	public String getString(String key)
	{
		String value = mStrings.get(key);
		return value == null ? key : value;
	}
}
