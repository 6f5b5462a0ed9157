/*
 * Runs stubs/BubblesServer.java as a child java process and checks that its first output line
 * announces it is listening. A daemon thread then copies every later line into printed, so tests
 * can ask what the server logged. push posts a score form the way the app does and expects status
 * 200. close kills the process and waits for it to exit.
 */
package eu.meldezo.bubbles;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The stand-in game server, started as the README starts it, with what it prints kept. */
final class StubServer implements AutoCloseable {

	private final Process process;
	private final List<String> printed = new ArrayList<>();

	StubServer() throws IOException {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Uses the test JVM's own java binary. The relative path means tests must run from the
		// project root. stderr is merged into stdout so errors reach the same reader.
		process = new ProcessBuilder(java, "stubs/BubblesServer.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		assertTrue("the server did not start: " + first, first != null && first.contains("listening"));
		Thread reader = new Thread(() -> {
			try {
				// Lines are added under the list's lock, which printed() also takes, because the
				// reader thread and the test thread share the list.
				for (String line; (line = out.readLine()) != null;)
					synchronized (printed) {
						printed.add(line);
					}
			} catch (IOException e) {
				// the server has stopped
			}
		});
		// A daemon thread so that a reader still blocked on output does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** Whether the server has printed a line that starts so. */
	boolean printed(String start) {
		synchronized (printed) {
			return printed.stream().anyMatch(line -> line.startsWith(start));
		}
	}

	/** Pushes a score through the save page, as the app's forms do. */
	void push(String username, int score, String month) throws IOException {
		HttpURLConnection post = (HttpURLConnection) new URL(
				"http://www.bubbles-scores.example/Apps/Bubbles/bubbles_highscore_save.php").openConnection();
		post.setDoOutput(true);
		String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&score=" + score
				+ "&month=" + month + "&hash=" + Highscore.createHash(score);
		try (OutputStream body = post.getOutputStream()) {
			body.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(post.getResponseCode() == 200);
		post.getInputStream().readAllBytes();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waiting ensures the process has ended before a later test starts another one.
		process.waitFor();
	}
}
