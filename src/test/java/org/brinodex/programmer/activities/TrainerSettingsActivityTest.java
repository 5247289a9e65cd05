/*
 * A Robolectric test of the trainer settings screen. The trainer type spinner writes the type
 * byte, and slave mode puts a fixed value in the model match ID byte until the normal type brings
 * back the model's ID. Each channel row's switch sets that channel's mix ratio byte, and pausing
 * the screen saves the type, the mix and the restored match ID.
 */
package org.brinodex.programmer.activities;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Parameters.TRAINER_TYPE;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainerSettingsActivityTest {
	// Register bytes: model match ID at 0, trainer type at 311, channel mix ratios from 312
	private static final int MATCH_ID = 0, TYPE = 311, MIX = 312;

	@Test
	public void trainerTypeSlaveKeepsTheMatchIdAndEachChannelIsMasterOrSlave() throws Exception {
		MainActivity main = TestApp.start().get();
		((org.brinodex.programmer.models.DXe_Model) TestApp.model()).setModelMatchID(7);
		ActivityController<TrainerSettingsActivity> trainer = Screens.openTile(main, R.id.settings_gridview, R.string.trainer_settings, TrainerSettingsActivity.class);
		Spinner type = trainer.get().findViewById(R.id.trainer_spinner);
		ListView channels = trainer.get().findViewById(R.id.channel_listview);

		Screens.select(type, TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE);
		// In slave mode the match ID byte reads 0xfb, the type byte reads 3, and the channel list
		// is hidden.
		assertEquals((byte) 0xfb, TestApp.regs()[MATCH_ID]);
		assertEquals(3, TestApp.regs()[TYPE]);
		assertEquals(android.view.View.GONE, channels.getVisibility());

		Screens.select(type, TRAINER_TYPE.TX_TRAINER_TYPE_NORMAL);
		// Leaving slave mode writes the model's own ID, 7, back.
		assertEquals(7, TestApp.regs()[MATCH_ID]);
		assertEquals(android.view.View.VISIBLE, channels.getVisibility());
		// The list is populated so its rows exist as children before one is clicked.
		shadowOf(channels).populateItems();
		Switch aileron = channels.getChildAt(1).findViewById(R.id.itemSwitch);
		// The switch in row 1 sets channel 1's ratio to 0, and channel 0 keeps 100.
		aileron.performClick();
		assertEquals(0, TestApp.regs()[MIX + 1]);
		assertEquals(100, TestApp.regs()[MIX]);

		trainer.pause();
		byte[] saved = TestApp.reloadedRegs();
		// After saving, the normal type reads 1, and the mix and the ID are kept.
		assertEquals(1, saved[TYPE]);
		assertEquals(0, saved[MIX + 1]);
		assertEquals(7, saved[MATCH_ID]);
	}
}
