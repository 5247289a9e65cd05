/*
 * Lists each output of the current model with its channel name and source, and opens
 * ChannelDialogFragment for a channel when its row is tapped. The list holds 0-based indices, and
 * every model call and the dialog use the index plus one. The activity implements
 * OnDismissListener so the fragment's dismissal can trigger a redraw of the rows. Models are saved
 * on every pause, and isFlash(false) is called on the FSK protocol when the activity is destroyed.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.ServoSetupInterface;
import org.brinodex.programmertk.R;

public class ChannelSetupActivity extends Activity implements DialogInterface.OnDismissListener {
    private ArrayList<Integer> availableChannels;
    private ServoSetupInterface currentModel;
    ChannelListAdapter channelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servo_setup);

        currentModel = (ServoSetupInterface) ((AS3XManager)getApplication()).modelCache.getCurrentModel();

        availableChannels = new ArrayList<Integer>();
        // Holds indices 0..getNumOutputs()-1; a model with no outputs gives an empty list.
        for(int i = 0; i < currentModel.getNumOutputs(); i++) {
            availableChannels.add(i);
        }

        ListView channelListView = findViewById(R.id.port_listview);
        channelAdapter = new ChannelListAdapter();
        channelListView.setAdapter(channelAdapter);

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the 0-based list entry to the 1-based channel number the dialog and
                // model use.
                int channelNumber = (int)channelAdapter.getItem(position) + 1;
                DialogFragment settingsDialog = ChannelDialogFragment.newInstance(channelNumber);
                settingsDialog.show(getFragmentManager(), "Tag");
            }
        });
    }

    /**
     * Saves on every pause, so edits made in the dialog are stored even when the activity does not
     * finish.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AS3XManager)getApplication()).saveModels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs isFlash(false) only when a protocol exists, as the dialog does before
        // isFlash(true).
        if(((AS3XManager)getApplication()).spmFSKprotocol != null)
            ((AS3XManager)getApplication()).spmFSKprotocol.isFlash(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Redraws every row so that a source changed in the dialog appears in the list.
        channelAdapter.notifyDataSetChanged();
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
            // Unboxes the stored Integer; it is the 0-based index, so one is added before the
            // model is queried.
            int itemPos = (int)getItem(position);
            LinearLayout rootView;
            // Reuses a recycled row when the ListView provides one, inflating a new one only
            // otherwise.
            if(convertView == null)
                rootView = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_text_listview_item, parent, false);
            else
                rootView = (LinearLayout) convertView;

            TextView channelLabel = rootView.findViewById(R.id.left_label);
            TextView sourceLabel = rootView.findViewById(R.id.right_label);
            channelLabel.setText(currentModel.getChannelName(itemPos + 1));
            sourceLabel.setText(currentModel.getChannelSourceName(itemPos + 1));

            return rootView;
        }
    }
}
