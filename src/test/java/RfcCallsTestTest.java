/*
 * Runs RfcCallsTest against monitoring rows written to a fresh SAP data folder and checks the
 * measures: the growth of each of four ARFC counters since the previous computeMeasures call, zero
 * on a first run, and -5 where a counter fell or is missing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class RfcCallsTestTest
{
	static final String[] ARGS = {"-host", "sapdev", "-client", "000", "-user", "MONITOR", "-password", "secret"};

	/**
	 * Writes monitoring.csv with one Communications,ARFC row per value, matched to names in order,
	 * so fewer values leave the last counters out.
	 */
	static void counters(String... values) throws Exception
	{
		String[] names = {"Calls w/Communication Errors - CPICERR", "Calls w/Execution Errors - SYSFAIL",
				"Calls w/o RFC Server Resources - SYSLOAD", "Total Calls"};
		StringBuilder rows = new StringBuilder("DATATYPE,OBJECT,ATTRIBUTE,VALUE\n");
		for (int i = 0; i < values.length; i++)
		{
			rows.append("Communications,ARFC,").append(names[i]).append(',').append(values[i]).append('\n');
		}
		TestSupport.sapData("monitoring.csv", rows.toString());
	}

	@Test
	void theDriverLogsOnWithTheEncodedPasswordAndReportsNoGrowthOnItsFirstRun() throws Exception
	{
		counters("3", "2", "1", "120");
		ByteArrayOutputStream printed = TestSupport.capture();
		try
		{
			// The password is given here in encoded form, unlike the plain one in ARGS.
			RfcCallsTest.main(new String[] {"-host", "sapdev", "-user", "MONITOR", "-password", "c2VjcmV0"});
		}
		finally
		{
			TestSupport.release();
		}
		assertTrue(printed.toString().contains("Adding measures : [0.0, 0.0, 0.0, 0.0]"), printed.toString());
	}

	@Test
	void laterRunsGiveTheGrowthAndMinusFiveForAFallenOrMissingCounter() throws Exception
	{
		RfcCallsTest test = new RfcCallsTest(ARGS);
		counters("0", "2", "1", "120");
		test.computeMeasures(null);
		counters("5", "2", "4", "150");
		test.computeMeasures(null);
		// Second entry of measures: 5-0, 2-2, 4-1 and 150-120.
		assertEquals(Arrays.asList(5.0, 0.0, 3.0, 30.0), ((Object[])test.measures.get(1))[1]);
		counters("4", "2", "6");
		test.computeMeasures(null);
		// 4 is below 5 and Total Calls has no row, so both give -5, while 6-4 gives 2.
		assertEquals(Arrays.asList(-5.0, 0.0, 2.0, -5.0), ((Object[])test.measures.get(2))[1]);
	}

	@Test
	void withoutCommunicationsDataItReportsTheDummyMeasures() throws Exception
	{
		TestSupport.sapData("monitoring.csv", "DATATYPE,OBJECT,ATTRIBUTE,VALUE\nBuffers,TTAB,Hit Ratio,99\n");
		RfcCallsTest test = new RfcCallsTest(ARGS);
		test.computeMeasures(null);
		assertEquals(Collections.nCopies(4, -5.0), ((Object[])test.measures.get(0))[1]);
	}
}
