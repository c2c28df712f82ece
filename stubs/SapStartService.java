/*
 * Stand-in for the SAP start service of an SAP instance (SAPControl web service): an HTTP server on
 * loopback, on the port given first (5<sysnr>13 for instance number <sysnr>), that answers the SOAP
 * call GetProcessList with the processes of the CSV file given second (a header, then a line a process:
 * name,description,dispstatus,textstatus,starttime,elapsedtime,pid), read at each call.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SapStartService
{
	private static final String[] FIELDS = {"name", "description", "dispstatus", "textstatus", "starttime", "elapsedtime", "pid"};

	public static HttpServer start(int port, String processFile) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, processFile));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String processFile) throws IOException
	{
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
				+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SAPControl=\"urn:SAPControl\"><SOAP-ENV:Body>");
		int code = 200;
		if (request.contains("GetProcessList"))
		{
			body.append("<SAPControl:GetProcessListResponse><process>");
			List<String> lines = Files.readAllLines(Paths.get(processFile));
			for (String line : lines.subList(1, lines.size()))
			{
				String[] values = line.split(",", -1);
				body.append("<item>");
				for (int i = 0; i < FIELDS.length && i < values.length; i++)
				{
					body.append('<').append(FIELDS[i]).append('>').append(values[i].trim().replace("&", "&amp;").replace("<", "&lt;"))
							.append("</").append(FIELDS[i]).append('>');
				}
				body.append("</item>");
			}
			body.append("</process></SAPControl:GetProcessListResponse>");
		}
		else
		{
			code = 500;
			body.append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>Method not supported</faultstring></SOAP-ENV:Fault>");
		}
		// Any method other than GetProcessList gets a fault here, unlike SAP's SAPControl service,
		// which offers many more.
		byte[] bytes = body.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("SAP start service stand-in on 127.0.0.1:" + args[0] + ", processes of " + args[1]);
	}
}
