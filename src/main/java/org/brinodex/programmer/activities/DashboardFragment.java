/*
 * Hosts a pager of dashboard pages for the current model, together with a BLE connection button
 * and a progress bar. On every resume the model is re-read from the application's model cache and
 * a new pager adapter is built. The display-mode button switches between one page per flight mode
 * and one page per channel, and forces all pages to be rebuilt. onBleConnect and onBleDisConnect,
 * called from outside, update the icon and the progress bar and pass the event to the device list
 * dialog if it is present in the child fragment manager.
 */
package org.brinodex.programmer.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import org.brinodex.programmer.communication.ble_adapter.ListDevicesFragmentDialog;
import org.brinodex.programmer.models.FlightModeSetupInterface;
import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmertk.R;

public class DashboardFragment extends Fragment implements DialogInterface.OnDismissListener {

    private final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * currentModel and flightModeModel are the same cached model, cast to the two interfaces the pager
     * needs. flightModeModel is null for a model without flight mode setup (AS3X).
     */
    private GraphableInterface currentModel;

    private FlightModeSetupInterface flightModeModel;

    private ViewPager pager;

    private DashboardPagerAdapter dashboardPagerAdapter;

    /**
     * Child fragment manager shared by the pager adapter and the device dialog, which is found in
     * it by the tag "ListDevicesFragmentDialog".
     */
    FragmentManager fm;

    private Button bleButton;

    private ProgressBar main_progress;

    /**
     * Boolean indicating whether or not the parameters are displayed by flight
     * mode or channel.
     */
    private boolean displayByFlightmode = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.fragment_dashboard, container,
                false);

        getActivity().setTheme(R.style.SpektrumDialogTheme);

        pager = (ViewPager) theView.findViewById(R.id.dashboard_pager);
        main_progress = (ProgressBar) theView.findViewById(R.id.main_progress);
        fm = getChildFragmentManager();

        Button switchDisplayMode = (Button) theView
                .findViewById(R.id.switch_display_mode);
        switchDisplayMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                displayByFlightmode = !displayByFlightmode;
                Log.v(TAG, "displayByFlightmode " + displayByFlightmode);
                // getItemPosition returns POSITION_NONE, so this discards every page and builds
                // new ones in the new mode; the page count may change too.
                dashboardPagerAdapter.notifyDataSetChanged();
            }
        });

        bleButton = (Button) theView
                .findViewById(R.id.bleiconbutton);
        // Determine if we are displaying the correct image based on if there is a
		// current BT connection
        if (((AS3XManager) getActivity().getApplication()).spmFSKprotocol.receiverIsConnected) {
        	bleButton.setBackgroundResource(R.drawable.bleicon);
        } else {
        	bleButton.setBackgroundResource(R.drawable.bleicon_disc);        	
        }
        bleButton.setLongClickable(false);
        bleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceDialog();
			}
		});
        
        return theView;
    }

    /**
     * Hides the progress indicator.
     */
    public void hideProgress() {
        main_progress.setVisibility(View.GONE);
    }

    /**
     * Call when the ble module is connected
     */
    public void onBleConnect() {
    	// The progress bar stays visible until hideProgress or onBleDisConnect hides it.
    	main_progress.setVisibility(View.VISIBLE);
    	bleButton.setBackgroundResource(R.drawable.bleicon);
    	
    	ListDevicesFragmentDialog listDevicesFragmentDialog = 
    		(ListDevicesFragmentDialog) fm.findFragmentByTag("ListDevicesFragmentDialog");
    	
    	if (listDevicesFragmentDialog != null){
    		listDevicesFragmentDialog.setOnConnect();
    		
    		// IsButton is a static flag on the dialog class: when it is false the dialog is closed
    		// after connecting, and when it is true the dialog stays open.
    		if (!ListDevicesFragmentDialog.IsButton){
		    	if (listDevicesFragmentDialog != null
		                && listDevicesFragmentDialog.isAdded()) {
		        // An IllegalStateException from dismiss is ignored, leaving the dialog open.
		        try {
		        	listDevicesFragmentDialog.dismiss();
		          } catch (IllegalStateException e) {
		          }
		    	}
	        }
    	}
    }
    
    public void onBleDisConnect() {
    	main_progress.setVisibility(View.GONE);
    	bleButton.setBackgroundResource(R.drawable.bleicon_disc);        	
    	ListDevicesFragmentDialog listDevicesFragmentDialog = 
        		(ListDevicesFragmentDialog) fm.findFragmentByTag("ListDevicesFragmentDialog");    
    	
    	if (listDevicesFragmentDialog != null){
    		// On disconnect the dialog stays open and is only told of the new state.
    		listDevicesFragmentDialog.setOnDisConnect();
    		}
    }
    
    private void showDeviceDialog() {
   	 	ListDevicesFragmentDialog listDevicesFragmentDialog = ListDevicesFragmentDialog.newInstance();
   	 	// This uses the same tag as the lookups in onBleConnect and onBleDisConnect, so those
   	 	// callbacks reach this dialog.
   	 	listDevicesFragmentDialog.show(fm, "ListDevicesFragmentDialog");
   }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the cache is null, the model, adapter and banner from an earlier resume are kept; on
        // a first resume the pager gets no adapter.
        if (((AS3XManager) getActivity().getApplication()).modelCache != null) {
            currentModel = (GraphableInterface) ((AS3XManager) getActivity()
                    .getApplication()).modelCache.getCurrentModel();
            // Models without flight mode setup get null here, and getCount checks for that before
            // using flightModeModel.
            flightModeModel = currentModel instanceof FlightModeSetupInterface
                    ? (FlightModeSetupInterface) currentModel : null;

            // A new adapter is built on each resume so that the page count and titles match the
            // model just read.
            dashboardPagerAdapter = new DashboardPagerAdapter(fm);

            pager.setAdapter(dashboardPagerAdapter);

            ((MainActivity) getActivity()).updateModelBanner();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Rebuilds every page after a dialog that reports to this fragment is dismissed.
        dashboardPagerAdapter.notifyDataSetChanged();
    }

    public void notifyAdapter() {
        // The adapter exists only after a resume that found a model cache.
        if (dashboardPagerAdapter != null) {
            dashboardPagerAdapter.notifyDataSetChanged();
        }
    }

    private class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Each page is created fresh from the mode and the index; in flight-mode display the
        	// index is a flight mode or switch position, otherwise it is a channel index.
        	return DashboardPageFragment.newInstance(displayByFlightmode, position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged drop and recreate every page instead of keeping the
            // existing ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Flight-mode display without a flight mode model counts the positions of the switch
            // assigned to expo; for example, a 3-position switch gives 3 pages.
            if (displayByFlightmode && flightModeModel == null) {
                return currentModel.getPositionsCount(currentModel
                        .getGraphableSwitch(GraphableInterface.GraphableType.EXPO));
            }
            // Otherwise the count is the number of flight modes, or, when displaying by channel,
            // the number of expo graphables.
            return displayByFlightmode ? flightModeModel.getFMCount()
                    : currentModel.getGraphableCount(GraphableInterface.GraphableType.EXPO);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // In flight-mode display, titles come from the expo switch's position names even for
            // flight mode models; by channel, they are the graphable names.
            return displayByFlightmode ? currentModel.getPositionName(position,
                    currentModel
                            .getGraphableSwitch(GraphableInterface.GraphableType.EXPO)) : currentModel
                    .getGraphableName(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // don't do anything
        }

    }

}
