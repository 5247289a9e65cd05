/*
 * Drives the AS3X receiver screens under Robolectric as a user would, then checks what they wrote.
 * Each test first calls startWithAS3XModel, which fills mainController and main for the helpers
 * below. It may then choose a wing type and switch to advanced mode before opening a screen from
 * the settings grid or from Model Setup. The screen is worked through spinners, seek bars, typed
 * fields, dialogs and list rows. The test then compares the live register bytes from TestApp.regs,
 * at the offsets declared first, and the model read back from Models.data by reloaded(). The
 * graphable field links openGraphable to closeGraphable, so each open must be followed by its
 * close before the next.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The AS3X receiver screens, each opened from where the app offers it for an AS3X model that was
 * added after the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AS3XReceiverScreensTest {
	// Offsets in the AS3X register block (AS3X_V1_Parameters.FP_REGS).
	static final int FM_SWITCH = 64 + 22;
	/**
	 * Worked value: 128. FM_SWITCH (64 + 22 = 86) lies before this block.
	 */
	static final int AXIS = 128;
	/**
	 * Three 80-byte blocks follow AXIS, so this is 128 + 240 = 368. The tests step through
	 * surfaces in 32-byte strides from here.
	 */
	static final int SURFACE = AXIS + 3 * 80;
	/**
	 * Twenty 32-byte entries follow SURFACE: 368 + 640 = 1008. Mix entries are 16 bytes each, read
	 * as MIXES + 16 * mix.
	 */
	static final int MIXES = SURFACE + 20 * 32;
	/**
	 * Sixteen 16-byte mix entries: 1008 + 256 = 1264.
	 */
	static final int SERVO = MIXES + 16 * 16;
	/**
	 * 1264 + 48 = 1312, the first byte after the 48 bytes that start at SERVO.
	 */
	static final int DIFFERENTIAL = SERVO + 48;

	/**
	 * Set by startWithAS3XModel. advancedMode pauses and resumes it, and tests pause it before
	 * reading the saved file.
	 */
	private ActivityController<MainActivity> mainController;
	/**
	 * The resumed MainActivity of mainController, whose tabs and settings grid the helpers use.
	 */
	private MainActivity main;

	// ---- helpers

	/** Starts the app, adds an AS3X model (it becomes current) and shows the settings tab anew. */
	private void startWithAS3XModel() {
		// Returns once MainActivity is created and resumed, with permissions granted.
		mainController = TestApp.start();
		main = mainController.get();
		// The new model's default register bytes are the starting point for every byte the tests
		// assert.
		TestApp.app().modelCache.addModel("Glider");
		// Back from the models tab, the settings tab is built for the current model.
		int settings = main.getActionBar().getSelectedNavigationIndex();
		// Relies on a tab existing right after the selected one. Idling after each select lets the
		// tab listeners run before the next step.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(settings + 1));
		TestApp.idle();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(settings));
		TestApp.idle();
	}

	/** Opens a screen from the settings tab. */
	private <T extends Activity> ActivityController<T> openSetting(int label, Class<T> screen) {
		// R.id.settings_gridview must be on screen, so the settings tab has to be the selected one
		// when this is called.
		return Screens.openTile(main, R.id.settings_gridview, label, screen);
	}

	/** Switches the app to advanced mode through the About screen, then returns to the main screen. */
	private void advancedMode() {
		// The About tile is in the settings grid of either mode, so this works from the state
		// startWithAS3XModel leaves.
		ActivityController<AboutActivity> about = openSetting(R.string.about, AboutActivity.class);
		about.get().findViewById(R.id.app_mode_toggle).performClick();
		TestApp.idle();
		// The toggle asks for confirmation; the mode changes only through the positive button.
		button(AlertDialog.BUTTON_POSITIVE);
		// About is taken down fully so that the latest started activity and dialog belong to later
		// screens.
		about.pause().stop().destroy();
		// Giving MainActivity a resume after the mode change lets its settings grid be shown for
		// advanced mode. Later tests open advanced-only tiles such as expo or mixing only after
		// this.
		mainController.pause().resume();
		TestApp.idle();
	}

	/** Taps a button of the dialog shown last. */
	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs the work the click posted, such as the dialog dismissing or the next dialog
		// showing, before the caller looks at the result.
		TestApp.idle();
	}

	/** Chooses a spinner entry as a user does; the spinner tells its listener at the next layout. */
	private static void choose(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Without this idle the selection listener has not yet run when the caller checks bytes or
		// dialogs.
		TestApp.idle();
	}

	/** The current model as the app reads it back from its saved file at the next start. */
	private static AS3X_Model reloaded() throws Exception {
		// A second cache built from the file, not the live one, so only what was written to
		// Models.data is seen.
		ModelCache cache = new ModelCache("Models.data", TestApp.app());
		// Uses the live cache's current index, so the saved file must hold the models in the same
		// order. The cast throws if that model is not an AS3X model.
		return (AS3X_Model) cache.getModelAtIndex(TestApp.app().modelCache.currentModelIndex);
	}

	/** Taps a row of a list shown on screen. */
	private static void tapRow(AdapterView<?> list, int position) {
		// The first idle lets the list lay out its rows, since getChildAt only sees rows already
		// laid out.
		TestApp.idle();
		// Child indexes count only laid-out rows, so the adapter position is shifted by the first
		// visible one. For example, position 3 with first visible 0 is child 3. A row that is off
		// screen gives a null child.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
		TestApp.idle();
	}

	/** Types into a number field and ends with the keyboard's action key (Next or Done). */
	private static void type(EditText field, String text) {
		// Focus comes first, as the action handler may act on the focused field.
		field.requestFocus();
		field.setText(text);
		// Only the action bits of imeOptions are kept, dropping flags such as no-extract-UI.
		int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
		// Next is sent as is; any other action, including none, is sent as Done. So every field is
		// committed the same way a keyboard would commit it.
		field.onEditorAction(action == EditorInfo.IME_ACTION_NEXT ? action : EditorInfo.IME_ACTION_DONE);
		TestApp.idle();
	}

	/**
	 * Fails the test at once if the latest dialog was dismissed or never shown, instead of acting
	 * on a stale one.
	 */
	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Chooses wing and tail pages on the Wing Type screen and leaves it through the back key and the alert. */
	private String chooseWingType(ActivityController<WingtypeActivity> screen, int wingPage, int tailPage) {
		((ViewPager) screen.get().findViewById(R.id.wingtype_pager)).setCurrentItem(wingPage);
		((ViewPager) screen.get().findViewById(R.id.tailtype_pager)).setCurrentItem(tailPage);
		// Lets the pagers settle on the chosen pages before leaving, so the back key sees them.
		TestApp.idle();
		// Leaving by the back key is what raises the transmitter-setup alert.
		screen.get().onBackPressed();
		TestApp.idle();
		// The message is read while the alert is still the latest dialog, before its button is
		// tapped.
		String alert = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
		button(AlertDialog.BUTTON_POSITIVE);
		// The positive button finishes the screen. The controller is then taken down so the next
		// screen's intent is the latest started.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		return alert;
	}

	/** Opens the first row of a graphable setting's first page and returns its dialog. */
	private Dialog openGraphable(int label, int row) {
		// The graphable setting screen lists rows in graph_listview, and tapping one opens that
		// row's edit dialog.
		ActivityController<GraphableSettingActivity> screen = openSetting(label, GraphableSettingActivity.class);
		tapRow((ListView) screen.get().findViewById(R.id.graph_listview), row);
		// Saved for closeGraphable, which needs the screen after the dialog is confirmed.
		graphable = screen;
		return dialog();
	}

	/**
	 * Holds only the screen of the last openGraphable. A second open without a close replaces it
	 * and leaves the first screen alive.
	 */
	private ActivityController<GraphableSettingActivity> graphable;

	private void closeGraphable() {
		// Confirms the dialog first so its values are applied, then takes the screen down.
		button(AlertDialog.BUTTON_POSITIVE);
		graphable.pause().stop().destroy();
	}

	/** Long-presses a row and picks an item of the context menu it shows. */
	private static void contextItem(ListView list, int row, int item) {
		// Uses a laid-out child directly, so the row must be visible; the long press shows a list
		// dialog as the context menu.
		list.getChildAt(row).performLongClick();
		TestApp.idle();
		// The menu's item index maps to its row position. In the mixing tests, 0 is Copy and 1 is
		// Delete.
		tapRow(((AlertDialog) dialog()).getListView(), item);
	}

	private static String rowText(ListView list, int row, int id) {
		// The row must be laid out on screen, as getChildAt returns only visible rows.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	// ---- 1. basic setup

	@Test
	public void basicSetupStoresChannelsFlightModeChannelAndReceiverAfterTheDowngradeWarning() throws Exception {
		// Runs in basic mode, as advancedMode is not called; basic setup is offered there.
		startWithAS3XModel();
		ActivityController<BasicSetupActivity> setup = openSetting(R.string.basic_setup, BasicSetupActivity.class);
		Activity screen = setup.get();

		// Spinner position 3 gives 8 transmitter channels, as the saved model shows below.
		choose((Spinner) screen.findViewById(R.id.transmitter_spinner), 3);
		choose((Spinner) screen.findViewById(R.id.fm_channel_spinner), 2);
		// Choosing this receiver shows the downgrade warning, which must be confirmed for the
		// choice to take effect.
		choose((Spinner) screen.findViewById(R.id.receiver_spinner), 2);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(screen.getString(R.string.receiver_downgrade_warning),
				((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		// The pause comes before reading the saved file: the test expects what the screen chose to
		// be in Models.data by then.
		setup.pause();

		// Flight-mode spinner position 2 is read back as channel 5, both in the live byte at
		// offset 86 and in the saved model.
		assertEquals(5, TestApp.regs()[FM_SWITCH]);
		AS3X_Model saved = reloaded();
		assertEquals(8, saved.transmitterChannels);
		assertEquals(5, saved.getFlightModeChannel());
		assertEquals((byte) -18, saved.getProductID());
		assertEquals("AR7350", saved.getSubText());
	}

	// ---- 2. gain & priority, expo, dual rate, differential

	@Test
	public void gainExpoDualRateAndDifferentialDialogsWriteTheirAxisAndFlightModeBytes() throws Exception {
		// Wing page 1 is chosen before advanced mode, so the axis rows in the graphable screens
		// match that wing.
		startWithAS3XModel();
		chooseWingType(openSetting(R.string.wing_type, WingtypeActivity.class), 1, 0);
		advancedMode();

		// Gain dialog of roll, flight mode 2: rate and heading bars, priority typed, rate made relative.
		Dialog gain = openGraphable(R.string.gain_priority, 1);
		((SeekBar) gain.findViewById(R.id.seekbar_1)).setProgress(40);
		((SeekBar) gain.findViewById(R.id.seekbar_2)).setProgress(30);
		// Typing 150 sets the third bar too, which the progress check just below confirms.
		type((EditText) gain.findViewById(R.id.value3), "150");
		// Flipping switch_1 makes the rate gain relative, which isGainAbsolute(0, 1) shows as
		// false below.
		gain.findViewById(R.id.switch_1).performClick();
		assertEquals(150, ((SeekBar) gain.findViewById(R.id.seekbar_3)).getProgress());
		// Confirming applies the dialog. The graphable screen is destroyed so the next
		// openGraphable starts from the settings grid.
		closeGraphable();

		Dialog expo = openGraphable(R.string.expo, 0);
		type((EditText) expo.findViewById(R.id.value1), "30");
		type((EditText) expo.findViewById(R.id.value2), "-20");
		closeGraphable();

		Dialog dualRate = openGraphable(R.string.dual_rate, 0);
		((SeekBar) dualRate.findViewById(R.id.seekbar_1)).setProgress(80);
		closeGraphable();

		Dialog differential = openGraphable(R.string.differential, 0);
		type((EditText) differential.findViewById(R.id.value1), "25");
		closeGraphable();

		byte[] regs = TestApp.regs();
		// Worked offsets: the heading bar lands at 9 + 3 = 12, with 0x80 set, giving 0x80 | 30 =
		// 158, read as signed -98.
		assertEquals(40, regs[3]);
		assertEquals((byte) (0x80 | 30), regs[9 + 3]);
		assertEquals(-50, regs[AXIS + 1]);
		assertEquals(30, regs[AXIS + 15]);
		assertEquals(-20, regs[AXIS + 20]);
		// One dual-rate value of 80 is written to two bytes, AXIS + 5 and AXIS + 10.
		assertEquals(80, regs[AXIS + 5]);
		assertEquals(80, regs[AXIS + 10]);
		// The differential value is one byte at offset 1312.
		assertEquals(25, regs[DIFFERENTIAL]);
		AS3X_Model saved = reloaded();
		assertEquals(150, saved.getPriority(0, 1));
		assertFalse(saved.isGainAbsolute(0, 1));
		// Only the values checked through the reloaded model are known to be saved; the register
		// bytes above come from the live model.
		assertEquals(25, saved.getDifferential(0, 0));
	}

	@Test
	public void dashboardShowsGainExpoAndDualRateByFlightModeAndAxisAndEditsAndCopiesTheBytes() throws Exception {
		startWithAS3XModel();
		// The dashboard shows gain, expo and dual rate only after advanced mode is set.
		advancedMode();
		main.dashboardTab.select();
		TestApp.idle();
		ViewPager pager = main.findViewById(R.id.dashboard_pager);
		// One page per flight mode, three in all, with the first titled Flight Mode 1.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Flight Mode 1", pager.getAdapter().getPageTitle(0));
		// Column 1 (roll): its header, then the gain, expo and dual rate cells.
		assertEquals("0", ((TextView) Screens.dashboardCell(pager, 0, 5).findViewById(R.id.value1)).getText().toString());
		// Expo shows positive and negative as "a/b", so a new model shows 0/0.
		assertEquals("0/0", ((TextView) Screens.dashboardCell(pager, 0, 6)).getText().toString());

		// Tapping the expo cell opens the same expo dialog as the graphable setting.
		Screens.dashboardCell(pager, 0, 6).performClick();
		TestApp.idle();
		type((EditText) dialog().findViewById(R.id.value1), "30");
		type((EditText) dialog().findViewById(R.id.value2), "-20");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(30, TestApp.regs()[AXIS + 15]);
		assertEquals(-20, TestApp.regs()[AXIS + 20]);
		// The cell text follows the new bytes once the dialog is confirmed, without reopening the
		// page.
		assertEquals("30/-20", ((TextView) Screens.dashboardCell(pager, 0, 6)).getText().toString());

		// Long press: copy to all other flight modes.
		Screens.dashboardCell(pager, 0, 6).performLongClick();
		TestApp.idle();
		// The long press shows copy targets as an expandable list; group 0 must be expanded before
		// its children have flat positions.
		ExpandableListView copy = dialog().findViewById(R.id.context_listview);
		copy.expandGroup(0);
		// With group 0 expanded and first, its child 2 sits at flat position 3: the group row,
		// then children 0 and 1.
		int all = copy.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2));
		// A null view is enough, as the item click is found by position and id.
		copy.performItemClick(null, all, all);
		TestApp.idle();
		// Copying to all modes fills the three expo bytes AXIS + 15 to AXIS + 17 (143 to 145) with
		// 30.
		assertArrayEquals(new byte[] { 30, 30, 30 }, Arrays.copyOfRange(TestApp.regs(), AXIS + 15, AXIS + 18));

		// The display switch regroups pages by axis: still three pages, the first titled Roll.
		main.findViewById(R.id.switch_display_mode).performClick();
		TestApp.idle();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.roll), pager.getAdapter().getPageTitle(0));
		// In the axis layout, cell 3 * 4 + 2 = 14 of the roll page shows the same expo that was
		// set for flight mode 1.
		assertEquals("30/-20", ((TextView) Screens.dashboardCell(pager, 0, 3 * 4 + 2)).getText().toString());
		// Pausing MainActivity comes before the read-back, which expects the copied expo in the
		// file.
		mainController.pause();
		assertEquals(30, reloaded().getPositiveExpo(0, 2));
	}

	// ---- 3. mixing

	@Test
	public void mixIsAddedEditedCopiedAndDeletedAfterConfirmation() throws Exception {
		startWithAS3XModel();
		// Mixing is opened only after advanced mode, as basic mode does not offer its tile.
		advancedMode();
		ActivityController<MixingActivity> screen = openSetting(R.string.mixing, MixingActivity.class);
		ListView mixes = screen.get().findViewById(R.id.mix_listview);

		screen.get().findViewById(R.id.add_mix_button).performClick();
		TestApp.idle();
		AlertDialog mix = (AlertDialog) dialog();
		choose((Spinner) mix.findViewById(R.id.slave_spinner), 4);      // Gear
		choose((Spinner) mix.findViewById(R.id.master_spinner), 1);     // Roll
		choose((Spinner) mix.findViewById(R.id.port_spinner), 5);       // Port 6
		choose((Spinner) mix.findViewById(R.id.switch_spinner), 2);     // Gear switch
		// A timed idle rather than idle() lets delayed posts run, so the positions row is visible
		// before it is checked.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		View positions = mix.findViewById(R.id.positions_root);
		assertEquals(View.VISIBLE, positions.getVisibility());
		((ViewGroup) positions).getChildAt(1).findViewById(R.id.checkbox).performClick();
		((ViewGroup) positions).getChildAt(3).findViewById(R.id.checkbox).performClick();
		mix.findViewById(R.id.trim_switch).performClick();
		((SeekBar) mix.findViewById(R.id.offset_seekbar)).setProgress(130);
		// Unlinking the rates lets the two rate bars take different values, 80 and 150.
		mix.findViewById(R.id.rate_link).performClick();
		((SeekBar) mix.findViewById(R.id.rate_seekbar_1)).setProgress(80);
		((SeekBar) mix.findViewById(R.id.rate_seekbar_2)).setProgress(150);
		// The positive button adds the mix and closes the dialog in one tap.
		mix.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertFalse(mix.isShowing());
		assertEquals(1, mixes.getAdapter().getCount());
		assertEquals(screen.get().getString(R.string.roll) + " -> " + screen.get().getString(R.string.gear), rowText(mixes, 0, R.id.right_label));

		byte[] first = Arrays.copyOfRange(TestApp.regs(), MIXES, MIXES + 16);
		// Worked value: (0x10 << 1) | 1 is 33, compared unsigned through & 0xFF.
		assertEquals((0x10 << 1) | 1, first[0] & 0xFF);
		assertEquals(1, first[1]);
		assertEquals(50, first[2]);
		assertEquals(-20, first[3]);
		assertEquals(1, first[4]);
		assertEquals(5, first[5]);
		assertEquals(30, first[6]);
		// Offset 1269 is port 6's byte, the port picked at spinner position 5.
		assertEquals(0x23, TestApp.regs()[SERVO + 5]);

		contextItem(mixes, 0, 0);                                       // Copy
		assertEquals(2, mixes.getAdapter().getCount());
		// The copy goes to the next free entry, bytes 1024 to 1040, with the same 16 bytes as the
		// first.
		assertArrayEquals(first, Arrays.copyOfRange(TestApp.regs(), MIXES + 16, MIXES + 32));

		contextItem(mixes, 0, 1);                                       // Delete
		// Delete asks first, so the count is still 2 until the confirm button is tapped.
		assertEquals(2, mixes.getAdapter().getCount());
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, mixes.getAdapter().getCount());
		// With row 0 deleted, the copy moves up into entry 0, so entry 0 holds the same bytes as
		// before.
		assertArrayEquals(first, Arrays.copyOfRange(TestApp.regs(), MIXES, MIXES + 16));
		screen.pause();
		// The read-back has one mix, matching the list.
		assertEquals(1, reloaded().getMixIndicies().size());
	}

	/** Adds a mix through the Add button with the slave of that name and closes its dialog. */
	private static void addMix(Activity screen, String slave) {
		// Every call opens a fresh dialog from the Add button, so the latest dialog is this one.
		screen.findViewById(R.id.add_mix_button).performClick();
		TestApp.idle();
		AlertDialog mix = (AlertDialog) dialog();
		Spinner slaves = mix.findViewById(R.id.slave_spinner);
		// Matches by the entry's text. Each match is chosen, so with duplicate names the last
		// match wins.
		for (int i = 0; i < slaves.getCount(); i++)
			if (slaves.getItemAtPosition(i).toString().equals(slave))
				choose(slaves, i);
		// Confirming without other changes keeps the dialog's defaults for master, port and
		// switch.
		mix.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertFalse(mix.isShowing());
	}

	@Test
	public void addingPastTheLastMixSlotAMixCanLinkToShowsNoMoreMixesAvailable() {
		// Seven mixes (five Gear, then Roll and Pitch) are added before the limit is hit.
		startWithAS3XModel();
		advancedMode();
		ActivityController<MixingActivity> screen = openSetting(R.string.mixing, MixingActivity.class);
		String gear = screen.get().getString(R.string.gear);
		for (String slave : new String[] { gear, gear, gear, gear, gear, screen.get().getString(R.string.roll), screen.get().getString(R.string.pitch) })
			addMix(screen.get(), slave);
		assertEquals(7, ((ListView) screen.get().findViewById(R.id.mix_listview)).getAdapter().getCount());
		// Kept so the check below can show the eighth tap opened no new dialog.
		Dialog last = ShadowDialog.getLatestDialog();

		screen.get().findViewById(R.id.add_mix_button).performClick();
		TestApp.idle();
		// The refusal shows only as a toast.
		assertEquals(screen.get().getString(R.string.no_more_mixes_available), ShadowToast.getTextOfLatestToast());
		assertEquals(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void deletingAMixOfAFullMixTableKeepsTheLastMixAsAnEntryOfItsOwn() {
		// Advanced mode is set first, as the mixing tile is needed after the bytes are changed.
		startWithAS3XModel();
		advancedMode();
		// A mix table as read from a receiver: all 16 entries in use, each with its own offset, and
		// mix 1 driving the free surface 4.
		byte[] read = TestApp.regs();
		// Each of the 16 entries gets 1 at byte 1 and a distinct offset 1 to 16 at byte 6, so
		// moved entries can be told apart.
		for (int mix = 0; mix < 16; mix++) {
			read[MIXES + 16 * mix + 1] = 1;
			read[MIXES + 16 * mix + 6] = (byte) (mix + 1);
		}
		// Surface 3 starts at 368 + 96 = 464; its first two bytes are cleared.
		read[SURFACE + 3 * 32] = 0;
		read[SURFACE + 3 * 32 + 1] = 0;
		// The bytes are put back into the live block, then updateFromParameters rebuilds the model
		// from them, as a read would.
		TestApp.model().getParameters().getFPRegs().setAsBytes(read);
		TestApp.model().updateFromParameters();
		ActivityController<MixingActivity> screen = openSetting(R.string.mixing, MixingActivity.class);

		// Deletes row 0 through the context menu; the button below confirms it.
		contextItem((ListView) screen.get().findViewById(R.id.mix_listview), 0, 1);
		button(AlertDialog.BUTTON_POSITIVE);

		byte[] regs = TestApp.regs();
		// The entries after the deleted one move up: entry 0 now has offset 2, entry 14 has 16,
		// and the last entry's offset byte is 0.
		assertEquals(2, regs[MIXES + 6]);
		assertEquals(16, regs[MIXES + 16 * 14 + 6]);
		assertEquals(0, regs[MIXES + 16 * 15 + 6]);
	}

	@Test
	public void aMixReadWithAConditionByteOfNoSwitchOpensAsInhibitAndIsWrittenBack() {
		// The same read-back setup as above, with only mix 1 in use.
		startWithAS3XModel();
		advancedMode();
		// As read from a receiver: mix 1 drives the free surface 4, its condition byte erased.
		byte[] read = TestApp.regs();
		read[MIXES + 1] = 1;
		// 0xFF in the condition byte at 1012 marks no switch.
		read[MIXES + 4] = (byte) 0xFF;
		read[SURFACE + 3 * 32] = 0;
		read[SURFACE + 3 * 32 + 1] = 0;
		// Applied through the block and updateFromParameters, so the model sees the byte as if
		// read from a receiver.
		TestApp.model().getParameters().getFPRegs().setAsBytes(read);
		TestApp.model().updateFromParameters();
		ActivityController<MixingActivity> screen = openSetting(R.string.mixing, MixingActivity.class);

		// Opening the mix is enough. The byte is already 0 before the dialog is confirmed, as the
		// check after the spinner shows.
		tapRow((ListView) screen.get().findViewById(R.id.mix_listview), 0);
		Spinner switches = dialog().findViewById(R.id.switch_spinner);
		assertEquals(screen.get().getString(R.string.inhibit), switches.getSelectedItem().toString());
		assertEquals(0, TestApp.regs()[MIXES + 4]);
	}

	// ---- 4. surface setup and balance

	/** Opens a screen of Model Setup, in advanced mode. */
	private <T extends Activity> ActivityController<T> openModelSetup(int label, Class<T> screen) {
		// The Model Setup screen stays open beneath the returned screen and is never destroyed
		// here.
		ActivityController<ModelSetupActivity> setup = openSetting(R.string.model_setup, ModelSetupActivity.class);
		// Model Setup's tiles are in basic_setup_gridview, not the settings grid.
		return Screens.openTile(setup.get(), R.id.basic_setup_gridview, label, screen);
	}

	/**
	 * Drags the balance point at x on the plot from y to toY (plot values). The plot is drawn
	 * first, as a device draws the dialog before it can be touched: the plot finds its grid then.
	 */
	private static void drag(XYPlot plot, float x, float y, float toY) {
		// Draws into a bitmap the plot's size so the grid rect below is set; the plot must already
		// have a size.
		plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
		RectF grid = plot.getGraphWidget().getGridRect();
		// Plot x from -53 to 53 is spread across the grid width, so x = 0 lands on the middle
		// column.
		float px = grid.left + grid.width() * (x + 53) / 106;
		long t = SystemClock.uptimeMillis();
		// Plot y runs from 79 at the top to -79 at the bottom, so y = 0 is the grid's middle row.
		plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, grid.top + grid.height() * (79 - y) / 158, 0));
		// For toY 40.5 the point is (79 - 40.5) / 158 = 0.244 of the grid height below the top.
		// The move comes 50 ms after the press.
		plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, px, grid.top + grid.height() * (79 - toY) / 158, 0));
		plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, px, grid.top + grid.height() * (79 - toY) / 158, 0));
		// Idles so the plot's listener has updated the point's text field before the caller reads
		// it.
		TestApp.idle();
	}

	@Test
	public void surfaceDialogReversesTrimsAndSetsTravelAndBalanceDialogTakesTypedAndDraggedPoints() throws Exception {
		// Surface setup is a Model Setup tile, which needs advanced mode.
		startWithAS3XModel();
		advancedMode();
		ActivityController<SurfaceSetupActivity> screen = openModelSetup(R.string.surface_setup, SurfaceSetupActivity.class);
		screen.get().findViewById(R.id.wing_surface_1).performClick();
		TestApp.idle();
		Dialog aileron = dialog();
		aileron.findViewById(R.id.surface_reverse_switch_1).performClick();
		// Subtrim steps: +5, +5, then -1 gives 9.
		aileron.findViewById(R.id.subtrim_plus_5_button).performClick();
		aileron.findViewById(R.id.subtrim_plus_5_button).performClick();
		aileron.findViewById(R.id.subtrim_minus_button).performClick();
		assertEquals("9", ((TextView) aileron.findViewById(R.id.subtrim_value)).getText().toString());
		((SeekBar) aileron.findViewById(R.id.travel_seekbar_1)).setProgress(120);
		// Unlinking the travel bars lets them differ, 120 and 90, which show as bytes 3 and 2.
		aileron.findViewById(R.id.travel_link).performClick();
		((SeekBar) aileron.findViewById(R.id.travel_seekbar_2)).setProgress(90);

		aileron.findViewById(R.id.balance_root).performClick();
		TestApp.idle();
		Dialog balance = dialog();
		ViewGroup points = balance.findViewById(R.id.values_root);
		// Seven balance points, each with its own field in values_root.
		assertEquals(7, points.getChildCount());
		type((EditText) points.getChildAt(1), "20");
		// 90 is past the allowed range and is shown as 74.
		type((EditText) points.getChildAt(6), "90");
		assertEquals("74", ((TextView) points.getChildAt(6)).getText().toString());
		// A value far beyond any byte is limited the same way, to -74, and does not fail.
		type((EditText) points.getChildAt(5), "-99999999999");
		assertEquals("-74", ((TextView) points.getChildAt(5)).getText().toString());
		// Dragging the middle point (x = 0) from 0 to 40.5 writes 40 into its field, child 3.
		drag((XYPlot) balance.findViewById(R.id.valuePlot), 0, 0, 40.5f);
		assertEquals("40", ((TextView) points.getChildAt(3)).getText().toString());
		// The first button confirms the balance dialog and the second the surface dialog; both are
		// needed before pausing.
		button(AlertDialog.BUTTON_POSITIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		screen.pause();

		// Surface 0 drives the aileron: reversed, subtrim 9 (stored as -27 in 11 bits), travel 90/120.
		byte[] surface = Arrays.copyOfRange(TestApp.regs(), SURFACE, SURFACE + 32);
		// Offsets 372 and 373, the fifth and sixth bytes of surface 0.
		assertEquals((byte) 0x87, surface[4]);
		assertEquals((byte) 0xE5, surface[5]);
		assertEquals(90, surface[2]);
		assertEquals(120, surface[3]);
		// Balance points are bytes 13 to 19 of the surface entry, in the order of the seven
		// fields.
		assertArrayEquals(new byte[] { 0, 20, 0, 40, 0, -74, 74 }, Arrays.copyOfRange(surface, 13, 20));
		AS3X_Model saved = reloaded();
		assertEquals(9, saved.getSurfaceSubtrim(0));
		assertTrue(saved.getSurfaceDirection(0));
	}

	// ---- 5. port assignment

	/** Picks a row of the single-choice port dialog shown last and returns the row that was checked. */
	private static int pickPort(int row) {
		// Reads the checked row before tapping, because the tap changes the checked position.
		ListView ports = ((AlertDialog) dialog()).getListView();
		int checked = ports.getCheckedItemPosition();
		tapRow(ports, row);
		return checked;
	}

	@Test
	public void portsOfSurfacesFlapsAuxChannelsAndMixesAreChosenAndTheDrawerFollowsTheChannelCount() throws Exception {
		// Wing page 3 has one aileron and one flap, as its comment says.
		startWithAS3XModel();
		chooseWingType(openSetting(R.string.wing_type, WingtypeActivity.class), 3, 0);   // one aileron, one flap
		advancedMode();
		ActivityController<MixingActivity> mixing = openSetting(R.string.mixing, MixingActivity.class);
		// A Gear mix is added first so the drawer holds a mix output row.
		addMix(mixing.get(), mixing.get().getString(R.string.gear));
		// Mixing is taken down so the Model Setup screen is the next one started.
		mixing.pause().stop().destroy();
		ActivityController<PortAssignmentActivity> screen = openModelSetup(R.string.port_assignment, PortAssignmentActivity.class);
		Activity ports = screen.get();

		// The aileron (surface 0) moves from port 2 to port 6, the flap (slot 2) from port 5 to port 9.
		TextView aileron = ports.findViewById(R.id.wing_surface_1);
		TextView flap = ports.findViewById(R.id.wing_surface_3);
		assertEquals("2", aileron.getText().toString());
		aileron.performClick();
		TestApp.idle();
		// Port rows start at 0, so row 1 was port 2 and row 5 is port 6.
		assertEquals(1, pickPort(5));
		assertEquals("6", aileron.getText().toString());
		flap.performClick();
		TestApp.idle();
		// The flap was on row 4, port 5; row 8 is port 9.
		assertEquals(4, pickPort(8));
		assertEquals("9", flap.getText().toString());

		// The drawer: Gear (slot 1, no port) goes to port 8, the mix's output to port 7.
		ports.findViewById(R.id.aux_button).performClick();
		TestApp.idle();
		ListView drawer = ports.findViewById(R.id.aux_list);
		// Two rows with seven channels: Gear, then the mix's output.
		assertEquals(2, drawer.getAdapter().getCount());
		assertEquals("N/A", rowText(drawer, 0, R.id.label));
		tapRow(drawer, 0);
		// Gear has no port, yet row 0 comes back checked.
		assertEquals(0, pickPort(7));
		assertEquals("Port 8", rowText(drawer, 0, R.id.label));
		tapRow(drawer, 1);
		assertEquals(0, pickPort(6));
		assertEquals("Port 7", rowText(drawer, 1, R.id.label));

		// Seven transmitter channels list Gear, Aux 1 (the flap's channel) and Aux 2 before the mix.
		choose((Spinner) ports.findViewById(R.id.tx_channel_spinner), 2);
		// The drawer grows to four rows: Gear, Aux 1, Aux 2 and the mix.
		assertEquals(4, drawer.getChildCount());
		assertEquals(ports.getString(R.string.aux) + " 1 (Flap)", rowText(drawer, 1, R.id.slot_label));
		// Aux 1 is the flap's channel, so it shows the port 9 chosen above.
		assertEquals("Port 9", rowText(drawer, 1, R.id.label));
		assertEquals(ports.getString(R.string.mix) + " 1", rowText(drawer, 3, R.id.slot_label));
		screen.pause();

		// Offsets 1264 to 1272, one byte per port from port 1 to port 9.
		assertArrayEquals(new byte[] { 0, -1, (byte) 0xA1, (byte) 0xA2, -1, (byte) 0xA0, 0x23, 1, (byte) 0x82 },
				Arrays.copyOfRange(TestApp.regs(), SERVO, SERVO + 9));
		assertEquals(7, reloaded().transmitterChannels);
	}

	@Test
	public void aFlapReadBackFromTheReceiverKeepsItsPort() {
		startWithAS3XModel();
		// Wing page 5 has two ailerons and one flap.
		chooseWingType(openSetting(R.string.wing_type, WingtypeActivity.class), 5, 0);   // two ailerons, one flap
		advancedMode();
		// A read from the receiver rebuilds the wing type and the flap's slot from the port bytes.
		TestApp.model().updateFromParameters();
		ActivityController<PortAssignmentActivity> screen = openModelSetup(R.string.port_assignment, PortAssignmentActivity.class);
		// The flap's port survives the rebuild and shows as 6.
		assertEquals("6", ((TextView) screen.get().findViewById(R.id.wing_surface_3)).getText().toString());
	}

	// ---- 6. receiver orientation

	/** Lets running animations end. */
	private static void settle() {
		// Two seconds of main-looper time, enough for the side and flip animations in these tests.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** A quick horizontal swipe across the screen. */
	private static void fling(Activity screen, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Press, move halfway at 40 ms, release at 80 ms, all at y = 200. A 280-pixel leftward
		// move in 80 ms counts as a fling.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 200, 0));
		// Runs the work the fling posted, so the spinner shows the new side.
		TestApp.idle();
	}

	@Test
	public void receiverSideAndFlipChosenBySpinnersAndFlingsAreStoredOnPause() throws Exception {
		startWithAS3XModel();
		advancedMode();
		ActivityController<ReceiverOrientationActivity> screen = openModelSetup(R.string.receiver_orientation, ReceiverOrientationActivity.class);
		Spinner side = screen.get().findViewById(R.id.receiver_side_spinner);
		Spinner flip = screen.get().findViewById(R.id.receiver_rotation_spinner);
		// A new receiver starts at side position 2 and flip position 1.
		assertEquals(2, side.getSelectedItemPosition());                // a new receiver: bottom, flipped
		assertEquals(1, flip.getSelectedItemPosition());

		choose(side, 0);                                                // top
		settle();
		// Flinging leftward from top moves to the next side, position 1, which is right.
		fling(screen.get(), 300, 20);                                   // to the next side: right
		settle();
		assertEquals(1, side.getSelectedItemPosition());
		choose(flip, 0);                                                // not flipped
		settle();
		// The pause comes before the bytes are read, as the test expects the orientation to be
		// stored then.
		screen.pause();

		// Offsets 84 and 85 hold the chosen side and flip as 24 and 3.
		assertEquals(24, TestApp.regs()[64 + 20]);
		assertEquals(3, TestApp.regs()[64 + 21]);
		AS3X_Model.ModelOrientation saved = reloaded().getModelOrientation();
		assertEquals(AS3X_Model.SIDES.RIGHT, saved.side);
		assertFalse(saved.flipped);
	}

	// ---- 7. failsafe

	@Test
	public void failsafeSwitchesChoosePresetOrHoldPerPort() throws Exception {
		startWithAS3XModel();
		advancedMode();
		ActivityController<FailsafeActivity> screen = openModelSetup(R.string.failsafe, FailsafeActivity.class);
		ListView ports = screen.get().findViewById(R.id.port_listview);
		// Rows 0 and 2 must be laid out, so they are read as visible children.
		Switch port1 = ports.getChildAt(0).findViewById(R.id.itemSwitch);
		Switch port3 = ports.getChildAt(2).findViewById(R.id.itemSwitch);
		// A new receiver presets only port 1 among these two.
		assertTrue(port1.isChecked());                                  // a new receiver presets port 1
		assertFalse(port3.isChecked());

		// Each click flips one port between preset and hold.
		port1.performClick();
		port3.performClick();
		screen.pause();

		// One bit per port at offset 1284: port 1's bit 0 is now clear and port 3's bit 2 is set,
		// so 0b100.
		assertEquals(0b100, TestApp.regs()[SERVO + 20]);
		AS3X_Model saved = reloaded();
		assertFalse(saved.isPortFailsafePreset(0));
		assertTrue(saved.isPortFailsafePreset(2));
	}

	// ---- 8. wing and tail type

	@Test
	public void wingAndTailTypeAlertsTheTransmitterSetupThenLaysOutPortsAndSurfaces() throws Exception {
		startWithAS3XModel();
		// Runs in basic mode, where the wing type tile is offered.
		ActivityController<WingtypeActivity> screen = openSetting(R.string.wing_type, WingtypeActivity.class);

		// Wing page 6 has two ailerons and two flaps, and tail page 4 is a V-tail.
		String alert = chooseWingType(screen, 6, 4);                    // two ailerons, two flaps; V-tail
		// With two flaps the alert is the two-flap transmitter-setup text.
		assertEquals(main.getString(R.string.alert_transmitter_setup_2_flap), alert);

		byte[] regs = TestApp.regs();
		// The first ten port bytes, 1264 to 1273, as laid out for that wing and tail.
		assertArrayEquals(new byte[] { 0, (byte) 0xA0, (byte) 0xA2, (byte) 0xA3, (byte) 0xA1, (byte) 0x82, (byte) 0x83, 4, 5, 6 },
				Arrays.copyOfRange(regs, SERVO, SERVO + 10));
		// Byte 1 of each of the first five 32-byte surface entries, from 369 to 497.
		assertArrayEquals(new byte[] { 2, 4, 26, 25, 28 },
				new byte[] { regs[SURFACE + 1], regs[SURFACE + 32 + 1], regs[SURFACE + 64 + 1], regs[SURFACE + 96 + 1], regs[SURFACE + 128 + 1] });
		AS3X_Model saved = reloaded();
		assertEquals(WingTypeInterface.WINGTYPE.ACRO_2_AIL_2_FLAP, saved.getWingType());
		assertEquals(WingTypeInterface.TAILTYPE.ACRO_V_TAIL_A, saved.getTailType());
	}

	@Test
	public void basicModeOffersOnlyTheTilesWhoseScreensTakeAnAS3XModel() {
		// Without advancedMode the app is still in basic mode.
		startWithAS3XModel();
		// Lists the labels of the tiles the settings grid shows.
		List<String> offered = Screens.tiles((GridView) main.findViewById(R.id.settings_gridview));
		assertTrue(offered.contains(main.getString(R.string.wing_type)));
		assertFalse(offered.contains(main.getString(R.string.expo)));
	}
}
