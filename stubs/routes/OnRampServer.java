// Stand-in for the OnRamp back end at routes.example, which can't be had here: a small HTTP server on this machine
// that checks a user ID and password against a users file (lines userId|password|r|r2) and answers "r|r2", else a message.
package routes;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class OnRampServer {
	private final Path users;
	private HttpServer server;

	public OnRampServer(Path users) {
		this.users = users;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/routing/php/OnRamp.php", exchange -> {
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String reply = "User ID or password not recognised.";
			for (String line : Files.readAllLines(users)) {
				// the password lies between the first '|' and the last two, and may itself hold '|'
				int id = line.indexOf('|'), route = line.lastIndexOf('|', line.lastIndexOf('|') - 1);
				if (id > 0 && route > id && line.substring(0, id).equals(params.get("p5sfre343")) && line.substring(id + 1, route).equals(params.get("pw3214Wdewr"))) {
					reply = line.substring(route + 1);
				}
			}
			byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
