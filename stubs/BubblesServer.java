// Stand-in for the game's web server, not the real one: it answers the five pages that the app
// posts forms to, keeping the pushed scores in memory for as long as it runs. Start it from the
// project's root with `java stubs/BubblesServer.java`; it listens on 127.0.0.1:80, serves the news
// from stubs/news.txt (or the file given as the first argument) and prints each statistics event.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Each handler reads the form through form(), which decodes the body with the charset named in
 * Content-Type, and replies in UTF-8 text through answer(). A save appends to the shared list
 * under its lock, and the two read pages work on a copy taken by allScores(). Months are listed
 * newest first by monthNumber, and a range of a month plus " TOP-100" keeps that month's hundred
 * best scores.
 */
public class BubblesServer {

	record Score(String username, int score, String month) {
	}

	private static final List<Score> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Path news = Path.of(args.length > 0 ? args[0] : "stubs/news.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		String pages = "/Apps/Bubbles/";

		server.createContext(pages + "bubbles_statistics_save.php", exchange -> {
			Map<String, String> form = form(exchange);
			System.out.println("statistic " + form.get("enterLeave") + " class=" + form.get("class")
					+ " id=" + form.get("id") + " date=" + form.get("date"));
			answer(exchange, "");
		});
		server.createContext(pages + "bubbles_get_news.php",
				exchange -> answer(exchange, Files.readString(news).trim()));
		server.createContext(pages + "bubbles_highscore_save.php", exchange -> {
			Map<String, String> form = form(exchange);
			Score score = new Score(form.get("username"), Integer.parseInt(form.get("score")), form.get("month"));
			synchronized (scores) {
				scores.add(score);
			}
			System.out.println("score " + score);
			answer(exchange, "Highscore of " + score.score() + " saved");
		});
		server.createContext(pages + "bubbles_highscore_get_months.php", exchange -> answer(exchange,
				allScores().map(Score::month).distinct()
						.sorted(Comparator.comparing((String month) -> monthNumber(month)).reversed())
						.map(month -> "{\"month\":" + quote(month) + "}")
						.collect(Collectors.joining(",", "[", "]"))));
		server.createContext(pages + "bubbles_highscore_view_json.php", exchange -> {
			String range = form(exchange).getOrDefault("range", "ALL");
			boolean top = range.endsWith(" TOP-100");
			String month = top ? range.substring(0, range.length() - " TOP-100".length()) : range;
			answer(exchange, allScores().filter(s -> range.equals("ALL") || s.month().equals(month))
					.sorted(Comparator.comparingInt(Score::score).reversed())
					.limit(top ? 100 : Long.MAX_VALUE)
					.map(s -> "{\"username\":" + quote(s.username()) + ",\"score\":" + s.score() + "}")
					.collect(Collectors.joining(",", "[", "]")));
		});
		server.start();
		System.out.println("BubblesServer listening on 127.0.0.1:80");
	}

	private static Stream<Score> allScores() {
		synchronized (scores) {
			return new ArrayList<>(scores).stream();
		}
	}

	/** "YY-M" as one number that orders months in time. */
	private static int monthNumber(String month) {
		String[] parts = month.split("-");
		return Integer.parseInt(parts[0]) * 12 + Integer.parseInt(parts[1]);
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < ' ')
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.append('"').toString();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
