/*
 * Stand-in for the FTDI D2XX driver's D2xxManager, which is not served. There is no USB device
 * here: a device is present only while a test has attached one with attach().
 */
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {

    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0;

    private static D2xxManager instance;
    private static FT_Device attachedDevice;

    private int vendorId;
    private int productId;

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /**
     * Plugs a new device in (for tests). It stays closed until the app opens it with openByIndex.
     */
    public static synchronized FT_Device attach() {
        attachedDevice = new FT_Device();
        return attachedDevice;
    }

    /**
     * Unplugs the attached device (for tests): it is closed and no longer listed.
     */
    public static synchronized void detach() {
        if (attachedDevice != null) {
            attachedDevice.close();
            attachedDevice = null;
        }
    }

    public boolean setVIDPID(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
        return true;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public int createDeviceInfoList(Context context) {
        synchronized (D2xxManager.class) {
            return attachedDevice != null ? 1 : 0;
        }
    }

    public FT_Device openByIndex(Context context, int index) {
        synchronized (D2xxManager.class) {
            if (index != 0 || attachedDevice == null) {
                return null;
            }
            attachedDevice.open();
            return attachedDevice;
        }
    }
}
