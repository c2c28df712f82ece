import com.sap.mw.jco.JCO;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the tests that read an SAP system through the SAP Java Connector. Its arguments name the
 * application server and the logon: -host, -sysnr (instance number), -client, -user, -password
 * (plain; the drivers decode it before) and -language (EN by default).
 */
public abstract class EgSapGenericTest extends EgTest
{
	/** Set by tests whose rows come and go from run to run. */
	protected boolean isDynamicInfoTest = false;
	protected String host;
	protected String sysnr;
	protected String client;
	protected String user;
	protected String password;
	protected String language;
	/**
	 * getFunction and execute share this one client. execute must follow the getFunction that gave
	 * its function, with no other getFunction in between.
	 */
	private JCO.Client connection;
	/** The monitoring values of the last setData(), by data type: lists of "object|attribute|value". */
	private Hashtable monitoringData = new Hashtable();

	public EgSapGenericTest(String[] argv)
	{
		super(argv);
		host = getArgument("host", "");
		// The defaults are instance "00", client "000" and language EN. Host, user and password
		// default to "".
		sysnr = getArgument("sysnr", "00");
		client = getArgument("client", "000");
		user = getArgument("user", "");
		password = getArgument("password", "");
		language = getArgument("language", "EN");
	}

	/**
	 * Logs on and gives the function module, for the caller to set its parameters and execute it; null,
	 * with the error logged, when the logon fails.
	 */
	protected JCO.Function getFunction(String name)
	{
		try
		{
			// There is a new logon for every function module. execute logs it off again.
			connection = JCO.createClient(client, user, password, language, host, sysnr);
			connection.connect();
			return new JCO.Repository("AGENT", connection).getFunctionTemplate(name).getFunction();
		}
		catch (Exception e)
		{
			logToErrorFile("Error", entity + " " + reportingName, "Logon for " + name + " failed : " + e);
			if (connection != null)
			{
				connection.disconnect();
			}
			return null;
		}
	}

	/** Runs the function that getFunction gave and logs off; false, with the error logged, when it fails. */
	protected boolean execute(JCO.Function function)
	{
		try
		{
			connection.execute(function);
			return true;
		}
		catch (Exception e)
		{
			logToErrorFile("Error", entity + " " + reportingName, function.getName() + " failed : " + e);
			return false;
		}
		finally
		{
			// The disconnect runs whether the call succeeds or fails. Callers read the function's
			// tables after this returns.
			connection.disconnect();
		}
	}

	/** Reads the SAP system's monitoring values for this run. */
	public void setData()
	{
		// The map is cleared first, so a failed read makes getData give null for every type.
		monitoringData = new Hashtable();
		JCO.Function function = getFunction("Z_GET_MONITORING_DATA");
		if (function == null || !execute(function))
		{
			return;
		}
		JCO.Table rows = function.getTableParameterList().getTable("DATA");
		for (int i = 0; i < rows.getNumRows(); i++)
		{
			rows.setRow(i);
			// Rows are grouped by DATATYPE and keep the order in which SAP returned them.
			ArrayList values = (ArrayList)monitoringData.get(rows.getString("DATATYPE"));
			if (values == null)
			{
				values = new ArrayList();
				monitoringData.put(rows.getString("DATATYPE"), values);
			}
			values.add(rows.getString("OBJECT") + "|" + rows.getString("ATTRIBUTE") + "|" + rows.getString("VALUE"));
		}
	}

	/** The run's monitoring values of that data type as "object|attribute|value", or null when none came. */
	public ArrayList getData(String dataType)
	{
		return (ArrayList)monitoringData.get(dataType);
	}
}
