/*
 * Adds a model from the models tab and drives BasicSetupActivity for it: a name with spaces around
 * it, a photo from the camera, a clear, and three gallery picks. The picks come in as a file link,
 * a media link whose row has no path column, and a media link whose row has one. It then sets the
 * compat and heli switches, destroys the activity and checks the model, its cached bitmap, and the
 * main screen and model list. MediaProvider serves the media links from static fields, so the test
 * sets path and column before each pick, and the provider reads them when the activity queries it.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmertk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasicSetupActivityTest {
	/** The gallery's side: the media store row of a picked picture, with its file path, and the picture. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * File that both query and openFile report; it must be set before a media link is picked,
		 * since new File(null) throws.
		 */
		static String path;
		/**
		 * Name of the cursor's only column; with DATA the row carries the file path, and with
		 * DISPLAY_NAME the activity finds no path column.
		 */
		static String column = MediaStore.Images.Media.DATA;
		/**
		 * Last cursor handed out, kept so the test can check the activity closed it.
		 */
		static Cursor cursor;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Ignores the uri, projection and selection and answers one row with one column
			// holding path.
			MatrixCursor cursor = new MatrixCursor(new String[] { column });
			cursor.addRow(new Object[] { path });
			return MediaProvider.cursor = cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens path read-only whatever the uri, so the picture bytes always come from the
			// file last saved by the test.
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	static Bitmap picture(int color) {
		// A 40 x 30 ARGB_8888 picture in one color, so any pixel such as (5, 5) shows that color
		// after scaling.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		return picture;
	}

	/** Taps the photo and picks item {@code item} of its menu (0 camera, 1 gallery, 2 clear). */
	static void photoMenu(BasicSetupActivity basic, int item) {
		// The photo tap opens a list dialog whose item is clicked through the Robolectric shadow
		// of the latest dialog.
		basic.findViewById(R.id.model_photo).performClick();
		TestApp.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		TestApp.idle();
	}

	/** Writes a picture of {@code color} as a PNG file, as a gallery holds it. */
	static File saved(BasicSetupActivity basic, String name, int color) throws IOException {
		// Written in the activity's cache directory as a lossless PNG, so colors read back
		// exactly.
		File file = new File(basic.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Picks {@code picked} from the gallery. */
	static void pick(BasicSetupActivity basic, Uri picked) {
		photoMenu(basic, 1);
		// Takes the intent the activity started for a result; the test then answers that same
		// intent.
		Intent gallery = shadowOf(basic).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// Delivers RESULT_OK with the picked link as the data uri, as the gallery would.
		shadowOf(basic).receiveResult(gallery, BasicSetupActivity.RESULT_OK, new Intent().setData(picked));
	}

	static Bitmap shown(ImageView view) {
		// Assumes the view holds a BitmapDrawable, so it is not used after a clear, which shows
		// the default icon resource.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void basicSetupRenamesTakesOrPicksOrClearsThePhotoAndSetsOutputsAndHeliMode() throws IOException {
		TestApp.basicMode(false);
		ActivityController<MainActivity> main = ModelsFragmentTest.modelsTab();
		main.get().findViewById(R.id.add_model_button).performClick();
		ActivityController<BasicSetupActivity> controller = TestApp.next(main.get(), BasicSetupActivity.class);
		BasicSetupActivity basic = controller.get();
		ImageView photo = (ImageView) basic.findViewById(R.id.model_photo);
		((EditText) basic.findViewById(R.id.model_name)).setText("  Trainer ");

		photoMenu(basic, 0);
		Intent camera = shadowOf(basic).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers with the picture in its "data" extra.
		shadowOf(basic).receiveResult(camera, BasicSetupActivity.RESULT_OK, new Intent().putExtra("data", picture(Color.RED)));
		// The picture is 40 pixels wide but shows 230 wide, so the activity scales it before
		// display.
		assertEquals(230, shown(photo).getWidth());
		assertEquals(Color.RED, TestApp.app().modelCache.getModelBitmap(TestApp.model()).getPixel(5, 5));

		// Item 2 clears: the view falls back to default_model_icon and the model cache holds no
		// bitmap for the model.
		photoMenu(basic, 2);
		assertEquals(R.drawable.default_model_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertNull(TestApp.app().modelCache.getModelBitmap(TestApp.model()));

		// A plain file link has no media store row, and this row has no path column: each picture
		// is read through its link.
		pick(basic, Uri.fromFile(saved(basic, "blue.png", Color.BLUE)));
		assertEquals(Color.BLUE, shown(photo).getPixel(5, 5));
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Uri media = Uri.parse("content://media/external/images/media/7");
		MediaProvider.path = saved(basic, "yellow.png", Color.YELLOW).getPath();
		MediaProvider.column = MediaStore.Images.Media.DISPLAY_NAME;
		pick(basic, media);
		assertEquals(Color.YELLOW, shown(photo).getPixel(5, 5));
		// The activity must close the cursor from its query even when the path column is missing.
		assertTrue(MediaProvider.cursor.isClosed());

		MediaProvider.path = saved(basic, "picked.png", Color.GREEN).getPath();
		// With DATA back, the row carries the saved file's path.
		MediaProvider.column = MediaStore.Images.Media.DATA;
		pick(basic, media);
		assertEquals(Color.GREEN, shown(photo).getPixel(5, 5));

		Switch compat = (Switch) basic.findViewById(R.id.dxe_compat_switch);
		Switch heli = (Switch) basic.findViewById(R.id.dxe_heli_switch);
		// The heli panel is shown and the compat switch starts checked; the compat switch is
		// turned off before the heli switch is tried.
		assertTrue(basic.findViewById(R.id.heli_mode_root).isShown());
		assertTrue(compat.isChecked());
		compat.performClick();
		heli.performClick();
		assertTrue(((DXe_Model) TestApp.model()).getHeliMode());
		heli.performClick();
		assertFalse(((DXe_Model) TestApp.model()).getHeliMode());
		// Three heli clicks leave heli mode on, which is checked after destroy.
		heli.performClick();
		// Destroying the activity is what the assertions below rely on for the model's stored
		// values.
		controller.pause().stop().destroy();

		// The name typed as "  Trainer " is stored trimmed.
		assertEquals("Trainer", TestApp.model().name);
		assertEquals(0, TestApp.regs()[1]);
		assertEquals(7, TestApp.model().getNumOutputs());
		assertTrue(((DXe_Model) TestApp.model()).getHeliMode());

		// Resuming main makes it show the new name and the green photo, and row 1 of the models
		// list shows the same.
		main.pause().resume();
		TestApp.idle();
		assertEquals("Trainer", ((TextView) main.get().findViewById(R.id.model_name_label)).getText().toString());
		assertEquals(Color.GREEN, shown((ImageView) main.get().findViewById(R.id.picture_image_reference)).getPixel(5, 5));
		ListView list = ModelsFragmentTest.modelList(main.get());
		assertEquals("Trainer", ((TextView) list.getChildAt(1).findViewById(R.id.item_text)).getText().toString());
		assertEquals(Color.GREEN, shown((ImageView) list.getChildAt(1).findViewById(R.id.item_image)).getPixel(5, 5));
	}
}
