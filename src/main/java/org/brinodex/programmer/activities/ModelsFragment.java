/*
 * Shows the stored models as a ViewPager of list pages, lets the user pick, add, copy, share,
 * reset or delete them, and opens the basic setup screen after an add. Each page is a ListView
 * whose ModelListAdapter maps list rows to indexes in the shared ModelCache, which every action
 * reads and changes through the AS3XManager application object. A page takes its index list when
 * it is built. So after a change the code calls notifyDataSetChanged on the pager adapter, and its
 * POSITION_NONE answer makes the pager rebuild every page from the current cache. Model changes
 * are then followed by a refresh of MainActivity's model banner.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmertk.R;

public class ModelsFragment extends Fragment 
{
	private ProgressBar main_progress;
	
	private ViewPager	listPager;
	private ListPagerAdapter listPagerAdapter;
	
	/**
	 * Picks which models a page lists; ModelListAdapter turns each value into a list of cache
	 * indexes.
	 */
	private enum ListType { ALL, AS3X, DXe };
	
	/**
	 * Pages shown by the pager, in order; page count, page titles and the type the add button uses
	 * are all read from here by position.
	 */
	private ArrayList<ModelList> modelLists;
	
	ModelList allModels = new ModelList(ListType.ALL,R.string.all_models);
	ModelList as3xModels = new ModelList (ListType.AS3X,R.string.as3x_models);
	ModelList dxeModels = new ModelList (ListType.DXe,R.string.dxe_models);

	// Posts callBasicScreen, which onDestroyView drops: it needs this view and the activity.
	private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_show_models, container, false);

        main_progress = (ProgressBar)view.findViewById(R.id.main_progress);
		
        
	    // Rebuilt on every view creation and filled with the DXe list alone, so the pager shows a
	    // single page and the add button always sees the DXe type.
	    modelLists = new ArrayList<ModelList> ();
	    modelLists.add(dxeModels);
	  
		listPager = (ViewPager)view.findViewById(R.id.models_pager);
		// Created only after modelLists is filled, because the adapter's getCount and getPageTitle
		// read it.
		listPagerAdapter = new ListPagerAdapter();
		listPager.setAdapter(listPagerAdapter);
	
        //Add a new Aircraft profile with basic parameters
        Button addModelButton = (Button)view.findViewById(R.id.add_model_button);
        addModelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Read before addModel, so the new name carries the count from before the add:
					// with 3 models stored, the new one is named "New Model 3".
					int modelNumber = ((AS3XManager)getActivity().getApplication()).modelCache.getModelCount();

					AS3XManager manager = ((AS3XManager)getActivity().getApplication());
					// The page on screen decides the new model's type; only a DXe page passes a
					// model type, and any other type uses the one-argument addModel.
					ListType currentType = modelLists.get(listPager.getCurrentItem()).type;
					switch (currentType)
					{
						case DXe:
							manager.modelCache.addModel("New Model " + modelNumber, Model.ModelType.DXe);
							break;
						case AS3X:
						case ALL:
						default:
							manager.modelCache.addModel("New Model " + modelNumber);
					}
					
					SpektrumFSKProtocol fskProtocol = 
							((AS3XManager)getActivity().getApplication()).spmFSKprotocol;

					
					fskProtocol.readIdentityAndHardKeys();
					
					
			
					// Checked right after readIdentityAndHardKeys. If a receiver is connected,
					// callBasicScreen opens the basic setup screen 5000 ms later behind the
					// progress wheel, unless the view is destroyed first; if not, the screen opens
					// at once.
					if(fskProtocol.receiverIsConnected)
					{
						//Show the progress wheel
						main_progress.setVisibility(View.VISIBLE);
						
						//Set the callback to enter the basic screen
						mHandler.postDelayed(callBasicScreen, 5000);
					}
					else
					{
						Intent intent = new Intent(getActivity(), BasicSetupActivity.class);
						startActivity(intent);
					}

					// Rebuilds the pages so the new model appears; without it the pages keep the
					// index lists taken when they were built.
					listPagerAdapter.notifyDataSetChanged();
				}
			});
        return view;
    }

	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflated on each long press on a model row, since every page's ListView is registered
		// for context menus in instantiateItem.
		getActivity().getMenuInflater().inflate(R.menu.model_context_menu, menu);
		for(int i = 0; i < menu.size(); i++)
			setMenuItemColor(menu.getItem(i));
	}
	
	//Function to set the color of a context menu
	private void setMenuItemColor(MenuItem menuItem)
	{
		// Colors the whole title black, from 0 to its length, by wrapping it in a span and setting
		// it back.
		SpannableString s = new SpannableString(menuItem.getTitle());
	    s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
	    menuItem.setTitle(s);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row's parent is the page's ListView, and its adapter's item id is the
		// model's index in the cache rather than the row position, so every action below works on
		// the cache index.
		AdapterView<?> lView = ((AdapterView)info.targetView.getParent());
		int modelNumber = (int) lView.getAdapter().getItemId(info.position);

		switch (item.getItemId()) {
			case R.id.copy_model:
	        {
				AS3XManager manager = (AS3XManager)getActivity().getApplication();
				manager.modelCache.copyModel(modelNumber);
				
				// The toast reads whichever model is current after copyModel returns.
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
						  "Model changed to " + manager.modelCache.getCurrentModel().name, 
						  Toast.LENGTH_SHORT);
				toast.show();

				listPagerAdapter.notifyDataSetChanged();
				((MainActivity)getActivity()).updateModelBanner();
				return true;
	        }
			case R.id.share_model:
	        {
				AS3XManager manager = (AS3XManager)getActivity().getApplication();
			    manager.modelCache.shareModelAtIndex(modelNumber, getActivity());
				return true;
	        }
			case R.id.reset_model:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.reset_model_confirm);
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.reset), 
					new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							AS3XManager manager = ((AS3XManager)getActivity().getApplication());
							// The current model is reset through the manager, while any other
							// index is reset in the cache directly.
							if (modelNumber == manager.modelCache.currentModelIndex)
								manager.resetCurrentModel();
							else
								manager.modelCache.resetModel(modelNumber);

							listPagerAdapter.notifyDataSetChanged();
							((MainActivity)getActivity()).updateModelBanner();
						}
					});
				// A null listener makes the cancel button just close the dialog.
				builder.setNegativeButton(getString(R.string.cancel), null);
				AlertDialog alert = builder.show();
				alert.setCanceledOnTouchOutside(true);
				return true;
			}
			case R.id.delete_model:
	        {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.delete_model_confirm);
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.delete), 
					new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							AS3XManager manager = ((AS3XManager)getActivity().getApplication());

							// The name is read before removeModel, while the index still points at
							// the model being deleted.
							Toast toast = Toast.makeText(((AS3XManager)getActivity().getApplicationContext()),"Model "
									+ "" + manager.modelCache.getModelAtIndex(modelNumber).name + " Deleted", Toast.LENGTH_SHORT);
								  
							toast.show();
							manager.modelCache.removeModel(modelNumber);
						
							listPagerAdapter.notifyDataSetChanged();
							((MainActivity)getActivity()).updateModelBanner();
						}
					});
				builder.setNegativeButton(getString(R.string.cancel), null);
				AlertDialog alert = builder.show();
				alert.setCancelable(true);
				return true;
	        }
			default:
				return super.onContextItemSelected(item);
			
		}
	}
	
	//===================================================================================
	//Bring up the basic setup screen after connecting to the receiver
	//===================================================================================
	private Runnable callBasicScreen = new Runnable() 
	{
		// Runs on the main thread through mHandler, 5000 ms after the add button found a receiver
		// connected; it hides the progress wheel shown there and opens the basic setup screen.
		public void run() 
		{
			//Turn off the progress wheel
			main_progress.setVisibility(View.GONE);
			
			Intent intent = new Intent(getActivity(), BasicSetupActivity.class);
			startActivity(intent);
		}
	};
	
	
	/**
	 * Rebuilds the banner and the pages each time the fragment comes back, so changes made on
	 * other screens show up.
	 */
	public void onResume()
	{
		super.onResume();
		
		//Need to update the current model banner
		((MainActivity)getActivity()).updateModelBanner();
		listPagerAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onDestroyView()
	{
		// Leaving the tab or the screen before callBasicScreen runs does not open the basic screen.
		mHandler.removeCallbacks(callBasicScreen);
		super.onDestroyView();
	}
	
	//Pager
	
	private class ModelList
	{
		public ModelList(ListType listType, int nameRes)
		{
			type = listType;
			nameResource = nameRes;
				
		}
		/**
		 * Kind of page and the string resource used as its title.
		 */
		public ListType type;
		public int nameResource;
	}
	
	//Adapter for model listview
	private class ModelListAdapter extends BaseAdapter
	{
		/**
		 * Read when the adapter is built, so the fragment must be attached to its activity at that
		 * moment.
		 */
		private ModelCache modelCache = ((AS3XManager)getActivity().getApplication()).modelCache;
		/**
		 * Maps each list row to a model index in the cache. It is filled once in the constructor
		 * and never refreshed, so a changed cache needs a new adapter.
		 */
		private ArrayList<Integer> modelPositions;
		
		public ModelListAdapter(ListType type)
		{
			switch (type)
			{
				case DXe:
					modelPositions = modelCache.getIndexsOfType(Model.ModelType.DXe);
					break;
				// All models: rows map one-to-one to indexes 0 through count-1, so three models
				// give [0, 1, 2].
				case ALL:
					modelPositions = new ArrayList<Integer>();
					for (int i=0; i < modelCache.getModelCount(); i++)
						modelPositions.add(i);
					break;
				case AS3X:
					modelPositions = modelCache.getIndexsOfType(Model.ModelType.AS3X_V1);
					break;
			}
		}
		
		@Override
		public int getCount()
		{
			return modelPositions.size();
		}
		
		@Override
		public long getItemId(int position)
		{
			// Returns the cache index, not the row: if the DXe indexes are [1, 4], row 1 has id 4.
			return modelPositions.get(position);
		}
		
		@Override 
		public Object getItem(int position)
		{
			return modelCache.getModelAtIndex(modelPositions.get(position));
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int modelIndex = modelPositions.get(position);
			Model currentModel = modelCache.getModelAtIndex(modelIndex); 
			
			View gridItem;
	        // Reuses a recycled row view when the list offers one, otherwise inflates a new one;
	        // either way each field is set below.
	        if (convertView == null)
	        {  
	        	//Create a new view
	        	gridItem = getActivity().getLayoutInflater().inflate(R.layout.model_listview_item, null);
	        }
	        else
	        	gridItem = convertView;
				
	        //Set model name
			TextView itemText = (TextView)gridItem.findViewById(R.id.item_text);
			itemText.setText(currentModel.getName().trim());
		
			//Set other model details text
			TextView subText = (TextView)gridItem.findViewById(R.id.item_subtext);
			subText.setText(currentModel.getSubText().trim());
			
			//Set model image
			ImageView itemImage = (ImageView)gridItem.findViewById(R.id.item_image);
			Bitmap photo = modelCache.getModelBitmap(currentModel);
			// A model without a bitmap shows the default icon, which also replaces any image left
			// in a recycled row.
			if(photo != null)
				itemImage.setImageBitmap(photo);
			else
				itemImage.setImageResource(R.drawable.default_model_icon);
			
	        return gridItem;
		}
	}
	
	public class ListPagerAdapter extends PagerAdapter {
		
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        
	    	//Create a new list view for this position
	        ListView modelListView = (ListView)getActivity().getLayoutInflater().inflate(R.layout.pager_models_listview, null);
	        // Each page gets a fresh adapter and so a fresh index list; this is how a rebuild
	        // after notifyDataSetChanged picks up cache changes.
	        modelListView.setAdapter(new ModelListAdapter(modelLists.get(position).type));
	    
	    	//Make this list view context senstive
	        registerForContextMenu(modelListView);
	        
	        //Set what happens on an item click
	    	modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
    	  	    @Override
	    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	    {
    	    		AS3XManager manager = ((AS3XManager)getActivity().getApplication());
	    	    	int modelNumber = (int) parent.getAdapter().getItemId(position);

	    	   		// The item id is the cache index, which becomes the current model.
	    	   		manager.modelCache.setCurrentModelIndex(modelNumber);
	    	   		
	    	   		Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
							  "Model changed to " + manager.modelCache.getCurrentModel().name, 
	    	   					Toast.LENGTH_SHORT);
	    	   		toast.show();
	    	   		
			    
	    	   		((MainActivity)getActivity()).updateModelBanner();
	    	   		
	    	   		//Start of the communication
	    	   		manager.spmFSKprotocol.resetCommunication();
	    	   	}
	    	});
	    			  
	        //Add the list view to the parent container
	        container.addView(modelListView);
	 
	        //return the list view
	        return modelListView;
	    }
	 
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // Removes the page view that instantiateItem added and returned as the page's key.
	        container.removeView((ListView) object);
	    }
	 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // A page's key object is its ListView itself.
	        return view == object;
	    }
	    
	    @Override
	    public int getItemPosition(Object object)
	    {
	    	// Marks every page as stale, so each notifyDataSetChanged destroys all pages and
	    	// creates them again through instantiateItem.
	    	return POSITION_NONE;
	    }
	 
	    @Override
	    public int getCount() {
	        return modelLists.size();
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	return getString(modelLists.get(position).nameResource);
	    }
	}







}
