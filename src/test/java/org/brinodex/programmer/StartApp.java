package org.brinodex.programmer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): launches the app from its launcher under
 * Robolectric, goes on to MainActivity and prints the texts its window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Activity main = TestApp.start().get();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		for (int i = 0; i < main.getActionBar().getTabCount(); i++)
			System.out.println("Tab: " + main.getActionBar().getTabAt(i).getText());
		print(main.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("Text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
