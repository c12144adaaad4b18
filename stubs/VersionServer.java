// Stand-in for the fleet portal's web server (http://www.fleet-portal.example/winmo/), which can't be had here.
// Serves the files of a folder by the request's path, whatever the host, so that the launcher reaches it
// through the JVM's proxy settings. Started as: java stubs/VersionServer.java PORT FOLDER
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class VersionServer {

	public static void main(String[] args) throws Exception {
		final File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
			exchange.close();
		});
		server.start();
		System.err.println("VersionServer: serving " + folder + " on port " + args[0]);
	}
}
