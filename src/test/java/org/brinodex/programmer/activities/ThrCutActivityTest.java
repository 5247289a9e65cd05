/*
 * Robolectric tests drive the throttle cut screen through its views and check the register block
 * that TestApp holds. The first test, in basic mode, uses the on/off switch, which writes switch H
 * or inhibit, and the value field, which is held at 150 or below. The second test, in advanced
 * mode, reaches the screen through Model Setup and uses the condition spinner and the position
 * check boxes. Each test pauses the screen and then checks that the live registers equal the
 * reloaded ones, so every change must be saved by the pause.
 */
package org.brinodex.programmer.activities;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.extraclass.ExtendedEditText;
import org.brinodex.programmer.models.DXe_Parameters;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThrCutActivityTest {
	/** cp.thrCut in the register block: switch, active positions, percent (short) */
	static final int CUT_SWITCH = 2 + 291, CUT_POSITIONS = CUT_SWITCH + 1, CUT_PERCENT = CUT_SWITCH + 2;

	/** Types a value and presses Done, as the keyboard would. */
	static void type(ExtendedEditText edit, String value) {
		// Focus comes first, so the edit is handled the same way as one made from the keyboard.
		edit.requestFocus();
		edit.setText(value);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void basicCutSwitchesHOrInhibitAndTheValueStaysWithin150() throws Exception {
		ActivityController<MainActivity> main = TestApp.start();
		ActivityController<ThrCutActivity> screen = Screens.openTile(main.get(), R.id.settings_gridview, R.string.throttle_cut, ThrCutActivity.class);
		ThrCutActivity cut = screen.get();
		ExtendedEditText value = cut.findViewById(R.id.cut_value);
		// In basic mode the condition spinner stays hidden, and the value stays disabled until the
		// cut is switched on.
		assertEquals(View.GONE, cut.findViewById(R.id.condition_root).getVisibility());
		assertFalse(value.isEnabled());

		((Switch) cut.findViewById(R.id.thrcut_switch)).performClick();
		// Turning the switch on writes switch H into the cut's switch byte.
		assertEquals(DXe_Parameters.ID.ID_SWITCH_H.getValue(), TestApp.regs()[CUT_SWITCH]);
		assertTrue(value.isEnabled());
		// 200 is above the limit, so the field falls back to 150.
		type(value, "200");
		assertEquals("150", value.getText().toString());
		// A value of 150 shows on the seek bar as progress 300.
		assertEquals(300, ((SeekBar) cut.findViewById(R.id.cut_seekbar)).getProgress());
		// Worked number: 150 * 1023 / 100 is 1534 in integer division, and adding 1323 gives 2857.
		assertEquals(150 * 1023 / 100 + 1323, TestApp.shortAt(TestApp.regs(), CUT_PERCENT));
		// A lone minus sign is not a number, so the field keeps its last good value.
		type(value, "-");
		assertEquals("150", value.getText().toString());

		// Pausing saves the block, so the reloaded registers must match the live ones.
		screen.pause();
		assertArrayEquals(TestApp.regs(), TestApp.reloadedRegs());
		((Switch) cut.findViewById(R.id.thrcut_switch)).performClick();
		// A second click turns the cut off: inhibit is written and the value is disabled again.
		assertEquals(DXe_Parameters.ID.ID_INHIBIT.getValue(), TestApp.regs()[CUT_SWITCH]);
		assertFalse(value.isEnabled());
	}

	@Test
	public void advancedCutTakesAConditionAndLeavesOnePositionUnchecked() throws Exception {
		MainActivity main = SettingsFragmentTest.startAdvanced().get();
		ActivityController<ModelSetupActivity> setup = Screens.openTile(main, R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class);
		ActivityController<ThrCutActivity> screen = Screens.openTile(setup.get(), R.id.basic_setup_gridview, R.string.throttle_cut, ThrCutActivity.class);
		ThrCutActivity cut = screen.get();
		// In advanced mode the spinner takes the place of the switch, and the positions appear
		// only once a real switch is chosen.
		assertEquals(View.GONE, cut.findViewById(R.id.switch_root).getVisibility());
		assertEquals(View.GONE, cut.findViewById(R.id.positions_root).getVisibility());

		Spinner condition = cut.findViewById(R.id.condition_spinner);
		// The spinner's items follow the order of selectableIDs, so an index from that list picks
		// the condition.
		condition.setSelection(DXe_Parameters.selectableIDs.indexOf(DXe_Parameters.ID.ID_SWITCH_B));
		// Idling runs the spinner's selection callback, which writes the register.
		TestApp.idle();
		assertEquals(DXe_Parameters.ID.ID_SWITCH_B.getValue(), TestApp.regs()[CUT_SWITCH]);
		LinearLayout positions = cut.findViewById(R.id.positions_root);
		assertEquals(View.VISIBLE, positions.getVisibility());
		CheckBox[] box = new CheckBox[4];
		// Child 0 of the positions layout is skipped; children 1 to 4 hold the check boxes of
		// positions 0 to 3.
		for (int i = 0; i < 4; i++)
			box[i] = positions.getChildAt(i + 1).findViewById(R.id.checkbox);
		// Switch B shows only three positions, so the fourth row stays hidden.
		assertEquals(View.GONE, positions.getChildAt(4).getVisibility());
		// Position 1 starts checked.
		assertTrue(box[1].isChecked());

		// Checking position 0 as well gives the bit mask 0b011.
		box[0].performClick();
		assertEquals(0b011, TestApp.regs()[CUT_POSITIONS]);
		// Checking all three positions is refused: the box stays unchecked and the mask does not
		// change.
		box[2].performClick();
		assertFalse(box[2].isChecked());
		assertEquals(0b011, TestApp.regs()[CUT_POSITIONS]);
		// Unchecking position 1 leaves only bit 0, which is 0b001.
		box[1].performClick();
		assertEquals(0b001, TestApp.regs()[CUT_POSITIONS]);
		assertTrue(((ExtendedEditText) cut.findViewById(R.id.cut_value)).isEnabled());

		// Going back to inhibit hides the positions and disables the value, as the basic switch
		// does.
		condition.setSelection(DXe_Parameters.selectableIDs.indexOf(DXe_Parameters.ID.ID_INHIBIT));
		TestApp.idle();
		assertEquals(DXe_Parameters.ID.ID_INHIBIT.getValue(), TestApp.regs()[CUT_SWITCH]);
		assertEquals(View.GONE, positions.getVisibility());
		assertFalse(((ExtendedEditText) cut.findViewById(R.id.cut_value)).isEnabled());

		screen.pause();
		assertArrayEquals(TestApp.regs(), TestApp.reloadedRegs());
	}
}
