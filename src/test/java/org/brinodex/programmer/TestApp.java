package org.brinodex.programmer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.SplashActivity;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: permissions granted, the launcher (SplashActivity) shown, then
 * the MainActivity it starts.
 */
public final class TestApp {
	/** The permissions MainActivity asks for. */
	public static final String[] PERMISSIONS = {
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

	private TestApp() {
	}

	public static AS3XManager app() {
		return (AS3XManager) RuntimeEnvironment.getApplication();
	}

	public static Model model() {
		return app().modelCache.getCurrentModel();
	}

	/** The current model's register bytes, as the device would get them. */
	public static byte[] regs() {
		return model().getParameters().getFPRegs().getAsBytes().clone();
	}

	/** The saved Models.data read anew, as a restart would: the current model's register bytes. */
	public static byte[] reloadedRegs() throws Exception {
		return new ModelCache("Models.data", app()).getCurrentModel().getParameters().getFPRegs().getAsBytes();
	}

	/** The little-endian signed short at {@code i} in {@code b}. */
	public static int shortAt(byte[] b, int i) {
		return (short) ((b[i] & 0xff) | (b[i + 1] << 8));
	}

	/**
	 * Switches the app's mode as the About screen does: the preference, which a later start reads,
	 * and the flag, which this application read from it when it was created.
	 */
	public static void basicMode(boolean basic) {
		AS3XManager.getSharedPreferences().edit().putBoolean("basicMode", basic).commit();
		AS3XManager.basicMode = basic;
	}

	/**
	 * LocalBroadcastManager is a process-wide singleton, so it outlives each test's application:
	 * the receivers that earlier tests' applications registered are dropped.
	 */
	@SuppressWarnings("unchecked")
	private static void dropEarlierApplicationsReceivers() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app());
		Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(manager, "mReceivers");
		for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet()))
			for (Field outer : receiver.getClass().getDeclaredFields())
				if (outer.getName().equals("this$0") && ReflectionHelpers.getField(receiver, "this$0") != app())
					manager.unregisterReceiver(receiver);
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until {@code done} holds, failing after {@code ms} milliseconds. */
	public static void await(String what, BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			LockSupport.parkNanos(10000000);
		}
	}

	/** Opens the screen that {@code from} started last, which must be of class {@code type}. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		idle();
		return controller;
	}

	/** Launches SplashActivity and returns the MainActivity it leads to, created and resumed. */
	public static ActivityController<MainActivity> start() {
		dropEarlierApplicationsReceivers();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return next(splash, MainActivity.class);
	}
}
