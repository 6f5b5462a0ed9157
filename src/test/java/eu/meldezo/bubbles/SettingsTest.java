/*
 * Drives the settings screen from the main menu under Robolectric and checks that changes made
 * there come back after a simulated restart. The restored values are checked in MyApp's static
 * fields, on the reopened settings screen and in the name-entry screen reached from play. A
 * restart is simulated by clearing MyApp's statics and launching the menu again, so the later
 * checks see only what the app loads back. The second test reads the saved file directly instead.
 */
package eu.meldezo.bubbles;

import static eu.meldezo.bubbles.TestSupport.open;
import static eu.meldezo.bubbles.TestSupport.openNext;
import static eu.meldezo.bubbles.TestSupport.started;
import static eu.meldezo.bubbles.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Clears MyApp's statics before each test so that values left by another test cannot leak
		// into this one.
		TestSupport.freshProcess();
	}

	private static SettingsActivity openFromTheMenu(MainActivity menu) {
		menu.findViewById(R.id.button3).performClick();
		// The button is expected to start SettingsActivity; openNext asserts that the started
		// intent names that class before building it.
		return openNext(menu, SettingsActivity.class);
	}

	private static CheckBox box(SettingsActivity settings, int id) {
		return settings.findViewById(id);
	}

	@Test
	public void changedSettingsComeBackAtTheNextStartAndTheGameFollowsThem() {
		SettingsActivity settings = openFromTheMenu(MainMenuTest.launch());
		EditText name = settings.findViewById(R.id.editText1);
		// The boxes are filled from work the app's threads post to the main looper. The push box
		// is checked by default, so waiting until it shows checked marks that loading has
		// finished.
		waitFor("the settings", () -> box(settings, R.id.checkBoxPush).isChecked());
		assertFalse(box(settings, R.id.CheckBoxVibration).isChecked());
		assertTrue(box(settings, R.id.checkBoxTips).isChecked());

		name.setText("Zoe");
		// Each click flips a default: push and tips go off and vibration comes on. MyApp.sound is
		// later expected to follow the push box.
		box(settings, R.id.checkBoxPush).performClick();
		box(settings, R.id.CheckBoxVibration).performClick();
		box(settings, R.id.checkBoxTips).performClick();
		// Leaving by back must finish the screen, and the changes are expected to be kept at that
		// point.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());

		// Simulated restart: the statics are cleared, so the launched menu must load the saved
		// values back.
		TestSupport.freshProcess();
		MainActivity menu = MainMenuTest.launch();
		assertEquals("Zoe", MyApp.username);
		assertEquals(false, MyApp.sound);
		assertEquals(true, MyApp.vibration);
		assertEquals(false, MyApp.tips);

		SettingsActivity again = openFromTheMenu(menu);
		// Vibration is now the box expected to be checked, so it is the one that marks the
		// settings as loaded.
		waitFor("the settings", () -> box(again, R.id.CheckBoxVibration).isChecked());
		assertEquals("Zoe", ((EditText) again.findViewById(R.id.editText1)).getText().toString());
		assertFalse(box(again, R.id.checkBoxPush).isChecked());
		assertFalse(box(again, R.id.checkBoxTips).isChecked());

		menu.findViewById(R.id.play).performClick();
		// Play starts GameActivity. The name-entry screen is then opened directly to check that it
		// is prefilled with the saved name.
		assertEquals(GameActivity.class.getName(), started(menu).intent.getComponent().getClassName());
		LogInActivity nameEntry = open(LogInActivity.class, new Intent(menu, LogInActivity.class));
		assertEquals("Zoe", ((EditText) nameEntry.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void backButtonKeepsTheSettingsToo() throws Exception {
		SettingsActivity settings = openFromTheMenu(MainMenuTest.launch());
		waitFor("the settings", () -> box(settings, R.id.checkBoxPush).isChecked());
		((EditText) settings.findViewById(R.id.editText1)).setText("Max");
		settings.findViewById(R.id.btn_back_settings).performClick();
		assertTrue(settings.isFinishing());
		// The name is expected as the first line of config.bin in the app's private "data"
		// directory.
		Path config = settings.getDir("data", Context.MODE_PRIVATE).toPath().resolve("config.bin");
		assertEquals("Max", Files.readAllLines(config).get(0));
	}
}
