/*
 * Robolectric check that starting the app ends on MainActivity with two action-bar tabs, Settings
 * then Models, and a model banner showing the first model's name above the DXe label.
 */
package org.brinodex.programmer;

import android.widget.TextView;

import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherLeadsToMainActivityWithTabsAndTheDefaultModelsBanner() {
		MainActivity main = TestApp.start().get();
		assertEquals(2, main.getActionBar().getTabCount());
		assertEquals(main.getString(R.string.settings), main.getActionBar().getTabAt(0).getText());
		assertEquals(main.getString(R.string.models), main.getActionBar().getTabAt(1).getText());
		assertEquals(main.getString(R.string.first_model), ((TextView) main.findViewById(R.id.model_name_label)).getText().toString());
		// The subtext is compared against a literal string, not a string resource.
		assertEquals("DXe", ((TextView) main.findViewById(R.id.model_subtext)).getText().toString());
	}
}
