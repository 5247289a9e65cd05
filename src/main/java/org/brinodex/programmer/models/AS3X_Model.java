/*
 * Adapts one receiver's flight-controller parameter block to the app's editing interfaces. Each
 * getter and setter reads or writes a field reached through getParameters().getFPRegs() or
 * getFPIdent(), converting between UI values and packed register formats. Most methods share two
 * tables: the surface array, whose associatedAxis and associatedMix link a surface to a control
 * axis and to a mix, and outputSurface2servo, where each port holds a surface or slot code, bit
 * 0x80 marks entries placed by the wing/tail layout, and -1 marks an empty port. setWingTailType
 * rebuilds both tables from the chosen wing and tail types, and updateFromParameters reads them
 * back to recover those types, so both directions must agree on which axis codes and ports each
 * layout uses. The mix methods keep surface links consistent as slaves, outputs and removals
 * change, and the rest pack subtrim, direction, gains, failsafe bits and mounting orientation into
 * bit fields.
 */
package org.brinodex.programmer.models;

import android.content.res.Resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

/**
 * Every accessor reaches the registers through getParameters, which casts the inherited parameters
 * field to AS3X_V1_Parameters, so this model only works with that parameter type.
 */
public class AS3X_Model extends Model implements ExpoDualRateInterface, GainInterface, WingTypeInterface, BalanceInterface, MixingInterface, DifferentialInterface {

    /**
     * Faces the receiver can be mounted on. SIDE_COUNT is not a face but the count, 4, of the real
     * ones; setModelOrientation has no case for it, so passing it leaves the registers untouched.
     */
    public enum SIDES {
        TOP(0),
        RIGHT(1),
        BOTTOM(2),
        LEFT(3),
        SIDE_COUNT(4);

        private int value;

        SIDES(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Mounting side plus whether the receiver is flipped on that side. It defaults to TOP, not
     * flipped, which getModelOrientation returns when the registers hold a pair it does not
     * recognise.
     */
    public static class ModelOrientation {
        public SIDES side = SIDES.TOP;
        public boolean flipped = false;

        ModelOrientation() {}

        public ModelOrientation(SIDES receiverSide, boolean receiverFlipped) {
            side = receiverSide;
            flipped = receiverFlipped;
        }
    }


    /**
     * Keys are Byte, so a lookup must pass a byte, as getSubText does through getProductID; an int
     * would box to Integer and never match.
     */
    private static final HashMap<Byte, String> receiverNameMap = new HashMap<Byte, String>();

    static {
        receiverNameMap.put(AS3X_V1_Parameters.AR9350_ID, "AR9350");
        receiverNameMap.put(AS3X_V1_Parameters.AR7350_ID, "AR7350");
        receiverNameMap.put(AS3X_V1_Parameters.AR636_ID, "AR636");
        receiverNameMap.put(AS3X_V1_Parameters.AR6335_ID, "AR6335");
    }

    /**
     * Axis codes whose surfaces setMixSlave links to a mix whose slave is roll; the same mix index
     * is written into every matching surface's associatedMix.
     */
    private List<Integer> rollAxises = Arrays.asList(1, 4, 5, 2, 3, 15, 14, 13, 12, 23, 22, 21, 20);

    /**
     * Codes 12 to 15 also appear in the roll list, and 24 to 27 in the yaw list. A surface
     * carrying one of them is therefore linked to whichever roll, pitch or yaw mix had its slave
     * set most recently.
     */
    private List<Integer> pitchAxises = Arrays.asList(6, 8, 7, 15, 14, 13, 12, 27, 26, 25, 24);

    /**
     * Also read by getMixSlaves: if no surface carries one of these codes, yaw is not offered as a
     * slave.
     */
    private List<Integer> yawAxises = Arrays.asList(9, 11, 10, 27, 26, 25, 24);

    // internal values
    private int numberOfFlaps;
    /**
     * Slot numbers of the ports used as flaps, at most two. setWingType fills it from its layout
     * and updateWingTailTypeFromParameters rebuilds it from the port table, each time as a new
     * list.
     */
    public ArrayList<Byte> flapsSlots;
    /**
     * Ports still free while setWingType lays out surfaces. resetPortAssignments refills it with 0
     * up to getNumOutputs()-1, and each attach removes the port it uses, so setTailType's
     * unassignedPorts.get(0) picks the lowest free port.
     */
    private ArrayList<Integer> unassignedPorts = new ArrayList<Integer>();
    /**
     * Index of the next surface entry to fill during setWingType and setTailType. Wing surfaces
     * take indexes from 0 and tail surfaces continue after them.
     */
    private int currentSurface;

    // members
    private WINGTYPE wingType;
    private TAILTYPE tailType;

    /**
     * Number of transmitter channels: 5 by default and overridable from JSON. Past the first four,
     * it decides how many extra channels getMixMasters and getMixSlaves offer and which switches
     * getMixSwitches lists.
     */
    public int transmitterChannels;


    // balance
    @Override
    public void setBalance(int chX, int[] Y) {
        // Copies as many values as the surface's balance array holds (7 after resetSurfaces), so Y
        // must have at least that many. Each value is cast to byte, so inputs outside -128..127
        // wrap.
        byte[] balancePoints = getParameters().getFPRegs().surface[chX].balance_Y;
        for (int i = 0; i < balancePoints.length; ++i) {
            balancePoints[i] = (byte) Y[i];
        }
    }

    @Override
    public int[] getBalance(int chX) {
        // Returns a copy widened to int; the bytes are signed, so stored points read back in
        // -128..127.
        byte[] balancePoints = getParameters().getFPRegs().surface[chX].balance_Y;
        int[] returnValues = new int[balancePoints.length];
        for (int i = 0; i < returnValues.length; ++i) {
            returnValues[i] = balancePoints[i];
        }
        return returnValues;
    }

    @Override
    public int getNumBalancePoints() {
        // Matches the seven-entry balance_Y arrays that resetSurfaces creates.
        return 7;
    }

    // mixing
    @Override
    public ArrayList<Integer> getMixIndicies() {
        // Collects, in surface order, each distinct mix linked to a surface that has an axis. A
        // mix only counts once some surface points to it, so a mix with no linked surface is
        // invisible to callers such as nextAvailableMixIndex and getMixSlaves.
        int mixCount = 0;
        ArrayList<Integer> discoveredMixes = new ArrayList<Integer>();
        for (int chX = 0; chX < AS3X_V1_Parameters.NUM_SURFACE_CHANNELS; ++chX) {
            AS3X_V1_Parameters.STR_FP_SURFACE thisSurface = getParameters().getFPRegs().surface[chX];

            // Surfaces with no axis, marked by CP_NOTASSIGNED or by -1, cannot put a mix in the
            // list even if their mix link is set.
            if (thisSurface.associatedAxis == AS3X_V1_Parameters.CP_NOTASSIGNED || thisSurface.associatedAxis == -1) {
                continue;
            }

            int associatedMix = getParameters().getFPRegs().surface[chX].associatedMix;

            // Skips surfaces with no mix and mixes already found. A mix shared by several
            // surfaces, as when setMixSlave links every roll surface to one roll mix, is listed
            // once.
            if (associatedMix == AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE || discoveredMixes.contains(associatedMix)) {
                continue;
            }

            ++mixCount;
            discoveredMixes.add(associatedMix);
        }
        return discoveredMixes;
    }

    @Override
    public MixObject getMix(int mixIndex) {
        // Builds a UI view of one mix entry. The output port is not stored in the mix; it is
        // looked up through the first surface linked to it.
        MixObject aMix = new MixObject();

        AS3X_V1_Parameters.STR_FP_MIXES paramMix = getParameters().getFPRegs().mixes[mixIndex];
        aMix.trimEnabled = paramMix.mixMaster.trimEnabled;
        aMix.master = paramMix.mixMaster.mixMaster;
        aMix.slave = paramMix.mixSlave;
        aMix.conditionID = paramMix.conditionID;
        aMix.activePositions = new ArrayList<>();
        // activePositions is a bit mask over switch positions 0 to 2; for example 0b101 yields
        // positions [0, 2]. setSwitchPositions packs the list back into the mask.
        for (int i = 0; i < 3; ++i) {
            if ((paramMix.activePositions & (1 << i)) == (1 << i)) {
                aMix.activePositions.add(i);
            }
        }
        aMix.positiveRate = paramMix.mixPosRate;
        aMix.negativeRate = paramMix.mixNegRate;
        aMix.offset = paramMix.offset;
        // Stays PORT_NA when no surface is linked to the mix or no port carries that surface's
        // code.
        aMix.output = AS3X_V1_Parameters.PORT.PORT_NA;

        ArrayList<AS3X_V1_Parameters.STR_FP_SURFACE> paramSurfaces = new ArrayList<>(Arrays.asList(getParameters().getFPRegs().surface));
        Integer surfaceIndex = null;
        // Takes the first surface linked to this mix, the same search setMixOutput uses, so both
        // methods agree on whose port is the mix output.
        for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
            if (aSurface.associatedMix == mixIndex) {
                surfaceIndex = paramSurfaces.indexOf(aSurface);
                break;
            }
        }

        // surfaceIndex indexes both the surface array and SURFACES, the table that turns a surface
        // index into the code stored in port entries.
        if (surfaceIndex != null) {
            AS3X_V1_Parameters.STR_FP_SERVO paramServo = getParameters().getFPRegs().servo;
            for (int i = 0; i < paramServo.outputSurface2servo.length; ++i) {
                // Compares the whole port entry, without masking bit 0x80, to the surface code as
                // setMixOutput writes it; entries carrying the layout flag are compared with that
                // bit included.
                if ((paramServo.outputSurface2servo[i]) == AS3X_V1_Parameters.SURFACES[surfaceIndex]) {
                    aMix.output = AS3X_V1_Parameters.PORT.fromValue(i);
                    break;
                }
            }
        }

        return aMix;
    }

    @Override
    public ArrayList getMixMasters(int mixIndex) {
        AS3X_V1_Parameters.STR_FP_MIXES paramMix = getParameters().getFPRegs().mixes[mixIndex];

        // The three axes and CH_NULL are always offered; CH_NULL lets a mix have no master.
        ArrayList<AS3X_V1_Parameters.MIX_ID> mixMasters = new ArrayList<>();
        mixMasters.add(AS3X_V1_Parameters.MIX_ID.CH_NULL);
        mixMasters.add(AS3X_V1_Parameters.MIX_ID.CH_ROLL);
        mixMasters.add(AS3X_V1_Parameters.MIX_ID.CH_PITCH);
        mixMasters.add(AS3X_V1_Parameters.MIX_ID.CH_YAW);

        // Adds one entry for each transmitter channel past the first four, counting up from
        // CH_GER. With the default 5 channels only CH_GER is added; with 4 or fewer, none.
        for (int i = 0; i < (transmitterChannels - 4); i++) {
            mixMasters.add(AS3X_V1_Parameters.MIX_ID.fromValue(AS3X_V1_Parameters.MIX_ID.CH_GER.getValue() + i));
        }

        // Removing the current slave keeps a mix from using the same channel as both master and
        // slave.
        if (paramMix.mixSlave != AS3X_V1_Parameters.MIX_ID.CH_NULL) {
            mixMasters.remove(paramMix.mixSlave);
        }

        return mixMasters;
    }

    @Override
    public ArrayList getMixSlaves(int mixIndex) {
        AS3X_V1_Parameters.STR_FP_MIXES paramMix = getParameters().getFPRegs().mixes[mixIndex];
        AS3X_V1_Parameters.STR_FP_SURFACE[] paramSurfaces = getParameters().getFPRegs().surface;
        // Starts from the same candidate list as getMixMasters, then narrows it in three passes:
        // this mix's own master, axes already slaved by other mixes, and axes the airframe's
        // surfaces rule out.
        ArrayList<AS3X_V1_Parameters.MIX_ID> mixSlaves = new ArrayList<>();
        mixSlaves.add(AS3X_V1_Parameters.MIX_ID.CH_NULL);
        mixSlaves.add(AS3X_V1_Parameters.MIX_ID.CH_ROLL);
        mixSlaves.add(AS3X_V1_Parameters.MIX_ID.CH_PITCH);
        mixSlaves.add(AS3X_V1_Parameters.MIX_ID.CH_YAW);

        for (int i = 0; i < (transmitterChannels - 4); i++) {
            mixSlaves.add(AS3X_V1_Parameters.MIX_ID.fromValue(AS3X_V1_Parameters.MIX_ID.CH_GER.getValue() + i));
        }

        if (paramMix.mixMaster.mixMaster != AS3X_V1_Parameters.MIX_ID.CH_NULL) {
            mixSlaves.remove(paramMix.mixMaster.mixMaster);
        }

        // figure out what all other Mixes are doing
        AS3X_V1_Parameters.STR_FP_MIXES[] paramMixes = getParameters().getFPRegs().mixes;
        // Only mixes linked to a surface are checked, so a mix whose slave is set but has no
        // linked surface does not block its axis here.
        ArrayList<Integer> activeMixes = getMixIndicies();

        for (Integer i : activeMixes) {
            if (i == mixIndex) {
                continue;
            }

            // Each of roll, pitch and yaw can be the slave of one mix only. Other channel slaves
            // are not excluded, since this switch removes only the three axes.
            switch (paramMixes[i].mixSlave) {
                case CH_ROLL:
                case CH_PITCH:
                case CH_YAW: {
                    mixSlaves.remove(paramMixes[i].mixSlave);
                    break;
                }
            }
        }

        // figure out what surfaces this aircraft uses
        boolean noYawSurface = true;
        // A surface with a yaw code keeps yaw on offer. The switch below then drops axes that are
        // already combined on one surface; for example, any surface with a combined roll-pitch
        // code removes both roll and pitch.
        for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
            if (yawAxises.contains((int) aSurface.associatedAxis)) {
                noYawSurface = false;
            }
            switch (aSurface.associatedAxis) {
                // surfaces driven by both roll and pitch
                case AS3X_V1_Parameters.CP_RP_RIGHT:
                case AS3X_V1_Parameters.CP_RP_LEFT:
                case AS3X_V1_Parameters.CP_RNP_RIGHT:
                case AS3X_V1_Parameters.CP_RNP_LEFT:
                {
                    mixSlaves.remove(AS3X_V1_Parameters.MIX_ID.CH_ROLL);
                    mixSlaves.remove(AS3X_V1_Parameters.MIX_ID.CH_PITCH);
                    break;
                }
                // surfaces driven by both yaw and pitch
                case AS3X_V1_Parameters.CP_YP_RIGHT:
                case AS3X_V1_Parameters.CP_YP_LEFT:
                case AS3X_V1_Parameters.CP_YNP_RIGHT:
                case AS3X_V1_Parameters.CP_YNP_LEFT:
                {
                    mixSlaves.remove(AS3X_V1_Parameters.MIX_ID.CH_YAW);
                    mixSlaves.remove(AS3X_V1_Parameters.MIX_ID.CH_PITCH);
                    break;
                }
            }
        }

        // With no yaw surface at all, yaw has nothing to drive, so it is not offered.
        if (noYawSurface) {
            mixSlaves.remove(AS3X_V1_Parameters.MIX_ID.CH_YAW);
        }

        return mixSlaves;
    }

    @Override
    public ArrayList getMixSwitches() {
        // SW_NULL and SW_ON are always offered, and each further switch needs one more transmitter
        // channel. For example, 6 channels give SW_NULL, SW_ON, SW_GEAR and SW_AUX1.
        ArrayList<AS3X_V1_Parameters.MIX_SW> availableSwitches = new ArrayList<>();
        availableSwitches.add(AS3X_V1_Parameters.MIX_SW.SW_NULL);
        availableSwitches.add(AS3X_V1_Parameters.MIX_SW.SW_ON);

        if (transmitterChannels >= 5) {
            availableSwitches.add(AS3X_V1_Parameters.MIX_SW.SW_GEAR);
        }

        if (transmitterChannels >= 6) {
            availableSwitches.add(AS3X_V1_Parameters.MIX_SW.SW_AUX1);
        }

        if (transmitterChannels >= 7) {
            availableSwitches.add(AS3X_V1_Parameters.MIX_SW.SW_AUX2);
        }

        if (transmitterChannels >= 8) {
            availableSwitches.add(AS3X_V1_Parameters.MIX_SW.SW_AUX3);
        }

        return availableSwitches;
    }

    @Override
    public ArrayList getMixOutputs(Object slaveID) {
        // Axis slaves drive surfaces rather than ports, and CH_NULL has nothing to drive, so for
        // these four the list stays empty. isMixOutputAdjustable reports false for exactly the
        // same four.
        ArrayList<AS3X_V1_Parameters.PORT> availablePorts = new ArrayList<>();
        AS3X_V1_Parameters.MIX_ID mixSlave = (AS3X_V1_Parameters.MIX_ID) slaveID;
        switch (mixSlave) {
            case CH_ROLL:
            case CH_PITCH:
            case CH_YAW:
            case CH_NULL: {
            }
            break;
            default: {
                availablePorts.add(AS3X_V1_Parameters.PORT.PORT_NA);
                // Offers PORT_NA plus each port index below getNumOutputs(); for the default
                // AR9350 that is ports 0 to 8. PORT_THR is then dropped from the choices.
                for (int i = 0; i < this.getNumOutputs(); i++) {
                    availablePorts.add(AS3X_V1_Parameters.PORT.fromValue(i));
                }
                availablePorts.remove(AS3X_V1_Parameters.PORT.PORT_THR);
            }
        }

        return availablePorts;
    }

    @Override
    public int getSwitchPositionCount(Object mixSwitch) {
        AS3X_V1_Parameters.MIX_SW mixSw = (AS3X_V1_Parameters.MIX_SW) mixSwitch;
        // A real switch has three positions; SW_ON and SW_NULL have none to choose.
        int count = 3;
        switch (mixSw) {
            case SW_ON:
            case SW_NULL: {
                count = 0;
            }
        }

        return count;
    }

    // Setters
    @Override
    public void setSwitchPositions(int mixIndex, ArrayList positions) {
        AS3X_V1_Parameters.STR_FP_MIXES paramMix = getParameters().getFPRegs().mixes[mixIndex];
        // The mask is cleared first so the list replaces the stored positions instead of adding to
        // them; [0, 2] gives 5.
        paramMix.activePositions = 0;

        for (Object position : positions) {
            // Each element must be an Integer. Positions above 2 set bits that getMix never reads
            // back.
            Integer intPos = (Integer) position;
            paramMix.activePositions |= (1 << intPos);
        }
    }

    @Override
    public void setTrimEnabled(int mixIndex, boolean trimEnabled) {
        getParameters().getFPRegs().mixes[mixIndex].mixMaster.trimEnabled = trimEnabled;
    }

    @Override
    public void setMixMaster(int mixIndex, Object mixMaster) {
        AS3X_V1_Parameters.MIX_ID master = (AS3X_V1_Parameters.MIX_ID) mixMaster;
        getParameters().getFPRegs().mixes[mixIndex].mixMaster.mixMaster = master;
    }

    public AS3X_Model(String name) {
        // setProductID writes into the parameter block, so it can only run after super() has
        // returned. The ID still goes through the AS3X_V1 check in setProductID.
        super(name, Model.ModelType.AS3X_V1);
        setProductID(AS3X_V1_Parameters.AR9350_ID);
        transmitterChannels = 5;
        flapsSlots = new ArrayList<>();
        wingType = WINGTYPE.ACRO_STANDARD;
        tailType = TAILTYPE.ACRO_NORMAL;
        // getPositionsCount reports this as the number of flight-mode positions.
        numFlightModes = 3;
    }

    public AS3X_Model(String name, UUID forcedUUID) {
        super(name, Model.ModelType.AS3X_V1);
        // Same defaults as the name-only constructor, but modelID is replaced with the given UUID
        // after super() returns.
        this.modelID = forcedUUID;
        setProductID(AS3X_V1_Parameters.AR9350_ID);
        transmitterChannels = 5;
        flapsSlots = new ArrayList<>();
        wingType = WINGTYPE.ACRO_STANDARD;
        tailType = TAILTYPE.ACRO_NORMAL;
        numFlightModes = 3;
    }

    public AS3X_Model(AS3X_Model sourceModel) {
        // flapsSlots gets its own list, so editing the copy does not change the source.
        // unassignedPorts and currentSurface start empty and at 0; setWingType resets both before
        // reading them.
        super(sourceModel);
        this.transmitterChannels = sourceModel.transmitterChannels;
        this.flapsSlots = new ArrayList<>(sourceModel.flapsSlots);
        this.wingType = sourceModel.wingType;
        this.tailType = sourceModel.tailType;
        this.numFlightModes = sourceModel.numFlightModes;
        this.numberOfFlaps = sourceModel.numberOfFlaps;
    }

    @Override
    public void setMixSlave(int mixIndex, Object mixSlave) {
        AS3X_V1_Parameters.MIX_ID slave = (AS3X_V1_Parameters.MIX_ID) mixSlave;
        getParameters().getFPRegs().mixes[mixIndex].mixSlave = slave;

        // Detaching first means a slave change never leaves surfaces linked under the old slave. A
        // surface that existed only for this mix (axis CP_MIX) is freed completely, and a surface
        // with a real axis just loses the link.
        AS3X_V1_Parameters.STR_FP_SURFACE[] paramSurfaces = getParameters().getFPRegs().surface;
        // detach all surfaces from this mix
        for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
            if ((aSurface.associatedMix == mixIndex) && (aSurface.associatedAxis == AS3X_V1_Parameters.CP_MIX)) {
                aSurface.associatedAxis = AS3X_V1_Parameters.CP_NOTASSIGNED;
                aSurface.associatedMix = AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE;
            } else if (aSurface.associatedMix == mixIndex) {
                aSurface.associatedMix = AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE;
            }
        }

        // Roll, pitch and yaw slaves link every surface on the matching axis codes. Any other
        // slave, CH_NULL included, claims the first free surface and turns it into a CP_MIX
        // surface of this mix. If no surface is free, nothing is linked and the mix stays out of
        // getMixIndicies.
        switch (slave) {
            case CH_ROLL:
                assignMixToSurfaces(paramSurfaces, rollAxises, mixIndex);
                break;
            case CH_PITCH:
                assignMixToSurfaces(paramSurfaces, pitchAxises, mixIndex);
                break;
            case CH_YAW:
                assignMixToSurfaces(paramSurfaces, yawAxises, mixIndex);
                break;
            default:
                for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
                    if (aSurface.associatedAxis == AS3X_V1_Parameters.CP_NOTASSIGNED) {
                        aSurface.associatedAxis = AS3X_V1_Parameters.CP_MIX;
                        aSurface.associatedMix = (byte) mixIndex;
                        break;
                    }
                }
        }
    }

    /**
     * Overwrites any earlier mix link on a matching surface. The int cast is needed because the
     * list holds Integer values, and a boxed Byte would never be equal to them.
     */
    private void assignMixToSurfaces(AS3X_V1_Parameters.STR_FP_SURFACE[] paramSurfaces, List surfaceAxises, int mixIndex) {
        for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
            if (surfaceAxises.contains((int) aSurface.associatedAxis)) {
                aSurface.associatedMix = (byte) mixIndex;
            }
        }
    }

    @Override
    public void setMixSwitch(int mixIndex, Object mixSwitch) {
        AS3X_V1_Parameters.MIX_SW conditionID = (AS3X_V1_Parameters.MIX_SW) mixSwitch;
        getParameters().getFPRegs().mixes[mixIndex].conditionID = conditionID;
    }

    @Override
    public void setMixOutput(int mixIndex, Object mixOutput) {
        // The mix itself stores no port. Its output is recorded by writing the code of its first
        // linked surface into the chosen port, so a mix with no linked surface cannot get an
        // output and the call returns without change.
        AS3X_V1_Parameters.PORT mixPort = (AS3X_V1_Parameters.PORT) mixOutput;
        ArrayList<AS3X_V1_Parameters.STR_FP_SURFACE> paramSurfaces = new ArrayList<>(Arrays.asList(getParameters().getFPRegs().surface));
        Integer surfaceIndex = null;
        for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
            if (aSurface.associatedMix == mixIndex) {
                surfaceIndex = paramSurfaces.indexOf(aSurface);
                break;
            }
        }

        if (surfaceIndex == null) {
            return;
        }

        // kick prevPort out of the port mapping, marking it unassigned
        Integer prevPort = getSurfacePortAssignment(surfaceIndex);

        // getSurfacePortAssignment masks off 0x80, so this frees the surface's old port whether
        // the layout placed it or an earlier call here did.
        if ((prevPort != null)) {
            getParameters().getFPRegs().servo.outputSurface2servo[prevPort] = -1;
        }

        // Set new port
        if (mixOutput != AS3X_V1_Parameters.PORT.PORT_NA) {
            // Written without the 0x80 flag, which is how getMix's unmasked comparison finds it
            // again. Choosing PORT_NA just leaves the old port cleared.
            getParameters().getFPRegs().servo.outputSurface2servo[mixPort.getValue()] = AS3X_V1_Parameters.SURFACES[surfaceIndex];
        }
    }

    @Override
    public void setMixRate(int mixIndex, int[] mixRates) {
        // Index 0 of mixRates is the negative rate and index 1 the positive one. Both are cast to
        // byte, so values outside -128..127 wrap.
        getParameters().getFPRegs().mixes[mixIndex].mixNegRate = (byte) mixRates[0];
        getParameters().getFPRegs().mixes[mixIndex].mixPosRate = (byte) mixRates[1];
    }

    @Override
    public void setMixOffset(int mixIndex, int mixOffset) {
        // Cast to byte, so offsets outside -128..127 wrap.
        getParameters().getFPRegs().mixes[mixIndex].offset = (byte) mixOffset;
    }

    // Operations
    @Override
    public void removeMix(int mixIndex) {
        AS3X_V1_Parameters.STR_FP_SURFACE[] paramSurfaces = getParameters().getFPRegs().surface;
        // detach surfaces from this mix and shift references to later mixes down
        for (AS3X_V1_Parameters.STR_FP_SURFACE aSurface : paramSurfaces) {
            // Surfaces of the removed mix are unlinked, and freed if they existed only for it.
            // Links to higher mixes drop by one so they still point at the same entry after the
            // shift below.
            if (aSurface.associatedMix == mixIndex) {
                aSurface.associatedMix = AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE;
                if (aSurface.associatedAxis == AS3X_V1_Parameters.CP_MIX) {
                    aSurface.associatedAxis = AS3X_V1_Parameters.CP_NOTASSIGNED;
                }
            } else if ((aSurface.associatedMix > mixIndex) && (aSurface.associatedMix != AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE)) {
                // The CP_ASSOCIATED_MIX_NONE check stops the no-mix marker, which is larger than
                // every real mix index, from being decremented into a real index.
                aSurface.associatedMix--;
            }
        }

        AS3X_V1_Parameters.STR_FP_MIXES[] paramMixes = getParameters().getFPRegs().mixes;
        // Number of entries after the removed one; for the last index it is 0 and arraycopy moves
        // nothing. For example, in an array of 7 entries, removing index 2 moves entries 3 to 6
        // into 2 to 5.
        int copyLength = paramMixes.length - mixIndex - 1;
        // copy subsequent entries down
        System.arraycopy(paramMixes, mixIndex + 1, paramMixes, mixIndex, copyLength);

        // The last slot gets a new, reset entry: after the shift it holds the same object as the
        // slot before it.
        paramMixes[paramMixes.length - 1] = getParameters().new STR_FP_MIXES();
        paramMixes[paramMixes.length - 1].reset();
    }

    @Override
    public boolean validateMix(int mixIndex) {
        // A mix is valid once it has any slave other than CH_NULL; master, switch and output are
        // not checked.
        boolean valid = false;

        AS3X_V1_Parameters.STR_FP_MIXES paramMix = getParameters().getFPRegs().mixes[mixIndex];

        // has a slave assigned
        if (paramMix.mixSlave != AS3X_V1_Parameters.MIX_ID.CH_NULL) {
            valid = true;
        }

        return valid;
    }

    @Override
    public String getMixValidityString(int mixIndex) {
        // Reads strings through the static AS3XManager.context, so that context must be set. Valid
        // mixes show R.string.na.
        String retString = (validateMix(mixIndex) ? AS3XManager.context.getResources().getString(R.string.na) : AS3XManager.context.getResources().getString(R.string.as3x_invalid_mix_warning));
        return retString;
    }

    @Override
    public String getMixOutputName(int mixIndex) {
        // Axis slaves show the axis name. Every other slave, CH_NULL included, shows the output
        // port name, which is PORT_NA when getMix found no port.
        MixObject aMix = getMix(mixIndex);

        String name;
        switch ((AS3X_V1_Parameters.MIX_ID) aMix.slave) {
            case CH_ROLL:
            case CH_PITCH:
            case CH_YAW: {
                name = aMix.slave.toString();
                break;
            }
            default: {
                name = aMix.output.toString();
            }
        }

        return name;
    }

    @Override
    public boolean isMixOutputAdjustable(int mixIndex) {
        // True exactly when getMixOutputs would offer ports, that is, for slaves other than the
        // three axes and CH_NULL.
        MixObject aMix = getMix(mixIndex);

        boolean result;
        switch ((AS3X_V1_Parameters.MIX_ID) aMix.slave) {
            case CH_ROLL:
            case CH_PITCH:
            case CH_YAW:
            case CH_NULL: {
                result = false;
                break;
            }
            default: {
                result = true;
            }
        }

        return result;
    }

    @Override
    public Integer nextAvailableMixIndex() {
        // Returns the lowest index 0-6 that no surface links to, or null when all 7 are taken. A
        // surface's link 7 means no mix, so no surface could link to mix 7 or list it.
        ArrayList<Integer> mixIndex = getMixIndicies();
        Integer result = null;
        for (int i = 0; i < AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE ; ++i) {
            // getMixIndicies lists only mixes linked to a surface, so an index whose mix has
            // settings but no linked surface counts as free here.
            if (!mixIndex.contains(i)) {
                result = i;
                break;
            }
        }

        return result;
    }

    @Override
    public void setDifferential(int axis, int flightMode, int value) {
        // Only axis 0 has a differential register. Other axes are ignored on write and read as 0,
        // matching getGraphableCount's count of 1 for DIFFERENTIAL.
        if (axis == 0) {
            getParameters().getFPRegs().differential.innerRollDifferential[flightMode] = (byte) value;
        }
    }

    @Override
    public int getDifferential(int axis, int flightMode) {
        int result = 0;
        if (axis == 0) {
            result = getParameters().getFPRegs().differential.innerRollDifferential[flightMode];
        }
        return result;
    }

    @Override
    public boolean isDifferentialAvailable() {
        // Each listed layout puts two or more surfaces on roll in setWingType. The layouts left
        // out use a single R_CENTER surface.
        boolean result;
        switch (wingType) {
            case ACRO_ELEVON:
            case ACRO_FOUR_AIL:
            case ACRO_2_AIL_1_FLAP:
            case ACRO_2_AIL_2_FLAP:
            case ACRO_DUAL_AIL:
            case ACRO_FLAPERON: {
                result = true;
                break;
            }
            default:{
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public AS3X_V1_Parameters getParameters() { return (AS3X_V1_Parameters) parameters; }

    @Override
    public boolean isCompatibleDowngradeID(byte otherID) {
        // An AR9350 ID is always accepted, an AR7350 ID is accepted unless this model is an
        // AR9350, and any other ID only when this model is an AR636 or AR6335. For example, an
        // AR7350 model accepts AR9350 and AR7350 IDs but not AR636.
        boolean result;

        switch (otherID) {
            case AS3X_V1_Parameters.AR9350_ID:

                result = true;
                break;
            case AS3X_V1_Parameters.AR7350_ID: {
                result = getProductID() != AS3X_V1_Parameters.AR9350_ID;
                break;
            }
            default: {
                result = (getProductID() == AS3X_V1_Parameters.AR636_ID) || (getProductID() == AS3X_V1_Parameters.AR6335_ID);
                break;
            }
        }

        return result;
    }

    @Override
    public boolean isCompatibleParameterVersion(byte parameterVersion) {
        // The & 0xFF turns the signed byte into 0..255, so only a stored -1 (0xFF) counts as
        // compatible.
        return ((parameterVersion & 0xFF) == 0xFF);
    }

    @Override
    public int getNumOutputs() {
        int returnValue;
        // Output count by product: 9 for AR9350, 7 for AR7350, and 6 for every other ID, which
        // covers AR636 and AR6335. Port loops in this class use it as their bound, except
        // getAssignedPorts.
        switch ((int) getProductID()) {
            case AS3X_V1_Parameters.AR7350_ID: {
                returnValue = 7;
                break;
            }
            case AS3X_V1_Parameters.AR9350_ID: {
                returnValue = 9;
                break;
            }
            default: {
                returnValue = 6;
                break;
            }
        }

        return returnValue;
    }

    @Override
    public ArrayList<AboutPair> getAboutItems() {
        Resources resources = AS3XManager.context.getResources();
        ArrayList<AboutPair> aboutItems = new ArrayList<>();
        AS3X_V1_Parameters parameters = getParameters();
        // Built as v<fwVersion>.<candidate>, so fwVersion 2 and candidate 5 give v2.5.
        String versionString = "v" + Byte.toString(parameters.getFPIdent().fwVersion) + "." + Byte.toString(parameters.getFPIdent().candidate);
        aboutItems.add(new AboutPair(resources.getText(R.string.firmware_version).toString(), versionString));
        aboutItems.add(new AboutPair(resources.getText(R.string.channels).toString(), Integer.toString(parameters.getFPIdent().numChannels)));
        aboutItems.add(new AboutPair(resources.getText(R.string.surfaces).toString(), Integer.toString(parameters.getFPIdent().numSurfaces)));
        aboutItems.add(new AboutPair(resources.getText(R.string.mixes).toString(), Integer.toString(parameters.getFPIdent().numMixes)));
        aboutItems.add(new AboutPair(resources.getText(R.string.flight_modes).toString(), Integer.toString(parameters.getFPIdent().numFlightModes)));

        return aboutItems;
    }

    @Override
    public byte getParameterVersion() {
        return getParameters().getFPIdent().parameterVersion;
    }

    @Override
    public byte getProductID() { return getParameters().getFPIdent().productID; }

    @Override
    public void setProductID(byte productID) {
        // IDs that ModelType does not map to AS3X_V1 are dropped without error, and the old ID
        // stays.
        if (ModelType.getTypeFromID(productID) == ModelType.AS3X_V1) {
            getParameters().getFPIdent().productID = productID;
        }
    }

    @Override
    public String getSerialText() {
        return getParameters().fpSecurity.serialText;
    }

    @Override
    public void processModelSpecificJson(JsonObject jsonObject) {
        // A missing key keeps the current count; Gson's getAsInt throws if the value is not a
        // number.
        JsonElement transmitterElement = jsonObject.get("transmitterChannels");
        if (transmitterElement != null) {
            int txChannels = transmitterElement.getAsInt();
            transmitterChannels = txChannels;
        }

        jsonObject.get("receiverChannels");
    }

    @Override
    public ArrayList<WINGTYPE> getSupportedWingTypes() {
        // Every WINGTYPE except ACRO_ELEVON_B, which has no layout case of its own in setWingType.
        ArrayList<WINGTYPE> wingTypes = new ArrayList<>(Arrays.asList(WINGTYPE.values()));
        wingTypes.remove(WINGTYPE.ACRO_ELEVON_B);

        return wingTypes;
    }

    @Override
    public ArrayList<TAILTYPE> getSupportedTailTypes() {
        // Non-elevon tails only; the elevon tail types are listed separately by
        // getSupportedElevonTailTypes.
        ArrayList<TAILTYPE> tailTypes = new ArrayList<>();
        tailTypes.add(TAILTYPE.ACRO_NORMAL);
        tailTypes.add(TAILTYPE.ACRO_DUAL_ELE);
        tailTypes.add(TAILTYPE.ACRO_DUAL_RUD);
        tailTypes.add(TAILTYPE.ACRO_DUAL_RUD_ELE);
        tailTypes.add(TAILTYPE.ACRO_V_TAIL_A);

        return tailTypes;
    }

    @Override
    public ArrayList<TAILTYPE> getSupportedElevonTailTypes() {
        ArrayList<TAILTYPE> tailTypes = new ArrayList<>();
        tailTypes.add(TAILTYPE.ACRO_ELEVON_NORUDDER);
        tailTypes.add(TAILTYPE.ACRO_ELEVON_RUDDER);
        tailTypes.add(TAILTYPE.ACRO_ELEVON_DUALRUDDER);

        return tailTypes;
    }

    @Override
    public boolean isWingtypeAvailable() {
        return true;
    }

    @Override
    public String getSubText() {
        // Returns null for a product ID with no name in receiverNameMap.
        return receiverNameMap.get(getProductID());
    }

    @Override
    public void updateFromParameters() {
        // Only the wing and tail types are derived here; all other members read the parameters
        // directly on each call.
        updateWingTailTypeFromParameters();
    }

    private void resetPortAssignments() {
        // Writes a fixed default code into ports 0 to 9 regardless of product, so the servo table
        // must have at least ten entries. None of these values has bit 0x80 set, so after a reset
        // no port counts as a layout port until an attach call flags it.
        getParameters().getFPRegs().servo.outputSurface2servo[0] = 0;
        getParameters().getFPRegs().servo.outputSurface2servo[1] = 16;
        getParameters().getFPRegs().servo.outputSurface2servo[2] = 17;
        getParameters().getFPRegs().servo.outputSurface2servo[3] = 18;
        getParameters().getFPRegs().servo.outputSurface2servo[4] = 1;
        getParameters().getFPRegs().servo.outputSurface2servo[5] = 2;
        getParameters().getFPRegs().servo.outputSurface2servo[6] = 3;
        getParameters().getFPRegs().servo.outputSurface2servo[7] = 4;
        getParameters().getFPRegs().servo.outputSurface2servo[8] = 5;
        getParameters().getFPRegs().servo.outputSurface2servo[9] = 6;

        unassignedPorts.clear();

        // Every physical output starts free, port 0 included; setWingType removes port 0 right
        // after.
        for (int port = 0; port < getNumOutputs(); ++port) {
            unassignedPorts.add(port);
        }
    }

    private void resetSurfaces() {

        // Returns every surface to unlinked, with travel 100 in both directions, zero subtrim and
        // a new zero balance curve. Zeroing subTrimH also clears bit 0x80, so every surface
        // direction goes back to normal.
        for (int chX = 0; chX < AS3X_V1_Parameters.NUM_SURFACE_CHANNELS; ++chX) {
            getParameters().getFPRegs().surface[chX].associatedAxis = AS3X_V1_Parameters.CP_NOTASSIGNED;
            getParameters().getFPRegs().surface[chX].associatedMix = AS3X_V1_Parameters.CP_ASSOCIATED_MIX_NONE;
            getParameters().getFPRegs().surface[chX].negTravel = 100;
            getParameters().getFPRegs().surface[chX].posTravel = 100;
            getParameters().getFPRegs().surface[chX].subTrimH = 0;
            getParameters().getFPRegs().surface[chX].subTrimL = 0;
            getParameters().getFPRegs().surface[chX].balance_Y = new byte[7];
        }
    }

    private void attachSurfaceToPort(int port, int slot) {
        // Flags the surface code with 0x80 so updateWingTailTypeFromParameters treats the port as
        // part of the layout. The cast to Integer makes remove drop the port value; remove(int)
        // would drop the entry at that position instead.
        getParameters().getFPRegs().servo.outputSurface2servo[port] = (byte) (AS3X_V1_Parameters.SURFACES[slot] | 0x80);
        unassignedPorts.remove((Integer) port);
    }


    private void attachSlotToPort(int port, int slot) {
        // Same as attachSurfaceToPort, but stores the raw slot number, as setWingType does for
        // flap slots 2 and 3.
        getParameters().getFPRegs().servo.outputSurface2servo[port] = (byte) (slot | 0x80);
        unassignedPorts.remove((Integer) port);
    }


    private void setSurfaceAxis(int slot, int axis) {
        getParameters().getFPRegs().surface[slot].associatedAxis = (byte) axis;
    }

    @Override
    public void setWingTailType(WINGTYPE newWingType, TAILTYPE newTailType) {
        // Both fields are set before setWingType runs, because setTailType reads tailType during
        // the rebuild. The rebuild discards all existing surface links, travel, subtrim, direction
        // and port assignments.
        this.wingType = newWingType;
        this.tailType = newTailType;
        setWingType();
    }

    @Override
    public WINGTYPE getWingType() {
        return wingType;
    }

    @Override
    public TAILTYPE getTailType() {
        return tailType;
    }

    /**
     * Populate Wingtype and TailType Enums from Parameters
     */
    @Override
    public void updateWingTailTypeFromParameters() {
        // collect the slot values of all wing-type port assignments
        ArrayList<Byte> assignedPorts = new ArrayList<Byte>();
        // An entry is kept only when it is not -1, has bit 0x80 set and has a non-zero low part;
        // -1 is tested first because 0xFF also has bit 0x80 set. For example, 0x83 is kept as 3,
        // while 0x03 and 0x80 are skipped. The mask (byte) 0xFFFFFF80 sign-extends, so the test
        // equals (byte) 0x80 only for negative bytes.
        for (byte aPort : getParameters().getFPRegs().servo.outputSurface2servo) {
            if ((aPort == -1) || ((aPort & (byte) 0xFFFFFF80) != (byte) 0x80) || (aPort & 0x7F) == 0) {
                continue;
            }
            assignedPorts.add((byte) (aPort & 0x7F));
        }

        // create ArrayList of surfaces that are in use. place their associatedAxis in an Array List
        ArrayList<Integer> assignedSurfaces = new ArrayList<Integer>();
        // For each surface with an axis, records the axis and removes one entry equal to its
        // surface code from the list. What remains in assignedPorts is the flagged slots not
        // claimed by an assigned surface, and these are counted as flaps below.
        for (int surf = 0; surf < AS3X_V1_Parameters.SURFACES.length; ++surf) {
            // get the axis of this surface
            int associatedAxis = getParameters().getFPRegs().surface[surf].associatedAxis;

            if (associatedAxis != AS3X_V1_Parameters.CP_NOTASSIGNED) {
                // yes, an enabled surface - put it in the output also
                assignedSurfaces.add(associatedAxis);
                //now remove it from our ports list
                int surface = AS3X_V1_Parameters.SURFACES[surf];
                assignedPorts.remove((Byte) ((byte) surface));
            }
        }

        // Four-aileron is tested before dual-aileron because its codes include both dual-aileron
        // codes. Flaperon and elevon match on any single code, while the others need all of
        // theirs; an unmatched set falls back to ACRO_STANDARD.
        List<Integer> normalWing = Arrays.asList(AS3X_V1_Parameters.CP_R_CENTER);
        List<Integer> dualAileron = Arrays.asList(AS3X_V1_Parameters.CP_R_RIGHT_1, AS3X_V1_Parameters.CP_R_LEFT_1);
        List<Integer> quadAileron = Arrays.asList(AS3X_V1_Parameters.CP_R_RIGHT_1, AS3X_V1_Parameters.CP_R_RIGHT_2, AS3X_V1_Parameters.CP_R_LEFT_1, AS3X_V1_Parameters.CP_R_LEFT_2);
        List<Integer> flaperon = Arrays.asList(AS3X_V1_Parameters.CP_FLAPPERON_POS_RIGHT, AS3X_V1_Parameters.CP_FLAPPERON_NEG_LEFT, AS3X_V1_Parameters.CP_FLAPPERON_NEG_RIGHT, AS3X_V1_Parameters.CP_FLAPPERON_POS_LEFT);
        List<Integer> elevon = Arrays.asList(AS3X_V1_Parameters.CP_RNP_RIGHT, AS3X_V1_Parameters.CP_RP_LEFT, AS3X_V1_Parameters.CP_RP_RIGHT, AS3X_V1_Parameters.CP_RNP_LEFT);

        // can use assigned * surfaces, port makes no real difference
        if (assignedSurfaces.containsAll(normalWing)) {
            wingType = WINGTYPE.ACRO_STANDARD;
        } else if (assignedSurfaces.containsAll(quadAileron)) {
            wingType = WINGTYPE.ACRO_FOUR_AIL;
        } else if (assignedSurfaces.containsAll(dualAileron)) {
            wingType = WINGTYPE.ACRO_DUAL_AIL;
        } else if (!Collections.disjoint(assignedSurfaces, flaperon)) {
            wingType = WINGTYPE.ACRO_FLAPERON;
        } else if (!Collections.disjoint(assignedSurfaces, elevon)) {
            wingType = WINGTYPE.ACRO_ELEVON;
        } else {
            wingType = WINGTYPE.ACRO_STANDARD;
        }

        // Leftover layout ports count as flaps, capped at two, and only the first two in port
        // order are kept as flap slots.
        numberOfFlaps = assignedPorts.size();
        flapsSlots = new ArrayList<Byte>();
        if (numberOfFlaps >= 2) {
            numberOfFlaps = 2;
            int slotAssignment = assignedPorts.get(0);
            flapsSlots.add((byte) (slotAssignment & 0x7F));
            slotAssignment = assignedPorts.get(1);
            flapsSlots.add((byte) (slotAssignment & 0x7F));

        } else if (numberOfFlaps == 1) {
            int slotAssignment = assignedPorts.get(0);
            flapsSlots.add((byte) (slotAssignment & 0x7F));
        }

        // Only standard and dual-aileron wings are refined by flap count, giving the 1_AIL and
        // 2_AIL flap types that setWingType builds; other wing types keep their type whatever
        // flaps remain.
        if (this.wingType == WINGTYPE.ACRO_STANDARD) {
            switch (numberOfFlaps) {
                case 1:
                    wingType = WINGTYPE.ACRO_1_AIL_1_FLAP;
                    break;
                case 2:
                    wingType = WINGTYPE.ACRO_1_AIL_2_FLAP;
                    break;
            }
        } else if (this.wingType == WINGTYPE.ACRO_DUAL_AIL) {
            switch (numberOfFlaps) {
                case 1:
                    wingType = WINGTYPE.ACRO_2_AIL_1_FLAP;
                    break;
                case 2:
                    wingType = WINGTYPE.ACRO_2_AIL_2_FLAP;
                    break;
            }
        }

        // normalTail is tested first, so a set holding center yaw and center pitch reads as
        // ACRO_NORMAL even when other tail codes are present. V-tail matches on any one of its
        // codes.
        List<Integer> normalTail = Arrays.asList(AS3X_V1_Parameters.CP_Y_CENTER, AS3X_V1_Parameters.CP_P_CENTER);
        List<Integer> dualElev = Arrays.asList(AS3X_V1_Parameters.CP_Y_CENTER, AS3X_V1_Parameters.CP_P_RIGHT, AS3X_V1_Parameters.CP_P_LEFT);
        List<Integer> dualRudd = Arrays.asList(AS3X_V1_Parameters.CP_Y_RIGHT, AS3X_V1_Parameters.CP_Y_LEFT, AS3X_V1_Parameters.CP_P_CENTER);
        List<Integer> dualRuddElev = Arrays.asList(AS3X_V1_Parameters.CP_Y_RIGHT, AS3X_V1_Parameters.CP_Y_LEFT, AS3X_V1_Parameters.CP_P_RIGHT, AS3X_V1_Parameters.CP_P_LEFT);
        List<Integer> vTail = Arrays.asList(AS3X_V1_Parameters.CP_YNP_RIGHT, AS3X_V1_Parameters.CP_YP_LEFT, AS3X_V1_Parameters.CP_YP_RIGHT, AS3X_V1_Parameters.CP_YNP_LEFT);
        List<Integer> elvnRudd = Arrays.asList(AS3X_V1_Parameters.CP_Y_CENTER);
        List<Integer> elvnDualRudd = Arrays.asList(AS3X_V1_Parameters.CP_Y_RIGHT, AS3X_V1_Parameters.CP_Y_LEFT);

        // Elevon wings only get elevon tail types, the same split getSupportedTailTypes and
        // getSupportedElevonTailTypes make.
        if (wingType == WINGTYPE.ACRO_ELEVON) {
            if (assignedSurfaces.containsAll(elvnRudd)) {
                tailType = TAILTYPE.ACRO_ELEVON_RUDDER;
            } else if (assignedSurfaces.containsAll(elvnDualRudd)) {
                tailType = TAILTYPE.ACRO_ELEVON_DUALRUDDER;
            } else {
                tailType = TAILTYPE.ACRO_ELEVON_NORUDDER;
            }
        } else {
            if (assignedSurfaces.containsAll(normalTail)) {
                tailType = TAILTYPE.ACRO_NORMAL;
            } else if (assignedSurfaces.containsAll(dualElev)) {
                tailType = TAILTYPE.ACRO_DUAL_ELE;
            } else if (assignedSurfaces.containsAll(dualRudd)) {
                tailType = TAILTYPE.ACRO_DUAL_RUD;
            } else if (assignedSurfaces.containsAll(dualRuddElev)) {
                tailType = TAILTYPE.ACRO_DUAL_RUD_ELE;
            } else if (!Collections.disjoint(assignedSurfaces, vTail)) {
                tailType = TAILTYPE.ACRO_V_TAIL_A;
            } else {
                tailType = TAILTYPE.ACRO_NORMAL;
            }
        }
    }

    /**
     * Continues the layout setWingType began: tail surfaces take the next surface indexes from
     * currentSurface, ports 2 and 3 are fixed, and any further surface takes the lowest port still
     * in unassignedPorts. For example, a dual-aileron wing on an AR9350 leaves ports 2, 3, 5, 6, 7
     * and 8 free, so ACRO_DUAL_RUD puts its left rudder on port 5.
     */
    private void setTailType() {
        switch (tailType) {
            case ACRO_V_TAIL_A:
                attachSurfaceToPort(2, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_YNP_RIGHT);
                currentSurface++;
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_YP_LEFT);
                currentSurface++;
                break;
            case ACRO_ELEVON_NORUDDER:
                // do nothing
                break;
            case ACRO_DUAL_RUD:
                attachSurfaceToPort(2, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_P_CENTER);
                currentSurface++;
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_RIGHT);
                currentSurface++;
                attachSurfaceToPort(unassignedPorts.get(0), currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_LEFT);
                currentSurface++;
                break;
            case ACRO_DUAL_ELE:
                attachSurfaceToPort(2, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_P_RIGHT);
                currentSurface++;
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_CENTER);
                currentSurface++;
                attachSurfaceToPort(unassignedPorts.get(0), currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_P_LEFT);
                currentSurface++;
                break;
            case ACRO_DUAL_RUD_ELE:
                attachSurfaceToPort(2, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_P_RIGHT);
                currentSurface++;
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_RIGHT);
                currentSurface++;
                attachSurfaceToPort(unassignedPorts.get(0), currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_P_LEFT);
                currentSurface++;
                // This get(0) sees the list after the previous attach removed its port, so the two
                // extra surfaces land on different ports, such as 5 and then 6.
                attachSurfaceToPort(unassignedPorts.get(0), currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_LEFT);
                currentSurface++;
                break;
            // The elevon wing layout already uses port 2, so the elevon tails start at port 3.
            case ACRO_ELEVON_RUDDER:
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_CENTER);
                currentSurface++;
                break;
            case ACRO_ELEVON_DUALRUDDER:
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_RIGHT);
                currentSurface++;
                attachSurfaceToPort(unassignedPorts.get(0), currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_LEFT);
                currentSurface++;
                break;
            // Any other tail type, ACRO_NORMAL included, gets center pitch on port 2 and center
            // yaw on port 3.
            default:
                attachSurfaceToPort(2, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_P_CENTER);
                currentSurface++;
                attachSurfaceToPort(3, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_Y_CENTER);
                currentSurface++;
        }
    }


    private void setWingType() {
        int port = 0;

        // The resets run first so the layout starts from the default port map and blank surfaces;
        // everything below only adds to that.
        resetPortAssignments();
        resetSurfaces();
        flapsSlots = new ArrayList<Byte>();

        port = 0;
        // Port 0 leaves the free list before any surface is placed, so no tail surface picked from
        // unassignedPorts lands on it.
        getParameters().getFPRegs().servo.outputSurface2servo[port] = 0;
        unassignedPorts.remove((Integer) port);
        currentSurface = 0;
        // Each case places its wing surfaces from surface index 0, adds flap outputs as flagged
        // slot numbers rather than surfaces, and sets numberOfFlaps to match. ACRO_FLAPERON counts
        // one flap without a flap slot.
        switch (wingType) {
            case ACRO_ELEVON:
                attachSurfaceToPort(1, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_RNP_RIGHT);
                currentSurface++;
                attachSurfaceToPort(2, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_RP_LEFT);
                currentSurface++;
                numberOfFlaps = 0;
                break;
            case ACRO_FOUR_AIL:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_RIGHT_1);
                currentSurface++;
                port = 4;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_LEFT_1);
                currentSurface++;
                port = 5;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_RIGHT_2);
                currentSurface++;
                port = 6;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_LEFT_2);
                currentSurface++;
                numberOfFlaps = 0;
                break;
            case ACRO_2_AIL_1_FLAP:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_RIGHT_1);
                currentSurface++;
                port = 4;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_LEFT_1);
                currentSurface++;
                port = 5;
                // Flap outputs are slot numbers, not surfaces, so they use no surface index and
                // currentSurface is not advanced.
                attachSlotToPort(port, 2);
                flapsSlots.add((byte) 2);
                numberOfFlaps = 1;
                break;
            case ACRO_2_AIL_2_FLAP:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_RIGHT_1);
                currentSurface++;
                port = 4;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_LEFT_1);
                currentSurface++;
                port = 5;
                attachSlotToPort(port, 2);
                flapsSlots.add((byte) 2);
                port = 6;
                attachSlotToPort(port, 3);
                flapsSlots.add((byte) 3);
                numberOfFlaps = 2;
                break;
            case ACRO_DUAL_AIL:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_RIGHT_1);
                currentSurface++;
                port = 4;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_LEFT_1);
                currentSurface++;
                numberOfFlaps = 0;
                break;
            case ACRO_FLAPERON:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_FLAPPERON_POS_RIGHT);
                currentSurface++;
                port = 4;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_FLAPPERON_NEG_LEFT);
                currentSurface++;
                numberOfFlaps = 1;
                break;
            case ACRO_1_AIL_1_FLAP:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_CENTER);
                currentSurface++;
                port = 4;
                attachSlotToPort(port, 2);
                flapsSlots.add((byte) 2);
                numberOfFlaps = 1;
                break;
            case ACRO_1_AIL_2_FLAP:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_CENTER);
                currentSurface++;
                port = 4;
                attachSlotToPort(port, 2);
                flapsSlots.add((byte) 2);
                port = 5;
                attachSlotToPort(port, 3);
                flapsSlots.add((byte) 3);
                numberOfFlaps = 2;
                break;
            // Covers ACRO_STANDARD and any type without its own case, such as ACRO_ELEVON_B: one
            // center roll surface on port 1.
            default:
                port = 1;
                attachSurfaceToPort(port, currentSurface);
                setSurfaceAxis(currentSurface, AS3X_V1_Parameters.CP_R_CENTER);
                currentSurface++;
                numberOfFlaps = 0;
        }
        // Runs last because it needs currentSurface and unassignedPorts exactly as the wing layout
        // left them.
        setTailType();
    }

    // Surface Settings getters/setters
    public void setSurfaceSubtrim(int subtrim, int surface) {
        // Stored as an 11-bit two's-complement value scaled by -3, with bits 8 to 10 in the low
        // three bits of subTrimH and the low byte in subTrimL. For example, subtrim 10 gives -30,
        // stored as 7 in subTrimH and 0xE2 in subTrimL. Only -341 to 341 fit; larger magnitudes
        // lose their high bits.
        int usSubtrim = subtrim * -3;
        // Keeps only bit 0x80, the direction flag from setSurfaceDirection, and clears the old
        // subtrim bits.
        getParameters().getFPRegs().surface[surface].subTrimH &= 0x80;
        getParameters().getFPRegs().surface[surface].subTrimH |= (usSubtrim >> 8) & 0x07;
        getParameters().getFPRegs().surface[surface].subTrimL = (byte) (usSubtrim & 0xFF);
    }

    public int getSurfaceSubtrim(int surface) {
        int usSubtrim;
        usSubtrim = (getParameters().getFPRegs().surface[surface].subTrimL) & 0xFF;
        // Bit 2 of subTrimH is the sign bit of the 11-bit value; when it is set, the upper bits
        // are filled with ones. Tracing 7 and 0xE2: 0xE2 | 0x700 | 0xFFFFF800 is -30, and -30 / -3
        // gives back 10.
        if ((getParameters().getFPRegs().surface[surface].subTrimH & 0x4) == 4) {
            usSubtrim |= (((getParameters().getFPRegs().surface[surface].subTrimH & 0x07) << 8) | 0xFFFFF800);
        } else {
            usSubtrim |= ((getParameters().getFPRegs().surface[surface].subTrimH & 0x07) << 8);
        }
        // Integer division truncates toward zero, which is exact for values written by
        // setSurfaceSubtrim, since they are multiples of 3.
        return usSubtrim / -3;
    }

    public void setSurfaceTravel(int[] travel, int surface) {
        // Index 0 is the negative travel and 1 the positive. The byte cast keeps only the low 8
        // bits, which getSurfaceTravel reads back unsigned, so 0 to 255 round-trips.
        getParameters().getFPRegs().surface[surface].negTravel = (byte) travel[0];
        getParameters().getFPRegs().surface[surface].posTravel = (byte) travel[1];
    }


    public int[] getSurfaceTravel(int surface) {
        int[] travel = new int[2];
        travel[0] = getParameters().getFPRegs().surface[surface].negTravel & 0xFF;
        travel[1] = getParameters().getFPRegs().surface[surface].posTravel & 0xFF;
        return travel;
    }

    public void setSurfaceDirection(boolean reverse, int surface) {
        if (reverse) {
            // subTrimH also holds the subtrim's high bits, so only bit 0x80 is touched here.
            getParameters().getFPRegs().surface[surface].subTrimH |= 0x80;
        } else {
            getParameters().getFPRegs().surface[surface].subTrimH &= ~0x80;
        }
    }

    public boolean getSurfaceDirection(int surface) {
        return ((getParameters().getFPRegs().surface[surface].subTrimH & 0x80) == 0x80);
    }

    public void reverseSurfaceAxis(boolean reverse, int surface) {
        // Reversal swaps the axis for its paired code in axisReversalMap, and only when the
        // requested state differs from isAxisReversed; asking for the current state changes
        // nothing. Whenever a swap happens, the current axis needs an entry in that map, since
        // byteValue is called on the result.
        int currentAxis = getParameters().getFPRegs().surface[surface].associatedAxis;
        boolean alreadyReversed = isAxisReversed(surface);

        if (alreadyReversed && reverse) {
            // just leave it alone
        } else if (alreadyReversed && !reverse) {
            getParameters().getFPRegs().surface[surface].associatedAxis = AS3X_V1_Parameters.axisReversalMap.get(currentAxis).byteValue();
        } else if (!alreadyReversed && reverse) {
            getParameters().getFPRegs().surface[surface].associatedAxis = AS3X_V1_Parameters.axisReversalMap.get(currentAxis).byteValue();
        } else if (!alreadyReversed && !reverse) {
            // don't do anything.
        }
    }

    public boolean isAxisReversed(int surface) {
        boolean result;

        // These six codes count as reversed; reverseSurfaceAxis uses this set to decide whether a
        // swap is needed.
        switch (getParameters().getFPRegs().surface[surface].associatedAxis) {
            case AS3X_V1_Parameters.CP_RP_RIGHT:
            case AS3X_V1_Parameters.CP_RNP_LEFT:
            case AS3X_V1_Parameters.CP_FLAPPERON_POS_LEFT:
            case AS3X_V1_Parameters.CP_FLAPPERON_NEG_RIGHT:
            case AS3X_V1_Parameters.CP_YP_RIGHT:
            case AS3X_V1_Parameters.CP_YNP_LEFT: {
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        return result;
    }

    public void setSurfacePortAssignment(int port, Integer surface) {
        // A null surface just empties the port. Otherwise the surface's earlier port, if any, is
        // emptied first so the surface sits on one port at a time, then the port gets the code
        // flagged with 0x80.
        if (surface != null) {
            // clear previous outputPort assignment
            Integer prevPort = getSurfacePortAssignment(surface);
            if (prevPort != null) {
                getParameters().getFPRegs().servo.outputSurface2servo[prevPort] = -1;
            }
            getParameters().getFPRegs().servo.outputSurface2servo[port] = (byte) (AS3X_V1_Parameters.SURFACES[surface] | 0x80);
        } else {
            getParameters().getFPRegs().servo.outputSurface2servo[port] = -1;
        }
    }

    /**
     * Searches only ports below getNumOutputs and masks off 0x80, so layout ports and mix-output
     * ports both match. Returns the first match, or null.
     */
    public Integer getSurfacePortAssignment(int surface) {
        Integer result = null;
        // SURFACES turns the surface index into the code stored in port entries.
        int chosenSurface = AS3X_V1_Parameters.SURFACES[surface];

        for (int i = 0; i < getNumOutputs(); ++i) {
            int surfaceID = getParameters().getFPRegs().servo.outputSurface2servo[i] & 0x7F;
            if (surfaceID == chosenSurface) {
                result = i;
                break;
            }
        }
        return result;
    }

    public void setSlotPortAssignment(int port, Byte slot, boolean isWingType) {
        // isWingType decides whether the slot is stored with the 0x80 flag. The earlier port is
        // found with the unflagged search, which matches either kind.
        if (slot != null) {
            // clear previous outputPort assignment
            Integer prevPort = getSlotPortAssignment(slot);
            if (prevPort != null) {
                getParameters().getFPRegs().servo.outputSurface2servo[prevPort] = -1;
            }

            if (isWingType) {
                getParameters().getFPRegs().servo.outputSurface2servo[port] = (byte) (slot | 0x80);
            } else {
                getParameters().getFPRegs().servo.outputSurface2servo[port] = slot.byteValue();
            }
        } else {
            getParameters().getFPRegs().servo.outputSurface2servo[port] = -1;
        }
    }

    /**
     * Defaults to the search that ignores the 0x80 flag.
     */
    public Integer getSlotPortAssignment(int slot) {
        return getSlotPortAssignment(slot, false);
    }

    public Integer getSlotPortAssignment(int slot, boolean isWingType) {
        Integer result = null;
        for (int i = 0; i < getNumOutputs(); ++i) {
            int slotValue = getParameters().getFPRegs().servo.outputSurface2servo[i];
            // In wing-type mode, an unflagged first match gives null even if a later port holds
            // the slot flagged. For example, ports 4 = 0x02 and 5 = 0x82 give null for slot 2.
            if ((slotValue & 0x7F) == slot) {
                // the first port carrying this slot decides the result
                if (isWingType) {
                    if ((slotValue & 0x80) == 0x80) {
                        result = i;
                    }
                    break;
                } else {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isPortWingType(Integer port) {
        if (port == null) {
            return false;
        }
        // A null port counts as not a layout port; otherwise bit 0x80 of its entry decides.
        return (getParameters().getFPRegs().servo.outputSurface2servo[port] & 0x80) == 0x80;
    }

    public ArrayList<Integer> getAssignedPorts() {
        ArrayList<Integer> assignedPorts = new ArrayList<>();
        // Scans all NUM_SERVO_CHANNELS entries, not just getNumOutputs, and lists every port whose
        // entry is not -1, including mix outputs and default codes.
        for (int port = 0; port < AS3X_V1_Parameters.NUM_SERVO_CHANNELS; ++port) {
            if (getParameters().getFPRegs().servo.outputSurface2servo[port] != -1) {
                assignedPorts.add(port);
            }
        }

        return assignedPorts;
    }

    public void setPortFailsafePreset(int port, boolean preset) {
        // The three failsafe bytes form a 24-bit little-endian mask with one bit per port; for
        // example, port 9 is bit 1 of failsafe[1]. The whole mask is rebuilt, changed and written
        // back, so the other ports' bits survive.
        int failSafeBytes = 0;
        failSafeBytes |= ((getParameters().getFPRegs().servo.failsafe[2] & 0xFF) << 16);
        failSafeBytes |= ((getParameters().getFPRegs().servo.failsafe[1] & 0xFF) << 8);
        failSafeBytes |= (getParameters().getFPRegs().servo.failsafe[0] & 0xFF);

        if (preset) {
            failSafeBytes |= (1 << port);
        } else {
            failSafeBytes &= ~(1 << port);
        }

        getParameters().getFPRegs().servo.failsafe[0] = (byte) (failSafeBytes & 0xFF);
        getParameters().getFPRegs().servo.failsafe[1] = (byte) ((failSafeBytes >> 8) & 0xFF);
        getParameters().getFPRegs().servo.failsafe[2] = (byte) ((failSafeBytes >> 16) & 0xFF);
    }

    public boolean isPortFailsafePreset(int port) {
        // Reads the same 24-bit mask as setPortFailsafePreset, so ports past 23 have no bit in it.
        int failSafeBytes = 0;
        failSafeBytes |= ((getParameters().getFPRegs().servo.failsafe[2] & 0xFF) << 16);
        failSafeBytes |= ((getParameters().getFPRegs().servo.failsafe[1] & 0xFF) << 8);
        failSafeBytes |= (getParameters().getFPRegs().servo.failsafe[0] & 0xFF);

        return ((1 << port) & (failSafeBytes)) == (1 << port);
    }


    @Override
    public void setPositiveExpo(int axis, int flightMode, int expo) {

        // Clamped to -100..100 before the byte cast, so the stored value never wraps; negative
        // expo is allowed.
        if (expo > 100) {
            expo = 100;
        } else if (expo < -100) {
            expo = -100;
        }

        getParameters().getFPRegs().axis[axis].expoPos[flightMode] = (byte) expo;
    }

    @Override
    public void setNegativeExpo(int axis, int flightMode, int expo) {

        if (expo > 100) {
            expo = 100;
        } else if (expo < -100) {
            expo = -100;
        }

        getParameters().getFPRegs().axis[axis].expoNeg[flightMode] = (byte) expo;
    }

    @Override
    public int getPositiveExpo(int axis, int flightMode) {
        return getParameters().getFPRegs().axis[axis].expoPos[flightMode];
    }

    @Override
    public int getNegativeExpo(int axis, int flightMode) {
        return getParameters().getFPRegs().axis[axis].expoNeg[flightMode];
    }

    @Override
    public void setPositiveDualRate(int axis, int flightMode, int dualrate) {
        // Rates are clamped to 0..125, which fits a signed byte, so the getters read back the same
        // value.
        if (dualrate > 125) {
            dualrate = 125;
        } else if (dualrate < 0) {
            dualrate = 0;
        }

        getParameters().getFPRegs().axis[axis].dualRatePos[flightMode] = (byte) dualrate;
    }

    @Override
    public void setNegativeDualRate(int axis, int flightMode, int dualrate) {
        if (dualrate > 125) {
            dualrate = 125;
        } else if (dualrate < 0) {
            dualrate = 0;
        }

        getParameters().getFPRegs().axis[axis].dualRateNeg[flightMode] = (byte) dualrate;
    }

    @Override
    public int getPositiveDualRate(int axis, int flightMode) {
        return getParameters().getFPRegs().axis[axis].dualRatePos[flightMode];
    }

    @Override
    public int getNegativeDualRate(int axis, int flightMode) {
        return getParameters().getFPRegs().axis[axis].dualRateNeg[flightMode];
    }

    @Override
    public ArrayList getSwitchList() {
        // There is no switch list: isGraphableSwitchable is false and getGraphableSwitch returns
        // null, so graph positions here are the flight modes only.
        return null;
    }

    @Override
    public void setGraphableSwitch(GraphableInterface.GraphableType type, Object source) {
    }

    @Override
    public int getGraphableCount(GraphableInterface.GraphableType type) {
        // Every graph type shows numAxis items except DIFFERENTIAL, which has only the axis 0
        // register that setDifferential writes.
        int count = numAxis;

        switch (type) {
            case DIFFERENTIAL: {
                count = 1;
                break;
            }
        }
        return count;
    }

    @Override
    public int getPositionsCount(Object source) {
        // Positions are the flight modes: 3, as set by the constructors.
        return numFlightModes;
    }

    @Override
    public String getPositionName(int position, Object source) {
        // Names come from the flight-mode name maps in Parameters, keyed by position.
        return Parameters.fmNameMap.get(position);
    }

    @Override
    public String getShortPositionName(int position, Object source) {
        return Parameters.fmShortNameMap.get(position);
    }

    @Override
    public boolean isGraphableSwitchable(GraphableInterface.GraphableType type) {
        return false;
    }

    @Override
    public Object getGraphableSwitch(GraphableInterface.GraphableType type) {
        return null;
    }

    @Override
    public String getGraphableName(int position) {
        // Axis names are keyed by axis index.
        return AS3X_V1_Parameters.axisNameMap.get(position);
    }

    @Override
    public String getCopyToPositionString(Object source) {
        return AS3XManager.context.getResources().getText(R.string.copy_to_fm).toString();
    }

    @Override
    public String getCopyToAdjustableString() {
        return AS3XManager.context.getResources().getText(R.string.copy_to_axis).toString();
    }

    @Override
    public void setGain(int axis, int flightMode, int value) {
        // The low 7 bits hold the gain and bit 0x80 the absolute flag. The mask keeps the flag
        // while the value replaces the rest, so values above 127 wrap (130 stores 2). The table is
        // indexed [flightMode][axis], the reverse of the axis registers.
        getParameters().getFPRegs().legacy.rateGain[flightMode][axis] &= ((byte) 0x80);
        getParameters().getFPRegs().legacy.rateGain[flightMode][axis] |= ((byte) (value & 0x7F));
    }

    @Override
    public void setHeadingGain(int axis, int flightMode, int value) {
        // Same packing as the rate gain, in a separate table.
        getParameters().getFPRegs().legacy.headingGain[flightMode][axis] &= ((byte) 0x80);
        getParameters().getFPRegs().legacy.headingGain[flightMode][axis] |= ((byte) (value & 0x7F));
    }

    /**
     * stickGain holds 100 minus the priority, so priority 30 stores 70 and getPriority gives 100 -
     * 70 = 30. Results outside the signed byte range wrap.
     */
    @Override
    public void setPriority(int axis, int flightMode, int value) {
        // priority is stored inverted as stick gain
        getParameters().getFPRegs().axis[axis].stickGain[flightMode] = (byte) (-(value - 100));
    }

    @Override
    public int getGain(int axis, int flightMode) {
        // Masking drops the absolute flag, so the gain reads as 0..127.
        return (getParameters().getFPRegs().legacy.rateGain[flightMode][axis] & 0x7F);
    }

    @Override
    public int getHeadingGain(int axis, int flightMode) {
        return (getParameters().getFPRegs().legacy.headingGain[flightMode][axis] & 0x7F);
    }

    @Override
    public int getPriority(int axis, int flightMode) {
        return (100 - getParameters().getFPRegs().axis[axis].stickGain[flightMode]);
    }

    @Override
    public boolean isGainAbsolute(int axis, int flightMode) {
        // Bit 0x80 alone decides; the gain value in the low bits does not matter.
        return ((getParameters().getFPRegs().legacy.rateGain[flightMode][axis] & 0x80) == (0x80));
    }

    @Override
    public boolean isHeadingGainAbsolute(int axis, int flightMode) {
        return ((getParameters().getFPRegs().legacy.headingGain[flightMode][axis] & 0x80) == (0x80));
    }

    @Override
    public void setGainAbsolute(int axis, int flightMode, boolean absolute) {
        if (absolute) {
            // Touches only bit 0x80, leaving the gain value as it was.
            getParameters().getFPRegs().legacy.rateGain[flightMode][axis] |= 0x80;
        } else {
            getParameters().getFPRegs().legacy.rateGain[flightMode][axis] &= 0x7F;
        }
    }

    @Override
    public void setHeadingGainAbsolute(int axis, int flightMode, boolean absolute) {
        if (absolute) {
            getParameters().getFPRegs().legacy.headingGain[flightMode][axis] |= 0x80;
        } else {
            getParameters().getFPRegs().legacy.headingGain[flightMode][axis] &= 0x7F;
        }
    }

    public void setFlightModeChannel(int switchCh) {
        getParameters().getFPRegs().system.flightModeSwitch = (byte) switchCh;
    }

    public int getFlightModeChannel() {
        return getParameters().getFPRegs().system.flightModeSwitch;
    }

    /**
     * Decodes the pair setModelOrientation writes: in this mapping, axis2aircraft 36 covers TOP
     * and BOTTOM and 24 covers LEFT and RIGHT, with axisDirection choosing the side and flip. Any
     * other pair leaves the default, TOP and not flipped.
     */
    public ModelOrientation getModelOrientation() {

        ModelOrientation modelOrientation = new ModelOrientation();

        if (getParameters().getFPRegs().system.axis2aircraft == 36) {
            if (getParameters().getFPRegs().system.axisDirection == 7) {
                modelOrientation.side = SIDES.TOP;
                modelOrientation.flipped = false;
            } else if (getParameters().getFPRegs().system.axisDirection == 4) {
                modelOrientation.side = SIDES.TOP;
                modelOrientation.flipped = true;
            } else if (getParameters().getFPRegs().system.axisDirection == 1) {
                modelOrientation.side = SIDES.BOTTOM;
                modelOrientation.flipped = false;
            } else if (getParameters().getFPRegs().system.axisDirection == 2) {
                modelOrientation.side = SIDES.BOTTOM;
                modelOrientation.flipped = true;
            }
        } else if (getParameters().getFPRegs().system.axis2aircraft == 24) {
            if (getParameters().getFPRegs().system.axisDirection == 5) {
                modelOrientation.side = SIDES.LEFT;
                modelOrientation.flipped = false;
            } else if (getParameters().getFPRegs().system.axisDirection == 6) {
                modelOrientation.side = SIDES.LEFT;
                modelOrientation.flipped = true;
            } else if (getParameters().getFPRegs().system.axisDirection == 3) {
                modelOrientation.side = SIDES.RIGHT;
                modelOrientation.flipped = false;
            } else if (getParameters().getFPRegs().system.axisDirection == 0) {
                modelOrientation.side = SIDES.RIGHT;
                modelOrientation.flipped = true;
            }
        }

        return modelOrientation;
    }

    public void setModelOrientation(ModelOrientation modelOrientation) {

        // Each side and flip writes a pair that getModelOrientation maps back to the same
        // orientation; for example, RIGHT flipped writes 24 and 0. SIDE_COUNT matches no case and
        // writes nothing.
        switch (modelOrientation.side) {
            case TOP: {
                getParameters().getFPRegs().system.axis2aircraft = 36;
                if (modelOrientation.flipped == false) {
                    getParameters().getFPRegs().system.axisDirection = 7;
                } else {
                    getParameters().getFPRegs().system.axisDirection = 4;
                }
                break;
            }
            case LEFT: {
                getParameters().getFPRegs().system.axis2aircraft = 24;
                if (modelOrientation.flipped == false) {
                    getParameters().getFPRegs().system.axisDirection = 5;
                } else {
                    getParameters().getFPRegs().system.axisDirection = 6;
                }
                break;
            }
            case BOTTOM: {
                getParameters().getFPRegs().system.axis2aircraft = 36;
                if (modelOrientation.flipped == false) {
                    getParameters().getFPRegs().system.axisDirection = 1;
                } else {
                    getParameters().getFPRegs().system.axisDirection = 2;
                }
                break;
            }
            case RIGHT: {
                getParameters().getFPRegs().system.axis2aircraft = 24;
                if (modelOrientation.flipped == false) {
                    getParameters().getFPRegs().system.axisDirection = 3;
                } else {
                    getParameters().getFPRegs().system.axisDirection = 0;
                }

                break;
            }
        }
    }

}
