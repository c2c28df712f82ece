/*
 * Checks shared framework helpers on fixed inputs: argument parsing, INI settings lookup, and
 * splitting text on a separator of several characters.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eg.EgUtils;
import com.eg.IniFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FrameworkTest
{
	@Test
	void argumentsAreNameValuePairsWithNamesWithoutCase()
	{
		EgTest test = new RfcCallsTest(new String[] {"-HOST", "sap1", "-MeasurePeriod", "60", "-user", "-x"});
		assertEquals("sap1", test.entity);
		// With no reporting name given, it takes the host's value.
		assertEquals("sap1", test.reportingName);
		assertEquals(60000, test.measurePeriod);
		// -x follows -user, so it is read as that argument's value, not as a name.
		assertEquals("-x", test.getArgument("user", null));
	}

	@Test
	void iniValuesAreReadBySectionAndCommentsSkipped() throws Exception
	{
		Path file = Files.createTempFile("settings", ".ini");
		// Only the first '=' splits a line, and lines starting with ';' are skipped rather than
		// read as keys.
		Files.writeString(file, "[A]\nkey = one=1\n; no=comment\n[B]\nkey=two\n");
		IniFile ini = new IniFile(file.toString());
		assertEquals("one=1", ini.getValue("A", "key"));
		assertEquals("two", ini.getValue("B", "key"));
		assertNull(ini.getValue("A", "; no"));
		assertNull(ini.getValue("C", "key"));
		assertNull(new IniFile(file + ".missing").getValue("A", "key"));
	}

	@Test
	void tokensAreThePiecesBetweenSeparatorsOfSeveralCharacters()
	{
		assertArrayEquals(new String[] {"a", "", "b|c"}, EgUtils.getTokens("a|#||#|b|c", "|#|"));
	}
}
