/*
 * Stand-in for the FTDI D2XX driver's FT_Device, which is not served. There is no USB device
 * here: an attached device is a byte pipe. What the app writes goes to the far end, which a test
 * reads with farEndRead; what the test writes with farEndWrite is what the app reads. Nothing
 * answers by itself. The line settings the app makes are recorded for the test to check.
 */
package com.ftdi.j2xx;

import java.util.Arrays;

public class FT_Device {

    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;

    private final Pipe toApp = new Pipe();
    private final Pipe toFarEnd = new Pipe();
    private volatile boolean open;

    private int baudRate;
    private byte dataBits;
    private byte stopBits;
    private byte parity;
    private short flowControl;

    FT_Device() {
    }

    void open() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public boolean resetDevice() {
        return true;
    }

    public boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return true;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return true;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        this.flowControl = flowControl;
        return true;
    }

    public byte getLatencyTimer() {
        return 16;
    }

    /**
     * Waits until length bytes have come from the far end or waitMs has passed, then takes what
     * is there, up to length. Returns the number of bytes read.
     */
    public int read(byte[] data, int length, long waitMs) {
        return toApp.take(data, length, waitMs);
    }

    /**
     * Hands length bytes to the far end. Returns the number of bytes written.
     */
    public int write(byte[] data, int length, boolean wait) {
        toFarEnd.put(data, length);
        return length;
    }

    /**
     * FT_PURGE_RX drops the bytes the app has not read yet. Bytes already written are on the
     * line, so FT_PURGE_TX leaves what the far end has not read.
     */
    public boolean purge(byte flags) {
        if ((flags & FT_PURGE_RX) != 0) {
            toApp.clear();
        }
        return true;
    }

    ////////////////
    // Far end (the test playing the transmitter)
    ////////////////

    /**
     * Sends bytes to the app, for its next read.
     */
    public void farEndWrite(byte[] data) {
        toApp.put(data, data.length);
    }

    /**
     * Waits until length bytes written by the app are there or waitMs has passed, then takes what
     * is there, up to length. Returns the number of bytes read.
     */
    public int farEndRead(byte[] data, int length, long waitMs) {
        return toFarEnd.take(data, length, waitMs);
    }

    /**
     * Number of bytes written by the app that the far end has not read yet.
     */
    public int farEndAvailable() {
        return toFarEnd.size();
    }

    public int getBaudRate() {
        return baudRate;
    }

    public byte getDataBits() {
        return dataBits;
    }

    public byte getStopBits() {
        return stopBits;
    }

    public byte getParity() {
        return parity;
    }

    public short getFlowControl() {
        return flowControl;
    }

    /**
     * Bytes in one direction, in the order they were written.
     */
    private static class Pipe {
        private byte[] bytes = new byte[0];

        synchronized void put(byte[] data, int length) {
            int old = bytes.length;
            bytes = Arrays.copyOf(bytes, old + length);
            System.arraycopy(data, 0, bytes, old, length);
            notifyAll();
        }

        synchronized int take(byte[] data, int length, long waitMs) {
            long end = System.currentTimeMillis() + waitMs;
            while (bytes.length < length) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            int count = Math.min(length, bytes.length);
            System.arraycopy(bytes, 0, data, 0, count);
            bytes = Arrays.copyOfRange(bytes, count, bytes.length);
            return count;
        }

        synchronized void clear() {
            bytes = new byte[0];
        }

        synchronized int size() {
            return bytes.length;
        }
    }
}
