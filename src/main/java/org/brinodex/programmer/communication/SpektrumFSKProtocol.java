/*
 * Runs a request-and-acknowledge message protocol with a receiver over a pluggable link (serial
 * cable, USB or BLE) and keeps a local model's parameter bytes in step with the receiver's.
 * Request builders turn pending work into STR_FSK_MESSAGE packets in transmitQueue. The link
 * thread calls prepareNextPacket to take one packet at a time and hands each reply to
 * processMessage. While disconnected an ID request leads the queue; its reply triggers version
 * checks and a whole-block CRC compare in verifySync, which may split into chunk CRC checks and
 * collect differing ranges in addressSyncRequests for generateAddressSyncMessages to turn into
 * reads or writes. updateReceiver later diffs local bytes against a copy of the receiver's and
 * queues single-byte writes. Progress is reported to the GUI through local broadcasts.
 */
package org.brinodex.programmer.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ftdi.j2xx.FT_Device;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.extraclass.LZF;
import org.brinodex.programmer.models.AS3X_V1_Parameters;
import org.brinodex.programmer.models.DXe_Parameters;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Parameters;

/**
 * This class controls the FSK communication protocol with the receiver,
 * providing interfaces to run the communication bus. The class utilises an interface {@link DataCommunication}
 * in order to directly access
 * various interfaces (USB, Bluetooth etc).<br>
 * The primary functionality resides in processMessage and prepareNextPacket.
 * FSK messages are queued individually and handed to the link
 * driver.<br>
 * When the current packet is acknowledged, a new message (which can be of any
 * type) is sent.<br>
 * <br>
 * The class uses a {@link LocalBroadcastManager} to send updates to the GUI.
 */
public class SpektrumFSKProtocol {
    /**
     * Highest protocol version a receiver may report in its ID reply; a receiver reporting 1 or 2
     * is accepted, one reporting 3 is refused and the protocol pauses.
     */
    public static final int FSK_PROTOCOL_VERSION = 2;
    private static final String TAG = "FSK Protocol";
    /**
     * Register bytes per sequential message on v2 cable, USB and BLE links; a v1 cable gets 56
     * instead, and advanced writes subtract 2 from this for their payload step.
     */
    private static final int MAX_SEQUENTIAL_SIZE = 58;
    /**
     * Bit in the options byte of advanced read and write messages marking the payload as LZF
     * compressed; it is tested with a mask, so other option bits can sit beside it.
     */
    public static final int ADV_WRITE_COMPRESSION = 1;

    /**
     * Action of every broadcast sendMessageToGUI sends; a GUI receiver has to register for this
     * action to get any update.
     */
    public static String intentName = "org.brinodex.programmer.FSK_UPDATE";

    // Protocol variables
    public boolean receiverIsConnected = false;
    /**
     * Set when updateReceiver queued writes outside stream and seek-bar mode, or by
     * isFlash(false); the next prepareNextPacket then queues a flash-save message, and
     * requestSaveFlash clears the flag.
     */
    public boolean saveFlash = false;
    /**
     * Set on a bad checksum, a NACK or an unknown start byte; while set, prepareNextPacket reports
     * a packet as sent without taking one from the queue, so the link sends its current message
     * again. The next message with a valid CRC clears it.
     */
    public boolean retransmitPacket = false;
    /**
     * Chooses LZF advanced reads and writes for out-of-sync ranges and makes prepareNextPacket
     * count raw rather than wire bytes for advanced writes.
     */
    public boolean compression;
    /**
     * Raised when the receiver acknowledges RAM or sequential writes, on a NACK or on a CRC
     * mismatch, and lowered by a flash-save acknowledgement or a matching whole-block CRC.
     */
    public boolean shouldSaveFlash = false;
    /**
     * While true, pending writes go out as ackless RAM writes, the link runs in ackless mode,
     * updateReceiver requests no flash save and prepareNextPacket sends no sync-progress
     * broadcasts.
     */
    public boolean streamMode = false;
    /**
     * Volatile because the diff thread of updateReceiver sets it while resetCommunication polls it
     * from another thread; while true no second diff starts and a reset waits before dropping
     * receiverStructs.
     */
    public volatile boolean threadLock = false;
    //Calculating compression ratio
    public int linkBytesTransfered = 0;
    /**
     * Compression accounting: data bytes count advanced writes and compressed reads at their raw
     * size, link bytes count what crossed the link; getCompressionRatio divides the two.
     */
    public int dataBytesTranfered = 0;
    /**
     * Link controlling the communication interface.
     */
    private DataCommunication fskLink;
    /**
     * Set only by startBleCommunicationService; stopCommunicationService interrupts it so the BLE
     * loop can leave.
     */
    Thread fskLinkThread;
    /**
     * Product ID byte taken from data[4] of the ID reply; zero until a reply arrives.
     */
    private byte connectedPID;
    /**
     * On a whole-block CRC mismatch, true resends the whole block at once, while false first asks
     * for 128-byte chunk CRCs so only differing ranges are moved.
     */
    private boolean fullSync;
    private int maxSequentialSize;
    private int successPackets = 0;
    private int checkSumFailedCounter = 0;
    /**
     * True from the first packet handed out until the queue runs dry, so SYNC_IN_PROGRESS and
     * SYNC_COMPLETE are each broadcast once per burst.
     */
    private boolean notifiedGui = false;
    /**
     * While true, prepareNextPacket sends nothing and updateReceiver does not diff; set when the
     * ID reply shows an incompatible receiver, cleared by resume or resetCommunication.
     */
    private Boolean paused = false;
    // Application instance
    private AS3XManager application;
    // Sends messages to the GUI
    private LocalBroadcastManager broadcastManager;
    /**
     * While true, updateReceiver queues writes without asking for a flash save; isFlash(false)
     * lowers it and asks for one.
     */
    private boolean flashFromSeekBar;
    /**
     * Copy of the bytes believed to be on the receiver, made by initStructs after the sync check;
     * null means no check has finished, and updateReceiver then does nothing.
     */
    private Parameters receiverStructs;
    // List of outgoing messages.
    public ArrayList<STR_FSK_MESSAGE> transmitQueue = new ArrayList<>();
    /**
     * Payloads of advanced reads in interactive mode, oldest first, taken by getInteractiveData.
     */
    private ArrayList<byte[]> receivedData = new ArrayList<>();
    private boolean interactiveMode = false;
    // Pending requests
    protected ArrayList<writeAddress> writeAddressRequests = new ArrayList<>();
    /**
     * Ranges found out of sync, start inclusive and end exclusive; generateAddressSyncMessages
     * drains them.
     */
    protected ArrayList<addressSync> addressSyncRequests = new ArrayList<>();
    /**
     * CRC ranges asked of the receiver in send order; each 4-byte CRC in a CRC reply is matched
     * with the head of this list.
     */
    protected ArrayList<CRCRequest> crcRequests = new ArrayList<>();
    /**
     * Advanced reads awaiting their reply, in send order; a reply is matched with the head by
     * start address.
     */
    protected ArrayList<ReadRequest> readRequests = new ArrayList<>();
    /**
     * Register block size of the current model, read again on every start and reset; it bounds the
     * whole-block CRC, the diff loop and the chunk split.
     */
    private int parameterSize;

    /**
     * No link exists until one of the start methods runs.
     */
    public SpektrumFSKProtocol(AS3XManager app) {
        application = app;
        broadcastManager = LocalBroadcastManager.getInstance(application);
    }

    /**
     * Maps the product ID of the last ID reply; before any reply it maps ID 0.
     */
    public Model.ModelType getConnectedType() {
        return Model.ModelType.getTypeFromID(connectedPID);
    }

    /**
     * Returns the protocol to its unconnected state, so the next prepareNextPacket queues an ID
     * request and the whole sync runs again.
     */
    public void resetCommunication() {
        receiverIsConnected = false;
        retransmitPacket = false;
        writeAddressRequests.clear();
        crcRequests.clear();
        addressSyncRequests.clear();
        readRequests.clear();
        transmitQueue.clear();
        // Waits in 1 ms steps for a running diff thread to finish before receiverStructs is
        // dropped; an interrupt ends the wait early.
        while (threadLock) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        receiverStructs = null;
        // Read again because the current model may have changed, and with it the register block
        // size.
        parameterSize = application.modelCache.getCurrentModel().getParameters()
                .getSizeFPREGS();
        // A pause from an incompatible receiver would otherwise keep prepareNextPacket silent
        // after the reset.
        if (isPaused()) {
            resume();
        }
    }

    /**
     * Enables support for compressed I/O
     */
    public void setCompression(boolean enable) {
        // Read when sync ranges are turned into messages and when prepareNextPacket counts bytes;
        // a change affects only later messages.
        compression = enable;
    }

    /**
     * Sets the max messages length for serial I/O
     * 58 bytes for FSK v2 - 56 bytes for FSK v1
     */
    public void setV2FSK(boolean enable) {
        // v2 links carry 58 register bytes per sequential message, v1 links 56.
        if (enable) {
            maxSequentialSize = MAX_SEQUENTIAL_SIZE;
        } else {
            maxSequentialSize = 56;
        }
    }

    public void setFullSync(boolean enable) {
        // Read when a whole-block CRC mismatch is handled in verifySync.
        fullSync = enable;
    }

    /**
     * Serial cable link; any running link is stopped first so two link threads never drive the
     * same queue.
     */
    public void startCommunicationService(boolean v2Cable, boolean enableCompression, boolean fullSync) {
        stopCommunicationService();
        fskLink = new FSKCommunication(this);
        new Thread(fskLink).start();
        compression = enableCompression;
        this.fullSync = fullSync;
        if (v2Cable) {
            maxSequentialSize = MAX_SEQUENTIAL_SIZE;
        } else {
            maxSequentialSize = 56;
        }
        parameterSize = application.modelCache.getCurrentModel()
                .getParameters().getSizeFPREGS();
    }

    /**
     * USB link over the given device handle, always with the v2 message size.
     */
    public void startCommunicationService(FT_Device ftDevice, boolean enableCompression, boolean fullSync) {
        stopCommunicationService();
        fskLink = new USBCommunication(this, ftDevice);
        new Thread(fskLink).start();
        compression = enableCompression;
        this.fullSync = fullSync;
        maxSequentialSize = MAX_SEQUENTIAL_SIZE;
        parameterSize = application.modelCache.getCurrentModel()
                .getParameters().getSizeFPREGS();
    }

    /**
     * Creates the BLE link without starting its thread; an existing BLE link is kept, and
     * startBleCommunicationService starts it later.
     */
    public void initBleService() {
        stopCommunicationService();//don't think this is needed, but it won't hurt
        if (!(fskLink instanceof BLECommunication)) {
            fskLink = new BLECommunication(this, AS3XManager.context);
        }
    }

    /**
     * False when no link exists, otherwise the link's own running flag.
     */
    public boolean isRunning() {
        return fskLink != null ? fskLink.running : false;
    }

    /**
     * Reuses a BLE link made by initBleService, or makes one, and runs it on a daemon thread at
     * top Java priority; setThreadPriority(-2) raises the calling thread, not the new one.
     */
    public void startBleCommunicationService(boolean enableCompression, boolean fullSync) {
        Log.v(TAG, "startBleCommunicationService");
        if (!(fskLink instanceof BLECommunication)) {
            stopCommunicationService();//don't think this is needed, but it won't hurt
            fskLink = new BLECommunication(this, AS3XManager.context);
        }
        if (fskLink != null) {
            fskLinkThread = new Thread(fskLink);
            fskLinkThread.setDaemon(true);
            fskLinkThread.setPriority(Thread.MAX_PRIORITY);
            android.os.Process.setThreadPriority(-2);
            fskLinkThread.start();
        }
        compression = enableCompression;
        this.fullSync = fullSync;
        maxSequentialSize = MAX_SEQUENTIAL_SIZE;
        parameterSize = application.modelCache.getCurrentModel()
                .getParameters().getSizeFPREGS();
    }

    /**
     * BLE link bound to a given device, started on a plain thread that is not kept in
     * fskLinkThread.
     */
    public void startCommunicationService(BluetoothDevice HBleDevice, boolean enableCompression, boolean fullSync) {
        stopCommunicationService();
        fskLink = new BLECommunication(this, HBleDevice, application.getApplicationContext());
        new Thread(fskLink).start();
        compression = enableCompression;
        this.fullSync = fullSync;
        maxSequentialSize = MAX_SEQUENTIAL_SIZE;
        parameterSize = application.modelCache.getCurrentModel().getParameters().getSizeFPREGS();
    }

    /**
     * Only valid with a BLE link; any other link type throws ClassCastException at the cast.
     */
    public void connect(String address, BluetoothAdapter mBluetoothAdapter) {
        ((BLECommunication) fskLink).connect(address, mBluetoothAdapter);

    }

    /**
     * Does nothing for serial or USB links.
     */
    public void disconnect() {
        if (fskLink instanceof BLECommunication) ((BLECommunication) fskLink).disconnect();
    }

    /**
     * Stops the link and marks the receiver disconnected but keeps every queue; resetCommunication
     * clears those.
     */
    public void stopCommunicationService() {
        Log.v(TAG, "stopCommunicationService " + fskLink);
        if (fskLink != null) {
            if (fskLinkThread != null) {//if BLE
                fskLinkThread.interrupt();//lets the BLE thread exit
            }
            fskLink.stop();
        }
        receiverIsConnected = false;
        retransmitPacket = false;
    }

    /**
     * The Boolean field itself is the lock for pause, resume and isPaused.
     */
    public void pause() {
        synchronized (paused) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (paused) {
            paused = false;
        }
    }

    public boolean isPaused() {
        synchronized (paused) {
            return paused;
        }
    }

    /**
     * Only starts once connected; from then on prepareNextPacket builds ackless RAM writes and the
     * link does not wait for acknowledgements.
     */
    public void startStreamMode() {
        if (!streamMode && receiverIsConnected) {
            streamMode = true;
            fskLink.setAcklessMode(true);
        }
    }

    /**
     * Forwards the state only to a BLE link and ignores other link types.
     */
    public void setState(BLECommunication.COM_STATE state) {
        if (fskLink instanceof BLECommunication) {
            ((BLECommunication) fskLink).setComState(state);
        }
    }

    /**
     * Only acts while connected; when disconnected streamMode stays as it is.
     */
    public void stopStreamMode() {
        if (receiverIsConnected) {
            streamMode = false;
            fskLink.setAcklessMode(false);
        }
    }

    /**
     * Only affects a BLE link while connected; the flag is static on BLECommunication.
     */
    public void setMsgReceived(boolean msgReceived) {
        if (receiverIsConnected && (fskLink instanceof BLECommunication)) {
            synchronized (this) {
                BLECommunication.msgReceived = msgReceived;//msgReceived is static, so no instance is needed.
                Log.v(TAG, "setMsgReceived " + BLECommunication.msgReceived);
            }
        }
    }

    /**
     * Switching either way drops every queued message and every stored payload.
     */
    public void setInteractiveMode(boolean enable) {
        interactiveMode = enable;
        transmitQueue.clear();
        receivedData.clear();
    }

    /**
     * Gets interactive data packets
     * @return byte[]
     */
    public byte[] getInteractiveData() {
        // Null when nothing is stored, otherwise the oldest payload, which is removed.
        if (receivedData.size() == 0) {
            return null;
        }
        return receivedData.remove(0);
    }


    /**
     * Get remaining packets.
     *
     * @return Remaining packets in queue.
     */
    public int packetsRemaining() {
        // Counts queued messages, not bytes; if the size call throws
        // ConcurrentModificationException, 0 is returned.
        int bytesToTransfer = 0;

        try {
            bytesToTransfer = transmitQueue.size();
        } catch (ConcurrentModificationException ignored) {
        }

        return bytesToTransfer;
    }

    /**
     * Estimates register bytes still to move: packetSize for sequential writes and reads, the raw
     * size for advanced writes, and the whole range of every open advanced read; RAM writes, CRC,
     * ID and flash-save messages add nothing.
     */
    public synchronized int bytesRemaining() {
        int bytesToTransfer = 0;
        for (STR_FSK_MESSAGE message : transmitQueue) {
            switch (message.startByte) {
                case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ:
                case STR_FSK_MESSAGE.START_BYTE_READ_SEQ:
                    bytesToTransfer += message.packetSize;
                    break;
                case STR_FSK_MESSAGE.START_BYTE_COMP_WRITE_SEQ:
                    bytesToTransfer += message.uncompressedSize;
                    break;
                default:
            }
        }

        // An open read counts its full range, for example 552 bytes for a read of 0 to 552, since
        // its reply size is unknown until it arrives.
        for (ReadRequest request : readRequests) {
            bytesToTransfer += request.endAddress - request.startAddress;
        }

        return bytesToTransfer;
    }

    /**
     * This function is responsible for sending messages to the gui to update the user about BLE and sync status
     *
     */
    private void sendMessageToGUI(Serializable messageType) {
        // The enum value travels as a Serializable extra under the key "message".
        Intent guiMessage = new Intent(intentName);
        guiMessage.putExtra("message", messageType);
        broadcastManager.sendBroadcast(guiMessage);
    }

    /**
     * Compares a receiver CRC with a CRC of the local bytes; endAddress is used as a length here,
     * so bytes startAddress to startAddress + endAddress are checked. Callers pass (0,
     * parameterSize) for the whole block and (address, size) for a chunk.
     */
    private void verifySync(long crcReceiver, short startAddress, short endAddress) {
        Parameters parameters = application.modelCache.getCurrentModel().getParameters();
        byte[] localBytes = parameters.getFPRegs().getAsBytes();
        byte[] tempArr = new byte[endAddress];
        System.arraycopy(localBytes, startAddress, tempArr, 0, endAddress);
        // CRC_CalcBlockCRC gets the byte length divided by four as its count.
        long crcFP = new CheckSum().CRC_CalcBlockCRC(tempArr, tempArr.length / 4);

        // The whole-block case; a single CRC request of (0, parameterSize), as queued after an
        // advanced read completes, also lands here.
        if (endAddress == parameterSize) {
            if (crcReceiver != crcFP) {
                // Full sync queues the whole block as one range, asks the GUI to start the sync
                // and takes the local bytes as the receiver copy right away.
                if (fullSync) {
                    queueAddressRangeSyncRequest((short) 0, (short) parameterSize);
                    sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.REQUEST_SYNC);
                    initStructs(parameters);
                } else {
                    // Splits the block into chunk CRC requests; with parameterSize 300 the chunks
                    // are (0,128), (128,128) and (256,44), sent in one CRC message of 12 bytes.
                    short limit = 128;
                    for (int i = 0; i < parameterSize; i += limit) {
                        if ((i + limit) > parameterSize)
                            limit = (short) (parameterSize - i);
                        queueCrcRequests(i, limit);
                    }
                    generateCrcRequest();
                    sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.SHOW_VERIFY_PROGRESS_DIALOG);
                }
                Log.i(TAG, "Failed Checksum Receiver = " + crcReceiver + " APP = " + crcFP);
                shouldSaveFlash = true;
            } else {
                shouldSaveFlash = false;
                Log.i(TAG, "Receiver in sync");
                initStructs(parameters);
            }
        } else {
            // A differing chunk becomes the range start to start + size; chunks 0 and 128 both
            // differing merge into 0 to 256.
            if (crcReceiver != crcFP) {
                queueAddressRangeSyncRequest(startAddress, (short) (startAddress + endAddress));
                shouldSaveFlash = true;
                Log.i(TAG, "Address " + startAddress + " to " + (startAddress + endAddress) + " OUT of sync");
            } else {
                Log.i(TAG, "Address " + startAddress + " to " + (startAddress + endAddress) + " IN  sync");
            }
            // processMessage removes each request before calling here, so an empty list means the
            // last chunk was answered and the result can be shown.
            if (crcRequests.size() == 0) {
                sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.CLOSE_VERIFY_PROGRESS_DIALOG);
                Log.i(TAG, "NO MORE SYNC REQ");
                if (addressSyncRequests.size() != 0) {
                    sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.REQUEST_SYNC);
                }
                initStructs(parameters);
            }
        }
    }

    /**
     * Copies the current parameters into receiverStructs for the two model types in the switch;
     * other types leave it untouched, so after a reset updateReceiver stays idle.
     */
    private void initStructs(Parameters parameters) {
        switch (application.modelCache.getCurrentModel().getType()) {
            case AS3X_V1:
                receiverStructs = new AS3X_V1_Parameters((AS3X_V1_Parameters) parameters);
                break;
            case DXe:
                receiverStructs = new DXe_Parameters((DXe_Parameters) parameters);
                Log.v(TAG, "receiverStructs " + receiverStructs);
                break;
            default:
                break;
        }
        readIdentityAndHardKeys();
    }

    /**
     * Queues the identity, serial and register bytes 368 up to 552 reads; all of them are dropped
     * while disconnected.
     */
    public void readIdentityAndHardKeys() {
        requestIdentandSecurityStruct();
        requestSequentialRead(368, 552);
    }

    /**
     * Sync compares the current model parameter to the received parameters. It checks the differences and
     * then queues write requests to transmit to the receiver.
     */
    public void updateReceiver() {
        // Runs only when connected, synced, unpaused and with no diff running; threadLock is set
        // before the thread starts so a second call or a reset sees it at once.
        if (receiverIsConnected && receiverStructs != null && !isPaused() && !threadLock) {
            application.spmFSKprotocol.threadLock = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (receiverStructs != null) {
                        application.spmFSKprotocol.threadLock = true;

                        // Compares byte by byte over parameterSize; a byte changed from 3 to 5 at
                        // index 10 queues a write of 5 to address 10, and the copy is updated so
                        // the next diff does not queue it again.
                        byte[] rawEpsByte = application.modelCache.getCurrentModel().getParameters().getFPRegs().getAsBytes();
                        byte[] rawRxBytes = receiverStructs.getFPRegs().getAsBytes();

                        for (int i = 0; i < parameterSize; i++) {
                            if (rawRxBytes[i] != rawEpsByte[i]) {
                                SpektrumFSKProtocol.this.queueWriteAddressRequest(i, rawEpsByte[i]);
                                rawRxBytes[i] = rawEpsByte[i];
                                receiverStructs.getFPRegs().setAsBytes(rawRxBytes);
                            }
                        }
                        if (!flashFromSeekBar && !writeAddressRequests.isEmpty() && !streamMode) {//not for streaming
                            saveFlash = true;
                        }
                        // Releasing the lock lets resetCommunication proceed and allows the next
                        // diff.
                        application.spmFSKprotocol.threadLock = false;
                    }
                }
            }).start();
        }
    }

    /**
     * False asks for a flash save on the next prepareNextPacket; true holds flash saves off while
     * updateReceiver keeps queueing writes.
     */
    public void isFlash(boolean value) {
        Log.d(TAG, "isFlash " + value);
        flashFromSeekBar = value;
        if (!flashFromSeekBar) {
            saveFlash = true;
        }
    }

    /**
     * Versions 1 and 2 pass; 3 and higher fail.
     */
    private boolean isCompatibleProtocolVersion(int version) {
        return version <= FSK_PROTOCOL_VERSION;
    }

    /**
     * Returns false for a bad checksum, a NACK or an unknown start byte, and sets retransmitPacket
     * in those cases so the link resends; any other reply is applied by its start byte.
     */
    public boolean processMessage(STR_FSK_MESSAGE message) {
        boolean messageValid = true;

        if (message.verifyCRC()) {
            retransmitPacket = false;//for next message.
            successPackets++;
            Log.i(TAG, "Success = " + successPackets);

            // Each received message counts 4 bytes beyond its payload, the same overhead
            // prepareNextPacket adds on send.
            dataBytesTranfered += message.packetSize + 4;
            linkBytesTransfered += message.packetSize + 4;

            switch (message.startByte) {
                case STR_FSK_MESSAGE.START_BYTE_CABLE_DISCOVERY:
                    Log.i(TAG, "Discovery received");
                    break;

                case STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ_ACK:
                    processSequentialIdentRead(message);
                    break;

                case STR_FSK_MESSAGE.START_BYTE_SERIAL_ACK:
                    processSerialRead(message);
                    break;

                case STR_FSK_MESSAGE.START_BYTE_READ_SEQ_ACK:
                    sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.UPDATE_GUI);
                    processSequentialRead(message);
                    break;

                case STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE_ACK:
                case STR_FSK_MESSAGE.START_BYTE_READ_RAM_ACK:

                    break;

                case STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ_ACK:
                    processCompressedSequentialRead(message);
                    break;

                case STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE_ACK:
                    Log.i(TAG, "FLASH SAVED");
                    shouldSaveFlash = false;
                    break;

                case STR_FSK_MESSAGE.START_BYTE_NACK:
                    retransmitPacket = true;
                    messageValid = false;
                    shouldSaveFlash = true;
                    Log.i(TAG, "NACK received");
                    break;

                case STR_FSK_MESSAGE.START_BYTE_CRC_REQ_ACK:
                    // Each 4 bytes is one little-endian CRC: bytes 0x78 0x56 0x34 0x12 give
                    // 0x12345678. CRCs are matched in order with crcRequests, and extras with no
                    // request are dropped.
                    for (int j = 0; j < message.packetSize; j += 4) {
                        long blockCrc = 0;
                        for (int k = 0; k < 4; k++) {
                            blockCrc |= (message.data[j + k] & 0xFF) << (k * 8);
                        }
                        // A top byte of 0x80 or more makes the int shift negative and sign-extends
                        // into the long; this mask keeps only the low 32 bits.
                        blockCrc &= 0xFFFFFFFFL;
                        CRCRequest crcReq;
                        if (crcRequests.size() != 0) {
                            crcReq = crcRequests.remove(0);
                            verifySync(blockCrc, (short) crcReq.address, crcReq.size);
                        }
                    }
                    break;

                case STR_FSK_MESSAGE.START_BYTE_ID_REQ_ACK:
                    // The ID reply holds the whole-block CRC in bytes 0 to 3, the product ID in
                    // byte 4, the parameter version in byte 7 and the protocol version in byte 8.
                    receiverIsConnected = true;

                    long crcFsk = 0;
                    for (int k = 0; k < 4; k++) {
                        crcFsk |= (message.data[k] & 0xFF) << (k * 8);
                    }

                    // Drops the sign extension from a top CRC byte of 0x80 or more.
                    crcFsk &= 0xFFFFFFFFL;

                    sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.RX_CONNECTED);

                    connectedPID = message.data[4];
                    byte param_version = message.data[7];
                    byte FSK_version = message.data[8];

                    // Checks run in this order and the first failure broadcasts its reason and
                    // pauses; the reply still counts as valid so it is not asked for again.
                    if (!application.modelCache.getCurrentModel().IsValidID(connectedPID)) {
                        Log.d(TAG, "Product type does not match current model.");
                        sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.TYPE_MISMATCH);
                        pause();
                        messageValid = true;
                        break;
                    } else if (!application.modelCache.getCurrentModel().isCompatibleDowngradeID(connectedPID)) {
                        Log.d(TAG, "Product ID is not (downgrade) compatible");
                        sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.PID_DOWNGRADE);
                        pause();
                        messageValid = true;
                        break;
                    } else if (!application.modelCache.getCurrentModel().isCompatibleParameterVersion(param_version)) {
                        Log.d(TAG, "Parameter version is not compatible");
                        sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.PARAM_ERROR);
                        pause();
                        messageValid = true;
                        break;
                    } else if (!isCompatibleProtocolVersion(FSK_version)) {
                        Log.d(TAG, "FSK Protocol version is not compatible");
                        sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.PROTOCOL_ERROR);
                        pause();
                        messageValid = true;
                        break;
                    }

                    // Reached only when every check passes.
                    verifySync(crcFsk, (short) 0, (short) parameterSize);
                    break;

                case STR_FSK_MESSAGE.START_BYTE_WRITE_RAM_ACK:
                // RAM and advanced write acknowledgements mean the receiver's RAM now differs from
                // its flash.
                case STR_FSK_MESSAGE.START_BYTE_COMP_WRITE_SEQ_ACK:
                    shouldSaveFlash = true;
                    break;

                case STR_FSK_MESSAGE.START_BYTE_WRITE_SEQ_ACK:
                    // Once the last queued packet is acknowledged, isFlash(false) raises saveFlash
                    // so a flash save follows the writes.
                    if (transmitQueue.isEmpty()) {
                        isFlash(false);
                    }
                    sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.UPDATE_GUI);

                    shouldSaveFlash = true;

                    break;

                default:
                    retransmitPacket = true;
                    messageValid = false;
                    Log.i(TAG, "Unknown message received");
                    break;
            }
        } else {
            // Resetting readLength lets the BLE link start the next frame from its first byte.
            messageValid = false;
            if (fskLink instanceof BLECommunication) {
                ((BLECommunication) fskLink).readLength = 0;//reset
            }
            retransmitPacket = true;
            checkSumFailedCounter++;
            Log.i(TAG, "FAILED CHECKSUM = " + checkSumFailedCounter);
        }

        return messageValid;
    }

    /**
     * Copies register bytes read from the receiver into the local model; data[0..1] is the
     * little-endian address and the rest is data. A reply of packetSize 60 at 0x0170 writes 58
     * bytes to 368 up to 425.
     */
    public void processSequentialRead(STR_FSK_MESSAGE message) {
        Parameters parameters = application.modelCache.getCurrentModel().getParameters();
        byte[] localBytes = parameters.getFPRegs().getAsBytes();
        // The char cast keeps the 16-bit address unsigned, so a high byte of 0x80 or more does not
        // give a negative address.
        char address = (char) ((message.data[1] << 8) & 0xFF00 | (message.data[0] & 0xFF));
        int length = message.packetSize - 2;

        // The address must lie in the register block, and the copy must fit both the local array
        // and the message buffer.
        if (address < parameters.getSizeFPREGS() && isWithin(address, length, localBytes.length)
                && isWithin(2, length, message.data.length)) {
            System.arraycopy(message.data, 2, localBytes, address, length);
            application.modelCache.getCurrentModel().getParameters().getFPRegs().setAsBytes(localBytes);
        }
    }

    /**
     * Compressed and uncompressed advanced replies share one handler; the options of the matched
     * request decide whether to decode.
     */
    public void processCompressedSequentialRead(STR_FSK_MESSAGE message) {
        processAdvSequentialRead(message);
    }

    /**
     * Handles the reply to the oldest advanced read; the payload follows the 2 address bytes.
     */
    public void processAdvSequentialRead(STR_FSK_MESSAGE message) {
        char address = (char) ((message.data[1] << 8) & 0xFF00 | (message.data[0] & 0xFF));
        // Math.max keeps the copy range valid when packetSize is below 2.
        byte[] data = Arrays.copyOfRange(message.data, 2, Math.max(2, (int) message.packetSize));
        // A late reply to a read that resetCommunication dropped, as the frame in flight is still
        // sent again, has no request left to match.
        if (readRequests.isEmpty())
            return;
        ReadRequest request = readRequests.remove(0);
        // An address mismatch drops the request and asks for the same range again at the end of
        // the queue.
        if (request.startAddress != address) {
            Log.i(TAG, "Error: Out of order read request!");
            requestAdvSequentialRead(request.startAddress, request.endAddress, request.options, request.target);
        } else {
            int options = request.options;
            if ((options & ADV_WRITE_COMPRESSION) == ADV_WRITE_COMPRESSION) {
                int decompSize = LZF.getsize(data, data.length);
                // A decoded size above the requested range, or a failed size read, asks for the
                // same range again.
                if (decompSize < 0 || decompSize > request.endAddress - request.startAddress) {
                    Log.i(TAG, "Error: Invalid decompressed size " + decompSize);
                    requestAdvSequentialRead(request.startAddress, request.endAddress, request.options, request.target);
                    return;
                }
                byte[] decomp = new byte[decompSize];
                // The data count swaps wire bytes for decoded bytes, so the compression ratio
                // reflects the saving.
                dataBytesTranfered -= message.packetSize;
                dataBytesTranfered += decompSize;
                LZF.decode(data, 0, decomp, 0, decompSize);
                data = Arrays.copyOf(decomp, decompSize);
            }

            // A reply shorter than the range asks for the rest; a read of 0 to 300 answered with
            // 200 bytes queues 200 to 300. Once the last open read completes outside interactive
            // mode, a whole-block CRC check confirms the result.
            if (request.startAddress + data.length < request.endAddress) {
                requestAdvSequentialRead(request.startAddress + data.length, request.endAddress, request.options, request.target);
            } else if (readRequests.size() == 0 && !interactiveMode) {
                queueCrcRequests(0, (short) parameterSize);
                generateCrcRequest();
            }
            // Interactive data goes to the GUI as received and is not stored in the model.
            if (interactiveMode) {
                receivedData.add(data);
                sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.DATA_READY);
            } else {
                // Only REGS data is written to the model; other targets are dropped outside
                // interactive mode.
                if (request.target == FLASH_TARGET.REGS) {
                    Parameters parameters = application.modelCache.getCurrentModel().getParameters();
                    byte[] localBytes = parameters.getFPRegs().getAsBytes();
                    if (address < parameters.getSizeFPREGS() && isWithin(address, data.length, localBytes.length)) {
                        System.arraycopy(data, 0, localBytes, address, data.length);
                        application.modelCache.getCurrentModel().getParameters().getFPRegs().setAsBytes(localBytes);
                    }
                }
            }
        }
    }

    /**
     * Same layout as processSequentialRead, but into the identity bytes, with addresses below 64.
     */
    public void processSequentialIdentRead(STR_FSK_MESSAGE message) {
        byte[] localBytes = application.modelCache.getCurrentModel().getParameters().getFPIdent().getAsBytes();
        char address = (char) ((message.data[1] << 8) & 0xFF00 | (message.data[0] & 0xFF));

        int length = message.packetSize - 2;

        if (address < 64 && isWithin(address, length, localBytes.length)
                && isWithin(2, length, message.data.length)) {
            System.arraycopy(message.data, 2, localBytes, address, length);
            application.modelCache.getCurrentModel().getParameters().getFPIdent().setAsBytes(localBytes);
        }
    }

    /**
     * Same layout, into the security bytes, with addresses below 31.
     */
    public void processSerialRead(STR_FSK_MESSAGE message) {
        byte[] localBytes = application.modelCache.getCurrentModel().getParameters().fpSecurity.getAsBytes();
        char address = (char) ((message.data[1] << 8) & 0xFF00 | (message.data[0] & 0xFF));

        int length = message.packetSize - 2;

        if (address < 31 && isWithin(address, length, localBytes.length)
                && isWithin(2, length, message.data.length)) {
            System.arraycopy(message.data, 2, localBytes, address, length);
            application.modelCache.getCurrentModel().getParameters().fpSecurity.setAsBytes(localBytes);
        }
    }

    /**
     * True when offset to offset + length lies within capacity; the subtraction form cannot
     * overflow as offset + length could. Offset 368, length 58 and capacity 400 fail, since 58 >
     * 32.
     */
    private static boolean isWithin(int offset, int length, int capacity) {
        return offset >= 0 && length >= 0 && length <= capacity - offset;
    }

    /**
     * Extends the last queued range when the new one starts where it ends, so 0 to 128 followed by
     * 128 to 256 becomes 0 to 256; only the last range is compared, so other ranges stay separate.
     */
    private void queueAddressRangeSyncRequest(short startAddress, short endAddress) {
        int address = addressSyncRequests.size();
        if (address != 0) {
            addressSync request = addressSyncRequests.get(address - 1);
            if (startAddress == request.endAddress) {
                request.endAddress = endAddress;
                addressSyncRequests.remove(address - 1);
                addressSyncRequests.add(request);
            } else {
                addressSync newRequest = new addressSync();
                newRequest.startAddress = startAddress;
                newRequest.endAddress = endAddress;

                addressSyncRequests.add(newRequest);
            }
        } else {
            addressSync newRequest = new addressSync();
            newRequest.startAddress = startAddress;
            newRequest.endAddress = endAddress;

            addressSyncRequests.add(newRequest);
        }

    }

    /**
     * Ignored while disconnected; a pending write to the same address is removed and the new one
     * appended, so its latest value is sent once.
     */
    public void queueWriteAddressRequest(int writeAddress, byte value) {
        if (receiverIsConnected) {
            writeAddress request = new writeAddress();
            request.address = writeAddress;
            request.value = value;
            // The diff thread adds here while the link thread removes in
            // generateWriteAddressMessage.
            synchronized (writeAddressRequests) {
                if (writeAddressRequests.contains(request)) {
                    writeAddressRequests.remove(request);
                }
                writeAddressRequests.add(request);
            }
        }
    }

    /**
     * Puts the ID request at the front so it goes before anything queued; the 100 ms sleep runs on
     * the caller's thread, so every ID request is delayed by it.
     */
    public boolean sendIDRequest() {
        STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

        message.startByte = STR_FSK_MESSAGE.START_BYTE_ID_REQ;
        message.packetSize = (char) 2;
        message.data[0] = (byte) 0xFF;
        message.data[1] = (byte) 0xFF;
        message.updateCRC();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        transmitQueue.add(0, message);

        return true;
    }

    /**
     * Appended after all queued writes, so the flash is saved once they have gone.
     */
    public void requestSaveFlash() {
        STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

        message.startByte = STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE;
        message.packetSize = (char) 2;
        message.updateCRC();

        transmitQueue.add(message);
        saveFlash = false;
    }

    /**
     * Zero-length message sent only when the queue is empty; clearing the link's isKeepAlive
     * ensures one per request.
     */
    public void requestKeepAlive() {
        STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();
        message.startByte = STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE;
        message.packetSize = (char) 0;
        message.updateCRC();
        transmitQueue.add(message);
        fskLink.isKeepAlive = false;
    }

    private void queueCrcRequests(int address, short size) {
        CRCRequest request = new CRCRequest();
        request.size = size;
        request.address = address;
        // Locked on the list itself because replies remove entries on the link thread.
        synchronized (crcRequests) {
            crcRequests.add(request);
        }
    }

    /**
     * Packs every entry of crcRequests into CRC request messages of 4 bytes each (little-endian
     * address, then size), at most 15 per message; 20 requests give messages of 60 and 20 bytes.
     * Entries stay in the list until their CRCs come back.
     */
    private void generateCrcRequest() {
        if (receiverIsConnected) {
            int packetLength = 0;
            int requestIndex = 0;
            int j = 0;
            int maxRequests = 15;
            CRCRequest request;
            STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();
            message.startByte = STR_FSK_MESSAGE.START_BYTE_CRC_REQ;
            while (requestIndex < crcRequests.size()) {
                request = crcRequests.get(requestIndex);
                if (j < maxRequests) {
                    message.data[packetLength++] = (byte) ((request.address) & 0xFF);
                    message.data[packetLength++] = (byte) (((request.address) & 0xFF00) >> 8);
                    message.data[packetLength++] = (byte) ((request.size) & 0xFF);
                    message.data[packetLength++] = (byte) (((request.size) & 0xFF00) >> 8);
                    ++j;
                    ++requestIndex;
                } else {
                    // message full: send it and continue with the same request in a new one
                    if (packetLength % 2 != 0) {
                        // Every sent length is padded to an even count, as in the other builders.
                        message.packetSize = (char) (packetLength + 1);
                    } else {
                        message.packetSize = (char) packetLength;
                    }
                    message.updateCRC();
                    transmitQueue.add(message);
                    packetLength = 0;
                    message = new STR_FSK_MESSAGE();
                    message.startByte = STR_FSK_MESSAGE.START_BYTE_CRC_REQ;
                    j = 0;
                }
            }
            if (packetLength % 2 != 0) {
                message.packetSize = (char) (packetLength + 1);
            } else {
                message.packetSize = (char) packetLength;
            }
            message.updateCRC();
            transmitQueue.add(message);
        }
    }

    /**
     * Splits the range into maxSequentialSize chunks, each sent as its little-endian start address
     * plus data; 0 to 130 at 58 gives 0 to 58, 58 to 116 and 116 to 130, the last with 14 bytes
     * and packetSize 16.
     */
    private void requestSequentialWrite(int startAddress, int endAddress) {
        if (receiverIsConnected) {
            int lastEnd = startAddress;
            byte[] data = application.modelCache.getCurrentModel().getParameters().getFPRegs().getAsBytes();

            for (int count = startAddress; count < endAddress; count += maxSequentialSize) {
                int messageEndAddress;

                if ((count + maxSequentialSize) < endAddress) {
                    messageEndAddress = count + maxSequentialSize;
                } else {
                    messageEndAddress = endAddress;
                }

                int length = messageEndAddress - lastEnd;
                lastEnd = messageEndAddress;

                int packetSize = 0;
                STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();
                message.startByte = STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ;

                message.data[packetSize++] = (byte) (count & 0xFF);
                message.data[packetSize++] = (byte) (((count & 0xFF00) >> 8) & 0xFF);

                // Copies straight from the current model bytes, so the receiver gets the values
                // present when the message is built.
                System.arraycopy(data, count, message.data, packetSize, length);
                packetSize = 2 + length;
                // An odd length is rounded up to the next even size.
                if (packetSize % 2 != 0) {
                    message.packetSize = (char) (packetSize + 1);
                } else {
                    message.packetSize = (char) packetSize;
                }
                message.updateCRC();

                transmitQueue.add(message);
            }
        }
    }

    /**
     * Compressed writes of register ranges use the advanced message with the REGS target and the
     * current model bytes.
     */
    private void requestCompressedSequentialWrite(int startAddress, int endAddress) {
        byte[] data = application.modelCache.getCurrentModel().getParameters().getFPRegs().getAsBytes();

        requestAdvSequentialWrite(startAddress, endAddress, ADV_WRITE_COMPRESSION, FLASH_TARGET.REGS, data);
    }

    /**
     * Searches for the chunk size whose compressed form fills one packet payload,
     * or takes the rest of the range if that compresses into less. When no size fills it
     * exactly, the search ends on the size below the one that overflows.
     */
    private CompressedPayload compressPayload(byte[] data, int startAddress, int endAddress) {
        // With 58-byte messages the step is 56, and the search starts at 112 raw bytes; each
        // overflow takes off the current iteration and halves it, so 112, 56, 28 and so on until a
        // size compresses to exactly 56.
        int step = maxSequentialSize - 2;
        int extraBytes = step;
        int iteration = step;
        boolean lastWrite = false;
        boolean process = true;
        int length;
        byte[] payload;

        do {
            // A chunk past the range end is cut to the rest, and lastWrite stops the search once
            // that rest fits.
            length = step + extraBytes;
            if (length + startAddress > endAddress) {
                length = endAddress - startAddress;
                lastWrite = true;
            }

            byte[] chunk = Arrays.copyOfRange(data, startAddress, startAddress + length);
            // LZF is given an output buffer twice the input size, room for chunks that do not
            // compress.
            int maxSize = chunk.length * 2;
            byte[] compressedData = new byte[maxSize];
            int compLen = LZF.encode(chunk, 0, chunk.length, compressedData, 0);
            payload = Arrays.copyOfRange(compressedData, 0, compLen);
            // Compressed data shorter than the step grows the chunk by the current iteration; it
            // stops growing at the range end or when the iteration has reached 0.
            if (compLen < step) {
                if (lastWrite || iteration == 0) {
                    break;
                }
                extraBytes += iteration;
            } else if (compLen > step) {
                extraBytes -= iteration;
                iteration /= 2;
            } else {
                process = false;
            }
        } while (process);
        return new CompressedPayload(payload, length);
    }

    /**
     * Each message carries options, target, little-endian address and a payload, compressed or
     * raw, and the address moves on by the raw bytes used until endAddress. A raw 32-byte write
     * gives one message of packetSize 36 and uncompressedSize 34.
     */
    private void requestAdvSequentialWrite(int startAddress, int endAddress, int options, FLASH_TARGET target, byte[] data) {

        if (receiverIsConnected) {
            byte[] temp;
            int step = maxSequentialSize - 2;
            int address = startAddress;

            do {
                // The do-while sends at least one message even when startAddress equals
                // endAddress.
                byte[] payload = new byte[step];
                int packetSize = 0;
                int dataLength;

                if ((options & ADV_WRITE_COMPRESSION) == ADV_WRITE_COMPRESSION) {
                    CompressedPayload compressedPayload = compressPayload(data, address, endAddress);

                    temp = compressedPayload.data;
                    dataLength = compressedPayload.uncompressedSize;
                    payload = new byte[temp.length];
                    System.arraycopy(temp, 0, payload, 0, temp.length);
                } else {
                    // Raw data is sent in step-sized slices, the last one shorter.
                    if ((address + step) < endAddress) {
                        payload = Arrays.copyOfRange(data, address, address + step);
                    } else {
                        payload = Arrays.copyOfRange(data, address, endAddress);
                    }
                    dataLength = payload.length;
                }
                STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();
                message.startByte = STR_FSK_MESSAGE.START_BYTE_COMP_WRITE_SEQ;
                message.data[packetSize++] = (byte) (options);
                message.data[packetSize++] = (byte) target.getValue();
                message.data[packetSize++] = (byte) (address & 0xFF);
                message.data[packetSize++] = (byte) (((address & 0xFF00) >> 8) & 0xFF);

                System.arraycopy(payload, 0, message.data, packetSize, payload.length);
                packetSize = 4 + payload.length;

                // Unlike the sequential builders, this length is not padded to an even size.
                message.packetSize = (char) packetSize;
                message.updateCRC();
                // Raw size plus the 2 address bytes, used by bytesRemaining and the data byte
                // count.
                message.uncompressedSize = 2 + dataLength;

                transmitQueue.add(message);
                address += dataLength;
            } while (address < endAddress);
        }
    }

    /**
     * Reads use the same chunking as writes, but each message carries only the start address;
     * packetSize is still 2 plus the chunk length. 368 to 552 gives chunks ending at 426, 484, 542
     * and 552, the last of 10 bytes with packetSize 12.
     */
    private void requestSequentialRead(int startAddress, int endAddress) {
        if (receiverIsConnected) {
            int lastEnd = startAddress;

            for (int count = startAddress; count < endAddress; count += maxSequentialSize) {
                int messageEndAddress;

                if ((count + maxSequentialSize) < endAddress) {
                    messageEndAddress = count + maxSequentialSize;
                } else {
                    messageEndAddress = endAddress;
                }

                int length = messageEndAddress - lastEnd;
                lastEnd = messageEndAddress;

                int packetSize = 0;
                STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

                message.startByte = STR_FSK_MESSAGE.START_BYTE_READ_SEQ;
                message.data[packetSize++] = (byte) (count & 0xFF);
                message.data[packetSize++] = (byte) (((count & 0xFF00) >> 8) & 0xFF);
                packetSize = 2 + length;

                if (packetSize % 2 != 0) {
                    message.packetSize = (char) (packetSize + 1);
                } else {
                    message.packetSize = (char) packetSize;
                }
                message.updateCRC();

                transmitQueue.add(message);
            }
        }
    }

    /**
     * Compressed register reads ask for the whole range in one request.
     */
    private void requestCompressedSequentialRead(int startAddress, int endAddress) {
        requestAdvSequentialRead(startAddress, endAddress, ADV_WRITE_COMPRESSION, FLASH_TARGET.REGS);
    }

    /**
     * Records the request so its reply can be matched, then sends options, target, little-endian
     * start and little-endian length in 6 bytes; a short reply is finished by a follow-up request
     * in processAdvSequentialRead.
     */
    private void requestAdvSequentialRead(int startAddress, int endAddress, int options, FLASH_TARGET target) {
        if (receiverIsConnected) {
            int length = endAddress - startAddress;
            ReadRequest request = new ReadRequest();
            request.startAddress = startAddress;
            request.endAddress = endAddress;
            request.target = target;
            request.options = options;
            readRequests.add(request);

            int packetSize = 0;
            STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

            message.startByte = STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ;
            message.data[packetSize++] = (byte) (options);
            message.data[packetSize++] = (byte) target.getValue();
            message.data[packetSize++] = (byte) (startAddress & 0xFF);
            message.data[packetSize++] = (byte) (((startAddress & 0xFF00) >> 8) & 0xFF);

            message.data[packetSize++] = (byte) (length & 0xFF);
            message.data[packetSize++] = (byte) (((length & 0xFF00) >> 8) & 0xFF);

            message.packetSize = (char) packetSize;
            message.updateCRC();

            transmitQueue.add(message);
        }
    }

    /**
     * Same chunking for identity bytes; 0 to 63 gives 0 to 58 and 58 to 63, the second with
     * packetSize 7 padded to 8.
     */
    private void requestSequentialIdentRead(int startAddress, int endAddress) {
        Log.v(TAG, "requestIdentandSecurityStruct");
        if (receiverIsConnected) {
            int lastEnd = startAddress;

            for (int count = startAddress; count < endAddress; count += maxSequentialSize) {
                int messageEndAddress;

                if ((count + maxSequentialSize) < endAddress) {
                    messageEndAddress = count + maxSequentialSize;
                } else {
                    messageEndAddress = endAddress;
                }

                int length = messageEndAddress - lastEnd;
                lastEnd = messageEndAddress;

                int packetSize = 0;
                STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

                message.startByte = STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ;
                message.data[packetSize++] = (byte) (count & 0xFF);
                message.data[packetSize++] = (byte) (((count & 0xFF00) >> 8) & 0xFF);
                packetSize = 2 + length;

                if (packetSize % 2 != 0) {
                    message.packetSize = (char) (packetSize + 1);
                } else {
                    message.packetSize = (char) packetSize;
                }
                message.updateCRC();

                transmitQueue.add(message);
            }
        }
    }

    /**
     * Same chunking for security bytes; 0 to 31 fits one message of packetSize 33, padded to 34.
     */
    private void requestSerialRead(int startAddress, int endAddress) {
        if (receiverIsConnected) {
            int lastEnd = startAddress;
            for (int count = startAddress; count < endAddress; count += maxSequentialSize) {
                int messageEndAddress;

                if ((count + maxSequentialSize) < endAddress) {
                    messageEndAddress = count + maxSequentialSize;
                } else {
                    messageEndAddress = endAddress;
                }

                int length = messageEndAddress - lastEnd;
                lastEnd = messageEndAddress;

                int packetSize = 0;
                STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

                message.startByte = STR_FSK_MESSAGE.START_BYTE_SERIAL_REQ;
                message.data[packetSize++] = (byte) (count & 0xFF);
                message.data[packetSize++] = (byte) (((count & 0xFF00) >> 8) & 0xFF);
                packetSize = 2 + length;

                if (packetSize % 2 != 0) {
                    message.packetSize = (char) (packetSize + 1);
                } else {
                    message.packetSize = (char) packetSize;
                }
                message.updateCRC();

                transmitQueue.add(message);
            }
        }
    }

    /**
     * Packs pending writes, 3 bytes each (little-endian address, value), into one message until 57
     * bytes are used, so at most 19 writes; with 20 pending, 19 are sent with packetSize 58 and
     * one waits for the next call.
     */
    public void generateWriteAddressMessage(boolean stream) {
        if (receiverIsConnected && writeAddressRequests.size() > 0) {
            int messageSize = 0;
            STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

            // Stream mode uses the ackless RAM write, other modes the acknowledged one.
            if (stream) {
                message.startByte = STR_FSK_MESSAGE.START_BYTE_WRITE_ACKLESS_RAM;
            } else {
                message.startByte = STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM;
            }

            while (writeAddressRequests.size() > 0) {
                if (messageSize < 57) {
                    writeAddress request;
                    synchronized (writeAddressRequests) {
                        request = writeAddressRequests.remove(0);
                    }
                    message.data[messageSize++] = (byte) (request.address & 0xFF);
                    message.data[messageSize++] = (byte) (((request.address & 0xFF00) >> 8) & 0xFF);
                    message.data[messageSize++] = request.value;
                } else {
                    break;
                }
            }

            if (messageSize % 2 != 0) {
                message.packetSize = (char) (messageSize + 1);
            } else {
                message.packetSize = (char) messageSize;
            }
            message.updateCRC();
            transmitQueue.add(message);
        }
    }

    /**
     * Turns every out-of-sync range into write messages from the model to the receiver, or read
     * messages from the receiver, using compressed messages when compression is on.
     */
    public void generateAddressSyncMessages(boolean writeToReceiver) {


        while (addressSyncRequests.size() != 0) {
            if (receiverIsConnected) {
                addressSync request = addressSyncRequests.remove(0);

                if (writeToReceiver) {
                    if (compression) {
                        requestCompressedSequentialWrite(request.startAddress, request.endAddress);
                    } else {
                        requestSequentialWrite(request.startAddress, request.endAddress);
                    }
                } else {
                if (compression) {
                        requestCompressedSequentialRead(request.startAddress, request.endAddress);
                    } else {
                        requestSequentialRead(request.startAddress, request.endAddress);
                    }
                }
            }
        }
    }

    /**
     * Identity bytes 0 to 63 and security bytes 0 to 31; their replies go to
     * processSequentialIdentRead and processSerialRead.
     */
    public void requestIdentandSecurityStruct() {
        requestSequentialIdentRead(0, 63);
        requestSerialRead(0, 31);
    }

    /**
     * Reads 32 bytes of the SYSTEM target without compression; outside interactive mode the reply
     * is not stored.
     */
    public void readDXeSystemStruct() {
        requestAdvSequentialRead(0, 32, 0, FLASH_TARGET.SYSTEM);
    }

    /**
     * Writes 32 raw bytes of the given array to the SYSTEM target; the array must hold at least 32
     * bytes.
     */
    public void writeDXeSystemStruct(byte[] data) {
        requestAdvSequentialWrite(0, 32, 0, FLASH_TARGET.SYSTEM, data);
    }

    /**
     * Called when the link can send. It returns true when the link has a message, either a new
     * head of the queue or the cached one on retransmit, and false when paused or when nothing is
     * queued.
     */
    public boolean prepareNextPacket() {
        boolean packetSent = false;
        if (!isPaused()) {
            // While disconnected every call queues another ID request at the front.
            if (!receiverIsConnected) {
                sendIDRequest();
            }

            // A retransmit leaves the queue and every pending request untouched.
            if (retransmitPacket) {//sent again from cache
                packetSent = true;
            } else {
                if (streamMode) {
                    generateWriteAddressMessage(true);
                } else {
                    generateWriteAddressMessage(false);
                }
                // The flash save joins the queue behind any writes just built.
                if (saveFlash) {
                    requestSaveFlash();
                }

                // A keep-alive is added only when the link asks for one and nothing else waits.
                if (fskLink.isKeepAlive && transmitQueue.isEmpty()) {
                    requestKeepAlive();
                }

                if (!transmitQueue.isEmpty()) {
                    STR_FSK_MESSAGE message = transmitQueue.remove(0);
                    fskLink.setMessageToSend(message);
                    // Advanced writes count their raw size plus 2 address bytes as data, while the
                    // link count keeps the wire size; both add 4 bytes of overhead.
                    if (compression && (message.uncompressedSize != null)) {
                        dataBytesTranfered += message.uncompressedSize;
                        dataBytesTranfered += 4;
                    } else {
                        dataBytesTranfered += message.packetSize + 4;
                    }
                    linkBytesTransfered += message.packetSize + 4;
                    if (!notifiedGui && !streamMode) {
                        sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.SYNC_IN_PROGRESS);//has UI modal progress dialog, so don't on stream.
                    }
                    notifiedGui = true;
                    packetSent = true;

                } else {
                    // Reached only on the first empty call after a burst, because notifiedGui is
                    // cleared here.
                    if (notifiedGui && !streamMode) {
                        sendMessageToGUI(AS3XManager.FSK_GUI_UPDATE.SYNC_COMPLETE);//Signal sync complete
                        Log.i(TAG, "All Messages Send with Success = " + successPackets + " ChecksumErrors " + checkSumFailedCounter);
                        notifiedGui = false;
                    }
                }
            }
        }
        return packetSent;
    }

    /**
     * Builds a zero-length cable acknowledgement and returns it to the caller instead of queueing
     * it.
     */
    public STR_FSK_MESSAGE generateDiscoveryACK() {
        STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();

        message.startByte = STR_FSK_MESSAGE.START_BYTE_CABLE_ACK;
        message.packetSize = (char) 0;
        message.updateCRC();
        return message;
    }

    /**
     * @return compression ratio.
     */
    public float getCompressionRatio() {
        // Above 1 when compression saved bytes: 1000 data bytes over 600 link bytes give about
        // 1.67. Before any traffic both counts are 0, and float 0/0 gives NaN.
        return ((float) dataBytesTranfered) / ((float) linkBytesTransfered);
    }

    // FSK Protocol enums
    public enum FLASH_TARGET {
        /**
         * The value of each target goes out as the target byte of advanced read and write
         * messages.
         */
        REGS(0),
        IDENT(1),
        SERIAL(2),
        CALIBRATION(3),
        SYSTEM(4);

        /**
         * Filled once in the static block, so value lookups need no search.
         */
        private static HashMap<Integer, FLASH_TARGET> map = new HashMap<Integer, FLASH_TARGET>();

        static {
            for (FLASH_TARGET aType : FLASH_TARGET.values()) {
                map.put(aType.getValue(), aType);
            }
        }

        private int value;

        FLASH_TARGET(int value) {
            this.value = value;
        }

        /**
         * Masking maps a signed byte such as -1 to 255; values with no target return null.
         */
        public static FLASH_TARGET fromValue(int value) {
            return map.get(value & 0xFF);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One advanced read awaiting its reply; startAddress is inclusive and endAddress exclusive.
     */
    private class ReadRequest {
        public int startAddress = 0;
        public int endAddress = 0;
        public FLASH_TARGET target = FLASH_TARGET.REGS;
        public int options = 0;

        public ReadRequest() {
        }
    }

    /**
     * Compressed bytes together with the count of raw bytes they hold, so the writer knows how far
     * to advance.
     */
    private class CompressedPayload {
        byte[] data;
        int uncompressedSize;

        CompressedPayload(byte[] data, int uncompressedSize) {
            this.data = data;
            this.uncompressedSize = uncompressedSize;
        }
    }

    /**
     * A sync range held in shorts, so addresses above 32767 do not fit.
     */
    private class addressSync {
        public short startAddress = 0;
        public short endAddress = 0;

        public addressSync() {
        }
    }

    /**
     * A pending write of one byte; equality and hash use only the address, so list lookups find an
     * earlier write to the same address whatever its value.
     */
    private class writeAddress {
        public int address = 0;
        public byte value = 0;

        public writeAddress() {
        }

        @Override
        public boolean equals(Object other) {
            return (other != null && other instanceof writeAddress && address == ((writeAddress) other).address);
        }

        /**
         * Hashes the address alone, consistent with equals.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(address);
        }
    }

    /**
     * One CRC range; size goes on the wire as 16 bits and is used by verifySync as the length to
     * compare.
     */
    private class CRCRequest {
        public int address = 0;
        public short size = 0;

        public CRCRequest() {
        }
    }

}
