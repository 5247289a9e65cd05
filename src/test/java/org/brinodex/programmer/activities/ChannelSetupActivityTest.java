/*
 * Opens channel setup from model setup in advanced mode and edits output 5 through its dialog. The
 * dialog sets the source, reverse, a +5 subtrim and unlinked low and high travel. Each edit is
 * checked in the register block before OK; after OK the list row shows the new source, and after
 * pause the values are checked again through TestApp.reloadedRegs().
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Parameters.ID;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelSetupActivityTest {
	// Register bytes of output 5 (gear): reverse, subtrim, travel low and high, source
	private static final int REVERSE = 139, SUBTRIM = 140, LOW = 142, HIGH = 144, SOURCE = 146;

	@Test
	public void channelDialogSetsSourceReverseSubtrimAndTravelOfAnOutput() throws Exception {
		TestApp.basicMode(false);
		MainActivity main = Screens.settingsTab(TestApp.start());
		ModelSetupActivity setup = Screens.openTile(main, R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class).get();
		ActivityController<ChannelSetupActivity> channels = Screens.openTile(setup, R.id.basic_setup_gridview, R.string.channel_setup, ChannelSetupActivity.class);
		ListView list = channels.get().findViewById(R.id.port_listview);
		shadowOf(list).populateItems();
		// List position 4 is the fifth output, the one the register constants above describe.
		list.performItemClick(list.getChildAt(4), 4, 4);
		TestApp.idle();

		// The dialog fragment is found by the tag "Tag" and its AlertDialog is used directly.
		DialogFragment fragment = (DialogFragment) channels.get().getFragmentManager().findFragmentByTag("Tag");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		Screens.select((Spinner) dialog.findViewById(R.id.source_spinner), ID.ID_SWITCH_C);
		dialog.findViewById(R.id.reverse_switch).performClick();
		dialog.findViewById(R.id.subtrim_plus_5_button).performClick();
		((SeekBar) dialog.findViewById(R.id.travel_seekbar_1)).setProgress(120);
		((CheckBox) dialog.findViewById(R.id.travel_link)).setChecked(false);
		((SeekBar) dialog.findViewById(R.id.travel_seekbar_2)).setProgress(80);
		// Low and high travel are two-byte values two bytes apart (142 and 144). Seekbar 1 is set
		// to 120 while linked, then the link is cleared before seekbar 2 is set, so low keeps -120
		// and only high becomes 80.
		byte[] regs = TestApp.regs();
		assertEquals(0x12, regs[SOURCE]);
		assertEquals(1, regs[REVERSE]);
		// Subtrim reads as a two-byte value at 140, one +5 click giving 5.
		assertEquals(5, TestApp.shortAt(regs, SUBTRIM));
		assertEquals(-120, TestApp.shortAt(regs, LOW));
		assertEquals(80, TestApp.shortAt(regs, HIGH));

		// After OK the list is repopulated so row 4's right label shows the new source.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		shadowOf(list).populateItems();
		assertEquals(ID.ID_SWITCH_C.toString(), ((TextView) list.getChildAt(4).findViewById(R.id.right_label)).getText().toString());

		// Pausing the activity is enough for the reloaded registers to hold the new source and low
		// travel.
		channels.pause();
		assertEquals(0x12, TestApp.reloadedRegs()[SOURCE]);
		assertEquals(-120, TestApp.shortAt(TestApp.reloadedRegs(), LOW));
	}
}
