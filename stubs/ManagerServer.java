/*
 * Stand-in for the manager that commands the agents: an HTTP server on loopback, on the port given
 * first, that prints what it receives and answers
 *   com.eg.ControlServlet            the idle period and the poll frequency, in seconds (the third and
 *                                    fourth arguments, 60 and 5 by default)
 *   com.eg.PollingServlet            getCmd: the next command of the file given second, each handed
 *                                    out once, then noCmd; result: prints it (with ?object=true, the
 *                                    object serialised after its three lines); delAll: answers OK
 *   com.eg.DetailedDiagnosisServlet  the diagnosis uploads
 * A command is a line "suiteKey|counter|parameters|task", e.g. "suite1|X:1|hello,42|task1".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

public class ManagerServer
{
	public static HttpServer start(int port, String commandFile, String idlePeriod, String frequency) throws IOException
	{
		LinkedList<String> commands = new LinkedList<>(Files.readAllLines(Paths.get(commandFile)));
		commands.removeIf(line -> line.trim().isEmpty());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/com.eg.ControlServlet", exchange -> {
			System.out.println("Registered: " + read(exchange).trim());
			send(exchange, ("idlePeriod=" + idlePeriod + "\nfrequency=" + frequency + "\n").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/com.eg.PollingServlet", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String[] lines = new String(body, StandardCharsets.UTF_8).split("\r?\n");
			if ("object=true".equals(exchange.getRequestURI().getQuery()))
			{
				// three text lines (suite key, result, counter#task), then the serialised object
				int start = 0;
				for (int i = 0; i < 3; i++)
				{
					while (body[start++] != '\n');
				}
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body, start, body.length - start)))
				{
					lines = new String[] {lines[0], lines[1], lines[2], String.valueOf(in.readObject())};
				}
				catch (ClassNotFoundException e)
				{
					throw new IOException(e);
				}
			}
			String request = lines.length > 1 ? lines[1] : "";
			if (request.startsWith("getCmd"))
			{
				ArrayList<Object> answer = new ArrayList<>();
				String command;
				synchronized (commands)
				{
					command = commands.poll();
				}
				if (command == null)
				{
					answer.add("noCmd");
				}
				else
				{
					String[] parts = command.split("\\|", -1);
					Hashtable<String, String> counters = new Hashtable<>();
					counters.put(parts[1], parts[2]);
					answer.addAll(Arrays.asList(parts[0], counters, parts[3]));
					System.out.println("Command sent to " + lines[0] + ": " + command);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes))
				{
					out.writeObject(answer);
				}
				send(exchange, bytes.toByteArray());
				return;
			}
			System.out.println((request.equals("result") ? "Result: " : request + " from " + lines[0] + ": ")
					+ String.join(" / ", Arrays.asList(lines).subList(Math.min(2, lines.length), lines.length)));
			send(exchange, "OK\n".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/com.eg.DetailedDiagnosisServlet", exchange -> {
			System.out.println("Detailed diagnosis: " + read(exchange).trim().replace("\n", " / "));
			send(exchange, "OK\n".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return server;
	}

	private static String read(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "60", args.length > 3 ? args[3] : "5");
		System.out.println("Manager stand-in on 127.0.0.1:" + args[0] + ", commands of " + args[1]);
	}
}
