package org.brinodex.programmer.communication.ble_adapter;

import android.bluetooth.BluetoothDevice;

/**
 * Creates an interface to return the scanned devices from an android phone to this application
 */

public interface DeviceScan {
	/**
	 * Called once per scan hit, so the same device can arrive many times.
	 */
	void OnGetDeviceList(BluetoothDevice bluetoothDevice);
	void OnScanStop();
}
