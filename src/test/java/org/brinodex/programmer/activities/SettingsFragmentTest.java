package org.brinodex.programmer.activities;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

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
	/** Switches the app's mode as the About screen does: the preference and the flag. */
	static void setBasicMode(boolean basic) {
		AS3XManager.getSharedPreferences().edit().putBoolean("basicMode", basic).commit();
		AS3XManager.basicMode = basic;
	}

	static List<String> tiles(GridView grid) {
		List<String> labels = new ArrayList<>();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			labels.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.item_text)).getText().toString());
		return labels;
	}

	/** Taps the tile labelled {@code label} and opens the screen it starts. */
	static <T extends Activity> ActivityController<T> tap(Activity from, GridView grid, int label, Class<T> type) {
		int position = tiles(grid).indexOf(from.getString(label));
		View tile = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(tile, position, position);
		return TestApp.next(from, type);
	}

	/** Starts the app in advanced mode, the preference set beforehand, and shows the Settings tab. */
	static ActivityController<MainActivity> startAdvanced() {
		setBasicMode(false);
		ActivityController<MainActivity> main = TestApp.start();
		main.get().getActionBar().selectTab(main.get().getActionBar().getTabAt(1));
		TestApp.idle();
		return main;
	}

	static List<String> labels(Activity a, int... ids) {

		List<String> labels = new ArrayList<>();
		for (int id : ids)
			labels.add(a.getString(id));
		return labels;
	}

	private static Serializable typeOf(ActivityController<?> screen) {
		return screen.get().getIntent().getSerializableExtra("type");
	}

	@Test
	public void settingsTilesOpenTheirScreensInBasicAndAdvancedMode() {
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity main = controller.get();
		GridView grid = main.findViewById(R.id.settings_gridview);

		assertEquals(labels(main, R.string.basic_setup, R.string.wing_type, R.string.reversing, R.string.throttle_cut,
				R.string.expo, R.string.trainer_settings, R.string.transmitter_settings, R.string.about), tiles(grid));
		tap(main, grid, R.string.basic_setup, BasicSetupActivity.class);
		tap(main, grid, R.string.wing_type, WingtypeActivity.class);
		tap(main, grid, R.string.reversing, DXeBasicReversingActivity.class);
		tap(main, grid, R.string.throttle_cut, ThrCutActivity.class);
		tap(main, grid, R.string.expo, DXeBasicExpoActivity.class);
		tap(main, grid, R.string.trainer_settings, TrainerSettingsActivity.class);
		tap(main, grid, R.string.transmitter_settings, TransmitterSettingsActivity.class);
		tap(main, grid, R.string.about, AboutActivity.class);

		setBasicMode(false);
		((WingTypeInterface) TestApp.model()).setWingTailType(WingTypeInterface.WINGTYPE.ACRO_DUAL_AIL, WingTypeInterface.TAILTYPE.ACRO_NORMAL);
		controller.pause().resume();
		TestApp.idle();
		grid = main.findViewById(R.id.settings_gridview);
		assertEquals(labels(main, R.string.expo, R.string.dual_rate, R.string.differential, R.string.model_setup,
				R.string.transmitter_settings, R.string.about), tiles(grid));
		assertEquals(GraphableType.EXPO, typeOf(tap(main, grid, R.string.expo, GraphableSettingActivity.class)));
		assertEquals(GraphableType.DUAL_RATE, typeOf(tap(main, grid, R.string.dual_rate, GraphableSettingActivity.class)));
		assertEquals(GraphableType.DIFFERENTIAL, typeOf(tap(main, grid, R.string.differential, GraphableSettingActivity.class)));
		tap(main, grid, R.string.model_setup, ModelSetupActivity.class);

		((DXe_Model) TestApp.model()).setHeliMode(true);
		controller.pause().resume();
		TestApp.idle();
		assertEquals(labels(main, R.string.expo, R.string.dual_rate, R.string.throttle_curve, R.string.pitch_curve,
				R.string.model_setup, R.string.transmitter_settings, R.string.about), tiles(grid));
		assertEquals(CurveType.THR, typeOf(tap(main, grid, R.string.throttle_curve, ThrPitCurveActivity.class)));
		assertEquals(CurveType.PIT, typeOf(tap(main, grid, R.string.pitch_curve, ThrPitCurveActivity.class)));
	}
}
