/*
 * Opens flight mode setup from model setup in advanced heli mode. The first test picks switch B
 * for flight mode switch 1 and switch H for hold, then checks one hold position and the stored
 * bytes. It also checks that the screen reports four flight modes with cells N, S1, S2 and hold,
 * and that the bytes are still there after pause. The second test starts from a one-position hold
 * that always applies. It checks the hold cell in the table and that inhibiting switch 1 hides the
 * second-switch panel, which shows again when switch B is picked.
 */
package org.brinodex.programmer.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.DXe_Parameters.ID;
import org.brinodex.programmer.models.FlightModeSetupInterface.FlightModeSwitch;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlightModeSetupActivityTest {
	// Register bytes: flight mode switch 1 (A), hold switch (C) and the hold positions
	private static final int SWITCH_1 = 297, HOLD = 299, HOLD_POSITIONS = 301;

	@Test
	public void switchOneAndHoldSwitchSetTheFlightModesAndTheirTable() throws Exception {
		TestApp.basicMode(false);
		MainActivity main = Screens.settingsTab(TestApp.start());
		((DXe_Model) TestApp.model()).setHeliMode(true);
		ModelSetupActivity setup = Screens.openTile(main, R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class).get();
		ActivityController<FlightModeSetupActivity> fm = Screens.openTile(setup, R.id.basic_setup_gridview, R.string.flight_mode_setup, FlightModeSetupActivity.class);
		FlightModeSetupActivity screen = fm.get();

		// The fm_2 spinner drives the hold switch byte, so picking switch H there makes the
		// positions panel visible.
		Screens.select((Spinner) screen.findViewById(R.id.fm_1_spinner), ID.ID_SWITCH_B);
		Screens.select((Spinner) screen.findViewById(R.id.fm_2_spinner), ID.ID_SWITCH_H);
		LinearLayout positions = screen.findViewById(R.id.positions_root);
		assertEquals(View.VISIBLE, positions.getVisibility());
		((CheckBox) positions.getChildAt(2).findViewById(R.id.checkbox)).performClick();

		byte[] regs = TestApp.regs();
		// Switch B is stored as 0x11 and switch H as 0x17; checking position child 2 stores 0x02
		// as the hold positions.
		assertEquals(0x11, regs[SWITCH_1]);
		assertEquals(0x17, regs[HOLD]);
		assertEquals(0x02, regs[HOLD_POSITIONS]);
		// Switch B plus hold gives four flight modes, each named in the table.
		assertEquals(screen.getString(R.string.available_flight_modes) + ": 4",
				((TextView) screen.findViewById(R.id.fm_count)).getText().toString());
		View table = screen.findViewById(R.id.fm_grid);
		for (String cell : new String[] { "N", "S1", "S2", screen.getString(R.string.hold) })
			assertNotNull(cell, Screens.withText(table, cell));

		// After pause the three bytes are checked again through TestApp.reloadedRegs().
		fm.pause();
		byte[] saved = TestApp.reloadedRegs();
		assertEquals(0x11, saved[SWITCH_1]);
		assertEquals(0x17, saved[HOLD]);
		assertEquals(0x02, saved[HOLD_POSITIONS]);
	}

	@Test
	public void singlePositionHoldSpansTheTableAndTheHoldPanelComesBack() throws Exception {
		TestApp.basicMode(false);
		MainActivity main = Screens.settingsTab(TestApp.start());
		DXe_Model model = (DXe_Model) TestApp.model();
		model.setHeliMode(true);
		model.setFMCondition(FlightModeSwitch.A, ID.ID_SWITCH_B);
		// Hold is always on and holds only position 0, so the table shows a hold cell from the
		// start.
		model.setFMCondition(FlightModeSwitch.HOLD, ID.ID_SWITCH_ALWAYS_P1);
		model.setHoldPositions(new ArrayList<>(Arrays.asList(0)));
		ModelSetupActivity setup = Screens.openTile(main, R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class).get();
		FlightModeSetupActivity screen = Screens.openTile(setup, R.id.basic_setup_gridview, R.string.flight_mode_setup, FlightModeSetupActivity.class).get();
		assertNotNull(Screens.withText(screen.findViewById(R.id.fm_grid), screen.getString(R.string.hold)));

		Spinner switch1 = screen.findViewById(R.id.fm_1_spinner);
		Screens.select(switch1, ID.ID_INHIBIT);
		// Inhibiting switch 1 makes the panel INVISIBLE, which keeps its space in the layout, and
		// picking switch B makes it VISIBLE again.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.fm2root).getVisibility());
		Screens.select(switch1, ID.ID_SWITCH_B);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fm2root).getVisibility());
	}
}
