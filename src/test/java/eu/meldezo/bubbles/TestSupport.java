package eu.meldezo.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** What the tests share: a fresh process, the main looper, and screens handing on to each other. */
final class TestSupport {

	private TestSupport() {
	}

	/** MyApp's static fields as a new process has them. */
	static void freshProcess() {
		MyApp.sound = null;
		MyApp.vibration = null;
		MyApp.tips = null;
		MyApp.username = null;
		MyApp.id = null;
		MyApp.selectedHighscore = null;
		MyApp.highscoreCorrupt = false;
		MyApp.localHighscore = new HighscoreList();
	}

	/** Runs what the app's threads post to the main looper until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the screen that an intent names, as Android does. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next screen started, with its request code (-1 for none); null when none was. */
	static IntentForResult started(Activity from) {
		shadowOf(from).getNextStartedActivity();   // the same start, kept in a second list
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** The next screen started, opened. */
	static <T extends Activity> T openNext(Activity from, Class<T> type) {
		return open(type, started(from).intent);
	}

	/** Hands a finished screen's result back to the one that started it for that result. */
	static void returnResult(Activity parent, IntentForResult request, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}
}
