/*
 * Shown when the model cache cannot be used, with a dialog that cannot be cancelled. Reset deletes
 * "Models.data" and relaunches the app's launch activity, clearing the task. Exit closes this
 * activity.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.brinodex.programmertk.R;

public class CacheErrorActivity extends Activity 
{
	private AlertDialog resetDialog;

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_cache_error );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Prompting in onResume shows the dialog again each time the activity returns to the
		// foreground, unless it is still open.
		if ( resetDialog == null || !resetDialog.isShowing() )
			promptForCacheReset();
	}
	
	private void promptForCacheReset()
	{
		AlertDialog.Builder resetConfirm = new AlertDialog.Builder( this );
		
		resetConfirm.setTitle( R.string.cache_error );
		resetConfirm.setMessage( R.string.cache_error_msg );
		resetConfirm.setIconAttribute( android.R.attr.alertDialogIcon );
		// The dialog can only be closed through its two buttons.
		resetConfirm.setCancelable( false );
		
		resetConfirm.setPositiveButton( getString( R.string.reset ), new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick( DialogInterface dialog, int id ) 
			{ 
				dialog.dismiss();

				// If removal returns false, the dialog has already been dismissed and nothing else
				// happens until the next onResume shows it again.
				if ( ((AS3XManager)getApplication()).removeModelCache( "Models.data" ) == true )
				{
					Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
					
					i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
					
					startActivity( i );
				}
			}
		});

		resetConfirm.setNegativeButton( getString( R.string.exit ), new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick( DialogInterface dialog, int which ) 
			{
				dialog.dismiss();
				
				finish();
			}
		});

		// The shown dialog is kept so onResume can tell whether it is still open.
		resetDialog = resetConfirm.show();
	}
}
