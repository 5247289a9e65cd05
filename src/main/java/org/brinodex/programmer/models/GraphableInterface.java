/*
 * Shared base of the balance, differential, expo and dual rate, gain and mixing interfaces. It
 * gives graphable counts per GraphableType and names per index, and an optional selector switch
 * chosen from getSwitchList. It also gives that switch's positions, with long and short names and
 * copy-to labels.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface GraphableInterface
{
	public enum GraphableType
	{
		EXPO,
		DUAL_RATE,
		GAIN,
		DIFFERENTIAL
	}
	
	int getGraphableCount(final GraphableType gType);
	String getGraphableName(final int graphableIndex);
	boolean isGraphableSwitchable(final GraphableType gType);
	Object getGraphableSwitch(final GraphableType gType);
	void setGraphableSwitch(final GraphableType gType, final Object newVal);
	ArrayList getSwitchList();
	int getPositionsCount(final Object graphableSwitch);
	String getPositionName(final int positionIndex, final Object curGraphableSwitch);
	String getShortPositionName(final int positionIndex, final Object curGraphableSwitch);
	
	String getCopyToPositionString(final Object curGraphableSwitch);
	String getCopyToAdjustableString();
}
