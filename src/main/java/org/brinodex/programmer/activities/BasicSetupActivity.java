/*
 * Edits the current model's name, photo and type-specific settings. The name is shown on create
 * and written back on pause, where all models are saved. Tapping the photo opens a context menu to
 * take a photo, pick one from the gallery or clear it. Results arrive in onActivityResult and are
 * scaled to 230×230, shown, and stored in the model cache. A fragment chosen by model type
 * supplies the remaining settings.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Model.ModelType;
import org.brinodex.programmertk.R;

public class BasicSetupActivity extends Activity 
{	
	/**
	 * Request codes let onActivityResult tell which launched activity has returned.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int GALLERY_REQUEST = 2;
	private static final int IMAGE_CROP_REQUEST = 3;
	
	private EditText modelNameEditText;
	private ImageView modelImageView;
	private Spinner typeSpinner;
   
	private Model currentModel;

	/**
	 * Two-way mapping between spinner position and model type. typeToSpinnerMap is Guava's inverse
	 * view of the same map, so both directions always agree.
	 */
	private static final HashBiMap<Integer, ModelType> spinnerToTypeMap = HashBiMap.create();
	
	private static final BiMap<ModelType, Integer> typeToSpinnerMap;
	static
	{
		spinnerToTypeMap.put( 0, ModelType.AS3X_V1 );
		spinnerToTypeMap.put( 1, ModelType.DXe );

		typeToSpinnerMap = spinnerToTypeMap.inverse(); 
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_basic_setup );
   
		getActionBar().setDisplayHomeAsUpEnabled( true );
   
		currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
   
		// Prepare text box.
		modelNameEditText = (EditText) findViewById( R.id.model_name );
		modelNameEditText.setText( currentModel.getName() );
		
		modelImageView = (ImageView)findViewById( R.id.model_photo );
		Bitmap photo = ((AS3XManager)getApplication()).modelCache.getModelBitmap( currentModel );
		
		// A model with no stored bitmap shows the default icon.
		if ( photo != null )
		{
			modelImageView.setImageBitmap( photo );
		}
		else
		{
			modelImageView.setImageResource( R.drawable.default_model_icon );
		}
		
		registerForContextMenu( modelImageView );
		
		// A plain tap opens the same context menu that a long press would.
		modelImageView.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View v ) 
			{
				BasicSetupActivity.this.openContextMenu( v );
			}
		});
	      
		loadTypeFragment();
	}
	
	/**
	 * Picks the settings fragment for the model's type. A type with no case leaves the container
	 * unchanged. replace removes any fragment already in the container, so it cannot stack.
	 */
	private void loadTypeFragment()
	{
		Fragment typeFragment = null;
		
		switch ( currentModel.type )
		{
		case AS3X_V1:
			
			typeFragment = new AS3XBasicSetupFragment();
			
			break;
		
		case DXe:
			
			typeFragment = new DXeBasicSetupFragment();
			
			break;
		
		default:
			break;
		}
		
		if ( typeFragment != null )
		{
			// Add type fragment to setup activity.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
			fragmentTransaction.replace( R.id.fragment_container, typeFragment );
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );
		
		MenuInflater inflater = getMenuInflater();
	
		inflater.inflate( R.menu.photo_context_menu, menu );
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) 
	{
		boolean handled = false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch ( item.getItemId() ) 
		{
		case R.id.take_new_photo:
	
			takePhoto();
			
			handled = true;
			
			break;
			
		// Removes the stored image from the cache and falls back to the default icon.
		case R.id.clear_model_photo:
			
			((AS3XManager)getApplication()).modelCache.removeModelImage( currentModel );
			
			modelImageView.setImageResource( R.drawable.default_model_icon );
			
			handled = true;
			
			break;
			
		case R.id.photo_from_gallery:
			
			pickFromGallery();
			
			handled = true;
			
			break;
	
		default:
			
			handled = super.onContextItemSelected( item );
			
			break;
		}
		
		return handled;
	}
   
	@Override
	public void onResume()
	{
		super.onResume();
	}
   
	@Override
	public void onPause() 
	{      
		super.onPause();
      
		// The current model is fetched again before the trimmed name is set, then every model is
		// saved. Because this is in onPause, it runs each time the activity leaves the foreground.
		currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
		
		currentModel.setName( modelNameEditText.getText().toString().trim() );
		
		((AS3XManager)getApplication()).saveModels();
	}
	
	public void takePhoto1() {
	    Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

	    File photoFile = new File( getExternalCacheDir(), "temp.jpg" );  // create a temporary file

	    if ( photoFile != null )
	    {
	        cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( photoFile ) );
	        startActivityForResult( cameraIntent, CAMERA_REQUEST );
	    }
	}
	
	public void pickFromGallery1() {
	    Intent photoPickerIntent = new Intent( Intent.ACTION_GET_CONTENT );
	    photoPickerIntent.setType( "image/*" );
	    
	    startActivityForResult( photoPickerIntent, GALLERY_REQUEST );
	}
	
	/**
	 * No EXTRA_OUTPUT is given, so the camera returns a small bitmap in the "data" extra, which
	 * onActivityResult reads. A device with no camera activity gets a toast instead of a crash.
	 */
	public void takePhoto() 
	{
	    Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

	    try
	    {
	    	startActivityForResult( cameraIntent, CAMERA_REQUEST );
	    }
	    catch( ActivityNotFoundException ex )
	    {
	    	ex.printStackTrace();
	    	
	    	Toast.makeText( this, "Camera is not available for this device", Toast.LENGTH_SHORT ).show();
	    }
	}
	
	public void pickFromGallery() 
	{
	    Intent photoPickerIntent = new Intent( Intent.ACTION_PICK );
	    
	    photoPickerIntent.setType( "image/*" );
	    photoPickerIntent.setAction( Intent.ACTION_GET_CONTENT );
	    
	    startActivityForResult( photoPickerIntent, GALLERY_REQUEST );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// A null result, such as from a cancelled pick, changes nothing.
		if ( data != null )
		{
			// Camera Capture.
			if ( requestCode == CAMERA_REQUEST && resultCode == RESULT_OK ) 
			{
				Bitmap bitmap = (Bitmap)data.getExtras().get( "data" );

				// Scaled to a 230-pixel square regardless of aspect ratio, without filtering.
				Bitmap photo = Bitmap.createScaledBitmap( bitmap, 230, 230, false );

				if ( photo != null )
				{
					modelImageView.setImageBitmap( photo );
				}
				else
				{
					modelImageView.setImageResource( R.drawable.default_model_icon );
				}
				
				savePhoto( photo );

			} // Gallery Pick.
			else if ( requestCode == GALLERY_REQUEST && resultCode == RESULT_OK )
			{
				// A MediaStore file path is tried first; when it is null or cannot be read the image
				// is read through the URI's file descriptor.
				String path = getPathFromURI( data.getData() );
				
				if ( path != null && new File( path ).canRead() )
				{
					// The bounds are read first, so that a full-size photo is decoded at a fraction
					// of its size that is still no smaller than the 230 pixels it is scaled to.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile( path, options );
					// A 3000×4000 photo gives 3000 / 230 = 13. BitmapFactory rounds that down to
					// 8, giving 375×500. A 200×300 image gives 0, which max raises to 1, meaning
					// full size.
					options.inSampleSize = Math.max( 1, Math.min( options.outWidth, options.outHeight ) / 230 );
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile( path, options );

					// A decode that fails yields null, and the view and stored photo stay as they
					// were.
					if ( bitmap != null )
					{
						Bitmap photo = Bitmap.createScaledBitmap( bitmap, 230, 230, false );

						if ( photo != null )
						{
							modelImageView.setImageBitmap( photo );
						}
						else
						{
							modelImageView.setImageResource( R.drawable.default_model_icon );
						}

						savePhoto( photo );
					}
				}
				else
				{				
					// No file path available, read through a file descriptor instead.
					Uri uri = data.getData();

					Bitmap bitmap = null;
					
					try 
					{
						bitmap = getBitmapFromUri( uri );
					}
					catch ( IOException e ) 
					{
						e.printStackTrace();
					}

					if ( bitmap != null )
					{
						Bitmap photo = Bitmap.createScaledBitmap( bitmap, 230, 230, false );

						savePhoto( photo );

						if ( photo != null )
						{
							modelImageView.setImageBitmap( photo );
						}
						else
						{
							modelImageView.setImageResource( R.drawable.default_model_icon );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the DATA column of the first row, or null when the query yields no cursor, no rows
	 * or no such column.
	 */
	public String getPathFromURI( Uri contentUri ) 
	{
		String res = null;
		
		String[] proj = { MediaStore.Images.Media.DATA };
	   Cursor cursor = getContentResolver().query( contentUri, proj, null, null, null );
	   if ( cursor == null )
		 return null;
	   if ( cursor.moveToFirst() )
	   {
		 int column_index = cursor.getColumnIndex( MediaStore.Images.Media.DATA );
	 
		 if ( column_index >= 0 )
			 res = cursor.getString( column_index );
	   }
	   
	   // The cursor is closed on every path that opened it, before the result is returned.
	   cursor.close();

	   return res;
	}
	
	private Bitmap getBitmapFromUri( Uri uri ) throws IOException 
	{
	    // As for a file path: the bounds first, through a descriptor of their own as a pipe is read
	    // only once, then a decode no smaller than the 230-pixel photo.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    ParcelFileDescriptor bounds = getContentResolver().openFileDescriptor( uri, "r" );
	    BitmapFactory.decodeFileDescriptor( bounds.getFileDescriptor(), null, options );
	    // The bounds descriptor is closed before a second one is opened for the real decode.
	    bounds.close();
	    options.inSampleSize = Math.max( 1, Math.min( options.outWidth, options.outHeight ) / 230 );
	    options.inJustDecodeBounds = false;

	    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor( uri, "r" );
	    
	    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	    
	    Bitmap image = BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options );
	    
	    parcelFileDescriptor.close();
	    
	    return image;
	}

	/**
	 * A null bitmap is skipped, so the previously stored photo is kept.
	 */
	private void savePhoto( Bitmap modelPhoto )
	{
		if ( modelPhoto != null )
		{
			((AS3XManager)getApplication()).modelCache.setModelBitmap( currentModel, modelPhoto );
		}
	}
}
