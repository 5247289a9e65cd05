/*
 * Walks the Model setup screen, reached from the Settings tab in advanced mode. Its six tiles each
 * open their screen, and turning on heli mode in Basic setup removes the wing type tile. The reset
 * menu item asks first: declining keeps the registers, and confirming returns them to those of the
 * fresh first model, which a pause then saves.
 */
package org.brinodex.programmer.activities;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.Switch;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.brinodex.programmer.activities.SettingsFragmentTest.labels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelSetupActivityTest {
	@Test
	public void modelSetupTilesOpenTheirScreensAndResetAsksFirst() throws Exception {
		ActivityController<MainActivity> controller = SettingsFragmentTest.startAdvanced();
		MainActivity main = controller.get();
		// These are the untouched first model's registers, the bytes a confirmed reset must give
		// back.
		byte[] fresh = TestApp.regs();
		ActivityController<ModelSetupActivity> setup = Screens.openTile(main, R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class);
		GridView grid = setup.get().findViewById(R.id.basic_setup_gridview);
		assertEquals(labels(main, R.string.basic_setup, R.string.wing_type, R.string.channel_setup, R.string.throttle_cut,
				R.string.flight_mode_setup, R.string.trainer_settings), Screens.tiles(grid));
		Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.wing_type, WingtypeActivity.class);
		Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.channel_setup, ChannelSetupActivity.class);
		Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.throttle_cut, ThrCutActivity.class);
		Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.flight_mode_setup, FlightModeSetupActivity.class);
		Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.trainer_settings, TrainerSettingsActivity.class);

		// Heli mode, switched on in Basic setup, hides the wing type
		ActivityController<BasicSetupActivity> basic = Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.basic_setup, BasicSetupActivity.class);
		((Switch) basic.get().findViewById(R.id.dxe_heli_switch)).performClick();
		// Closing Basic setup and pausing and resuming the setup screen rebuild its tiles from the
		// model the heli switch changed.
		basic.pause().stop().destroy();
		setup.pause().resume();
		assertFalse(Screens.tiles(grid).contains(main.getString(R.string.wing_type)));
		byte[] heli = TestApp.regs();

		shadowOf(setup.get()).clickMenuItem(R.id.action_reset);
		// The negative button declines the reset, so the heli registers stay as they were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertArrayEquals(heli, TestApp.regs());

		shadowOf(setup.get()).clickMenuItem(R.id.action_reset);
		// Confirming brings back the fresh registers, heli mode included, so the wing type tile
		// returns.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertArrayEquals(fresh, TestApp.regs());
		assertTrue(Screens.tiles(grid).contains(main.getString(R.string.wing_type)));

		// Pausing main saves the library; reloadedRegs reads it back and must give the reset
		// bytes.
		controller.pause();
		assertArrayEquals(fresh, TestApp.reloadedRegs());
	}
}
