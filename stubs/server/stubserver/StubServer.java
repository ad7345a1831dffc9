package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's remote servers, which can't be had: it answers on 127.0.0.1:80, and
 * over TLS on 127.0.0.1:443, the paths the app posts to (stubs/hosts points the app's host names
 * here). The TLS key and its self-signed certificate for the host names are in
 * stubs/stubserver.p12 (password "stubserver"), which the tests' JVM also trusts. Each part keeps
 * its own data and computes its answers from it. Started in-process by the tests and the start
 * class, or alone with main().
 */
public class StubServer {
	private static HttpServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		char[] password = "stubserver".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("stubs/stubserver.p12"), password), password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		HttpHandler hub = new ContentHub(), listings = new ListingsHandler(), service = new ServiceHandler();
		for (HttpServer s : new HttpServer[] { server, tls }) {
			s.createContext("/service/app/audio_content_hub.php", hub);
			s.createContext("/service/app/listings/", listings);
			s.createContext("/service/app/audio_service_process.php", service);
			s.start();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on http://127.0.0.1:80 and https://127.0.0.1:443");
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
