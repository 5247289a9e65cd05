package org.brinodex.programmer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

	/** Launches SplashActivity and returns the MainActivity it leads to, created and resumed. */
	public static ActivityController<MainActivity> start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("the launcher did not start MainActivity: " + next);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		ShadowLooper.idleMainLooper();
		return main;
	}
}
