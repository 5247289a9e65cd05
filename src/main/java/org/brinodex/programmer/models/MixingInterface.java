/*
 * Mixes are addressed by integer index, which nextAvailableMixIndex hands out and getMixIndicies
 * lists. getMix returns one mix as a MixObject, the setters change single fields, and removeMix
 * drops it. Choices for output, master, slave and switch come from the matching list getters, and
 * validateMix and getMixValidityString report on a given mix.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface MixingInterface
	extends GraphableInterface
{
	Integer nextAvailableMixIndex();
	ArrayList<Integer> getMixIndicies();
	MixObject getMix(final int mixIndex);
	String getMixOutputName(final int mixIndex);
	String getMixValidityString(final int mixIndex);
	boolean validateMix(final int mixIndex);
	
	ArrayList getMixSwitches();
	ArrayList getMixOutputs(final Object selectedSwitchVal);
	ArrayList getMixMasters(final int mixIndex);
	ArrayList getMixSlaves(final int mixIndex);
	
	void setMixRate(final int mixIndex, final int[] rates);
	void setMixOffset(final int mixIndex, final int offset);
	void setSwitchPositions(final int mixIndex, final ArrayList selectedPositions);
	int getSwitchPositionCount(final Object selectedSwitchVal);
	
	void setMixOutput(final int mixIndex, final Object output);
	boolean isMixOutputAdjustable(final int mixIndex);
	void setMixMaster(final int mixIndex, final Object master);
	void setMixSlave(final int mixIndex, final Object slave);
	void setMixSwitch(final int mixIndex, final Object mixSwitch);
	void setTrimEnabled(final int mixIndex, final boolean enabled);
	
	void removeMix(final int mixIndex);
	
	/**
	 * Plain public-field holder for one mix's settings; the Object-typed fields carry whatever
	 * values the implementation's choice lists use.
	 */
	public class MixObject
	{
		public boolean trimEnabled;
		public Object output;
		public Object master;
		public Object slave;
		public Object conditionID;
		public ArrayList<Object> activePositions;
		public int positiveRate;
		public int negativeRate;
		public int offset;
	}
}
