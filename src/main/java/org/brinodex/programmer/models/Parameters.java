/*
 * Abstract serializable base for a model's settings. It holds three blocks: an identity block, a
 * register block and a 32-byte security block. Each block is a PsuedoUnion that mirrors named
 * fields in a byte array. Subclasses supply the identity and register blocks and their defaults.
 * The static maps give localized names for flight-mode indexes 0 to 4. They are filled from
 * AS3XManager.context when the class first loads, so that context must be set before Parameters is
 * first used.
 */
package org.brinodex.programmer.models;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

public abstract class Parameters implements Serializable
{
	protected BASE_STR_FP_IDENT fpIdentity;
	
	protected BASE_FP_REGS fpRegs;
	
	public STRU_SECURITY fpSecurity;

	public static final int FM_1 = 0;
	public static final int FM_2 = 1;
	public static final int FM_3 = 2;
	public static final int FM_4 = 3;
	public static final int FM_5 = 4;
	
	/**
	 * Keys are the FM_ constants; values are short names from string resources.
	 */
	public static final HashMap<Integer,String> fmShortNameMap = new HashMap<Integer,String>();
	static { 
		fmShortNameMap.put(FM_1, AS3XManager.context.getString(R.string.FM1));
		fmShortNameMap.put(FM_2, AS3XManager.context.getString(R.string.FM2));
		fmShortNameMap.put(FM_3, AS3XManager.context.getString(R.string.FM3));
		fmShortNameMap.put(FM_4, AS3XManager.context.getString(R.string.FM4));
		fmShortNameMap.put(FM_5, AS3XManager.context.getString(R.string.FM5));	
	}
	
	/**
	 * Each value is the flight_mode string plus a number one higher than its key, so FM_1 (0) ends
	 * in " 1".
	 */
	public final static HashMap<Integer,String> fmNameMap = new HashMap<Integer,String>();
	static {
		fmNameMap.put(Parameters.FM_1, AS3XManager.context.getString(R.string.flight_mode) + " 1");
		fmNameMap.put(Parameters.FM_2, AS3XManager.context.getString(R.string.flight_mode) + " 2");
		fmNameMap.put(Parameters.FM_3, AS3XManager.context.getString(R.string.flight_mode) + " 3");
		fmNameMap.put(Parameters.FM_4, AS3XManager.context.getString(R.string.flight_mode) + " 4");
		fmNameMap.put(Parameters.FM_5, AS3XManager.context.getString(R.string.flight_mode) + " 5");
	}
	
	protected abstract void setDefaults();
	
	public abstract BASE_STR_FP_IDENT getFPIdent();
	
	public abstract BASE_FP_REGS getFPRegs();
	
	public abstract int getSizeFPREGS();
	
	/**
	 * Gives the register size for a type without an instance; the DXe size is fixed here, and
	 * unknown types give 0.
	 */
	public static int getSizeFPREGS(Model.ModelType type)
	{
		int size = 0;
		switch(type)
		{
			case AS3X_V1:
				size = AS3X_V1_Parameters.SIZE_FP_REGS;
				break;
			case DXe:
				size = 1564;
				break;
			default:
				size = 0;
				break;
		}
		return size;
	}
	
	/**
	 * An inner, non-static class, so each instance belongs to an enclosing Parameters object.
	 */
	public abstract class BASE_STR_FP_IDENT extends PsuedoUnion
	{
		BASE_STR_FP_IDENT(byte[] bytes)
		{
			super(bytes);
		}
	}

	public abstract class BASE_FP_REGS extends PsuedoUnion
	{
		BASE_FP_REGS(byte[] bytes)
		{
			super(bytes);
		}
	}

	/**
	 * Holds one byte array alongside subclass fields as two views of the same data; subclasses
	 * define the copy in each direction.
	 */
	protected abstract static class PsuedoUnion implements Serializable
	{
		protected byte[]          asBytes;

		public PsuedoUnion()
		{
			super();
		}

		public PsuedoUnion(byte[] initBytes)
		{
			super();
			this.asBytes = initBytes;
		}

		/**
		 * Copies the fields into asBytes first, so the returned array shows the current field
		 * values; it is the stored field itself.
		 */
		public byte[] getAsBytes()
		{
			this.objectMembersToBytes();
			return asBytes;
		}

		/**
		 * Stores the given array as passed, then refreshes the fields from it.
		 */
		public void setAsBytes(byte[] newBytes)
		{
			this.asBytes = newBytes;
			this.bytesToObjectMembers();
		}

		abstract void objectMembersToBytes();

		abstract void bytesToObjectMembers();

	}

	public class MID implements Serializable
	{
		public byte               date = 0x00;

		public byte               id   = 0x00;

		public GUID_UNION         guid = new GUID_UNION();

		public MID()
		{
			super();
			date = 0x00;
			id = 0x00;
		}
	}

	/**
	 * The three views are separate fields, and the constructor zeroes each one.
	 */
	public class GUID_UNION implements Serializable
	{
		public int                guidAsLong       = 0x00000000;

		public byte[]             guidAsBytes      = new byte[4];

		public short[]            guidAsWords      = new short[2];

		public GUID_UNION()
		{
			super();
			this.guidAsLong = 0x00000000;
			this.guidAsBytes[0] = 0x00;
			this.guidAsBytes[1] = 0x00;
			this.guidAsBytes[2] = 0x00;
			this.guidAsBytes[3] = 0x00;
			this.guidAsWords[0] = 0x0000;
			this.guidAsWords[1] = 0x0000;
		}
	}

	/**
	 * Stores serialText as exactly 32 ASCII bytes. Writing pads with zero bytes or cuts to 32:
	 * "AB" becomes A, B and 30 zero bytes, and characters outside ASCII become '?'. Reading turns
	 * all 32 bytes into text, so zero bytes stay in the string as NUL characters.
	 */
	public class STRU_SECURITY extends PsuedoUnion
	{
		public String             serialText       = "";

		STRU_SECURITY()
		{
			super(new byte[32]);
			// Starts from 32 zero bytes, so serialText begins as 32 NUL characters.
			this.bytesToObjectMembers();
		}

		@Override
		void objectMembersToBytes()
		{
			this.asBytes = Arrays.copyOfRange(serialText.getBytes(Charset.forName("US-ASCII")), 0, 32);
		}

		@Override
		void bytesToObjectMembers()
		{
			serialText = new String(this.asBytes, Charset.forName("US-ASCII"));
		}
	}
	
}
