/*
 * Holds the 64-byte DXe system block. STR_TX_SYSTEM unpacks the bytes into typed fields and packs
 * them back, and the outer methods present those fields in user terms. Stick mode is shifted by
 * one, the three low-battery thresholds are converted between raw counts and volts, and the
 * battery type comes from matching the thresholds against two preset triples, with anything else
 * reported as CUSTOM. Every accessor works on the one shared STR_TX_SYSTEM, and edits to its
 * fields reach its byte buffer only when objectMembersToBytes runs.
 */
package org.brinodex.programmer.models;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

public class DXe_System
{
	/**
	 * This is the one struct that every accessor reads and writes, and getSystemRegs returns this
	 * same instance rather than a copy.
	 */
	private STR_TX_SYSTEM txSystem;

	/**
	 * Preset triples in raw threshold counts, each falling from LED start to buzzer start to
	 * buzzer end; getBatteryType and setBatteryType use these exact values.
	 */
	private static final int ALKA_LED = 1462;
	private static final int ALKA_BUZZ  = 1370;
	private static final int ALKA_END   = 1337;
	private static final int LI_LED = 2055;
	private static final int LI_BUZZ  = 2025;
	private static final int LI_END   = 1992;
	
	/**
	 * Fields follow the byte offsets in their comments: one int, three shorts, eight single bytes
	 * and 46 spare bytes fill SIZE, which is 64.
	 */
	public class STR_TX_SYSTEM extends Parameters.PsuedoUnion
    {	
        public int switches;        // 0 - 3

        public short lowBatteryLedStart;     // 4 - 5
        public short lowBatteryBuzzerStart;  // 6 - 7
        public short lowBatteryBuzzerEnd;    // 8 - 9
        public byte stickMode;         // 10
        public byte rangeTestSwitch;   // 11
        public byte bindSwitch;        // 12
        public byte trimRepeat;            // 13
        public byte trimNextRepeat;        // 14
        public byte trimNextDelta;         // 15
        public byte trimMinRepeat;         // 16
        public byte wirelessTrainer;         // 17
        //****** Spare
        public byte[] rfu = new byte[46];   // 18 - 63
        /**
         * Java runs field initializers such as rfu after super returns, so rfu already exists when
         * bytesToObjectMembers fills it.
         */
        public STR_TX_SYSTEM(byte acquiredBytes[])
        {
        	super(acquiredBytes);
        	bytesToObjectMembers();
        }
        STR_TX_SYSTEM()
        {
        	super(new byte[SIZE]);
        	bytesToObjectMembers();
        }

		// Multi-byte values are stored little-endian
		@Override
		void objectMembersToBytes()
		{
			int counter = 0;
    		asBytes[counter++] = (byte)(switches	    & 0xff);
    		asBytes[counter++] = (byte)(switches >> 8	& 0xff);
    		asBytes[counter++] = (byte)(switches >> 16 	& 0xff);
    		asBytes[counter++] = (byte)(switches >> 24 	& 0xff);
			// For example LI_LED 2055 (0x0807) is written as 0x07 then 0x08.
			asBytes[counter++] = (byte)(lowBatteryLedStart 	  & 0xff);
			asBytes[counter++] = (byte)(lowBatteryLedStart >> 8 	& 0xff);
			asBytes[counter++] = (byte)(lowBatteryBuzzerStart 	  & 0xff);
			asBytes[counter++] = (byte)(lowBatteryBuzzerStart >> 8  & 0xff);	
			asBytes[counter++] = (byte)(lowBatteryBuzzerEnd 	  & 0xff);
			asBytes[counter++] = (byte)(lowBatteryBuzzerEnd >> 8    & 0xff);
			asBytes[counter++] = stickMode;
			asBytes[counter++] = rangeTestSwitch;	
			asBytes[counter++] = bindSwitch;
			asBytes[counter++] = trimRepeat;
			asBytes[counter++] = trimNextRepeat;
			asBytes[counter++] = trimNextDelta;
			asBytes[counter++] = trimMinRepeat;
			asBytes[counter++] = wirelessTrainer;
			System.arraycopy(rfu, 0, asBytes, counter, rfu.length);
		}

		@Override
		void bytesToObjectMembers()
		{
			int counter = 0;
    		// Java bytes are signed, so each byte is masked after its shift; without the mask, a
    		// byte like 0xF0 would sign-extend into the higher bits.
    		switches = (((asBytes[counter++]		& 0xff)	    ) |
    				((asBytes[counter++] << 8		& 0xff00) ) |
					((asBytes[counter++] << 16		& 0xff0000) ) |
					((asBytes[counter++] << 24      & 0xff000000) ) );

			lowBatteryLedStart = (short)(((asBytes[counter++]		& 0xff)	) |
										((asBytes[counter++] << 8	& 0xff00) ) ); 	
			lowBatteryBuzzerStart = (short)(((asBytes[counter++]		& 0xff)	) |
											((asBytes[counter++] << 8	& 0xff00) ) );
			lowBatteryBuzzerEnd = (short)(((asBytes[counter++]		& 0xff)	) |
											((asBytes[counter++] << 8	& 0xff00) ) );	
			stickMode = asBytes[counter++];
			rangeTestSwitch = asBytes[counter++];	
			bindSwitch = asBytes[counter++];
			trimRepeat = asBytes[counter++];
			trimNextRepeat = asBytes[counter++];
			trimNextDelta = asBytes[counter++];
			trimMinRepeat = asBytes[counter++];
			wirelessTrainer = asBytes[counter++];
			System.arraycopy(asBytes, counter, rfu, 0, rfu.length);
		}
	}
    
    public enum BatteryType
    {
        ALKA,
        LIPO,
        CUSTOM;

        @Override
        public String toString()
        {
        	// Labels come from string resources through AS3XManager.context, which must be
        	// non-null when toString runs.
        	Resources res = AS3XManager.context.getResources();
            switch (this)
            {
            	case ALKA:
            		return res.getString(R.string.alka_nimh);
            	case LIPO:
            		return res.getString(R.string.lipo_liion);
            	case CUSTOM:
            		return res.getString(R.string.custom);
                default:
                	return res.getString(R.string.na);
            }
        }

    }

	public static final int SIZE = 64;


	DXe_System()
	{
		txSystem = new STR_TX_SYSTEM();
	}

	public DXe_System(byte[] bytes)
	{
		txSystem = new STR_TX_SYSTEM(bytes);
	}

	// Stick mode is stored zero-based
	public int getStickMode()
	{
		// For example a stored 1 reads as mode 2, and setStickMode(2) stores 1.
		return txSystem.stickMode+1;
	}

	public void setStickMode(final int stickMode)
	{
		txSystem.stickMode = (byte)(stickMode-1);
	}

	// Raw 12-bit counts scaled to a 13.3 V full range
	public float[] getBatteryThresholds()
	{
		// The order is LED start, buzzer start, buzzer end; for example LI_LED 2055 gives 2055 ×
		// 13.3 / 4095 ≈ 6.67 V.
		final float[] batThresholds = {(float) (txSystem.lowBatteryLedStart*13.3/4095),
				(float) (txSystem.lowBatteryBuzzerStart*13.3/4095),
				(float) (txSystem.lowBatteryBuzzerEnd*13.3/4095)};
		return batThresholds;
	}
	
    public void setBatteryThresholds(final float[] voltage)
    {
    	// Takes the same three-value order, and Math.round picks the nearest count: 6.65 V gives
    	// 2047.5 and stores 2048, so converted voltages may miss the preset counts.
    	txSystem.lowBatteryLedStart = (short)Math.round(voltage[0]/13.3*4095);
    	txSystem.lowBatteryBuzzerStart = (short)Math.round(voltage[1]/13.3*4095);
    	txSystem.lowBatteryBuzzerEnd = (short)Math.round(voltage[2]/13.3*4095);
    }

	public static ArrayList getBatteryTypes()
	{
		final List<BatteryType> list = Arrays.asList(BatteryType.values());
		return new ArrayList(list);
	}

	public BatteryType getBatteryType()
	{
		// All three counts must equal a preset exactly; a single differing count makes the result
		// CUSTOM.
		if (txSystem.lowBatteryLedStart == ALKA_LED && txSystem.lowBatteryBuzzerStart == ALKA_BUZZ && txSystem.lowBatteryBuzzerEnd == ALKA_END)
		{
			return BatteryType.ALKA;
		}
		else if (txSystem.lowBatteryLedStart == LI_LED && txSystem.lowBatteryBuzzerStart == LI_BUZZ && txSystem.lowBatteryBuzzerEnd == LI_END)
		{
			return BatteryType.LIPO;
		}
		else
			return BatteryType.CUSTOM;
	}

	public void setBatteryType(final BatteryType bType)
	{
		// CUSTOM has no case, so choosing it leaves the current thresholds untouched.
		switch (bType)
		{
		case ALKA:
			txSystem.lowBatteryLedStart = ALKA_LED;
			txSystem.lowBatteryBuzzerStart = ALKA_BUZZ;
			txSystem.lowBatteryBuzzerEnd = ALKA_END;
			break;
		case LIPO:
			txSystem.lowBatteryLedStart = LI_LED;
			txSystem.lowBatteryBuzzerStart = LI_BUZZ;
			txSystem.lowBatteryBuzzerEnd = LI_END;
			break;
		}
	}

	public STR_TX_SYSTEM getSystemRegs()
	{
		return txSystem;
	}
}
