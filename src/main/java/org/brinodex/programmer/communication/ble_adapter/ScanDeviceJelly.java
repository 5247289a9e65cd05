/*
 * Scans for Bluetooth LE devices through the adapter's legacy LE scan API and passes every found
 * device, unfiltered, to the DeviceScan listener. A started scan stops itself after SCAN_PERIOD
 * and then reports OnScanStop.
 */
package org.brinodex.programmer.communication.ble_adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class ScanDeviceJelly {
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceScan deviceScan;

    public void setDeviceScanListener(DeviceScan ds)
    {
        this.deviceScan = ds;
    }
    public ScanDeviceJelly(BluetoothAdapter mBluetoothAdapter)
    {
        this.mBluetoothAdapter = mBluetoothAdapter;
    }

    /**
     * Created with the constructing thread's Looper, so this object must be built on a thread that
     * has one.
     */
    Handler mHander = new Handler();
    private static final long SCAN_PERIOD = 10000;

    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Devices found while no listener is set are discarded.
            if(deviceScan !=null)
            {

                deviceScan.OnGetDeviceList(bluetoothDevice);
            }
        }
    };

    public void scanLeDevice18(final boolean enable) {
        // A stop, or a new start, drops the delayed stop of an earlier scan.
        mHander.removeCallbacksAndMessages(null);
        if (enable) {

            // Fires after SCAN_PERIOD, 10000 ms, which is 10 seconds.
            mHander.postDelayed(new Runnable() {

                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if(deviceScan !=null)
                    {
                        deviceScan.OnScanStop();
                    }
                }
            }, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
