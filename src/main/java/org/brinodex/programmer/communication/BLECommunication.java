/*
 * Drives a framed exchange of 64-byte messages with a receiver over a BLE GATT link. A worker
 * thread runs run(), a state machine that answers discovery, asks the protocol object for packets,
 * sends each one through ExecuteBleSend and, unless in ackless mode, waits for the reply or a
 * timeout. GATT callbacks confirm each characteristic write by advancing the shared state counter.
 * They also collect notification bytes into msgRec, and once 64 bytes have arrived they post to
 * BLEHandler, which sets msgReceived or switches the loop to discovery. Connection changes are
 * broadcast to the GUI through LocalBroadcastManager, and a disconnect resets the reassembly and
 * discovery flags on the handler's thread.
 */
package org.brinodex.programmer.communication;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.brinodex.programmer.activities.AS3XManager;

public class BLECommunication extends DataCommunication {

	private static final String TAG = "BLE Comm";

	private BluetoothGatt mGatt;
	/**
	 * Static, so all instances share it; the GATT callback and connect() write it while the worker
	 * loop and send steps read it from another thread, hence volatile.
	 */
	public static volatile int mConnectionState = 0;
	public static int STATE_DISCONNECTED = 0;
	public static int STATE_CONNECTING = 1;
	public static int STATE_CONNECTED = 2;
	/**
	 * Handler message code for a dropped link; a message with any other code is taken as a
	 * completed 64-byte frame.
	 */
	public static int BLE_DISCONNECT = 1;

	public COM_STATE comState;
	/**
	 * States of the worker loop in run(); every transition in the shown code goes through
	 * setComState.
	 */
	public enum COM_STATE {
		DISCOVER,
		WAITING,
		TRANSMIT,
		TRANSMIT_NOACK,
		RECEIVE_START,
		RECEIVE_COMPLETE,
		RECEIVE_TIMEOUT};

		/**
		 * Set on the handler thread when a non-discovery frame is complete, and cleared by
		 * RECEIVE_START once it is consumed.
		 */
		protected static boolean msgReceived;

		public boolean acklessMode;

		public static String intentName = "org.brinodex.programmer.FSK_UPDATE";

		private STR_FSK_MESSAGE messageToSend;

		private LocalBroadcastManager broadcastManager;

		/**
		 * Step counter for ExecuteBleSend, from 0 to 6: each confirmed write increments it, a
		 * failed write forces it to 6, and it is reset to 0 when a send ends; TRANSMIT only starts
		 * a send while it is 0.
		 */
		private volatile int state;
		private BluetoothGattCharacteristic dataCharacteristic;
		private BluetoothGattCharacteristic blePacketValidCharacteristic;

		private String mBluetoothDeviceAddress;

		private boolean discoveryRecived;
		/**
		 * True when the next write step may go; cleared before each write and set again by
		 * onCharacteristicWrite.
		 */
		private volatile boolean responseOk;

		/**
		 * Reassembly buffer for one incoming frame; notification bytes are appended at readLength.
		 */
		private byte[] msgRec = new byte[64];

		private int checkLength = 64;

		private byte keepAlive[] = new byte[64];
		/**
		 * Interval of the keep-alive check in milliseconds (80 s).
		 */
		private int keep_live_peroid = 80000;

		/**
		 * Becomes true once discovery has been triggered, either by a discovery frame or by the
		 * bleReconnect fallback, which does nothing once it is set.
		 */
		private boolean isGotStartPack;
		protected int readLength;

		private Context Bluetooth_Parent_Context;

		private BLEHandler bleHandler;

		/**
		 * Runs 2 s after initCommunication: if no discovery frame has arrived, it forces the loop
		 * into discovery itself and arms programmingModeTimeOut for 2 s later.
		 */
		Runnable bleReconnect = new Runnable()
		{
			@Override
			public void run() 
			{
				if(!isGotStartPack)
				{
					bleHandler.postDelayed(discoveryGot, 0);
					bleHandler.postDelayed(programmingModeTimeOut, 2000);
				}
			}
		};

		Runnable programmingModeTimeOut = new Runnable()
		{
			@Override
			public void run() 
			{
				// Reports the timeout only if the link is still up but the protocol has not marked
				// the receiver as connected.
				if(!fskProtocol.receiverIsConnected && mConnectionState == STATE_CONNECTED )
				{
					sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.RECEIVERS_PROG_TIME_OUT);
				}
			}
		};

		Runnable discoveryGot = new Runnable()
		{
			@Override
			public void run() {

				isGotStartPack = true;
				setComState(COM_STATE.DISCOVER);
				discoveryRecived = true;
			}
		};

		Runnable keepAliveRun = new Runnable()
		{
			@Override
			public void run() {

				// The flag is raised only when nothing is queued for transmission; the runnable
				// then reschedules itself, so it repeats until it is removed on disconnect.
				if(fskProtocol.transmitQueue.size() == 0)
					isKeepAlive = true;

				bleHandler.postDelayed(keepAliveRun, keep_live_peroid);
			}
		};

		private java.lang.Runnable resendPack = new java.lang.Runnable()
		{
			@Override
			public void run() 
			{


			}
		};

		// Various callback methods defined by the BLE API.
		private final BluetoothGattCallback gattCallback =
				new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				Log.e("onConnectionStateChange", "Status: " + status +" newState "+newState);
				switch (newState)
				{
				case BluetoothProfile.STATE_CONNECTED:
					mConnectionState = STATE_CONNECTED;
					Log.e("gattCallback", "STATE_CONNECTED");
					// The characteristics that ExecuteBleSend writes are only known after service
					// discovery completes.
					mGatt.discoverServices();

					sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.BLE_CONNECT);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					mConnectionState = STATE_DISCONNECTED;
					Log.e("gattCallback", "STATE_DISCONNECTED");
					// The reset is handed to the handler's thread as a BLE_DISCONNECT message
					// instead of running on the callback thread.
					Message msg = bleHandler.obtainMessage();
					msg.what = BLE_DISCONNECT; 

					bleHandler.sendMessage(msg);

					sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.BLE_DISCONNECT);
					break;
				default:
					Log.e("gattCallback", "STATE_OTHER");
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				List<BluetoothGattService> services = gatt.getServices();
				Log.i("onServicesDiscovered", "");
				for (BluetoothGattService service : services) {
					Log.i("Service Name", service.getUuid().toString());
					List<BluetoothGattCharacteristic> characteristics =
							service.getCharacteristics();
					for (BluetoothGattCharacteristic characteristic : characteristics) {
						Log.i("Characteristic Desc", characteristic.getUuid().toString());
						if(characteristic.getUuid().toString().equals("a960c0e1-5fc2-462d-861d-c0f567f69d70"))
						{
							dataCharacteristic = characteristic;

							// Notifications need both the local setCharacteristicNotification call
							// and a write of ENABLE_NOTIFICATION_VALUE to the descriptor on the
							// device; without them no reply bytes reach onCharacteristicChanged.
							gatt.setCharacteristicNotification(characteristic, true); 
							BluetoothGattDescriptor gatDesc = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
							gatDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(gatDesc); 
							Log.i("Notification Set..", gatDesc.getUuid().toString()); 
						}
						if(characteristic.getUuid().toString().equals("a960c0e2-5fc2-462d-861d-c0f567f69d70"))
						{
							// Flag characteristic, written to 1 before and to 0 after each frame's
							// data chunks.
							blePacketValidCharacteristic = characteristic;

						}
						for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
							Log.i("     Gatt Desc", descriptor.getUuid().toString());
						}
					}
				}
				Log.v(TAG, "onServicesDiscovered }");
				sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.GATT_SERVICES_DISCOVERED);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				byte[] data = characteristic.getValue();
				Log.i( "Data Size", "" + data.length);
				Log.i( "Data Read..", byteArrayToHexString(data, data.length));

				try {
					// Appends this notification after the bytes already held; if it would run past
					// the 64-byte buffer, the copy throws and the partial frame is dropped.
					// Example: 16-byte chunks fill offsets 0, 16, 32 and 48, but a 20-byte chunk
					// arriving at offset 48 is discarded along with the 48 bytes before it.
					System.arraycopy(data, 0, msgRec, readLength, data.length);
				}catch (ArrayIndexOutOfBoundsException e) {
					readLength = 0; return;
				}

				readLength += data.length;

				if(readLength >= checkLength) {
					// Full frame: restart reassembly and notify the handler; the empty message
					// carries code 0, so it is treated as data, not as BLE_DISCONNECT.
					readLength = 0;
					responseOk = false;

					Message msg = bleHandler.obtainMessage();

					bleHandler.sendMessage(msg);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic,
					int status) {
				Log.i("onCharacteristicRead", characteristic.toString());
				byte[] data = characteristic.getValue(); 
				Log.i("Data OnRead Size = ", " "+data.length); 
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic
					characteristic, int status) {
				// Each confirmed write advances state, which moves ExecuteBleSend to its next
				// step. A failed write ends the send; the frame goes again after the reply timeout.
				if(status ==  BluetoothGatt.GATT_SUCCESS) {
					Log.i("\n Chara Write Success", " " + state);
					state++;
					responseOk = true;
				}
				else
				{
					Log.i("Chara Write Failure ", ""+status);
					state = 6;
					responseOk = true;
				}
			}
			@Override 
			public void onDescriptorRead(BluetoothGatt gatt, 
					BluetoothGattDescriptor descripto, int status) { 
				Log.i("Desc Read Status = ", ""+status);
			} 

			@Override 
			public void onDescriptorWrite(BluetoothGatt gatt, 
					BluetoothGattDescriptor descriptor, int status) { 

				if(status == BluetoothGatt.GATT_SUCCESS) { 
					Log.i("Desc Write Success", ""); 
				} else { 
					Log.i("Desc Write Failure ", ""+status); 
				} 
			} 
		};

		private long timer;

		public BLECommunication(SpektrumFSKProtocol fskProtocol, BluetoothDevice bleDevice, Context appContext) {

			this.fskProtocol = fskProtocol;
			this.Bluetooth_Parent_Context = appContext;

			broadcastManager = LocalBroadcastManager.getInstance(Bluetooth_Parent_Context);



		}

		// Converts the first iavailable bytes of the array to a hex string.
		public static String byteArrayToHexString(byte[] b, int iavailable) {
			int i;
			StringBuffer buffer;
			buffer = new StringBuffer();
			for( i = 0; i < iavailable; i++ ) {
				// Masking gives 0..255 even for negative bytes, and values below 0x10 get a
				// leading zero, so {0x0A, (byte)0xFF} gives "0a ff ". iavailable must not exceed
				// b.length.
				int intVal = b[i] & 0xff;
				if( intVal < 0x10 ) {
					buffer.append("0");
				}
				buffer.append( Integer.toHexString(intVal) + " ");
			}
			return buffer.toString();
		}

		public BLECommunication(SpektrumFSKProtocol fskProtocol, Context appContext) {

			this.fskProtocol = fskProtocol;
			this.Bluetooth_Parent_Context = appContext;

			broadcastManager = LocalBroadcastManager.getInstance(Bluetooth_Parent_Context);

			// The no-argument Handler binds to the Looper of the constructing thread, so the
			// runnables and handleMessage run there; that thread must have a Looper.
			bleHandler = new BLEHandler( BLECommunication.this );
		}

		public void connectToDevice(BluetoothDevice bleDevice)
		{
			// Connects only while no GATT client exists; later calls do nothing until mGatt is
			// replaced by connect().
			if(mGatt == null) {
				Activity activity = ((AS3XManager) Bluetooth_Parent_Context).mainActivity;


				mGatt = bleDevice.connectGatt(Bluetooth_Parent_Context, false, gattCallback);
			}
		}

		private void sendMessageToGUI(Serializable status)
		{
			Intent fskUpdateIntent = new Intent(BLECommunication.intentName);
			// Receivers registered for intentName read the status from the "message" extra.
			fskUpdateIntent.putExtra("message", status); 
			broadcastManager.sendBroadcast(fskUpdateIntent);
		}

		public void run() {

			initCommunication();

			while (running) {

				// While the protocol is paused the state machine holds its state and polls every
				// 100 ms.
				if (fskProtocol.isPaused()) {
					comSleep(100);
					continue;
				}

				switch (comState) {
				case DISCOVER : 

					// Waits here until the handler or bleReconnect flags discovery; after a 150 ms
					// pause the acknowledgement is sent with no reply expected.
					if(discoveryRecived == true) {

						comSleep(150);

						messageToSend = fskProtocol.generateDiscoveryACK();
						setComState(COM_STATE.TRANSMIT_NOACK);
					}

					break;

				case WAITING : 
					comSleep(10);
					if (mConnectionState == STATE_CONNECTED) {
						// With nothing to send, the loop asks the protocol to update the receiver
						// and stays in WAITING; when the link is down no packet is prepared and
						// the loop moves on to a transmit state.
						boolean msgQueued = fskProtocol.prepareNextPacket();

						if (msgQueued == false) {
							fskProtocol.updateReceiver();
							break;
						}
					}

					if (acklessMode) {
						setComState(COM_STATE.TRANSMIT_NOACK);
					} else {
						setComState(COM_STATE.TRANSMIT);
					}
					break;

				case TRANSMIT : 
				case TRANSMIT_NOACK :

					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

					try {
						if (comState == COM_STATE.TRANSMIT) comSleep(150);
						timer = 0;

						// A send starts only on a live link with no send in progress (state 0);
						// otherwise nothing is written but the state still moves on, and in
						// TRANSMIT the reply wait then times out and leads to a retry.
						if( mConnectionState == STATE_CONNECTED && state == 0)
						{
							SendMessage(messageToSend.getAsBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
						running = false;
					}

					if (comState == COM_STATE.TRANSMIT_NOACK) {
						setComState(COM_STATE.WAITING);
					} else {
						setComState(COM_STATE.RECEIVE_START);
					}
					break;


				case RECEIVE_START: 

					// timer counts loop passes here, not milliseconds. Each pass sleeps at least
					// 10 ms at the bottom of the loop, so the timeout comes after about 500
					// passes, at least about 5 s. A frame that arrives in the same pass as the
					// timeout still wins, because the received check runs afterwards.
					if (timer++ >= 500) {

						timer = 0;
						setComState(COM_STATE.RECEIVE_TIMEOUT);
					}
					try {

						if (msgReceived == true) {
							timer = 0;
							msgReceived = false;
							setComState(COM_STATE.RECEIVE_COMPLETE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						running = false;
					}
					break;

				case RECEIVE_COMPLETE: 

					synchronized(this) {
						// The frame is rebuilt from the first 64 bytes of msgRec, and the
						// protocol's verdict picks the next state.
						byte[] responseBytes = Arrays.copyOfRange(msgRec, 0, 64);
						STR_FSK_MESSAGE receivedMessage = new STR_FSK_MESSAGE(responseBytes);
						boolean success = fskProtocol.processMessage(receivedMessage);
						finishFrameReception(success);
					}
					break;

				case RECEIVE_TIMEOUT: 

					// No response from the receiver - try again
					setComState(COM_STATE.TRANSMIT);

					break;
				default:
        		  comSleep(10);
        	  		break;

				}
				// Every pass ends with a 10 ms pause, which also sets the pace of the
				// RECEIVE_START count.
				comSleep(10);

			}

		}

		private void initCommunication() {
			this.running = true;
			this.acklessMode = false;

			// Only the header bytes of the keep-alive frame are set; the rest stay zero.
			keepAlive[0] = STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE;
			keepAlive[2] = 0x7A;
			keepAlive[3] = 0x01;

			// Schedules the discovery fallback and the first keep-alive check on the handler
			// thread.
			bleHandler.postDelayed(bleReconnect, 2000);
			bleHandler.postDelayed(keepAliveRun, keep_live_peroid);

			setComState(COM_STATE.DISCOVER);
		}

		public void setMessageToSend(STR_FSK_MESSAGE message) {
			// TRANSMIT sends whatever this holds, so the message must be set before the loop
			// reaches that state.
			messageToSend = new STR_FSK_MESSAGE(message);
		}

		public void setAcklessMode(boolean ackless) {
			acklessMode = ackless;
		}

		/*
		 * Stops the update loop.
		 */
		public void stop() {
			running = false;
		}

		public void setComState(COM_STATE com_state)
		{
			comState = com_state;
		}

		private void finishFrameReception(boolean success) {
			// Resend a failed frame while running, otherwise wait for the next packet
			if (success == false && running == true) {
				setComState(COM_STATE.TRANSMIT);
			} else {
				setComState(COM_STATE.WAITING);
			}

		}

		public void SendMessage(byte[] writeBuff)
		{
			// Returns early only when there is neither a GATT client nor a connection.
			if (mGatt == null && mConnectionState == STATE_DISCONNECTED) 
			{
				return;
			}

			try {

				// Lets ExecuteBleSend start its first write step at once.
				responseOk = true;

				// Keep-alive frames go out as passed in; for any other buffer, messageToSend is
				// sent instead.
				if(writeBuff[0] == STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE) {
					ExecuteBleSend( writeBuff);
				}
				else
					ExecuteBleSend(messageToSend.getAsBytes());

			} catch (Exception e)
			{
				Log.e(TAG, e.getMessage());
				// A failed send resets the step counter so that the next TRANSMIT can start a send
				// again.
				state = 0;
			}
			Log.i(TAG, "Data Sent:");
			Log.i( TAG, byteArrayToHexString(writeBuff, writeBuff.length));

			Log.i( TAG, "Sent Packet Length:"+writeBuff.length);

		}

		public void initTimer() {

			timer = System.currentTimeMillis();
		}

		// Sets the valid flag, writes the 64-byte message as four 16-byte chunks,
		// then clears the flag; each step waits for the previous write to complete.
		public void ExecuteBleSend(byte[] msgToSend)
		{
			int validPacket = 1;
			// state is shared with onCharacteristicWrite. The loop ends once the step-5 write is
			// confirmed or a write fails (state 6), or the link drops, and then state is reset to 0.
			// msgToSend must hold at least 64 bytes.
			while (state <= 5 && mConnectionState == STATE_CONNECTED) 
			{
				// Without a confirmed write nothing is written in this pass; setNOP below spins
				// until the confirmation arrives or the link drops.
				if(responseOk)
					switch (state) 
					{
					case 0:
					{
						responseOk = false;
						Log.i("BLE_Valid State 1 ", "" + state);
						// Writes the single byte 1 at offset 0 of the flag characteristic.
						blePacketValidCharacteristic.setValue(validPacket, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						mGatt.writeCharacteristic(blePacketValidCharacteristic);
						break;
					}
					case 1:
					{
						responseOk = false;
						Log.i("Data Pack"+" ", "" + state);
						byte[] dataPacket = new byte[16];
						// Steps 1 to 4 each copy 16 bytes, from offsets 0, 16, 32 and 48.
						System.arraycopy(msgToSend, 0, dataPacket, 0, dataPacket.length);
						dataCharacteristic.setValue(dataPacket);
						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					}
					case 2:
					{
						responseOk = false;
						Log.i("Data Pack"+" ", "" + state);
						byte[] dataPacket = new byte[16];
						System.arraycopy(msgToSend, 16, dataPacket, 0, dataPacket.length);
						dataCharacteristic.setValue(dataPacket);
						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					}
					case 3:
					{
						responseOk = false;
						Log.i("Data Pack"+" ", "" + state);
						byte[] dataPacket = new byte[16];
						System.arraycopy(msgToSend, 32, dataPacket, 0, dataPacket.length);
						dataCharacteristic.setValue(dataPacket);
						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					}
					case 4:
					{
						responseOk = false;
						Log.i("Data Pack"+" ", "" + state);
						byte[] dataPacket = new byte[16];
						System.arraycopy(msgToSend, 48, dataPacket, 0, dataPacket.length);
						dataCharacteristic.setValue(dataPacket);
						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					}
					case 5:
					{
						responseOk = false;
						Log.i("Ble Valid Pack 0"+" ", "" + state);
						blePacketValidCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						mGatt.writeCharacteristic(blePacketValidCharacteristic);
						break;
					}
					}

				setNOP(150);
			}
			state = 0;
		}

		void setNOP(long mills)
		{
			// Busy-waits with zero-length sleeps until onCharacteristicWrite sets responseOk or
			// the connection state leaves STATE_CONNECTED.
			while(!responseOk && mConnectionState == STATE_CONNECTED)
			{
				try 
				{
					Log.v(TAG, "setNOP");
					Thread.sleep(0);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}

		/***
		 * Uses the Gatt interface to attempt to connect to a Bluetooth Device
		 * @param address, the MAC address of the bluetooth device.
		    * Returns true if the connection attempt was started.
		 */
		public boolean connect(final String address, BluetoothAdapter mBluetoothAdapter) {

			Log.v(TAG, "connect");			

			if (mBluetoothAdapter == null || address == null) {
				return false;
			}

			// Previously connected device.  Try to reconnect.
			if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
					&& mGatt != null) {
				if (mGatt.connect()) {
					mConnectionState = STATE_CONNECTING;
					return true;
				} else {
					return false;
				}
			}

			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				return false;
			}
			// The client of another device is closed before it is replaced.
			if (mGatt != null) {
				mGatt.close();
			}
			// We want to directly connect to the device, so we are setting the autoConnect
			// parameter to false.
			mGatt = device.connectGatt(Bluetooth_Parent_Context, false, gattCallback);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// On adapters that support other LE PHYs, request the 1M PHY
				if (mBluetoothAdapter.isLe2MPhySupported() || mBluetoothAdapter.isLeCodedPhySupported()) {
					mGatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK,
							BluetoothDevice.PHY_OPTION_NO_PREFERRED);
				}
			}

			mBluetoothDeviceAddress = address;
			// Only marks the attempt as started; onConnectionStateChange sets STATE_CONNECTED once
			// the link is up.
			mConnectionState = STATE_CONNECTING;
			return true;
		}

		public void disconnect() {

			// The drop is then reported through onConnectionStateChange, which posts the handler's
			// reset.
			if (mGatt != null)
				mGatt.disconnect();
		}

		/**
		 * Static and holding only a weak reference, so pending messages and runnables don't keep
		 * the communication object reachable; messages arriving after it is collected are ignored.
		 */
		static class BLEHandler extends Handler {

			private final WeakReference<BLECommunication> mBleCommunicationWeakReference;

			public BLEHandler(BLECommunication bleCommunication) {
				mBleCommunicationWeakReference = new WeakReference<BLECommunication>(bleCommunication);
			}

			@Override
			public void handleMessage(Message msg) {
				final BLECommunication bleCommunication = mBleCommunicationWeakReference.get();
				if (null != bleCommunication) {

					if (msg.what == BLE_DISCONNECT) {

						// Clears reassembly and discovery flags so that the next connection starts
						// with a fresh discovery, stops the keep-alive and pending timeout
						// runnables, then stops the FSK protocol and tells the parent context that
						// the link is down.
						bleCommunication.readLength = 0;
						bleCommunication.checkLength = 64;
						bleCommunication.fskProtocol.receiverIsConnected = false;
						bleCommunication.discoveryRecived = false;
						bleCommunication.isGotStartPack = false;
						msgReceived = false;
						bleCommunication.bleHandler.removeCallbacks(bleCommunication.keepAliveRun);
						bleCommunication.bleHandler.removeCallbacks(bleCommunication.programmingModeTimeOut);

						((AS3XManager) bleCommunication.Bluetooth_Parent_Context).stopFSKprotocol();

						((AS3XManager) bleCommunication.Bluetooth_Parent_Context).setBleDisconnected();

						Log.i(TAG, "Disconnected");
					}
					else 
					{
						// A completed frame whose first byte is the discovery start byte puts the
						// loop back into discovery instead of going to RECEIVE_START.
						if(bleCommunication.msgRec[0] == STR_FSK_MESSAGE.START_BYTE_CABLE_DISCOVERY)
						{
							bleCommunication.setComState(COM_STATE.DISCOVER);
							bleCommunication.discoveryRecived = true;
							bleCommunication.isGotStartPack = true;
						}
						else
						{
							msgReceived = true;
						}
					}
				}
			}

		}
}
