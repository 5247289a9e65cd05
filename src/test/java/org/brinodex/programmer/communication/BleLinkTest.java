/*
 * Robolectric tests of the BLE link. Each test opens the device list from the tab's BLE button,
 * feeds advertisements to every active scan, and taps a row, which creates one GATT object for the
 * device. Module then takes that object's callback in place of the app's: it forwards the
 * connection, service and descriptor events to the app, rebuilds each frame from the chunks
 * written on DATA between writes of 1 and then another value on VALID, and queues its answers.
 * await runs the main looper and pumps those answers back as notifications, so anything that waits
 * on the link goes through it. After each test the link is disconnected and its thread is waited
 * for.
 */
package org.brinodex.programmer.communication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.activities.AboutActivity;
import org.brinodex.programmer.activities.DXeBasicReversingActivity;
import org.brinodex.programmer.activities.DashboardFragment;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.communication.ble_adapter.ListDevicesFragmentDialog;
import org.brinodex.programmertk.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.brinodex.programmer.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth LE link from the BLE button of the Settings tab (and of the Dashboard in advanced
 * mode): Robolectric's Bluetooth shadows stand in for the radio and {@link Module} plays the BLE
 * module (advertising, connection, services, frames).
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
	/**
	 * ADDRESS is the device that connect taps and that the module connects; OTHER is a second
	 * device with the same name.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String OTHER = "00:11:22:33:44:66";
	/**
	 * SERVICE and CCC use the Bluetooth base UUID; 0x2902 is the standard descriptor that turns
	 * notifications on.
	 */
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID DATA = UUID.fromString("a960c0e1-5fc2-462d-861d-c0f567f69d70");
	static final UUID VALID = UUID.fromString("a960c0e2-5fc2-462d-861d-c0f567f69d70");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	ActivityController<MainActivity> mainController;
	MainActivity main;
	BluetoothAdapter adapter;
	/**
	 * module is null until connect runs, and await pumps it only once it is set.
	 */
	Module module;

	@Before
	public void setUp() {
		mainController = TestApp.start();
		main = mainController.get();
		adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@After
	public void stopLink() {
		// The disconnect goes first and idling runs its posted callbacks; then the protocol is
		// stopped and its thread is awaited.
		TestApp.app().spmFSKprotocol.disconnect();
		idle();
		TestApp.app().stopFSKprotocol();
		Thread protocol = TestApp.app().spmFSKprotocol.fskLinkThread;
		if (protocol != null)
			await(() -> !protocol.isAlive());
		// This connection state is a static field, so it is reset here rather than carried into
		// the next test.
		BLECommunication.mConnectionState = BLECommunication.STATE_DISCONNECTED;
	}

	@Test
	public void bleButtonListsEachFoundDeviceOnceAndCloseStopsTheScan() {
		ListDevicesFragmentDialog list = openDeviceList();
		// Opening the list starts exactly one scan.
		assertEquals(1, scanner().getActiveScans().size());
		assertFalse(scanner().getActiveScans().get(0).scanSettings().getLegacy()); // the API 26 scanner
		// The repeated address gives one row, and the device named Speaker gets no row, which
		// leaves two rows.
		advertise(device(ADDRESS, "Horizon BLE"));
		advertise(device(ADDRESS, "Horizon BLE"));
		advertise(device(OTHER, "Horizon BLE"));
		advertise(device("00:11:22:33:44:77", "Speaker"));
		idle();

		ListView rows = (ListView) list.getView().findViewById(R.id.devices_listview);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Horizon BLE", rowText(rows, 0, R.id.ble_name_textview));
		assertEquals(ADDRESS, rowText(rows, 0, R.id.ble_mac_textview));
		assertEquals(OTHER, rowText(rows, 1, R.id.ble_mac_textview));
		// a refresh empties the rows shown with the list
		list.refershBleList();
		assertEquals(0, rows.getCount());

		// Close stops the scan and removes the dialog.
		list.getView().findViewById(R.id.button_close).performClick();
		idle();
		assertTrue(scanner().getActiveScans().isEmpty());
		assertFalse(list.isAdded());
	}

	@Test
	public void inAdvancedModeTheDashboardBleButtonOpensTheListAndConnectingSetsItsIcon() {
		// Advanced mode is set from the About screen's toggle and its confirm dialog. The
		// lifecycle calls below follow the order Android uses when one screen covers another and
		// then goes back.
		tapTile(R.string.about);
		mainController.pause();
		ActivityController<AboutActivity> about = TestApp.next(main, AboutActivity.class);
		mainController.stop();
		about.get().findViewById(R.id.app_mode_toggle).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		about.pause();
		mainController.restart().resume();
		about.stop().destroy();
		// Tab 0 is the Dashboard only in advanced mode.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		idle();
		assertTrue(tab() instanceof DashboardFragment);

		ListDevicesFragmentDialog list = openDeviceList();
		assertEquals(1, scanner().getActiveScans().size());
		connect(list, true);
		// The BLE icon shows the connected drawable, checked through the drawable's resource id.
		assertEquals(R.drawable.bleicon, shadowOf(bleButton().getBackground()).getCreatedFromResId());
		assertFalse(list.isAdded());
	}

	@Test
	public void tappingARowConnectsAndTheModuleIsIdentifiedSyncedAndGetsLiveEdits() {
		ListDevicesFragmentDialog list = openDeviceList();
		TextView label = connect(list, true);
		assertEquals("DISCONNECT", label.getText().toString());
		assertEquals(R.drawable.bleicon, shadowOf(bleButton().getBackground()).getCreatedFromResId());
		assertFalse(list.isAdded());
		// The module's copy of the block now differs from the app's, so the sync dialog appears.
		module.regs[10] ^= 1; // the module holds another value than the app

		assertTrue(await(() -> TestApp.app().spmFSKprotocol.receiverIsConnected));
		idle();
		assertEquals(main.getString(R.string.device_identified), ShadowToast.getTextOfLatestToast());
		// The app's first frame answers the module's discovery announcement, and its second asks
		// for the ID.
		assertEquals(STR_FSK_MESSAGE.START_BYTE_CABLE_ACK, module.frames.get(0).startByte);
		assertEquals(STR_FSK_MESSAGE.START_BYTE_ID_REQ, module.frames.get(1).startByte);

		// the sync: the user sends the app's values
		assertTrue(await(() -> main.getFragmentManager().findFragmentByTag("DataSyncFragmentDialog") != null));
		DialogFragment sync = (DialogFragment) main.getFragmentManager().findFragmentByTag("DataSyncFragmentDialog");
		((AlertDialog) sync.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(await(() -> Arrays.equals(TestApp.regs(), module.regs)));

		// a live edit: reverse channel 2 on the Reversing screen, then back
		tapTile(R.string.reversing);
		mainController.pause();
		ActivityController<DXeBasicReversingActivity> reversing = TestApp.next(main, DXeBasicReversingActivity.class);
		mainController.stop();
		ListView channels = (ListView) reversing.get().findViewById(R.id.port_listview);
		((Switch) channels.getChildAt(1).findViewById(R.id.itemSwitch)).performClick();
		// The edited block is read before leaving the screen. The module only catches up after
		// main is resumed.
		byte[] edited = TestApp.regs();
		assertFalse(Arrays.equals(edited, module.regs));
		reversing.pause();
		mainController.restart().resume();
		reversing.stop().destroy();
		assertTrue(await(() -> Arrays.equals(edited, module.regs)));
		// Every frame the module rebuilt from its chunks must carry a valid checksum.
		for (STR_FSK_MESSAGE frame : module.frames)
			assertTrue(frame.verifyCRC());
	}

	@Test
	public void labelDisconnectsAndTappingItAgainReconnectsToTheSameDevice() {
		connect(openDeviceList(), true);
		assertTrue(await(() -> TestApp.app().spmFSKprotocol.receiverIsConnected));
		Thread protocol = TestApp.app().spmFSKprotocol.fskLinkThread;

		TextView label = (TextView) openDeviceList().getView().findViewById(R.id.label_conneted_textview);
		assertEquals("DISCONNECT", label.getText().toString());
		// The label reads DISCONNECTING until idling runs the posted state change.
		label.performClick();
		assertEquals("DISCONNECTING", label.getText().toString());
		idle();
		assertEquals("CONNECT", label.getText().toString());
		assertEquals(R.drawable.bleicon_disc, shadowOf(bleButton().getBackground()).getCreatedFromResId());
		// A disconnect ends the protocol's thread.
		assertTrue(await(() -> !protocol.isAlive()));

		// The count marks where the frames of the new connection begin.
		int sent = module.frames.size();
		label.performClick();
		assertEquals("CONNECTING", label.getText().toString());
		idle();
		assertEquals("DISCONNECT", label.getText().toString());
		assertEquals(R.drawable.bleicon, shadowOf(bleButton().getBackground()).getCreatedFromResId());
		// Reconnecting reuses the same device and its single GATT object.
		assertEquals(1, shadowOf(module.gatt.getDevice()).getBluetoothGatts().size());
		assertTrue(await(() -> TestApp.app().spmFSKprotocol.receiverIsConnected));
		// The module announces itself again on the new connection, so the first new frame is again
		// the cable acknowledgement.
		assertEquals(STR_FSK_MESSAGE.START_BYTE_CABLE_ACK, module.frames.get(sent).startByte);
	}

	@Test
	public void whenTheModuleNeverAnswersTheCommunicationDownDialogShowsAndOkClosesTheScreen() {
		// The module never sends its announcement, so the app must force discovery itself.
		connect(openDeviceList(), false);
		// no start packet: discovery is forced 2 s after the link's thread starts and the time-out
		// armed 2 s later; the clock moves on once the thread has armed them
		BLECommunication link = ReflectionHelpers.getField(TestApp.app().spmFSKprotocol, "fskLink");
		assertTrue(await(() -> link.comState != null));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The forced discovery has sent at least two frames before the second wait fires the
		// time-out.
		assertTrue(await(() -> module.frames.size() >= 2));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		Dialog down = ShadowDialog.getLatestDialog();
		assertNotNull(down);
		assertTrue(down.isShowing());
		assertTrue(texts(down.getWindow().getDecorView()).contains("Transmitter Communication Down"));
		((android.support.v7.app.AlertDialog) down).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK on the dialog finishes the main activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void aChunkTheModuleFailsIsSentAgainWithItsFrameAndALinkDroppedMidSendEndsTheLinksThread() {
		connect(openDeviceList(), true);
		// frames already holds the first frame when the second one is sent, so 1 fails the first
		// data chunk of the second frame.
		module.failing = 1;
		assertTrue(await(() -> TestApp.app().spmFSKprotocol.receiverIsConnected));
		// The ID request still arrives intact, so the failed chunk was sent again.
		assertEquals(STR_FSK_MESSAGE.START_BYTE_ID_REQ, module.frames.get(1).startByte);

		Thread protocol = TestApp.app().spmFSKprotocol.fskLinkThread;
		// The next data chunk disconnects instead of being written, and the protocol's thread must
		// end.
		module.dropping = true;
		assertTrue(await(() -> !protocol.isAlive()));
	}

	// ---- the app's side, as the user sees it

	static List<String> texts(View v) {
		// Collects text depth first, the view itself before its children, so a dialog's message
		// can be searched.
		List<String> texts = new ArrayList<>();
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				texts.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/** The fragment of the tab shown. */
	Fragment tab() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	View bleButton() {
		return tab().getView().findViewById(R.id.bleiconbutton);
	}

	/**
	 * Each tile is built from the adapter, and every tile whose label matches is clicked.
	 */
	void tapTile(int text) {
		GridView grid = (GridView) tab().getView().findViewById(R.id.settings_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (main.getString(text).equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString()))
				grid.performItemClick(tile, i, i);
		}
	}

	ListDevicesFragmentDialog openDeviceList() {
		bleButton().performClick();
		idle();
		// The device list is a child fragment of the tab shown, not of the activity.
		ListDevicesFragmentDialog list = (ListDevicesFragmentDialog) tab().getChildFragmentManager()
				.findFragmentByTag("ListDevicesFragmentDialog");
		assertNotNull(list);
		assertTrue(list.getDialog().isShowing());
		return list;
	}

	/** Taps the module's row; the module takes the connection and offers its services. */
	TextView connect(ListDevicesFragmentDialog list, boolean answering) {
		// The module is advertised first, so its row is row 0 of the list.
		BluetoothDevice device = device(ADDRESS, "Horizon BLE");
		advertise(device);
		idle();
		ListView rows = (ListView) list.getView().findViewById(R.id.devices_listview);
		TextView label = (TextView) list.getView().findViewById(R.id.label_conneted_textview);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertEquals("CONNECTING", label.getText().toString());
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The tap has created exactly one GATT object on the device, which the module then takes
		// over.
		assertEquals(1, gatts.size());
		module = new Module(gatts.get(0), answering);
		module.connect();
		return label;
	}

	static String rowText(ListView rows, int position, int id) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	// ---- the radio

	ShadowBluetoothLeScanner scanner() {
		return shadowOf(adapter.getBluetoothLeScanner());
	}

	BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** One advertisement of {@code device}, seen by each running scan whose filters match it. */
	void advertise(BluetoothDevice device) {
		byte[] name = device.getName().getBytes();
		byte[] record = new byte[name.length + 2];
		// The length byte counts the type byte and the name, so the 11-byte name "Horizon BLE"
		// gives a length of 12 and a 13-byte record.
		record[0] = (byte) (name.length + 1);
		record[1] = 0x09; // complete local name
		System.arraycopy(name, 0, record, 2, name.length);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
		// A scan with no filters gets every advertisement.
		for (ShadowBluetoothLeScanner.ScanParams scan : scanner().getActiveScans())
			if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))
				scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	/** Runs the main looper and the module until {@code done} holds, for at most 20 s. */
	boolean await(BooleanSupplier done) {
		// The limit is 20 s of wall-clock time. Each pass pumps the module, idles the looper and
		// sleeps 10 ms so the protocol's thread can run. The last check is returned so the caller
		// can assert on it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (module != null)
				module.pump();
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		return done.getAsBoolean();
	}

	/**
	 * The BLE module: its GATT service (the valid flag and the data characteristic), the frames the
	 * app writes (valid 1, four 16-byte chunks, valid 0), and its answers sent back as four
	 * notifications on the data characteristic. Its register block starts as a copy of the app's;
	 * it answers reads from it and applies the writes it gets.
	 */
	class Module extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final boolean answering;
		final BluetoothGattCharacteristic data;
		/**
		 * A copy-on-write list, so tests can iterate over it while frames are still being added.
		 */
		final List<STR_FSK_MESSAGE> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
		final List<byte[]> outbox = new ArrayList<>();
		final byte[] regs = TestApp.regs();
		final byte[] ident = TestApp.model().getParameters().getFPIdent().getAsBytes().clone();
		final byte[] serial = TestApp.model().getParameters().fpSecurity.getAsBytes().clone();
		/**
		 * Posts to this handler run only when the test idles the main looper.
		 */
		final Handler radio = new Handler(Looper.getMainLooper());
		/** The frame whose first data chunk the module reports as failed, or -1. */
		volatile int failing = -1;
		/** Set, the link drops at the next data chunk. */
		volatile boolean dropping;
		private ByteArrayOutputStream frame = new ByteArrayOutputStream();

		/**
		 * The module swaps itself in as the GATT callback and keeps the app's callback to forward
		 * to. DATA can be written and can notify and carries the notification descriptor; VALID
		 * can only be written.
		 */
		Module(BluetoothGatt gatt, boolean answering) {
			this.gatt = gatt;
			this.answering = answering;
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			app = shadow.getGattCallback();
			shadow.setGattCallback(this);
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
			data.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(data);
			service.addCharacteristic(new BluetoothGattCharacteristic(VALID, BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			shadow.addDiscoverableService(service);
		}

		void connect() {
			shadowOf(gatt).notifyConnection(ADDRESS);
			idle();
		}

		/** Connection changes reach the app later, as from the radio, never inside its own call. */
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Posting means the app sees the state change after notifyConnection has returned, not
			// inside it.
			radio.post(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(g, descriptor, status);
			// notifications are on: the module announces itself
			if (answering)
				send(message(STR_FSK_MESSAGE.START_BYTE_CABLE_DISCOVERY, 0));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// The value is copied before the app's callback runs, so what goes into the buffer
			// cannot change afterwards.
			byte[] value = c.getValue().clone();
			// A dropped link reports a disconnection instead of the write, and the chunk is not
			// buffered.
			if (c.getUuid().equals(DATA) && dropping) {
				dropping = false;
				shadowOf(g).notifyDisconnection(ADDRESS);
				return;
			}
			// A failed chunk is not buffered, so only the chunk the app sends again lands in the
			// frame.
			if (c.getUuid().equals(DATA) && frames.size() == failing) {
				failing = -1;
				app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
				return;
			}
			app.onCharacteristicWrite(g, c, status);
			// DATA chunks are appended; a 1 on VALID starts a new frame; any other value on VALID
			// ends it, and the frame is parsed.
			if (c.getUuid().equals(DATA)) {
				frame.write(value, 0, value.length);
			} else if (value[0] == 1) {
				frame = new ByteArrayOutputStream();
			} else {
				STR_FSK_MESSAGE received = new STR_FSK_MESSAGE(frame.toByteArray());
				frames.add(received);
				// Frames with a bad checksum are recorded but get no answer.
				if (answering && received.verifyCRC())
					answer(received);
			}
		}

		void answer(STR_FSK_MESSAGE m) {
			int address = (m.data[0] & 0xff) | (m.data[1] & 0xff) << 8;
			switch (m.startByte) {
			case STR_FSK_MESSAGE.START_BYTE_ID_REQ:
				int size = TestApp.model().getParameters().getSizeFPREGS();
				// The ID reply carries the CRC of the parameter block, taken over size / 4 words,
				// in bytes 0 to 3 with the low byte first.
				long crc = new CheckSum().CRC_CalcBlockCRC(Arrays.copyOf(regs, size), size / 4);
				STR_FSK_MESSAGE id = message(STR_FSK_MESSAGE.START_BYTE_ID_REQ_ACK, 10);
				for (int k = 0; k < 4; k++)
					id.data[k] = (byte) (crc >> (8 * k));
				id.data[4] = (byte) 0xef; // DXe
				id.data[7] = 1; // parameter version
				id.data[8] = 2; // FSK version
				send(id);
				break;
			case STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ:
				send(read(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ_ACK, m, ident, address));
				break;
			case STR_FSK_MESSAGE.START_BYTE_SERIAL_REQ:
				send(read(STR_FSK_MESSAGE.START_BYTE_SERIAL_ACK, m, serial, address));
				break;
			case STR_FSK_MESSAGE.START_BYTE_READ_SEQ:
				send(read(STR_FSK_MESSAGE.START_BYTE_READ_SEQ_ACK, m, regs, address));
				break;
			case STR_FSK_MESSAGE.START_BYTE_CRC_REQ:
				STR_FSK_MESSAGE crcs = message(STR_FSK_MESSAGE.START_BYTE_CRC_REQ_ACK, m.packetSize);
				// Each 4-byte entry of the request is an address and a length, low byte first. The
				// CRC replaces the entry at the same offset: for example, address 16 with length 8
				// gives the CRC of bytes 16 to 23, taken as 2 words.
				for (int j = 0; j + 3 < m.packetSize; j += 4) {
					int from = (m.data[j] & 0xff) | (m.data[j + 1] & 0xff) << 8;
					int length = (m.data[j + 2] & 0xff) | (m.data[j + 3] & 0xff) << 8;
					long blockCrc = new CheckSum().CRC_CalcBlockCRC(Arrays.copyOfRange(regs, from, from + length), length / 4);
					for (int k = 0; k < 4; k++)
						crcs.data[j + k] = (byte) (blockCrc >> (8 * k));
				}
				send(crcs);
				break;
			case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ:
				// The payload after the 2 address bytes is copied to that address in one run.
				System.arraycopy(m.data, 2, regs, address, m.packetSize - 2);
				send(message(STR_FSK_MESSAGE.START_BYTE_WRITE_SEQ_ACK, 0));
				break;
			case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM:
				// Each 3-byte group is an address, low byte first, followed by one value.
				for (int i = 0; i + 2 < m.packetSize; i += 3)
					regs[(m.data[i] & 0xff) | (m.data[i + 1] & 0xff) << 8] = m.data[i + 2];
				send(message(STR_FSK_MESSAGE.START_BYTE_WRITE_RAM_ACK, 0));
				break;
			case STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE:
				send(message(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE_ACK, 0));
				break;
			case STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE:
				send(message(STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE_ACK, 0));
				break;
			default:
			}
		}

		STR_FSK_MESSAGE read(int ack, STR_FSK_MESSAGE request, byte[] source, int address) {
			// The reply is as large as the request and echoes its 2 address bytes. The copy stops
			// at the end of the source, and nothing is copied when the address is past it.
			STR_FSK_MESSAGE reply = message(ack, request.packetSize);
			reply.data[0] = request.data[0];
			reply.data[1] = request.data[1];
			int length = Math.max(0, Math.min(request.packetSize - 2, source.length - address));
			System.arraycopy(source, address, reply.data, 2, length);
			reply.updateCRC();
			return reply;
		}

		/**
		 * The payload is left as created, to be filled in by the caller.
		 */
		STR_FSK_MESSAGE message(int startByte, int size) {
			STR_FSK_MESSAGE m = new STR_FSK_MESSAGE();
			m.startByte = (char) startByte;
			m.packetSize = (char) size;
			m.updateCRC();
			return m;
		}

		synchronized void send(STR_FSK_MESSAGE m) {
			// The CRC is computed again because callers fill in the data after message() has built
			// the frame.
			m.updateCRC();
			outbox.add(m.getAsBytes());
		}

		/** Delivers what the module has sent as notifications of 16 bytes on the data characteristic. */
		void pump() {
			// The outbox is emptied under the lock and delivered outside it, so a send made by the
			// app's callback goes out on the next pump.
			List<byte[]> sent;
			synchronized (this) {
				sent = new ArrayList<>(outbox);
				outbox.clear();
			}
			for (byte[] bytes : sent)
				for (int i = 0; i < 64; i += 16) {
					byte[] chunk = Arrays.copyOfRange(bytes, i, i + 16);
					data.setValue(chunk);
					app.onCharacteristicChanged(gatt, data, chunk);
				}
		}
	}
}
