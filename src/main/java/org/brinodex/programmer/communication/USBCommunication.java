/*
 * Drives the serial link to the cable through an FTDI device as a loop of states. It first waits
 * for the cable's discovery frame and answers it without expecting a reply. Then it sends each
 * packet the protocol prepares, reads the reply, and passes the reply to the protocol for
 * checking. If a reply is missing or fails its check, the same frame is sent again until one
 * passes or the loop stops. The running flag, the paused check and an open device control the
 * loop, and the device is closed when the loop ends.
 */
package org.brinodex.programmer.communication;

import android.util.Log;

import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;

public class USBCommunication extends DataCommunication{

    private static final String TAG 			= "USB Comm";

    private FT_Device 				ftDevice;
    /**
     * When true, WAITING sends frames through TRANSMIT_NOACK, so no reply is read for them.
     */
    public boolean 					acklessMode;
    public COM_STATE 				comState;
    /**
     * Frame currently being sent; it is kept until a reply passes, so retries resend the same
     * bytes.
     */
    private STR_FSK_MESSAGE 		messageToSend;

    public enum COM_STATE {
        DISCOVER,
        WAITING,
        TRANSMIT,
        TRANSMIT_NOACK,
        RECEIVE_START,
        RECEIVE_COMPLETE,
        RECEIVE_TIMEOUT
    }

    public USBCommunication(SpektrumFSKProtocol protocol, FT_Device device) {
        fskProtocol 	= protocol;
        ftDevice 		= device;
    }

    @Override
    public void run() {

        initCommunication();

        int 	numRead 		= 0;				// number of bytes currently in buffer
        // 128 bytes hold two 64-byte frames; replies are read from the second half.
        byte[] 	packetBuffer 	= new byte[128];	// 2 packet slots at once.

        while (running) {
            // While the protocol is paused the loop polls every 100 ms without touching the
            // device.
            if (fskProtocol.isPaused()) {
                comSleep(100);
                continue;
            }

            if (ftDevice.isOpen() == false)	{
                running = false;
                break;
            }

            switch (comState) {
                case DISCOVER:
                    // read data until we find a discovery packet, then acknowledge it.
                    byte buf[] = new byte[256];
                    try {
                        // Reads up to 200 bytes, waiting at most 500 ms.
                        numRead = ftDevice.read(buf,200,500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Exception in read.");
                        running = false;
                    }

                    if (numRead > 0) {
                        Log.d(TAG, "Received size: " + numRead);
                        int		offset = 0;

                        // Finds the first discovery start byte; if none is found, offset stays 0
                        // and parsing starts at the first byte.
                        for (int i = 0; i < numRead; i++) {
                            if (buf[i] == STR_FSK_MESSAGE.START_BYTE_CABLE_DISCOVERY) {
                                offset = i;
                                break;
                            }
                        }

                        // Frame length is payload size + 4, e.g. size byte 6 gives a 10-byte
                        // frame.
                        int discLen 	= (buf[offset+1] & 0xff) + 4;

                        // The state stays DISCOVER, so the next read starts over.
                        if (offset+discLen > numRead) {
                            Log.d(TAG, "Possible truncated discovery packet.");
                            continue;
                        }

                        byte 	discBuf[] 	  = Arrays.copyOfRange(buf, offset, offset+discLen);
                        STR_FSK_MESSAGE	discMessage = new STR_FSK_MESSAGE(discBuf);
                        boolean			crc 	= fskProtocol.processMessage(discMessage);

                        // The frame must both pass the protocol's check and really be a discovery
                        // frame before the cable is answered.
                        if (crc == false || discMessage.startByte != STR_FSK_MESSAGE.START_BYTE_CABLE_DISCOVERY) {
                            Log.d(TAG, "Possible discovery packet failed CRC.");
                            continue;
                        }

                        messageToSend = fskProtocol.generateDiscoveryACK();
                        setComState(COM_STATE.TRANSMIT_NOACK);

                    } else {
                        Log.d(TAG, "Discovery time out. Received size: " + numRead);
                    }
                    break;
                case WAITING:
                    // send the next packet once the protocol has one ready
                    if (fskProtocol.prepareNextPacket() == false) {
                        fskProtocol.updateReceiver();
                        if (fskProtocol.packetsRemaining() == 0) {
                            comSleep(10);
                        }
                        continue;
                    }

                    if (acklessMode) {
                        setComState(COM_STATE.TRANSMIT_NOACK);
                    } else {
                        setComState(COM_STATE.TRANSMIT);
                    }
                    break;
                case TRANSMIT:
                case TRANSMIT_NOACK:
                    // transmit messageToSend, then wait for the reply unless no ack is expected
                    try {
                        // Flag value 3 purges both RX and TX buffers, so stale bytes cannot be
                        // mistaken for the reply.
                        ftDevice.purge((byte) 3);	// purge RX and TX
                        ftDevice.write(messageToSend.getAsBytes(), STR_FSK_MESSAGE.MAX_FSK_MESSAGE_LENGTH, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Exception in write/purge.");
                        running = false;
                    }

                    if (comState == COM_STATE.TRANSMIT_NOACK)
                        setComState(COM_STATE.WAITING);
                    else
                        setComState(COM_STATE.RECEIVE_START);
                    break;
                case RECEIVE_START:
                    try {
                        // Waits at most 50 ms for up to 128 bytes.
                        numRead = ftDevice.read(packetBuffer, packetBuffer.length, 50);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Exception in read.");
                        running = false;
                    }

                    // Only bytes past the first 64 are treated as the reply, so at least 65 bytes
                    // are needed for any reply.
                    if (numRead > 64) {
                        setComState(COM_STATE.RECEIVE_COMPLETE);
                    }
                    else {
                        setComState(COM_STATE.RECEIVE_TIMEOUT);
                    }
                    break;
                case RECEIVE_COMPLETE:
                    // process whatever is in the buffer
                    byte 	msgBuf[] 	 = Arrays.copyOfRange(packetBuffer, 64, numRead);
                    STR_FSK_MESSAGE	reply = new STR_FSK_MESSAGE(msgBuf);
                    boolean		crc 	 = fskProtocol.processMessage(reply);

                    // finish up
                    finishFrameReception(crc);
                    break;
                case RECEIVE_TIMEOUT:
                    // no reply in time, resend the message.
                    Log.d(TAG, "Time out. Received size: " + numRead);
                    // No retry limit here: the frame is resent until a reply arrives or running is
                    // cleared.
                    setComState(COM_STATE.TRANSMIT);
                    break;
                default:
                    comSleep(10);
                    break;
            }
        }

        // Runs once the loop ends, whether by stop, a device error or a closed device.
        ftDevice.close();
    }

    ////////////////
    // Helpers
    ////////////////

    // This function initiates the wait for discovery method of communication.
    private void initCommunication() {
        running     = true;
        acklessMode = false;
        setComState(COM_STATE.DISCOVER);

        // purge
        try {
            ftDevice.purge((byte) 3);
            // Writes one all-zero 64-byte frame after purging; write errors here are printed but
            // do not stop the thread.
            ftDevice.write(new byte[64], 64, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMessageToSend(STR_FSK_MESSAGE msg) {
        // Keeps a copy, so later changes to msg by the caller do not alter a frame awaiting retry.
        messageToSend = new STR_FSK_MESSAGE(msg);
    }

    @Override
    public void setAcklessMode(boolean enable) {
        acklessMode = enable;
    }

    @Override
    public void stop() {
        // Takes effect at the next loop check, after the current state step finishes.
        running = false;
    }

    private void setComState(COM_STATE new_state) {
        comState = new_state;
    }

    private void finishFrameReception(boolean crcCheckOK) {
        // A failed check resends the frame, unless the loop is stopping, when it returns to
        // WAITING instead.
        if(crcCheckOK || !running) {
            setComState(COM_STATE.WAITING);
        } else {
            Log.e(TAG, "Error in packet");
            setComState(COM_STATE.TRANSMIT);
        }
    }
}
