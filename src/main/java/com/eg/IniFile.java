package com.eg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A settings file of [SECTION] headers and key=value lines; lines starting with ';' or '#' are
 * comments. A file that cannot be read holds no values.
 */
public class IniFile
{
	private Hashtable values = new Hashtable();

	public IniFile(String path)
	{
		// Keys before the first header fall in section "".
		String section = "";
		try (BufferedReader in = new BufferedReader(new FileReader(path)))
		{
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				line = line.trim();
				int equals = line.indexOf('=');
				// Headers are checked first, so "[a=b]" is a section.
				if (line.startsWith("[") && line.endsWith("]"))
				{
					section = line.substring(1, line.length() - 1).trim();
				}
				else if (equals > 0 && !line.startsWith(";") && !line.startsWith("#"))
				{
					// Keys are case-sensitive and a later duplicate wins. equals > 0 skips "=x".
					// The value starts after the first '=', so "a=b=c" gives "b=c".
					values.put(section + "\n" + line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("Cannot read " + path + " : " + e);
		}
	}

	/** The value of key in section, or null. */
	public String getValue(String section, String key)
	{
		return (String)values.get(section + "\n" + key);
	}
}
