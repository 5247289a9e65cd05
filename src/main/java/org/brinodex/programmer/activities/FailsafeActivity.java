/*
 * Lists one switch per output of the current model, choosing between hold and preset failsafe for
 * that port. Each toggle writes straight into the cached model, and all models are saved when the
 * activity pauses. The adapter maps list position to port number through availablePorts. The
 * switch listener looks its port up again from the view's current position, because row views are
 * reused.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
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

import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmertk.R;

public class FailsafeActivity extends Activity {
    private AS3X_Model currentModel;
    /**
     * Holds port numbers 0 to N-1, where N is the model's output count.
     */
    private ArrayList<Integer> availablePorts;
    private ListView portListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_safe);

        // Create the local model access
        currentModel = (AS3X_Model) ((AS3XManager) getApplication()).modelCache.getCurrentModel();

        // Fill the list with one entry per output.
        availablePorts = new ArrayList<Integer>();
        for (int index = 0; index < currentModel.getNumOutputs(); index++) {
            // Ports are 0-based here; the label adds 1, so port 0 reads as 1.
            availablePorts.add(index);
        }

        portListView = (ListView) findViewById(R.id.port_listview);
        PortListAdapter portListAdapter = new PortListAdapter();
        portListView.setAdapter(portListAdapter);
    }

    @Override
    public void onPause() {
        // Saves every model whenever the screen pauses, so toggles persist without a separate save
        // action.
        super.onPause();
        ((AS3XManager) getApplication()).saveModels();
    }

    private class PortListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return availablePorts.size();
        }

        @Override
        public Object getItem(int position) {
            return availablePorts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int currentPort = (Integer) getItem(position);
            LinearLayout itemView;
            // Reuses a recycled row when one is given, and inflates a new one otherwise.
            if (convertView == null) {
                itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_switch_listview_item, parent, false);
            } else {
                itemView = (LinearLayout) convertView;
            }
            TextView itemLabel = (TextView) itemView.findViewById(R.id.label);
            Switch itemSwitch = (Switch) itemView.findViewById(R.id.itemSwitch);
            itemSwitch.setTextOff(getString(R.string.hold));
            itemSwitch.setTextOn(getString(R.string.preset));
            // Display which port we are working with
            itemLabel.setText(getResources().getText(R.string.port) + " " + Integer.toString(currentPort + 1));

            // The switch shows the model's stored choice for this port. Checked means preset,
            // unchecked means hold, matching the text set above.
            boolean switchState = currentModel.isPortFailsafePreset(currentPort);
            itemSwitch.setChecked(switchState);

            // A new listener replaces any earlier one on each bind, so a recycled row does not
            // keep a listener for its old port.
            itemSwitch.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes only while the switch is on screen. The port comes from the
                            // view's position at the moment of change; for example, position 2
                            // resolves to port 2, labelled 3.
                            if (buttonView.isShown()) {
                                int pos = portListView.getPositionForView(buttonView);
                                int port = (Integer) getItem(pos);

                                currentModel.setPortFailsafePreset(port, isChecked);
                            }
                        }
                    }
            );
            return itemView;
        }
    }
}
