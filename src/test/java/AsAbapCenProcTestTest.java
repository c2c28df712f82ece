/*
 * Runs the process test against a local start service that answers from a CSV of processes, and
 * against a local manager. It checks that each process's display status becomes its number and
 * that one diagnosis line is uploaded. A second case checks that a cycle with no service is logged
 * and that the next cycle still reports.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class AsAbapCenProcTestTest
{
	/**
	 * -password is encoded, so decryptPassword must run before computeMeasures; -sysnr 97 puts the
	 * service URL on port 5 + 97 + 13, which is 59713.
	 */
	static final String[] ARGS = {"-host", "127.0.0.1", "-sysnr", "97", "-user", "MONITOR", "-password", "c2VjcmV0"};

	static HttpServer startService() throws Exception
	{
		Path file = Files.createTempFile("processes", ".csv");
		// The suffixes GREEN, YELLOW, RED and GRAY are at index 1, 2, 3 and 0 of DISPLAY_STATUSES;
		// PINK is not listed, so indexOf gives -1 and its row reports -5.
		Files.writeString(file, "name,description,dispstatus,textstatus,starttime,elapsedtime,pid\n"
				+ "disp+work,Dispatcher,SAPControl-GREEN,Running,2026 12 01 08:00:00,1:00:00,4711\n"
				+ "igswd_mt,IGS Watchdog,SAPControl-YELLOW,Running,,,4712\nmsg_server,Message Server,SAPControl-RED,Failed,,,\n"
				+ "gwrd,Gateway,SAPControl-GRAY,Stopped,,,\nicman,ICM,SAPControl-PINK,Unknown,,,\n");
		return SapStartService.start(59713, file.toString());
	}

	@Test
	void reportsEachProcesssDisplayStatusAndUploadsItsLine() throws Exception
	{
		AsAbapCenProcTest test = new AsAbapCenProcTest(ARGS);
		test.decryptPassword();
		HttpServer service = startService();
		HttpServer manager = TestSupport.manager("");
		AsAbapCenProcTest_DD dd = new AsAbapCenProcTest_DD("sap");
		ByteArrayOutputStream printed = TestSupport.capture();
		try
		{
			test.computeMeasures(new Hashtable());
			// The row key is "+" followed by the row name, as runCycle builds it.
			dd.Display_Status_dd("agent1", "sap", "", "AsAbapCenProcTest", "", "0", "+disp+work", "agent1", "Display_Status", "", test);
		}
		finally
		{
			TestSupport.release();
			service.stop(0);
			manager.stop(0);
		}
		// Each measure is {row name, values}, so collecting them by name makes the checks
		// independent of the order of the items.
		Hashtable statuses = new Hashtable();
		for (int i = 0; i < test.measures.size(); i++)
		{
			Object[] row = (Object[])test.measures.get(i);
			statuses.put(row[0], row[1]);
		}
		assertEquals(Arrays.asList(1.0), statuses.get("disp+work"));
		assertEquals(Arrays.asList(2.0), statuses.get("igswd_mt"));
		assertEquals(Arrays.asList(3.0), statuses.get("msg_server"));
		assertEquals(Arrays.asList(0.0), statuses.get("gwrd"));
		assertEquals(Arrays.asList(-5.0), statuses.get("icman"));
		// The expected line holds description, text status, start time, elapsed time and pid in
		// the order ddHash joins them, with "#" as the configured separator.
		assertTrue(printed.toString().contains("|+disp+work|agent1|Display_Status| / Dispatcher#Running#2026 12 01 08:00:00#1:00:00#4711\n"),
				printed.toString());
	}

	@Test
	void aCycleWithoutTheStartServiceIsLoggedAndTheNextOneRuns() throws Exception
	{
		AsAbapCenProcTest test = new AsAbapCenProcTest(ARGS);
		long logSize = TestSupport.logSize();
		// Nothing listens on the port yet, so the connection fails inside the try and no row is
		// added.
		test.computeMeasures(new Hashtable());
		assertEquals(0, test.measures.size());
		assertTrue(TestSupport.logged(logSize).contains("GetProcessList failed : java.net.ConnectException"));
		HttpServer service = startService();
		try
		{
			test.computeMeasures(new Hashtable());
		}
		finally
		{
			service.stop(0);
		}
		// computeMeasures only appends to measures, and the failed run added nothing, so five rows
		// mean one run's worth.
		assertEquals(5, test.measures.size());
	}
}
