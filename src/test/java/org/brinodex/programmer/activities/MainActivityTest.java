/*
 * Robolectric tests of how the main screen starts and stops: the tabs and default model of a first
 * run, saving the model library to Models.data and reloading it on a fresh start, the route to
 * CacheErrorActivity when that file can't be read, and the Bluetooth enable prompt. Each test
 * starts the app through TestApp.start and reads the library back from TestApp.app().modelCache.
 * Setting modelCache to null stands for a new process, so the next start has to load from the
 * file.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void aFirstRunInAdvancedModeShowsTheDashboardTabFirstAndTheDefaultModel() {
		// Advanced mode, as a previous run left it stored.
		TestApp.basicMode(false);
		MainActivity main = TestApp.start().get();
		// Advanced mode gives three tabs with Dashboard first and Models last;
		// ModelsFragmentTest.modelsTab opens Models by picking the last tab.
		assertEquals(3, main.getActionBar().getTabCount());
		assertEquals(main.getString(R.string.dashboard), main.getActionBar().getTabAt(0).getText());
		assertEquals(main.getString(R.string.settings), main.getActionBar().getTabAt(1).getText());
		assertEquals(main.getString(R.string.models), main.getActionBar().getTabAt(2).getText());
		// The first run already leaves Models.data on disk, and the library holds one model named
		// first_model.
		assertTrue(main.getFileStreamPath("Models.data").exists());
		assertEquals(1, TestApp.app().modelCache.getModelCount());
		assertEquals(main.getString(R.string.first_model), ((TextView) main.findViewById(R.id.model_name_label)).getText().toString());
		ImageView photo = (ImageView) main.findViewById(R.id.picture_image_reference);
		assertEquals(R.drawable.default_model_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingSavesModelsAndCurrentIndexAndANewStartRestoresThemByteForByte() {
		ActivityController<MainActivity> main = ModelsFragmentTest.modelsTab();
		main.get().findViewById(R.id.add_model_button).performClick();
		TestApp.idle();
		// Uses a fixed seed, so every run checks the same 1564 bytes; the clone keeps regs
		// unchanged for the final comparison.
		byte[] regs = new byte[1564];
		new Random(6).nextBytes(regs);
		TestApp.model().getParameters().getFPRegs().setAsBytes(regs.clone());
		// Pausing is what writes the library; stop and destroy then end the activity as leaving it
		// would.
		main.pause().stop().destroy();

		// A new start of the app, in a new process: no model library in memory.
		TestApp.app().modelCache = null;
		// With modelCache null this start must read Models.data, so the count, current index 1 and
		// bytes can only match if the pause wrote them.
		MainActivity again = TestApp.start().get();
		assertEquals(2, TestApp.app().modelCache.getModelCount());
		assertEquals(1, TestApp.app().modelCache.currentModelIndex);
		assertEquals("New Model 1", ((TextView) again.findViewById(R.id.model_name_label)).getText().toString());
		assertArrayEquals(regs, TestApp.regs());
	}

	@Test
	public void aFirstRunThatEndedBeforeAnySaveStartsAgainWithTheDefaultModel() {
		// This start is never paused, so nothing in the test saves the library before modelCache
		// is dropped.
		TestApp.start();
		// The process ends before a pause saved the model library; a new start in a new process.
		TestApp.app().modelCache = null;
		MainActivity again = TestApp.start().get();
		// Unlike an unreadable file, which finishes toward CacheErrorActivity, this restart stays
		// up with the default model.
		assertFalse(again.isFinishing());
		assertEquals(1, TestApp.app().modelCache.getModelCount());
		assertEquals(again.getString(R.string.first_model), ((TextView) again.findViewById(R.id.model_name_label)).getText().toString());
	}

	/**
	 * Replaces the app's Models.data (mode 0, private) with text, which the next start reads
	 * instead of a saved library.
	 */
	static void writeModelsData(String text) throws IOException {
		try (FileOutputStream out = TestApp.app().openFileOutput("Models.data", 0)) {
			out.write(text.getBytes());
		}
	}

	/** Starts the app, which must leave for CacheErrorActivity, and opens it. */
	static CacheErrorActivity cacheError() {
		ActivityController<MainActivity> main = TestApp.start();
		// MainActivity finishes itself on a bad file; TestApp.next opens the activity it started
		// and checks the cache_error dialog title.
		assertTrue(main.get().isFinishing());
		CacheErrorActivity error = TestApp.next(main.get(), CacheErrorActivity.class).get();
		assertEquals(error.getString(R.string.cache_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		return error;
	}

	/**
	 * Runs the queued work after the click, so the button's effects show before the next
	 * assertion.
	 */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestApp.idle();
	}

	@Test
	public void anUnreadableModelsDataOpensTheCacheErrorScreenWhoseExitClosesAndWhoseResetStartsAfresh() throws IOException {
		// The models field here is not one the app can read as a model list, so each start below
		// ends on the cache error screen.
		writeModelsData("{\"models\": \"bm90IGEgbW9kZWwgbGlzdA==\", \"modelMatchMap\": \"\"}");
		CacheErrorActivity error = cacheError();
		// The negative button only closes: the screen finishes and the file stays, so the second
		// start fails the same way.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(error.isFinishing());
		assertTrue(TestApp.app().getFileStreamPath("Models.data").exists());

		error = cacheError();
		// The positive button deletes Models.data and goes on to SplashActivity.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(TestApp.app().getFileStreamPath("Models.data").exists());
		Activity splash = TestApp.next(error, SplashActivity.class).get();
		// Three seconds of main-looper time let the splash screen's delayed work start
		// MainActivity.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		MainActivity fresh = TestApp.next(splash, MainActivity.class).get();
		assertEquals(1, TestApp.app().modelCache.getModelCount());
		assertEquals(fresh.getString(R.string.first_model), ((TextView) fresh.findViewById(R.id.model_name_label)).getText().toString());
	}

	@Test
	public void aDeclinedBluetoothPromptIsNotShownAgainOnResume() {
		ActivityController<MainActivity> main = TestApp.start();
		Intent prompt = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
		// Declining is sent back to the activity as RESULT_CANCELED with no data.
		shadowOf(main.get()).receiveResult(prompt, Activity.RESULT_CANCELED, null);
		// After this, any recorded start can only come from the resume below.
		shadowOf(main.get()).clearNextStartedActivities();
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
	}
}
