/*
 * Drives the Models tab of the main screen: adding a model, tapping a row to make it current, and
 * the long-press menu's copy, share, reset and delete. Results are checked against
 * TestApp.app().modelCache, the name banner and the started intents. modelsTab, modelList,
 * longPress, confirm and banner are the steps the tests chain, and each step ends with
 * TestApp.idle so queued work has run before the next check. A second test leaves the tab while a
 * connected receiver is read and expects no Basic setup screen.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmertk.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelsFragmentTest {
	/** FileProvider keeps its roots in a static cache, which outlives each test's own cache folder here. */
	@Before
	public void forgetFileProviderRoots() {
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/** Starts the app and opens its Models tab (the last one). */
	static ActivityController<MainActivity> modelsTab() {
		ActivityController<MainActivity> main = TestApp.start();
		// The index is computed as tab count minus one, because the number of tabs depends on the
		// mode.
		main.get().getActionBar().selectTab(main.get().getActionBar().getTabAt(main.get().getActionBar().getTabCount() - 1));
		TestApp.idle();
		return main;
	}

	/** The list the Models pager shows (rebuilt after each change). */
	static ListView modelList(MainActivity main) {
		// Scans the pager's children and takes the first ListView; callers fetch it again after
		// each change because the list is rebuilt.
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.models_pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof ListView)
				return (ListView) pager.getChildAt(i);
		throw new AssertionError("no model list");
	}

	/** Long-presses a row of the model list and picks an item of its menu (0 copy, 1 share, 2 reset, 3 delete). */
	static void longPress(MainActivity main, int row, int item) {
		// getChildAt counts laid-out rows, so the row matches the model position only while every
		// row is on screen, as it is with at most three models.
		modelList(main).getChildAt(row).performLongClick();
		TestApp.idle();
		// clickOnItem picks the long-press menu entry by its index.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		TestApp.idle();
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	static String banner(MainActivity main) {
		return ((TextView) main.findViewById(R.id.model_name_label)).getText().toString();
	}

	@Test
	public void addTapCopyShareResetAndDeleteModelsFromTheModelsTab() {
		MainActivity main = modelsTab().get();

		main.findViewById(R.id.add_model_button).performClick();
		TestApp.idle();
		assertEquals("New Model 1", TestApp.model().name);
		assertEquals(Model.ModelType.DXe, TestApp.model().type);
		// Adding a model also starts BasicSetupActivity for it.
		assertEquals(BasicSetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, modelList(main).getCount());

		// Marked connected, so the test can see that changing the model clears it.
		TestApp.app().spmFSKprotocol.receiverIsConnected = true;
		ListView list = modelList(main);
		// Tapping row 0 makes Model 1 current, shows the toast and sets receiverIsConnected back
		// to false.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		TestApp.idle();
		assertEquals(0, TestApp.app().modelCache.currentModelIndex);
		assertEquals("Model changed to Model 1", ShadowToast.getTextOfLatestToast());
		assertEquals("Model 1", banner(main));
		assertFalse(TestApp.app().spmFSKprotocol.receiverIsConnected);

		((DXe_Model) TestApp.model()).setChannelReversed(2, true);
		byte[] original = TestApp.regs();
		// Copying row 0 adds a third model named after the original plus "copy" and makes it
		// current.
		longPress(main, 0, 0);
		assertEquals("Model 1 copy", TestApp.model().name);
		assertEquals("Model 1 copy", banner(main));
		assertEquals(3, modelList(main).getCount());
		// The copy has its own model match ID (byte 0) and the original's settings.
		assertEquals(2, TestApp.regs()[0]);
		assertArrayEquals(Arrays.copyOfRange(original, 1, 1564), Arrays.copyOfRange(TestApp.regs(), 1, 1564));

		// Sharing row 2, the copy, sends ACTION_SEND inside a chooser, with a stream whose last
		// segment is the model name plus .srm.
		longPress(main, 2, 1);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Model 1 copy.srm", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

		// Reset works on the pressed row's model: defaults again (the current copy is kept), then
		// on the current model, its match ID kept.
		longPress(main, 0, 2);
		confirm();
		// The reset model in row 0 has 0 at this byte, while the current copy keeps the 1 it took
		// from the original after setChannelReversed(2, true).
		assertEquals(0, TestApp.app().modelCache.getModelAtIndex(0).getParameters().getFPRegs().getAsBytes()[2 + 105 + 8]);
		assertEquals(1, TestApp.regs()[2 + 105 + 8]);
		// Resetting row 2 acts on the current model: the byte clears, but its match ID 2 stays.
		longPress(main, 2, 2);
		confirm();
		assertEquals(0, TestApp.regs()[2 + 105 + 8]);
		assertEquals(2, TestApp.regs()[0]);

		// Deleting row 0 three times against three models still leaves one model, named Model 1,
		// which is current and shown in the banner.
		for (int left = 3; left > 0; left--) {
			longPress(main, 0, 3);
			confirm();
		}
		assertEquals(1, modelList(main).getCount());
		assertEquals("Model 1", TestApp.model().name);
		assertEquals("Model 1", banner(main));
	}

	@Test
	public void leavingTheModelsTabWhileTheConnectedReceiverIsReadOpensNoBasicSetup() {
		MainActivity main = modelsTab().get();
		// A receiver connected over a link that reads 58 bytes a message
		TestApp.app().spmFSKprotocol.setV2FSK(true);
		TestApp.app().spmFSKprotocol.receiverIsConnected = true;
		// Drops the starts recorded so far, so only a start caused by the add below counts.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.add_model_button).performClick();
		// Switches to Dashboard right after the add, before the queued work runs.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		// Six seconds of main-looper time run the delayed work, so a late BasicSetupActivity start
		// would be recorded.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertNull(shadowOf(main).getNextStartedActivity());
		// The model is still added and made current; only the Basic setup screen is left out.
		assertEquals("New Model 1", TestApp.model().name);
	}
}
