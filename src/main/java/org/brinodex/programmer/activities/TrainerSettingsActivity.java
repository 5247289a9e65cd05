/*
 * Lets the user pick a trainer type for the current model and, when that type is configurable, set
 * each trainer channel to master or slave. The spinner writes the chosen type to the model and
 * shows either the channel list or a message. The list adapter reads and writes the per-channel
 * master state directly on the model. Models are saved when the activity pauses.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.TrainerInterface;
import org.brinodex.programmertk.R;

public class TrainerSettingsActivity extends Activity {

	private ArrayList<Integer> trainerChannels;
	private TrainerInterface currentModel;
	private ListView channelListView;
	private TextView trainerMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trainer_settings);

		currentModel = (TrainerInterface) ((AS3XManager) getApplication()).modelCache
				.getCurrentModel();

		// The list holds indices 0 to count-1; the rows turn these into 1-based channel numbers.
		trainerChannels = new ArrayList<Integer>();

		for (int i = 0; i < currentModel.getTrainerChannelCount(); i++) {
			trainerChannels.add(i);
		}

		channelListView = (ListView) findViewById(R.id.channel_listview);
		trainerMessage = (TextView) findViewById(R.id.trainer_message);
		
		trainerMessage.setText(getString(R.string.no_trainer_config_message));
		
		ChannelListAdapter adapter = new ChannelListAdapter();
		channelListView.setAdapter(adapter);

		Spinner trainerSpinner = (Spinner) findViewById(R.id.trainer_spinner);
		ArrayList trainerTypes = currentModel.getAvailableTrainerTypes();
		
		ArrayAdapter trainerAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item,
				trainerTypes);
				trainerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		trainerSpinner.setAdapter(trainerAdapter);
		trainerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Object trainerType = parent.getItemAtPosition(position);
				
				currentModel.setTrainerType(trainerType);
				
				// Only a configurable trainer type shows the channel list; any other type shows
				// the no-configuration message in its place.
				if (currentModel.isTrainerConfigurable()) {
					channelListView.setVisibility(View.VISIBLE);
					trainerMessage.setVisibility(View.GONE);
				} else {
					channelListView.setVisibility(View.GONE);
					trainerMessage.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		
		// Selects the model's current type; the spinner then reports it through onItemSelected,
		// which sets the list and message visibility.
		trainerSpinner.setSelection(trainerTypes.indexOf(currentModel.getTrainerType()));
	}

	@Override
	public void onPause() {
		super.onPause();

		((AS3XManager) getApplication()).saveModels();
	}

	private class ChannelListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return trainerChannels.size();
		}

		@Override
		public Object getItem(int position) {
			return trainerChannels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Index 0 maps to channel 1.
			final int channelNum = (int) getItem(position) + 1;

			LinearLayout rootView;

			if (convertView == null) {
				rootView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.simple_switch_listview_item, parent, false);
			} else {
				rootView = (LinearLayout) convertView;
			}

			TextView channelLabel = (TextView) rootView
					.findViewById(R.id.label);
			Switch masterSlaveSwitch = (Switch) rootView
					.findViewById(R.id.itemSwitch);

			channelLabel.setText(currentModel.getChannelName(channelNum));

			masterSlaveSwitch.setTextOff(getString(R.string.master));
			masterSlaveSwitch.setTextOn(getString(R.string.slave));

			// The switch is on for a slave channel and off for a master, so the model's master
			// flag is inverted here and in the listener.
			masterSlaveSwitch.setChecked(!currentModel.isTrainerChannelMaster(channelNum));

			masterSlaveSwitch
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Only react to changes on rows that are on screen
							if (buttonView.isShown()) {
								// The channel comes from the row's current list position rather
								// than from the channelNum captured at bind time, because row
								// views are reused for other positions.
								int position = channelListView
										.getPositionForView(buttonView);

								int channelNum = (int) getItem(position) + 1;

								// A checked switch means slave, so the master flag passed is
								// !isChecked.
								currentModel.setTrainerChannelControl(channelNum,
										!isChecked);
							}
						}
					});

			return rootView;
		}
	}
}
