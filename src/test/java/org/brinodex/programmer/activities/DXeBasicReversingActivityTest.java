/*
 * Opens the basic reversing screen and checks one switch per output, nine rows with row 1 labeled
 * aileron. The aileron switch writes its reverse byte at once. The throttle switch (row 0) first
 * asks in a dialog: cancel leaves it off and its byte 0, OK turns it on and writes 1. After pause,
 * the reloaded register block must match the block in memory.
 */
package org.brinodex.programmer.activities;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DXeBasicReversingActivityTest {
	/** servo[n].reverse in the register block, n from 0 */
	static int reverse(int output) {
		// Eight bytes per output from byte 107; output 1 gives 115, and output 4 gives 139, the
		// byte ChannelSetupActivityTest uses for output 5.
		return 2 + 105 + 8 * output;
	}

	@Test
	public void aSwitchPerOutputAndTheThrottleAsksFirst() throws Exception {
		ActivityController<MainActivity> main = TestApp.start();
		ActivityController<DXeBasicReversingActivity> screen = Screens.openTile(main.get(), R.id.settings_gridview, R.string.reversing, DXeBasicReversingActivity.class);
		ListView list = screen.get().findViewById(R.id.port_listview);
		assertEquals(9, list.getCount());
		assertEquals(screen.get().getString(R.string.aileron), ((TextView) list.getChildAt(1).findViewById(R.id.label)).getText().toString());

		Switch aileron = list.getChildAt(1).findViewById(R.id.itemSwitch);
		aileron.performClick();
		assertEquals(1, TestApp.regs()[reverse(1)]);

		Switch throttle = list.getChildAt(0).findViewById(R.id.itemSwitch);
		// The throttle click does not flip the switch; it stays off until the dialog is answered.
		throttle.performClick();
		assertFalse(throttle.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(throttle.isChecked());
		assertEquals(0, TestApp.regs()[reverse(0)]);

		throttle.performClick();
		// Only OK sets the switch and writes 1 to the throttle's reverse byte.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(throttle.isChecked());
		assertEquals(1, TestApp.regs()[reverse(0)]);

		screen.pause();
		assertArrayEquals(TestApp.regs(), TestApp.reloadedRegs());
	}
}
