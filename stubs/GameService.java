/*
 * Stand-in, not the real thing: one plain local server in place of the game service that the
 * library calls, rank.game-service.example (scores) and reward.game-service.example (the offer
 * wall), which can't be had here. The library reaches it through the JVM's proxy settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT; the URLs in its code stay as written.
 * Any other path is a file of FOLDER, with Range, for the scene downloads.
 *
 * Run: java stubs/GameService.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameService {

	// the wall's offers: id, package of the offered app, reward type, reward count
	private static final String[][] OFFERS = {
		{"1001", "com.example.puzzle", "1", "100"},
		{"1002", "com.example.racing", "2", "5"},
	};

	// every request, path and query, in order
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, List<String[]>> scores = new HashMap<>();
	private final Set<String> claimed = new HashSet<>();
	private final File folder;
	private final HttpServer server;

	public GameService(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new GameService(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		String[] p = path.split("/");
		String kind = p.length > 1 ? p[1] : "";
		Map<String, String> q = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}

		if (path.equals("/service/setusernews.php")) {
			scores.computeIfAbsent(q.get("game") + "/" + q.get("difficulty"), k -> new ArrayList<>())
					.add(new String[] {q.get("name"), q.get("top")});
			send(ex, 200, "text/plain", "ok");
		} else if (path.equals("/app/index.php")) {
			List<String[]> list = new ArrayList<>(scores.getOrDefault(q.get("game") + "/" + q.get("difficulty"), List.of()));
			int order = "asc".equals(q.get("sort")) ? 1 : -1;
			list.sort((a, b) -> order * Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1])));
			StringBuilder html = new StringBuilder("<html><body><ol>");
			for (String[] s : list) {
				html.append("<li>").append(s[0]).append(' ').append(s[1]).append("</li>");
			}
			send(ex, 200, "text/html", html.append("</ol></body></html>").toString());
		} else if (kind.equals("list")) {
			StringBuilder html = new StringBuilder("<html><body>");
			for (String[] o : OFFERS) {
				String apk = "http://reward.game-service.example/apk/" + o[1] + ".apk";
				html.append("<p>").append(o[1])
						.append(" <a href=\"javascript:reward.fetch('").append(o[0]).append("')\">claim</a>")
						.append(" <a href=\"javascript:reward.downLoadOut('").append(apk).append("','").append(o[0])
						.append("','").append(o[1]).append("')\">download</a>")
						.append(" <a href=\"javascript:reward.fetchOut('").append(o[0]).append("','").append(o[1])
						.append("')\">installed</a></p>");
			}
			send(ex, 200, "text/html", html.append("</body></html>").toString());
		} else if (kind.equals("reward") && p.length > 4) {
			// /reward/<device>/<appKey>/<id>/...: one reward a device and offer
			String status = "0", title = "No such offer", items = "";
			for (String[] o : OFFERS) {
				if (!o[0].equals(p[4])) {
					continue;
				}
				if (claimed.add(p[2] + "/" + o[0])) {
					status = "1";
					title = "You got " + o[3] + " of reward " + o[2];
					items = "<reward><item><type>" + o[2] + "</type><value>" + o[3] + "</value></item></reward>";
				} else {
					title = "This reward has been claimed already";
				}
			}
			send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><status>" + status
					+ "</status><title>" + title + "</title>" + items + "</rss>");
		} else if (kind.equals("outstatus")) {
			send(ex, 200, "text/plain", "ok");
		} else {
			sendFile(ex, new File(folder, path));
		}
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		long length = file.length();
		long start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			start = Math.min(length, Long.parseLong(range.substring(6, range.indexOf('-'))));
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			byte[] rest = new byte[(int) (length - start)];
			in.readFully(rest);
			send(ex, range == null ? 200 : 206, "application/octet-stream", rest);
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
