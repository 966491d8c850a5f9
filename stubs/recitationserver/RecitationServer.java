// Replacement for the recitation server (http://www.everyayah.com/data/...), which can't be
// reached here. It serves the files of a folder laid out like the server's data/ tree
// (<folder>/<reciter folder>/SSSAAA.mp3) on this machine, and answers 404 where a file is
// missing. The app's fixed URLs stay: the JVM's proxy settings, http.proxyHost=127.0.0.1 and
// http.proxyPort=<port>, send them here, and a proxied request still names the path /data/...
// Start: java -cp target/classes recitationserver.RecitationServer <folder> <port>
package recitationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RecitationServer {

	private final HttpServer server;

	/** Port 0 takes any free port; port() tells which. */
	public RecitationServer(final File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/data/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/data/".length());
				File file = new File(folder, path);
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RecitationServer server = new RecitationServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " as data/ on 127.0.0.1:" + server.port());
	}
}
