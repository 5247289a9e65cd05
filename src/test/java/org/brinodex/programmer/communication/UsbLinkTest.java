/*
 * Exercises the FTDI USB link and the FSK protocol from app start, with a UsbTransmitter playing a
 * DXe on the far end of a Robolectric D2xxManager cable. startWithTransmitter attaches the cable
 * before launching MainActivity, lets each test adjust the transmitter's registers, system bytes,
 * product, versions or silent start bytes, and only then starts it answering. Tests drive the UI
 * through the dialog, click, open, back and tapFirstModel helpers, wait with await for frames or
 * UI state, and inspect the frames the app sent through indexOf, frames and addresses. unplug
 * stops the protocol, waits for the cable to close, stops the transmitter, detaches the cable and
 * resets the static BLE state so that each test starts clean.
 */
package org.brinodex.programmer.communication;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.AboutActivity;
import org.brinodex.programmer.activities.DXeBasicReversingActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.TransmitterSettingsActivity;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.DXe_System;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.brinodex.programmer.TestApp.app;
import static org.brinodex.programmer.TestApp.idle;
import static org.brinodex.programmer.TestApp.model;
import static org.brinodex.programmer.TestApp.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FTDI USB cable and the FSK protocol, from the app's start, with a DXe played on the far end
 * of the cable.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
	/**
	 * Timeout in milliseconds used by every await in this class.
	 */
	private static final long WAIT = 15000;

	private ActivityController<MainActivity> main;
	private FT_Device device;
	private UsbTransmitter tx;

	@After
	public void unplug() throws Exception {
		// Stopping the protocol ends the link thread, and that thread closes the cable, so the
		// loop below polls isOpen for up to 3 seconds in 10 ms steps before the transmitter is
		// stopped.
		app().stopFSKprotocol();
		// the link closes the cable when its thread ends
		long end = System.currentTimeMillis() + 3000;
		while (device != null && device.isOpen() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		if (tx != null)
			tx.stop();
		D2xxManager.detach();
		// mConnectionState is static and outlives the test, so a BLE test would otherwise leave a
		// connected state behind for the next test.
		BLECommunication.mConnectionState = BLECommunication.STATE_DISCONNECTED;
	}

	/** Starts the app with the cable attached and a DXe, set up by {@code setUp}, on its far end. */
	private void startWithTransmitter(Consumer<UsbTransmitter> setUp) {
		// Attached before the app starts so that MainActivity finds and opens the cable at launch.
		device = D2xxManager.attach();
		main = TestApp.start();
		tx = new UsbTransmitter(device, TestApp.regs());
		// setUp runs before start(), so every change it makes is already in place when the
		// transmitter answers its first frame.
		setUp.accept(tx);
		tx.start();
	}

	/** Waits until an in-step transmitter's identity, serial and registers 368–552 are read. */
	private void awaitInStep() throws InterruptedException {
		// Both the read at address 542 and the serial prefix must be seen, because the identity,
		// serial and register reads finish at different times.
		await("identity, serial and registers read", () -> tx.addresses(0x0E).contains(542)
				&& model().getSerialText().startsWith("DXE0123456789"), WAIT);
	}

	private static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Runs the main looper so the receivers have handled the broadcast before the caller
		// asserts on toasts or device state.
		idle();
	}

	private String text(int id) {
		return app().getString(id);
	}

	/** The shown dialog whose message is {@code message}, or null. */
	private static Dialog dialog(String message) {
		// Matches on the standard message view, so dialogs without one are skipped; the first
		// match wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView view = d.findViewById(android.R.id.message);
			if (view != null && message.contentEquals(view.getText()))
				return d;
		}
		return null;
	}

	private static void click(Dialog d, int which) {
		// The app shows both framework and support-library alert dialogs, and the button has to be
		// fetched through the matching class.
		View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((android.support.v7.app.AlertDialog) d).getButton(which);
		button.performClick();
		idle();
	}

	private static ProgressDialog syncProgress() {
		ProgressDialog found = null;
		// Indeterminate progress dialogs, such as the locating and reading spinners, are skipped;
		// the last determinate one shown is returned, or null if there is none.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && !((ProgressDialog) d).isIndeterminate())
				found = (ProgressDialog) d;
		return found;
	}

	/** Taps the settings tile {@code label} and opens its screen, MainActivity going to the back. */
	private <T extends Activity> ActivityController<T> open(int label, Class<T> type) {
		GridView grid = main.get().findViewById(R.id.settings_gridview);
		// Tiles are built through the adapter rather than taken from the grid's children, so the
		// search does not depend on the grid having been laid out.
		for (int i = 0; i < grid.getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (text(label).contentEquals(((TextView) tile.findViewById(R.id.item_text)).getText())) {
				grid.performItemClick(tile, i, i);
				// MainActivity is paused before the next activity is created and stopped after it,
				// the order Android follows, because tests check what the link does while
				// MainActivity is in the back.
				main.pause();
				ActivityController<T> screen = TestApp.next(main.get(), type);
				main.stop();
				return screen;
			}
		}
		throw new AssertionError("no tile " + text(label));
	}

	/** Goes back from {@code screen} to MainActivity. */
	private void back(ActivityController<?> screen) {
		// Mirrors the Android back order: pause the top screen, restart and resume MainActivity,
		// then stop and destroy the screen once the looper has run.
		screen.pause();
		main.restart().resume();
		idle();
		screen.stop().destroy();
	}

	/** On the Reversing screen, flips channel 2's switch and goes back. */
	private void reverseChannel2() {
		ActivityController<DXeBasicReversingActivity> reversing = open(R.string.reversing, DXeBasicReversingActivity.class);
		ListView rows = reversing.get().findViewById(R.id.port_listview);
		// Row 1 of the list is channel 2; its switch writes the reversal straight into the app's
		// register image.
		rows.getChildAt(1).findViewById(R.id.itemSwitch).performClick();
		idle();
		back(reversing);
	}

	@Test
	public void mainActivityOpensTheCableAndItsDetachStopsTheLinkAndAMainScreenOpenedAgainOpensItAnew() throws Exception {
		device = D2xxManager.attach();
		main = TestApp.start();

		assertTrue(device.isOpen());
		// The cable is expected at 115200 baud, 8 data bits, 1 stop bit, no parity and no flow
		// control.
		assertEquals(115200, device.getBaudRate());
		assertEquals(D2xxManager.FT_DATA_BITS_8, device.getDataBits());
		assertEquals(D2xxManager.FT_STOP_BITS_1, device.getStopBits());
		assertEquals(D2xxManager.FT_PARITY_NONE, device.getParity());
		assertEquals(D2xxManager.FT_FLOW_NONE, device.getFlowControl());
		assertEquals("USB Device Opened. Latency: 16 ms.", ShadowToast.getTextOfLatestToast());

		// A headset with a microphone plugged in during a USB session only raises a toast; the
		// audio link is not started.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		assertEquals(text(R.string.usb_detected_no_audio), ShadowToast.getTextOfLatestToast());

		// USBCommunication still runs on the cable: the discovery frame gets its acknowledgement
		tx = new UsbTransmitter(device, TestApp.regs()).start();
		await("discovery ack", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_CABLE_ACK, 0) >= 0, WAIT);

		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertEquals("USB Device Closed.", ShadowToast.getTextOfLatestToast());
		assertFalse(app().spmFSKprotocol.isRunning());
		assertFalse(device.isOpen());

		// leaving the app after a USB session, then the launcher again while the process lives: the
		// new main screen opens a cable plugged in and gets the link's messages
		main.pause().stop().destroy();
		tx.stop();
		main = TestApp.start();
		device = D2xxManager.attach();
		// The permission-granted broadcast is what makes the new MainActivity open a cable
		// attached after it started.
		broadcast(new Intent("com.ftdi.j2xx").putExtra("permission", true));
		assertTrue(device.isOpen());
		tx = new UsbTransmitter(device, TestApp.regs());
		// Changing one register makes the device differ from the app's image, so the link finds it
		// out of step and the sync dialog appears.
		tx.regs[1000] = 0x33;
		tx.start();
		await("sync dialog", () -> main.get().getFragmentManager().findFragmentByTag("DataSyncFragmentDialog") != null, WAIT);
	}

	@Test
	public void theDeviceIsIdentifiedAndAnotherProductOpensTheUnsupportedProductDialog() throws Exception {
		startWithTransmitter(t -> t.productId = (byte) 0xD9);	// an AR636

		await("unsupported product dialog", () -> dialog(text(R.string.unsupported_product_message)) != null, WAIT);
		List<STR_FSK_MESSAGE> frames = tx.frames();
		assertEquals(STR_FSK_MESSAGE.START_BYTE_CABLE_ACK, frames.get(0).startByte);
		// A cable acknowledgement carries no payload.
		assertEquals(0, frames.get(0).packetSize);
		assertEquals(STR_FSK_MESSAGE.START_BYTE_ID_REQ, frames.get(1).startByte);
		assertEquals(text(R.string.device_identified), ShadowToast.getTextOfLatestToast());

		// OK resets the communication: a new ID request, now answered by a DXe
		int before = tx.frames().size();
		// Set before the click, so the ID request sent after the reset is answered with a product
		// the app supports.
		tx.productId = (byte) 0xEF;
		click(dialog(text(R.string.unsupported_product_message)), DialogInterface.BUTTON_NEGATIVE);
		await("identity read", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ, before) >= 0, WAIT);
		assertTrue(tx.indexOf(STR_FSK_MESSAGE.START_BYTE_ID_REQ, before) >= 0);
	}

	@Test
	public void unsupportedParameterAndProtocolVersionsOpenTheirOwnDialogs() throws Exception {
		startWithTransmitter(t -> t.parameterVersion = 2);
		await("parameter version dialog", () -> dialog(text(R.string.unsupported_parameter_ver_message)) != null, WAIT);

		// A supported parameter version with protocol version 3 gets past the first check and is
		// stopped by the protocol check.
		tx.parameterVersion = 1;
		tx.protocolVersion = 3;
		click(dialog(text(R.string.unsupported_parameter_ver_message)), DialogInterface.BUTTON_NEGATIVE);
		await("protocol version dialog", () -> dialog(text(R.string.protocol_ver_error_message)) != null, WAIT);
		// Neither version dialog lets the link go on to the identity read.
		assertEquals(-1, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ, 0));
	}

	@Test
	public void aDeviceInStepIsReadIntoTheModelAndAboutShowsItsFirmwareAndSerial() throws Exception {
		startWithTransmitter(t -> {});
		awaitInStep();

		// Reads advance in 58-byte steps: the identity at 0 and 58, the registers at 368, 426, 484
		// and 542, each 58 more than the one before.
		assertEquals(Arrays.asList(0, 58), tx.addresses(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ));
		assertEquals(Arrays.asList(0), tx.addresses(STR_FSK_MESSAGE.START_BYTE_SERIAL_REQ));
		assertEquals(Arrays.asList(368, 426, 484, 542), tx.addresses(STR_FSK_MESSAGE.START_BYTE_READ_SEQ));
		// A device in step is read without a CRC request, so no block search takes place.
		assertEquals(-1, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_CRC_REQ, 0));

		ActivityController<AboutActivity> about = open(R.string.about, AboutActivity.class);
		ListView items = about.get().findViewById(R.id.about_listview);
		View firmware = items.getAdapter().getView(0, null, items);
		assertEquals(text(R.string.firmware_version), ((TextView) firmware.findViewById(R.id.label1)).getText().toString());
		assertEquals("v1.4", ((TextView) firmware.findViewById(R.id.label2)).getText().toString());
		assertTrue(((TextView) about.get().findViewById(R.id.serial_number)).getText().toString().startsWith("DXE0123456789"));
	}

	@Test
	public void outOfStepTheBlocksAreLocatedAndTransmitterReadsTheDevicesBytesIntoTheModel() throws Exception {
		startWithTransmitter(t -> {
			t.regs[106] = 7;		// wing type: elevon
			// Byte 1000 lies in the 128-byte block starting at 896, so blocks 0 and 7 differ from
			// the app's image.
			t.regs[1000] = 0x33;
		});

		await("sync dialog", () -> dialog(text(R.string.sync_required_message)) != null, WAIT);
		// The locating dialog has been shown and closed by the time the choice is asked for.
		Dialog locating = dialog(text(R.string.locating_outofsync));
		assertNotNull(locating);
		assertFalse(locating.isShowing());
		// one CRC request for the 13 blocks of 128 bytes
		STR_FSK_MESSAGE crcRequest = tx.frames(STR_FSK_MESSAGE.START_BYTE_CRC_REQ).get(0);
		// Four bytes per block in the request, 52 in all.
		assertEquals(13 * 4, crcRequest.packetSize);

		// The positive button reads the device into the app; the neutral button, used in the next
		// test, writes the app's bytes to the device.
		click(dialog(text(R.string.sync_required_message)), DialogInterface.BUTTON_POSITIVE);
		await("sync", () -> syncProgress() != null && !syncProgress().isShowing(), WAIT);
		assertEquals(100, syncProgress().getMax());
		assertEquals(100, syncProgress().getProgress());
		assertArrayEquals(tx.regs(), TestApp.regs());
		assertEquals(WingTypeInterface.WINGTYPE.ACRO_ELEVON, ((DXe_Model) model()).getWingType());
		// Only the differing blocks are read, in 58-byte steps from their starts: 0, 58, 116 for
		// block 0 and 896, 954, 1012 for block 7 (896 = 7 × 128).
		assertTrue(tx.addresses(STR_FSK_MESSAGE.START_BYTE_READ_SEQ).containsAll(Arrays.asList(0, 58, 116, 896, 954, 1012)));
		// Reading the device into the app sends no block writes.
		assertEquals(-1, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ, 0));
	}

	@Test
	public void outOfStepAppWritesTheModelsBytesAndSavesFlash() throws Exception {
		startWithTransmitter(t -> {
			t.regs[106] = 7;
			t.regs[1000] = 0x33;
		});
		await("sync dialog", () -> dialog(text(R.string.sync_required_message)) != null, WAIT);

		click(dialog(text(R.string.sync_required_message)), DialogInterface.BUTTON_NEUTRAL);
		await("write and flash save", () -> Arrays.equals(tx.regs(), TestApp.regs())
				&& tx.indexOf(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ, 0)) >= 0, WAIT);
		// The writes follow the same 58-byte steps over the same two blocks that the read in the
		// previous test used.
		assertEquals(Arrays.asList(0, 58, 116, 896, 954, 1012), tx.addresses(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ).subList(0, 6));
		await("progress closed", () -> !syncProgress().isShowing(), WAIT);
		// The app's model was written over the device's elevon setting, so the wing type stays
		// standard.
		assertEquals(WingTypeInterface.WINGTYPE.ACRO_STANDARD, ((DXe_Model) model()).getWingType());
	}

	@Test
	public void withCompressionOnModelBytesNoChunkOfWhichFillsAPayloadExactlyAreWritten() throws Exception {
		// Committed before the app starts so that the link uses compressed writes from its first
		// sync.
		AS3XManager.getSharedPreferences().edit().putBoolean("fsk_compression", true).commit();
		startWithTransmitter(t -> {
			// varied bytes with their first 8 again at 19: the compressed size steps over one payload
			byte[] regs = TestApp.regs();
			for (int i = 0; i < 100; i++)
				regs[i] = (byte) (i * 7 + (i * i * i >> 3));
			System.arraycopy(regs, 0, regs, 19, 8);
			// This changes the app's model rather than the transmitter, whose registers were taken
			// before setUp ran, so the two sides differ in the first 100 bytes.
			model().getParameters().getFPRegs().setAsBytes(regs);
		});
		await("sync dialog", () -> dialog(text(R.string.sync_required_message)) != null, WAIT);

		click(dialog(text(R.string.sync_required_message)), DialogInterface.BUTTON_NEUTRAL);
		await("compressed write", () -> Arrays.equals(tx.regs(), TestApp.regs()), WAIT);
		// Compressed writes use no WRITE_ACK_SEQ frames, yet the device still ends up with the
		// app's bytes.
		assertEquals(-1, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ, 0));
	}

	@Test
	public void forcedFullSyncFromAboutWritesTheWholeBlockAndLiveEditsFollow() throws Exception {
		main = TestApp.start();
		ActivityController<AboutActivity> about = open(R.string.about, AboutActivity.class);
		shadowOf(about.get()).clickMenuItem(R.id.action_advanced_settings);
		idle();
		Dialog advanced = ShadowDialog.getLatestDialog();
		ListView settings = advanced.findViewById(R.id.settings_listview);
		// Taps the first advanced setting, which this test relies on to force a full sync; it is
		// set before any cable is attached.
		settings.performItemClick(settings.getChildAt(0), 0, 0);
		advanced.dismiss();
		idle();
		back(about);

		// Attached after the app has started, so the permission broadcast below is what opens it.
		device = D2xxManager.attach();
		broadcast(new Intent("com.ftdi.j2xx").putExtra("permission", true));
		tx = new UsbTransmitter(device, TestApp.regs());
		tx.regs[106] = 7;
		tx.start();
		await("sync dialog", () -> dialog(text(R.string.sync_required_message)) != null, WAIT);
		// With a full sync forced the CRC search is skipped.
		assertEquals(-1, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_CRC_REQ, 0));

		click(dialog(text(R.string.sync_required_message)), DialogInterface.BUTTON_NEUTRAL);
		await("whole block written", () -> Arrays.equals(tx.regs(), TestApp.regs())
				&& tx.indexOf(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE, 0) >= 0, WAIT);
		// Whole-block writes hit 27 distinct addresses; counting distinct addresses leaves any
		// write sent more than once out of the total.
		assertEquals(27, tx.addresses(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ).stream().distinct().count());

		reverseChannel2();
		// The reversal of channel 2 lands at register 115, the address the RAM write in another
		// test carries.
		await("live edit", () -> tx.regs()[115] == 1, WAIT);
	}

	@Test
	public void aSettingChangedOnAnotherScreenIsWrittenToTheDeviceAndSavedToFlash() throws Exception {
		startWithTransmitter(t -> {});
		awaitInStep();

		ActivityController<DXeBasicReversingActivity> reversing = open(R.string.reversing, DXeBasicReversingActivity.class);
		ListView rows = reversing.get().findViewById(R.id.port_listview);
		rows.getChildAt(1).findViewById(R.id.itemSwitch).performClick();
		// Gives the link time to act; the assert then shows that it sent nothing while
		// MainActivity was stopped.
		Thread.sleep(300);
		// the link waits while MainActivity is in the back
		assertEquals(-1, tx.indexOf(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM, 0));
		back(reversing);

		// The flash save is searched for from the RAM write onward, so it has to come after that
		// write.
		await("write and flash save", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE,
				tx.indexOf(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM, 0)) >= 0, WAIT);
		STR_FSK_MESSAGE write = tx.frames(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM).get(0);
		// Four payload bytes, of which the first three are checked next.
		assertEquals(4, write.packetSize);
		assertArrayEquals(new byte[] { 115, 0, 1 }, Arrays.copyOf(write.data, 3));
		assertArrayEquals(TestApp.regs(), tx.regs());
	}

	@Test
	public void transmitterSettingsAreReadAppliedAndSavedToFlashWhenLeavingTheApp() throws Exception {
		startWithTransmitter(t -> {
			t.system[10] = 1;	// stick mode 2
			// Each 16-bit threshold is stored low byte first, so 2055 = 8 × 256 + 7 goes in as 7
			// then 8.
			t.system[4] = (byte) 2055; t.system[5] = (byte) (2055 >> 8);	// Li-Po thresholds
			t.system[6] = (byte) 2025; t.system[7] = (byte) (2025 >> 8);
			t.system[8] = (byte) 1992; t.system[9] = (byte) (1992 >> 8);
		});
		awaitInStep();

		ActivityController<TransmitterSettingsActivity> settings = open(R.string.transmitter_settings, TransmitterSettingsActivity.class);
		// Taken before the waits, because it is the reading dialog that the screen opens on start.
		Dialog reading = ShadowDialog.getLatestDialog();
		Spinner mode = settings.get().findViewById(R.id.mode_spinner);
		Spinner battery = settings.get().findViewById(R.id.battery_spinner);
		await("settings read", () -> !reading.isShowing(), WAIT);
		STR_FSK_MESSAGE read = tx.frames(STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ).get(0);
		// The first request payload bytes match the write below, where data[1] is 4 and the
		// payload is 4 bytes plus 32 data bytes.
		assertArrayEquals(new byte[] { 0, 4, 0, 0, 32, 0 }, Arrays.copyOf(read.data, read.packetSize));
		assertEquals(1, mode.getSelectedItemPosition());
		assertEquals(DXe_System.BatteryType.LIPO, battery.getSelectedItem());

		mode.setSelection(0);
		idle();
		settings.get().findViewById(R.id.apply_settings).performClick();
		idle();
		assertNotNull(dialog(text(R.string.stick_mode_change_message)));
		// The apply also shows the stick-mode change dialog; the wait only watches for the
		// device's mode byte reaching 0.
		await("settings written", () -> tx.system()[10] == 0, WAIT);
		STR_FSK_MESSAGE write = tx.frames(STR_FSK_MESSAGE.START_BYTE_COMP_WRITE_SEQ).get(0);
		assertEquals(4 + 32, write.packetSize);
		assertEquals(4, write.data[1]);
		// Thresholds read from the device go back unchanged alongside the new mode.
		assertEquals((byte) 2055, tx.system()[4]);

		// the device asks for a flash save after the write; leaving MainActivity sends it
		back(settings);
		// Frames sent before this count are excluded, so only a flash save sent on leaving is
		// found.
		int before = tx.frames().size();
		main.pause();
		await("flash save", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE, before) >= 0, WAIT);
		// Stopped only after the flash save is seen, so the save is shown to follow the pause
		// alone.
		main.stop();
	}

	@Test
	@Config(qualifiers = "de")
	public void cancellingTheSettingsReadGreysTheScreenUntilAReadOnReturnBringsTheSettings() throws Exception {
		startWithTransmitter(t -> {
			// Settings reads go unanswered, so the reading dialog stays up until it is cancelled.
			t.silent.add(STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ);
			t.system[4] = (byte) 2055; t.system[5] = (byte) (2055 >> 8);	// Li-Po thresholds
			t.system[6] = (byte) 2025; t.system[7] = (byte) (2025 >> 8);
			t.system[8] = (byte) 1992; t.system[9] = (byte) (1992 >> 8);
		});
		awaitInStep();

		ActivityController<TransmitterSettingsActivity> settings = open(R.string.transmitter_settings, TransmitterSettingsActivity.class);
		await("settings read sent", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ, 0) >= 0, WAIT);
		Dialog first = ShadowDialog.getLatestDialog();
		// The resume opens a new reading dialog on top, and that dialog is the one cancelled next.
		settings.pause().resume();	// left and back before the read ends
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

		TransmitterSettingsActivity screen = settings.get();
		// A cancelled read leaves the screen greyed at half opacity, shows the sync error and
		// disables its spinners and its apply button.
		assertEquals(0.5f, screen.findViewById(R.id.settings_root).getAlpha(), 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_required_error).getVisibility());
		assertFalse(screen.findViewById(R.id.mode_spinner).isEnabled());
		assertFalse(screen.findViewById(R.id.battery_spinner).isEnabled());
		assertFalse(screen.findViewById(R.id.apply_settings).isEnabled());

		tx.silent.clear();
		// The read on this resume is answered, which closes both the new dialog and the first one.
		settings.pause().resume();
		Dialog reading = ShadowDialog.getLatestDialog();
		await("settings read", () -> !reading.isShowing(), WAIT);
		assertFalse(first.isShowing());
		assertEquals(1f, screen.findViewById(R.id.settings_root).getAlpha(), 0);
		assertEquals(View.GONE, screen.findViewById(R.id.sync_required_error).getVisibility());
		assertTrue(screen.findViewById(R.id.mode_spinner).isEnabled());
		assertTrue(screen.findViewById(R.id.apply_settings).isEnabled());

		// custom thresholds: the LED field, tapped and left, keeps the value read
		Spinner battery = screen.findViewById(R.id.battery_spinner);
		assertTrue(battery.isEnabled());
		battery.setSelection(DXe_System.getBatteryTypes().indexOf(DXe_System.BatteryType.CUSTOM));
		idle();
		EditText led = screen.findViewById(R.id.led_value);
		led.requestFocus();
		// Focusing and then leaving the field without typing keeps the value that was read.
		led.clearFocus();
		assertEquals("6.7", led.getText().toString());
		// A lone comma is typed first and then 7,5; the field ends up holding 7.5.
		for (String typed : new String[] { ",", "7,5" }) {
			led.requestFocus();
			led.setText(typed);
			led.clearFocus();
		}
		assertEquals("7.5", led.getText().toString());
	}

	@Test
	public void aBleConnectionAfterAUsbSessionGoesToABleLink() throws Exception {
		device = D2xxManager.attach();
		main = TestApp.start();
		// The cable session ends before the BLE scan, so the test checks that a BLE choice is not
		// held back by the earlier USB link.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));

		main.get().findViewById(R.id.bleiconbutton).performClick();
		idle();
		BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice horizon = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(horizon).setName("Horizon BLE");
		// The same scan result is handed to every callback registered on the LE scanner, since the
		// test does not know which one the app uses.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(horizon, null, -50, 0));
		idle();
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.devices_listview);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		idle();

		// Tapping the device row opens one GATT connection to it.
		assertEquals(1, shadowOf(horizon).getBluetoothGatts().size());
	}

	@Test
	public void aModelTappedWhileTheSettingsReadWaitsLeavesNoReadBehindAndTheNextSyncEnds() throws Exception {
		// RAM writes go unanswered, so the reversal's write stays pending and the settings read
		// queues behind it.
		startWithTransmitter(t -> t.silent.add(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM));
		awaitInStep();
		reverseChannel2();
		await("write sent", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM, 0) >= 0, WAIT);
		// the settings read is queued behind the unanswered write when a model row is tapped
		ActivityController<TransmitterSettingsActivity> settings = open(R.string.transmitter_settings, TransmitterSettingsActivity.class);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		back(settings);

		tapFirstModel();
		// no read of before is left over to hold the progress of the next sync below 100
		tx.regs[1000] = 0x33;
		tx.silent.clear();
		await("sync dialog", () -> dialog(text(R.string.sync_required_message)) != null, WAIT);
		click(dialog(text(R.string.sync_required_message)), DialogInterface.BUTTON_POSITIVE);
		// The sync must reach its end, which only happens if no read left from before the reset is
		// counted in its progress.
		await("sync", () -> syncProgress() != null && !syncProgress().isShowing(), WAIT);
		assertArrayEquals(tx.regs(), TestApp.regs());
	}

	@Test
	public void aModelTappedWhileTheSettingsReadIsUnansweredIgnoresItsLateReplyAndReadsTheIdentityAgain() throws Exception {
		startWithTransmitter(t -> t.silent.add(STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ));
		awaitInStep();
		ActivityController<TransmitterSettingsActivity> settings = open(R.string.transmitter_settings, TransmitterSettingsActivity.class);
		await("settings read sent", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ, 0) >= 0, WAIT);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		back(settings);
		tapFirstModel();
		// the read, still sent again after the reset, is answered at last
		int before = tx.frames().size();
		tx.silent.clear();
		await("identity read again", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ, before) >= 0, WAIT);
	}

	/** Opens the Models tab and taps its first row, which starts the communication anew. */
	private void tapFirstModel() {
		ActionBar bar = main.get().getActionBar();
		// The Models tab is taken to be the last tab.
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 1));
		idle();
		ListView rows = (ListView) ((ViewGroup) main.get().findViewById(R.id.models_pager)).getChildAt(1);
		// The row id is passed through, as the list itself would pass it on a real tap.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		idle();
	}
}
