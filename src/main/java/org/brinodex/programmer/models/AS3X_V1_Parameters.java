/*
 * Models a device's parameter memory as Java objects that convert to and from raw byte buffers.
 * Each nested structure keeps a byte array, asBytes, and pairs bytesToObjectMembers, which decodes
 * fixed offsets into typed fields, with objectMembersToBytes, which writes the fields back at the
 * same offsets. FP_REGS joins the register sub-structures into one 1856-byte image in a fixed
 * order, and STR_FP_IDENT decodes a separate 64-byte identity block. The enums turn byte codes for
 * ports, mix channels and mix switches into constants and localized labels. The static tables and
 * the labels read string resources through AS3XManager.context.
 */
package org.brinodex.programmer.models;

import android.content.res.Resources;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

public class AS3X_V1_Parameters extends Parameters {
    // Public parameter member ENUMS
    public enum PORT {
        PORT_NA(0xFF),
        PORT_THR(0),
        PORT_ALE(1),
        PORT_ELE(2),
        PORT_RUD(3),
        PORT_5(4),
        PORT_6(5),
        PORT_7(6),
        PORT_8(7),
        PORT_9(8),
        PORT_10(9),
        ;

        /**
         * The map is filled in the static block, not in the constructor, because enum constants
         * are built before this static field is initialized, so the constructor would see a null
         * map.
         */
        private static HashMap<Integer,PORT> map = new HashMap<Integer, PORT>();
        private int value;

        static {
            for (PORT p: PORT.values()) map.put(p.getValue(), p);
        }

        PORT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Masking lets a signed byte be passed straight in: (byte)0xFF arrives as -1, becomes 255
         * and gives PORT_NA. Unlike MIX_ID and MIX_SW, a value with no constant, such as 10,
         * returns null here.
         */
        public static PORT fromValue(int value) {
            return map.get( value & 0xFF);
        }

        @Override
        public String toString() {
            // Ports are shown one-based, so PORT_THR (value 0) renders as the port label followed
            // by " 1", and PORT_10 (value 9) as " 10".
            return this == PORT_NA ?
                    AS3XManager.context.getResources().getString(R.string.unassigned)
                    :
                    AS3XManager.context.getResources().getText(R.string.port) + " " + Integer.toString(value + 1)
                    ;
        }
    };

    /**
     * These codes are the same numbers as the byte constants CH_ROLL, CH_GER, CH_AX1 and so on
     * below: roll, pitch and yaw are 0x10 to 0x12, gear and aux are 0x01 to 0x0B, and CH_NULL is
     * 0xFF.
     */
    public enum MIX_ID {
        CH_NULL(0xFF),
        CH_ROLL(0x10),
        CH_PITCH(0x11),
        CH_YAW(0x12),
        CH_GER(0x01),
        CH_AX1(0x02),
        CH_AX2(0x03),
        CH_AX3(0x04),
        CH_AX4(0x05),
        CH_AX5(0x06),
        CH_AX6(0x07),
        CH_AX7(0x08),
        CH_AX8(0x09),
        CH_AX9(0x0A),
        CH_AX10(0x0B),
        ;

        private static HashMap<Integer,MIX_ID> map = new HashMap<Integer, MIX_ID>();
        private int value;

        static {
            for (MIX_ID m: MIX_ID.values()) map.put(m.getValue(), m);
        }

        MIX_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static public MIX_ID  fromValue(int value) {
            // Unknown codes fall back to CH_NULL, so callers never get null. For example 0x00, the
            // CH_THR byte code, has no MIX_ID constant and decodes as CH_NULL.
            MIX_ID theID = map.get( value & 0xFF);
            if ( theID == null ) theID = CH_NULL;
            return (theID);
        }

        @Override
        public String toString() {
            // Aux channels are numbered from CH_AX1: CH_AX3 (0x04) gives 0x04 - 0x02 + 1 = 3.
            // Every other constant has an entry in idNameMap, which the outer class fills in its
            // static initializer, so the lookup finds a name for each constant.
            if ( value >= CH_AX1.value && value <= CH_AX10.value ) {
                return AS3XManager.context.getResources().getText(R.string.aux) + " " + (value - CH_AX1.value + 1);
            } else {
                return idNameMap.get(this).toString();
            }
        }
    };

    public static enum MIX_SW {
        SW_NULL(0),
        /**
         * SW_ON uses 31, the same value as the MIX_ON byte constant; the aux switches continue on
         * from SW_GEAR at 0x01.
         */
        SW_ON(31),
        SW_GEAR(0x01),
        SW_AUX1(0x02),
        SW_AUX2(0x03),
        SW_AUX3(0x04),
        ;

        private static HashMap<Integer,MIX_SW> map = new HashMap<Integer, MIX_SW>();
        private int value;

        static {
            for (MIX_SW m: MIX_SW.values()) map.put(m.getValue(), m);
        }

        MIX_SW(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static public MIX_SW fromValue(int value) {
            // Like MIX_ID.fromValue, values that match no switch fall back to SW_NULL rather than
            // null.
            MIX_SW theSwitch = map.get( value & 0xFF);
            if ( theSwitch == null ) theSwitch = SW_NULL;
            return theSwitch;
        }

        @Override
        public String toString() {
            String string;
            switch ( this ) {
                case SW_NULL:
                    string = AS3XManager.context.getResources().getString(R.string.inhibit);
                    break;
                case SW_ON:
                    string = AS3XManager.context.getResources().getString(R.string.on);
                    break;
                case SW_GEAR:
                    string = AS3XManager.context.getResources().getString(R.string.gear);
                    break;
                default:
                    // Only SW_AUX1 to SW_AUX3 reach this branch, numbered from SW_AUX1: SW_AUX2
                    // (3) gives 3 - 2 + 1 = 2.
                    string = AS3XManager.context.getResources().getText(R.string.aux) + " " + (value - SW_AUX1.value + 1);
                    break;
            }
            return string;
        }
    };

    /**
     * One byte holds both fields: bit 0 is the trim flag and bits 1 to 7 hold the MIX_ID code
     * shifted left by one.
     */
    public class STR_MIX_MASTER extends PsuedoUnion {
        public MIX_ID mixMaster= MIX_ID.CH_NULL;
        public boolean trimEnabled;

        STR_MIX_MASTER() {
            super(new byte[1]);
        }

        @Override
        public void bytesToObjectMembers() {
            trimEnabled = (asBytes[0] & 1) == 1;
            // The shift works on the sign-extended byte, and fromValue then masks to 8 bits. For
            // example 0x21 gives trim on and 0x21 >> 1 = 0x10, CH_ROLL. 0xFF (-1) shifts to -1 and
            // masks to 0xFF, CH_NULL.
            mixMaster = MIX_ID.fromValue(asBytes[0] >> 1) ;
        }

        @Override
        public void objectMembersToBytes() {
            // For CH_NULL, 0xFF << 1 is 0x1FE, and the cast keeps 0xFE (0xFF with trim). Reading
            // 0xFE back shifts -2 to -1 and masks to 0xFF, so CH_NULL survives the round trip even
            // though its top bit does not fit in the byte.
            if ( trimEnabled ) asBytes[0] = (byte)( mixMaster.getValue() << 1 | 0x01 );
            else asBytes[0] = (byte)( mixMaster.getValue() << 1 );
        }
    }

    /**
     * A 16-byte mix record. Byte 0 is the packed master, then the slave, positive rate, negative
     * rate, condition switch, active positions and offset, then 9 reserved bytes at 7 to 15.
     */
    public class STR_FP_MIXES extends PsuedoUnion {
        public STR_MIX_MASTER mixMaster = new STR_MIX_MASTER();
        public MIX_ID mixSlave = MIX_ID.CH_NULL;
        public byte mixPosRate;
        public byte mixNegRate;
        public MIX_SW conditionID;
        public byte activePositions;
        public byte offset;
        public byte[] rfu = new byte[9];

        STR_FP_MIXES() {
            super(new byte[16]);
            // The zeroed buffer is decoded first so every field is populated. The defaults are
            // assigned after it so they are not overwritten. The reserved bytes end up 0xFF.
            bytesToObjectMembers();
            mixMaster.mixMaster = MIX_ID.CH_NULL;
            mixMaster.trimEnabled = false;
            mixSlave = MIX_ID.CH_NULL;
            mixPosRate = 0;
            mixNegRate = 0;
            conditionID = MIX_SW.SW_NULL;
            activePositions = 0;
            offset = 0;
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            // Byte 0 takes the nested master's packed trim-and-channel byte.
            asBytes[0] = mixMaster.getAsBytes()[0];
            asBytes[1] = (byte) mixSlave.getValue();
            asBytes[2] = mixPosRate;
            asBytes[3] = mixNegRate;
            asBytes[4] = (byte) conditionID.getValue();
            asBytes[5] = activePositions;
            asBytes[6] = offset;
            // From here the local offset hides the offset field. It is the start of the reserved
            // bytes, which fill 7 + 9 = 16 bytes.
            int offset = 7;
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            // The master is handed this record's whole buffer. Its decode reads only index 0,
            // which is where objectMembersToBytes puts the packed master byte.
            mixMaster.setAsBytes(asBytes);
            mixSlave = MIX_ID.fromValue(asBytes[1]);
            mixPosRate = asBytes[2];
            mixNegRate = asBytes[3];
            // MIX_SW.fromValue gives SW_NULL for bytes that match no switch. conditionID must be
            // non-null before objectMembersToBytes, which calls getValue on it.
            conditionID = MIX_SW.fromValue(asBytes[4]);
            activePositions = asBytes[5];
            offset = asBytes[6];
            int offset = 7;
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }

        public void reset() {
            // Loads a zeroed 16-byte buffer. Code 0 matches no MIX_ID constant, so fromValue would
            // also give CH_NULL, and 0 is SW_NULL for the condition. The two assignments below set
            // the channels to CH_NULL directly.
            setAsBytes(new byte[16]);
            mixMaster.mixMaster = MIX_ID.CH_NULL;
            mixSlave = MIX_ID.CH_NULL;
        }
    }

    /**
     * An 80-byte axis record: six 5-byte arrays (30 bytes), then 50 reserved bytes.
     */
    public class STR_FP_AXIS extends PsuedoUnion {
        public byte[] stickGain = new byte[5];
        public byte[] dualRatePos = new byte[5];
        public byte[] dualRateNeg = new byte[5];
        public byte[] expoPos = new byte[5];
        public byte[] expoNeg = new byte[5];
        public byte[] headingHoldDelay = new byte[5];
        public byte[] rfu = new byte[50];

        STR_FP_AXIS() {
            super(new byte[80]);
            // The defaults are applied after decoding the zeroed buffer so they win. Both dual
            // rates start at 100, gain and expo at 0, and headingHoldDelay at 0xFF.
            bytesToObjectMembers();
            for ( int i = 0; i < 5; i++)  {
                stickGain[i] = 0;
                dualRateNeg[i] = 100;
                dualRatePos[i] = 100;
                expoPos[i] = 0;
                expoNeg[i] = 0;
                headingHoldDelay[i] = (byte) 0xFF;
            }
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            // Encode and decode walk the arrays in the same order. Reordering one without the
            // other would shift every later field, because each offset is the running sum of the
            // earlier lengths.
            int offset = 0;
            System.arraycopy(stickGain, 0, asBytes, offset, stickGain.length);
            offset += stickGain.length;
            System.arraycopy(dualRatePos, 0, asBytes, offset, dualRatePos.length);
            offset += dualRatePos.length;
            System.arraycopy(dualRateNeg, 0, asBytes, offset, dualRateNeg.length);
            offset += dualRateNeg.length;
            System.arraycopy(expoPos, 0, asBytes, offset, expoPos.length);
            offset += expoPos.length;
            System.arraycopy(expoNeg, 0, asBytes, offset, expoNeg.length);
            offset += expoNeg.length;
            System.arraycopy(headingHoldDelay, 0, asBytes, offset, headingHoldDelay.length);
            offset += headingHoldDelay.length;
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            System.arraycopy(asBytes, offset, stickGain, 0, stickGain.length);
            offset += stickGain.length;
            System.arraycopy(asBytes, offset, dualRatePos, 0, dualRatePos.length);
            offset += dualRatePos.length;
            System.arraycopy(asBytes, offset, dualRateNeg, 0, dualRateNeg.length);
            offset += dualRateNeg.length;
            System.arraycopy(asBytes, offset, expoPos, 0, expoPos.length);
            offset += expoPos.length;
            System.arraycopy(asBytes, offset, expoNeg, 0, expoNeg.length);
            offset += expoNeg.length;
            System.arraycopy(asBytes, offset, headingHoldDelay, 0, headingHoldDelay.length);
            offset += headingHoldDelay.length;
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }
    }

    /**
     * Surface channel codes are this base plus the surface index, so CH_S1 to CH_S16 run from 0x20
     * to 0x2F.
     */
    public static final byte CH_SURFACE_OFFSET = (byte) 0x20;

    // Channel IDs used for associated mixes and surface slots
    public static final byte CH_NULL=(byte) 0xFF; public static final byte CH_THR=0x00; public static final byte CH_GER=0x01;
    public static final byte CH_AX1=0x02; public static final byte CH_AX2=0x03; public static final byte CH_AX3=0x04;
    public static final byte CH_AX4=0x05; public static final byte CH_AX5=0x06; public static final byte CH_AX6=0x07;
    public static final byte CH_AX7=0x08; public static final byte CH_AX8=0x09; public static final byte CH_AX9=0x0A;
    public static final byte CH_AX10=0x0B; public static final byte CH_ROLL=0x10; public static final byte CH_PITCH=0x11;
    public static final byte CH_YAW=0x12; public static final byte CH_S1=CH_SURFACE_OFFSET + (byte)0x00;
    public static final byte CH_S2=CH_SURFACE_OFFSET + (byte)0x01; public static final byte CH_S3=CH_SURFACE_OFFSET + (byte)0x02;
    public static final byte CH_S4=CH_SURFACE_OFFSET + (byte)0x03; public static final byte CH_S5=CH_SURFACE_OFFSET + (byte)0x04;
    public static final byte CH_S6=CH_SURFACE_OFFSET + (byte)0x05; public static final byte CH_S7=CH_SURFACE_OFFSET + (byte)0x06;
    public static final byte CH_S8=CH_SURFACE_OFFSET + (byte)0x07; public static final byte CH_S9=CH_SURFACE_OFFSET + (byte)0x08;
    public static final byte CH_S10=CH_SURFACE_OFFSET + (byte)0x09; public static final byte CH_S11=CH_SURFACE_OFFSET + (byte)0x0A;
    public static final byte CH_S12=CH_SURFACE_OFFSET + (byte)0x0B; public static final byte CH_S13=CH_SURFACE_OFFSET + (byte)0x0C;
    public static final byte CH_S14=CH_SURFACE_OFFSET + (byte)0x0D; public static final byte CH_S15=CH_SURFACE_OFFSET + (byte)0x0E;
    public static final byte CH_S16=CH_SURFACE_OFFSET + (byte)0x0F; public static final byte CH_MIX1=0x31;
    public static final byte CH_MIX2=0x32; public static final byte CH_MIX3=0x33; public static final byte CH_LIVE=0x30;
    /**
     * The mask keeps the low six bits (0x3F), which covers every channel code defined above, the
     * highest being CH_MIX3 at 0x33.
     */
    public static final byte CH_MASK=0x3F;

    public static final byte FUNCTION_ASSIGNED_CH=0x40;
    // Surface encodings
    public static final byte NON_SURFACE=(byte) 0xFF;

    // Product IDs of AS3X receivers
    public static final byte AR9350_ID = (byte)0xDB;
    public static final byte AR636_ID = (byte)0xD9;
    public static final byte AR7350_ID = (byte) 0xEE;
    public static final byte AR6335_ID = (byte) 0xDA;

    public static final int NUM_FLT_MODES_PARAMETERS=5;
    public static final int NUM_FLIGHT_MODES=3;
    public static final byte WINGTYPE_MASK =  (byte) 0x80;
    public static final byte SURFACE_MASK =  (byte) 0x20;
    public static final byte PORT_FUNCTION_MASK = (byte)0x7F;

    // Surface selects
    public static final int S1=0; public static final int S2=1; public static final int S3=2; public static final int S4=3;
    public static final int S5=4; public static final int S6=5; public static final int S7=6; public static final int S8=7;

    // Structure sizes (in bytes) and counts
    public static final int SIZE_FP_REGS =1856;
    public static final int NUM_SLOTS =20;
    public static final int NUM_MIXES =16;
    public static final int NUM_SERVO_CHANNELS =20;
    public static final int NUM_SURFACE_CHANNELS =20;
    public static final int PARAMETER_STRUCT_VERSION = 255;

    // Constant definitions for servos and mixes
    public static final int MIN_IN = -2048;
    public static final int MAX_IN = 2047;
    public static final int MIN_OUT = -2048;
    public static final int MAX_OUT = 2047;
    public static final int NORMAL = 0;
    public static final int REVERSE = 1;
    public static final int ABSOLUTE = 128;

    public static final int FAILSAFE_HOLD = 0;
    public static final int FAILSAFE_PRESET = 1;

    // Axis indices
    public static final int ROLL = 0; public static final int PITCH = 1; public static final int YAW = 2; public static final int NUM_AXIS = 3;
    /**
     * The static initializer below calls AS3XManager.context.getString, so that context must be
     * non-null when this class is first initialized. The same holds for idNameMap and for every
     * enum toString.
     */
    public static final HashMap<Integer, String> axisNameMap = new HashMap();
    static {
        // Define the name string associated with each Axis
        axisNameMap.put(new Integer(ROLL), AS3XManager.context.getString(R.string.roll) );
        axisNameMap.put(new Integer(PITCH), AS3XManager.context.getString(R.string.pitch) );
        axisNameMap.put(new Integer(YAW), AS3XManager.context.getString(R.string.yaw) );
    };

    /**
     * Lists the sixteen surface codes in order, so SURFACES[i] is 0x20 + i.
     */
    public static final byte[] SURFACES = {
            CH_S1, CH_S2, CH_S3, CH_S4, CH_S5, CH_S6, CH_S7, CH_S8,
            CH_S9, CH_S10, CH_S11, CH_S12, CH_S13, CH_S14, CH_S15, CH_S16
    };

    /**
     * Used by MIX_ID.toString for the constants outside the aux range. It holds exactly CH_NULL,
     * the three axes and gear.
     */
    static private HashMap<MIX_ID, CharSequence> idNameMap;
    static { Resources res = AS3XManager.context.getResources();
        idNameMap = new HashMap();
        idNameMap.put(MIX_ID.CH_NULL, res.getText(R.string.inhibit));
        idNameMap.put(MIX_ID.CH_ROLL, res.getText(R.string.roll));
        idNameMap.put(MIX_ID.CH_PITCH, res.getText(R.string.pitch));
        idNameMap.put(MIX_ID.CH_YAW, res.getText(R.string.yaw));
        idNameMap.put(MIX_ID.CH_GER, res.getText(R.string.gear));
    }

    // Indices into the each gyro axis
    public static final int GYRO_X=0; public static final int GYRO_Y=1; public static final int GYRO_Z=2;

    /**
     * The table is symmetric: each key's value maps back to that key (12 to 14 and 14 to 12). A
     * single lookup flips either direction, and two lookups return the starting value.
     */
    public static final HashMap<Integer, Integer>  axisReversalMap = new HashMap<Integer, Integer>();

    // Associated axis values swapped when a surface is reversed
    static {
        axisReversalMap.put(12, 14); // CP_RP_RIGHT -> CP_RNP_RIGHT
        axisReversalMap.put(13, 15); // CP_RP_LEFT -> CP_RNP_LEFT
        axisReversalMap.put(24, 26); // CP_YP_RIGHT -> CP_YNP_RIGHT
        axisReversalMap.put(25, 27); // CP_YP_LEFT -> CP_YNP_LEFT
        axisReversalMap.put(20, 22); // CP_FLAPPERON_POS_RIGHT -> CP_FLAPPERON_NEG_RIGHT
        axisReversalMap.put(21, 23); // CP_FLAPPERON_POS_LEFT -> CP_FLAPPERON_NEG_LEFT
        axisReversalMap.put(14, 12);
        axisReversalMap.put(15, 13);
        axisReversalMap.put(26, 24);
        axisReversalMap.put(27, 25);
        axisReversalMap.put(22, 20);
        axisReversalMap.put(23, 21);
    }

    // Definitions of more specific field options based on meaning
    public static final int MIX1 = 0; public static final int MIX2 = 1; public static final int MIX3 = 2; public static final int MIX_IHN = 0;

    public static final int PORT_THR = 0; public static final int PORT_ALE = 1; public static final int PORT_ELE = 2; public static final int PORT_RUD = 3;
    public static final int PORT_5 = 4; public static final int PORT_6 = 5; public static final int PORT_7 = 6; public static final int PORT_8 = 7;
    public static final int PORT_9 = 8; public static final int PORT_10 = 9;

    public static final int L_THR = 0; public static final int L_ALE = 1; public static final int L_ELE = 2; public static final int L_RUD = 3; public static final int L_GER = 4;
    public static final int L_AX1 = 5; public static final int L_AX2 = 6; public static final int L_AX3 = 7; public static final int L_AX4 = 8; public static final int L_AX5 = 9;
    public static final int L_AX6 = 10; public static final int L_AX7 = 11;

    public static final byte MIX_ON = 31;

    // Constants for surface axis associations and associated mixes
    public static final int CP_R_CENTER = 0x1; public static final int CP_R_RIGHT_1 = 0x2; public static final int CP_R_RIGHT_2 = 0x3;
    public static final int CP_R_LEFT_1 = 0x4; public static final int CP_R_LEFT_2 = 0x5;
    public static final int CP_FIRST_AXIS_CONSTANT = 0x1;
    public static final int CP_RP_RIGHT = 0x0C; public static final int CP_RP_LEFT = 0x0D; public static final int CP_RNP_RIGHT = 0x0E; public static final int CP_RNP_LEFT = 0x0F;
    public static final int CP_RM_RIGHT = 0x10; public static final int CP_RM_LEFT = 0x11; public static final int CP_RMM_RIGHT = 0x12; public static final int CP_RMM_LEFT = 0x13;
    public static final int CP_FLAPPERON_POS_RIGHT = 0x14; public static final int CP_FLAPPERON_POS_LEFT = 0x15; public static final int CP_FLAPPERON_NEG_RIGHT = 0x16; public static final int CP_FLAPPERON_NEG_LEFT = 0x17;
    public static final int CP_YP_RIGHT = 0x18; public static final int CP_YP_LEFT = 0x19; public static final int CP_YNP_RIGHT = 0x1A; public static final int CP_YNP_LEFT = 0x1B;
    public static final int CP_MIX = 0; public static final int CP_P_CENTER = 0x06; public static final int CP_P_RIGHT = 0x07; public static final int CP_P_LEFT = 0x08;
    public static final int CP_Y_CENTER = 0x09; public static final int CP_Y_RIGHT = 0x0A; public static final int CP_Y_LEFT = 0x0B;
    public static final int CP_ASSOCIATED_MIX_1 = 0; public static final int CP_ASSOCIATED_MIX_2 = 1; public static final int CP_ASSOCIATED_MIX_3 = 2; public static final int CP_ASSOCIATED_MIX_4 = 3;
    public static final int CP_ASSOCIATED_MIX_5 = 4; public static final int CP_ASSOCIATED_MIX_6 = 5; public static final int CP_ASSOCIATED_MIX_NONE = 7;
    public static final int CP_NOTASSIGNED = 0X1C;
    public static final int CP_LAST_AXIS_CONSTANT = 0x1B;

    /**
     * The default associated axis for surface indexes 0 to 7 matches the FP_REGS constructor.
     * Index 0 works out to 1 - 1 + 1 = 1, which is CP_R_CENTER.
     */
    private static final HashMap<Integer, Integer> defaultSurfaceAxisMap = new HashMap<Integer, Integer>();
    static {
        defaultSurfaceAxisMap.put(0, CP_FIRST_AXIS_CONSTANT - 1 + CP_R_CENTER);
        defaultSurfaceAxisMap.put(1, CP_P_CENTER);
        defaultSurfaceAxisMap.put(2, CP_Y_CENTER);
        defaultSurfaceAxisMap.put(3, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(4, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(5, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(6, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(7, CP_NOTASSIGNED);
    }

    /**
     * Owns every register sub-structure. Its byte image is the sub-structures' byte forms laid end
     * to end, so the order of the loops below is the memory layout.
     */
    public class FP_REGS extends BASE_FP_REGS {
        // Byte layout of the parameter registers, in the order serialized below

        public STR_FP_LEGACY legacy = new STR_FP_LEGACY();
        public STR_FP_SYSTEM system = new STR_FP_SYSTEM();
        public STR_FP_AXIS[] axis = new STR_FP_AXIS[NUM_AXIS];
        public STR_FP_SURFACE[] surface = new STR_FP_SURFACE[NUM_SURFACE_CHANNELS];
        public STR_FP_MIXES[] mixes = new STR_FP_MIXES[NUM_MIXES];
        public STR_FP_SERVO servo = new STR_FP_SERVO();
        public STR_FP_DIFFERENTIAL differential = new STR_FP_DIFFERENTIAL();
        public byte[] rfu = new byte[512];

        @Override
        public void objectMembersToBytes() {
            // Concatenates in the same order that bytesToObjectMembers slices. With the sizes
            // shown, the result is 1856 bytes, equal to SIZE_FP_REGS.
            ArrayList<Byte> byteArrayList = new ArrayList<>();
            byteArrayList.addAll(Bytes.asList(legacy.getAsBytes()));
            byteArrayList.addAll(Bytes.asList(system.getAsBytes()));
            for ( STR_FP_AXIS aAxis: axis ) byteArrayList.addAll(Bytes.asList(aAxis.getAsBytes()));
            for ( STR_FP_SURFACE aSurface: surface ) byteArrayList.addAll(Bytes.asList(aSurface.getAsBytes()));
            for ( STR_FP_MIXES aMix: mixes) byteArrayList.addAll(Bytes.asList(aMix.getAsBytes()));
            byteArrayList.addAll(Bytes.asList(servo.getAsBytes()));
            byteArrayList.addAll(Bytes.asList(differential.getAsBytes()));
            byteArrayList.addAll(Bytes.asList(rfu));
            // Replaces asBytes with a new array rather than writing into the existing one.
            asBytes = Bytes.toArray( byteArrayList );
        }

        @Override
        public void bytesToObjectMembers() {
            int fromIndex = 0;

            // Java evaluates the start argument before the compound assignment, so each call
            // copies [old fromIndex, new fromIndex): legacy 0 to 64, system 64 to 128, the first
            // axis 128 to 208. A buffer shorter than 1856 bytes gets zero-padded pieces from
            // copyOfRange until a start passes its length, which throws.
            legacy.setAsBytes(Arrays.copyOfRange(asBytes, 0, fromIndex += legacy.asBytes.length));
            system.setAsBytes(Arrays.copyOfRange(asBytes, fromIndex, fromIndex += system.asBytes.length));
            for ( STR_FP_AXIS aAxis: axis ) {
                aAxis.setAsBytes(Arrays.copyOfRange(asBytes, fromIndex, fromIndex += aAxis.asBytes.length));
            }
            for ( STR_FP_SURFACE aSurface: surface ) {
                aSurface.setAsBytes(Arrays.copyOfRange(asBytes, fromIndex, fromIndex += aSurface.asBytes.length));
            }
            for ( STR_FP_MIXES aMix: mixes) {
                aMix.setAsBytes(Arrays.copyOfRange(asBytes, fromIndex, fromIndex += aMix.asBytes.length));
            }
            servo.setAsBytes(Arrays.copyOfRange(asBytes, fromIndex, fromIndex += servo.asBytes.length));
            differential.setAsBytes(Arrays.copyOfRange(asBytes, fromIndex, fromIndex += differential.asBytes.length));
            // The reserved tail starts at 1344 and needs 512 more bytes, or System.arraycopy
            // throws IndexOutOfBoundsException.
            System.arraycopy(asBytes, fromIndex, rfu, 0, rfu.length);
        }

        /**
         * These are inner classes, so they can only be built with an enclosing parameters
         * instance. The arrays are allocated by field initializers and filled here. Surfaces 0 to
         * 2 get roll, pitch and yaw centre axes with travel defaults, 3 to 7 are unassigned, and 8
         * onward are all 0xFF.
         */
        FP_REGS() {
            super(new byte[SIZE_FP_REGS]);
            for ( int i = 0; i < NUM_AXIS; i++ )  axis[i] = new STR_FP_AXIS();
            surface[0] = new STR_FP_SURFACE(CP_R_CENTER);
            surface[1] = new STR_FP_SURFACE(CP_P_CENTER);
            surface[2] = new STR_FP_SURFACE(CP_Y_CENTER);
            surface [3] =  new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface [4] =  new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface [5] =  new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface [6] =  new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface [7] =  new STR_FP_SURFACE(CP_NOTASSIGNED);
            // NUM_SLOTS and NUM_SURFACE_CHANNELS are both 20, so every element is filled. An empty
            // element would make the serialization loops throw NullPointerException.
            for ( int i = 8; i < NUM_SLOTS; i++ ) surface[i] = new STR_FP_SURFACE();
            for ( int i = 0; i < NUM_MIXES; i++ )  mixes[i] = new STR_FP_MIXES();
            Arrays.fill(rfu, (byte) 0xFF);
        }
    }

    /**
     * A 64-byte block: a 3×3 rate gain table, a 3×3 heading gain table, then 46 reserved bytes (9
     * + 9 + 46).
     */
    public class STR_FP_LEGACY extends PsuedoUnion {
        public byte[][] rateGain = new byte[3][3];
        public byte[][] headingGain = new byte[3][3];
        public byte[] rfu = new byte[46];

        STR_FP_LEGACY() {
            super(new byte[64]);
            bytesToObjectMembers();
            for ( int i = 0; i <= 2; i++ ) {
                // -128 is the byte 0x80.
                Arrays.fill(rateGain[i], (byte) -128);
                Arrays.fill(headingGain[i], (byte) -128);
            }
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            // Rows are written one after another, so bytes 0 to 2 are rateGain[0], bytes 3 to 5
            // are rateGain[1], and headingGain starts at byte 9.
            for ( byte[] aRateGain: rateGain ) {
                System.arraycopy(aRateGain, 0, asBytes, offset, aRateGain.length);
                offset += aRateGain.length;
            }
            for ( byte[] aHeadingGain: headingGain ) {
                System.arraycopy(aHeadingGain, 0, asBytes, offset, aHeadingGain.length);
                offset += aHeadingGain.length;
            }
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            for ( byte[] aRateGain: rateGain ) {
                System.arraycopy(asBytes, offset, aRateGain, 0, aRateGain.length );
                offset += aRateGain.length;
            }
            for ( byte[] aHeadingGain: headingGain ) {
                System.arraycopy(asBytes, offset, aHeadingGain, 0, aHeadingGain.length );
                offset += aHeadingGain.length;
            }
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }
    }

    /**
     * A 64-byte block: 20 channel-to-slot bytes, three single bytes at 20 to 22, then 41 reserved
     * bytes.
     */
    public class STR_FP_SYSTEM extends PsuedoUnion {
        public byte[] channel2slot = new byte[20];
        public byte axis2aircraft = 0;
        public byte axisDirection = 0;
        public byte flightModeSwitch = 0;
        public byte[] rfu = new byte[41];

        STR_FP_SYSTEM () {
            super(new byte[64]);
            bytesToObjectMembers();
            // By default slot 0 is throttle, slots 1 to 3 hold the roll, pitch and yaw codes 0x10
            // to 0x12, slot 4 is gear, slots 5 to 8 are aux 1 to 4, and slots 9 to 19 are CH_NULL.
            channel2slot[0] = CH_THR;
            channel2slot[1] = CH_ROLL;
            channel2slot[2] = CH_PITCH;
            channel2slot[3] = CH_YAW;
            channel2slot[4] = CH_GER;
            channel2slot[5] = CH_AX1;
            channel2slot[6] = CH_AX2;
            channel2slot[7] = CH_AX3;
            channel2slot[8] = CH_AX4;
            for ( int i = 9; i < NUM_SLOTS; i++ ) channel2slot[i] = CH_NULL;
            axis2aircraft = 36;
            axisDirection = 0x02;
            flightModeSwitch = (byte) 0xFF;
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            System.arraycopy(channel2slot, 0, asBytes, offset, channel2slot.length);
            offset += channel2slot.length;
            asBytes[offset++] = axis2aircraft;
            asBytes[offset++] = axisDirection;
            asBytes[offset++] = flightModeSwitch;
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            System.arraycopy(asBytes, offset, channel2slot, 0, channel2slot.length);
            offset += channel2slot.length;
            axis2aircraft = asBytes[offset++];
            axisDirection = asBytes[offset++];
            flightModeSwitch = asBytes[offset++];
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }
    }

    /**
     * A 32-byte surface record: six single bytes, two 7-byte balance arrays, two 2-byte travel
     * values, then 8 reserved bytes (6 + 14 + 4 + 8).
     */
    public class STR_FP_SURFACE extends PsuedoUnion {
        public byte subTrimH;
        public byte subTrimL;
        public byte posTravel;
        public byte negTravel;
        public byte  associatedAxis;
        public byte  associatedMix;
        public byte[] balance_X = new byte[7];
        public byte[] balance_Y = new byte[7];
        public short absTravelPos;
        public short absTravelNeg;
        public byte[] rfu = new byte[8];

        STR_FP_SURFACE() {
            super(new byte[32]);
            // Passes a 32-byte buffer of 0xFF to setAsBytes in place of the zeroed one, so this
            // slot's bytes start as all 0xFF rather than defaults.
            byte[] initFill = new byte[asBytes.length];
            Arrays.fill(initFill, (byte) 0xFF);
            setAsBytes(initFill);
        }

        STR_FP_SURFACE(int associatedAxis) {
            super(new byte[32]);
            // The zeroed buffer is decoded first and then overridden. Travel starts at 100 each
            // way, and both absolute travels at -1, which serialize as 0xFF 0xFF.
            bytesToObjectMembers();
            this.associatedAxis = (byte) associatedAxis;
            associatedMix = CP_ASSOCIATED_MIX_NONE;
            posTravel = 100;
            negTravel = 100;
            subTrimH = 0;
            subTrimL = 0;
            Arrays.fill(balance_X, (byte) 0);
            Arrays.fill(balance_Y, (byte) 0);
            absTravelPos = -1;
            absTravelNeg = -1;
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            // The byte order differs from the field declarations: mix, axis, positive travel,
            // negative travel, then subtrims. Decode must read in exactly this order.
            asBytes[offset++] = associatedMix;
            asBytes[offset++] = associatedAxis;
            asBytes[offset++] = posTravel;
            asBytes[offset++] = negTravel;
            asBytes[offset++] = subTrimH;
            asBytes[offset++] = subTrimL;
            System.arraycopy(balance_X, 0, asBytes, offset, balance_X.length);
            offset += balance_X.length;
            System.arraycopy(balance_Y, 0, asBytes, offset, balance_Y.length);
            offset += balance_Y.length;
            // Each short is written high byte first. For example 300 (0x012C) becomes 0x01 then
            // 0x2C. For negative values the mask still picks bits 8 to 15 after sign extension.
            asBytes[offset++] = (byte) ((absTravelPos & 0xff00) >> 8);
            asBytes[offset++] = (byte) (absTravelPos & 0xff);
            asBytes[offset++] = (byte) ((absTravelNeg & 0xff00) >> 8);
            asBytes[offset++] = (byte) (absTravelNeg & 0xff);
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            associatedMix = asBytes[offset++];
            associatedAxis = asBytes[offset++];
            posTravel = asBytes[offset++];
            negTravel = asBytes[offset++];
            subTrimH = asBytes[offset++];
            subTrimL = asBytes[offset++];
            System.arraycopy(asBytes, offset, balance_X, 0, balance_X.length);
            offset += balance_X.length;
            System.arraycopy(asBytes, offset, balance_Y, 0, balance_Y.length);
            offset += balance_Y.length;
            // Java evaluates the left operand first, so the first offset++ reads the high byte.
            // The masks stop sign extension: 0x01, 0x2C gives 0x0100 | 0x2C = 300, and 0xFF, 0xFF
            // gives 0xFFFF, which the cast turns into -1.
            absTravelPos = (short) (((asBytes[offset++] << 8) & 0xFF00) | (asBytes[offset++] & 0xFF));
            absTravelNeg = (short) (((asBytes[offset++] << 8) & 0xFF00) | (asBytes[offset++] & 0xFF));
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }
    }

    /**
     * A 48-byte block: 20 output bytes, 3 failsafe, 5 frame rate, 5 phase, then 15 reserved.
     */
    public class STR_FP_SERVO extends PsuedoUnion {
        public byte[] outputSurface2servo = new byte[20];
        public byte[] failsafe = new byte[3];
        public byte[] frameRate = new byte[5];
        public byte[] phase = new byte[5];
        public byte[] rfu = new byte[15];

        STR_FP_SERVO() {
            super(new byte[48]);
            bytesToObjectMembers();
            outputSurface2servo[0]=0;
            // Slots 1 to 3 get MIX1 to MIX3 plus 0xA0, that is 0xA0, 0xA1 and 0xA2. Slot 0 and
            // slots 4 to 8 get 0 to 5, and slots 9 to 19 get NON_SURFACE (0xFF).
            outputSurface2servo[1]=(byte)(MIX1+0xA0);
            outputSurface2servo[2]=(byte)(MIX2+0xA0);
            outputSurface2servo[3]=(byte)(MIX3+0xA0);
            outputSurface2servo[4]=1;
            outputSurface2servo[5]=2;
            outputSurface2servo[6]=3;
            outputSurface2servo[7]=4;
            outputSurface2servo[8]=5;
            for ( int i = 9; i < NUM_SLOTS; i++ ) outputSurface2servo[i]=NON_SURFACE;
            failsafe[0] = 1;
            failsafe[1] = 0;
            failsafe[2] = 0;
            Arrays.fill(frameRate, (byte) 0);
            Arrays.fill(phase, (byte) 0);
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            System.arraycopy(outputSurface2servo, 0, asBytes, offset, outputSurface2servo.length);
            offset += outputSurface2servo.length;
            System.arraycopy(failsafe, 0, asBytes, offset, failsafe.length);
            offset += failsafe.length;
            System.arraycopy(frameRate, 0, asBytes, offset, frameRate.length);
            offset += frameRate.length;
            System.arraycopy(phase, 0, asBytes, offset, phase.length);
            offset += phase.length;
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            System.arraycopy(asBytes, offset, outputSurface2servo, 0, outputSurface2servo.length);
            offset += outputSurface2servo.length;
            System.arraycopy(asBytes, offset, failsafe, 0, failsafe.length);
            offset += failsafe.length;
            System.arraycopy(asBytes, offset, frameRate, 0, frameRate.length);
            offset += frameRate.length;
            System.arraycopy(asBytes, offset, phase, 0, phase.length);
            offset += phase.length;
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }
    }

    /**
     * A 32-byte block: three 5-byte arrays, then 17 reserved bytes.
     */
    public class STR_FP_DIFFERENTIAL extends PsuedoUnion {
        public byte[] innerRollDifferential = new byte[5];
        public byte[] outerRollDifferential = new byte[5];
        public byte[] yawDifferential = new byte[5];
        public byte[] rfu = new byte[17];

        STR_FP_DIFFERENTIAL() {
            super(new byte[32]);
            bytesToObjectMembers();
            // NUM_FLT_MODES_PARAMETERS (5) equals each array's length, so the loop sets every
            // element.
            for ( int i = 0; i< NUM_FLT_MODES_PARAMETERS; i++ ) {
                innerRollDifferential[i] = 0;
                outerRollDifferential[i] = 0;
                yawDifferential[i] = 0;
            }
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            System.arraycopy(innerRollDifferential, 0, asBytes, offset, innerRollDifferential.length);
            offset += innerRollDifferential.length;
            System.arraycopy(outerRollDifferential, 0, asBytes, offset, outerRollDifferential.length);
            offset += outerRollDifferential.length;
            System.arraycopy(yawDifferential, 0, asBytes, offset, yawDifferential.length);
            offset += yawDifferential.length;
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            System.arraycopy(asBytes, offset, innerRollDifferential, 0, innerRollDifferential.length);
            offset += innerRollDifferential.length;
            System.arraycopy(asBytes, offset, outerRollDifferential, 0, outerRollDifferential.length);
            offset += outerRollDifferential.length;
            System.arraycopy(asBytes, offset, yawDifferential, 0, yawDifferential.length);
            offset += yawDifferential.length;
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }
    }

    /**
     * A 64-byte identity block: ten single bytes, the 6-byte config mask, four guid bytes,
     * rx_mid's two single bytes, a 2-byte big-endian productParameterID, one version byte and 39
     * reserved bytes (10 + 6 + 6 + 3 + 39).
     */
    public class STR_FP_IDENT extends BASE_STR_FP_IDENT {
        public byte productID;
        public byte config;
        public byte myFpAddr;
        public byte fwVersion;
        public byte candidate ;
        public byte parameterVersion ;
        public byte numChannels ;
        public byte numSurfaces ;
        public byte numMixes ;
        public byte numFlightModes;
        public byte[] configMask = new byte[6];
        public MID rx_mid = new MID();
        public short productParameterID;
        public byte productParameterVersion;
        public byte[] rfu = new byte[39];

        STR_FP_IDENT() {
            super(new byte[64]);
            // Only decodes the zeroed buffer. No defaults are set, so every field reads zero until
            // real identity bytes are loaded.
            bytesToObjectMembers();
        }

        @Override
        public void objectMembersToBytes() {
            int offset = 0;
            asBytes[offset++] = productID;
            asBytes[offset++] = config;
            asBytes[offset++] = myFpAddr;
            asBytes[offset++] = fwVersion;
            asBytes[offset++] = candidate;
            asBytes[offset++] = parameterVersion;
            asBytes[offset++] = numChannels;
            asBytes[offset++] = numSurfaces;
            asBytes[offset++] = numMixes;
            asBytes[offset++] = numFlightModes;
            System.arraycopy(configMask, 0, asBytes, offset, configMask.length);
            offset += configMask.length;
            asBytes[offset++] = rx_mid.guid.guidAsBytes[0];
            asBytes[offset++] = rx_mid.guid.guidAsBytes[1];
            asBytes[offset++] = rx_mid.guid.guidAsBytes[2];
            asBytes[offset++] = rx_mid.guid.guidAsBytes[3];
            asBytes[offset++] = rx_mid.date;
            asBytes[offset++] = rx_mid.id;
            // Written high byte first, matching the decode in bytesToObjectMembers.
            asBytes[offset++] = (byte) ((productParameterID >> 8) & 0xFF );
            asBytes[offset++] = (byte) (productParameterID & 0xFF );
            asBytes[offset++] = productParameterVersion;
            System.arraycopy(rfu, 0, asBytes, offset, rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int offset = 0;
            productID = asBytes[offset++];
            config = asBytes[offset++];
            myFpAddr = asBytes[offset++];
            fwVersion = asBytes[offset++];
            candidate = asBytes[offset++];
            parameterVersion = asBytes[offset++];
            numChannels = asBytes[offset++];
            numSurfaces = asBytes[offset++];
            numMixes = asBytes[offset++];
            numFlightModes = asBytes[offset++];
            System.arraycopy(asBytes, offset, configMask, 0, configMask.length);
            offset += configMask.length;
            rx_mid.guid.guidAsBytes[0] =  asBytes[offset++];
            rx_mid.guid.guidAsBytes[1] =  asBytes[offset++];
            rx_mid.guid.guidAsBytes[2] =  asBytes[offset++];
            rx_mid.guid.guidAsBytes[3] =  asBytes[offset++];
            rx_mid.date = asBytes[offset++];
            rx_mid.id = asBytes[offset++];
            // Same high-byte-first decode as the surface travel values: the left read is the high
            // byte, and both masks stop sign extension.
            productParameterID = (short) (((asBytes[offset++] << 8) & 0xFF00) | (asBytes[offset++] & 0xFF));
            productParameterVersion = asBytes[offset++];
            System.arraycopy(asBytes, offset, rfu, 0, rfu.length);
        }

        public byte getParameterVersion() {
            return parameterVersion;
        }

        public byte getProductID() { return productID; }
    };
    
    @Override
    protected void setDefaults() {
    }

    public AS3X_V1_Parameters() {
        // FP_REGS and STR_FP_IDENT are inner classes and need this instance, so they are created
        // in the constructor.
        fpRegs = new FP_REGS();
        fpIdentity = new STR_FP_IDENT();
        fpSecurity = new STRU_SECURITY();
        setDefaults();
    }

    // Constructor
    public AS3X_V1_Parameters(byte[] sourceRegs, byte[] sourceIdentity, byte[] sourceSecurity) {
        fpRegs = new FP_REGS();
        // sourceRegs must be non-null, since its length is read. Arrays.copyOf gives this object
        // its own array, so later writes to the caller's array do not reach it. The default-built
        // registers are then replaced by the loaded bytes. A null identity or security array keeps
        // the freshly built structure, and setDefaults is not called.
        fpRegs.setAsBytes(Arrays.copyOf(sourceRegs, sourceRegs.length));
        fpIdentity = new STR_FP_IDENT();
        if ( sourceIdentity != null ) fpIdentity.setAsBytes(Arrays.copyOf(sourceIdentity, sourceIdentity.length));
        fpSecurity = new STRU_SECURITY();
        if ( sourceSecurity != null ) fpSecurity.setAsBytes(Arrays.copyOf(sourceSecurity, sourceSecurity.length));
    }

    // Copy Constructor
    public AS3X_V1_Parameters(AS3X_V1_Parameters sourceStructs) {
        // Copies through byte forms. The three-argument constructor copies each array, so the new
        // object shares no buffers with sourceStructs.
        this(sourceStructs.getFPRegs().getAsBytes(), sourceStructs.getFPIdent().getAsBytes(), sourceStructs.fpSecurity.getAsBytes());
    }

    @Override
    public FP_REGS getFPRegs() {
        // The cast holds for objects made by either constructor here, since both store an FP_REGS.
        return (FP_REGS) fpRegs;
    }

    @Override
    public STR_FP_IDENT getFPIdent() {
        return (STR_FP_IDENT) fpIdentity;
    }

    @Override
    public int getSizeFPREGS() {
        return SIZE_FP_REGS;
    }
}
