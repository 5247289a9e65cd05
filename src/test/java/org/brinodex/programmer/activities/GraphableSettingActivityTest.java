/*
 * Drives GraphableSettingActivity for expo and for differential in advanced mode. Pages show
 * either axes with one row per switch position, or positions with one row per axis. Tapping a row
 * opens a value dialog, and a long press opens a copy menu. The tests check the written registers,
 * the refreshed row texts and, after pause, TestApp.reloadedRegs(). Every dialog is the fragment
 * tagged "Tag", fetched after an idle.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.DXe_Parameters.ID;
import org.brinodex.programmer.models.WingTypeInterface.TAILTYPE;
import org.brinodex.programmer.models.WingTypeInterface.WINGTYPE;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphableSettingActivityTest {
	// Register bytes: the differential of position 0
	private static final int DIFFERENTIAL_0 = 96;

	// Register bytes of the rate/expo block of axis a: its switch, expo high and low per position
	private static int condition(int a) { return 2 + 31 * a; }
	/**
	 * Expo high of axis a, position p, as a two-byte value: axis 1, position 0 is byte 34.
	 */
	private static int expoHigh(int a, int p) { return 3 + 31 * a + 2 * p; }
	/**
	 * Expo low starts ten bytes after expo high, after the five high values: axis 0, position 2 is
	 * byte 17.
	 */
	private static int expoLow(int a, int p) { return 13 + 31 * a + 2 * p; }

	private static ActivityController<GraphableSettingActivity> openExpo() {
		TestApp.basicMode(false);
		MainActivity main = Screens.settingsTab(TestApp.start());
		return Screens.openTile(main, R.id.settings_gridview, R.string.expo, GraphableSettingActivity.class);
	}

	/** The list of pager page {@code n} (child 0 of the pager is its title strip). */
	private static ListView rows(ViewPager pager, int n) {
		// populateItems makes the ListView build its child views so getChildAt returns rows.
		ListView rows = pager.getChildAt(n + 1).findViewById(R.id.graph_listview);
		shadowOf(rows).populateItems();
		return rows;
	}

	private static AlertDialog dialog(GraphableSettingActivity screen) {
		TestApp.idle();
		return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("Tag")).getDialog();
	}

	@Test
	public void expoPagesFollowAxesOrPositionsAndARowDialogEditsBothValues() throws Exception {
		ActivityController<GraphableSettingActivity> expo = openExpo();
		GraphableSettingActivity screen = expo.get();
		ViewPager pager = screen.findViewById(R.id.graphable_pager);
		// Three axis pages, each with one row until a switch is picked.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(screen.getString(R.string.aileron), pager.getAdapter().getPageTitle(0));
		assertEquals(1, rows(pager, 0).getCount());

		// Picking switch B writes 0x11 at byte 64 (condition(2)), and page 0 grows to three rows.
		Screens.select((Spinner) screen.findViewById(R.id.switch_spinner), ID.ID_SWITCH_B);
		assertEquals(0x11, TestApp.regs()[condition(2)]);
		assertEquals(3, rows(pager, 0).getCount());

		// The menu item turns the pages into positions: page 0 is "Position 0" and its row 1 is
		// the elevator.
		shadowOf(screen).clickMenuItem(R.id.action_switch_mode);
		TestApp.idle();
		assertEquals("Position 0", pager.getAdapter().getPageTitle(0));
		ListView axes = rows(pager, 0);
		assertEquals(screen.getString(R.string.elevator), ((TextView) axes.getChildAt(1).findViewById(R.id.label)).getText().toString());

		axes.performItemClick(axes.getChildAt(1), 1, 1);
		AlertDialog dialog = dialog(screen);
		((SeekBar) dialog.findViewById(R.id.seekbar_1)).setProgress(140);
		EditText negative = dialog.findViewById(R.id.value2);
		// The low value is typed into value2, and touching the plot is what makes it take effect:
		// progress 140 and "-20" write 40 at byte 34 and -20 at byte 44 before OK.
		negative.requestFocus();
		negative.setText("-20");
		touchOutside(dialog.findViewById(R.id.valuePlot));
		assertEquals(40, TestApp.shortAt(TestApp.regs(), expoHigh(1, 0)));
		assertEquals(-20, TestApp.shortAt(TestApp.regs(), expoLow(1, 0)));

		// After OK the rows are rebuilt, so row 1 shows both values.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		axes = rows(pager, 0);
		assertEquals("40", ((TextView) axes.getChildAt(1).findViewById(R.id.value1)).getText().toString());
		assertEquals("-20", ((TextView) axes.getChildAt(1).findViewById(R.id.value2)).getText().toString());

		expo.pause();
		assertEquals(-20, TestApp.shortAt(TestApp.reloadedRegs(), expoLow(1, 0)));
	}

	@Test
	public void longPressCopiesARowToAllPositionsOrToAnotherAxis() throws Exception {
		GraphableSettingActivity screen = openExpo().get();
		ViewPager pager = screen.findViewById(R.id.graphable_pager);
		Screens.select((Spinner) screen.findViewById(R.id.switch_spinner), ID.ID_SWITCH_B);
		ListView positions = rows(pager, 0);
		// Row 0 of the first axis page (position 0) is set to 150, stored as 50.
		positions.performItemClick(positions.getChildAt(0), 0, 0);
		AlertDialog dialog = dialog(screen);
		((SeekBar) dialog.findViewById(R.id.seekbar_1)).setProgress(150);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Group 0, child 2 copies position 0 to the other positions: 50 lands in high of position
		// 1 and in low of position 2, and row 2 shows it.
		copy(screen, rows(pager, 0), 0, 2);
		assertEquals(50, TestApp.shortAt(TestApp.regs(), expoHigh(0, 1)));
		assertEquals(50, TestApp.shortAt(TestApp.regs(), expoLow(0, 2)));
		assertEquals("50", ((TextView) rows(pager, 0).getChildAt(2).findViewById(R.id.value1)).getText().toString());

		// Group 1, child 0 copies the row to axis 1 only; axis 2 keeps 0.
		copy(screen, rows(pager, 0), 1, 0);
		assertEquals(50, TestApp.shortAt(TestApp.regs(), expoHigh(1, 0)));
		assertEquals(0, TestApp.shortAt(TestApp.regs(), expoHigh(2, 0)));
	}

	@Test
	public void differentialOfADualAileronWingHasOnePageAndASingleValue() throws Exception {
		TestApp.basicMode(false);
		ActivityController<MainActivity> start = TestApp.start();
		((DXe_Model) TestApp.model()).setWingTailType(WINGTYPE.ACRO_DUAL_AIL, TAILTYPE.ACRO_NORMAL);
		MainActivity main = Screens.settingsTab(start);
		GraphableSettingActivity screen = Screens.openTile(main, R.id.settings_gridview, R.string.differential, GraphableSettingActivity.class).get();
		ViewPager pager = screen.findViewById(R.id.graphable_pager);
		shadowOf(screen).clickMenuItem(R.id.action_switch_mode);
		TestApp.idle();
		assertEquals(1, pager.getAdapter().getCount());

		ListView positions = rows(pager, 0);
		positions.performItemClick(positions.getChildAt(0), 0, 0);
		AlertDialog dialog = dialog(screen);
		((SeekBar) dialog.findViewById(R.id.seekbar_1)).setProgress(130);
		// Reset follows the 130 setting, so the stored value comes only from the later 75:
		// progress 75 minus 100 gives -25 at byte 96.
		dialog.findViewById(R.id.reset).performClick();
		((SeekBar) dialog.findViewById(R.id.seekbar_1)).setProgress(75);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(-25, TestApp.shortAt(TestApp.regs(), DIFFERENTIAL_0));
		assertEquals("-25", ((TextView) rows(pager, 0).getChildAt(0).findViewById(R.id.value1)).getText().toString());
	}

	/** Long-presses row 0 and picks child {@code child} of menu group {@code group}. */
	private static void copy(GraphableSettingActivity screen, ListView rows, int group, int child) {
		// The long-click listener is called directly with row 0 rather than simulating the press.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		AlertDialog menu = dialog(screen);
		ExpandableListView list = menu.findViewById(R.id.context_listview);
		list.expandGroup(group);
		// The flat position must be taken after expandGroup, since expanding changes where the
		// children sit in the list.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, flat);
		TestApp.idle();
	}

	private static void touchOutside(View v) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1, 1) with no meta state, dispatched to the view and then
		// recycled.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		v.dispatchTouchEvent(down);
		down.recycle();
	}
}
