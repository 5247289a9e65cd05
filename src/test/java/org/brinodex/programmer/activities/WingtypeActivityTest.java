/*
 * A Robolectric test of the wing type screen. Moving the wing pager to page 2 changes the tail
 * page shown, but the sub type byte stays 0 until the screen is left. It is written only once the
 * screen has gone back and been destroyed, and it must then match the reloaded block.
 */
package org.brinodex.programmer.activities;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WingtypeActivityTest {
	/** cp.subTypeA in the register block */
	static final int SUBTYPE_A = 2 + 104;

	@Test
	public void choosingElevonAndGoingBackWritesSubTypeA() throws Exception {
		ActivityController<MainActivity> main = TestApp.start();
		ActivityController<WingtypeActivity> wing = Screens.openTile(main.get(), R.id.settings_gridview, R.string.wing_type, WingtypeActivity.class);
		ViewPager wingPager = wing.get().findViewById(R.id.wingtype_pager);
		ViewPager tailPager = wing.get().findViewById(R.id.tailtype_pager);

		wingPager.setCurrentItem(2);   // standard, dual aileron, elevon, elevon B
		// Idling lets the pager settle, so the tail pager shows the page for the chosen wing.
		TestApp.idle();
		TextView tail = tailPager.findViewWithTag("tailType0").findViewById(R.id.tailtype_name);
		assertEquals(wing.get().getString(R.string.tail) + " " + wing.get().getString(R.string.tailtype_rudder), tail.getText().toString());
		// Choosing a page does not write the register yet.
		assertEquals(0, TestApp.regs()[SUBTYPE_A]);

		wing.get().onBackPressed();
		// Leaving writes 7, and the reloaded block must equal the live one.
		wing.pause().stop().destroy();
		assertEquals(7, TestApp.regs()[SUBTYPE_A]);
		assertArrayEquals(TestApp.regs(), TestApp.reloadedRegs());
	}
}
