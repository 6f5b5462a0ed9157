/*
 * Robolectric tests of the main menu opened through the manifest's launcher intent. They check the
 * default settings and how a partial config.bin loads. They follow Play through the tip screen by
 * request and result, and check the buttons that open the other screens. They also check the news
 * ticker, both against StubServer, which logs the screen statistics it receives, and with no
 * server, plus the ticker's scrolling driven by the main looper's clock.
 */
package eu.meldezo.bubbles;

import static eu.meldezo.bubbles.TestSupport.open;
import static eu.meldezo.bubbles.TestSupport.openNext;
import static eu.meldezo.bubbles.TestSupport.returnResult;
import static eu.meldezo.bubbles.TestSupport.started;
import static eu.meldezo.bubbles.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	/** The main menu as Android opens it: the manifest's launcher. */
	static MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return open(MainActivity.class, launcher);
	}

	@Test
	public void startsWithMyAppAndDefaultSettings() {
		MainActivity menu = launch();
		assertTrue(menu.getApplication() instanceof MyApp);
		// Without a config file, sound is on, vibration off and tips on.
		assertEquals(true, MyApp.sound);
		assertEquals(false, MyApp.vibration);
		assertEquals(true, MyApp.tips);
	}

	@Test
	public void configWithOnlyANameKeepsTheOtherDefaults() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A config.bin holding only a name line leaves the other settings at their defaults.
		Files.writeString(context.getDir("data", Context.MODE_PRIVATE).toPath().resolve("config.bin"), "Ann\n");
		launch();
		assertEquals("Ann", MyApp.username);
		assertEquals(true, MyApp.sound);
		assertEquals(false, MyApp.vibration);
		assertEquals(true, MyApp.tips);
	}

	@Test
	public void playShowsTipsWhosePlayStartsTheGame() {
		MainActivity menu = launch();
		menu.findViewById(R.id.play).performClick();
		IntentForResult request = started(menu);
		// The tip screen is requested with code 1, and its Play result starts the game.
		assertEquals(1, request.requestCode);
		TipActivity tips = open(TipActivity.class, request.intent);

		tips.findViewById(R.id.play).performClick();
		returnResult(menu, request, tips);
		assertEquals(GameActivity.class.getName(), started(menu).intent.getComponent().getClassName());
	}

	@Test
	public void backOnTipsLeavesTheMenu() {
		MainActivity menu = launch();
		menu.findViewById(R.id.play).performClick();
		IntentForResult request = started(menu);
		TipActivity tips = open(TipActivity.class, request.intent);

		// Back sets no result, so the menu starts nothing.
		tips.onBackPressed();
		returnResult(menu, request, tips);
		assertNull(started(menu));
	}

	@Test
	public void tipsTurnedOffAreSavedAndPlayThenStartsTheGame() throws Exception {
		MainActivity menu = launch();
		MyApp.username = "Ann";
		menu.findViewById(R.id.play).performClick();
		TipActivity tips = openNext(menu, TipActivity.class);
		CheckBox show = tips.findViewById(R.id.checkBoxTipsPopup);
		assertTrue(show.isChecked());

		show.performClick();
		assertEquals(false, MyApp.tips);
		Path config = menu.getDir("data", Context.MODE_PRIVATE).toPath().resolve("config.bin");
		assertEquals("false", Files.readAllLines(config).get(3));

		// With tips now off, the menu's Play starts the game without the tip screen.
		menu.findViewById(R.id.play).performClick();
		assertEquals(GameActivity.class.getName(), started(menu).intent.getComponent().getClassName());
	}

	@Test
	public void highscoresAndSettingsOpenTheirScreens() {
		MainActivity menu = launch();
		menu.findViewById(R.id.button2).performClick();
		openNext(menu, HighscoreActicity.class);
		menu.findViewById(R.id.button3).performClick();
		openNext(menu, SettingsActivity.class);
	}

	@Test
	public void tickerShowsTheServersNewsAndReportsTheScreen() throws Exception {
		try (StubServer server = new StubServer()) {
			MainActivity menu = launch();
			ScrollTextView ticker = menu.findViewById(R.id.scrolltext);
			// The ticker must show the text the stub server serves from stubs/news.txt.
			String news = Files.readString(Path.of("stubs/news.txt")).trim();
			waitFor("the news", () -> news.equals(ticker.getText().toString()));

			menu.findViewById(R.id.button3).performClick();
			// Opening settings leaves the menu, so the server must log both an Enter and a Leave
			// line carrying the menu's class and MyApp.id.
			String screen = " class=" + MainActivity.class.getName() + " id=" + MyApp.id;
			waitFor("the statistics", () -> server.printed("statistic Enter" + screen)
					&& server.printed("statistic Leave" + screen));
		}
	}

	@Test
	public void tickerSaysSoWithNoServer() {
		MainActivity menu = launch();
		ScrollTextView ticker = menu.findViewById(R.id.scrolltext);
		waitFor("the message", () -> "Couldn't load news. Try again later.".equals(ticker.getText().toString()));
	}

	@Test
	public void tickerRunsFromTheRightEdgeOutLeftwardsAndAgain() {
		ScrollTextView ticker = launch().findViewById(R.id.scrolltext);
		ticker.setText("News");
		ticker.startScroll();
		// computeScroll applies the scroller's current position, starting at minus the view's
		// width.
		ticker.computeScroll();
		int start = ticker.getScrollX();
		assertEquals(-ticker.getWidth(), start);
		assertTrue(start < 0);

		// After 500 ms of main-looper time the scroll has risen, so the text has moved left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ticker.computeScroll();
		assertTrue(ticker.getScrollX() > start);

		// Sixty seconds is well past the run's length. The first computeScroll lands on the end
		// value (the text width, above 0) and restarts the scroller; the second returns to minus
		// the width.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		ticker.computeScroll();
		assertTrue(ticker.getScrollX() > 0);
		ticker.computeScroll();
		assertEquals(start, ticker.getScrollX());
	}
}
