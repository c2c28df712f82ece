import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Base of every test. The arguments are "-name value" pairs (names without case): -host names the
 * monitored entity, -reportingname the name that the manager shows (the host by default) and
 * -measureperiod the seconds between two runs (300 by default).
 */
public abstract class EgTest
{
	/** The arguments, by lower-case name without the "-". */
	protected Hashtable arguments = new Hashtable();
	public String entity;
	public String reportingName;
	/** Milliseconds between two runs. */
	public long measurePeriod;
	protected int measureCount;
	/** The rows that the runs since the agent last cleared it reported: {row name or null, values}. */
	ArrayList measures = new ArrayList();

	public EgTest(String[] argv)
	{
		// Only arguments starting with "-" are names, and each takes the next argument as its
		// value, even one starting with "-". A final name with no value is ignored, and a repeated
		// name keeps its last value.
		for (int i = 0; i + 1 < argv.length; i++)
		{
			if (argv[i].startsWith("-"))
			{
				arguments.put(argv[i].substring(1).toLowerCase(), argv[++i]);
			}
		}
		entity = getArgument("host", "");
		reportingName = getArgument("reportingname", entity);
		// Seconds become milliseconds, so the default 300 gives 300000. A value that is not a
		// number throws NumberFormatException.
		measurePeriod = Long.parseLong(getArgument("measureperiod", "300")) * 1000;
	}

	protected String getArgument(String name, String defaultValue)
	{
		String value = (String)arguments.get(name);
		return value == null ? defaultValue : value;
	}

	public abstract void computeMeasures(Hashtable measurements);

	/** Called by the agent after the run's detailed diagnosis. */
	public void freeTest()
	{
	}

	public void setMeasureCount(int measureCount)
	{
		this.measureCount = measureCount;
	}

	/** Reports the values of the run's only row. */
	public void addNewMeasure(ArrayList values)
	{
		addNewMeasure(null, values);
	}

	/** Reports the values of the run's row of that name. */
	public void addNewMeasure(String rowName, ArrayList values)
	{
		// Rows accumulate until the agent replaces the list, and duplicate names are kept.
		measures.add(new Object[] {rowName, values});
		printOut(getClass().getName() + " " + reportingName + (rowName == null ? "" : " [" + rowName + "]") + " measures : " + values);
	}

	public void printOut(String message)
	{
		System.out.println(message);
	}

	public void logToErrorFile(String type, String source, String message)
	{
		appendErrorLog(type.trim() + " " + source + " " + message);
	}

	/** Appends a line to the agent's error log, agent/logs/error_log under the install folder. */
	static synchronized void appendErrorLog(String line)
	{
		System.err.println(line);
		File log = new File(EgInstallInfo.getInstallDir(), "agent" + File.separator + "logs" + File.separator + "error_log");
		// Missing folders are created. A write failure only goes to stderr and is never thrown.
		log.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(log, true))
		{
			out.write(new Date() + " " + line + System.lineSeparator());
		}
		catch (IOException e)
		{
			System.err.println("Cannot write " + log + " : " + e);
		}
	}
}
