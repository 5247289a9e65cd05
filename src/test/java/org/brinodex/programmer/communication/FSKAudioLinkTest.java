/*
 * Runs the app end to end against a simulated transmitter on the headphone jack. Each test starts
 * MainActivity through TestApp and builds an AudioJack over the app's register image. Counters on
 * the jack (badChecksums, noise, readErrors) and its regs array shape its replies before
 * AudioJack.plug is called. The tests then wait on the frames the jack has heard, using heard,
 * heardCount and findWrite to check what the app sent and in what order. Every wait is bounded by
 * 30 seconds, and the @After hook closes the jack and clears the shared ShadowAudioRecord source
 * so no audio carries into the next test.
 */
package org.brinodex.programmer.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.activities.DXeBasicReversingActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmertk.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The transmitter on the audio jack: Robolectric's audio shadows stand in for the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJack.Track.class)
public class FSKAudioLinkTest {
	/**
	 * Set by start(), so it stays null if a test fails before start() runs; unplug() checks for
	 * that.
	 */
	private AudioJack jack;

	/**
	 * The jack is built after the activity starts, so it is given the register image the app
	 * already holds.
	 */
	private MainActivity start() {
		MainActivity main = TestApp.start().get();
		jack = new AudioJack(TestApp.regs());
		return main;
	}

	@After
	public void unplug() {
		if (jack != null)
			jack.close();
		// The audio source is static Robolectric state, so it is cleared here or the next test
		// would hear this test's audio.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void plugInRaisesTheVolumeAndPlaysTheIdRequestUnplugRestoresTheVolumeAndStops() {
		MainActivity main = start();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// A known volume other than the maximum, so the restore after unplugging can be checked
		// against 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		// With the second argument 0 the app shows the no-microphone toast and does not start the
		// protocol; with 1 it raises the volume and starts sending.
		AudioJack.plug(1, 0);
		assertEquals(main.getString(R.string.no_microphone_error), ShadowToast.getTextOfLatestToast());
		assertFalse(TestApp.app().spmFSKprotocol.isRunning());

		AudioJack.plug(1, 1);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The first frame the app sends on plugging is the ID request with both parameter bytes
		// 0xFF, compared byte for byte below.
		TestApp.await("a frame", () -> jack.heardCount() > 0, 30000);
		STR_FSK_MESSAGE id = AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_ID_REQ, (byte) 0xFF, (byte) 0xFF);
		assertArrayEquals(id.getAsBytes(), jack.heard(0).getAsBytes());

		jack.close();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(jack.link.isAlive());
		assertFalse(TestApp.app().spmFSKprotocol.isRunning());
	}

	@Test
	public void theDevicesIdReplyIdentifiesItAndOneWithABadChecksumIsRejectedAndTheRequestSentAgain() {
		MainActivity main = start();
		// Only the first ID reply carries a bad checksum, so the app has to send the request a
		// second time before the next reply identifies the device.
		jack.badChecksums = 1;
		AudioJack.plug(1, 1);
		TestApp.await("identified", () -> main.getString(R.string.device_identified).equals(ShadowToast.getTextOfLatestToast()), 30000);
		STR_FSK_MESSAGE id = AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_ID_REQ, (byte) 0xFF, (byte) 0xFF);
		assertArrayEquals(id.getAsBytes(), jack.heard(0).getAsBytes());
		assertArrayEquals(id.getAsBytes(), jack.heard(1).getAsBytes());
		// identified by the second reply only: in step, the app goes on to read the identity
		TestApp.await("the request sent again", () -> jack.heardCount() > 2, 30000);
		assertEquals(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ, jack.heard(2).startByte);
	}

	@Test
	public void noiseWithABadSizeAheadOfTheIdReplyAndAFailedMicrophoneReadWhileItIsHeardLoseNothing() {
		MainActivity main = start();
		// Noise and the failed microphone read are injected before plugging; the final assert sees
		// both counters back at 0, which shows each was used up during the exchange.
		jack.noise = 32;
		jack.readErrors = 1;
		AudioJack.plug(1, 1);
		TestApp.await("identified", () -> main.getString(R.string.device_identified).equals(ShadowToast.getTextOfLatestToast()), 30000);
		TestApp.await("the identity read", () -> jack.heardCount() > 1, 30000);
		assertEquals(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ, jack.heard(1).startByte);
		assertEquals(0, jack.noise + jack.readErrors);
	}

	@Test
	public void pluggedInAgainAfterARejectedReplyTheLinkStartsOverWithTheIdRequest() {
		MainActivity main = start();
		// Every reply is rejected while this first plug lasts, so the app never gets past the ID
		// request.
		jack.badChecksums = Integer.MAX_VALUE;
		AudioJack.plug(1, 1);
		TestApp.await("a frame after the plug", () -> jack.heardCount() > 1, 30000);
		jack.close();
		// Recorded after closing, so heard(heard) is the first frame of the second plug, which
		// must be a fresh ID request.
		int heard = jack.heardCount();
		jack.badChecksums = 0;
		AudioJack.plug(1, 1);
		TestApp.await("identified", () -> main.getString(R.string.device_identified).equals(ShadowToast.getTextOfLatestToast()), 30000);
		assertEquals(STR_FSK_MESSAGE.START_BYTE_ID_REQ, jack.heard(heard).startByte);
	}

	@Test
	public void outOfStepTheTransmittersRegistersAreReadOverTheJackIntoAMainScreenOpenedAgain() {
		// Back, then the launcher again while the process lives
		TestApp.start().pause().stop().destroy();
		MainActivity main = start();
		// The same array object as jack.regs, so the final comparison sees whatever has been
		// written into it.
		byte[] device = jack.regs;
		// Adds 131 to 134 to registers 130 to 133; none of these is a multiple of 256, so each
		// byte ends up different from the app's copy and the link starts out of step.
		for (int i = 130; i < 134; i++)
			device[i] = (byte) (device[i] + 1 + i);
		AudioJack.plug(1, 1);
		TestApp.await("the sync dialog", () -> main.getFragmentManager().findFragmentByTag("DataSyncFragmentDialog") != null, 30000);
		AlertDialog choice = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("DataSyncFragmentDialog")).getDialog();
		// The positive button reads the device's bytes into the app, which the next asserts check
		// against device.
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		TestApp.await("the sync", () -> !ShadowDialog.getLatestDialog().isShowing(), 30000);
		assertArrayEquals(device, TestApp.regs());

		// a live edit: reversing channel 2 on the Reversing screen goes to the device, then flash is saved
		GridView grid = (GridView) main.findViewById(R.id.settings_gridview);
		// Finds the Reversing tile by its label text, because its position in the grid is not
		// fixed.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.item_text)).getText().equals(main.getString(R.string.reversing)))
				grid.performItemClick(grid.getChildAt(i), i, i);
		Activity reversing = TestApp.next(main, DXeBasicReversingActivity.class).get();
		byte[] before = TestApp.regs();
		((ListView) reversing.findViewById(R.id.port_listview)).getChildAt(1).findViewById(R.id.itemSwitch).performClick();
		byte[] after = TestApp.regs();
		int at = 0;
		// Scans to the first index where the snapshots taken around the switch click differ; the
		// assert after it requires that such an index exists.
		while (at < after.length && after[at] == before[at])
			at++;
		assertTrue(at < after.length);
		// The sync's progress dialog closes once the last read is sent, before the app writes the
		// bytes just read back (its image of the device predates the read): an edit made meanwhile
		// shares that RAM write, so the write is found by the edit's address and value.
		int edit = at;
		// Waits for a RAM write of the edited value at that address and for at least one frame
		// after it, because the next line reads that following frame as the flash save.
		TestApp.await("the live edit and a flash save", () -> jack.findWrite(edit, after[edit]) >= 0 && jack.heardCount() > jack.findWrite(edit, after[edit]) + 1, 30000);
		assertEquals(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE, jack.heard(jack.findWrite(at, after[at]) + 1).startByte);
		assertArrayEquals(after, device);
	}
}
