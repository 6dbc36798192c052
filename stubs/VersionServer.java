/*
 * Stand-in for the vendor's version page, which cannot be reached here: a tiny local HTTP server
 * that answers every request with one version line. Start it with
 * java -cp target/classes VersionServer <port> <version line>
 * and run the program with -Ddriftart.updateUrl=http://localhost:<port>/version.html.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class VersionServer {

	public static HttpServer start(int port, String versionLine) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		byte[] body = (versionLine + "\n").getBytes("UTF-8");
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
