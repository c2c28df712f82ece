import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the tests of an SAP instance's processes. Asks the instance's SAP start service (SAPControl
 * web service, GetProcessList, SOAP over HTTP on port 5<sysnr>13 of -host) for its processes and
 * reports one row a process, keyed by its name, with its Display Status as a number:
 * GRAY (stopped) 0, GREEN (running) 1, YELLOW (warning) 2, RED (failed) 3, anything else -5.
 */
public abstract class AsAbapProcessTest extends EgSapGenericTest
{
	/**
	 * The position in this list is the reported number, so the order GRAY, GREEN, YELLOW, RED must
	 * stay. A status not in the list gives -1, which is reported as -5.
	 */
	private static final List DISPLAY_STATUSES = Arrays.asList("GRAY", "GREEN", "YELLOW", "RED");
	private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SAPControl=\"urn:SAPControl\">"
			+ "<SOAP-ENV:Body><SAPControl:GetProcessList/></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	/**
	 * This is read once, when the class loads, from the agent settings. It joins the fields of
	 * every diagnosis line.
	 */
	private static final String separator = new EgTesterInfo("agent").getDDSeparator1();

	/** The diagnosis line of each process of the last run, by its name. */
	public Hashtable ddHash = new Hashtable();

	public AsAbapProcessTest(String[] argv)
	{
		super(argv);
	}

	/** Replaces the encoded -password by the password (see EgCrypt). */
	public void decryptPassword()
	{
		password = EgCrypt.decrypt(password);
	}

	public void computeMeasures(Hashtable measurements)
	{
		// Each run gets a new table, so processes that are gone do not keep their old lines. A
		// failed run leaves the table empty.
		ddHash = new Hashtable();
		try
		{
			// The port is "5" + sysnr + "13": sysnr "00" gives 50013 and "97" gives 59713.
			HttpURLConnection connection = (HttpURLConnection)new URL("http://" + host + ":5" + sysnr + "13/").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			// Basic authentication is sent only when -user is given. Otherwise the request goes
			// without credentials.
			if (user.length() > 0)
			{
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
			}
			OutputStream out = connection.getOutputStream();
			out.write(REQUEST.getBytes(StandardCharsets.UTF_8));
			out.close();
			// Every element named item, at any depth of the answer, is taken as one process.
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(connection.getInputStream()).getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element item = (Element)items.item(i);
				String name = text(item, "name");
				// dispstatus is e.g. SAPControl-GREEN
				String status = text(item, "dispstatus");
				// Only the text after the first '-' is compared, so "SAPControl-GREEN" gives
				// GREEN, which is 1. A missing dispstatus gives "", which is -1.
				int displayStatus = DISPLAY_STATUSES.indexOf(status.substring(status.indexOf('-') + 1));
				ArrayList values = new ArrayList();
				values.add(new Double(displayStatus < 0 ? -5 : displayStatus));
				// The line is keyed by the name, so a second item of the same name replaces the
				// first's line. Both items are still reported as rows.
				ddHash.put(name, text(item, "description") + separator + text(item, "textstatus") + separator
						+ text(item, "starttime") + separator + text(item, "elapsedtime") + separator + text(item, "pid"));
				addNewMeasure(name, values);
			}
		}
		catch (Exception e)
		{
			// Any failure here is logged and the run ends: connection, HTTP status or parse. Rows
			// added before the failure stay reported.
			logToErrorFile("Error", entity + " " + reportingName, "GetProcessList failed : " + e);
		}
	}

	private static String text(Element item, String tag)
	{
		NodeList nodes = item.getElementsByTagName(tag);
		// A missing tag gives "". When the tag repeats, only its first element counts.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
