/*
 * Models the device's parameter memory as typed Java objects laid over fixed-size byte images. The
 * main block is FP_REGS, an 1856-byte image made of nested blocks. The other two blocks are an
 * identity block and a security block. Each nested block decodes its fields from asBytes at
 * running offsets in bytesToObjectMembers and writes them back in the same order in
 * objectMembersToBytes. FP_REGS and STR_FP_AUTOPILOT rebuild their image by joining their
 * children's bytes. The static constants and the PORT, MIX_ID and MIX_SW enums turn single bytes
 * into channel, surface, axis and switch codes, with screen labels read through
 * AS3XManager.context.
 */
package org.brinodex.programmer.models;

import android.content.res.Resources;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

/**
 * Holds three byte-backed blocks, fpRegs, fpIdentity and fpSecurity, which are fields inherited
 * from Parameters. getFPRegs and getFPIdent cast them to the nested types defined here, so those
 * fields must hold instances built by this class or the casts throw ClassCastException.
 */
public class AS3X_V2_Parameters extends Parameters {

    /**----------------------------------------------------------------------------------
     *
     *      Constructors
     *
     *----------------------------------------------------------------------------------*/
    public AS3X_V2_Parameters(byte[] sourceRegs, byte[] sourceIdentity, byte[] sourceSecurity) {
        // sourceRegs is read without a null check, so it must not be null. sourceIdentity and
        // sourceSecurity may be null; a null block keeps the values its own constructor set. Each
        // non-null input is copied with Arrays.copyOf first, so later writes to the caller's
        // arrays do not reach this object.
        super();
        fpRegs = new FP_REGS();
        fpRegs.setAsBytes(Arrays.copyOf(sourceRegs,sourceRegs.length));
        fpIdentity = new STR_FP_IDENT();
        if (null!=sourceIdentity) fpIdentity.setAsBytes(Arrays.copyOf(sourceIdentity,sourceIdentity.length));
        fpSecurity = new STRU_SECURITY();
        if (null!=sourceSecurity) fpSecurity.setAsBytes(Arrays.copyOf(sourceSecurity,sourceSecurity.length));
    }
    /**
     * Every block gets its values from its own constructor; the setDefaults call adds nothing
     * because its body is empty.
     */
    public AS3X_V2_Parameters() {
        super();
        fpRegs = new FP_REGS();
        fpIdentity = new STR_FP_IDENT();
        fpSecurity = new STRU_SECURITY();
        setDefaults();
    }
    public AS3X_V2_Parameters(AS3X_V2_Parameters sourceStructs) {
        // Copies another instance by taking the byte images of its three blocks and passing them
        // through the byte-array constructor, which copies each array again.
        this(sourceStructs.getFPRegs().getAsBytes(),sourceStructs.getFPIdent().getAsBytes(),sourceStructs.fpSecurity.getAsBytes());
    }
    /**----------------------------------------------------------------------------------
     *
     *      Public Members
     *
     *----------------------------------------------------------------------------------*/
    //////////////////////////// <AXIS> //////////////////////////////////////////////
    public static final HashMap<Integer,String> axisNameMap = new HashMap<>();
    static {
        // These labels are looked up once, when the class is loaded. AS3XManager.context must
        // therefore be set before this class is first used, and the strings stay as they were at
        // load time.
        axisNameMap.put(AS3X_V2_Parameters.ROLL, AS3XManager.context.getString(R.string.roll));
        axisNameMap.put(AS3X_V2_Parameters.PITCH,AS3XManager.context.getString(R.string.pitch));
        axisNameMap.put(AS3X_V2_Parameters.YAW,AS3XManager.context.getString(R.string.yaw));
    }
    /////////////////////////// <MIXES> //////////////////////////////////////////////
    public static final int MIX_IHN = 0;
    /**
     * These single-byte channel codes have the same values as the MIX_ID constants of the same
     * names. CH_NULL is 0xFF, which is -1 as a signed Java byte.
     */
    public static final byte CH_NULL = (byte) 0xFF;
    public static final byte CH_ROLL = 0x10;
    public static final byte CH_PITCH = 0x11;
    public static final byte CH_YAW = 0x12;
    public static final byte CH_GER = 0x01;
    public static final byte CH_AX1 = 0x02;
    public static final byte CH_AX2 = 0x03;
    public static final byte CH_AX3 = 0x04;
    public static final byte CH_AX4 = 0x05;
    public static final byte CH_AX5 = 0x06;
    public static final byte CH_AX6 = 0x07;
    public static final byte CH_AX7 = 0x08;
    public static final byte CH_AX8 = 0x09;
    public static final byte CH_AX9 = 0x0A;
    public static final byte CH_AX10 = 0x0B;
    
    /**
     * The surface codes run from 0x20 to 0x2F, so surface n has code 0x1F + n; for example, CH_S4
     * is 0x23. CH_LIVE and CH_MIX1 to CH_MIX3 continue the sequence at 0x30 to 0x33.
     */
    public static final byte CH_S1 = 0x20;
    public static final byte CH_S2 = 0x21;
    public static final byte CH_S3 = 0x22;
    public static final byte CH_S4 = 0x23;
    public static final byte CH_S5 = 0x24;
    public static final byte CH_S6 = 0x25;
    public static final byte CH_S7 = 0x26;
    public static final byte CH_S8 = 0x27;
    public static final byte CH_S9 = 0x28;
    public static final byte CH_S10 = 0x29;
    public static final byte CH_S11 = 0x2A;
    public static final byte CH_S12 = 0x2B;
    public static final byte CH_S13 = 0x2C;
    public static final byte CH_S14 = 0x2D;
    public static final byte CH_S15 = 0x2E;
    public static final byte CH_S16 = 0x2F;
    public static final byte CH_LIVE = 0x30;
    public static final byte CH_MIX1 = 0x31;
    public static final byte CH_MIX2 = 0x32;
    public static final byte CH_MIX3 = 0x33;
    
    /**
     * CH_THR is 0x00, the value STR_FP_SYSTEM puts in channel2slot[0] by default.
     */
    public static final byte CH_THR = 0x00;
    
    /**
     * This is the same value, 0x1F, as MIX_SW.SW_ON.
     */
    public static final byte MIX_ON = 0x1F;
    
    /**
     * Holds the labels for the five MIX_ID constants outside the AUX range, and MIX_ID.toString
     * reads it for those constants. Every non-AUX MIX_ID constant has an entry, so that lookup
     * always finds a key.
     */
    private static final HashMap<MIX_ID,CharSequence> idNameMap;
    static {
        Resources resources = AS3XManager.context.getResources();
        idNameMap = new HashMap<>();
        idNameMap.put(MIX_ID.CH_NULL, resources.getText(R.string.inhibit));
        idNameMap.put(MIX_ID.CH_ROLL, resources.getText(R.string.roll));
        idNameMap.put(MIX_ID.CH_PITCH, resources.getText(R.string.pitch));
        idNameMap.put(MIX_ID.CH_YAW, resources.getText(R.string.yaw));
        idNameMap.put(MIX_ID.CH_GER, resources.getText(R.string.gear));
    }
    /////////////////////// <SURFACES> /////////////////////////////////////////////////
    public static final int S1 = 0;
    public static final int S2 = 1;
    public static final int S3 = 2;
    public static final int S4 = 3;
    public static final int S5 = 4;
    public static final int S6 = 5;
    public static final int S7 = 6;
    public static final int S8 = 7;
    public static final byte CH_SURFACE_OFFSET = 0x20;
    /**
     * SURFACES[i] equals CH_SURFACE_OFFSET + i; for example, SURFACES[3] is 0x20 + 3 = 0x23, which
     * is CH_S4.
     */
    public static final byte[] SURFACES = {
            CH_S1 ,// = 0x20,
            CH_S2 ,// = 0x21,
            CH_S3 ,// = 0x22,
            CH_S4 ,// = 0x23,
            CH_S5 ,// = 0x24,
            CH_S6 ,// = 0x25,
            CH_S7 ,// = 0x26,
            CH_S8 ,// = 0x27,
            CH_S9 ,// = 0x28,
            CH_S10,// = 0x29,
            CH_S11,// = 0x2A,
            CH_S12,// = 0x2B,
            CH_S13,// = 0x2C,
            CH_S14,// = 0x2D,
            CH_S15,// = 0x2E,
            CH_S16// = 0x2F
            };
    /**
     * Keeps the low six bits, enough to hold every code up to 0x33 above unchanged; for example,
     * 0x2F & 0x3F = 0x2F. CH_NULL (0xFF) masks to 0x3F, which matches none of these codes.
     */
    public static final byte CH_MASK = 0x3F;
    /////////////////////// <AXIS CONSTANTS> //////////////////////////////////////////////
    public static final int CP_P_RIGHT = 0x07;
    public static final int CP_P_CENTER = 0x06;
    public static final int CP_P_LEFT = 0x08;
    public static final int CP_R_LEFT_1 = 0x04;
    public static final int CP_R_LEFT_2 = 0x05;
    public static final int CP_R_CENTER = 0x01;
    public static final int CP_R_RIGHT_1 = 0x02;
    public static final int CP_R_RIGHT_2 = 0x03;
    public static final int CP_Y_LEFT = 0x0B;
    public static final int CP_Y_RIGHT = 0x0A;
    public static final int CP_Y_CENTER = 0x09;

    public static final int CP_RNP_RIGHT = 0x0E;
    public static final int CP_RNP_LEFT = 0x0F;
    public static final int CP_RP_RIGHT = 0x0C;
    public static final int CP_RP_LEFT = 0x0D;
    public static final int CP_RM_RIGHT = 0x10;
    public static final int CP_RM_LEFT = 0x11;
    public static final int CP_RMM_RIGHT = 0x12;
    public static final int CP_RMM_LEFT = 0x13;

    public static final int CP_YNP_RIGHT = 0x1A;
    public static final int CP_YNP_LEFT = 0x1B;
    public static final int CP_YP_RIGHT = 0x18;
    public static final int CP_YP_LEFT = 0x19;
    public static final int CP_FLAPPERON_POS_LEFT = 0x15;
    public static final int CP_FLAPPERON_POS_RIGHT = 0x14;
    public static final int CP_FLAPPERON_NEG_RIGHT = 0x16;
    public static final int CP_FLAPPERON_NEG_LEFT = 0x17;

    /**
     * The CP codes fill every value from 1 (CP_R_CENTER) to 27 (CP_YNP_LEFT) with no gaps.
     * CP_NOTASSIGNED, 28, is the first value past that range, so a range check against these two
     * bounds excludes it.
     */
    public static final int CP_FIRST_AXIS_CONSTANT = CP_R_CENTER;
    public static final int CP_LAST_AXIS_CONSTANT = CP_YNP_LEFT;

    public static final int CP_NOTASSIGNED = 28;

    /**
     * Gives the same assignments the FP_REGS constructor gives surfaces 0 to 7: the roll, pitch
     * and yaw centre codes on the first three surfaces, and CP_NOTASSIGNED on the other five.
     */
    private static final HashMap<Integer, Integer> defaultSurfaceAxisMap;
    static {
        defaultSurfaceAxisMap = new HashMap<>();
        defaultSurfaceAxisMap.put(S1, CP_R_CENTER);
        defaultSurfaceAxisMap.put(S2, CP_P_CENTER);
        defaultSurfaceAxisMap.put(S3, CP_Y_CENTER);
        defaultSurfaceAxisMap.put(S4, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(S5, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(S6, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(S7, CP_NOTASSIGNED);
        defaultSurfaceAxisMap.put(S8, CP_NOTASSIGNED);
    }
    ///////////////////////////////////////////////////////////////////////////
    public static final HashMap<Integer, Integer> axisReversalMap;
    static {
        // Each positive code is mapped to its negative partner and back, so a second lookup
        // returns the starting code; for example, CP_RP_RIGHT 0x0C maps to 0x0E, and 0x0E maps
        // back to 0x0C. The centre codes, the basic left/right codes and the RM and RMM codes are
        // not keys, so get returns null for them.
        axisReversalMap = new HashMap<>();
        axisReversalMap.put(CP_RP_RIGHT,CP_RNP_RIGHT);
        axisReversalMap.put(CP_RP_LEFT,CP_RNP_LEFT);
        axisReversalMap.put(CP_YP_RIGHT, CP_YNP_RIGHT);
        axisReversalMap.put(CP_YP_LEFT, CP_YNP_LEFT);
        axisReversalMap.put(CP_FLAPPERON_POS_LEFT, CP_FLAPPERON_NEG_LEFT);
        axisReversalMap.put(CP_FLAPPERON_POS_RIGHT, CP_FLAPPERON_NEG_RIGHT);
        axisReversalMap.put(CP_RNP_RIGHT, CP_RP_RIGHT);
        axisReversalMap.put(CP_RNP_LEFT, CP_RP_LEFT);
        axisReversalMap.put(CP_YNP_RIGHT, CP_YP_RIGHT);
        axisReversalMap.put(CP_YNP_LEFT, CP_YP_LEFT);
        axisReversalMap.put(CP_FLAPPERON_NEG_LEFT, CP_FLAPPERON_POS_LEFT);
        axisReversalMap.put(CP_FLAPPERON_NEG_RIGHT, CP_FLAPPERON_POS_RIGHT);
    }
    ///////////////////// <MIXES> /////////////////////////////////////////////
    public static final int NUM_MIXES = 16;
    public static final int MIX1 = 0;
    public static final int MIX2 = 1;
    public static final int MIX3 = 2;
    /////////////////// <AXIS> ///////////////////////////////////////////////
    public static final int ROLL = 0;
    public static final int PITCH = 1;
    public static final int YAW = 2;
    /////////////// <DIRECTION> //////////////////////////////////////////
    public static final int NORMAL = 0;
    public static final int REVERSE = 1;
    /////////////////////////////// <FREE DATA BYTES> //////////////////////////
    public static final byte WINGTYPE_MASK = (byte) 0x80;
    ///////////////////// <SURFACE> //////////////////////////////////////////
    public static final int NUM_AXIS = 3;
    /**
     * All three counts are 20. The FP_REGS constructor and STR_FP_SYSTEM loop with
     * NUM_SERVO_CHANNELS or NUM_SLOTS over arrays sized by NUM_SURFACE_CHANNELS or
     * NUM_SERVO_CHANNELS, so changing one count alone breaks those loops.
     */
    public static final int NUM_SERVO_CHANNELS = 20;
    public static final int NUM_SURFACE_CHANNELS  = 20;
    public static final int NUM_SLOTS  = 20;
    /////////////////// <FAILSAFE> ///////////////////////////////////////////
    public static final int FAILSAFE_HOLD = 0;
    public static final int FAILSAFE_PRESET = 1;
    //////////////////////// <ENVELOPES> ///////////////////////////////////////////////
    public static final int ABSOLUTE = 0x80;

    /**
     * These are signed 12-bit limits: -0x0800 is -2048 and 0x07FF is 2047, which gives 4096 steps
     * in all.
     */
    public static final int MIN_OUT = -0x0800; //2048;
    public static final int MAX_OUT = 0x07FF;   //2047; 
    public static final int MAX_IN = 0x07FF;    //2047;
    public static final int MIN_IN = -0x0800; //2048;

    /**
     * Keeps the low seven bits; FUNCTION_ASSIGNED_CH, 0x40, is bit 6 and lies inside this mask.
     */
    public static final byte PORT_FUNCTION_MASK = (byte) 0x7F;
    
    public static final byte FUNCTION_ASSIGNED_CH = (byte) 0x40;

    /**
     * Each of these ints equals the value of the PORT enum constant with the same name.
     */
    public static final int PORT_THR = 0;
    public static final int PORT_ALE = 1;
    public static final int PORT_ELE = 2;
    public static final int PORT_RUD = 3;
    public static final int PORT_5 = 4;
    public static final int PORT_6 = 5;
    public static final int PORT_7 = 6;
    public static final int PORT_8 = 7;
    public static final int PORT_9 = 8;
    public static final int PORT_10 = 9;

    /**
     * This is the same bit as CH_SURFACE_OFFSET, and it is set in every CH_S code.
     */
    public static final byte SURFACE_MASK = 0x20;

    /**
     * STR_FP_SERVO fills the unused entries of outputSurface2servo with this value.
     */
    public static final byte NON_SURFACE = (byte) 0xFF;

    public static final int L_THR = 0;
    public static final int L_ALE = 1;
    public static final int L_ELE = 2;
    public static final int L_RUD = 3;
    public static final int L_GER = 4;
    public static final int L_AX1 = 5;
    public static final int L_AX2 = 6;
    public static final int L_AX3 = 7;
    public static final int L_AX4 = 8;
    public static final int L_AX5 = 9;
    public static final int L_AX6 = 10;
    public static final int L_AX7 = 11;
    ///////////////////// <ASSOC MIX> ///////////////////////////
    public final static int CP_MIX = 0;

    public final static int CP_ASSOCIATED_MIX_1 = 0;
    public final static int CP_ASSOCIATED_MIX_2 = 1;
    public final static int CP_ASSOCIATED_MIX_3 = 2;
    public final static int CP_ASSOCIATED_MIX_4 = 3;
    public final static int CP_ASSOCIATED_MIX_5 = 4;
    public final static int CP_ASSOCIATED_MIX_6 = 5;
    public final static int CP_ASSOCIATED_MIX_NONE = 7;
    //////////////////// <FLT MODES> ////////////////////////////////
    public final static int NUM_FLIGHT_MODES = 3;
    ///////////////////////////// <GYRO AXES> ////////////////////////////////
    public static final int GYRO_X = 0;
    public static final int GYRO_Y = 1;
    public static final int GYRO_Z = 2;
    

    /**
     * Five per-mode entries size the arrays of STR_FP_AXIS and STR_FP_DIFFERENTIAL. With two extra
     * entries it sizes the balance arrays of STR_FP_SURFACE. It is separate from NUM_FLIGHT_MODES,
     * which is 3.
     */
    public static final int NUM_FLT_MODES_PARAMETERS = 5;

    public static final int PARAMETER_STRUCT_VERSION = 254;

    @Override
    public int getSizeFPREGS() {
        // Returns the fixed total worked out at SIZE_FP_REGS below.
        return SIZE_FP_REGS;
    }

    @Override
    public FP_REGS getFPRegs() {
        // Casts the inherited field; see the class comment for when this cast fails.
        return (FP_REGS) fpRegs;
    }

    @Override
    public STR_FP_IDENT getFPIdent() {
        return (STR_FP_IDENT) fpIdentity;
    }

    @Override
    protected void setDefaults() {

    }

    /**
     * This is the sum of the FP_REGS children in the order they are written: legacy 64 + system 64
     * + 3 axes × 80 + 20 surfaces × 32 + 16 mixes × 16 + servo 48 + differential 32 + autopilot 79
     * + rfu 433 = 1856. If any child changes size, this value or the rfu length must change with
     * it.
     */
    public static final int SIZE_FP_REGS = 1856;

    /**
     * Holds the full parameter image. objectMembersToBytes joins the child images in a fixed
     * order, and bytesToObjectMembers slices asBytes back in that same order, so the two methods
     * must stay in step.
     */
    public class FP_REGS extends BASE_FP_REGS {
        FP_REGS() {
            super(new byte[SIZE_FP_REGS]);

            // Java runs the field initialisers below after super() returns, so the axis, surface
            // and mixes arrays exist here but still hold nulls until this body fills them.
            for(int i=0;i<NUM_AXIS;i++) axis[i] = new STR_FP_AXIS();

            // The first eight surfaces start with the axis defaults listed in
            // defaultSurfaceAxisMap. The remaining twelve use the all-0xFF constructor.
            surface[0] = new STR_FP_SURFACE(CP_R_CENTER);
            surface[1] = new STR_FP_SURFACE(CP_P_CENTER);
            surface[2] = new STR_FP_SURFACE(CP_Y_CENTER);
            surface[3] = new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface[4] = new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface[5] = new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface[6] = new STR_FP_SURFACE(CP_NOTASSIGNED);
            surface[7] = new STR_FP_SURFACE(CP_NOTASSIGNED);

            for(int i=8;i<NUM_SERVO_CHANNELS;i++) {
                surface[i] = new STR_FP_SURFACE();
            }

            for(int i = 0; i < NUM_MIXES; i++ ) {
                mixes[i] = new STR_FP_MIXES();
            }

            Arrays.fill(rfu,(byte)0xFF);
        }
        //<legacy_params>
        public STR_FP_LEGACY legacy = new STR_FP_LEGACY();
        //</legacy_params>
        public STR_FP_SYSTEM system = new STR_FP_SYSTEM();

        //<axis_params>
        public STR_FP_AXIS[] axis = new STR_FP_AXIS[3];
        //</axis_params>

        //<surface_params>
        public STR_FP_SURFACE[] surface = new STR_FP_SURFACE[NUM_SURFACE_CHANNELS];
        //</surface_params>

        //<mix_params>
        public STR_FP_MIXES[] mixes = new STR_FP_MIXES[NUM_MIXES];
        //</mix_params>

        public STR_FP_SERVO servo = new STR_FP_SERVO();

        public STR_FP_DIFFERENTIAL differential = new STR_FP_DIFFERENTIAL();

        public STR_FP_AUTOPILOT autopilot = new STR_FP_AUTOPILOT();

        /**
         * 433 bytes is what brings the total up to SIZE_FP_REGS.
         */
        public byte[] rfu = new byte[433];
        @Override
        public void objectMembersToBytes() {
            // Builds a new array from each child's getAsBytes in layout order and replaces asBytes
            // with it. The new length is the sum of the child lengths; nothing compares it with
            // SIZE_FP_REGS.
            ArrayList<Byte> tempList = new ArrayList<>();
            tempList.addAll(Bytes.asList(legacy.getAsBytes()));
            tempList.addAll(Bytes.asList(system.getAsBytes()));
            for( STR_FP_AXIS anAxis : axis ) tempList.addAll(Bytes.asList(anAxis.getAsBytes()));
            for( STR_FP_SURFACE aSurface : surface ) tempList.addAll(Bytes.asList(aSurface.getAsBytes()));
            for( STR_FP_MIXES aMix : mixes ) tempList.addAll(Bytes.asList(aMix.getAsBytes()));
            tempList.addAll(Bytes.asList(servo.getAsBytes()));
            tempList.addAll(Bytes.asList(differential.getAsBytes()));
            tempList.addAll(Bytes.asList(autopilot.getAsBytes()));
            tempList.addAll(Bytes.asList(rfu));
            asBytes = Bytes.toArray(tempList);
        }

        @Override
        public void bytesToObjectMembers() {
            // Each child's current asBytes length sets the width of its slice and moves index
            // forward. For example, the axes start at 128, the surfaces at 368, the mixes at 1008
            // and the autopilot at 1344. A buffer shorter than SIZE_FP_REGS ends in an
            // out-of-bounds exception: copyOfRange throws once the start passes the end, and the
            // final arraycopy needs 433 bytes from 1423.
            int index = 0;
            legacy.setAsBytes(Arrays.copyOfRange(asBytes,index,index+legacy.asBytes.length));
            index += legacy.asBytes.length;
            system.setAsBytes(Arrays.copyOfRange(asBytes,index,index+system.asBytes.length));
            index += system.asBytes.length;
            for( STR_FP_AXIS anAxis : axis ) {
                anAxis.setAsBytes(Arrays.copyOfRange(asBytes,index,index+anAxis.asBytes.length));
                index += anAxis.asBytes.length;
            }
            for( STR_FP_SURFACE aSurface : surface ) {
                aSurface.setAsBytes(Arrays.copyOfRange(asBytes,index,index+aSurface.asBytes.length));
                index += aSurface.asBytes.length;
            }
            for( STR_FP_MIXES aMix : mixes ) {
                aMix.setAsBytes(Arrays.copyOfRange(asBytes,index,index+aMix.asBytes.length));
                index += aMix.asBytes.length;
            }
            servo.setAsBytes(Arrays.copyOfRange(asBytes, index, index + servo.asBytes.length));
            index += servo.asBytes.length;
            differential.setAsBytes(Arrays.copyOfRange(asBytes,index,index+differential.asBytes.length));
            index += differential.asBytes.length;
            autopilot.setAsBytes(Arrays.copyOfRange(asBytes,index,index+autopilot.asBytes.length));
            index += autopilot.asBytes.length;
            // Copies into the existing rfu array, so any reference to it held elsewhere sees the
            // new bytes.
            System.arraycopy(asBytes, index, rfu, 0, rfu.length);
        }
    }

    /**
     * The layout is 9 rateGain bytes (3 rows of 3), then 9 attitudeGain bytes, then 46 rfu bytes,
     * 64 in all.
     */
    public class STR_FP_LEGACY extends Parameters.PsuedoUnion {
        public byte[][] rateGain = new byte[3][3];
        public byte[][] attitudeGain = new byte[3][3];
        public byte[] rfu = new byte[64-(3*3+3*3)];

        STR_FP_LEGACY() {
            super(new byte[64]);

            // Decodes the zeroed buffer first, then assigns the defaults. asBytes stays all zero
            // until the fields are encoded back into it.
            bytesToObjectMembers();
            // k runs from 0 to 2, one pass for each of the three rows of both gain arrays.
            for( int k = 0; k <= 2 ; k++) {
                Arrays.fill(rateGain[k],(byte)0x80);
                Arrays.fill(attitudeGain[k],(byte)0x80);
            }
            Arrays.fill(rfu, (byte) 0xFF);
        }
        @Override
        public void objectMembersToBytes() {
            int index = 0;
            // Rows are written one after another: row 0 of rateGain fills bytes 0 to 2, row 1
            // fills 3 to 5, and so on.
            for(byte[] aRateGain:rateGain) {
                System.arraycopy(aRateGain, 0, this.asBytes, index, aRateGain.length);
                index+=aRateGain.length;
            }
            for(byte[] aHeadingGain:attitudeGain) {
                System.arraycopy(aHeadingGain, 0, this.asBytes, index, aHeadingGain.length);
                index+=aHeadingGain.length;
            }
            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            for(byte[] aRateGain :rateGain) {
                System.arraycopy(asBytes,index,aRateGain,0,aRateGain.length);
                index+=aRateGain.length;
            }
            for(byte[] aHeadingGain :attitudeGain) {
                System.arraycopy(asBytes,index,aHeadingGain,0,aHeadingGain.length);
                index+=aHeadingGain.length;
            }
            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }
    }

    /**
     * The layout is 20 channel2slot bytes, then five single bytes in the order axis2aircraft,
     * axisDirection, flightModeSwitch, gyroThresholdEnable, sensorDigitalFilter, then 39 rfu
     * bytes, 64 in all.
     */
    public class STR_FP_SYSTEM extends PsuedoUnion {
        //<channel_map>
        public byte[] channel2slot = new byte[NUM_SERVO_CHANNELS];
        public byte axis2aircraft = 0x00;
        //</channel_map>
        public byte axisDirection = 0x00;
        public byte flightModeSwitch = 0;
        public byte gyroThresholdEnable = 0;
        public byte sensorDigitalFilter = 0;

        public byte[] rfu = new byte[64-((NUM_SERVO_CHANNELS) + 5)];

        STR_FP_SYSTEM() {
            super(new byte[64]);
            // Runs the decode on the zeroed buffer before the defaults below are assigned over its
            // results.
            bytesToObjectMembers();

            //channel2slot information
            channel2slot[0] = CH_THR;
            // By default, entries 0 to 8 take the throttle, roll, pitch, yaw, gear and AX1 to AX4
            // codes, and entries 9 to 19 are set to CH_NULL.
            channel2slot[1] = CH_ROLL;
            channel2slot[2] = CH_PITCH;
            channel2slot[3] = CH_YAW;
            channel2slot[4] = CH_GER;
            channel2slot[5] = CH_AX1;
            channel2slot[6] = CH_AX2;
            channel2slot[7] = CH_AX3;
            channel2slot[8] = CH_AX4;
            for( int i = 9 ; i < NUM_SLOTS; i++)
                channel2slot[i] = CH_NULL;

            // These are byte defaults. axisDirection is 1<<1, which is 0x02 with only bit 1 set.
            // flightModeSwitch is 0xFF, which is -1 as a signed byte.
            axis2aircraft = 0x24;
            axisDirection = (byte) (1<<1);
            flightModeSwitch = (byte) 0xFF;
            gyroThresholdEnable = 0;
            sensorDigitalFilter = 0;

            Arrays.fill(rfu, (byte) 0xFF);
        }
        @Override
        public void bytesToObjectMembers() {
            // The five single bytes sit at offsets 20 to 24, and rfu fills 25 to 63.
            int index = 0;
            System.arraycopy(asBytes,0,channel2slot,0,channel2slot.length);
            index+=channel2slot.length;
            axis2aircraft = asBytes[index];
            index++;
            axisDirection = asBytes[index];
            index++;
            flightModeSwitch = asBytes[index];
            index++;
            gyroThresholdEnable = asBytes[index];
            index++;
            sensorDigitalFilter = asBytes[index];
            index++;
            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }

        @Override
        public void objectMembersToBytes() {
            int index = 0;
            System.arraycopy(channel2slot,0,asBytes,0,channel2slot.length);
            index+=channel2slot.length;
            asBytes[index] = axis2aircraft;
            index++;
            asBytes[index] = axisDirection;
            index++;
            asBytes[index] = flightModeSwitch;
            index++;
            asBytes[index] = gyroThresholdEnable;
            index++;
            asBytes[index] = sensorDigitalFilter;
            index++;
            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }
    }

    /**
     * Six 5-byte arrays, one entry per NUM_FLT_MODES_PARAMETERS, are followed by 50 rfu bytes: 30
     * + 50 = 80.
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
            bytesToObjectMembers();
            // Both dual rates default to 0x64, which is 100. The expo and stickGain entries
            // default to 0, and headingHoldDelay defaults to 0xFF.
            for (int k = 0; k < NUM_FLT_MODES_PARAMETERS; k++) {
                stickGain[k] = 0x00;
                dualRateNeg[k] = 0x64;
                dualRatePos[k] = 0x64;
                expoPos[k] = 0x00;
                expoNeg[k] = 0x00;
                headingHoldDelay[k] = (byte) 0xFF;
            }

            Arrays.fill(rfu, (byte) 0xFF);

        }
        @Override
        public void objectMembersToBytes() {
            // In the byte image dualRatePos comes before dualRateNeg. The constructor assigns them
            // in the other order, but only these two methods fix the layout.
            int index = 0;
            System.arraycopy(stickGain,0,asBytes,index,stickGain.length);
            index+=stickGain.length;
            System.arraycopy(dualRatePos,0,asBytes,index,dualRatePos.length);
            index+=dualRatePos.length;
            System.arraycopy(dualRateNeg,0,asBytes,index,dualRateNeg.length);
            index+=dualRateNeg.length;
            System.arraycopy(expoPos,0,asBytes,index,expoPos.length);
            index+=expoPos.length;
            System.arraycopy(expoNeg,0,asBytes,index,expoNeg.length);
            index+=expoNeg.length;
            System.arraycopy(headingHoldDelay,0,asBytes,index,headingHoldDelay.length);
            index+=headingHoldDelay.length;
            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            System.arraycopy(asBytes,index,stickGain,0,stickGain.length);
            index+=stickGain.length;
            System.arraycopy(asBytes,index,dualRatePos,0,dualRatePos.length);
            index+=dualRatePos.length;
            System.arraycopy(asBytes,index,dualRateNeg,0,dualRateNeg.length);
            index+=dualRateNeg.length;
            System.arraycopy(asBytes,index,expoPos,0,expoPos.length);
            index+=expoPos.length;
            System.arraycopy(asBytes,index,expoNeg,0,expoNeg.length);
            index+=expoNeg.length;
            System.arraycopy(asBytes,index,headingHoldDelay,0,headingHoldDelay.length);
            index+=headingHoldDelay.length;
            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }
    }

    /**
     * The layout is associatedMix, associatedAxis, posTravel, negTravel, subTrimH and subTrimL at
     * bytes 0 to 5, then 7 balance_X and 7 balance_Y bytes, then absTravelPos and absTravelNeg as
     * 2-byte big-endian values at 20 to 23, then 8 rfu bytes, 32 in all.
     */
    public class STR_FP_SURFACE extends PsuedoUnion {

        public byte associatedMix;
        public byte associatedAxis;
        public byte posTravel;
        public byte negTravel;
        public byte subTrimH;
        public byte subTrimL;
        public byte[] balance_X = new byte[ NUM_FLT_MODES_PARAMETERS + 2];
        public byte[] balance_Y = new byte[ NUM_FLT_MODES_PARAMETERS + 2];

        public short absTravelPos;
        public short absTravelNeg;
        public byte[] rfu = new byte[8];

        STR_FP_SURFACE() {
            super(new byte[32]);
            // Starts from an all-0xFF image passed through setAsBytes. The other constructor
            // instead decodes zeros and then assigns each field.
            byte[] defaultBytes = new byte[asBytes.length];
            Arrays.fill(defaultBytes,(byte)0xFF);
            setAsBytes(defaultBytes);
        }

        /**
         * @param associatedAxis
         */
        STR_FP_SURFACE(int associatedAxis) {
            super(new byte[32]);
            bytesToObjectMembers();
            // The CP codes, 1 to 28, all fit in the byte this narrows to.
            this.associatedAxis = (byte) associatedAxis;
            this.associatedMix = (byte)CP_ASSOCIATED_MIX_NONE;
            posTravel = 0x64;
            negTravel = 0x64;
            subTrimH = 0x00;
            subTrimL = 0x00;
            Arrays.fill(balance_X,(byte)0x00);
            Arrays.fill(balance_Y,(byte)0x00);
            // (short)0xFFFF is -1, and it encodes back to the two bytes 0xFF, 0xFF.
            absTravelPos = (short)0xFFFF;
            absTravelNeg = (short)0xFFFF;

            Arrays.fill(rfu,(byte)0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int index = 0;
            asBytes[index] = associatedMix;
            index++;
            asBytes[index] = associatedAxis;
            index++;

            asBytes[index] = posTravel;
            index++;

            asBytes[index] = negTravel;
            index++;
            asBytes[index] = subTrimH;
            index++;
            asBytes[index] = subTrimL;
            index++;

            System.arraycopy(balance_X,0,asBytes,index,balance_X.length);
            index+=balance_X.length;
            System.arraycopy(balance_Y,0,asBytes,index,balance_Y.length);
            index+=balance_Y.length;

            // Writes the high byte first; for example, absTravelPos 300 (0x012C) is stored as 0x01
            // followed by 0x2C.
            asBytes[index] = (byte)((absTravelPos & 0xFF00)>>8);
            index++;
            asBytes[index] = (byte)((absTravelPos & 0xFF));
            index++;

            asBytes[index] = (byte)((absTravelNeg & 0xFF00)>>8);
            index++;
            asBytes[index] = (byte)((absTravelNeg & 0xFF));
            index++;

            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            associatedMix = asBytes[index];
            index++;
            associatedAxis = asBytes[index];
            index++;

            posTravel = asBytes[index];
            index++;

            negTravel = asBytes[index];
            index++;
            subTrimH = asBytes[index];
            index++;
            subTrimL = asBytes[index];
            index++;

            System.arraycopy(asBytes,index,balance_X,0,balance_X.length);
            index+=balance_X.length;
            System.arraycopy(asBytes,index,balance_Y,0,balance_Y.length);
            index+=balance_Y.length;

            // Masks each byte after it is promoted to int to drop sign extension. For example,
            // bytes 0x01 and 0xF4 give 0x0100 | 0x00F4 = 0x01F4 = 500. Without the & 0xFF, the
            // byte 0xF4 would widen to 0xFFFFFFF4 and wipe out the high byte.
            absTravelPos = (short)( ((asBytes[index]<<8)&0xFF00) |
                    ((asBytes[index+1])&0xFF));
            index+=2;
            absTravelNeg = (short)( ((asBytes[index]<<8)&0xFF00) |
                    ((asBytes[index+1])&0xFF));
            index+=2;

            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }
    }

    /**
     * The layout is byte 0, the packed master byte (see STR_MIX_MASTER), then byte 1 the slave ID,
     * byte 2 mixPosRate, byte 3 mixNegRate, byte 4 the condition switch, byte 5 activePositions
     * and byte 6 offset, then 9 rfu bytes, 16 in all.
     */
    public class STR_FP_MIXES extends PsuedoUnion {
        public STR_MIX_MASTER mixMaster = new STR_MIX_MASTER();
        public MIX_ID mixSlave = MIX_ID.CH_NULL;
        public byte mixPosRate;
        public byte mixNegRate;


        public MIX_SW conditionID;
        public byte activePositions;
        public byte offset;
        public byte[] rfu  = new byte[9];

        STR_FP_MIXES() {
            super(new byte[16]);
            // Decoding the zeroed buffer already yields CH_NULL and SW_NULL: 0 is not a MIX_ID
            // value, so fromValue falls back to CH_NULL, and 0 is SW_NULL's own value.
            bytesToObjectMembers();
            mixMaster.mixMaster = MIX_ID.CH_NULL;
            mixMaster.trimEnabled = false;
            mixSlave = MIX_ID.CH_NULL;
            mixPosRate = 0x00;
            mixNegRate = 0x00;
            conditionID = MIX_SW.SW_NULL;
            activePositions = 0x00;
            offset = 0x00;
            Arrays.fill(rfu,(byte)0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int index = 0;
            // Takes the single packed byte from mixMaster. The slave ID is narrowed to a byte, so
            // CH_NULL's 0xFF is stored as -1.
            asBytes[index] = mixMaster.getAsBytes()[0];
            index++;
            asBytes[index] = (byte)mixSlave.getValue();
            index++;
            asBytes[index] = mixPosRate;
            index++;
            asBytes[index] = mixNegRate;
            index++;
            asBytes[index] = (byte) conditionID.getValue();
            index++;
            asBytes[index] = activePositions;
            index++;
            asBytes[index] = offset;
            index++;
            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            // Passes the whole 16-byte buffer to mixMaster, whose bytesToObjectMembers reads only
            // index 0. The IDs pass through fromValue, so an unknown byte becomes CH_NULL or
            // SW_NULL and never null.
            mixMaster.setAsBytes(asBytes);
            mixSlave = MIX_ID.fromValue(asBytes[index+1]);
            mixPosRate = asBytes[index+2];
            mixNegRate = asBytes[index+3];
            conditionID = MIX_SW.fromValue(asBytes[index+4]);
            activePositions = asBytes[index+5];
            offset = asBytes[index+6];
            index+=7;
            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }

        /**
         * Replaces the image with 16 zero bytes, then sets master and slave to CH_NULL explicitly.
         * Zero is not a MIX_ID value, so this agrees with what decoding the zeroes would give.
         */
        public void reset() {
            setAsBytes(new byte[16]);
            mixMaster.mixMaster = MIX_ID.CH_NULL;
            mixSlave = MIX_ID.CH_NULL;
        }
    }

    /**
     * Packs the trim flag into bit 0 and the master ID into the bits above it, all in one byte.
     */
    public class STR_MIX_MASTER extends PsuedoUnion {
        public boolean trimEnabled;
        public MIX_ID mixMaster = MIX_ID.CH_NULL;

        STR_MIX_MASTER() {
            super(new byte[1]);
        }

        @Override
        public void bytesToObjectMembers() {
            // Decodes bit 0 as the flag and shifts the rest down. For example, 0x21 gives
            // trimEnabled true and 0x21>>1 = 0x10, which is CH_ROLL. A byte of 0xFE or 0xFF shifts
            // to -1, which fromValue masks to 0xFF, giving CH_NULL.
            trimEnabled = (asBytes[0]&0x01) == 0x01;
            mixMaster = MIX_ID.fromValue(asBytes[0]>>1);
        }

        @Override
        public void objectMembersToBytes() {
            // For example, CH_AX1 (0x02) with trim gives (0x02<<1)|1 = 0x05. CH_NULL gives 0x1FE,
            // which narrows to 0xFE and decodes back to CH_NULL.
            if(trimEnabled) asBytes[0] = (byte)((mixMaster.getValue()<<1)|0x01);
            else asBytes[0] = (byte)((mixMaster.getValue()<<1));
        }
    }

    /**
     * The layout is 20 outputSurface2servo bytes, then 3 failsafe, 5 frameRate, 5 phase and 15 rfu
     * bytes, 48 in all.
     */
    public class STR_FP_SERVO extends PsuedoUnion {
        public byte[] outputSurface2servo = new byte[NUM_SERVO_CHANNELS];
        public byte[] failsafe = new byte[3];
        public byte[] frameRate = new byte[5];
        public byte[] phase = new byte[5];

        public byte[] rfu = new byte[48-(NUM_SERVO_CHANNELS+3+5+5)];

        STR_FP_SERVO() {
            super(new byte[48]);
            bytesToObjectMembers();

            // Entries 1 to 3 default to 0xA0 to 0xA2, entries 4 to 8 to 1 to 5, and entries 9 to
            // 19 to NON_SURFACE. failsafe defaults to {1, 0, 0}.
            outputSurface2servo[0] = 0;
            outputSurface2servo[1] = (byte)0xA0;
            outputSurface2servo[2] = (byte)0xA1;
            outputSurface2servo[3] = (byte)0xA2;
            outputSurface2servo[4] = 1;
            outputSurface2servo[5] = 2;
            outputSurface2servo[6] = 3;
            outputSurface2servo[7] = 4;
            outputSurface2servo[8] = 5;

            for(int i=9;i<NUM_SERVO_CHANNELS;i++)
                outputSurface2servo[i] = NON_SURFACE;

            failsafe[0] = 1;
            failsafe[1] = 0;
            failsafe[2] = 0;

            Arrays.fill(frameRate,(byte)0);
            Arrays.fill(phase,(byte)0);

            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int index = 0;
            System.arraycopy(outputSurface2servo,0,asBytes,index,outputSurface2servo.length);
            index+=outputSurface2servo.length;
            System.arraycopy(failsafe,0,asBytes,index,failsafe.length);
            index+=failsafe.length;
            System.arraycopy(frameRate,0,asBytes,index,frameRate.length);
            index+=frameRate.length;
            System.arraycopy(phase,0,asBytes,index,phase.length);
            index+=phase.length;
            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            System.arraycopy(asBytes,index,outputSurface2servo,0,outputSurface2servo.length);
            index+=outputSurface2servo.length;
            System.arraycopy(asBytes,index,failsafe,0,failsafe.length);
            index+=failsafe.length;
            System.arraycopy(asBytes,index,frameRate,0,frameRate.length);
            index+=frameRate.length;
            System.arraycopy(asBytes,index,phase,0,phase.length);
            index+=phase.length;
            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }
    }

    /**
     * Three 5-byte arrays, one entry per NUM_FLT_MODES_PARAMETERS, are followed by 17 rfu bytes:
     * 15 + 17 = 32.
     */
    public class STR_FP_DIFFERENTIAL extends PsuedoUnion {

        public byte[] innerRollDifferential = new byte[5];
        public byte[] outerRollDifferential = new byte[5];
        public byte[] yawDifferential = new byte[5];
        public byte[] rfu = new byte[32-(5+5+5)];

        STR_FP_DIFFERENTIAL() {
            super(new byte[32]);
            bytesToObjectMembers();

            for(int k=0;k<NUM_FLT_MODES_PARAMETERS;k++) {
                innerRollDifferential[k]= 0;
                outerRollDifferential[k] = 0;
                yawDifferential[k] = 0;
            }
            Arrays.fill(rfu, (byte) 0xFF);
        }

        @Override
        public void objectMembersToBytes() {
            int index = 0;
            System.arraycopy(innerRollDifferential,0,asBytes,index,innerRollDifferential.length);
            index+=innerRollDifferential.length;
            System.arraycopy(outerRollDifferential,0,asBytes,index,outerRollDifferential.length);
            index+=outerRollDifferential.length;
            System.arraycopy(yawDifferential,0,asBytes,index,yawDifferential.length);
            index+=yawDifferential.length;
            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            System.arraycopy(asBytes,index,innerRollDifferential,0,innerRollDifferential.length);
            index+=innerRollDifferential.length;
            System.arraycopy(asBytes,index,outerRollDifferential,0,outerRollDifferential.length);
            index+=outerRollDifferential.length;
            System.arraycopy(asBytes,index,yawDifferential,0,yawDifferential.length);
            index+=yawDifferential.length;
            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }
    }

    /**
     * Three bytes in the order envelopePos, envelopeNeg, feature. The constructor does not decode,
     * but the zero buffer and the zero field initialisers agree.
     */
    public class STR_FP_ATTITUDE extends PsuedoUnion {
        public byte envelopePos = 0;
        public byte envelopeNeg = 0;
        public byte feature = 0;

        STR_FP_ATTITUDE() {
            super(new byte[3]);
        }

        @Override
        public void bytesToObjectMembers() {
            envelopePos = asBytes[0];
            envelopeNeg = asBytes[1];
            feature = asBytes[2];
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = envelopePos;
            asBytes[1] = envelopeNeg;
            asBytes[2] = feature;
        }
    }

    /**
     * Two bytes, threshold then angle. Like the other small blocks, the zeroed buffer and the
     * fields start out equal.
     */
    public class STR_FP_T2P extends PsuedoUnion {
        public byte threshold = 0;
        public byte angle = 0;

        STR_FP_T2P() {
            super(new byte[2]);
        }

        @Override
        public void bytesToObjectMembers() {
            threshold = asBytes[0];
            angle = asBytes[1];
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = threshold;
            asBytes[1] = angle;
        }
    }

    public class STR_FP_PANIC_ENV extends PsuedoUnion {
        public byte positive = 0;
        public byte negative = 0;

        STR_FP_PANIC_ENV() {
            super(new byte[2]);
        }

        @Override
        public void bytesToObjectMembers() {
            positive = asBytes[0];
            negative = asBytes[1];
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = positive;
            asBytes[1] = negative;
        }
    }

    /**
     * The layout is source at byte 0, then two 2-byte envelopes at bytes 1 to 2 and 3 to 4.
     */
    public class STR_FP_PANIC extends PsuedoUnion {
        public byte source = 0;
        public STR_FP_PANIC_ENV envelope[] = new STR_FP_PANIC_ENV[2];

        STR_FP_PANIC() {
            super(new byte[5]);
            for(int i=0;i<envelope.length;i++) envelope[i] = new STR_FP_PANIC_ENV();
        }

        @Override
        public void bytesToObjectMembers() {
            source = asBytes[0];
            int index = 1;
            for( STR_FP_PANIC_ENV anEnvelope : envelope ) {
                // Each envelope's own length sets the width of its slice, so a change to
                // STR_FP_PANIC_ENV also moves the offsets here.
                anEnvelope.setAsBytes(Arrays.copyOfRange(asBytes,index,index+anEnvelope.asBytes.length));
                index+=anEnvelope.asBytes.length;
            }
        }

        @Override
        public void objectMembersToBytes() {
            // Copies the envelope bytes to fixed positions 1 to 4, so this only matches the decode
            // while each envelope is 2 bytes.
            asBytes[0]=source;
            asBytes[1]=envelope[0].getAsBytes()[0];
            asBytes[2]=envelope[0].getAsBytes()[1];
            asBytes[3]=envelope[1].getAsBytes()[0];
            asBytes[4]=envelope[1].getAsBytes()[1];
        }
    }

    /**
     * Three bytes in the order kp, ki, kd.
     */
    public class STR_PID_KS extends PsuedoUnion {

        public byte kp = 0;
        public byte ki = 0;
        public byte kd = 0;

        STR_PID_KS() {
            super(new byte[3]);
        }

        @Override
        public void bytesToObjectMembers() {
            kp = asBytes[0];
            ki = asBytes[1];
            kd = asBytes[2];
        }

        @Override
        public void objectMembersToBytes() {
            asBytes[0] = kp;
            asBytes[1] = ki;
            asBytes[2] = kd;
        }
    }

    /**
     * The layout by offset: attitude 0 to 17 (3×2 entries of 3 bytes), thr2pitch 18 to 21, panic
     * 22 to 26, compensation 27, pidStability 28 to 54, pidAttitude 55 to 72, aircraftType 73,
     * failsafeLoiter 74 to 75, guidanceFeature 76 to 78, 79 in all. compensation is declared below
     * the PID arrays but is stored before them.
     */
    public class STR_FP_AUTOPILOT extends PsuedoUnion {
        public STR_FP_ATTITUDE[][] attitude = new STR_FP_ATTITUDE[3][2];

        public STR_FP_T2P[] thr2pitch = new STR_FP_T2P[2];

        public STR_FP_PANIC panic;

        public STR_PID_KS[][] pidStability = new STR_PID_KS[3][3];
        public STR_PID_KS[][] pidAttitude = new STR_PID_KS[3][2];
        public byte compensation;

        public byte aircraftType;
        public byte[] failsafeLoiter = new byte[2];
        //<functions>
        public byte[] guidanceFeature = new byte[ 3 ];

        STR_FP_AUTOPILOT() {
            // Does not decode; every field and child block starts from zero bytes.
            super(new byte[79]);
            //autopilot
            for(int i=0;i<attitude.length;i++) for( int j = 0 ; j < attitude[i].length; j++ )
                attitude[i][j] = new STR_FP_ATTITUDE();

            for( int i = 0 ; i < thr2pitch.length ; i++ )
                thr2pitch[i] = new STR_FP_T2P();

            panic = new STR_FP_PANIC();

            for(int i=0;i<pidStability.length;i++) for( int j = 0 ; j < pidStability[i].length; j++ )
                        pidStability[i][j] = new STR_PID_KS();

            for(int i=0;i<pidAttitude.length;i++) for( int j = 0 ; j < pidAttitude[i].length; j++ )
                pidAttitude[i][j] = new STR_PID_KS();
        }

        @Override
        public void objectMembersToBytes() {
            // Rebuilds asBytes as a new array that is 79 bytes long while every child keeps its
            // size. Both 2-D arrays are walked row by row: [0][0], [0][1], [1][0] and so on.
            ArrayList<Byte> tempList = new ArrayList<>();
            for( STR_FP_ATTITUDE[] fmAttitude : attitude )
                for( STR_FP_ATTITUDE anAttitude : fmAttitude )
                    tempList.addAll(Bytes.asList(anAttitude.getAsBytes()));
            for( STR_FP_T2P aT2P : thr2pitch ) tempList.addAll(Bytes.asList(aT2P.getAsBytes()));
            tempList.addAll(Bytes.asList(panic.getAsBytes()));
            tempList.add(compensation);
            for( STR_PID_KS[] fmPID : pidStability )
                for( STR_PID_KS aPID : fmPID )
                    tempList.addAll(Bytes.asList(aPID.getAsBytes()));
            for( STR_PID_KS[] fmPID : pidAttitude )
                for( STR_PID_KS aPID : fmPID )
                    tempList.addAll(Bytes.asList(aPID.getAsBytes()));
            tempList.add(aircraftType);
            tempList.addAll(Bytes.asList(failsafeLoiter));
            tempList.addAll(Bytes.asList(guidanceFeature));

            asBytes = Bytes.toArray(tempList);
        }
        @Override
        public void bytesToObjectMembers() {
            // Must visit the children in exactly the order objectMembersToBytes writes them. Each
            // child's length sets the width of its slice.
            int index = 0;
            for( STR_FP_ATTITUDE[] fmAttitude : attitude ) {
                for( STR_FP_ATTITUDE anAttitude : fmAttitude ) {
                    anAttitude.setAsBytes(Arrays.copyOfRange(asBytes,index,index+anAttitude.asBytes.length));
                    index+=anAttitude.asBytes.length;
                }
            }
            for( STR_FP_T2P aT2P : thr2pitch ) {
                aT2P.setAsBytes(Arrays.copyOfRange(asBytes,index,index+aT2P.asBytes.length));
                index+=aT2P.asBytes.length;
            }
            panic.setAsBytes(Arrays.copyOfRange(asBytes,index,index+panic.asBytes.length));
            index+=panic.asBytes.length;
            compensation = asBytes[index];
            index++;
            for( STR_PID_KS[] fmPID : pidStability ) {
                for( STR_PID_KS aPID : fmPID ) {
                    aPID.setAsBytes(Arrays.copyOfRange(asBytes,index,index+aPID.asBytes.length));
                    index+=aPID.asBytes.length;
                }
            }
            for( STR_PID_KS[] fmPID : pidAttitude ) {
                for( STR_PID_KS aPID : fmPID ) {
                    aPID.setAsBytes(Arrays.copyOfRange(asBytes,index,index+aPID.asBytes.length));
                    index+=aPID.asBytes.length;
                }
            }
            aircraftType = asBytes[index];
            index++;
            for( int i = 0; i < failsafeLoiter.length;i++ ) {
                failsafeLoiter[i] = asBytes[index];
                index++;
            }
            for( int i = 0; i < guidanceFeature.length;i++ ) {
                guidanceFeature[i] = asBytes[index];
                index++;
            }
        }
    }

    /**
     * The layout is ten single bytes at 0 to 9 (productID to numFlightModes), configMask at 10 to
     * 15, the rx_mid guid bytes at 16 to 19, date at 20, id at 21, productParameterID big-endian
     * at 22 to 23, productParameterVersion at 24, and 39 rfu bytes at 25 to 63.
     */
    public class STR_FP_IDENT extends BASE_STR_FP_IDENT {
        public byte productID;
        public byte config;
        public byte[] configMask = new byte[6];
        public byte myFpAddr;
        public byte fwVersion;
        public byte candidate;
        public MID rx_mid = new MID();
        public byte parameterVersion;
        public byte numChannels;
        public byte numSurfaces;
        public byte numMixes;
        public byte numFlightModes;

        public short productParameterID;
        public byte productParameterVersion;

        public byte[] rfu = new byte[15 + 24];

        STR_FP_IDENT() {
            super(new byte[64]);

            // Only decodes the zeroed buffer; no defaults are assigned after it.
            bytesToObjectMembers();
        }

        public byte getParameterVersion() {
            return parameterVersion;
        }

        public byte getProductID() {
            return productID;
        }
        @Override
        public void objectMembersToBytes() {
            int index = 0;
            // The byte order follows this method, not the field declarations: configMask is
            // declared second but is stored after numFlightModes.
            asBytes[index] = productID;
            index++;
            asBytes[index] = config;
            index++;
            asBytes[index] = myFpAddr;
            index++;
            asBytes[index] = fwVersion;
            index++;
            asBytes[index] = candidate;
            index++;
            asBytes[index] = parameterVersion;
            index++;
            asBytes[index] = numChannels;
            index++;
            asBytes[index] = numSurfaces;
            index++;
            asBytes[index] = numMixes;
            index++;
            asBytes[index] = numFlightModes;
            index++;
            System.arraycopy(configMask,0,asBytes,index,configMask.length);
            index+=configMask.length;
            asBytes[index] = rx_mid.guid.guidAsBytes[0];
            index++;
            asBytes[index] = rx_mid.guid.guidAsBytes[1];
            index++;
            asBytes[index] = rx_mid.guid.guidAsBytes[2];
            index++;
            asBytes[index] = rx_mid.guid.guidAsBytes[3];
            index++;
            asBytes[index] = rx_mid.date;
            index++;
            asBytes[index] = rx_mid.id;
            index++;

            // Writes the high byte first, then the low byte; for example, 0x1234 is stored as 0x12
            // followed by 0x34.
            asBytes[index] = (byte) ((productParameterID >> 8) & 0xFF);
            index += 1;

            asBytes[index] = (byte) ((productParameterID >> 0) & 0xFF);
            index += 1;

            asBytes[index] = productParameterVersion;
            index += 1;

            System.arraycopy(rfu,0,asBytes,index,rfu.length);
        }

        @Override
        public void bytesToObjectMembers() {
            int index = 0;
            productID = asBytes[index];
            index++;
            config = asBytes[index];
            index++;
            myFpAddr = asBytes[index];
            index++;
            fwVersion = asBytes[index];
            index++;
            candidate = asBytes[index];
            index++;
            parameterVersion = asBytes[index];
            index++;
            numChannels = asBytes[index];
            index++;
            numSurfaces = asBytes[index];
            index++;
            numMixes = asBytes[index];
            index++;
            numFlightModes = asBytes[index];
            index++;
            System.arraycopy(asBytes,index,configMask,0,configMask.length);
            index+=configMask.length;
            rx_mid.guid.guidAsBytes[0] = asBytes[index];
            index++;
            rx_mid.guid.guidAsBytes[1] = asBytes[index];
            index++;
            rx_mid.guid.guidAsBytes[2] = asBytes[index];
            index++;
            rx_mid.guid.guidAsBytes[3] = asBytes[index];
            index++;
            rx_mid.date = asBytes[index];
            index++;
            rx_mid.id = asBytes[index];
            index++;

            // Java evaluates the left operand first, so this reads asBytes[index] as the high
            // byte, then ++index reads the next byte as the low byte. The += 1 below then moves
            // index past both bytes, so index ends two bytes further on.
            productParameterID = (short)(
                    ((asBytes[index] << 8) & 0xFF00) |
                    (asBytes[++index] & 0xFF)
            );
            index += 1;

            productParameterVersion = asBytes[index];
            index += 1;

            System.arraycopy(asBytes,index,rfu,0,rfu.length);
        }
    }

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
        PORT_10(9);

        /**
         * Filled in the static block below, which runs after every enum constant exists; the key
         * is each constant's value.
         */
        private static HashMap<Integer, PORT> map = new HashMap<>();
        static {
            for (PORT aPort : PORT.values()) {
                map.put(aPort.getValue(), aPort);
            }
        }

        private int value;
        PORT(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Masking lets a signed byte -1 find PORT_NA (0xFF). A value with no port returns null,
         * unlike MIX_ID and MIX_SW, which fall back to a default.
         */
        public static PORT fromValue(int value){
            return map.get(value&0xFF);
        }
        /**
         * Ports are numbered from one in the label, so PORT_5 with value 4 shows the port text
         * followed by "5".
         */
        public String toString(){
            if(this==PORT_NA){
                return AS3XManager.context.getResources().getString(R.string.unassigned);
            }else{
                return AS3XManager.context.getResources().getText(R.string.port)+" "+Integer.toString(value+1);
            }
        }
    }


    public enum MIX_ID {
        /**
         * Each constant's value equals the matching CH_ byte constant of the outer class.
         */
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
        CH_AX10(0x0B);

        private static HashMap<Integer, MIX_ID> map = new HashMap<>();
        static {
            for (MIX_ID anID : MIX_ID.values()) {
                map.put(anID.getValue(), anID);
            }
        }

        private int value;
        MIX_ID(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * For example, the byte 0x10 gives CH_ROLL. A signed -1 masks to 0xFF and gives CH_NULL,
         * and an unmapped value such as 0x20 also falls back to CH_NULL.
         */
        public static MIX_ID fromValue(int value){
            MIX_ID theID = map.get(value&0xFF);
            if(null==theID) theID = CH_NULL;
            return theID;
        }
        public String toString() {
            // AUX IDs 0x02 to 0x0B are numbered from one, so CH_AX1 shows "1" and CH_AX10 (0x0B)
            // shows 0x0B - 0x02 + 1 = 10. All other IDs take their label from idNameMap.
            if(value>=CH_AX1.value&&value<=CH_AX10.value) {
                return AS3XManager.context.getResources().getText(R.string.aux)+" "+Integer.toString(value-CH_AX1.value+1);
            }
            else return idNameMap.get(this).toString();
        }

    }

    public enum MIX_SW {
        /**
         * SW_ON is 0x1F, apart from the small values 0 to 4 used by the other switches.
         */
        SW_NULL(0),
        SW_ON(0x1F),
        SW_GEAR(1),
        SW_AUX1(2),
        SW_AUX2(3),
        SW_AUX3(4);

        private static HashMap<Integer, MIX_SW> map = new HashMap<>();
        static {
            for (MIX_SW aSwitch : MIX_SW.values()) {
                map.put(aSwitch.getValue(), aSwitch);
            }
        }

        private int value;
        MIX_SW(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Like MIX_ID.fromValue, a byte that matches no switch falls back to SW_NULL rather than
         * null.
         */
        public static MIX_SW fromValue(int value){
            // Masking makes a negative signed byte look up its unsigned value; for example, -1
            // looks up 0xFF.
            MIX_SW aSwitch = map.get(value&0xFF);
            if(null==aSwitch) aSwitch = SW_NULL;
            return aSwitch;
        }
        public String toString(){
            String string;
            switch(this){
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
                    // Only the AUX switches reach this branch. SW_AUX3 (value 4) shows 4 - 2 + 1 =
                    // 3 after the aux text.
                    string = AS3XManager.context.getResources().getText(R.string.aux)+" "+(value-SW_AUX1.value+1);
                    break;
            }
            return string;
        }
    }
}
