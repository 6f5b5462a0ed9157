/*
 * Robolectric tests of the local highscore screen. Scores are written to data.bin the way the game
 * writes them, and the in-memory list is emptied, so the screen must read them back from the file.
 * The tests read the rows through the list's adapter, push scores to StubServer, and use the
 * long-press menu to push, share or delete a row. Server answers come back later, so their toasts
 * are polled with waitFor.
 */
package eu.meldezo.bubbles;

import static eu.meldezo.bubbles.TestSupport.open;
import static eu.meldezo.bubbles.TestSupport.started;
import static eu.meldezo.bubbles.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HighscoreLocalTest {

	/**
	 * Today's month, so a score dated with it counts as this month's for the push button.
	 */
	private final String now = Highscore.createDate();
	private MyApp app;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Writes data.bin as the game does after its rounds. */
	private void saved(String... scores) {
		for (int i = 0; i < scores.length; i += 3)
			MyApp.localHighscore.AddScoreNSort(scores[i], Integer.parseInt(scores[i + 1]), scores[i + 2]);
		app.serializeHighscore();
		MyApp.localHighscore = new HighscoreList();
	}

	private HighscoreActicity openScreen() {
		return open(HighscoreActicity.class, new Intent(app, HighscoreActicity.class));
	}

	private String row(HighscoreActicity screen, int position) {
		ListView list = screen.findViewById(R.id.localHighscoresLV);
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.rank, R.id.username, R.id.score, R.id.month})
			text.append(((TextView) row.findViewById(id)).getText()).append(' ');
		return text.toString().trim();
	}

	/** A long press on a row, then the item chosen from its menu. */
	private void longPress(HighscoreActicity screen, int position, int item) {
		ListView list = screen.findViewById(R.id.localHighscoresLV);
		waitFor("the rows", () -> list.getChildCount() > position);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(item);
	}

	@Test
	public void showsTheSavedScoresBestFirst() {
		// Added as Ann, Bob and Cid, but shown by score: 50, 40, 30.
		saved("Ann", "30", now, "Bob", "50", "13-2", "Cid", "40", now);
		HighscoreActicity screen = openScreen();
		assertEquals("1. Bob 50 13-2", row(screen, 0));
		assertEquals("2. Cid 40 " + now, row(screen, 1));
		assertEquals("3. Ann 30 " + now, row(screen, 2));
	}

	@Test
	public void saysSoWithNoSavedScores() {
		HighscoreActicity screen = openScreen();
		assertEquals("No local Highscores found", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) screen.findViewById(R.id.localHighscoresLV)).getAdapter().getCount());
	}

	@Test
	public void pushSendsThisMonthsBestAndALongPressPushSendsThatRow() throws Exception {
		saved("Ann", "30", now, "Bob", "50", "13-2", "Cid", "40", now);
		try (StubServer server = new StubServer()) {
			HighscoreActicity screen = openScreen();
			// Push with no row chosen sends this month's best, Cid's 40, not Bob's higher 50 from
			// 13-2.
			screen.findViewById(R.id.buttonPushGlobal).performClick();
			waitFor("the server's answer", () -> "Highscore of 40 saved".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(server.printed("score Score[username=Cid, score=40, month=" + now + "]"));

			longPress(screen, 0, 0);
			waitFor("the server's answer", () -> "Highscore of 50 saved".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(server.printed("score Score[username=Bob, score=50, month=13-2]"));

			longPress(screen, 1, 2);   // this month's best deleted: the push sends the next one
			screen.findViewById(R.id.buttonPushGlobal).performClick();
			waitFor("the server's answer", () -> "Highscore of 30 saved".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void leavingWhilePushingClosesTheProgressDialog() {
		// No server runs, so the push ends in the Try again later toast even after the screen is
		// gone.
		saved("Ann", "30", now);
		ActivityController<HighscoreActicity> controller =
				Robolectric.buildActivity(HighscoreActicity.class, new Intent(app, HighscoreActicity.class)).setup();
		controller.get().findViewById(R.id.buttonPushGlobal).performClick();
		Dialog pushing = ShadowDialog.getLatestDialog();
		assertTrue(pushing.isShowing());
		controller.pause().stop().destroy();
		assertFalse(pushing.isShowing());
		waitFor("the answer", () -> "Try again later".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pushWithNoScoreThisMonthSaysSo() {
		// The one saved score is from another month, so push finds nothing to send.
		saved("Bob", "50", "13-2");
		HighscoreActicity screen = openScreen();
		screen.findViewById(R.id.buttonPushGlobal).performClick();
		assertEquals("No Highscore available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShareHandsTheScoreToAChooser() {
		saved("Ann", "30", now, "Bob", "50", "13-2");
		HighscoreActicity screen = openScreen();
		// Item 1 on row 1 shares Ann's 30 through a chooser wrapping a plain-text send.
		longPress(screen, 1, 1);
		Intent chooser = started(screen).intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey! I scored 30 points"));
	}

	@Test
	public void longPressDeleteRewritesTheFileAndTheList() {
		saved("Ann", "30", now, "Bob", "50", "13-2", "Cid", "40", now);
		HighscoreActicity screen = openScreen();
		// Deleting row 0 removes Bob's 50.
		longPress(screen, 0, 2);
		// After the list is emptied, localHighscoreExists fills it again from data.bin, so the
		// count and order checked below come from the rewritten file.
		MyApp.localHighscore = new HighscoreList();
		assertTrue(app.localHighscoreExists());
		assertEquals(2, MyApp.localHighscore.Count());
		assertEquals("Cid", MyApp.localHighscore.getLocalHighscore().get(0).getUsername());
		assertEquals("1. Cid 40 " + now, row(screen, 0));
	}

	@Test
	public void globalOpensTheGlobalListAndBackFinishes() {
		HighscoreActicity screen = openScreen();
		screen.findViewById(R.id.buttonViewGlobal).performClick();
		assertEquals(HighscoreGlobalActivity.class.getName(), started(screen).intent.getComponent().getClassName());
		screen.findViewById(R.id.buttonBackLocal).performClick();
		assertTrue(screen.isFinishing());
		HighscoreActicity again = openScreen();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}
}
