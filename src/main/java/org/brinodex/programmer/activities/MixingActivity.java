/*
 * Lists the mixes of the current model, which must implement MixingInterface, and lets the user
 * add, edit, copy and delete them. Each row position is passed straight to the model as the mix
 * index: the adapter reads getMix(position), tapping a row opens MixDialogFragment for that index,
 * and the add button opens it for nextAvailableMixIndex(). Copy and delete go through the list's
 * context menu and change the model directly, then redraw the list. Dialog dismissal also triggers
 * a redraw. All models are saved through the application object whenever the activity pauses.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.brinodex.programmer.models.MixingInterface;
import org.brinodex.programmertk.R;

public class MixingActivity extends Activity implements DialogInterface.OnDismissListener{

    private ListView mixListView;
    private MixListAdapter mixAdapter;
    private MixingInterface currentModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixing);

        // The cast throws ClassCastException if the cached current model does not implement
        // MixingInterface, so this screen can only be opened for such models.
        currentModel = (MixingInterface) ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        mixListView = (ListView) findViewById(R.id.mix_listview);
        mixAdapter = new MixListAdapter();
        mixListView.setAdapter(mixAdapter);

        mixListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i doubles as the mix index, matching what getItemId returns in the
                // adapter.
                DialogFragment mixDialog = MixDialogFragment.newInstance(i);
                mixDialog.show(getFragmentManager(),"Tag");
            }

        });
        registerForContextMenu(mixListView);

        Button addMixButton = (Button) findViewById(R.id.add_mix_button);

        addMixButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // A null result means every mix slot is taken, and the toast below reports that
                // instead of opening a dialog.
                Integer nextMixIndex = currentModel.nextAvailableMixIndex();
                if(nextMixIndex != null) {
                    DialogFragment mixDialog = MixDialogFragment.newInstance(nextMixIndex);
                    mixDialog.show(getFragmentManager(), "Tag");
                }
                else{
                    Toast.makeText(getApplicationContext(), R.string.no_more_mixes_available, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onPause(){
        // Saving on every pause keeps edits made in the dialogs and the context menu before the
        // activity can be stopped or killed.
        super.onPause();
        ((AS3XManager)getApplication()).saveModels();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Redraws the rows after a dialog closes so that edited masters and slaves show. This only
        // runs if the dialog reports its dismissal to this activity as its listener.
        mixAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mix_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The item id comes from the adapter's getItemId, which returns the position, so
        // long-pressing the third row gives mixIndex 2. It is final because the delete
        // confirmation listener captures it.
        final int mixIndex = (int) ((AdapterView) info.targetView.getParent()).getAdapter().getItemId(info.position);

        switch(item.getItemId()){
            case R.id.copy_mix: {
                // The copy goes into the next free slot, as a new mix would.
                Integer copyIndex = currentModel.nextAvailableMixIndex();
                if (copyIndex == null) {
                    Toast.makeText(getApplicationContext(), R.string.no_more_mixes_available, Toast.LENGTH_SHORT).show();
                    return true;
                }
                MixingInterface.MixObject mix = currentModel.getMix(mixIndex);
                currentModel.setMixMaster(copyIndex, mix.master);
                // A slave the model no longer offers (an axis already driven by the original)
                // leaves the copy with the first offered slave, none.
                ArrayList slaves = currentModel.getMixSlaves(copyIndex);
                currentModel.setMixSlave(copyIndex, slaves.contains(mix.slave) ? mix.slave : slaves.get(0));
                currentModel.setMixSwitch(copyIndex, mix.conditionID);
                currentModel.setSwitchPositions(copyIndex, mix.activePositions);
                // The rate array holds the negative rate first and the positive rate second.
                currentModel.setMixRate(copyIndex, new int[]{mix.negativeRate, mix.positiveRate});
                currentModel.setMixOffset(copyIndex, mix.offset);
                currentModel.setTrimEnabled(copyIndex, mix.trimEnabled);
                mixAdapter.notifyDataSetChanged();
                return true; // Handled.
            }

            case R.id.delete_mix: {
                AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(this);
                deleteConfirm.setMessage(R.string.delete_mix_confirm);
                deleteConfirm.setCancelable(true);
                deleteConfirm.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int id) {
                    // Deletion happens only on the positive button. Cancelling or dismissing the
                    // dialog leaves the model untouched.
                    currentModel.removeMix(mixIndex);
                    mixAdapter.notifyDataSetChanged();
                }});
                deleteConfirm.setNegativeButton(getString(R.string.cancel), null);
                deleteConfirm.show().setCancelable(true);
                return true; // Handled.
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    private class MixListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is the size of the model's mix index collection, while rows are
            // fetched by position. getMix therefore has to accept every position from zero to
            // count minus one.
            return currentModel.getMixIndicies().size();
        }

        @Override
        public Object getItem(int i) {
            return currentModel.getMix(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MixingInterface.MixObject mix = (MixingInterface.MixObject) getItem(i);
            LinearLayout rootView;

            if(view == null) {
                // A fresh row is inflated only when no recycled view is offered. The layout's root
                // must be a LinearLayout for the casts here to succeed.
                rootView = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_text_listview_item, viewGroup, false);
            }
            else{
                rootView = (LinearLayout) view;
            }

            TextView mixLabel = (TextView)rootView.findViewById(R.id.left_label);
            TextView channelLabel = (TextView)rootView.findViewById(R.id.right_label);
            // Labels are one-based: position 0 shows the mix string followed by " 1".
            mixLabel.setText(getString(R.string.mix)+" " + (i+1));

            // Shows the master and the slave joined by an arrow, using their toString(). A null
            // master or slave would throw here.
            String channelString = mix.master.toString() + " -> " + mix.slave.toString();

            channelLabel.setText(channelString);
            return rootView;
        }
    }
}
