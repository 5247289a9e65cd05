package org.brinodex.programmer.models;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Base class for a model. Every subclass must supply the byte-level parameter access.
 */
public abstract class Model implements Serializable
{
	private final String TAG = Model.class.getSimpleName();
	
	public String name;
	public UUID modelID;
	protected Parameters parameters;

	public int numFlightModes;
	public int numAxis;
	public ModelType type;
	
	/**
	 * Keys are signed bytes, so product IDs above 127 appear as negative values. They must match
	 * the cases in getTypeFromID.
	 */
	public static final HashMap<Byte, String> productIDMap = new HashMap<Byte, String>();
	
	static
	{
		productIDMap.put(AS3X_V1_Parameters.AR9350_ID, "AR9350");
		productIDMap.put(AS3X_V1_Parameters.AR7350_ID, "AR7350");
		productIDMap.put(AS3X_V1_Parameters.AR636_ID, "AR636");
		productIDMap.put(AS3X_V1_Parameters.AR6335_ID, "AR6335");
		productIDMap.put((byte) -17, "DXe");
	}
	
	public enum ModelType
	{
		AS3X_V1,
		AS3X_V2,
		DXe;
		/**
		 * Unknown IDs return null, and the shown switch never returns AS3X_V2.
		 */
		public static ModelType getTypeFromID(final byte productID)
		{
			ModelType retVal = null;
			switch(productID)
			{
			case AS3X_V1_Parameters.AR636_ID: // AR636
			case AS3X_V1_Parameters.AR6335_ID: // AR6335
			case AS3X_V1_Parameters.AR9350_ID: // AR9350
			case AS3X_V1_Parameters.AR7350_ID: // AR7350
				retVal = AS3X_V1;
				break;
			case -17: // DXe
				retVal = DXe;
				break;
			}
			return retVal;
		}
	}
	
	public class AboutPair
	{
		public String name;
		public String value;
		
		AboutPair(final String name, final String val)
		{
			this.name = name;
			this.value = val;
		}
	}
	
	/**
	 * Leaves name, ID, type and parameters null and the counts at 0.
	 */
	public Model() 
	{
		Log.v(TAG, "Model");
	}
	/**
	 * Constructor for creating a new Model from Scratch
	 * @param name
	 * @param type
	 */
	protected Model(final String name, final ModelType type) 
	{
		// Calls trim, so name must not be null.
		this.name = name.trim();
		// Each new model, including a copy, gets a fresh random ID.
		modelID = UUID.randomUUID();
		this.type = type;
		switch (type)
		{
			case AS3X_V1:
				this.parameters = new AS3X_V1_Parameters();
				numFlightModes = 3;
				numAxis = 3;
				break;
			case DXe:
				this.parameters = new DXe_Parameters();
				numFlightModes = 5;
				numAxis = 3;
				break;
		}
	}
	
	/**
	 * Constructor for creating a new Model from an Existing Model
	 * @param model
	 */
	public Model(final Model model) 
	{
		// This builds default parameters first, then replaces them with a copy of the source's. It
		// throws if the source's class does not match its type.
		this(model.getName(), model.type);
        switch (type)
        {
			case AS3X_V1:
				if (model instanceof AS3X_Model)
					parameters = new AS3X_V1_Parameters((AS3X_V1_Parameters)(model.getParameters()));
				else
					throw new UnsupportedOperationException();
				break;
			case DXe:
				if (model instanceof DXe_Model)
					parameters = new DXe_Parameters((DXe_Parameters)(model.getParameters()));
				else
					throw new UnsupportedOperationException();
				break;
        }
		// Copied after the delegate call so the source's counts override the defaults set by type.
		numFlightModes = model.numFlightModes;
		numAxis = model.numAxis;
	}
	
	/**
	 * Return the name of the Model
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set the name of the model
	 */
	public void setName(final String newName)
	{
		name = newName;
	}
	
	public ModelType getType()
	{
		return type;
	}
	
	/**
	 * Resets the parameters object to defaults and rebuilds the Model representation from it
	 */
	public void reset()
	{
		// Only parameters are reset here; name, ID and the counts are kept.
		switch (type)
		{
			case AS3X_V1:
				this.parameters = new AS3X_V1_Parameters();
				break;
			case DXe:
				this.parameters = new DXe_Parameters();
				break;
		}
		// Must run after the replacement so the model reflects the new default parameters.
		updateFromParameters();
	}
	
	public boolean IsValidID(final byte id)
	{
		Log.v(TAG, "ModelType " + type);
		Log.v(TAG, "ModelType getTypeFromID" + ModelType.getTypeFromID(id));
		// True only when the ID maps to this model's type.
		return (ModelType.getTypeFromID(id) == type);
	}
	
	public boolean isCompatibleDowngradeID(final byte deviceID)
	{
		// Accepts every device ID.
		return true;
	}

	public abstract Parameters getParameters();

	public abstract boolean  isCompatibleParameterVersion(final byte paramVersion);	
	
	public abstract byte getProductID();
	public abstract void setProductID(final byte productID);
	
	public abstract byte getParameterVersion();

	public abstract int getNumOutputs();
	
	/**
	 * Applies model-specific settings
	 * 
	 * @param parameters
	 * Parent JsonObject
	 * 
	 */
	public abstract void processModelSpecificJson(final JsonObject parameters);
	
	/**
	 * rebuilds model from parameters object
	 */
	public abstract void updateFromParameters();
	
	/**
	 * @return serial text
	 */
	public abstract String getSerialText();
	
	/**
	 * @return subtext for model name
	 */
	public abstract String getSubText();
	
	/**
	 * 
	 * @return name-value pair of serial text, firmware rev, parm rev<br>
	 * as well as any other 'about' data.
	 */
	public abstract ArrayList<AboutPair> getAboutItems();
}
