import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/** What the tests share: SAP data folders, the manager stand-in where the shipped settings point, and what is printed. */
class TestSupport
{
	/**
	 * Read once when the class loads, so release() restores the stream from before any capture(),
	 * even after several captures.
	 */
	private static PrintStream out = System.out;
	private static final Path LOG = Paths.get("agent/logs/error_log");

	/** Points the SAP stand-in at a new data folder with the shipped users and the given files: name, content, ... */
	static void sapData(String... files) throws Exception
	{
		Path folder = Files.createTempDirectory("sap");
		Files.copy(Paths.get("stubs/sap/users.csv"), folder.resolve("users.csv"));
		// The files come as name, content pairs; a users.csv among them overwrites the copied one.
		for (int i = 0; i < files.length; i += 2)
		{
			Files.writeString(folder.resolve(files[i]), files[i + 1]);
		}
		// JCO reads sap.data at every call, so the new folder applies from the next function call
		// on.
		System.setProperty("sap.data", folder.toString());
	}

	/** This machine's time, moved by seconds, as yyyyMMddHHmmss. */
	static String stamp(int seconds)
	{
		// 1000L keeps seconds * 1000 from overflowing int.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	/** Starts the manager stand-in with those command lines, an idle period and a poll frequency of a second. */
	static HttpServer manager(String commands) throws Exception
	{
		Path file = Files.createTempFile("commands", ".txt");
		Files.writeString(file, commands);
		// The port comes from the agent's managerURL, so the agent polls this server.
		return ManagerServer.start(new URL(RemoteControlThread.configInfo.managerURL).getPort(), file.toString(), "1", "1");
	}

	/** The size of the agent's error log now, for logged() to read what comes after. */
	static long logSize() throws Exception
	{
		return Files.exists(LOG) ? Files.size(LOG) : 0;
	}

	static String logged(long since) throws Exception
	{
		// Throws if the log file does not exist yet.
		return Files.readString(LOG).substring((int)since);
	}

	/** Catches what every thread prints on System.out until release(). */
	static ByteArrayOutputStream capture()
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		return printed;
	}

	static void release()
	{
		System.setOut(out);
	}

	/** Waits up to 20 seconds for the text to be printed. */
	static boolean await(ByteArrayOutputStream printed, String text) throws InterruptedException
	{
		// 200 waits of 100 ms give the 20 seconds.
		for (int i = 0; i < 200 && !printed.toString().contains(text); i++)
		{
			Thread.sleep(100);
		}
		return printed.toString().contains(text);
	}
}
