package scoreboard;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the scoreboard server that MLBXmlParser asks, which no longer serves. It answers
 * /components/game/mlb/year_Y/month_MM/day_DD/scoreboard_android.xml on 127.0.0.1 with the file
 * year_Y/month_MM/day_DD/scoreboard_android.xml of a folder, and 404 for a day with no file.
 */
public class ScoreboardServer {
	private static final String PREFIX = "/components/game/mlb/";

	/**
	 * Serves the folder and points the JVM's HTTP proxy at this server, so the parser's unchanged
	 * URL reaches it with the whole URL; it is served by its path.
	 */
	public static HttpServer start(Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PREFIX, exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PREFIX.length()));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}
}
