/*
 * Checks that a 16-byte mix record of all 0xFF bytes, as erased storage holds, decodes with an
 * SW_NULL condition and is re-encoded with byte 4 as 0.
 */
package org.brinodex.programmer.models;

import org.brinodex.programmer.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AS3X_V2_ParametersTest {
	@Test
	public void anErasedMixRecordReadsAsInhibitAndIsWrittenBack() {
		TestApp.start();
		byte[] erased = new byte[16];
		Arrays.fill(erased, (byte) 0xFF);
		AS3X_V2_Parameters.STR_FP_MIXES mix = new AS3X_V2_Parameters().getFPRegs().mixes[0];
		mix.setAsBytes(erased);
		assertEquals(AS3X_V2_Parameters.MIX_SW.SW_NULL, mix.conditionID);
		assertEquals(0, mix.getAsBytes()[4]);
	}
}
