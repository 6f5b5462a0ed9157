/*
 * Robolectric tests of the global highscore screen against StubServer. Scores pushed to the server
 * come back as the screen's month spinner and its list, whose rows are rendered through the
 * adapter as rank, name and score. Loading finishes later than the calls that start it, so checks
 * poll with waitFor. The tests cover a successful load, a failed one, a load that works again
 * after a failure, and leaving while the progress dialog shows.
 */
package eu.meldezo.bubbles;

import static eu.meldezo.bubbles.TestSupport.open;
import static eu.meldezo.bubbles.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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
public class HighscoreGlobalTest {

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	private HighscoreGlobalActivity openScreen() {
		return open(HighscoreGlobalActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HighscoreGlobalActivity.class));
	}

	/**
	 * Returns an empty list while the spinner has no adapter yet, so a poll can call it before the
	 * months arrive.
	 */
	private static List<String> entries(Spinner spinner) {
		SpinnerAdapter adapter = spinner.getAdapter();
		List<String> entries = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			entries.add(adapter.getItem(i).toString());
		return entries;
	}

	private static List<String> rows(HighscoreGlobalActivity screen) {
		ListView list = screen.findViewById(R.id.globalHighscoresLV);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Passing a null convertView builds each row fresh, so rows that are not laid out on
			// screen can still be read.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.rank)).getText() + " "
					+ ((TextView) row.findViewById(R.id.username)).getText() + " "
					+ ((TextView) row.findViewById(R.id.score)).getText());
		}
		return rows;
	}

	@Test
	public void listsTheServersMonthsAndEachRangesScoresBestFirst() throws Exception {
		try (StubServer server = new StubServer()) {
			server.push("Ann", 30, "26-11");
			server.push("Bob", 50, "26-12");
			server.push("Cid", 40, "26-12");
			server.push("Dan", 70, "26-11");
			HighscoreGlobalActivity screen = openScreen();
			Spinner spinner = screen.findViewById(R.id.spinner1);
			waitFor("the months", () -> spinner.getAdapter() != null);
			// Months run newest first, each with a TOP-100 entry and then a plain one, and ALL
			// comes last; two months give five entries.
			assertEquals(List.of("26-12 TOP-100", "26-12", "26-11 TOP-100", "26-11", "ALL"), entries(spinner));

			// The first entry is selected without a pick: the newest month's TOP-100, with Bob's
			// 50 ahead of Cid's 40.
			waitFor("the first range", () -> rows(screen).equals(List.of("1. Bob 50", "2. Cid 40")));
			assertEquals("Data successfully loaded", ShadowToast.getTextOfLatestToast());
			// Index 3 is month 26-11, where Dan's 70 comes before Ann's 30.
			spinner.setSelection(3);
			waitFor("a month", () -> rows(screen).equals(List.of("1. Dan 70", "2. Ann 30")));
			spinner.setSelection(4);
			waitFor("all", () -> rows(screen).equals(List.of("1. Dan 70", "2. Bob 50", "3. Cid 40", "4. Ann 30")));
			// The progress dialog is closed once the loads are done.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void aLoadThatFailsDoesNotStopTheNextOne() throws Exception {
		HighscoreGlobalActivity screen;
		Spinner spinner;
		// The server is closed before the next pick, so that load has nothing to reach.
		try (StubServer server = new StubServer()) {
			server.push("Ann", 30, "26-11");
			screen = openScreen();
			spinner = screen.findViewById(R.id.spinner1);
			waitFor("the first range", () -> rows(screen).equals(List.of("1. Ann 30")));
		}
		spinner.setSelection(1, false);   // one pick, as a user makes it
		waitFor("the message", () -> "|Couldn't load Data. Try again later.|".equals(ShadowToast.getTextOfLatestToast()));
		// A new server answers the following pick, which loads normally despite the failure before
		// it.
		try (StubServer server = new StubServer()) {
			server.push("Bob", 50, "26-11");
			spinner.setSelection(2, false);
			waitFor("all", () -> rows(screen).equals(List.of("1. Bob 50")));
			assertEquals("Data successfully loaded", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void leavingWhileLoadingClosesTheProgressDialog() {
		// Brought only to resume, so the first load is still running when the screen is left.
		ActivityController<HighscoreGlobalActivity> controller = Robolectric.buildActivity(HighscoreGlobalActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HighscoreGlobalActivity.class)).create().start().resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saysSoWithNoServer() {
		// With no server, the load fails: the message appears and the dialog closes.
		openScreen();
		waitFor("the message", () -> "|Couldn't load Data. Try again later.|".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backFinishes() {
		HighscoreGlobalActivity screen = openScreen();
		screen.findViewById(R.id.buttonBackGlobal).performClick();
		assertTrue(screen.isFinishing());
		screen = openScreen();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
