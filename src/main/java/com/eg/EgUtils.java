package com.eg;

import java.util.regex.Pattern;

public class EgUtils
{
	/** The pieces of text between the occurrences of separator, which may be several characters long. */
	public static String[] getTokens(String text, String separator)
	{
		// quote makes "|" literal rather than regex alternation. The limit of -1 keeps trailing
		// empty pieces, so "a|b|" gives "a", "b" and "".
		return text.split(Pattern.quote(separator), -1);
	}
}
