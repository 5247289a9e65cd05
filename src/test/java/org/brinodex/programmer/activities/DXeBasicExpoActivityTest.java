/*
 * Opens the basic expo screen from the settings grid and checks that its one switch writes the
 * same expo value into every axis. On sets all thirty values to 30 and off sets them to 0. After
 * destroy and after pause, the values are checked again through TestApp.reloadedRegs(). The
 * reopened screen must show the switch checked.
 */
package org.brinodex.programmer.activities;

import android.widget.Switch;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DXeBasicExpoActivityTest {
	/** Each axis's ten expo values (five high, five low), as little-endian shorts from the register block. */
	static void assertExpo(int expected, byte[] regs) {
		for (int axis = 0; axis < 3; axis++)
			for (int i = 0; i < 10; i++) {
				// Each axis block is 31 bytes from byte 2; its first byte is skipped and ten
				// two-byte values follow. For example axis 1, i = 9 gives 2 + 31 + 1 + 18 = 52.
				int at = 2 + 31 * axis + 1 + 2 * i;
				assertEquals(expected, TestApp.shortAt(regs, at));
			}
	}

	@Test
	public void expoOnSetsEveryValueTo30AndOffTo0() throws Exception {
		ActivityController<MainActivity> main = TestApp.start();
		ActivityController<DXeBasicExpoActivity> screen = Screens.openTile(main.get(), R.id.settings_gridview, R.string.expo, DXeBasicExpoActivity.class);
		((Switch) screen.get().findViewById(R.id.expo_switch)).performClick();
		assertExpo(30, TestApp.regs());
		screen.pause().stop().destroy();
		assertExpo(30, TestApp.reloadedRegs());

		// A fresh screen must read the switch state back as on, and turning it off writes 0
		// everywhere.
		screen = Screens.openTile(main.get(), R.id.settings_gridview, R.string.expo, DXeBasicExpoActivity.class);
		Switch expo = screen.get().findViewById(R.id.expo_switch);
		assertTrue(expo.isChecked());
		expo.performClick();
		assertExpo(0, TestApp.regs());
		screen.pause();
		// After pause the whole reloaded register block must equal the one in memory, not just the
		// expo bytes.
		assertArrayEquals(TestApp.regs(), TestApp.reloadedRegs());
	}
}
