/*
 * Checks the transport test against TPALOG rows supplied to it: the seven values counted for its
 * window, the rows each diagnosis handler uploads by outcome, and a failed logon. Return codes 0,
 * 4, 8 and 12, a blank code and the code x each appear once, plus one older row. The manager's
 * printout of each upload is split back into its sample name and transport keys.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsAbapCtsTestTest
{
	static final String[] ARGS = {"-host", "sapdev", "-client", "000", "-user", "MONITOR", "-password", "secret", "-measureperiod", "600"};

	/** A test that has read rows of return codes 0, 4, 8, 12, blank and x (its TRTIME a character short) in its window. */
	static AsAbapCtsTest measured(String[] args) throws Exception
	{
		// All rows but KOLD are stamped 60 seconds back; KOLD, at 7200 seconds back, is left out
		// of the count of 6.
		String in = TestSupport.stamp(-60);
		// These are the fields every row shares; its TRSTEP A shows up as "Activation" in the
		// uploaded line.
		String row = ",QAS,100,A,,P1,DEV,";
		// Cutting TRTIME to 13 characters makes KX's time unreadable, which the uploaded line
		// shows as "-" for date and time.
		TestSupport.sapData("TPALOG.csv", "TRTIME,TRKORR,TARSYSTEM,TRCLI,TRSTEP,ALLCLI,PROJECT,TRUSER,RETCODE,HOST,ADMIN\n"
				+ in + ",K0" + row + "0,h,ADM\n" + in + ",K4" + row + "4,h,ADM\n" + in + ",K8" + row + "8,h,ADM\n"
				+ in + ",K12" + row + "12,h,ADM\n" + in + ",KB" + row + ",h,ADM\n" + in.substring(0, 13) + ",KX" + row + "x,h,ADM\n"
				+ TestSupport.stamp(-7200) + ",KOLD" + row + "8,h,ADM\n");
		AsAbapCtsTest test = new AsAbapCtsTest(args);
		test.computeMeasures(new Hashtable());
		return test;
	}

	@Test
	void countsTheRowsOfEachWindowByReturnCode() throws Exception
	{
		AsAbapCtsTest test = measured(ARGS);
		// 3.0 and 50.0 match the three critical rows K12, KB and KX out of six; 1.0 / 6 * 100 is
		// one row of six as a percentage.
		assertEquals(Arrays.asList(6.0, 1.0, 1.0, 1.0, 1.0 / 6 * 100, 3.0, 50.0), ((Object[])test.measures.get(0))[1]);
		test.computeMeasures(new Hashtable());
		// The second run's row is at index 1 because runs append to measures.
		assertEquals(Collections.nCopies(7, -5.0), ((Object[])test.measures.get(1))[1]);
	}

	@Test
	void eachHandlerUploadsOnlyTheLinesOfItsOutcome() throws Exception
	{
		AsAbapCtsTest test = measured(ARGS);
		AsAbapCtsTest_DD dd = new AsAbapCtsTest_DD("sapdev");
		HttpServer manager = TestSupport.manager("");
		ByteArrayOutputStream printed = TestSupport.capture();
		try
		{
			// The test reports a single unnamed row, so each handler gets the row key "+".
			dd.partialSucess_dd("agent1", "sapdev", "", "AsAbapCtsTest", "", "0", "+", "agent1", "partialSucess", "", test);
			dd.criticalErrors_dd("agent1", "sapdev", "", "AsAbapCtsTest", "", "0", "+", "agent1", "criticalErrors", "", test);
			dd.suceesWithWarning_dd("agent1", "sapdev", "", "AsAbapCtsTest", "", "0", "+", "agent1", "suceesWithWarning", "", test);
		}
		finally
		{
			TestSupport.release();
			manager.stop(0);
		}
		assertTrue(dd.uploadStatus);
		// The manager prints one line per upload, so the lines come in the order of the calls.
		String[] uploads = printed.toString().split("\n");
		assertEquals(Arrays.asList("partialSucess", "K8"), keys(uploads[0]));
		assertEquals(Arrays.asList("criticalErrors", "K12", "KB", "KX"), keys(uploads[1]));
		assertTrue(uploads[1].endsWith(" / -#-#KX#100#A#Activation#P1#DEV#ADM"));
		assertEquals(Arrays.asList("suceesWithWarning", "K4"), keys(uploads[2]));
	}

	/** The sample name of an upload that the manager printed, and the transport of each of its lines. */
	static List keys(String upload)
	{
		// Field 7 of the "|" header is the sample name, after id, entity, class, variant, start
		// time, row key and machine; field 2 of each "#" line is the transport.
		String[] lines = upload.split(" / ");
		List keys = new ArrayList(Arrays.asList(lines[0].split("\\|")[7]));
		for (int i = 1; i < lines.length; i++)
		{
			keys.add(lines[i].split("#")[2]);
		}
		return keys;
	}

	@Test
	void aWrongPasswordIsLoggedAsTheLogonErrorAndGivesNoRows() throws Exception
	{
		String[] args = ARGS.clone();
		// Index 7 holds the -password value.
		args[7] = "wrong";
		long logSize = TestSupport.logSize();
		AsAbapCtsTest test = measured(args);
		assertEquals(Collections.nCopies(7, -5.0), ((Object[])test.measures.get(0))[1]);
		assertTrue(TestSupport.logged(logSize).contains("RFC_ERROR_LOGON_FAILURE"));
	}
}
