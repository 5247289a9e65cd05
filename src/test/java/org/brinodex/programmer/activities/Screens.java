package org.brinodex.programmer.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.ModelCache;
import org.robolectric.android.controller.ActivityController;

/** Ways into the settings screens of issue 6, jobs 7 to 12, as the app offers them. */
final class Screens {
	private Screens() {
	}

	/** Advanced mode, as AboutActivity's mode switch leaves it: the preference and the flag. */
	static void advanced(boolean on) {
		AS3XManager.getSharedPreferences().edit().putBoolean("basicMode", !on).commit();
		AS3XManager.basicMode = !on;
	}

	/** Taps the tile labelled {@code label} in the grid {@code gridId} of {@code screen}. */
	static void tapTile(Activity screen, int gridId, int label) {
		GridView grid = screen.findViewById(gridId);
		String text = screen.getString(label);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (text.equals(((TextView) tile.findViewById(org.brinodex.programmertk.R.id.item_text)).getText().toString())) {
				grid.performItemClick(tile, i, i);
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError("no tile " + text);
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

	/** The saved file read anew, as a restart would: the current model's register bytes. */
	static byte[] reloaded() throws Exception {
		return new ModelCache("Models.data", TestApp.app()).getCurrentModel().getParameters().getFPRegs().getAsBytes();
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
