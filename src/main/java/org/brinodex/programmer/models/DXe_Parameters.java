/*
 * Converts the DXe model register block and identity record between raw bytes and editable Java
 * fields. Records pair objectMembersToBytes, which writes fields into their own asBytes buffer,
 * with bytesToObjectMembers, which reads them back. Parents place children through putStruct and
 * getStruct, so each child's buffer length fixes where the next field starts. Switch and trainer
 * bytes decode through the ID and TRAINER_TYPE enums, and toByte keeps unknown codes intact when
 * re-encoding. The plain constructor builds the record tree and then fills it through setDefaults;
 * the copy constructor instead duplicates another instance's bytes.
 */
package org.brinodex.programmer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

/**
 * DXe transmitter model parameters. The register block is 1564 bytes: the model settings come
 * first, in the order DXe_Model uses them, and the rest is reserved and kept as read. Multi-byte
 * values are stored little-endian.
 */
public class DXe_Parameters extends Parameters {
    // Switches and sources used as conditions, channel sources and trimmers
    public enum ID {
        /**
         * Each constant's value is the code stored in the register bytes. Switches A to J must
         * stay consecutive from 0x10, because toString derives the letter from the distance to
         * ID_SWITCH_A.
         */
        ID_INHIBIT(0x00),
        ID_THROTTLE(0x01),
        ID_AILERON(0x02),
        ID_ELEVATOR(0x03),
        ID_RUDDER(0x04),
        ID_SWITCH_A(0x10),
        ID_SWITCH_B(0x11),
        ID_SWITCH_C(0x12),
        ID_SWITCH_D(0x13),
        ID_SWITCH_E(0x14),
        ID_SWITCH_F(0x15),
        ID_SWITCH_G(0x16),
        ID_SWITCH_H(0x17),
        ID_SWITCH_I(0x18),
        ID_SWITCH_J(0x19),
        ID_SWITCH_ALWAYS_P1(0x1F),
        ID_ACTUAL_FLIGHT_MODE(0x20),
        ;

        /**
         * Keyed by stored code and filled once in the static block below. Codes must be unique: a
         * duplicate would replace the earlier constant in the map, and that constant could then
         * never be decoded.
         */
        private static HashMap<Integer,ID> map = new HashMap<Integer, ID>();
        private int value;

        static {
            for (ID i: ID.values()) map.put(i.getValue(), i);
        }

        ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ID fromValue(int value) {
            // Masking lets a signed byte be passed directly. Unknown IDs fall back to ID_INHIBIT.
            ID theID = map.get( value & 0xFF);
            if ( theID == null ) theID = ID_INHIBIT;
            return theID;
        }

        @Override
        public String toString() {
            // Labels come from AS3XManager.context, so that context must be set before any ID is
            // turned into text.
            switch ( this ) {
                case ID_INHIBIT:
                    return AS3XManager.context.getString(R.string.inhibit);
                case ID_THROTTLE:
                    return AS3XManager.context.getString(R.string.throttle);
                case ID_AILERON:
                    return AS3XManager.context.getString(R.string.aileron);
                case ID_ELEVATOR:
                    return AS3XManager.context.getString(R.string.elevator);
                case ID_RUDDER:
                    return AS3XManager.context.getString(R.string.rudder);
                case ID_SWITCH_ALWAYS_P1:
                    return AS3XManager.context.getString(R.string.on);
                case ID_ACTUAL_FLIGHT_MODE:
                    return AS3XManager.context.getString(R.string.flight_mode);
                default:
                    // Switches A..J, for example ID_SWITCH_C (0x12) gives "Switch C".
                    return "Switch " + (char) ('A' + value - ID_SWITCH_A.value);
            }
        }
    };

    /**
     * Values are the codes stored in the trainer record's type byte. P-Link and FPV are fixed
     * labels; the other names come from string resources.
     */
    public enum TRAINER_TYPE {
        TX_TRAINER_TYPE_INH(0),
        TX_TRAINER_TYPE_NORMAL(1),
        TX_TRAINER_TYPE_PLINK(2),
        TX_TRAINER_TYPE_SLAVE(3),
        TX_TRAINER_TYPE_FPV(4),
        ;

        private static HashMap<Integer,TRAINER_TYPE> map = new HashMap<Integer, TRAINER_TYPE>();
        private int value;

        static {
            for (TRAINER_TYPE t: TRAINER_TYPE.values()) map.put(t.getValue(), t);
        }

        TRAINER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static TRAINER_TYPE fromValue(int value) {
            // Unknown types fall back to TX_TRAINER_TYPE_INH.
            TRAINER_TYPE theType = map.get( value & 0xFF);
            if ( theType == null ) theType = TX_TRAINER_TYPE_INH;
            return theType;
        }

        @Override
        public String toString() {
            switch ( this ) {
                case TX_TRAINER_TYPE_NORMAL:
                    return AS3XManager.context.getString(R.string.normal);
                case TX_TRAINER_TYPE_PLINK:
                    return "P-Link";
                case TX_TRAINER_TYPE_SLAVE:
                    return AS3XManager.context.getString(R.string.slave);
                case TX_TRAINER_TYPE_FPV:
                    return "FPV";
                default:
                    return AS3XManager.context.getString(R.string.inhibit);
            }
        }
    };

    /**
     * The switch list shown in the spinners, in display order.
     */
    public static ArrayList<ID> selectableIDs = new ArrayList<ID>();
    static {
        // List index and ID code differ: index 3 is ID_SWITCH_A, whose code is 0x10, so a list
        // position has to be mapped through this list. The stick IDs 0x01 to 0x04 are left out.
        selectableIDs.add(ID.ID_INHIBIT);
        selectableIDs.add(ID.ID_SWITCH_ALWAYS_P1);
        selectableIDs.add(ID.ID_ACTUAL_FLIGHT_MODE);
        selectableIDs.add(ID.ID_SWITCH_A);
        selectableIDs.add(ID.ID_SWITCH_B);
        selectableIDs.add(ID.ID_SWITCH_C);
        selectableIDs.add(ID.ID_SWITCH_D);
        selectableIDs.add(ID.ID_SWITCH_E);
        selectableIDs.add(ID.ID_SWITCH_F);
        selectableIDs.add(ID.ID_SWITCH_G);
        selectableIDs.add(ID.ID_SWITCH_H);
        selectableIDs.add(ID.ID_SWITCH_I);
        selectableIDs.add(ID.ID_SWITCH_J);
    }

    // Structure sizes (in bytes) and counts
    private static final int SIZE_FP_REGS = 1564;
    /**
     * Sets the servo array (9 × 8 = 72 bytes) and the trainer mixRatio length. setDefaults indexes
     * DEFAULT_SOURCES up to this count, so that array needs at least as many entries.
     */
    private static final int NUM_OUTPUTS = 9;
    /**
     * Three drExpo records of 31 bytes each, 93 bytes in all, at the start of STRU_CP.
     */
    private static final int NUM_AXIS = 3;
    // Positions per condition, at most one per flight mode
    private static final int NUM_POSITIONS = 5;

    // Outputs 1-4 follow the sticks, 5 (gear) switch A and 6 (aux 1) switch B
    private static final ID[] DEFAULT_SOURCES = {
            ID.ID_THROTTLE, ID.ID_AILERON, ID.ID_ELEVATOR, ID.ID_RUDDER, ID.ID_SWITCH_A,
            ID.ID_SWITCH_B, ID.ID_INHIBIT, ID.ID_INHIBIT, ID.ID_INHIBIT
    };
    // 0, 25, 50, 75 and 100 percent, as DXe_Model.setCurve stores them
    private static final short[] LINEAR_CURVE = { -1023, -511, 0, 511, 1023 };

    /**
     * Writes low byte first. For example, -1023 (0xFC01) becomes 0x01 followed by 0xFC.
     */
    private static void putShort(byte[] bytes, int offset, short value) {
        bytes[offset] = (byte) (value & 0xff);
        bytes[offset + 1] = (byte) (value >> 8 & 0xff);
    }

    private static short getShort(byte[] bytes, int offset) {
        // The mask on the first byte stops sign extension from filling the high half. The cast to
        // short restores the sign, so 0x01, 0xFC reads back as 0xFC01, which is -1023.
        return (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] << 8 & 0xff00));
    }

    /**
     * An unknown stored byte decodes to the fallback constant. It is written back unchanged unless
     * the field was changed, so every block round-trips exactly.
     */
    private static byte toByte(ID id, byte stored) {
        // Example: stored 0x7E decodes to ID_INHIBIT; if the field is still ID_INHIBIT, 0x7E is
        // written back. If the field was changed to ID_THROTTLE, 0x01 is written. The id must not
        // be null, because getValue is called on it.
        return ID.fromValue(stored) == id ? stored : (byte) id.getValue();
    }

    /**
     * Same rule as the ID overload, with TX_TRAINER_TYPE_INH as the value that unknown codes
     * decode to.
     */
    private static byte toByte(TRAINER_TYPE type, byte stored) {
        return TRAINER_TYPE.fromValue(stored) == type ? stored : (byte) type.getValue();
    }

    // Copies a sub-structure into a parent buffer and returns the offset after it
    private static int putStruct(PsuedoUnion struct, byte[] bytes, int offset) {
        // The number of bytes copied is whatever getAsBytes returns, so the parent buffer needs
        // that much room past offset.
        byte[] structBytes = struct.getAsBytes();
        System.arraycopy(structBytes, 0, bytes, offset, structBytes.length);
        return offset + structBytes.length;
    }

    // Loads a sub-structure from a parent buffer and returns the offset after it
    private static int getStruct(PsuedoUnion struct, byte[] bytes, int offset) {
        // The span comes from the child's current buffer length, so the child must already exist
        // at its final size. The slice is copied, so later changes to the child reach the parent
        // only through putStruct.
        int end = offset + struct.asBytes.length;
        struct.setAsBytes(Arrays.copyOfRange(bytes, offset, end));
        return end;
    }

    /**
     * Only the model block (bytes 0-320) is encoded. The bytes after it are reserved and stay as
     * read.
     */
    public class FP_REGS extends BASE_FP_REGS {
        public STRU_MODEL model = new STRU_MODEL();

        /**
         * The whole 1564-byte block starts zeroed. Only the first 321 bytes are ever rewritten
         * from fields.
         */
        FP_REGS() {
            super(new byte[SIZE_FP_REGS]);
        }

        @Override
        public void objectMembersToBytes() {
            putStruct(model, asBytes, 0);
        }

        @Override
        public void bytesToObjectMembers() {
            getStruct(model, asBytes, 0);
        }
    }

    /**
     * A 321-byte record: modelNum at 0, channelPhasing at 1 and cp at 2-320.
     */
    public class STRU_MODEL extends PsuedoUnion {
        public byte modelNum;
        // 0 is compatibility mode (7 outputs)
        public byte channelPhasing;
        public STRU_CP cp = new STRU_CP();

        STRU_MODEL() {
            // 321 is 2 header bytes plus the 319 bytes of STRU_CP; both sizes must change
            // together.
            super(new byte[321]);
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = modelNum;
            asBytes[1] = channelPhasing;
            putStruct(cp, asBytes, 2);
        }

        @Override
        public void bytesToObjectMembers() {
            modelNum = asBytes[0];
            channelPhasing = asBytes[1];
            getStruct(cp, asBytes, 2);
        }
    }

    /**
     * A 319-byte record: drExpo at 0-92, acro.differential 93-103, subTypeA 104, servo 105-176,
     * thrCurve 177-233, pitCurve 234-290, thrCut 291-294, flightMode 295-308 and trainer 309-318.
     */
    public class STRU_CP extends PsuedoUnion {
        public STRU_DREXPO[] drExpo = new STRU_DREXPO[NUM_AXIS];
        public STRU_ACRO acro = new STRU_ACRO();
        // Wing type: 0 standard, 1 dual aileron, 7 elevon, 8 elevon B
        public byte subTypeA;
        public STRU_SERVO[] servo = new STRU_SERVO[NUM_OUTPUTS];
        public STRU_THRPIT thrCurve = new STRU_THRPIT();
        public STRU_THRPIT pitCurve = new STRU_THRPIT();
        public STRU_THRCUT thrCut = new STRU_THRCUT();
        public STRU_FMODE flightMode = new STRU_FMODE();
        public STRU_TRAINER trainer = new STRU_TRAINER();

        STRU_CP() {
            // 319 must equal the children's sizes: 93 + 11 + 1 + 72 + 57 + 57 + 4 + 14 + 10. No
            // decode runs here, because each child decodes its own zeroed buffer in its
            // constructor.
            super(new byte[319]);
            for ( int i = 0; i < NUM_AXIS; i++ ) drExpo[i] = new STRU_DREXPO();
            for ( int i = 0; i < NUM_OUTPUTS; i++ ) servo[i] = new STRU_SERVO();
        }

        @Override
        public void objectMembersToBytes() {
            // Each putStruct returns the next offset, and this order must match
            // bytesToObjectMembers field for field, or every later field shifts.
            int offset = 0;
            for ( STRU_DREXPO aDrExpo: drExpo ) offset = putStruct(aDrExpo, asBytes, offset);
            // STRU_ACRO carries no bytes of its own; only its differential record is stored.
            offset = putStruct(acro.differential, asBytes, offset);
            asBytes[offset++] = subTypeA;
            for ( STRU_SERVO aServo: servo ) offset = putStruct(aServo, asBytes, offset);
            offset = putStruct(thrCurve, asBytes, offset);
            offset = putStruct(pitCurve, asBytes, offset);
            offset = putStruct(thrCut, asBytes, offset);
            offset = putStruct(flightMode, asBytes, offset);
            // The trainer is last, so its returned offset (319) is not needed.
            putStruct(trainer, asBytes, offset);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            for ( STRU_DREXPO aDrExpo: drExpo ) offset = getStruct(aDrExpo, asBytes, offset);
            offset = getStruct(acro.differential, asBytes, offset);
            subTypeA = asBytes[offset++];
            for ( STRU_SERVO aServo: servo ) offset = getStruct(aServo, asBytes, offset);
            offset = getStruct(thrCurve, asBytes, offset);
            offset = getStruct(pitCurve, asBytes, offset);
            offset = getStruct(thrCut, asBytes, offset);
            offset = getStruct(flightMode, asBytes, offset);
            getStruct(trainer, asBytes, offset);
        }
    }

    /**
     * A 31-byte record per axis (aileron, elevator, rudder), one entry per switch position:
     * conditionID at 0, expoHigh 1-10, expoLow 11-20, dualRateHigh 21-25 and dualRateLow 26-30.
     */
    public class STRU_DREXPO extends PsuedoUnion {
        public ID conditionID;
        public short[] expoHigh = new short[NUM_POSITIONS];
        public short[] expoLow = new short[NUM_POSITIONS];
        public byte[] dualRateHigh = new byte[NUM_POSITIONS];
        public byte[] dualRateLow = new byte[NUM_POSITIONS];

        STRU_DREXPO() {
            // 31 is 1 condition byte, 5 × 2 expoHigh, 5 × 2 expoLow, 5 dualRateHigh and 5
            // dualRateLow.
            super(new byte[31]);
            // Runs after the field initializers, so the arrays exist. The zeroed buffer decodes
            // conditionID to ID_INHIBIT, leaving no null ID for toByte to trip on.
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            // The stored byte is read before it is overwritten, so toByte can compare it with the
            // field.
            asBytes[offset++] = toByte(conditionID, asBytes[0]);
            for ( short anExpo: expoHigh ) { putShort(asBytes, offset, anExpo); offset += 2; }
            for ( short anExpo: expoLow ) { putShort(asBytes, offset, anExpo); offset += 2; }
            System.arraycopy(dualRateHigh, 0, asBytes, offset, dualRateHigh.length);
            offset += dualRateHigh.length;
            System.arraycopy(dualRateLow, 0, asBytes, offset, dualRateLow.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            conditionID = ID.fromValue(asBytes[offset++]);
            // Expo shorts sit at bytes 1 to 10 for high and 11 to 20 for low, two bytes per
            // position.
            for ( int i = 0; i < expoHigh.length; i++, offset += 2 ) expoHigh[i] = getShort(asBytes, offset);
            for ( int i = 0; i < expoLow.length; i++, offset += 2 ) expoLow[i] = getShort(asBytes, offset);
            System.arraycopy(asBytes, offset, dualRateHigh, 0, dualRateHigh.length);
            offset += dualRateHigh.length;
            System.arraycopy(asBytes, offset, dualRateLow, 0, dualRateLow.length);
        }
    }

    public class STRU_ACRO implements Serializable {
        public STRU_DIFFERENTIAL differential = new STRU_DIFFERENTIAL();
    }

    /**
     * An 11-byte record: conditionID at 0 and one rate per switch position at 1-10.
     */
    public class STRU_DIFFERENTIAL extends PsuedoUnion {
        public ID conditionID;
        public short[] rate = new short[NUM_POSITIONS];

        STRU_DIFFERENTIAL() {
            // 11 is 1 condition byte plus five two-byte rates; rate i starts at 1 + 2 × i, so rate
            // 4 is at bytes 9 and 10.
            super(new byte[11]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = toByte(conditionID, asBytes[0]);
            for ( int i = 0; i < rate.length; i++ ) putShort(asBytes, 1 + 2 * i, rate[i]);
        }

        @Override
        public void bytesToObjectMembers() {
            conditionID = ID.fromValue(asBytes[0]);
            for ( int i = 0; i < rate.length; i++ ) rate[i] = getShort(asBytes, 1 + 2 * i);
        }
    }

    /**
     * An 8-byte record per output: reverse at 0, subTrim 1-2, travelLimitLow 3-4, travelLimitHigh
     * 5-6 and sourceID at 7.
     */
    public class STRU_SERVO extends PsuedoUnion {
        public byte reverse;
        public short subTrim;
        public short travelLimitLow;
        public short travelLimitHigh;
        public ID sourceID;

        STRU_SERVO() {
            super(new byte[8]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = reverse;
            putShort(asBytes, 1, subTrim);
            putShort(asBytes, 3, travelLimitLow);
            putShort(asBytes, 5, travelLimitHigh);
            // The source code comes after the three shorts, at byte 7.
            asBytes[7] = toByte(sourceID, asBytes[7]);
        }

        @Override
        public void bytesToObjectMembers() {
            reverse = asBytes[0];
            subTrim = getShort(asBytes, 1);
            travelLimitLow = getShort(asBytes, 3);
            travelLimitHigh = getShort(asBytes, 5);
            sourceID = ID.fromValue(asBytes[7]);
        }
    }

    /**
     * A 10-byte record: five curve points from -1023 to 1023.
     */
    public class STRU_CURVE extends PsuedoUnion {
        /**
         * The same length as LINEAR_CURVE. setDefaults copies LINEAR_CURVE.length points into y,
         * so a longer constant would overflow this array.
         */
        public short[] y = new short[5];

        STRU_CURVE() {
            super(new byte[10]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            for ( int i = 0; i < y.length; i++ ) putShort(asBytes, 2 * i, y[i]);
        }

        @Override
        public void bytesToObjectMembers() {
            for ( int i = 0; i < y.length; i++ ) y[i] = getShort(asBytes, 2 * i);
        }
    }

    /**
     * A 57-byte throttle or pitch curve set: conditionID at 0, trimmerID 1, assignedCurve 2-6
     * (the curve used in each position) and curve 7-56.
     */
    public class STRU_THRPIT extends PsuedoUnion {
        public ID conditionID;
        public ID trimmerID;
        public byte[] assignedCurve = new byte[NUM_POSITIONS];
        public STRU_CURVE[] curve = new STRU_CURVE[NUM_POSITIONS];

        STRU_THRPIT() {
            super(new byte[57]);
            // The curves must exist before decoding, because getStruct sizes each slice from
            // curve[i].asBytes. 57 is 2 ID bytes + 5 assignments + 5 × 10 curve bytes.
            for ( int i = 0; i < NUM_POSITIONS; i++ ) curve[i] = new STRU_CURVE();
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            asBytes[offset++] = toByte(conditionID, asBytes[0]);
            asBytes[offset++] = toByte(trimmerID, asBytes[1]);
            System.arraycopy(assignedCurve, 0, asBytes, offset, assignedCurve.length);
            offset += assignedCurve.length;
            // The five curves start at bytes 7, 17, 27, 37 and 47.
            for ( STRU_CURVE aCurve: curve ) offset = putStruct(aCurve, asBytes, offset);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            conditionID = ID.fromValue(asBytes[offset++]);
            trimmerID = ID.fromValue(asBytes[offset++]);
            System.arraycopy(asBytes, offset, assignedCurve, 0, assignedCurve.length);
            offset += assignedCurve.length;
            for ( STRU_CURVE aCurve: curve ) offset = getStruct(aCurve, asBytes, offset);
        }
    }

    /**
     * A 4-byte record: cutSwitchID at 0, activePositions 1 (bit n for position n) and percent 2-3
     * (1323 is 0%, 300 is -100%).
     */
    public class STRU_THRCUT extends PsuedoUnion {
        public ID cutSwitchID;
        /**
         * For example, 0x05 marks positions 0 and 2.
         */
        public byte activePositions;
        public short percent;

        STRU_THRCUT() {
            super(new byte[4]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = toByte(cutSwitchID, asBytes[0]);
            asBytes[1] = activePositions;
            putShort(asBytes, 2, percent);
        }

        @Override
        public void bytesToObjectMembers() {
            cutSwitchID = ID.fromValue(asBytes[0]);
            activePositions = asBytes[1];
            percent = getShort(asBytes, 2);
        }
    }

    /**
     * A 14-byte record: switch_a..switch_d at 0-3, activePositions (hold positions, bit n for
     * position n) at 4 and outputTable at 5-13, row by row. outputTable[a][b] is the flight mode
     * for position a of switch_a and position b of switch_b.
     */
    public class STRU_FMODE extends PsuedoUnion {
        public ID switch_a;
        public ID switch_b;
        public ID switch_c;
        public ID switch_d;
        public byte activePositions;
        /**
         * Stored at byte 5 + 3a + b, so outputTable[2][1] is byte 12.
         */
        public byte[][] outputTable = new byte[3][3];

        STRU_FMODE() {
            super(new byte[14]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            asBytes[offset++] = toByte(switch_a, asBytes[0]);
            asBytes[offset++] = toByte(switch_b, asBytes[1]);
            asBytes[offset++] = toByte(switch_c, asBytes[2]);
            asBytes[offset++] = toByte(switch_d, asBytes[3]);
            asBytes[offset++] = activePositions;
            for ( byte[] aRow: outputTable ) {
                System.arraycopy(aRow, 0, asBytes, offset, aRow.length);
                offset += aRow.length;
            }
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            switch_a = ID.fromValue(asBytes[offset++]);
            switch_b = ID.fromValue(asBytes[offset++]);
            switch_c = ID.fromValue(asBytes[offset++]);
            switch_d = ID.fromValue(asBytes[offset++]);
            activePositions = asBytes[offset++];
            for ( byte[] aRow: outputTable ) {
                System.arraycopy(asBytes, offset, aRow, 0, aRow.length);
                offset += aRow.length;
            }
        }
    }

    /**
     * A 10-byte record: type at 0 and mixRatio 1-9, one per output (0 master, 100 student).
     */
    public class STRU_TRAINER extends PsuedoUnion {
        public TRAINER_TYPE type;
        /**
         * One byte per output after the type byte, giving the 10-byte record.
         */
        public byte[] mixRatio = new byte[NUM_OUTPUTS];

        STRU_TRAINER() {
            super(new byte[10]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = toByte(type, asBytes[0]);
            System.arraycopy(mixRatio, 0, asBytes, 1, mixRatio.length);
        }

        @Override
        public void bytesToObjectMembers() {
            type = TRAINER_TYPE.fromValue(asBytes[0]);
            System.arraycopy(asBytes, 1, mixRatio, 0, mixRatio.length);
        }
    }

    /**
     * A 64-byte identity record with productID at 0, fwVersion at 3, fwCandidate at 4 and
     * parameterVersion at 5, as in the AS3X identity. The other bytes are kept as read.
     */
    public class STR_FP_IDENT extends BASE_STR_FP_IDENT {
        public byte productID;
        public byte fwVersion;
        public byte fwCandidate;
        public byte parameterVersion;

        STR_FP_IDENT() {
            super(new byte[64]);
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            // Bytes 1, 2 and 6 to 63 are never written here, which is how they keep their read
            // values.
            asBytes[0] = productID;
            asBytes[3] = fwVersion;
            asBytes[4] = fwCandidate;
            asBytes[5] = parameterVersion;
        }

        @Override
        public void bytesToObjectMembers() {
            productID = asBytes[0];
            fwVersion = asBytes[3];
            fwCandidate = asBytes[4];
            parameterVersion = asBytes[5];
        }
    }

    /**
     * Rates 100, travel -100/+100, linear curves, conditions inhibited, throttle cut at -100% and
     * trainer inhibited. Rates and differential default to always on, which gives one position.
     */
    @Override
    protected void setDefaults() {
        // Only the decoded fields are set; asBytes stays zero until objectMembersToBytes runs.
        // toByte then compares against zero bytes, so ID_SWITCH_ALWAYS_P1 is encoded as 0x1F while
        // a defaulted ID_INHIBIT keeps 0x00. Fields not set here, such as modelNum, subTypeA,
        // expo, reverse and subTrim, stay at the zero values from construction.
        STRU_MODEL model = getFPRegs().model;
        model.channelPhasing = 1;
        for ( STRU_DREXPO aDrExpo: model.cp.drExpo ) {
            aDrExpo.conditionID = ID.ID_SWITCH_ALWAYS_P1;
            Arrays.fill(aDrExpo.dualRateHigh, (byte) 100);
            Arrays.fill(aDrExpo.dualRateLow, (byte) 100);
        }
        model.cp.acro.differential.conditionID = ID.ID_SWITCH_ALWAYS_P1;
        // DEFAULT_SOURCES is indexed by output number, so output 5 (index 4) gets ID_SWITCH_A.
        for ( int i = 0; i < NUM_OUTPUTS; i++ ) {
            model.cp.servo[i].travelLimitLow = -100;
            model.cp.servo[i].travelLimitHigh = 100;
            model.cp.servo[i].sourceID = DEFAULT_SOURCES[i];
        }
        // Throttle and pitch get identical defaults: position i uses curve i, and every curve is
        // linear.
        for ( STRU_THRPIT aCurveSet: new STRU_THRPIT[] { model.cp.thrCurve, model.cp.pitCurve } ) {
            aCurveSet.conditionID = ID.ID_INHIBIT;
            aCurveSet.trimmerID = ID.ID_INHIBIT;
            for ( int i = 0; i < NUM_POSITIONS; i++ ) {
                aCurveSet.assignedCurve[i] = (byte) i;
                System.arraycopy(LINEAR_CURVE, 0, aCurveSet.curve[i].y, 0, LINEAR_CURVE.length);
            }
        }
        model.cp.thrCut.cutSwitchID = ID.ID_INHIBIT;
        // Position 1, so the basic cut on switch H works without choosing positions
        model.cp.thrCut.activePositions = 0x02;
        model.cp.thrCut.percent = 300;
        STRU_FMODE fMode = model.cp.flightMode;
        fMode.switch_a = ID.ID_INHIBIT;
        fMode.switch_b = ID.ID_INHIBIT;
        fMode.switch_c = ID.ID_INHIBIT;
        fMode.switch_d = ID.ID_INHIBIT;
        // Row i is filled with i, so outputTable[a][b] equals a. For example, [2][0] and [2][2]
        // are both 2, so only switch_a's position chooses the mode.
        for ( int i = 0; i < fMode.outputTable.length; i++ ) Arrays.fill(fMode.outputTable[i], (byte) i);
        model.cp.trainer.type = TRAINER_TYPE.TX_TRAINER_TYPE_INH;
        Arrays.fill(model.cp.trainer.mixRatio, (byte) 100);
        getFPIdent().productID = (byte) 0xef;
        getFPIdent().parameterVersion = 1;
    }

    /**
     * Builds every structure, then runs setDefaults.
     */
    public DXe_Parameters() {
        // The structures must exist before setDefaults, which reaches them through the getFPRegs
        // and getFPIdent casts. fpSecurity keeps its constructed contents.
        fpRegs = new FP_REGS();
        fpIdentity = new STR_FP_IDENT();
        fpSecurity = new STRU_SECURITY();
        setDefaults();
    }

    // Copy Constructor: every structure gets its own copy of the source bytes
    public DXe_Parameters(DXe_Parameters sourceStructs) {
        // setDefaults is not called, so every value comes from the source. Arrays.copyOf gives
        // each structure a buffer of its own, so edits to the copy leave the source's buffers
        // alone.
        fpRegs = new FP_REGS();
        byte[] sourceBytes = sourceStructs.getFPRegs().getAsBytes();
        fpRegs.setAsBytes(Arrays.copyOf(sourceBytes, sourceBytes.length));
        fpIdentity = new STR_FP_IDENT();
        sourceBytes = sourceStructs.getFPIdent().getAsBytes();
        fpIdentity.setAsBytes(Arrays.copyOf(sourceBytes, sourceBytes.length));
        fpSecurity = new STRU_SECURITY();
        sourceBytes = sourceStructs.fpSecurity.getAsBytes();
        fpSecurity.setAsBytes(Arrays.copyOf(sourceBytes, sourceBytes.length));
    }

    @Override
    public FP_REGS getFPRegs() {
        // The cast holds because both constructors assign an FP_REGS.
        return (FP_REGS) fpRegs;
    }

    @Override
    public STR_FP_IDENT getFPIdent() {
        return (STR_FP_IDENT) fpIdentity;
    }

    @Override
    public int getSizeFPREGS() {
        // The full register block including the reserved tail, not just the 321 model bytes.
        return SIZE_FP_REGS;
    }
}
