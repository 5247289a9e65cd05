package org.brinodex.programmer.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The shared ways into the screens, as the app offers them, and ways to use them. */
final class Screens {
	private Screens() {
	}

	/** The labels of the tiles of {@code grid}, in order. */
	static List<String> tiles(GridView grid) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(org.brinodex.programmertk.R.id.item_text)).getText().toString());
		return labels;
	}

	/** Taps the tile labelled {@code label} in the grid {@code gridId} of {@code screen}. */
	static void tapTile(Activity screen, int gridId, int label) {
		GridView grid = screen.findViewById(gridId);
		int position = tiles(grid).indexOf(screen.getString(label));
		assertTrue(screen.getString(label) + " offered", position >= 0);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		TestApp.idle();
	}

	/** Taps the tile labelled {@code label} in the grid {@code gridId} of {@code from} and opens the screen it starts. */
	static <T extends Activity> ActivityController<T> openTile(Activity from, int gridId, int label, Class<T> type) {
		tapTile(from, gridId, label);
		return TestApp.next(from, type);
	}

	/** Opens the Settings tab of MainActivity (the second tab in advanced mode). */
	static MainActivity settingsTab(ActivityController<MainActivity> main) {
		MainActivity activity = main.get();
		for (int i = 0; i < activity.getActionBar().getTabCount(); i++)
			if (activity.getString(org.brinodex.programmertk.R.string.settings).equals(activity.getActionBar().getTabAt(i).getText()))
				activity.getActionBar().getTabAt(i).select();
		TestApp.idle();
		return activity;
	}

	/** The cell at {@code index} (column by column) of a Dashboard page's grid. */
	static View dashboardCell(ViewPager pager, int page, int index) {
		TestApp.idle();
		return ((GridLayout) pager.getChildAt(page + 1).findViewById(R.id.dashboard_grid)).getChildAt(index);
	}

	/** Draws {@code view} once, as the screen would before the user touches it. */
	static <V extends View> V drawn(V view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view;
	}

	/** The first view under {@code root} showing {@code text}, or null. */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Selects {@code item} in an AdapterView (a spinner) and lets its listener run. */
	static void select(AdapterView<?> spinner, Object item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (item.equals(spinner.getAdapter().getItem(i))) {
				spinner.setSelection(i);
				TestApp.idle();
				return;
			}
		throw new AssertionError("no item " + item);
	}
}
