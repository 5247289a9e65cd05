/*
 * Sets up flight modes: the condition assigned to each switch A, B, C, D or HOLD, with choices
 * listed by getFMConditionList. It also covers a condition's position count, the hold positions,
 * heli mode, and a 2-D table with long and short names per index.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface FlightModeSetupInterface
{
	public enum FlightModeSwitch
	{
		A,
		B, 
		C, 
		D,
		HOLD
	}

	int getFMCount();
	boolean getHeliMode();
	void setHeliMode(final boolean heliModeOn);
	
	Object getFMCondition(final FlightModeSwitch swtch);
	void setFMCondition(final FlightModeSwitch swtch, final Object value);
	ArrayList getFMConditionList(final FlightModeSwitch swtch);
	int getConditionPositionCount(final Object curSwitchVal);
	
	ArrayList getHoldPositions();
	void setHoldPositions(final ArrayList positions);

	int[][] getFMTable();
	void setFMTable(final int[][] table);
	String getFmName(final int index);
	String getShortFmName(final int index);
	
	public int getMaxFM();
}
