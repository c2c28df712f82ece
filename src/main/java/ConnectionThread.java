import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Reads the manager's answer on a connection in a thread of its own, which starts itself, so that the
 * caller can give up after its timeout. code is the response code and data the answer: with objects,
 * the list that the manager serialised, else its text lines (null when it could not be read); done is
 * set once both are read.
 */
public class ConnectionThread extends Thread
{
	private HttpURLConnection connection;
	private boolean objects;
	int code;
	ArrayList data;
	volatile boolean done = false;

	ConnectionThread(HttpURLConnection connection, boolean objects)
	{
		this.connection = connection;
		this.objects = objects;
		// The thread is a daemon, so a read that never ends does not keep the JVM alive after the
		// caller gives up.
		setDaemon(true);
		// Both fields are set before start(), so run() sees them.
		start();
	}

	public void run()
	{
		try
		{
			code = connection.getResponseCode();
			if (objects)
			{
				// Anything but a serialised ArrayList throws, and data stays null.
				data = (ArrayList)new ObjectInputStream(connection.getInputStream()).readObject();
			}
			else
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				ArrayList lines = new ArrayList();
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					lines.add(line);
				}
				data = lines;
			}
		}
		catch (Exception e)
		{
			System.out.println("Unable to read the manager's answer : " + e);
		}
		// done is set even after a failure, so callers must check data for null. Because done is
		// volatile, code and data are visible once done reads true.
		done = true;
	}
}
