/*
 * Tests how the main screen imports .srm files and how a model is shared as one. srm writes a JSON
 * file with name, deviceProductCode, the registers in hexadecimal under rawData key 0, and an
 * optional Base64 PNG. That file reaches MainActivity as a VIEW intent, by file or FileProvider
 * content URI, either at start or through view while it runs. Imports are compared through
 * settings, which leaves out byte 0. Sharing is checked through the chooser's SEND intent and the
 * Beam callback that ShadowBeamNfcAdapter keeps, and the shared URI must import back to the same
 * bytes.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmertk.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Import (VIEW intents with .srm files) and share of models. */
@RunWith(RobolectricTestRunner.class)
public class SrmFileTest {
	/** FileProvider keeps its roots in a static cache, which outlives each test's own cache folder here. */
	@Before
	public void forgetFileProviderRoots() {
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * Seeds with the size, so two calls with the same size give the same bytes; the second import
	 * below flips a byte to tell its file apart.
	 */
	static byte[] randomRegs(int size) {
		byte[] regs = new byte[size];
		new Random(size).nextBytes(regs);
		return regs;
	}

	/** Writes an .srm file as another app would send it; a 20x10 picture when {@code image}. */
	static File srm(String name, String productCode, byte[] regs, boolean image) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		json.addProperty("deviceProductCode", productCode);
		JsonObject rawData = new JsonObject();
		// Guava's base16 writes two uppercase hexadecimal characters per byte, 3128 characters for
		// 1564 bytes.
		rawData.addProperty("0", BaseEncoding.base16().encode(regs));
		json.add("rawData", rawData);
		if (image) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A blank 20 by 10 ARGB picture as PNG at quality 100, whose size the import's banner
			// is checked against.
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			json.addProperty("image", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
		}
		// The file lands in the app's cache folder, which is where contentUri makes its
		// FileProvider URIs from.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".srm");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes());
		}
		return file;
	}

	static Uri contentUri(File file) {
		return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "org.brinodex.programmertk.fileprovider", file);
	}

	/** The running (singleTask) MainActivity gets a VIEW intent: paused, new intent, resumed. */
	static void view(ActivityController<MainActivity> main, Uri uri) {
		main.pause().newIntent(new Intent(Intent.ACTION_VIEW, uri)).resume();
		TestApp.idle();
	}

	/** The register bytes but the model match ID (byte 0), which the app gives each new model. */
	static byte[] settings(byte[] regs) {
		// For 1564 bytes this gives the 1563 bytes from index 1 to 1563.
		return Arrays.copyOfRange(regs, 1, regs.length);
	}

	@Test
	public void aDxeSrmFileByFileOrContentUriBecomesTheCurrentModelWithItsBytesAndPicture() throws IOException {
		byte[] regs = randomRegs(1564);
		File glider = srm("Glider", "0xef", regs, true);
		// Granted by hand because this start builds the activity with its own VIEW intent instead
		// of going through TestApp.start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestApp.PERMISSIONS);
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(glider))).setup();
		TestApp.idle();
		MainActivity main = controller.get();
		assertEquals(2, TestApp.app().modelCache.getModelCount());
		assertEquals("Glider", TestApp.model().name);
		assertArrayEquals(settings(regs), settings(TestApp.regs()));
		assertEquals("Glider", ((TextView) main.findViewById(R.id.model_name_label)).getText().toString());
		// The banner shows the imported PNG itself, checked by its 20 by 10 size.
		Bitmap banner = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.picture_image_reference)).getDrawable()).getBitmap();
		assertEquals(20, banner.getWidth());
		assertEquals(10, banner.getHeight());

		// Back, then a file opened by VIEW while the process lives: a new main screen takes it.
		controller.pause().stop().destroy();
		byte[] other = randomRegs(1564);
		// Random(1564) would repeat Glider's bytes; XOR with 0x55 changes byte 100, so the check
		// can't pass on the old data.
		other[100] ^= 0x55;
		// Uses the product code in upper case, a content URI and no picture.
		Intent racer = new Intent(Intent.ACTION_VIEW, contentUri(srm("Racer", "0xEF", other, false)));
		Robolectric.buildActivity(MainActivity.class, racer).setup();
		TestApp.idle();
		assertEquals(3, TestApp.app().modelCache.getModelCount());
		assertEquals("Racer", TestApp.model().name);
		assertArrayEquals(settings(other), settings(TestApp.regs()));
		// A file without an image property gives the model no bitmap.
		assertEquals(null, TestApp.app().modelCache.getModelBitmap(TestApp.model()));
	}

	@Test
	public void anSrmOfAnotherProductOrOfTheWrongLengthShowsItsToastAndAddsNothing() throws IOException {
		ActivityController<MainActivity> main = TestApp.start();
		// A 1856-byte file with product code 0xd9 is refused with not_dxe_model.
		view(main, contentUri(srm("AR636 model", "0xd9", randomRegs(1856), false)));
		assertEquals(main.get().getString(R.string.not_dxe_model), ShadowToast.getTextOfLatestToast());
		// 1563 bytes, one short of 1564, gives error_in_srm.
		view(main, Uri.fromFile(srm("Short", "0xef", randomRegs(1563), false)));
		assertEquals(main.get().getString(R.string.error_in_srm), ShadowToast.getTextOfLatestToast());
		// Clears the toast record, so the same text seen next can only come from the third file.
		ShadowToast.reset();
		// The right length with an unknown product code also gives error_in_srm.
		view(main, Uri.fromFile(srm("Unknown", "0x12", randomRegs(1564), false)));
		assertEquals(main.get().getString(R.string.error_in_srm), ShadowToast.getTextOfLatestToast());
		// None of the three files added a model; the default is still current.
		assertEquals(1, TestApp.app().modelCache.getModelCount());
		assertEquals(main.get().getString(R.string.first_model), TestApp.model().name);
	}

	/** Android 15 dropped Beam: its NfcAdapter takes the callback and forgets it. This one keeps it, as older ones did. */
	@Implements(NfcAdapter.class)
	public static class ShadowBeamNfcAdapter extends ShadowNfcAdapter {
		/**
		 * Static, so the test reads the callback without the adapter instance; each registration
		 * overwrites it.
		 */
		static NfcAdapter.CreateBeamUrisCallback beamCallback;

		@Implementation
		protected void setBeamPushUrisCallback(NfcAdapter.CreateBeamUrisCallback callback, Activity activity) {
			beamCallback = callback;
		}
	}

	@Test
	@Config(shadows = ShadowBeamNfcAdapter.class)
	public void sharingWritesTheSrmAndSendsItsFileProviderUriWhichImportsToTheSameBytes() throws IOException {
		// Gives the device the NFC feature so the Beam callback takes part in sharing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		TestApp.basicMode(false);
		ActivityController<MainActivity> main = TestApp.start();
		byte[] regs = randomRegs(1564);
		// Random registers, so the re-import at the end is compared against a known pattern.
		TestApp.model().getParameters().getFPRegs().setAsBytes(regs.clone());
		main.get().getActionBar().selectTab(main.get().getActionBar().getTabAt(1));
		TestApp.idle();

		ModelSetupActivity setup = Screens.openTile(main.get(), R.id.settings_gridview, R.string.model_setup, ModelSetupActivity.class).get();
		shadowOf(setup).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(setup).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/srm", send.getType());
		// The receiving app can read the content URI only through this grant.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing writes the model to the cache folder as its name plus .srm and sends that file's
		// content URI.
		File file = new File(setup.getCacheDir(), "Model 1.srm");
		assertTrue(file.exists());
		assertEquals(contentUri(file), shared);
		// Beam offers the same URI through the callback the shadow kept.
		assertEquals(shared, ShadowBeamNfcAdapter.beamCallback.createBeamUris(null)[0]);

		setup.finish();
		// Viewing the shared URI imports a second model, again named Model 1, with the same
		// settings bytes.
		view(main, shared);
		assertEquals(2, TestApp.app().modelCache.getModelCount());
		assertEquals("Model 1", TestApp.model().name);
		assertArrayEquals(settings(regs), settings(TestApp.regs()));
	}
}
