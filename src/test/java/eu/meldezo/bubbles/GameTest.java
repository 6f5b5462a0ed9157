/*
 * Robolectric tests that drive one round of the game as the main menu starts it. Before clicking a
 * cell, a test sets that cell's tag to choose what the tap meets, then reads the score and time
 * texts, and checks sound and vibration through shadows. Each screen GameActivity opens for a
 * result follows the same order: started() takes the request, open() builds the screen, a click or
 * Back sets the result, and returnResult() hands it back to the round. setUp turns tips off before
 * Play, so the menu starts GameActivity directly; tearDown destroys the round unless a test has
 * already done so.
 */
package eu.meldezo.bubbles;

import static eu.meldezo.bubbles.TestSupport.open;
import static eu.meldezo.bubbles.TestSupport.openNext;
import static eu.meldezo.bubbles.TestSupport.returnResult;
import static eu.meldezo.bubbles.TestSupport.started;
import static eu.meldezo.bubbles.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Kept so tests can pause, resume, stop and destroy the round themselves.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	/** A round as the menu starts it, the settings loaded by the menu first. */
	@Before
	public void setUp() {
		// The menu loads the saved settings at launch, so tips is set only after that load; with
		// tips off, Play starts GameActivity without the tip screen, as the assertion below
		// checks.
		TestSupport.freshProcess();
		MainActivity menu = MainMenuTest.launch();
		MyApp.tips = false;
		menu.findViewById(R.id.play).performClick();
		Intent intent = started(menu).intent;
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the very intent the menu started; setup() takes the round through create,
		// start and resume.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = controller.get();
	}

	@After
	public void tearDown() {
		// Skipped when a test such as endingFromPauseLeavesNoBubbleTimerSpinning has destroyed the
		// round itself.
		if (!game.isDestroyed())
			controller.destroy();
	}

	/**
	 * Row 0 is the top row: for example, cell(9, 6) is the bottom-right bubble of the 10-by-7
	 * field.
	 */
	private ImageView cell(int row, int column) {
		TableLayout field = game.findViewById(R.id.spielbereich);
		return (ImageView) ((TableRow) field.getChildAt(row)).getChildAt(column);
	}

	/**
	 * The round decides a tap's effect by the cell's tag, so overwriting the tag before the click
	 * picks what the cell holds.
	 */
	private void tap(int row, int column, String tag) {
		cell(row, column).setTag(tag);
		cell(row, column).performClick();
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/**
	 * soundPool is private to GameActivity, so it is read by reflection and wrapped in
	 * ShadowSoundPool to ask which resources were played.
	 */
	private ShadowSoundPool sounds() throws ReflectiveOperationException {
		Field soundPool = GameActivity.class.getDeclaredField("soundPool");
		soundPool.setAccessible(true);
		return shadowOf((SoundPool) soundPool.get(game));
	}

	/** Bad watches take the 60 seconds away; the clock then runs out and the name entry opens. */
	private IntentForResult runOut() {
		// Each bad watch takes 5 s (65 drops to 60 in eachTapFollowsItsRule), so these fourteen
		// taps take 70 s, more than the round's 60 s.
		for (int column = 0; column < 7; column++) {
			tap(9, column, "watchBad");
			tap(8, column, "watchBad");
		}
		// The clock runs out on its own timing, so the test polls until the name entry has been
		// started for a result, with request code 0.
		waitFor("the name entry", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
		IntentForResult request = started(game);
		assertEquals(0, request.requestCode);
		return request;
	}

	private LogInActivity nameEntry(IntentForResult request) {
		return open(LogInActivity.class, request.intent);
	}

	@Test
	public void fieldHoldsTenRowsOfSevenBubblesWhereABombComes() {
		TableLayout field = game.findViewById(R.id.spielbereich);
		assertEquals(10, field.getChildCount());
		assertEquals(7, ((TableRow) field.getChildAt(9)).getChildCount());
		ImageView last = cell(9, 6);   // shown whole in the window, below the score and the time bar
		Rect shown = new Rect();
		assertTrue(last.getGlobalVisibleRect(shown));
		assertEquals(last.getDrawable().getIntrinsicWidth(), shown.width());
		assertEquals(last.getDrawable().getIntrinsicHeight(), shown.height());
		assertEquals("Score: 0", text(R.id.points));
		// Each index from 0 to 69 maps to row cell / 7 and column cell % 7; for example, 23 is row
		// 3, column 2. Polling goes on until exactly one cell carries the bomb tag.
		waitFor("a bomb", () -> {
			int bombs = 0;
			for (int cell = 0; cell < 70; cell++)
				bombs += "bomb".equals(cell(cell / 7, cell % 7).getTag()) ? 1 : 0;
			return bombs == 1;
		});
	}

	@Test
	public void eachTapFollowsItsRule() throws Exception {
		controller.pause();   // the clock stands still while the rules are checked
		// Traced: a whole bubble gives +1 and turns kaputt, a second click on it gives -2 (down to
		// -1), a bomb -10 (-11), ganz5 +5 (-6). A watch adds 5 s and a bad watch takes 5 s,
		// leaving the score unchanged.
		tap(0, 0, "ganz");
		assertEquals("Score: 1", text(R.id.points));
		assertEquals("kaputt", cell(0, 0).getTag());
		cell(0, 0).performClick();
		assertEquals("Score: -1", text(R.id.points));
		tap(0, 1, "bomb");
		assertEquals("Score: -11", text(R.id.points));
		tap(0, 2, "ganz5");
		assertEquals("Score: -6", text(R.id.points));
		assertEquals("kaputt", cell(0, 2).getTag());
		tap(0, 3, "watch");
		assertEquals("65", text(R.id.time));
		tap(0, 4, "watchBad");
		assertEquals("60", text(R.id.time));
		assertEquals("Score: -6", text(R.id.points));

		// With the default settings (sound on, vibration off), every tap plays its sound and
		// nothing vibrates.
		ShadowSoundPool sounds = sounds();
		for (int sound : new int[] {R.raw.platz, R.raw.wrong, R.raw.bomb, R.raw.cuckoo, R.raw.timebad})
			assertTrue(sounds.wasResourcePlayed(sound));
		assertFalse(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		// Changed after the round has started, the settings still take effect at the next tap: the
		// bomb vibrates for 30 ms and plays no sound.
		MyApp.sound = false;
		MyApp.vibration = true;
		tap(0, 0, "bomb");
		assertEquals(30, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(sounds().wasResourcePlayed(R.raw.bomb));
	}

	@Test
	public void clockCountsDownAndStandsStillWhilePaused() {
		// The clock starts at 60, so 59 shows that the first second has passed.
		waitFor("the clock", () -> text(R.id.time).equals("59"));
		controller.pause();
		// Pausing the round starts the pause screen with request code 1.
		IntentForResult request = started(game);
		assertEquals(1, request.requestCode);
		PauseActivity pause = open(PauseActivity.class, request.intent);
		sleep(1200);   // a second that had begun still ends
		String paused = text(R.id.time);
		// A further 1.5 s with no change shows that the clock has stopped.
		sleep(1500);
		assertEquals(paused, text(R.id.time));

		pause.onBackPressed();   // no choice: the pause screen comes again
		returnResult(game, request, pause);
		request = started(game);
		pause = open(PauseActivity.class, request.intent);
		pause.findViewById(R.id.continu).performClick();
		returnResult(game, request, pause);
		// After the resume the clock must fall below the value it held during the pause.
		controller.resume();
		int from = Integer.parseInt(paused);
		waitFor("the clock again", () -> Integer.parseInt(text(R.id.time)) < from);
	}

	/** Bubbles of the top five rows that are whole again, leaving out those a bomb took. */
	private int wholeAgain(Set<Integer> bombed) {
		// Covers cells 0 to 34, the top five rows. A cell once seen with the bomb tag stays in
		// bombed and is left out of later counts, even after its tag changes.
		int whole = 0;
		for (int cell = 0; cell < 35; cell++) {
			Object tag = cell(cell / 7, cell % 7).getTag();
			if ("bomb".equals(tag))
				bombed.add(cell);
			else if (!bombed.contains(cell) && !"kaputt".equals(tag))
				whole++;
		}
		return whole;
	}

	/** Breaks the top five rows' bubbles (bombs left out) and pauses the round; gives when they broke. */
	private long breakTopRowsAndPause(Set<Integer> bombed) {
		// Pending main-thread work runs first, so a bomb placed by then is recorded before the
		// taps and is skipped by them.
		shadowOf(Looper.getMainLooper()).idle();
		wholeAgain(bombed);
		for (int cell = 0; cell < 35; cell++)
			if (!bombed.contains(cell))
				tap(cell / 7, cell % 7, "ganz");
		// Taken right after the last tap; the tests measure their time windows from this moment.
		long broken = System.currentTimeMillis();
		sleep(50);   // a player's pause comes after the taps
		controller.pause();
		return broken;
	}

	@Test
	public void bubblesBrokenBeforeAPauseTakeOnlyTheirRemainingTimeAfterIt() {
		Set<Integer> bombed = new HashSet<>();
		long broken = breakTopRowsAndPause(bombed);
		IntentForResult request = started(game);
		PauseActivity pause = open(PauseActivity.class, request.intent);
		// Polls until 6 s after the breaks; no bubble may come back while the round is paused.
		waitFor("six seconds of pause", () -> wholeAgain(bombed) > 0 || System.currentTimeMillis() > broken + 6000);
		assertEquals(0, wholeAgain(bombed));

		pause.findViewById(R.id.continu).performClick();
		returnResult(game, request, pause);
		controller.resume();
		// Each waits 4 to 15 s. Those due in the pause take what was left at its start, so some are
		// whole again 4 to 6 s after the resume; counting the pause again would make that 10 s.
		waitFor("a bubble whole again", () -> wholeAgain(bombed) > 0);
		// About 6 s of pause plus 4 to 6 s after the resume stays below 14 s from the breaks.
		assertTrue(System.currentTimeMillis() - broken < 14000);
	}

	private static void sleep(long millis) {
		// Waits on System.currentTimeMillis, the same clock the tests compare their break times
		// against.
		long end = System.currentTimeMillis() + millis;
		waitFor("the time to pass", () -> System.currentTimeMillis() >= end);
	}

	@Test
	public void endingFromPauseFinishesWithoutSaving() {
		// A point is scored first, so ending from the pause would still leave a score that could
		// be saved.
		tap(0, 0, "ganz");
		game.onBackPressed();
		IntentForResult request = started(game);
		PauseActivity pause = open(PauseActivity.class, request.intent);
		pause.findViewById(R.id.endGame).performClick();
		returnResult(game, request, pause);
		assertTrue(game.isFinishing());
		assertNull(started(game));
		// No name entry is started and no data.bin is written: the score is dropped.
		assertFalse(new File(game.getDir("data", Context.MODE_PRIVATE), "data.bin").exists());
	}

	@Test
	public void endingFromPauseLeavesNoBubbleTimerSpinning() {
		long broken = breakTopRowsAndPause(new HashSet<>());
		IntentForResult request = started(game);
		PauseActivity pause = open(PauseActivity.class, request.intent);
		pause.findViewById(R.id.endGame).performClick();
		returnResult(game, request, pause);
		// The ended round is stopped and destroyed before the scan, so any thread still busy
		// afterwards belongs to no live round.
		controller.stop().destroy();
		sleep(broken + 6000 - System.currentTimeMillis());   // bubbles of 4 and 5 s are due by now
		// their timers have ended or sleep: none runs on in a loop of the round's code
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			assertFalse(thread.getKey().getState() == Thread.State.RUNNABLE && stack.length > 0
					&& stack[0].getClassName().startsWith(GameActivity.class.getName() + "$"));
		}
	}

	@Test
	public void keepingTheScoreLocallySavesItBestFirst() {
		// Bob's 50 is written to the file first, so Ann's score joins an existing list.
		MyApp.localHighscore.AddScoreNSort("Bob", 50, "13-2");
		((MyApp) game.getApplication()).serializeHighscore();
		tap(0, 0, "ganz5");
		IntentForResult request = runOut();
		LogInActivity login = nameEntry(request);
		login.onBackPressed();   // no choice: the name entry comes again
		returnResult(game, request, login);
		request = started(game);
		login = nameEntry(request);
		((EditText) login.findViewById(R.id.username)).setText("Ann");
		// OK with the push box unchecked ends the name entry with result 2: the score is kept
		// locally, not pushed.
		login.findViewById(R.id.ok).performClick();
		returnResult(game, request, login);

		assertEquals("Ann", MyApp.username);
		// The round then opens the local highscore screen.
		openNext(game, HighscoreActicity.class);
		assertTrue(((MyApp) game.getApplication()).localHighscoreExists());
		List<Highscore> saved = MyApp.localHighscore.getLocalHighscore();
		assertEquals(2, saved.size());
		assertEquals("Bob", saved.get(0).getUsername());
		// Dates are compared through a fresh Highscore, so the saved month must be today's month.
		assertEquals(new Highscore("Ann", 5, Highscore.createDate()).getDate(), saved.get(1).getDate());
		assertEquals(5, saved.get(1).getScore());
	}

	@Test
	public void pushingTheScoreReachesTheServerAndShowsItsAnswer() throws Exception {
		// The stub server runs for the try block and is closed by try-with-resources.
		try (StubServer server = new StubServer()) {
			tap(0, 0, "ganz");
			IntentForResult request = runOut();
			LogInActivity login = nameEntry(request);
			((EditText) login.findViewById(R.id.username)).setText("Ann");
			((CheckBox) login.findViewById(R.id.checkBoxPush)).setChecked(true);
			login.findViewById(R.id.ok).performClick();
			returnResult(game, request, login);

			waitFor("the server's answer", () -> "Highscore of 1 saved".equals(ShadowToast.getTextOfLatestToast()));
			// The server logs the pushed score with its name, its score and the current month.
			assertTrue(server.printed("score Score[username=Ann, score=1, month=" + Highscore.createDate() + "]"));
			// A pushed score is also kept in the local list.
			assertTrue(((MyApp) game.getApplication()).localHighscoreExists());
			assertEquals("Ann", MyApp.localHighscore.getLocalHighscore().get(0).getUsername());
			openNext(game, HighscoreActicity.class);
		}
	}
}
