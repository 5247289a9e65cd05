/*
 * Checks the DXe register block at byte level against TestApp.regs(). The 1564 bytes must
 * round-trip exactly, reserved ones included. Each DXe_Model setter must change only its known
 * offsets. A DXe_Parameters copy must share no state with its source.
 */
package org.brinodex.programmer.models;

import org.brinodex.programmer.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DXe_ParametersTest {
	/** 1564 seeded random bytes: every field and the reserved tail hold values the defaults never have. */
	static byte[] randomRegs() {
		// The fixed seed makes every call return the same bytes, so aCopyIsIndependentOfItsSource
		// can rebuild its expected arrays by calling this again.
		byte[] regs = new byte[1564];
		new Random(1564).nextBytes(regs);
		return regs;
	}

	@Test
	public void aDxeModelsRegisterBytesRoundTripExactlyReservedBytesIncluded() {
		TestApp.start();
		DXe_Parameters p = (DXe_Parameters) TestApp.model().getParameters();
		assertEquals(1564, p.getSizeFPREGS());
		assertEquals(1564, p.getFPRegs().getAsBytes().length);
		byte[] regs = randomRegs();
		// A clone goes in, so the comparison array stays apart from whatever the parameters keep.
		p.getFPRegs().setAsBytes(regs.clone());
		// Only pushing the parameters back into the register bytes lets the next assertion see
		// them.
		TestApp.model().updateFromParameters();
		assertArrayEquals(regs, TestApp.regs());
	}

	@Test
	public void everyDxeSetterChangesTheBytesItShould() {
		TestApp.start();
		DXe_Model m = (DXe_Model) TestApp.model();
		// The model block starts 2 bytes in, after the little-endian model match ID in bytes 0 and
		// 1.
		final int cp = 2;
		byte[] before = TestApp.regs();
		m.setModelMatchID(7);
		m.setCompatibilityMode(true);
		m.setPositiveExpo(1, 2, 40);
		m.setNegativeExpo(2, 0, -30);
		m.setPositiveDualRate(0, 1, 80);
		m.setNegativeDualRate(2, 4, 70);
		m.setExpoDualRateSwitch(DXe_Parameters.ID.ID_SWITCH_C);
		m.setDifferentialSwitch(DXe_Parameters.ID.ID_SWITCH_F);
		m.setDifferential(0, 3, -20);
		m.setWingTailType(WingTypeInterface.WINGTYPE.ACRO_ELEVON, WingTypeInterface.TAILTYPE.ACRO_ELEVON_RUDDER);
		m.setChannelReversed(3, true);
		m.setChannelSubtrim(2, -300);
		m.setChannelTravel(9, new int[] { 120, 90 });
		m.setChannelSource(5, DXe_Parameters.ID.ID_SWITCH_D);
		m.setCurveCondition(ThrPitCurveInterface.CurveType.THR, DXe_Parameters.ID.ID_SWITCH_B);
		m.setCurveCondition(ThrPitCurveInterface.CurveType.PIT, DXe_Parameters.ID.ID_SWITCH_E);
		m.setCurve(ThrPitCurveInterface.CurveType.THR, 1, new int[] { 10, 25, 50, 75, 100 });
		m.setCurve(ThrPitCurveInterface.CurveType.PIT, 4, new int[] { 0, 25, 50, 75, 90 });
		m.setPositionsForCurve(ThrPitCurveInterface.CurveType.THR, 3, new ArrayList<Object>(Arrays.asList(0)));
		m.setCutCondition(DXe_Parameters.ID.ID_SWITCH_H);
		m.setCutPositions(new ArrayList<Object>(Arrays.asList(0, 2)));
		m.setCutValue(10);
		m.setFMCondition(FlightModeSetupInterface.FlightModeSwitch.A, DXe_Parameters.ID.ID_SWITCH_B);
		m.setFMCondition(FlightModeSetupInterface.FlightModeSwitch.B, DXe_Parameters.ID.ID_SWITCH_C);
		m.setFMCondition(FlightModeSetupInterface.FlightModeSwitch.HOLD, DXe_Parameters.ID.ID_SWITCH_I);
		m.setFMCondition(FlightModeSetupInterface.FlightModeSwitch.D, DXe_Parameters.ID.ID_SWITCH_G);
		m.setHoldPositions(new ArrayList<Object>(Arrays.asList(1)));
		m.setFMTable(new int[][] { { 0, 4, 2 }, { 1, 1, 1 }, { 2, 2, 3 } });
		m.setTrainerType(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_PLINK);
		m.setTrainerChannelControl(6, true);
		byte[] after = TestApp.regs();

		// Starting from the old bytes means any byte not set below must be left unchanged by the
		// setters.
		byte[] expected = before.clone();
		expected[0] = 7;
		expected[1] = 0;
		// Each axis block is 31 bytes (cp, cp+31, cp+62), with 2-byte expo values from offset 1.
		// Axis 1, entry 2 lands at cp+31+1+4; negative entry 0 lands at offset 11 = 1+2*5.
		put(expected, cp + 31 + 1 + 2 * 2, 40);
		put(expected, cp + 62 + 11, -30);
		// Dual rates are single bytes from offset 21 of the axis block. Negative ones start at 26
		// = 21+5.
		expected[cp + 21 + 1] = 80;
		expected[cp + 62 + 26 + 4] = 70;
		expected[cp] = expected[cp + 31] = expected[cp + 62] = 0x12;
		expected[cp + 93] = 0x15;
		put(expected, cp + 94 + 2 * 3, -20);
		expected[cp + 104] = 7;
		expected[cp + 105 + 8 * 2] = 1;
		put(expected, cp + 105 + 8 + 1, -300);
		// Travel's first value is stored negated: 120 becomes -120.
		put(expected, cp + 105 + 64 + 3, -120);
		put(expected, cp + 105 + 64 + 5, 90);
		expected[cp + 105 + 32 + 7] = 0x13;
		expected[cp + 177] = 0x11;
		expected[cp + 234] = 0x14;
		// Curve points from 0..100 become -1023..1023, e.g. 10 → 2046*10/100-1023 ≈ -818. Each
		// curve takes 10 bytes after a 7-byte header, so THR curve 1 sits at +7+10 and PIT curve 4
		// at +7+40.
		int[] thr = { -818, -511, 0, 511, 1023 }, pit = { -1023, -511, 0, 511, 818 };
		for (int i = 0; i < 5; i++) {
			put(expected, cp + 177 + 7 + 10 + 2 * i, thr[i]);
			put(expected, cp + 234 + 7 + 40 + 2 * i, pit[i]);
		}
		expected[cp + 177 + 2] = 3;
		// Cut positions 0 and 2 become the bit mask 1+4 = 0x05.
		expected[cp + 291] = 0x17;
		expected[cp + 292] = 0x05;
		put(expected, cp + 293, 1425);
		expected[cp + 295] = 0x11;
		expected[cp + 296] = 0x12;
		expected[cp + 297] = 0x18;
		expected[cp + 298] = 0x16;
		// Hold position 1 becomes bit mask 0x02.
		expected[cp + 299] = 0x02;
		// The 3x3 flight mode table is stored row by row, one byte per entry.
		byte[] table = { 0, 4, 2, 1, 1, 1, 2, 2, 3 };
		System.arraycopy(table, 0, expected, cp + 300, 9);
		expected[cp + 309] = 2;
		expected[cp + 310 + 5] = 0;
		assertArrayEquals(expected, after);

		// Slave trainer parks the model match ID at 0xfb and gives it back on leaving; heli mode
		// sets the flight mode column and both curve conditions, and clears them again.
		m.setTrainerType(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_SLAVE);
		// Slave mode also sets the trainer type byte to 3.
		assertEquals((byte) 0xfb, TestApp.regs()[0]);
		assertEquals(3, TestApp.regs()[cp + 309]);
		m.setTrainerType(DXe_Parameters.TRAINER_TYPE.TX_TRAINER_TYPE_INH);
		assertEquals(7, TestApp.regs()[0]);
		m.setHeliMode(true);
		byte[] heli = TestApp.regs();
		// Heli mode puts 0x20 in both curve conditions, clears the wing type byte and rewrites the
		// flight mode table.
		assertEquals(0x20, heli[cp + 177]);
		assertEquals(0x20, heli[cp + 234]);
		assertEquals(0, heli[cp + 104]);
		assertArrayEquals(new byte[] { 1, 4, 2, 2, 1, 1, 3, 2, 3 }, Arrays.copyOfRange(heli, cp + 300, cp + 309));
		m.setHeliMode(false);
		byte[] plane = TestApp.regs();
		assertEquals(0, plane[cp + 177]);
		assertEquals(0, plane[cp + 234]);
		assertEquals(0, plane[cp + 297]);
		assertEquals(0, plane[cp + 300]);
		m.setExpoEnabled(true);
		for (int axis = 0; axis < 3; axis++)
			for (int i = 0; i < 10; i++)
				assertEquals(30, TestApp.regs()[cp + 31 * axis + 1 + 2 * i] | TestApp.regs()[cp + 31 * axis + 2 + 2 * i] << 8);
	}

	@Test
	public void aCopyIsIndependentOfItsSource() {
		TestApp.start();
		DXe_Parameters source = (DXe_Parameters) TestApp.model().getParameters();
		source.getFPRegs().setAsBytes(randomRegs());
		source.fpSecurity.serialText = "SERIAL-1";
		DXe_Parameters copy = new DXe_Parameters(source);
		// Equal to a fresh randomRegs() right after construction, before either side changes.
		assertArrayEquals(randomRegs(), copy.getFPRegs().getAsBytes());

		// Each change below must show up only in its own object. reverse goes to 2+105, curve 2
		// point 1 to 2+177+7+20+2, outputTable[1][1] to 2+300+3*1+1, and mixRatio[0] to 2+310.
		copy.getFPRegs().model.cp.servo[0].reverse = 9;
		copy.getFPRegs().model.cp.thrCurve.curve[2].y[1] = 77;
		copy.getFPRegs().model.cp.flightMode.outputTable[1][1] = 5;
		copy.getFPIdent().fwVersion = 3;
		copy.fpSecurity.serialText = "SERIAL-2";
		source.getFPRegs().model.cp.trainer.mixRatio[0] = 42;

		byte[] sourceRegs = randomRegs(), copyRegs = randomRegs();
		sourceRegs[2 + 310] = 42;
		copyRegs[2 + 105] = 9;
		put(copyRegs, 2 + 177 + 7 + 20 + 2, 77);
		copyRegs[2 + 300 + 4] = 5;
		assertArrayEquals(sourceRegs, source.getFPRegs().getAsBytes());
		assertArrayEquals(copyRegs, copy.getFPRegs().getAsBytes());
		assertEquals(3, copy.getFPIdent().getAsBytes()[3]);
		assertEquals(0, source.getFPIdent().getAsBytes()[3]);
		assertEquals("SERIAL-1", new String(source.fpSecurity.getAsBytes(), 0, 8));
		assertEquals("SERIAL-2", new String(copy.fpSecurity.getAsBytes(), 0, 8));
	}

	/**
	 * Writes a 16-bit value low byte first, e.g. -300 = 0xFED4 gives 0xD4 then 0xFE.
	 */
	private static void put(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
	}
}
