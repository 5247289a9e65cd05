/*
 * Lists each output channel of the cached current model as a row with a normal/reverse switch, and
 * writes every toggle straight into that model. The model is saved whenever the screen pauses.
 * List positions 0 to n-1 map to 1-based model channel numbers. Toggling the first row (channel 1,
 * the throttle) is intercepted: the switch is flipped back and a confirmation dialog decides
 * whether the reversal is applied. dialogActive marks that such a dialog is pending.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.ServoSetupInterface;
import org.brinodex.programmertk.R;

public class DXeBasicReversingActivity extends Activity {
	private ListView channelListView;
	/**
	 * Holds the 0-based indices 0 to getNumOutputs()-1; the adapter adds 1 to get the model
	 * channel number, so the row holding 2 edits channel 3.
	 */
	private ArrayList<Integer> availableChannels;
	private ServoSetupInterface currentModel;
	/**
	 * True from the moment a throttle toggle is intercepted until a dialog button is pressed.
	 * While it is true, throttle switch changes take the direct-write path instead of opening
	 * another dialog, which lets the dialog code move the switch itself.
	 */
	boolean dialogActive = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dxe_reversing);
		
		currentModel = ((ServoSetupInterface) ((AS3XManager) getApplication()).modelCache
				.getCurrentModel());
		

		availableChannels = new ArrayList<Integer>();
		for (int i = 0; i < currentModel.getNumOutputs(); i++) {
			availableChannels.add(i);
		}
		channelListView = (ListView) findViewById(R.id.port_listview);
		ChannelListAdapter channelAdapter = new ChannelListAdapter();
		channelListView.setAdapter(channelAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		((AS3XManager) getApplication()).saveModels();
	}

	/**
	 * channelNum is 1-based and isChecked is the requested reverse state; by the time this runs,
	 * reverseSwitch has already been set back to its old state.
	 */
	private void showThrottleRevWarningDialog(final int channelNum, final boolean isChecked, final Switch reverseSwitch) {
        AlertDialog.Builder throttleRevDialog = new AlertDialog.Builder(this);
        throttleRevDialog.setTitle(R.string.throttlerev_warning_title);
        throttleRevDialog.setMessage(R.string.throttlerev_warning_msg);
        throttleRevDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        throttleRevDialog.setCancelable(true);
        throttleRevDialog.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The model is updated first, then setChecked fires the listener again;
                        // dialogActive is still true, so the listener takes the direct-write path
                        // and stores the same value instead of reopening the dialog.
                        currentModel.setChannelReversed(channelNum, isChecked);
                        
                        reverseSwitch.setChecked(isChecked);
                        dialogActive = false; 
                    }
                });
        throttleRevDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Restores the switch from channel 1's stored state, which is the channel
                        // of row 0, the only row that opens this dialog.
                        reverseSwitch.setChecked(currentModel.isChannelReversed(1));
                        dialogActive = false; 
                    }
                });
        // This replaces the earlier setCancelable(true), so back presses and outside taps do not
        // close the dialog; it ends through one of the buttons, and both clear dialogActive.
        throttleRevDialog.setCancelable(false);
        throttleRevDialog.show();
	}
	
	private class ChannelListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return availableChannels.size();
		}

		@Override
		public Object getItem(int position) {
			return availableChannels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row's item is its own 0-based index; it is captured here for the listener
			// below.
			final int itemPos = (Integer) getItem(position);
			LinearLayout rootView;
			// A recycled row is reused when given; the code below overwrites its label, its state
			// and its listener.
			if (convertView == null) {
				rootView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.simple_switch_listview_item, parent, false);
			} else {
				rootView = (LinearLayout) convertView;
			}
			final TextView channelLabel = (TextView) rootView
					.findViewById(R.id.label);
			final Switch reverseSwitch = (Switch) rootView
					.findViewById(R.id.itemSwitch);
			reverseSwitch.setTextOff(getString(R.string.normal));
			reverseSwitch.setTextOn(getString(R.string.reverse));

			channelLabel.setText(currentModel
					.getChannelName(itemPos + 1));
			// This runs before the new listener is attached, so a recycled row still carries its
			// previous listener at this point.
			reverseSwitch.setChecked(currentModel.isChannelReversed(itemPos + 1));
			
			// Listener for tracking channel reverse settings. 
			reverseSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Only a switch in a displayed row acts, so state changes raised while
                            // a row is off-screen or being rebound do not write to the model.
                            if (buttonView.isShown()) {
                                // The row is resolved from the view's current place in the list;
                                // row 0 gives channel 1.
                                int position = channelListView.getPositionForView(buttonView);
                                int channelNum = ((Integer) getItem(position)) + 1;
                                
                                if (itemPos == 0 && !dialogActive) {
                                    // show warning dialog if modifying throttle channel 
                                    dialogActive = true; 
                                    // Flips the switch back so it shows the stored state until the
                                    // user confirms. The nested change this causes arrives with
                                    // dialogActive already true, so it writes the unchanged old
                                    // value to the model.
                                    reverseSwitch.setChecked(!isChecked);
                                    showThrottleRevWarningDialog(channelNum, isChecked, reverseSwitch);                                
                                } else {
                                    currentModel.setChannelReversed(channelNum, isChecked);
                                }
                            }
                        }
                    });

			return rootView;
		}
	}
	
}
