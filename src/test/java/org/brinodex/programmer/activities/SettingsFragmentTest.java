/*
 * Checks the Settings tab's tile grid: which tiles show, in what order, and which screen each
 * opens. It does this first in the mode a plain start gives, then in advanced mode for an acro
 * dual-aileron model, then for a heli model. After each mode or model change the test pauses and
 * resumes main, and the grid then shows the new set. startAdvanced and labels are also used by
 * ModelSetupActivityTest.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.widget.GridView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.GraphableInterface.GraphableType;
import org.brinodex.programmer.models.ThrPitCurveInterface.CurveType;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/** Starts the app in advanced mode, the preference set beforehand, and shows the Settings tab. */
	static ActivityController<MainActivity> startAdvanced() {
		TestApp.basicMode(false);
		ActivityController<MainActivity> main = TestApp.start();
		// Tab 1 is Settings in advanced mode, with Dashboard at tab 0.
		main.get().getActionBar().selectTab(main.get().getActionBar().getTabAt(1));
		TestApp.idle();
		return main;
	}

	/**
	 * Returns the strings of the ids in order, the same shape Screens.tiles returns, so the two
	 * compare with assertEquals.
	 */
	static List<String> labels(Activity a, int... ids) {

		List<String> labels = new ArrayList<>();
		for (int id : ids)
			labels.add(a.getString(id));
		return labels;
	}

	private static Serializable typeOf(ActivityController<?> screen) {
		// Screens that serve several settings tell them apart by the intent's type extra.
		return screen.get().getIntent().getSerializableExtra("type");
	}

	@Test
	public void settingsTilesOpenTheirScreensInBasicAndAdvancedMode() {
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity main = controller.get();
		GridView grid = main.findViewById(R.id.settings_gridview);

		// This start gives the eight-tile list, with reversing and expo as their own screens.
		assertEquals(labels(main, R.string.basic_setup, R.string.wing_type, R.string.reversing, R.string.throttle_cut,
				R.string.expo, R.string.trainer_settings, R.string.transmitter_settings, R.string.about), Screens.tiles(grid));
		Screens.openTile(main, R.id.settings_gridview, R.string.basic_setup, BasicSetupActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.wing_type, WingtypeActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.reversing, DXeBasicReversingActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.throttle_cut, ThrCutActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.expo, DXeBasicExpoActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.trainer_settings, TrainerSettingsActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.transmitter_settings, TransmitterSettingsActivity.class);
		Screens.openTile(main, R.id.settings_gridview, R.string.about, AboutActivity.class);

		// The mode and wing type change while main runs; the pause and resume rebuild the grid,
		// which is then looked up again.
		TestApp.basicMode(false);
		((WingTypeInterface) TestApp.model()).setWingTailType(WingTypeInterface.WINGTYPE.ACRO_DUAL_AIL, WingTypeInterface.TAILTYPE.ACRO_NORMAL);
		controller.pause().resume();
		TestApp.idle();
		grid = main.findViewById(R.id.settings_gridview);
		assertEquals(labels(main, R.string.expo, R.string.dual_rate, R.string.differential, R.string.model_setup,
				R.string.transmitter_settings, R.string.about), Screens.tiles(grid));
		// Expo, dual rate and differential all open GraphableSettingActivity, told apart by
		// GraphableType.
		assertEquals(GraphableType.EXPO, typeOf(Screens.openTile(main, R.id.settings_gridview, R.string.expo, GraphableSettingActivity.class)));
		assertEquals(GraphableType.DUAL_RATE, typeOf(Screens.openTile(main, R.id.settings_gridview, R.string.dual_rate, GraphableSettingActivity.class)));
		assertEquals(GraphableType.DIFFERENTIAL, typeOf(Screens.openTile(main, R.id.settings_gridview, R.string.differential, GraphableSettingActivity.class)));
		Screens.openTile(main, R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class);

		((DXe_Model) TestApp.model()).setHeliMode(true);
		controller.pause().resume();
		TestApp.idle();
		assertEquals(labels(main, R.string.expo, R.string.dual_rate, R.string.throttle_curve, R.string.pitch_curve,
				R.string.model_setup, R.string.transmitter_settings, R.string.about), Screens.tiles(grid));
		assertEquals(CurveType.THR, typeOf(Screens.openTile(main, R.id.settings_gridview, R.string.throttle_curve, ThrPitCurveActivity.class)));
		assertEquals(CurveType.PIT, typeOf(Screens.openTile(main, R.id.settings_gridview, R.string.pitch_curve, ThrPitCurveActivity.class)));
	}
}
