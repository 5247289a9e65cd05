/*
 * Maps the DXe parameter registers, reached through getParameters().getFPRegs() and getFPIdent(),
 * onto the editing interfaces the class implements: expo and dual rate, wing type, servo setup,
 * throttle and pitch curves, throttle cut, flight modes, model match, trainer and differential.
 * Most getters and setters read or write those registers directly, converting units on the way:
 * they clamp percentages, mask signed bytes to unsigned, and scale curve points to ±1023. Two
 * pieces of state live outside the registers: the cached wingType, which updateFromParameters must
 * refresh after new parameters arrive, and the model match number saved while the trainer is in
 * slave mode. Heli mode is never stored as a flag; getHeliMode derives it each time from the
 * flight-mode table and curve conditions, and many naming and curve-index methods branch on it.
 */
package org.brinodex.programmer.models;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

public class DXe_Model extends Model
        implements ExpoDualRateInterface, WingTypeInterface, ServoSetupInterface, ThrPitCurveInterface,
        ThrCutInterface, FlightModeSetupInterface, ModelMatchInterface, TrainerInterface,
        BasicExpoInterface, DifferentialInterface {
    /**
     * Display names for channels 1 to 6, keyed by 1-based channel number; key 6 is the base name
     * for every aux channel from 6 upward (see getChannelName).
     */
    private static final HashMap<Integer,CharSequence> channelNameMap;
    /**
     * Cached wing type; the registers hold it only as the subTypeA code, so
     * updateWingTailTypeFromParameters must run whenever the parameters are replaced.
     */
    private WINGTYPE wingType;
    /**
     * Model match number saved when the trainer type switches into slave mode, and written back
     * when it switches out; it is held only in this object, not in the parameters.
     */
    private int oldModelMatchID;

    private final String TAG = DXe_Model.class.getSimpleName();

    static {
        // The static initializer reads AS3XManager.context, so that context must already be set
        // when this class is first loaded.
        final Resources res = AS3XManager.context.getResources();
        channelNameMap = new HashMap<Integer, CharSequence>();
        channelNameMap.put(1, res.getText(R.string.throttle));
        channelNameMap.put(2, res.getText(R.string.aileron));
        channelNameMap.put(3, res.getText(R.string.elevator));
        channelNameMap.put(4, res.getText(R.string.rudder));
        channelNameMap.put(5, res.getText(R.string.gear));
        channelNameMap.put(6, res.getText(R.string.aux));
    }

    /**
     * Each new model starts as a standard acro wing; setProductID stores the byte only if
     * ModelType maps it to DXe.
     */
    public DXe_Model(final String name) {
        super(name, ModelType.DXe);
        setProductID((byte)0xef);
        wingType = WINGTYPE.ACRO_STANDARD;
    }

    /**
     * Same as the name-only constructor, but it keeps a given UUID instead of the one the base
     * constructor assigned.
     */
    public DXe_Model(final String name, final UUID forcedID) {
        super(name, ModelType.DXe);
        this.modelID = forcedID;
        setProductID((byte)0xef);
        wingType = WINGTYPE.ACRO_STANDARD;
    }

    /**
     * The wing type is copied from the source's cached field rather than re-derived from the
     * copied registers.
     */
    public DXe_Model(DXe_Model sourceModel) {
        super(sourceModel);
        wingType = sourceModel.getWingType();
    }
    @Override
    public DXe_Parameters getParameters() {
        return (DXe_Parameters) parameters;
    }

    public DXe_Model getModelAsType() {
        return this;
    }

    @Override
    public void updateFromParameters() {
        updateWingTailTypeFromParameters();
    }

    @Override
    public String getSubText() {
        return "DXe";
    }

    @Override
    public int getModelMatchID() {
        return getParameters().getFPRegs().model.modelNum & 0xff;
    }

    @Override
    public void setModelMatchID(int modelMatchID) {
        // Values above 255 wrap when cast to byte (256 becomes 0), so callers should stay within
        // 0..255.
        getParameters().getFPRegs().model.modelNum = (byte) modelMatchID;
    }

    /**
     * Inverted encoding: compatibility mode on is channelPhasing 0 and off is 1. getNumOutputs
     * depends on this, reporting 7 outputs in compatibility mode and 9 otherwise.
     */
    public void setCompatibilityMode(boolean enable) {
        if (enable)
            getParameters().getFPRegs().model.channelPhasing = 0;
        else
            getParameters().getFPRegs().model.channelPhasing = 1;
    }

    public boolean getCompatibilityMode() {
        return getParameters().getFPRegs().model.channelPhasing == 0;
    }

    @Override
    public void setPositiveExpo(int index, int button, int percent) {
        if (percent > 100) {
            percent = 100;
        } else if (percent < -100) {
            percent = -100;
        }
        getParameters().getFPRegs().model.cp.drExpo[index].expoHigh[button] = (byte) percent;
    }

    @Override
    public void setNegativeExpo(int index, int button, int percent) {
        if (percent > 100) {
            percent = 100;
        } else if (percent < -100) {
            percent = -100;
        }
        getParameters().getFPRegs().model.cp.drExpo[index].expoLow[button] = (byte) percent;
    }

    @Override
    public int getPositiveExpo(int index, int button) {
        return getParameters().getFPRegs().model.cp.drExpo[index].expoHigh[button];
    }

    @Override
    public int getNegativeExpo(int index, int button) {
        return getParameters().getFPRegs().model.cp.drExpo[index].expoLow[button];
    }

    @Override
    public void setPositiveDualRate(int index, int button, int percent) {
        if (percent > 125) {
            percent = 125;
        } else if (percent < 0) {
            percent = 0;
        }
        getParameters().getFPRegs().model.cp.drExpo[index].dualRateHigh[button] = (byte) percent;
    }

    @Override
    public void setNegativeDualRate(int index, int button, int percent) {
        if (percent > 125) {
            percent = 125;
        } else if (percent < 0) {
            percent = 0;
        }
        getParameters().getFPRegs().model.cp.drExpo[index].dualRateLow[button] = (byte) percent;
    }

    @Override
    public int getPositiveDualRate(int index, int button) {
        return getParameters().getFPRegs().model.cp.drExpo[index].dualRateHigh[button];
    }

    @Override
    public int getNegativeDualRate(int index, int button) {
        return getParameters().getFPRegs().model.cp.drExpo[index].dualRateLow[button];
    }

    @Override
    public ArrayList getSwitchList() {
        return DXe_Parameters.selectableIDs;
    }

    /**
     * Expo and dual rate share one switch: the same condition is written to drExpo entries 0, 1
     * and 2, and the cast requires a DXe_Parameters.ID.
     */
    public void setExpoDualRateSwitch(Object selection) {
        getParameters().getFPRegs().model.cp.drExpo[0].conditionID = (DXe_Parameters.ID)selection;
        getParameters().getFPRegs().model.cp.drExpo[1].conditionID = (DXe_Parameters.ID)selection;
        getParameters().getFPRegs().model.cp.drExpo[2].conditionID = (DXe_Parameters.ID)selection;
    }

    public Object getExpoDualRateSwitch() {
        DXe_Parameters.ID aID,bID,cID;

        aID = getParameters().getFPRegs().model.cp.drExpo[0].conditionID;
        bID = getParameters().getFPRegs().model.cp.drExpo[1].conditionID;
        cID = getParameters().getFPRegs().model.cp.drExpo[2].conditionID;

        // When the three entries disagree, null is returned so the caller can show that no single
        // switch applies.
        if ((aID != bID) || (bID != cID))
            aID = null;

        return aID;
    }

    public void setDifferentialSwitch(Object selection) {
        getParameters().getFPRegs().model.cp.acro.differential.conditionID = (DXe_Parameters.ID)selection;
    }
    public Object getDifferentialSwitch() {
        return getParameters().getFPRegs().model.cp.acro.differential.conditionID;
    }
    @Override
    public void setGraphableSwitch(GraphableType type, Object condition) {
        switch (type) {
            case EXPO:
            case DUAL_RATE:
                setExpoDualRateSwitch(condition);
                break;
            case DIFFERENTIAL:
                setDifferentialSwitch(condition);
                break;
        }
    }

    @Override
    public Object getGraphableSwitch(GraphableType type) {
        Object retAnswer = null;
        if (type == GraphableType.EXPO || type == GraphableType.DUAL_RATE) {
            retAnswer = getExpoDualRateSwitch();
        } else if (type == GraphableType.DIFFERENTIAL) {
            retAnswer = getDifferentialSwitch();
        }
        return retAnswer;
    }

    @Override
    public int getGraphableCount(GraphableType type) {
        return getParameters().getFPRegs().model.cp.drExpo.length;
    }

    @Override
    public boolean isGraphableSwitchable(GraphableType type) {
        boolean retFlag = false;
        switch (type) {
            case EXPO:
            case DUAL_RATE:
            case DIFFERENTIAL:
                retFlag = true;
                break;
        }
        return retFlag;
    }

    @Override
    public String getGraphableName(int graphableNum) {
        // Graphable indexes are offset by 2 onto channel numbers, so graphable 0 is channel 2
        // (aileron), 1 is elevator and 2 is rudder.
        return getChannelName(graphableNum + 2);
    }

    @Override
    public String getCopyToPositionString(Object type) {
        if (type == DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE) {
            return AS3XManager.context.getResources().getText(R.string.copy_to_fm).toString();
        } else if ((type == DXe_Parameters.ID.ID_INHIBIT) || (type == DXe_Parameters.ID.ID_SWITCH_ALWAYS_P1)) {
            return AS3XManager.context.getResources().getText(R.string.na).toString();
        } else {
            return AS3XManager.context.getResources().getText(R.string.copy_to_pos).toString();
        }
    }

    @Override
    public String getCopyToAdjustableString() {
        return AS3XManager.context.getResources().getText(R.string.copy_to_channel).toString();
    }

    @Override
    public int getPositionsCount(Object type) {
        // The cast requires a DXe_Parameters.ID. A flight-mode condition has as many positions as
        // there are flight modes, inhibit has none, and always-on has one. The six listed switches
        // count as two-position; any other ID falls to the default of three.
        switch ((DXe_Parameters.ID) type) {
            case ID_ACTUAL_FLIGHT_MODE:
                return getFMCount();
            case ID_INHIBIT:
                return 0;
            case ID_SWITCH_ALWAYS_P1:
                return 1;
            case ID_SWITCH_A:
            case ID_SWITCH_F:
            case ID_SWITCH_C:
            case ID_SWITCH_H:
            case ID_SWITCH_J:
            case ID_SWITCH_I:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public String getPositionName(int position, Object type) {
        if (type == DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE) {
            // In heli mode with the hold switch inhibited, position 0 is named as flight mode 1
            // ("normal") because flight mode 0 is hold and is skipped. For example, position 0
            // gives getFmName(1).
            return getFmName(getHeliMode() &&
                    (getFMCondition(FlightModeSwitch.HOLD) == DXe_Parameters.ID.ID_INHIBIT) ? position+1 : position);
        } else  if (type == DXe_Parameters.ID.ID_INHIBIT) {
            return AS3XManager.context.getResources().getText(R.string.na).toString();
        } else if (type == DXe_Parameters.ID.ID_SWITCH_ALWAYS_P1) {
            return AS3XManager.context.getResources().getText(R.string.on).toString();
        } else {
            return AS3XManager.context.getResources().getText(R.string.position) + " " + position;
        }
    }

    @Override
    public String getShortPositionName(int position, Object type) {
        if (type == DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE) {
            // Flight-mode short names come straight from the shared Parameters map, keyed by
            // position.
            return Parameters.fmShortNameMap.get(position);
        } else  if (type == DXe_Parameters.ID.ID_INHIBIT) {
            return AS3XManager.context.getResources().getText(R.string.na).toString();
        } else if (type == DXe_Parameters.ID.ID_SWITCH_ALWAYS_P1) {
            return AS3XManager.context.getResources().getText(R.string.on).toString();
        } else {
            return AS3XManager.context.getResources().getText(R.string.pos) + " " + position;
        }
    }

    @Override
    public void setWingTailType(WINGTYPE newWingType, TAILTYPE newTailType) {
        wingType = newWingType;
        switch(wingType) {
            case ACRO_STANDARD:
                getParameters().getFPRegs().model.cp.subTypeA = 0;
                break;
            case ACRO_ELEVON:
                getParameters().getFPRegs().model.cp.subTypeA = 7;
                break;
            case ACRO_ELEVON_B:
                getParameters().getFPRegs().model.cp.subTypeA = 8;
                break;
            case ACRO_DUAL_AIL:
                getParameters().getFPRegs().model.cp.subTypeA = 1;
                break;
        }
    }

    @Override
    public WINGTYPE getWingType() {
        return wingType;
    }

    @Override
    public TAILTYPE getTailType() {
        if (wingType == WINGTYPE.ACRO_STANDARD) {
            return TAILTYPE.ACRO_NORMAL;
        } else if ((wingType == WINGTYPE.ACRO_ELEVON) || (wingType == WINGTYPE.ACRO_ELEVON_B)) {
            return TAILTYPE.ACRO_ELEVON_RUDDER;
        } else {
            return TAILTYPE.ACRO_NORMAL;
        }
    }

    @Override
    public ArrayList<WINGTYPE> getSupportedWingTypes() {
        ArrayList<WINGTYPE> retArray = new ArrayList<WINGTYPE>();
        retArray.add(WINGTYPE.ACRO_STANDARD);
        retArray.add(WINGTYPE.ACRO_DUAL_AIL);
        retArray.add(WINGTYPE.ACRO_ELEVON);
        retArray.add(WINGTYPE.ACRO_ELEVON_B);
        return retArray;
    }

    @Override
    public ArrayList<TAILTYPE> getSupportedTailTypes() {
        ArrayList<TAILTYPE> retArray = new ArrayList<TAILTYPE>();
        retArray.add(TAILTYPE.ACRO_NORMAL);
        return retArray;
    }

    @Override
    public ArrayList<TAILTYPE> getSupportedElevonTailTypes() {
        ArrayList<TAILTYPE> retArray = new ArrayList<TAILTYPE>();
        retArray.add(TAILTYPE.ACRO_ELEVON_RUDDER);
        return retArray;
    }

    @Override
    public boolean isWingtypeAvailable() {
        return !getHeliMode();
    }

    @Override
    public void updateWingTailTypeFromParameters() {
        switch(getParameters().getFPRegs().model.cp.subTypeA) {
            case 0:
                wingType = WINGTYPE.ACRO_STANDARD;
                break;
            case 1:
                wingType = WINGTYPE.ACRO_DUAL_AIL;
                break;
            case 7:
                wingType = WINGTYPE.ACRO_ELEVON;
                break;
            case 8:
                wingType = WINGTYPE.ACRO_ELEVON_B;
                break;
        }
    }

    @Override
    public int getNumOutputs() {
        if (getCompatibilityMode())
            return 7;
        else
            return 9;
    }

    @Override
    public ArrayList<AboutPair> getAboutItems() {
        Resources r = AS3XManager.context.getResources();
        ArrayList<AboutPair> aboutItems = new ArrayList<AboutPair>();
        DXe_Parameters p = getParameters();
        String val;

        // Builds "v<fwVersion>.<fwCandidate>"; for example, version 2 and candidate 5 give "v2.5".
        val = "v" + Byte.toString(p.getFPIdent().fwVersion) + "." +
                Byte.toString(p.getFPIdent().fwCandidate);
        aboutItems.add(
                new AboutPair(r.getText(R.string.firmware_version).toString(),
                        val)
        );

        val = Integer.toString(getModelMatchID());
        aboutItems.add(new AboutPair(r.getText(R.string.model_match_id).toString(),
                val));
        return aboutItems;
    }

    @Override
    public byte getParameterVersion() {
        return getParameters().getFPIdent().parameterVersion;
    }

    @Override
    public byte getProductID() {
        // Falls back to the DXe product byte when the stored ID fails IsValidID, so callers always
        // get a byte.
        if (IsValidID(getParameters().getFPIdent().productID))
            return getParameters().getFPIdent().productID;
        return (byte)0xef;
    }

    @Override
    public void setProductID(byte b) {
        if (ModelType.getTypeFromID(b) == ModelType.DXe)
            getParameters().getFPIdent().productID = b;
    }

    @Override
    public String getSerialText() {
        return getParameters().fpSecurity.serialText;
    }

    @Override
    public void processModelSpecificJson(JsonObject modelJson) {
    }

    @Override
    public boolean isCompatibleParameterVersion(byte ver) {
        // Masks to unsigned before comparing; only parameter version 1 is accepted.
        return (ver & 0xff) == 1;
    }

    @Override
    public boolean isChannelReversed(int channelNum) {
        // Channel numbers are 1-based, so channel 1 is servo[0]. Any nonzero reverse byte counts
        // as reversed.
        return getParameters().getFPRegs().model.cp.servo[channelNum-1].reverse != 0;
    }

    @Override
    public void setChannelReversed(int channelNum, boolean enable) {
        if (enable)
            getParameters().getFPRegs().model.cp.servo[channelNum-1].reverse = 1;
        else
            getParameters().getFPRegs().model.cp.servo[channelNum-1].reverse = 0;
    }

    @Override
    public void setChannelSubtrim(int channelNum, int percent) {
        // Stored as a short with no clamping here; getSubtrimRange reports the ±500 range to
        // callers.
        getParameters().getFPRegs().model.cp.servo[channelNum-1].subTrim = (short)percent;
    }

    @Override
    public int getChannelSubtrim(int channelNum) {
        return getParameters().getFPRegs().model.cp.servo[channelNum-1].subTrim;
    }

    @Override
    public int getSubtrimRange() {
        return 500;
    }

    /**
     * values[0] is the low-side travel given as a positive magnitude and stored negated, and
     * values[1] is the high side. For example, {100, 120} stores low -100 and high 120.
     */
    @Override
    public void setChannelTravel(int channelNum, int[] values) {
        getParameters().getFPRegs().model.cp.servo[channelNum-1].travelLimitLow = (short) (-values[0]);
        getParameters().getFPRegs().model.cp.servo[channelNum-1].travelLimitHigh = (short) (values[1]);
    }

    @Override
    public int[] getChannelTravel(int channelNum) {
        int[] ret = new int[2];
        // The low limit is negated back, so a stored -100 returns as 100 and mirrors
        // setChannelTravel.
        ret[0] = -getParameters().getFPRegs().model.cp.servo[channelNum-1].travelLimitLow;
        ret[1] = getParameters().getFPRegs().model.cp.servo[channelNum-1].travelLimitHigh;
        return ret;
    }

    @Override
    public String getChannelName(int channelNum) {
        // Channels 1 to 5 use their own names, and channel 6 and up become aux plus an ordinal: 6
        // is "Aux 1" and 7 is "Aux 2". channelNum must be at least 1, because lower numbers have
        // no map entry.
        if (channelNum < 6) {
            return channelNameMap.get(channelNum).toString();
        } else {
            return channelNameMap.get(6).toString() + " " + (channelNum-5);
        }
    }

    @Override
    public ArrayList<DXe_Parameters.ID> getSourceList() {
        // Copies the shared list before removing always-on, which is not offered as a channel
        // source, so DXe_Parameters.selectableIDs is left intact.
        ArrayList<DXe_Parameters.ID> ids =
                new ArrayList<DXe_Parameters.ID>(DXe_Parameters.selectableIDs);
        ids.remove(DXe_Parameters.ID.ID_SWITCH_ALWAYS_P1);
        return ids;
    }

    @Override
    public DXe_Parameters.ID getChannelSource(int channelNum) {
        return getParameters().getFPRegs().model.cp.servo[channelNum-1].sourceID;
    }

    @Override
    public String getChannelSourceName(int channelNum) {
        // In heli mode channel 6 carries pitch, so it is labelled that way whatever its stored
        // source ID.
        if ((channelNum == 6) && getHeliMode()) {
            return AS3XManager.context.getResources().getString(R.string.pitch);
        }
        return getChannelSource(channelNum).toString();
    }

    @Override
    public boolean isChannelSourceSelectable(int channelNum) {
        // Channels 1 to 4 have fixed sources, and channel 6 is fixed in heli mode; channel 5,
        // channels 7 and up, and channel 6 outside heli mode are selectable.
        if ((channelNum < 5) || ((channelNum == 6) && getHeliMode()))
            return false;
        return true;
    }

    @Override
    public void setChannelSource(int channelNum, Object sourceID) {
        // Anything that is not a DXe_Parameters.ID is silently ignored.
        if (sourceID instanceof DXe_Parameters.ID)
            getParameters().getFPRegs().model.cp.servo[channelNum-1].sourceID =
                    (DXe_Parameters.ID) sourceID;
    }

    @Override
    public ArrayList getConditionList(CurveType curveType) {
        return getSwitchList();
    }

    @Override
    public void setCurveCondition(CurveType curveType, Object condition) {
        switch (curveType) {
            case THR:
                getParameters().getFPRegs().model.cp.thrCurve.conditionID =
                        (DXe_Parameters.ID)condition;
                break;
            case PIT:
                getParameters().getFPRegs().model.cp.pitCurve.conditionID =
                        (DXe_Parameters.ID)condition;
                break;
        }
    }

    @Override
    public Object getCurveCondition(CurveType curveType) {
        DXe_Parameters.ID retValue = null;
        switch (curveType) {
            case THR:
                retValue = getParameters().getFPRegs().model.cp.thrCurve.conditionID;
                break;
            case PIT:
                retValue = getParameters().getFPRegs().model.cp.pitCurve.conditionID;
                break;
        }
        return retValue;
    }

    @Override
    public ArrayList getCutConditionList() {
        return getSwitchList();
    }

    @Override
    public void setCutCondition(Object condition) {
        getParameters().getFPRegs().model.cp.thrCut.cutSwitchID = (DXe_Parameters.ID)condition;
    }

    @Override
    public Object getCutCondition() {
        return getParameters().getFPRegs().model.cp.thrCut.cutSwitchID;
    }

    @Override
    public ArrayList getFMConditionList(FlightModeSwitch fmSwitch) {
        // Builds the list of conditions that a given flight-mode switch slot may use.
        ArrayList<DXe_Parameters.ID> retList = new ArrayList<>();
        DXe_Parameters.STRU_FMODE pFM = getParameters().getFPRegs().model.cp.flightMode;
        // Slots B, C/HOLD and D can only be inhibited while slot A is inhibited, so a secondary
        // switch cannot be set without a primary one.
        if ((fmSwitch != FlightModeSwitch.A) &&
                (pFM.switch_a == DXe_Parameters.ID.ID_INHIBIT)) {
            retList.add(DXe_Parameters.ID.ID_INHIBIT);
        } else {
            retList.addAll(getSwitchList());
            // Always-on and the flight-mode ID itself cannot drive flight modes, so both are
            // dropped from the copy.
            retList.remove(DXe_Parameters.ID.ID_SWITCH_ALWAYS_P1);
            retList.remove(DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE);
            ArrayList<DXe_Parameters.ID> removeIDs = new ArrayList<>();

            // Removes switches already taken by the other three slots. HOLD shares slot C's
            // storage, so it excludes the same set as C. For example, asking for B with A set to
            // ID_SWITCH_A drops ID_SWITCH_A but keeps the rest.
            switch (fmSwitch) {
                case A:
                    removeIDs.add(pFM.switch_b);
                    removeIDs.add(pFM.switch_c);
                    removeIDs.add(pFM.switch_d);
                    break;
                case B:
                    removeIDs.add(pFM.switch_a);
                    removeIDs.add(pFM.switch_c);
                    removeIDs.add(pFM.switch_d);
                    break;
                case HOLD:
                case C:
                    removeIDs.add(pFM.switch_a);
                    removeIDs.add(pFM.switch_b);
                    removeIDs.add(pFM.switch_d);
                    break;
                case D:
                    removeIDs.add(pFM.switch_a);
                    removeIDs.add(pFM.switch_b);
                    removeIDs.add(pFM.switch_c);
                    break;
                default:
                    removeIDs.clear();
                    break;
            }
            for (DXe_Parameters.ID anID : removeIDs) {
                // Inhibit can be shared by several slots, so it is never removed.
                if (anID != DXe_Parameters.ID.ID_INHIBIT)
                    retList.remove(anID);
            }
        }
        return retList;
    }

    @Override
    public void setFMCondition(FlightModeSwitch fmSwitch, Object condition) {
        // HOLD and C both map to switch_c, so setting one changes the other.
        switch (fmSwitch) {
            case A:
                getParameters().getFPRegs().model.cp.flightMode.switch_a = (DXe_Parameters.ID)condition;
                break;
            case B:
                getParameters().getFPRegs().model.cp.flightMode.switch_b = (DXe_Parameters.ID)condition;
                break;
            case HOLD:
            case C:
                getParameters().getFPRegs().model.cp.flightMode.switch_c = (DXe_Parameters.ID)condition;
                break;
            case D:
                getParameters().getFPRegs().model.cp.flightMode.switch_d = (DXe_Parameters.ID)condition;
                break;
        }
    }

    @Override
    public Object getFMCondition(FlightModeSwitch fmSwitch) {
        Object retCondition = null;
        switch (fmSwitch) {
            case A:
                retCondition = getParameters().getFPRegs().model.cp.flightMode.switch_a;
                break;
            case B:
                retCondition = getParameters().getFPRegs().model.cp.flightMode.switch_b;
                break;
            case HOLD:
            case C:
                retCondition = getParameters().getFPRegs().model.cp.flightMode.switch_c;
                break;
            case D:
                retCondition = getParameters().getFPRegs().model.cp.flightMode.switch_d;
                break;
        }
        return retCondition;
    }

    @Override
    public int getConditionPositionCount(Object condition) {
        return getPositionsCount(condition);
    }

    @Override
    public int[][] getFMTable() {
        // Copies the byte table into a fresh int array, so edits to the result do not touch the
        // registers until setFMTable is called. The table must have at least one row.
        byte[][] fmTable = getParameters().getFPRegs().model.cp.flightMode.outputTable;
        int numRows,numColumns;
        numRows = fmTable.length;
        numColumns = fmTable[0].length;

        int[][] ret = new int[numRows][numColumns];

        for (int i = 0;i<numRows;i++) {
            for (int j = 0;j<numColumns;j++) {
                ret[i][j] = fmTable[i][j];
            }
        }
        return ret;
    }

    @Override
    public void setFMTable(int[][] fmTable) {
        // Writes in place, sized by the input. The input must not have more rows or columns than
        // outputTable, and values are truncated to bytes.
        byte[][] pTable = getParameters().getFPRegs().model.cp.flightMode.outputTable;
        int numRows,numColumns;
        numRows = fmTable.length;
        numColumns = fmTable[0].length;

        for (int i = 0;i<numRows;i++) {
            for (int j = 0;j<numColumns;j++) {
                pTable[i][j] = (byte)fmTable[i][j];
            }
        }
    }

    /**
     * Counts the distinct flight-mode numbers in column 0 of the rows that switch A can reach,
     * plus one for hold when the hold switch is set. The result is at least 1. For example, with a
     * two-position A whose rows 0 and 1 hold 1 and 2, and hold assigned, the count is 3.
     */
    @Override
    public int getFMCount() {
        byte[][] fmTable = getParameters().getFPRegs().model.cp.flightMode.outputTable;
        int fmPositions = getPositionsCount(getFMCondition(FlightModeSwitch.A));
        ArrayList<Integer> flightModes = new ArrayList<>();

        for(int i = 0;i<fmPositions;i++) {
            if (!flightModes.contains((int)fmTable[i][0])) {
                flightModes.add((int) fmTable[i][0]);
            }
        }

        if (getFMCondition(FlightModeSwitch.HOLD) != DXe_Parameters.ID.ID_INHIBIT) {
            flightModes.add(0);
        }

        // An inhibited A gives zero positions and an empty list, which still reports one flight
        // mode.
        int fmCount = flightModes.size() > 0 ? flightModes.size() : 1;
        return fmCount;
    }


    @Override
    public int getMaxFM() {
        return numFlightModes;
    }

    @Override
    public ArrayList getHoldPositions() {
        ArrayList<Integer> retValues = new ArrayList<>();
        int i;
        for (i = 0;i<getPositionsCount(getFMCondition(FlightModeSwitch.HOLD));i++) {
            if ((getParameters().getFPRegs().model.cp.flightMode.activePositions & (1<<i)) == (1<<i)) {
                retValues.add(i);
            }
        }
        return retValues;
    }

    @Override
    public void setHoldPositions(ArrayList positions) {
        DXe_Parameters.STRU_FMODE fMode = getParameters().getFPRegs().model.cp.flightMode;
        fMode.activePositions = 0;

        for (Object position : positions) {
            Integer intPos = (Integer)position;
            fMode.activePositions |= (1<<intPos);
        }
    }

    @Override
    public void setHeliMode(boolean enable) {
        Log.v(TAG,"setHeliMode " + enable);
        DXe_Parameters.STRU_FMODE fMode = getParameters().getFPRegs().model.cp.flightMode;

        if (enable) {
            // Heli mode numbers column 0 as 1..n, which leaves flight mode 0 free for hold. Both
            // curves then follow the flight mode, and the wing is forced back to standard.
            for (int i = 0;i<fMode.outputTable.length;i++) {
                fMode.outputTable[i][0] = (byte)(i+1);
            }
            setCurveCondition(CurveType.THR,DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE);
            setCurveCondition(CurveType.PIT,DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE);
            setWingTailType(WINGTYPE.ACRO_STANDARD, TAILTYPE.ACRO_NORMAL);
        } else {
            // Leaving heli mode numbers column 0 as 0..n-1 and inhibits hold, both curve
            // conditions and the pitch trimmer.
            for (int i = 0;i<fMode.outputTable.length;i++) {
                fMode.outputTable[i][0] = (byte)(i);
            }
            setFMCondition(FlightModeSwitch.HOLD, DXe_Parameters.ID.ID_INHIBIT);
            setCurveCondition(CurveType.THR,DXe_Parameters.ID.ID_INHIBIT);
            setCurveCondition(CurveType.PIT,DXe_Parameters.ID.ID_INHIBIT);
            getParameters().getFPRegs().model.cp.pitCurve.trimmerID = DXe_Parameters.ID.ID_INHIBIT;
        }
    }

    @Override
    public boolean getHeliMode() {
        byte[][] fmTable = getParameters().getFPRegs().model.cp.flightMode.outputTable;
        boolean heliMode = true;

        if ((fmTable[0][0] != 1) || (fmTable[1][0] != 2) || (fmTable[2][0] != 3)) {
            heliMode = false;
        }

        if (heliMode) {
            if (getCurveCondition(CurveType.THR) != DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE) {
                heliMode = false;
            }
        }

        if (heliMode) {
            if (getCurveCondition(CurveType.PIT) != DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE) {
                heliMode = false;
            }
        }

        return heliMode;
    }

    @Override
    public String getShortFmName(int fm) {
        String retName;
        if (getHeliMode()) {
            switch (fm) {
                case 0:
                    retName = "H";
                    break;
                case 1:
                    retName = "N";
                    break;
                default:
                    retName = "S" + Integer.toString((fm - 1));
                    break;
            }
        } else {
            retName = Integer.toString(fm+1);
        }
        return retName;
    }

    @Override
    public String getFmName(int fm) {
        Resources res = AS3XManager.context.getResources();
        String retName;
        if (getHeliMode()) {
            switch (fm) {
                case 0:
                    retName = res.getString(R.string.hold);
                    break;
                case 1:
                    retName = res.getString(R.string.normal);
                    break;
                default:
                    retName = res.getString(R.string.stunt) + " " + Integer.toString((fm-1));
                    break;
            }
        } else {
            retName = "FM " + Integer.toString(fm+1);
        }
        return retName;
    }

    @Override
    public ArrayList getCutPositions() {
        ArrayList<Integer> retValues = new ArrayList<>();
        int i;
        for (i = 0;i<getPositionsCount(getCutCondition());i++) {
            if ((getParameters().getFPRegs().model.cp.thrCut.activePositions & (1<<i)) == (1<<i)) {
                retValues.add(i);
            }
        }
        return retValues;
    }

    @Override
    public void setCutPositions(ArrayList positions) {
        DXe_Parameters.STRU_THRCUT thrCut = getParameters().getFPRegs().model.cp.thrCut;
        thrCut.activePositions = 0;

        for (Object position : positions) {
            Integer intPos = (Integer)position;
            thrCut.activePositions |= (1<<intPos);
        }
    }

    @Override
    public int getCutValue() {
        int cutValue = getParameters().getFPRegs().model.cp.thrCut.percent;
        float idlePercent = (cutValue - (300 + 1023)) * 100;
        idlePercent /= 1023;
        return Math.round(idlePercent);
    }

    @Override
    public void setCutValue(int percent) {
        // Inverse of getCutValue using integer division; for example, 10 percent gives 10230/100 =
        // 102, plus 1323, stored as 1425. It reads back as 10.
        int cutValue = (percent*1023/100) + (300 + 1023);
        getParameters().getFPRegs().model.cp.thrCut.percent = (short)cutValue;
    }

    @Override
    public boolean getBasicCutActive() {
        DXe_Parameters.ID cutID = (DXe_Parameters.ID)getCutCondition();
        return cutID == DXe_Parameters.ID.ID_SWITCH_H;
    }

    @Override
    public void setCutActive(boolean enable) {
        if (enable) {
            setCutCondition(DXe_Parameters.ID.ID_SWITCH_H);
        } else {
            setCutCondition(DXe_Parameters.ID.ID_INHIBIT);
        }
    }

    @Override
    public boolean isCutInhibited() {
        return getCutCondition() == DXe_Parameters.ID.ID_INHIBIT;
    }

    @Override
    public void setCurve(CurveType curveType, int index, int[] values) {
        // In heli mode with hold inhibited, the caller's index is shifted up by one so curve 0,
        // reserved for hold, is skipped. For example, index 0 edits stored curve 1. getCurve and
        // the two position methods apply the same shift.
        if (getHeliMode() && (getFMCondition(FlightModeSwitch.HOLD) == DXe_Parameters.ID.ID_INHIBIT))
            index++;
        DXe_Parameters.STRU_CURVE pCurve;
        int calcValue;
        switch (curveType) {
            case THR:
                pCurve = getParameters().getFPRegs().model.cp.thrCurve.curve[index];
                break;
            case PIT:
                pCurve = getParameters().getFPRegs().model.cp.pitCurve.curve[index];
                break;
            default:
                return;
        }
        // percent 0..100 maps to -1023..1023
        for (int i = 0;i<values.length;i++) {
            // Examples: 0 gives -1023, 50 gives 0 and 100 gives 1023. values must not be longer
            // than the stored y array.
            calcValue = (int) ((values[i] * 2 * 1023/100.0F) - 1023.0F);
            pCurve.y[i] = (short) calcValue;
        }
    }

    @Override
    public int[] getCurve(CurveType curveType, int index) {
        // Always returns five points, reading the first five stored y values.
        int[] returnArray = new int[5];
        if (getHeliMode() && (getFMCondition(FlightModeSwitch.HOLD) == DXe_Parameters.ID.ID_INHIBIT))
            index++;
        short[] paramArray;
        int temp;
        switch (curveType) {
            case THR:
                paramArray = getParameters().getFPRegs().model.cp.thrCurve.curve[index].y;
                break;
            case PIT:
                paramArray = getParameters().getFPRegs().model.cp.pitCurve.curve[index].y;
                break;
            default:
                return null;
        }

        for(int i = 0;i<returnArray.length;i++) {
            // Maps -1023..1023 back to 0..100, so -1023 gives 0, 0 gives 50 and 1023 gives 100.
            temp = (paramArray[i] + 1023) * 50;
            returnArray[i] = Math.round(temp / 1023.0F);
        }
        return returnArray;
    }

    @Override
    public ArrayList<Integer> getPositionsForCurve(CurveType curveType, int curveIndex) {

        ArrayList<Integer> positions = new ArrayList<Integer>();
        if (getHeliMode() && (getFMCondition(FlightModeSwitch.HOLD) == DXe_Parameters.ID.ID_INHIBIT))
            curveIndex++;

        byte[] assignmentArray;
        switch (curveType) {
            case THR:
                assignmentArray = getParameters().getFPRegs().model.cp.thrCurve.assignedCurve;
                break;
            case PIT:
                assignmentArray = getParameters().getFPRegs().model.cp.pitCurve.assignedCurve;
                break;
            default:
                return null;
        }

        // assignedCurve maps each position to a curve index, and every position that points at the
        // (shifted) index is returned.
        for(int i = 0;i<assignmentArray.length;i++) {
            if (assignmentArray[i] == curveIndex) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public void setPositionsForCurve(CurveType curveType, int curveIndex, ArrayList positions) {
        if (getHeliMode() && (getFMCondition(FlightModeSwitch.HOLD) == DXe_Parameters.ID.ID_INHIBIT))
            curveIndex++;

        byte[] assignmentArray;
        switch (curveType) {
            case THR:
                assignmentArray = getParameters().getFPRegs().model.cp.thrCurve.assignedCurve;
                break;
            case PIT:
                assignmentArray = getParameters().getFPRegs().model.cp.pitCurve.assignedCurve;
                break;
            default:
                return;
        }

        // Only the listed positions are reassigned; unlisted positions keep whatever curve they
        // pointed at before.
        for (Object aPos : positions) {
            assignmentArray[(int)aPos] = (byte) curveIndex;
        }
    }

    @Override
    public String getCurveName(CurveType curveType, int index) {
        // Flight-mode curves in heli mode are named after their flight mode, with the same hold
        // shift as setCurve; all other curves are "Curve n".
        if ((getCurveCondition(curveType) == DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE) && getHeliMode()) {
            return getFmName(getFMCondition(FlightModeSwitch.HOLD) == DXe_Parameters.ID.ID_INHIBIT ?
                    index+1 : index);
        } else {
            return AS3XManager.context.getResources().getString(R.string.curve) + " " +
                    Integer.toString(index);
        }
    }

    @Override
    public boolean isCurvePositionsSelectable(CurveType curveType, int index) {
        // Positions cannot be picked by hand when a heli curve follows the flight mode, because
        // each flight mode already selects its curve.
        return !(getCurveCondition(curveType) == DXe_Parameters.ID.ID_ACTUAL_FLIGHT_MODE &&
                getHeliMode());
    }

    @Override
    public boolean isCurveEnabled(CurveType curveType) {
        return getHeliMode();
    }

    @Override
    public boolean isCurveConditionSelectable(CurveType curveType) {
        // Only the throttle curve offers a condition choice, and only outside heli mode.
        return (!getHeliMode() && (curveType == CurveType.THR));
    }

    @Override
    public Object getTrainerType() {
        return getParameters().getFPRegs().model.cp.trainer.type;
    }

    @Override
    public void setTrainerType(Object type) {
        DXe_Parameters.TRAINER_TYPE newType = (DXe_Parameters.TRAINER_TYPE) type;
        DXe_Parameters.TRAINER_TYPE prevType = getParameters().getFPRegs().model.cp.trainer.type;

        // Entering slave saves the current model match number and writes the slave value; leaving
        // slave writes the saved number back. Changes that neither enter nor leave slave leave
        // modelNum alone.
        if ((newType == DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE) &&
                (prevType != DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE)) {
            oldModelMatchID = getParameters().getFPRegs().model.modelNum & 0xFF;
            getParameters().getFPRegs().model.modelNum = (byte)0xfb;
        } else if ((newType != DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE) &&
                (prevType == DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE)) {
            getParameters().getFPRegs().model.modelNum = (byte)oldModelMatchID;
        }
        getParameters().getFPRegs().model.cp.trainer.type = newType;
    }

    @Override
    public ArrayList getAvailableTrainerTypes() {
        ArrayList<DXe_Parameters.TRAINER_TYPE> returnList =
                new ArrayList<DXe_Parameters.TRAINER_TYPE>();
        returnList.add(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_INH);
        returnList.add(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_NORMAL);
        returnList.add(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_PLINK);
        returnList.add(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE);
        return returnList;
    }

    @Override
    public void setTrainerChannelControl(int channelNum, boolean isMaster) {
        DXe_Parameters.STRU_TRAINER pTrainer = getParameters().getFPRegs().model.cp.trainer;
        // A mix ratio of 0 keeps the channel with the master and 100 hands it over.
        // isTrainerChannelMaster treats any value other than 100 as master.
        if (isMaster)
            pTrainer.mixRatio[channelNum-1] = 0;
        else
            pTrainer.mixRatio[channelNum-1] = 100;
    }

    @Override
    public boolean isTrainerChannelMaster(int channelNum) {
        DXe_Parameters.STRU_TRAINER pTrainer = getParameters().getFPRegs().model.cp.trainer;
        return pTrainer.mixRatio[channelNum-1] != 100;
    }

    @Override
    public int getTrainerChannelCount() {
        return getNumOutputs();
    }

    @Override
    public boolean isTrainerConfigurable() {
        DXe_Parameters.STRU_TRAINER pTrainer = getParameters().getFPRegs().model.cp.trainer;
        boolean retFlag = false;

        switch (pTrainer.type) {
            case TX_TRAINER_TYPE_NORMAL:
            case TX_TRAINER_TYPE_PLINK:
            case TX_TRAINER_TYPE_FPV:
                retFlag = true;
                break;

        }
        return retFlag;
    }

    @Override
    public boolean getExpoEnabled() {
        DXe_Parameters.STRU_DREXPO[] paramExpo = getParameters().getFPRegs().model.cp.drExpo;
        boolean retFlag = true;
        for (DXe_Parameters.STRU_DREXPO anAxisExpo : paramExpo) {
            for(int aHighExpo : anAxisExpo.expoHigh) {
                if (aHighExpo != 30) {
                    retFlag = false;
                    break;
                }
            }
            for(int aLowExpo : anAxisExpo.expoLow) {
                if (aLowExpo != 30) {
                    retFlag = false;
                    break;
                }
            }
        }
        return retFlag;
    }

    @Override
    public void setExpoEnabled(boolean enable) {
        short setValue;

        if (enable)
            setValue = 30;
        else
            setValue = 0;
        DXe_Parameters.STRU_DREXPO[] paramExpo = getParameters().getFPRegs().model.cp.drExpo;
        for (DXe_Parameters.STRU_DREXPO anAxisExpo : paramExpo) {
            Arrays.fill(anAxisExpo.expoHigh, setValue);
            Arrays.fill(anAxisExpo.expoLow, setValue);
        }
    }

    @Override
    public void setDifferential(int axis, int index, int percent) {
        getParameters().getFPRegs().model.cp.acro.differential.rate[index] = (short)percent;
    }

    @Override
    public int getDifferential(int axis, int index) {
        return getParameters().getFPRegs().model.cp.acro.differential.rate[index];
    }

    @Override
    public boolean isDifferentialAvailable() {
        return (getWingType() == WINGTYPE.ACRO_DUAL_AIL) ||
                (getWingType() == WINGTYPE.ACRO_ELEVON) ||
                (getWingType() == WINGTYPE.ACRO_ELEVON_B);
    }
}
