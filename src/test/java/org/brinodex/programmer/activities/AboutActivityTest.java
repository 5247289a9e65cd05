/*
 * Runs the app under Robolectric, opens About from the settings grid of MainActivity and checks
 * the model and app facts it lists. It then switches advanced and basic mode through the label
 * taps and the mode switch, and checks the static flag, the stored preference and the main
 * screen's tab count. Last it checks the long-press launch and the force-full-sync item of the
 * advanced settings menu. Helpers text, dialog and press all act on what the activity shows at
 * that moment, so press always reaches the dialog that opened most recently.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.communication.CheckSum;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	/**
	 * Casts the found view to TextView, so an id that is not a TextView fails the test with a
	 * ClassCastException rather than returning text.
	 */
	static String text(AboutActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	/**
	 * The latest dialog Robolectric saw shown, cast to AlertDialog; any later dialog replaces it,
	 * so callers must fetch it right after the step that opens it.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		// Clicks one of the DialogInterface.BUTTON_* buttons of that latest dialog, then calls
		// TestApp.idle() before the caller asserts.
		dialog().getButton(button).performClick();
		TestApp.idle();
	}

	@Test
	public void aboutShowsTheModelAndAppAndChangesTheModeAndFullSync() {
		ActivityController<MainActivity> main = TestApp.start();
		ActivityController<AboutActivity> aboutScreen = Screens.openTile(main.get(), R.id.settings_gridview, R.string.about, AboutActivity.class);
		AboutActivity about = aboutScreen.get();

		ListView items = (ListView) about.findViewById(R.id.about_listview);
		// Two rows: row 0 carries the version text in label2 and row 1 the model-match label in
		// label1.
		assertEquals(2, items.getCount());
		assertEquals("v0.0", ((TextView) items.getChildAt(0).findViewById(R.id.label2)).getText().toString());
		assertEquals(about.getString(R.string.model_match_id), ((TextView) items.getChildAt(1).findViewById(R.id.label1)).getText().toString());
		assertEquals("DXe", text(about, R.id.product_id));
		assertEquals("0x1", text(about, R.id.parameter_ver));
		// The expected CRC is computed from the same register array with a count of 1564 / 4 =
		// 391, then formatted as a lowercase "0x" prefix before the uppercased hex digits.
		long crc = new CheckSum().CRC_CalcBlockCRC(TestApp.regs(), 1564 / 4);
		assertEquals("0x" + Long.toHexString(crc).toUpperCase(), text(about, R.id.parameter_crc));
		assertEquals(TestApp.model().getSerialText(), text(about, R.id.serial_number));
		assertEquals("1.0", text(about, R.id.application_ver));

		// Eight quick taps on the label: advanced mode; back on the main screen the tabs follow.
		for (int tap = 1; tap <= 8; tap++) {
			about.findViewById(R.id.application_info_label).performClick();
			// The toast is checked after the fifth tap, while the dialog only opens after the
			// eighth.
			if (tap == 5)
				assertEquals(about.getString(R.string.four_more_taps), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(about.getString(R.string.enable_advanced_mode), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Both the static flag and the stored "basicMode" preference must flip; getBoolean
		// defaults to true, so a missing key also fails.
		assertFalse(AS3XManager.basicMode);
		assertFalse(AS3XManager.getSharedPreferences().getBoolean("basicMode", true));
		// The main activity is resumed so it rebuilds its action bar tabs: three in advanced mode
		// with the dashboard first, two once back in basic mode.
		aboutScreen.pause();
		main.pause().resume();
		TestApp.idle();
		assertEquals(3, main.get().getActionBar().getTabCount());
		assertEquals(main.get().getString(R.string.dashboard), main.get().getActionBar().getTabAt(0).getText());

		// Back on About, the mode switch asks too; cancel puts it back, OK goes back to basic mode.
		aboutScreen.resume();
		Switch mode = (Switch) about.findViewById(R.id.app_mode_toggle);
		assertTrue(mode.isShown());
		assertFalse(mode.isChecked());
		mode.performClick();
		assertEquals(about.getString(R.string.enable_basic_mode), shadowOf(dialog()).getTitle().toString());
		// Cancel must leave the switch unchecked and the mode unchanged; only the second click,
		// confirmed with OK, sets basicMode.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(mode.isChecked());
		assertFalse(AS3XManager.basicMode);
		mode.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AS3XManager.basicMode);
		main.pause().resume();
		TestApp.idle();
		assertEquals(2, main.get().getActionBar().getTabCount());

		about.findViewById(R.id.application_info_label).performLongClick();
		// A long press, unlike the taps, starts SplashActivity.
		assertEquals(SplashActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		shadowOf(about).clickMenuItem(R.id.action_advanced_settings);
		TestApp.idle();
		AlertDialog settings = dialog();
		ListView list = (ListView) settings.findViewById(R.id.settings_listview);
		assertEquals(about.getString(R.string.force_full_sync), ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		assertTrue(AS3XManager.getSharedPreferences().getBoolean("force_full_sync", false));
		// The preference is written at once, but the protocol's private "fullSync" field (read by
		// reflection) stays false until the settings dialog is dismissed.
		assertFalse((Boolean) ReflectionHelpers.getField(TestApp.app().spmFSKprotocol, "fullSync"));
		settings.dismiss();
		TestApp.idle();
		assertTrue((Boolean) ReflectionHelpers.getField(TestApp.app().spmFSKprotocol, "fullSync"));
	}
}
