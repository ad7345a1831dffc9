package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's remote servers, which can't be had: it answers on 127.0.0.1:80 the
 * paths the app posts to (stubs/hosts points the app's host names here). Each part keeps its
 * own data and computes its answers from it. Started in-process by the tests and the start
 * class, or alone with main().
 */
public class StubServer {
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/service/app/audio_content_hub.php", new ContentHub());
		server.createContext("/service/app/listings/", new ListingsHandler());
		server.createContext("/service/app/audio_service_process.php", new ServiceHandler());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stub server on http://127.0.0.1:80");
	}

	/**
	 * Sends a 200 answer with a plain text body.
	 */
	public static void reply(HttpExchange exchange, String body) throws IOException {
		reply(exchange, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
