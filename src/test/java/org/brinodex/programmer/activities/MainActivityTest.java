package org.brinodex.programmer.activities;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Taps the Settings tab's tile labelled {@code label} and opens the screen it starts. */
	static <T extends Activity> T openTile(MainActivity main, int label, Class<T> type) {
		GridView grid = (GridView) main.findViewById(R.id.settings_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (main.getString(label).equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString())) {
				grid.performItemClick(tile, i, i);
				return TestApp.next(main, type).get();
			}
		}
		throw new AssertionError("no tile " + main.getString(label));
	}

	@Test
	public void aFirstRunInAdvancedModeShowsTheDashboardTabFirstAndTheDefaultModel() {
		// The mode the app read from its stored "basicMode" when it started.
		AS3XManager.basicMode = false;
		MainActivity main = TestApp.start().get();
		assertEquals(3, main.getActionBar().getTabCount());
		assertEquals(main.getString(R.string.dashboard), main.getActionBar().getTabAt(0).getText());
		assertEquals(main.getString(R.string.settings), main.getActionBar().getTabAt(1).getText());
		assertEquals(main.getString(R.string.models), main.getActionBar().getTabAt(2).getText());
		assertTrue(main.getFileStreamPath("Models.data").exists());
		assertEquals(1, TestApp.app().modelCache.getModelCount());
		assertEquals(main.getString(R.string.first_model), ((TextView) main.findViewById(R.id.model_name_label)).getText().toString());
		ImageView photo = (ImageView) main.findViewById(R.id.picture_image_reference);
		assertEquals(R.drawable.default_model_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}
}
