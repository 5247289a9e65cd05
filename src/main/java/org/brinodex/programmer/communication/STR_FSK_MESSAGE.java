/*
 * Defines the fixed frame used on the serial link: a start byte naming the command or reply, a
 * payload length, up to 60 payload bytes and a 16-bit checksum, sent as one 64-byte block.
 * Messages are built empty, copied from another message, or parsed from received bytes. getAsBytes
 * serialises the fields, and updateCRC and verifyCRC both compute the checksum over that
 * serialised form. The start-byte constants pair each request with its reply code, and
 * ACK_START_BYTES collects reply codes in one list.
 */
package org.brinodex.programmer.communication;

import java.util.ArrayList;
import java.util.Arrays;

 // STR_FSK_MESSAGE
public class STR_FSK_MESSAGE
{
    // Start Bytes and Their Acks
    public static final int START_BYTE_ECHO                     = 0x00;

    /**
     * The ID request reply (0x01 -> 0x89) does not follow the request-plus-0x80 rule used by most
     * other pairs.
     */
    public static final int START_BYTE_ID_REQ                   = 0x01;
    public static final int START_BYTE_ID_REQ_ACK               = 0x89;

    public static final int START_BYTE_WRITE_ACK_RAM            = 0x02;
    public static final int START_BYTE_WRITE_ACK_SEQ            = 0x03;

    /**
     * Most reply codes are the request code with bit 0x80 set, as 0x02 -> 0x82 here and 0x0D ->
     * 0x8D below.
     */
    public static final int START_BYTE_WRITE_RAM_ACK            = 0x82; // ACK for START_BYTE_WRITE_ACK_RAM
    public static final int START_BYTE_WRITE_SEQ_ACK            = 0x83; // ACK for START_BYTE_WRITE_ACK_SEQ

    public static final int START_BYTE_READ_IDENT_SEQ           = 0x04;
    public static final int START_BYTE_READ_IDENT_SEQ_ACK       = 0x84;

    /**
     * Its reply is 0x88, not 0x85, so the usual bit-0x80 rule does not apply here either.
     */
    public static final int START_BYTE_CABLE_DISCOVERY          = 0x05; // First message from cable
    public static final int START_BYTE_CABLE_ACK                = 0x88; // ACK for START_BYTE_CABLE_DISCOVERY

    public static final int START_BYTE_WRITE_ACKLESS_RAM        = 0x06; // Writes RAM without acknowledge

    public static final int START_BYTE_FLASH_SAVE               = 0x07;
    public static final int START_BYTE_FLASH_SAVE_ACK           = 0x87;

    /**
     * A single negative reply code, shared by every request.
     */
    public static final int START_BYTE_NACK                     = 0x80; // NACK

    public static final int START_BYTE_KEEP_ALIVE               = 0x0a;
    public static final int START_BYTE_KEEP_ALIVE_ACK           = 0x8a;

    public static final int START_BYTE_SERIAL_REQ               = 0x0b;
    public static final int START_BYTE_SERIAL_ACK               = 0x8B;

    public static final int START_BYTE_BOOTLOAD_MODE            = 0x0C;
    public static final int START_BYTE_BOOTLOAD_MODE_ACK        = 0x8C;

    public static final int START_BYTE_READ_RAM                 = 0x0D;
    public static final int START_BYTE_READ_RAM_ACK             = 0x8D;

    public static final int START_BYTE_READ_SEQ                 = 0x0E;
    public static final int START_BYTE_READ_SEQ_ACK             = 0x8E; // ACK for START_BYTE_READ_SEQ

    public static final int START_BYTE_CRC_REQ                  = 0x0F;
    public static final int START_BYTE_CRC_REQ_ACK              = 0x8f;

    public static final int START_BYTE_TNC_STATUS               = 0x10;
    public static final int START_BYTE_TNC_STATUS_ACK           = 0x90;

    public static final int START_BYTE_TNC_START                = 0x11;
    public static final int START_BYTE_TNC_START_ACK            = 0x91;

    public static final int START_BYTE_SET_TESTED               = 0x12;
    public static final int START_BYTE_SET_TESTED_ACK           = 0x92;

    public static final int START_BYTE_READ_RFD                 = 0x13;
    public static final int START_BYTE_READ_RFD_ACK             = 0x93;

    public static final int START_BYTE_READ_RFD_TARGET          = 0x14;
    public static final int START_BYTE_READ_RFD_TARGET_ACK      = 0x94;

    public static final int START_BYTE_WRITE_RFD_TARGET         = 0x15;
    public static final int START_BYTE_WRITE_RFD_TARGET_ACK     = 0x95;

    public static final int START_BYTE_RF_TRANSMIT              = 0x16;
    public static final int START_BYTE_RF_TRANSMIT_ACK          = 0x96;

    public static final int START_BYTE_TNC_REQ                  = 0x17;
    public static final int START_BYTE_TNC_REQ_ACK              = 0x97;

    public static final int START_BYTE_COMP_WRITE_SEQ           = 0x18;
    public static final int START_BYTE_COMP_WRITE_SEQ_ACK       = 0x98;

    public static final int START_BYTE_COMP_READ_SEQ            = 0x19;
    public static final int START_BYTE_COMP_READ_SEQ_ACK        = 0x99;

    public static final int START_BYTE_APP_SPECIFIC             = 0x20;
    public static final int START_BYTE_APP_SPECIFIC_ACK         = 0xA0;

    // Others
    public static final int CHECKSUM32_SEED                     = 0x0170;
    /**
     * Largest payload; packetSize values above this make getAsBytes and the byte-array constructor
     * skip the payload and checksum.
     */
    static final int MAX_FSK_DATA_LENGTH                        = 60;
    /**
     * 2 header bytes + 60 payload bytes + 2 checksum bytes = 64, the size of every serialised
     * frame.
     */
    static final int MAX_FSK_MESSAGE_LENGTH                     = 64;
    /**
     * Public mutable list of reply start bytes, filled once by the static block below; elements
     * are boxed Integers, so lookups must use int values, not chars or bytes.
     */
    public static final ArrayList<Integer> ACK_START_BYTES;

    static
    {
        // Ack Bytes
        ACK_START_BYTES = new ArrayList<>();

        ACK_START_BYTES.add(START_BYTE_FLASH_SAVE_ACK);
        ACK_START_BYTES.add(START_BYTE_ID_REQ_ACK);
        ACK_START_BYTES.add(START_BYTE_CABLE_ACK);
        ACK_START_BYTES.add(START_BYTE_NACK);
        ACK_START_BYTES.add(START_BYTE_KEEP_ALIVE_ACK);

        ACK_START_BYTES.add(START_BYTE_WRITE_RAM_ACK);
        ACK_START_BYTES.add(START_BYTE_WRITE_SEQ_ACK);
        ACK_START_BYTES.add(START_BYTE_READ_RAM_ACK);
        ACK_START_BYTES.add(START_BYTE_READ_SEQ_ACK);
        ACK_START_BYTES.add(START_BYTE_READ_IDENT_SEQ_ACK);
        ACK_START_BYTES.add(START_BYTE_CRC_REQ_ACK);
        ACK_START_BYTES.add(START_BYTE_SERIAL_ACK);
        ACK_START_BYTES.add(START_BYTE_SET_TESTED_ACK);

        ACK_START_BYTES.add(START_BYTE_READ_RFD_ACK);
        ACK_START_BYTES.add(START_BYTE_READ_RFD_TARGET_ACK);
        ACK_START_BYTES.add(START_BYTE_WRITE_RFD_TARGET_ACK);
        ACK_START_BYTES.add(START_BYTE_RF_TRANSMIT_ACK);
        ACK_START_BYTES.add(START_BYTE_TNC_REQ_ACK);

        ACK_START_BYTES.add(START_BYTE_COMP_WRITE_SEQ_ACK);
        ACK_START_BYTES.add(START_BYTE_COMP_READ_SEQ_ACK);

        ACK_START_BYTES.add(START_BYTE_APP_SPECIFIC_ACK);
    }

    // start byte
    public char startByte;
    // number of payload bytes in data (max. 60)
    public char packetSize;
    // payload
    public byte[] data = new byte[MAX_FSK_DATA_LENGTH];
    // checksum (unsigned 16 bit)
    public char checksum;
    // if data was uncompressed before, store original size here
    public Integer uncompressedSize;

    /**
     * Fills the payload with 0xff, whereas the other constructors leave unused payload bytes as
     * the array's default zeros.
     */
    public STR_FSK_MESSAGE()
    {
        startByte = 0;
        packetSize = 0;
        Arrays.fill(data, (byte) 0xff);
        checksum = 0;
        uncompressedSize = null;
    }

    /**
     * Copies the header, checksum and the whole 60-byte payload array into this message's own
     * array, so later edits to msg do not reach this copy.
     */
    public STR_FSK_MESSAGE(STR_FSK_MESSAGE msg)
    {
        startByte = msg.startByte;
        packetSize = msg.packetSize;
        System.arraycopy(msg.data, 0, this.data, 0, msg.data.length);
        checksum = msg.checksum;
    }

    /**
     * Parses a received frame; if bytes is shorter than 2 the header stays zero, and if packetSize
     * exceeds 60 or bytes is too short, payload and checksum stay zero.
     */
    public STR_FSK_MESSAGE(byte[] bytes)
    {
        if (bytes.length >= 2)
        {
            // Masking with 0xff turns the signed byte into 0..255 before widening to char.
            startByte = (char) (bytes[0] & 0xff);
            packetSize = (char) (bytes[1] & 0xff);
        }
        // Needs header + payload + 2 checksum bytes; for example packetSize 4 needs at least 8
        // bytes.
        if (packetSize <= MAX_FSK_DATA_LENGTH && packetSize + 4 <= bytes.length)
        {
            System.arraycopy(bytes, 2, data, 0, packetSize);
            checksum = (char) (bytes[packetSize + 2] & 0xff);
            // The checksum is little-endian; masking with 0xff00 drops the sign extension of a
            // high byte, so bytes 0x71, 0x01 give 0x0171.
            checksum = (char) (checksum | ((bytes[packetSize + 3] << 8) & 0xff00));
        }
    }

    /**
     * Always returns 64 bytes: start byte, size, payload, checksum low then high byte, and zeros
     * after that.
     */
    public byte[] getAsBytes()
    {
        byte[] rawData = new byte[MAX_FSK_MESSAGE_LENGTH];

        rawData[0] = (byte) startByte;
        rawData[1] = (byte) packetSize;

        if (packetSize <= MAX_FSK_DATA_LENGTH)
        {
            System.arraycopy(data, 0, rawData, 2, packetSize);
            rawData[packetSize + 2] = (byte) (checksum & 255);
            rawData[packetSize + 3] = (byte) (checksum >> 8 & 255);
        }

        return rawData;
    }

    public void updateCRC()
    {
        // Sums only start byte, size and payload (packetSize + 2 bytes), so the old checksum bytes
        // never affect the new value.
        this.checksum = checkSum16(this.getAsBytes(), packetSize + 2);
    }

    public boolean verifyCRC()
    {
        // Recomputes the checksum the same way as updateCRC and compares it with the stored one;
        // sizes that would run past 64 bytes fail at once.
        return packetSize + 2 <= MAX_FSK_MESSAGE_LENGTH && this.checksum == checkSum16(this.getAsBytes(), packetSize + 2);
    }

    /**
     * Returns 0 for zero length or an empty array; otherwise the seed plus every unsigned byte in
     * the first length bytes, e.g. start 0x01 and size 0 give 0x0170 + 0x01 + 0x00 = 0x0171.
     */
    public char checkSum16(byte[] data, int length)
    {
        char check;
        if (length == 0 || data.length == 0)
        {
            check = 0;
        }
        else
        {
            check = CHECKSUM32_SEED;
            for (int i = 0; i < length; i++)
            {
                char val = (char) (data[i] & 0xff);
                // char addition wraps modulo 65536, so the sum stays a 16-bit value without any
                // explicit mask.
                check += val;
            }
        }
        return check;
    }
}
