// Stand-in for the licence server (a server that can't be had here). It answers every
// activation request with a refusal and a reason: no licence is ever granted by it.
// Start: java stubs/licenseserver/LicenseServer.java [port]   (8642 by default, the port
// of the app's license_server_url setting)
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer
{
	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] reason = "This licence server activates no device.".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(403, reason.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(reason);
			}
		});
		server.start();
		return server;
	}
	public static void main(String[] args) throws Exception
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
	}
}
