/*
 * Wing and tail layout a model may offer. Both are set together by setWingTailType and reloaded
 * from the model's parameters by updateWingTailTypeFromParameters. Both enums carry fixed int
 * values, returned by getValue, in declaration order starting at 0.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface WingTypeInterface
{
	public int getNumOutputs();
	
	public boolean isWingtypeAvailable();
		
	public void updateWingTailTypeFromParameters();
	
	public WINGTYPE getWingType();
	public TAILTYPE getTailType();
	
	public void setWingTailType(WINGTYPE newWingType, TAILTYPE newTailType);
	
	public ArrayList<WINGTYPE> getSupportedWingTypes();
	
	public ArrayList<TAILTYPE> getSupportedTailTypes();
	
	public ArrayList<TAILTYPE> getSupportedElevonTailTypes();
	
	public enum WINGTYPE {
		ACRO_STANDARD(0),
		ACRO_DUAL_AIL(1),
		ACRO_FLAPERON(2),
		ACRO_1_AIL_1_FLAP(3),
		ACRO_1_AIL_2_FLAP(4),
		ACRO_2_AIL_1_FLAP(5),
		ACRO_2_AIL_2_FLAP(6),
		ACRO_FOUR_AIL(7),
		ACRO_ELEVON(8),
		ACRO_ELEVON_B(9);
		private int value;
		WINGTYPE(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return value;
		}
	}
	
	public enum TAILTYPE {
		ACRO_NORMAL(0),
		ACRO_DUAL_ELE(1),
		ACRO_DUAL_RUD(2),
		ACRO_DUAL_RUD_ELE(3),
		ACRO_V_TAIL_A(4),
		ACRO_ELEVON_NORUDDER(5),
		ACRO_ELEVON_RUDDER(6),
		ACRO_ELEVON_DUALRUDDER(7);
		
		/**
		 * Equals the value of ACRO_ELEVON_NORUDDER, the first of the three ELEVON tail types.
		 */
		public static int elevonOffset = 5;
		private int value;
		TAILTYPE(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return value;
		}
	}
}
