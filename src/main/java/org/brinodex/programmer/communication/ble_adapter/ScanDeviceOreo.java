/*
 * Scans for Bluetooth LE devices on SDK 26 and above with BluetoothLeScanner, in low-latency mode
 * and limited to devices advertising one fixed name. Found devices, whether single or batched, go
 * to the DeviceScan listener. The scan has no timer and runs until scanLeDevice26(false) is
 * called.
 */
package org.brinodex.programmer.communication.ble_adapter;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(26)
public class ScanDeviceOreo {
    private DeviceScan deviceScan;
    private List<ScanFilter> filters;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    public void setDeviceScanListener(DeviceScan ds)
    {
        this.deviceScan = ds;
    }
    public ScanDeviceOreo(BluetoothAdapter mBluetoothAdapter)
    {
        // The scanner is null when Bluetooth is off, hence the checks before each start and stop.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // With legacy set to false, extended advertisements are reported as well as legacy ones,
        // and every PHY the hardware supports is scanned.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setLegacy(false)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .build();
        filters = new ArrayList<>();
        // Only devices advertising exactly this name pass the filter.
        filters.add(new ScanFilter.Builder().setDeviceName("Horizon BLE").build());
    }
    /**
     * stopScan finds the running scan by its callback, so the same object is used to start and to
     * stop.
     */
    ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("ScanCallback", "onScanResult " + result.getDevice().getAddress());
            BluetoothDevice btDevice = result.getDevice();
            if(deviceScan !=null)
            {
                deviceScan.OnGetDeviceList(btDevice);
            }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.i("ScanCallback", "onBatchScanResults " + results.get(0).getScanRecord().getTxPowerLevel());
            // Repeated devices are forwarded again; the listener removes repeats.
            for (ScanResult sr : results) {
                    if(deviceScan !=null)
                    {
                        deviceScan.OnGetDeviceList(sr.getDevice());
                    }
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode );
        }
    };
    public void scanLeDevice26(final boolean enable) {
        if (enable) {
            if (mLEScanner != null) {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        } else {
            if (mLEScanner != null) {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }
}
