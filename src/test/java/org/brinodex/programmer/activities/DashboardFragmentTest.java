/*
 * Checks the dashboard tab of MainActivity in advanced mode. With a flight mode condition and expo
 * following the flight mode, the pager shows one page per flight mode, and the display mode button
 * switches it to one page per axis. Tapping a cell opens a value dialog whose OK writes the expo
 * value; a long press opens a copy menu that copies it into another column. The second test
 * rebuilds a page's view on the same fragment and checks that the grid's cell count does not grow.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.SeekBar;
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

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
	// Register bytes: aileron expo high in positions 0 and 1
	private static final int AILERON_EXPO_0 = 3, AILERON_EXPO_1 = 5;
	// Grid children run column by column: a header, then the Expo and Dual Rate cells
	private static final int EXPO_COLUMN_1 = 4, EXPO_COLUMN_2 = 7;

	/**
	 * Idles first so the dialog fragment committed by the click exists, then finds it by the tag
	 * "Tag"; the value dialog lives in the dashboard's child fragment manager, the copy menu in
	 * the activity's.
	 */
	private static AlertDialog dialog(FragmentManager fm) {
		TestApp.idle();
		return (AlertDialog) ((DialogFragment) fm.findFragmentByTag("Tag")).getDialog();
	}

	@Test
	public void gridByFlightModeOrAxisWithValueDialogOnTapAndCopyOnLongPress() throws Exception {
		TestApp.basicMode(false);
		ActivityController<MainActivity> start = TestApp.start();
		DXe_Model model = (DXe_Model) TestApp.model();
		// Flight mode switch A set to switch A, with expo and dual rate following the actual
		// flight mode, gives two pages, the second titled "FM 2".
		model.setFMCondition(FlightModeSwitch.A, ID.ID_SWITCH_A);
		model.setExpoDualRateSwitch(ID.ID_ACTUAL_FLIGHT_MODE);
		MainActivity main = Screens.settingsTab(start);
		main.dashboardTab.select();
		TestApp.idle();
		DashboardFragment dashboard = (DashboardFragment) main.dashboardFrag;
		ViewPager pager = main.findViewById(R.id.dashboard_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("FM 2", pager.getAdapter().getPageTitle(1));

		// The display mode button turns the pages into three axis pages, aileron first, whose expo
		// cell shows "0/0".
		main.findViewById(R.id.switch_display_mode).performClick();
		TestApp.idle();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(main.getString(R.string.aileron), pager.getAdapter().getPageTitle(0));
		assertEquals("0/0", ((TextView) Screens.dashboardCell(pager, 0, EXPO_COLUMN_1)).getText().toString());

		Screens.dashboardCell(pager, 0, EXPO_COLUMN_1).performClick();
		AlertDialog values = dialog(dashboard.getChildFragmentManager());
		((SeekBar) values.findViewById(R.id.seekbar_1)).setProgress(130);
		values.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(30, TestApp.shortAt(TestApp.regs(), AILERON_EXPO_0));
		assertEquals("30/30", ((TextView) Screens.dashboardCell(pager, 0, EXPO_COLUMN_1)).getText().toString());

		Screens.dashboardCell(pager, 0, EXPO_COLUMN_1).performLongClick();
		ExpandableListView copy = dialog(main.getFragmentManager()).findViewById(R.id.context_listview);
		// Group 0 is expanded before asking for the flat position, since collapsed children have
		// none; child 1 copies the value into position 1 (byte 5), shown in the second expo
		// column.
		copy.expandGroup(0);
		int all = copy.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		copy.performItemClick(null, all, all);
		TestApp.idle();
		assertEquals(30, TestApp.shortAt(TestApp.regs(), AILERON_EXPO_1));
		assertEquals("30/30", ((TextView) Screens.dashboardCell(pager, 0, EXPO_COLUMN_2)).getText().toString());

		// Pausing MainActivity is enough for the copied value to appear in the reloaded registers.
		start.pause();
		assertEquals(30, TestApp.shortAt(TestApp.reloadedRegs(), AILERON_EXPO_1));
	}

	@Test
	public void aPageWhoseViewIsBuiltAgainShowsEachRowOnce() {
		TestApp.basicMode(false);
		MainActivity main = Screens.settingsTab(TestApp.start());
		main.dashboardTab.select();
		TestApp.idle();
		// The pages are child fragments of the dashboard fragment; page 0's grid cell count is the
		// reference.
		FragmentManager pages = main.dashboardFrag.getChildFragmentManager();
		Fragment page = pages.getFragments().get(0);
		int cells = ((GridLayout) page.getView().findViewById(R.id.dashboard_grid)).getChildCount();

		// The page's view is dropped and built again on the same fragment, as when a pager detaches it
		pages.beginTransaction().detach(page).commitNow();
		pages.beginTransaction().attach(page).commitNow();
		// Had the rebuilt view added its rows again, the count would grow; it must stay the same.
		assertEquals(cells, ((GridLayout) page.getView().findViewById(R.id.dashboard_grid)).getChildCount());
	}
}
