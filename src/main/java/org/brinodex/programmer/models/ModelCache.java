/*
 * Keeps the app's list of models, the index of the selected one, and a map from each model UUID to
 * a small match number. The list and map are saved together as one private file: a JSON object
 * holding two Base64 strings of Java-serialized data. The constructor loads that file or starts
 * with one default model. Callers then change the list through the add, copy, retype and remove
 * methods, and must call saveModelManager to write the changes back. Each model's picture is a PNG
 * named by its UUID in an "images" folder. Export writes one model's JSON as a .srm file in the
 * cache folder and shares it through a content URI.
 */
package org.brinodex.programmer.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.brinodex.programmertk.R;

public class ModelCache
{
	/**
	 * Name of the private file in the app's files folder that holds the saved list and map.
	 */
	private String				cacheName;
	/**
	 * Position in models of the selected model; the add and copy methods move it to the new entry,
	 * and removeModel shifts it down.
	 */
	public int					currentModelIndex;
	/**
	 * Public, so callers may change the list directly; saveModelManager writes whatever it holds.
	 */
	public ArrayList<Model>		models;
	/**
	 * Maps a model UUID to its match number, which getModelMatchID hands out starting at 0.
	 */
	private HashMap<UUID, Integer>	modelMatchMap;

	/**
	 * Used to reach the files folder, the file streams and the string resources.
	 */
	public Context	appContext;

	/**
	 * Throws on an unreadable or malformed file, including a failed cast or an unknown class
	 * during deserialization. Either branch leaves at least one model in the list, and the images
	 * folder is created at the end.
	 */
	@SuppressWarnings("unchecked")
	public ModelCache(String cacheName, Context applicationContext)
			throws JsonIOException, JsonSyntaxException, IOException, ClassNotFoundException
	{
		appContext = applicationContext;
		models = new ArrayList<Model>();
		modelMatchMap = new HashMap<UUID, Integer>();
		this.cacheName = cacheName;

		// Init Models
		File modelCache = appContext.getFileStreamPath(cacheName);
		// An existing, non-empty file must be a JSON object with both "models" and "modelMatchMap"
		// string fields; anything else throws, so the caller gets the failure instead of a partial
		// cache. An empty file is the one a first run creates before any save.
		if (modelCache.exists() && modelCache.length() > 0)
		{
			// --
			// Read the file
			// --
			JsonParser parser = new JsonParser();
			// The reader is closed in the finally block even when parse throws on bad JSON.
			FileReader fileReader = new FileReader(modelCache);
			JsonElement readJSON;
			try {
				readJSON = parser.parse(fileReader);
			} finally {
				fileReader.close();
			}

			JsonObject jsonObj = null;
			try {
				// getAsJsonObject throws IllegalStateException when the top level is an array or a
				// primitive; it is rethrown as the JsonIOException the constructor declares.
				jsonObj = readJSON.getAsJsonObject();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				throw new JsonIOException("Not a JSON Object");
			}
			if(jsonObj == null) throw new JsonIOException("Json Object is NULL");
			
			ObjectInputStream objectReader = null;

			try {
				// -- get both JSON Elements
				JsonElement modelsJSONEl = jsonObj.get("models");
				JsonElement modelMatchMapJSONEl = jsonObj.get("modelMatchMap");
				if((modelsJSONEl == null) || (modelMatchMapJSONEl == null)) throw new JsonIOException("JSON Elements are null");
				
				// -- decode the Base64 strings into bytes
				byte[] modelsBytes = Base64.decode(modelsJSONEl.getAsString(), Base64.DEFAULT);
				byte[] modelMatchMapBytes = Base64.decode(modelMatchMapJSONEl.getAsString(), Base64.DEFAULT);

				// -- deserialize them back into objects
				objectReader = new ObjectInputStream(new ByteArrayInputStream(modelsBytes));
				// The cast checks only the outer collection class; the element types are not
				// checked here.
				models = (ArrayList<Model>) objectReader.readObject();
				objectReader.close();
				
				objectReader = new ObjectInputStream(new ByteArrayInputStream(modelMatchMapBytes));
				modelMatchMap = (HashMap<UUID, Integer>) objectReader.readObject();
				objectReader.close();
			} finally {
				// Closes the stream left open when a read or a cast throws part-way.
				if(objectReader != null) objectReader.close();
			}
			
			if(models.size() == 0)
				addModel(appContext.getApplicationContext().getString(R.string.first_model),Model.ModelType.DXe);

		} else
		{
			// --
			// The file doesn't exist or is empty, create it and the default model
			// --
			FileOutputStream fos = appContext.openFileOutput(cacheName, Context.MODE_PRIVATE);
			addModel(appContext.getApplicationContext().getString(R.string.first_model),Model.ModelType.DXe);
			fos.close();
		}
		
		// The images folder sits beside the cache file; creating it here gives later image writes
		// a parent folder.
		File fpImagesFolder = appContext.getFileStreamPath("images");
		if(fpImagesFolder.exists() == false)
		{
			fpImagesFolder.mkdirs();
		}
	}

	/**
	 * Deletes only the saved file; the in-memory list, the map and the images stay. Returns false
	 * if there was no file to delete.
	 */
	public boolean removeModelCache()
	{
		File modelcache = appContext.getFileStreamPath(cacheName);
		return modelcache.delete();
	}

	/**
	 * Writes the layout the constructor reads: the key "models" and the key "modelMatchMap", each
	 * a Base64 string of one serialized collection. The file is overwritten each time. I/O errors
	 * are printed and not passed on, so callers get no sign that a save failed.
	 */
	public void saveModelManager()
	{
		try {
			JsonObject modelCacheJSON = new JsonObject();

			// Serialize model ArrayList
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);

			out.writeObject(models);
			out.close();
			byte[] objBytes = bos.toByteArray();
			String objbase64string = Base64.encodeToString(objBytes, Base64.DEFAULT);
			bos.close();

			// Serialize model match map
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(modelMatchMap);
			byte[] objBytesModelMatches = bos.toByteArray();
			String objbase64stringModelMatches = Base64.encodeToString(objBytesModelMatches, Base64.DEFAULT);
			out.close();
			bos.close();

			modelCacheJSON.add("models", new JsonPrimitive(objbase64string));
			modelCacheJSON.add("modelMatchMap", new JsonPrimitive(objbase64stringModelMatches));

			FileOutputStream fos = appContext.openFileOutput(cacheName, Context.MODE_PRIVATE);

			fos.write(new Gson().toJson(modelCacheJSON).getBytes());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands out match numbers per UUID: an empty map gives 0, and an unseen UUID gets the largest
	 * stored value plus one. With stored values 0, 1 and 3, a new UUID gets 4. A known UUID gets
	 * its stored value back unchanged. A new entry stays in the map and is saved with the next
	 * saveModelManager.
	 */
	public int getModelMatchID(UUID modelID)
	{
		int match;
		if(modelMatchMap.size() == 0)
		{
			match = 0;
			modelMatchMap.put(modelID, (Integer)match);
		}
		else
		{
			Integer matchTmp = modelMatchMap.get(modelID);
			if(matchTmp == null)
			{
				match = Collections.max(modelMatchMap.values()) +1;
				modelMatchMap.put(modelID,(Integer)match);
			}
			else
			{
				match = matchTmp.intValue();
			}
		}
		return match;
	}

	/**
	 * Builds the AS3X_Model kind and selects it; unlike the typed overload, it sets no match
	 * number.
	 */
	public boolean addModel(String modelName)
	{
		Model newModel = new AS3X_Model(modelName);
		models.add(newModel);
		this.currentModelIndex = models.indexOf(newModel);
		return true;
	}
	
	/**
	 * Types other than the two listed fall back to the AS3X_Model kind. Only models that implement
	 * ModelMatchInterface get a match number, and they get it before joining the list.
	 */
	public boolean addModel(String modelName, Model.ModelType type)
	{
		Model newModel;
		
		switch(type)
		{
			case AS3X_V1:
				newModel = new AS3X_Model(modelName);
				break;
			case DXe:
				newModel = new DXe_Model(modelName);
				break;
			default:
				newModel = new AS3X_Model(modelName);
				break;
		}
		
		if(newModel instanceof ModelMatchInterface)
		{
			((ModelMatchInterface)newModel).setModelMatchID(getModelMatchID(newModel.modelID));
		}
		models.add(newModel);
		this.currentModelIndex = models.indexOf(newModel);
		return true;
	}

	/**
	 * Appends a copy of the model at modelIndex with " copy" added to its name and selects it; an
	 * unknown type returns false and adds nothing. The copy's match number comes from its own
	 * modelID.
	 */
	public boolean copyModel(int modelIndex)
	{
		Model model = this.models.get(modelIndex);
		Model copy = null;
		switch(model.type)
		{
			case AS3X_V1:
				copy = new AS3X_Model((AS3X_Model)model);
				break;
			case DXe:
				copy = new DXe_Model((DXe_Model)model);
				break;
			default:
				return false; // unknown model type
		}
		if(copy instanceof ModelMatchInterface)
		{
			((ModelMatchInterface)copy).setModelMatchID(getModelMatchID(copy.modelID));
		}
		copy.setName(copy.name + " copy");
		models.add(copy);
		this.currentModelIndex = models.indexOf(copy);
		
		// copy the original model's image, if any, to the new model
		File imageSource = new File(appContext.getFileStreamPath("images"),model.modelID.toString());
		if(imageSource.exists())
		{
			FileChannel src = null, dst = null;
			try {
				src = new FileInputStream(imageSource).getChannel();
				dst = new FileOutputStream(new File(appContext.getFileStreamPath("images"),copy.modelID.toString())).getChannel();
				// Copies src.size() bytes into the new file, starting at its position 0.
				dst.transferFrom(src, 0, src.size());
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if(src != null) src.close();
					if(dst != null) dst.close();
				} catch (IOException ioe) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Deletes the model's picture, removes the model and keeps currentModelIndex on a valid entry.
	 * Example: with models A, B, C and C selected (2), removing index 1 gives 1, which is still C.
	 * Removing the selected model itself selects the one before it, and 0 stays at 0. A list left
	 * empty gets a fresh default model. The model's match map entry is kept.
	 */
	public boolean removeModel(int index)
	{
		File fpImageFile = new File(appContext.getFileStreamPath("images"), models.get(index).modelID.toString());
		fpImageFile.delete();
		
		this.models.remove(index);
		// if we assume currentindex remains we don't want it to be greater than the index
		if(this.currentModelIndex >= index) this.currentModelIndex--;
		if(this.currentModelIndex <0) this.currentModelIndex = 0;
		
		if(models.size() == 0) addModel(appContext.getApplicationContext().getString(R.string.first_model),Model.ModelType.DXe);
		return true;
	}

	public void resetCurrentModel()
	{
		resetModel(currentModelIndex);
	}

	/**
	 * After reset, the match number is looked up again by the model's modelID; a UUID already in
	 * the map gets its old number back.
	 */
	public void resetModel(int index)
	{
		Model targetModel = getModelAtIndex(index);

		targetModel.reset();
		if(targetModel instanceof ModelMatchInterface) ((ModelMatchInterface)targetModel).setModelMatchID(getModelMatchID(targetModel.modelID));
	}

	public Model getModelAtIndex(int index)
	{
		Model model = models.get(index);
		return model;
	}

	public Model getCurrentModel()
	{
		Model currentModel = models.get(currentModelIndex);
		return currentModel;
	}
	
	/**
	 * Only values at or above the list size are clamped, to the last index: with three models, 5
	 * becomes 2. Smaller values are stored as given.
	 */
	public void setCurrentModelIndex(int index)
	{
		this.currentModelIndex = (index >= models.size() ? (models.size() - 1) : index);
	}

	public int getModelCount()
	{
		return models.size();
	}
	
	public int getNumberOfType(Model.ModelType type)
	{
		Iterator<Model> i = models.iterator();
		int count = 0;
		while(i.hasNext())
		{
			if(i.next().type == type) count++;
		}
		return count;
	}
	
	/**
	 * Positions come back in ascending order; the list is empty when no model has the type.
	 */
	public ArrayList<Integer> getIndexsOfType(Model.ModelType type)
	{
		ArrayList<Integer> tempList = new ArrayList<Integer>();
		for(int index=0;index<this.getModelCount();index++)
		{
			if(getModelAtIndex(index).type == type) tempList.add(index);
		}
		return tempList;
	}

	/**
	 * The replacement keeps the old model's name and modelID, so its picture file and its match
	 * map entry stay attached to it.
	 */
	public Model setNewModelType(Model oldModel, Model.ModelType newType)
	{
		Model newModel = null;
		switch (newType) {
			case AS3X_V1:
				newModel = new AS3X_Model(oldModel.name, oldModel.modelID);
				break;
			case DXe:
				newModel = new DXe_Model(oldModel.name, oldModel.modelID);
				break;
			default:
				break;
		}
		
		if(newModel instanceof ModelMatchInterface)
		{
			((ModelMatchInterface)newModel).setModelMatchID(getModelMatchID(newModel.modelID));			
		}
		
		// Removing and inserting at the same index keeps every other model at its position.
		int oldModelIndex = this.models.indexOf(oldModel);
		this.models.remove(oldModelIndex);
		this.models.add(oldModelIndex,newModel);
		return newModel;
	}
	
	public Bitmap getModelBitmap(int index)
	{
		Model model = models.get(index);
		return getModelBitmap(model);
	}
	
	// gets the bitmap of the given model, or null if it has none
	public Bitmap getModelBitmap(Model model)
	{
		Bitmap image = null;
		File fpImageFile = new File(appContext.getFileStreamPath("images"),model.modelID.toString());
		// BitmapFactory.decodeFile also returns null when the file cannot be decoded.
		if(fpImageFile.exists()) image = BitmapFactory.decodeFile(fpImageFile.getAbsolutePath());
		return image;		
	}
	
	/**
	 * Writes the picture as a PNG under the model's UUID and replaces any earlier one; the quality
	 * argument has no effect for PNG. Errors are printed and not passed on.
	 */
	public void setModelBitmap(Model model, Bitmap imageToSave)
	{
		File fpImageFile = new File(appContext.getFileStreamPath("images"),model.modelID.toString());
		if(fpImageFile.exists())
		{
			fpImageFile.delete();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(fpImageFile);
			imageToSave.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setModelBitmap(int index, Bitmap imageToSave)
	{
		Model model = models.get(index);
		setModelBitmap(model,imageToSave);
	}
	
	// removes the bitmap of the given model
	public boolean removeModelImage(Model model)
	{
		File fpImageFile = new File(appContext.getFileStreamPath("images"),model.modelID.toString());
		// Stays false both when there is no picture and when the delete fails.
		boolean result = false;
		if(fpImageFile.exists())
		{
			result = fpImageFile.delete();
		}
		return result;
	}
	
	public boolean removeModelImage(int index)
	{
		Model model = models.get(index);
		return removeModelImage(model);
	}

	/**
	 * Product code and parameter version keep only their low byte and are written as lowercase hex
	 * with no padding: 0x1A3 gives "0xa3", 5 gives "0x5" and -1 gives "0xff". A picture, if
	 * present, is added as PNG in Base64.
	 */
	public JsonObject generateModelJSON(Model model)
	{
		JsonObject modelJSON = new JsonObject();
		
		modelJSON.add("deviceProductCode", new JsonPrimitive("0x"+Integer.toHexString(model.getProductID() & 0x000000FF)));
		modelJSON.add("parameterVersion", new JsonPrimitive("0x"+Integer.toHexString(model.getParameterVersion() & 0x000000FF)));
		modelJSON.add("name", new JsonPrimitive(model.name));
		
		Bitmap image = getModelBitmap(model);
		if(image != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, bos);
			String base64image = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			modelJSON.add("image", new JsonPrimitive(base64image));
		}
		
		// getAsBytes first copies the field values into the byte array, so the hex reflects the
		// current settings. base16 writes two uppercase characters per byte.
		byte [] registersAsBytes = model.getParameters().getFPRegs().getAsBytes();
		String hexString = BaseEncoding.base16().encode(registersAsBytes);
		
		JsonObject rawData = new JsonObject();
		rawData.add("0",new JsonPrimitive(hexString));
		modelJSON.add("rawData",rawData);
		
		// custom models data
		switch(model.type)
		{
			// Only AS3X_V1 models add the receiver and transmitter channel counts.
			case AS3X_V1:
				AS3X_Model model_AS3X = (AS3X_Model)model;
				modelJSON.add("receiverChannels", new JsonPrimitive(model_AS3X.getNumOutputs()));
				modelJSON.add("transmitterChannels", new JsonPrimitive(model_AS3X.transmitterChannels));
				break;
			case DXe:
				break;
			default:
				break;
		}
		return modelJSON;
	}
	
	public void shareModelAtIndex(int index, Context callContext)
	{
		Model targetModel = getModelAtIndex(index);
		shareModel(targetModel,callContext);
	}
	
	/**
	 * Hands the export to the system chooser and gives the receiving app read access to its
	 * content URI; callContext must be able to start an activity.
	 */
	public void shareModel(Model model, Context callContext)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, generateShareURI(model, callContext));
		sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.setType("application/srm");
		callContext.startActivity(Intent.createChooser(sendIntent, appContext.getResources().getText(R.string.share_model_via)));
	}
	
	/**
	 * Clears old exports first: if the cache folder holds more than two matching files, every one
	 * of them is deleted. Three leftovers are all cleared, while two are kept.
	 */
	public Uri generateShareURI(Model model, Context callContext)
	{
		File outFolder = callContext.getCacheDir();
		FilenameFilter srmFilter = new Filter("srm");
		File [] files = outFolder.listFiles(srmFilter);
		if(files.length > 2)
		{
			for(File file : files)
			{
				file.delete();
			}
		}
		
		JsonObject modelJSON = generateModelJSON(model);
		// The file is named after the model, so sharing a model with the same name overwrites the
		// earlier export.
		// Path separators in the name are replaced, so the file stays inside the cache folder.
		File outFile = new File(callContext.getCacheDir(),model.name.replace(File.separatorChar, '_')+".srm");
		if(outFile.exists()) outFile.delete();
		FileOutputStream out = null;
		try {
			// A write failure is only printed; a URI is still returned for whatever file exists.
			out = new FileOutputStream(outFile);
			out.write(new Gson().toJson(modelJSON).getBytes());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The authority must match a FileProvider declared for the app, with the cache folder
		// among its paths; otherwise getUriForFile throws IllegalArgumentException.
		Uri fileURI = FileProvider.getUriForFile(callContext, "org.brinodex.programmertk.fileprovider", outFile);
		return fileURI;
	}
	
	/**
	 * Accepts names that contain the text anywhere, ignoring case, so "srm" matches "a.SRM" and
	 * also names with it in the middle.
	 */
	private class Filter implements FilenameFilter
	{
		String name;
		public Filter(String name)
		{
			super();
			this.name = name;
		}
		
		@Override
		public boolean accept(File dir, String filename)
		{
			return filename.toLowerCase().contains(name.toLowerCase());
		}
	}
}
