import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The agent. "EgMainAgent TestClass -name value ..." runs the test once every measure period:
 * computeMeasures, then every public *_dd method of TestClass_DD for each reported row, then
 * freeTest(). At each cycle it starts a RemoteControlThread on the manager's URL unless one runs.
 * As for the drivers, the -password value is encoded (see EgCrypt).
 */
public class EgMainAgent
{
	boolean isProxySet;
	String proxyHost;
	String proxyPort;
	/** Guards controlMode, which is on while a RemoteControlThread runs. */
	Object controlSync = new Object();
	boolean controlMode = false;
	/** This agent's name, sent to the manager. */
	String ipStr;
	String managerURL;

	EgMainAgent()
	{
		// RemoteControlThread.configInfo must be loaded first. The manager URL and proxy are fixed
		// for this agent's life.
		EgConfigInfo config = RemoteControlThread.configInfo;
		proxyHost = config.proxyHost;
		proxyPort = config.proxyPort;
		isProxySet = proxyHost != null && proxyHost.length() > 0;
		ipStr = config.agentName;
		managerURL = config.managerURL;
	}

	void runCycle(EgTest test) throws Exception
	{
		// The check and the set happen under one lock, so at most one RemoteControlThread starts.
		// The thread clears controlMode when it ends.
		synchronized (controlSync)
		{
			if (!controlMode)
			{
				controlMode = true;
				new RemoteControlThread(this, managerURL);
			}
		}
		String testClassName = test.getClass().getName();
		String startTime = String.valueOf(System.currentTimeMillis());
		// measures is cleared before the run, so the diagnosis below sees only this run's rows.
		test.measures = new ArrayList();
		test.computeMeasures(new Hashtable());
		Class ddClass = null;
		try
		{
			// Without a TestClass_DD class the run has no diagnosis. Only ClassNotFoundException
			// is swallowed.
			ddClass = Class.forName(testClassName + "_DD");
		}
		catch (ClassNotFoundException e)
		{
		}
		if (ddClass != null)
		{
			// The _DD class needs a public constructor taking the reporting name, and a new
			// instance is made every cycle.
			Object dd = ddClass.getConstructor(String.class).newInstance(test.reportingName);
			Method[] methods = ddClass.getMethods();
			for (int r = 0; r < test.measures.size(); r++)
			{
				String rowName = (String)((Object[])test.measures.get(r))[0];
				// The row key is "+" plus the row name: "disp+work" gives "+disp+work", and the
				// only row gives "+".
				String rowKey = "+" + (rowName == null ? "" : rowName);
				for (int m = 0; m < methods.length; m++)
				{
					String name = methods[m].getName();
					// Inherited public *_dd methods are called too, with the suffix cut off:
					// "Display_Status_dd" gives "Display_Status". A method of another signature
					// throws, which ends the cycle before freeTest.
					if (name.endsWith("_dd"))
					{
						methods[m].invoke(dd, ipStr, test.entity, "", testClassName, "", startTime, rowKey, ipStr,
								name.substring(0, name.length() - 3), "", test);
					}
				}
			}
		}
		test.freeTest();
	}

	public static void main(String[] args) throws Exception
	{
		String[] testArgs = Arrays.copyOfRange(args, 1, args.length);
		// Only the first -password value is decoded, and it is decoded before the test is built,
		// so the test gets the plain password.
		for (int i = 0; i + 1 < testArgs.length; i++)
		{
			if (testArgs[i].equalsIgnoreCase("-password"))
			{
				testArgs[i + 1] = EgCrypt.decrypt(testArgs[i + 1]);
				break;
			}
		}
		EgTest test = (EgTest)Class.forName(args[0]).getConstructor(String[].class).newInstance((Object)testArgs);
		EgMainAgent agent = new EgMainAgent();
		while (true)
		{
			try
			{
				agent.runCycle(test);
			}
			catch (Exception e)
			{
				test.logToErrorFile("Error", "EgMainAgent " + args[0], e.toString());
			}
			// A failed cycle is logged and still waits a full period. The period starts when the
			// cycle ends.
			Thread.sleep(test.measurePeriod);
		}
	}
}
