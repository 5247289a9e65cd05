/*
 * Scans for Bluetooth LE devices with the BluetoothLeScanner API in low-latency mode and reports
 * only devices that advertise one fixed name. Each result, whether single or batched, goes to the
 * DeviceScan listener. A scan has no timer here and runs until scanLeDevice21(false) is called.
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
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class ScanDeviceLollyPop
{
    private DeviceScan deviceScan;
    private List<ScanFilter> filters;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private BluetoothAdapter mBluetoothAdapter;
    private static final long SCAN_PERIOD = 10000;
    public void setDeviceScanListener(DeviceScan ds)
    {
        this.deviceScan = ds;
    }
    public ScanDeviceLollyPop(BluetoothAdapter mBluetoothAdapter)
    {
        this.mBluetoothAdapter = mBluetoothAdapter;
        // The scanner can be null, for example when Bluetooth is off, which is why each start and
        // stop checks it first.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        // Filters on the advertised name, so only devices advertising exactly this name are
        // reported.
        filters.add(new ScanFilter.Builder().setDeviceName("Horizon BLE").build());
    }
    Handler mHander = new Handler();
    /**
     * The same callback object is passed to startScan and stopScan, because stopScan identifies
     * the running scan by its callback.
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
            // Every result is forwarded even when it repeats; removing repeats is left to the
            // listener.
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
    @TargetApi(21)
    public void scanLeDevice21(final boolean enable) {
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
