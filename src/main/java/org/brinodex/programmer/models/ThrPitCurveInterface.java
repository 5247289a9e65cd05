/*
 * Curve settings a model may offer. Each call names a curve family through CurveType and, where
 * needed, a curve index. A family can be enabled and can have a condition picked from its list.
 * Each curve has selectable positions and an int array of points. Conditions and positions are
 * untyped.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface ThrPitCurveInterface
{
	public boolean isCurveEnabled(CurveType curveType);
	
	public ArrayList getConditionList(CurveType curveType);
	public boolean isCurveConditionSelectable(CurveType curveType);
	public Object getCurveCondition(CurveType curveType);
	public void setCurveCondition(CurveType curveType, Object condition);
	
	public int getConditionPositionCount(Object condition);
	
	public String getCurveName(CurveType curveType, int curveIndex);
	
	public ArrayList getPositionsForCurve(CurveType curveType, int curveIndex);
	public void setPositionsForCurve(CurveType curveType, int curveIndex, ArrayList positionList);
	public boolean isCurvePositionsSelectable(CurveType curveType, int curveIndex);
	
	public int [] getCurve(CurveType curveType, int curveIndex);
	public void setCurve(CurveType curveType, int curveIndex, int[] curve);
	
	public enum CurveType
	{
		THR,PIT;
	}
}
