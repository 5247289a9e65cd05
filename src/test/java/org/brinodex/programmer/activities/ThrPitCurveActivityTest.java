/*
 * Robolectric tests of the throttle curve screen of a helicopter model, with basic mode off. The
 * flight mode switch A condition is set to switch B, which gives one pager page per flight mode; a
 * hold condition adds a hold page at the front. Each page has a row of point fields and a plot,
 * and a point can be typed into a field or dragged on the plot with touch events. Both ways land
 * in the register block as one short per point.
 */
package org.brinodex.programmer.activities;

import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidplot.xy.XYPlot;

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
public class ThrPitCurveActivityTest {
	// Register bytes of the throttle curve used in flight mode 1 (Normal): points 0 to 4
	private static final int NORMAL_CURVE = 196;
	// ... and of the hold curve, just before it
	private static final int HOLD_CURVE = 186;

	/**
	 * Down and up times are both "now"; the event is recycled after dispatch, since obtain takes
	 * it from a pool.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void heliThrottleCurveHasAPagePerFlightModeWithPointsDraggedOrTyped() throws Exception {
		// Basic mode is turned off before the app starts, so the screen is opened with the
		// advanced options.
		TestApp.basicMode(false);
		ActivityController<MainActivity> start = TestApp.start();
		DXe_Model model = (DXe_Model) TestApp.model();
		model.setHeliMode(true);
		// Switch B on flight mode switch A gives three pages: normal and two stunt modes.
		model.setFMCondition(FlightModeSwitch.A, ID.ID_SWITCH_B);
		MainActivity main = Screens.settingsTab(start);
		ActivityController<ThrPitCurveActivity> curves = Screens.openTile(main, R.id.settings_gridview, R.string.throttle_curve, ThrPitCurveActivity.class);
		ThrPitCurveActivity screen = curves.get();
		ViewPager pager = screen.findViewById(R.id.curve_pager);

		assertEquals(View.GONE, screen.findViewById(R.id.condition_root).getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(screen.getString(R.string.normal), pager.getAdapter().getPageTitle(0));
		assertEquals(screen.getString(R.string.stunt) + " 2", pager.getAdapter().getPageTitle(2));

		View page = pager.getChildAt(1); // child 0 is the title strip
		ViewGroup values = page.findViewById(R.id.values_root);
		// Child 4 of the values row is the field of point 4, the last point.
		EditText point4 = (EditText) values.getChildAt(4);
		point4.requestFocus();
		point4.setText("90");
		point4.clearFocus();
		// Losing focus commits the field: 90 is stored as 818 in point 4.
		assertEquals(818, TestApp.shortAt(TestApp.regs(), NORMAL_CURVE + 8));

		XYPlot plot = Screens.drawn((XYPlot) page.findViewById(R.id.valuePlot));
		RectF grid = plot.getGraphWidget().getGridRect();
		// Point 1 sits at (25, 25) on a plot from -5 to 105 both ways; drag it up to 60
		float x = grid.left + grid.width() * 30 / 110, from = grid.bottom - grid.height() * 30 / 110;
		// On a -5 to 105 range, 25 lies 30 of the 110 units from the left and from the bottom. The
		// drag ends 65.5 units up, which is 60.5 on the axis, and the field then reads 60.
		touch(plot, MotionEvent.ACTION_DOWN, x, from);
		touch(plot, MotionEvent.ACTION_MOVE, x, grid.bottom - grid.height() * 65.5f / 110);
		touch(plot, MotionEvent.ACTION_UP, x, grid.bottom - grid.height() * 65.5f / 110);
		assertEquals("60", ((EditText) values.getChildAt(1)).getText().toString());
		// Point 1's short, at offset 198, becomes 204.
		assertEquals(204, TestApp.shortAt(TestApp.regs(), NORMAL_CURVE + 2));

		// Pausing saves, and both edited points come back the same from the reloaded block.
		curves.pause();
		byte[] saved = TestApp.reloadedRegs();
		assertEquals(204, TestApp.shortAt(saved, NORMAL_CURVE + 2));
		assertEquals(818, TestApp.shortAt(saved, NORMAL_CURVE + 8));
	}

	@Test
	public void holdThrottleCurveKeepsItsDraggedNegativeValueAndStaysFlatWhenTyped() throws Exception {
		TestApp.basicMode(false);
		ActivityController<MainActivity> start = TestApp.start();
		DXe_Model model = (DXe_Model) TestApp.model();
		model.setHeliMode(true);
		model.setFMCondition(FlightModeSwitch.A, ID.ID_SWITCH_B);
		model.setFMCondition(FlightModeSwitch.HOLD, ID.ID_SWITCH_I);
		ActivityController<ThrPitCurveActivity> curves = Screens.openTile(Screens.settingsTab(start), R.id.settings_gridview, R.string.throttle_curve, ThrPitCurveActivity.class);
		ViewPager pager = curves.get().findViewById(R.id.curve_pager);
		assertEquals(curves.get().getString(R.string.hold), pager.getAdapter().getPageTitle(0));
		View page = pager.getChildAt(1);
		ViewGroup values = page.findViewById(R.id.values_root);

		// Point 0 sits at (0, 0) on a plot from -5 to 105 across and -35 to 105 up; drag it to -20
		XYPlot plot = Screens.drawn((XYPlot) page.findViewById(R.id.valuePlot));
		RectF grid = plot.getGraphWidget().getGridRect();
		// x sits at 5 of 110, which is 0 on the axis. The drag goes from 35 of 140 up, which is 0,
		// down to 14.5 of 140 up, which is -20.5, shown as -20.
		float x = grid.left + grid.width() * 5 / 110, to = grid.bottom - grid.height() * 14.5f / 140;
		touch(plot, MotionEvent.ACTION_DOWN, x, grid.bottom - grid.height() * 35 / 140);
		touch(plot, MotionEvent.ACTION_MOVE, x, to);
		touch(plot, MotionEvent.ACTION_UP, x, to);
		// The hold curve is flat, so dragging point 0 also changes point 2.
		EditText point2 = (EditText) values.getChildAt(2);
		assertEquals("-20", point2.getText().toString());

		// Focusing a negative value and leaving it without typing keeps -20 rather than raising
		// it.
		point2.requestFocus();
		point2.clearFocus();
		assertEquals("-20", point2.getText().toString());
		// Point 2's short, at offset 190, holds -1432.
		assertEquals(-1432, TestApp.shortAt(TestApp.regs(), HOLD_CURVE + 4));

		EditText point0 = (EditText) values.getChildAt(0);
		point0.requestFocus();
		// Typing into one point of the flat hold curve sets all five points, so point 4 also reads
		// 40.
		point0.setText("40");
		point0.clearFocus();
		assertEquals("40", ((EditText) values.getChildAt(4)).getText().toString());
		// Every point of the hold block holds the same short, -204.
		for (int i = 0; i < 5; i++)
			assertEquals(-204, TestApp.shortAt(TestApp.regs(), HOLD_CURVE + 2 * i));
	}
}
