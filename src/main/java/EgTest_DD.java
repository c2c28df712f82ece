import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Base of the detailed diagnosis handlers: collects the lines of a diagnosis and posts them to the
 * manager's com.eg.DetailedDiagnosisServlet, after a first line of their keys joined with "|".
 */
public class EgTest_DD
{
	protected String reportingName;
	private ArrayList lines = new ArrayList();

	public EgTest_DD(String reportingName)
	{
		this.reportingName = reportingName;
	}

	public void addLine(String line)
	{
		// Null lines are dropped.
		if (line != null)
		{
			lines.add(line);
		}
	}

	/** Posts the added lines, clears them, and says whether the manager took them. */
	public boolean uploadResults(String id, String entity, String testClassName, String variant, String startTime,
			String rowKey, String roaMachineName, String sampleName, String dimension) throws Exception
	{
		// The list is swapped before posting, so the lines are cleared even when the post fails
		// and are never sent again.
		ArrayList sent = lines;
		lines = new ArrayList();
		HttpURLConnection connection = (HttpURLConnection)new URL(RemoteControlThread.configInfo.managerURL
				+ "com.eg.DetailedDiagnosisServlet").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// This bounds only the wait for the answer.
		connection.setReadTimeout((int)RemoteControlThread.configInfo.responseCodeTimeout);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
		// The nine keys are sent in this order. sampleName is the eighth field, index 7, which the
		// tests read.
		pw.println(String.join("|", id, entity, testClassName, variant, startTime, rowKey, roaMachineName, sampleName, dimension));
		for (int i = 0; i < sent.size(); i++)
		{
			pw.println(sent.get(i));
		}
		// Closing sends the body. getResponseCode below then waits for the answer.
		pw.close();
		try
		{
			// Any status other than 200 gives false. An I/O failure throws to the caller.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		finally
		{
			connection.disconnect();
		}
	}

	public void logToErrorFile(String type, String message)
	{
		EgTest.appendErrorLog(type + " " + reportingName + " " + message);
	}
}
