package org.brinodex.programmer.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity that registers itself as current on resume and pauses the shared FSK protocol on
 * stop, unless another activity has taken over.
 */
public class FSKActivity extends Activity {

    protected AS3XManager as3XManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(
                savedInstanceState);
        as3XManager = (AS3XManager) getApplicationContext();

    }

    @Override
    protected void onResume() {
        super.onResume();


        // Register this activity as the current activity.
        as3XManager.setCurrentActivity(this);

        // Resume the FSK protocol handler
        as3XManager.spmFSKprotocol.resume();
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    public void refresh() {
        // placeholder for activities that need to refresh themselves.
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The next activity's onResume runs before this onStop, so a new registration is visible
        // here. onPause already cleared this one, so null means no successor.
        Activity currentActivity = as3XManager.getCurrentActivity();
        // Only pause if no other activity has become current
        if (this.equals(currentActivity) || (currentActivity == null) ) {
            // Just pause the protocol handler and wait for the next activity.
            as3XManager.spmFSKprotocol.pause();
        }
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears only if this activity is still current, so a newer activity's registration is never
     * wiped.
     */
    private void clearReferences() {
        Activity currActivity = as3XManager.getCurrentActivity();
        if ((currActivity != null) && currActivity.equals(this))
            as3XManager.setCurrentActivity(null);
    }
}
