/*
 * Cut settings a model may offer: whether the cut is active or inhibited, a condition picked from
 * a list, positions for that condition, and an int cut value. Conditions and positions are
 * untyped.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface ThrCutInterface
{
	public boolean getBasicCutActive();
	
	public Object getCutCondition();
	
	public void setCutCondition(Object condition);
	
	public ArrayList getCutConditionList();
	
	public int getConditionPositionCount(Object condition);
	
	public ArrayList getCutPositions();
	
	public void setCutPositions(ArrayList positionList);
	
	public int getCutValue();
	
	public void setCutValue(int value);
	
	public void setCutActive(boolean active);
	
	public boolean isCutInhibited();
}
