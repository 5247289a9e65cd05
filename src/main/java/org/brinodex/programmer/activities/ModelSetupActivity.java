/*
 * Shows a grid of setup sections for the current model and opens the matching activity when a tile
 * is tapped. generateMenu builds the list from the model classes and interfaces the model is an
 * instance of. Both the GridAdapter and the click listener read that shared settingsMenu list by
 * position. The list is rebuilt on every resume and after a reset, while refresh() rebuilds it
 * only when the model type differs from the last recorded one. The options menu can share the
 * current model or reset it after a confirmation.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.FlightModeSetupInterface;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ServoSetupInterface;
import org.brinodex.programmer.models.ThrCutInterface;
import org.brinodex.programmer.models.TrainerInterface;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;

public class ModelSetupActivity extends FSKActivity {

    /**
     * Pairs a label string resource and an icon drawable with the activity class that the entry
     * launches.
     */
    private class SetupItem {
        SetupItem(int textRes, int iconRes, Class targetActivity){
            textResource = textRes;
            iconResource = iconRes;
            target = targetActivity;
        }
        public int textResource;
        public int iconResource;
        public Class target;
    }

    private class GridAdapter extends BaseAdapter {
        Context mContext;

        public GridAdapter(Context c) {
            mContext = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View gridItem;
            if (convertView == null) {  // if it's not recycled, inflate a new item

                gridItem = getLayoutInflater().inflate(R.layout.gridview_item, null);
            } else {
                gridItem = convertView;
            }

            TextView itemText = (TextView)gridItem.findViewById(R.id.item_text);
            // Text and icon are looked up in settingsMenu by position, so each call reflects the
            // most recently generated list.
            itemText.setText(settingsMenu.get(position).textResource);

            ImageView itemImage = (ImageView)gridItem.findViewById(R.id.item_image);
            itemImage.setImageResource(settingsMenu.get(position).iconResource);

            return gridItem;
        }

        @Override
        public Object getItem(int i) {
            return settingsMenu.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            // The count follows the current settingsMenu, which generateMenu replaces wholesale.
            // notifyDataSetChanged must follow each rebuild for the grid to pick up the new size.
            return settingsMenu.size();
        }
    }

    /**
     * These items are created once per activity and reused on every rebuild. Only basicSetup's
     * icon changes afterwards, and generateMenu is what changes it.
     */
    SetupItem basicSetup = new SetupItem(R.string.basic_setup, R.drawable.fm_switch_icon, BasicSetupActivity.class);
    SetupItem rxOrientation = new SetupItem(R.string.receiver_orientation, R.drawable.receiver_orientation_icon, ReceiverOrientationActivity.class);
    SetupItem wingType = new SetupItem(R.string.wing_type, R.drawable.wing_type_icon, WingtypeActivity.class);
    SetupItem surfaceSetup = new SetupItem(R.string.surface_setup, R.drawable.surface_setup_icon, SurfaceSetupActivity.class);
    SetupItem portAssignment = new SetupItem(R.string.port_assignment, R.drawable.port_assignment_icon, PortAssignmentActivity.class);
    SetupItem failsafe = new SetupItem(R.string.failsafe, R.drawable.failsafe_icon, FailsafeActivity.class);
    SetupItem servoSetup = new SetupItem(R.string.channel_setup, R.drawable.port_assignment_icon, ChannelSetupActivity.class);

    SetupItem thrCut = new SetupItem(R.string.throttle_cut, R.drawable.thrcut_icon, ThrCutActivity.class);
    SetupItem fmSetup = new SetupItem(R.string.flight_mode_setup, R.drawable.fm_switch_icon, FlightModeSetupActivity.class);
    SetupItem trainerSetup = new SetupItem(R.string.trainer_settings, R.drawable.trainer_icon, TrainerSettingsActivity.class);

    ArrayList<SetupItem> settingsMenu;
    private GridAdapter gridAdapter;
    /**
     * Holds the model type seen at the last menu build in onCreate or refresh. refresh uses it to
     * skip rebuilds it does not need.
     */
    private Model.ModelType previousType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_model_setup);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Model currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();

        // Must run before the adapter is attached, because the adapter reads settingsMenu, which
        // is null until then.
        generateMenu(currentModel);

        // Instantiate setup grid view
        GridView gridview = (GridView) findViewById(R.id.basic_setup_gridview);
        gridAdapter = new GridAdapter(this);
        gridview.setAdapter(gridAdapter);

        final Activity activity = this;
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The position indexes the settingsMenu list that is current at tap time. It
                // matches the drawn tiles as long as each rebuild is followed by
                // notifyDataSetChanged.
                Intent intent = new Intent(activity, settingsMenu.get(position).target);
                startActivity(intent);
            }
        });

        previousType = currentModel.getType();
    }

    private void generateMenu(Model model){
        settingsMenu = new ArrayList<SetupItem>();
        // The else branch is needed because basicSetup is a shared field. Without it, a
        // DXe_Model's photo icon would stay in place after the grid is rebuilt for another model.
        if(model instanceof DXe_Model) basicSetup.iconResource = R.drawable.name_and_photo_icon;
        else basicSetup.iconResource = R.drawable.fm_switch_icon;
        // Entry order sets grid order. For example, an AS3X_Model that implements none of the
        // tested interfaces gets five tiles: basic setup, receiver orientation, surface setup,
        // port assignment and failsafe.
        settingsMenu.add(basicSetup);
        if(model instanceof  AS3X_Model) settingsMenu.add(rxOrientation);
        // Wing type appears only when the model both implements WingTypeInterface and reports it
        // as available, so a later rebuild can add or drop the tile as that flag changes.
        if (model instanceof WingTypeInterface && ((WingTypeInterface) model).isWingtypeAvailable()) settingsMenu.add(wingType);
        if (model instanceof ServoSetupInterface) settingsMenu.add(servoSetup);
        if(model instanceof  AS3X_Model) {
            settingsMenu.add(surfaceSetup);
            settingsMenu.add(portAssignment);
            settingsMenu.add(failsafe);
        }
        if(model instanceof ThrCutInterface) settingsMenu.add(thrCut);
        if(model instanceof  FlightModeSetupInterface) settingsMenu.add(fmSetup);
        if(model instanceof  TrainerInterface) settingsMenu.add(trainerSetup);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.basic_setup_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {

            case R.id.action_share:
                // Shares whichever model the cache reports as current at the moment of the tap,
                // passing this activity as the context.
                as3XManager.modelCache.shareModel(as3XManager.modelCache.getCurrentModel(), this);
                return true;

            case R.id.action_reset: {
                AlertDialog.Builder resetConfirm = new AlertDialog.Builder(this);
                resetConfirm.setMessage(R.string.reset_model_confirm);
                resetConfirm.setCancelable(true);
                resetConfirm.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int id) {
                    ((AS3XManager)getApplication()).resetCurrentModel();
                    // A reset can change the model's type or interfaces, so the tiles are rebuilt
                    // right away instead of waiting for the next resume.
                    updateMenuGrid();
                }});
                resetConfirm.setNegativeButton(getString(R.string.cancel), null);
                // Touching outside the dialog cancels it and leaves the model unreset.
                resetConfirm.show().setCanceledOnTouchOutside(true);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding unconditionally on resume picks up changes made in the setup screens opened
        // from this grid, such as wing type availability. Unlike refresh, this path does not
        // update previousType.
        updateMenuGrid();
    }

    private void updateMenuGrid(){
        Model currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        generateMenu(currentModel);
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void refresh(){
        Model currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        // Only a change of model type triggers a rebuild here. If previousType was recorded from
        // one type and the current model now reports another, the grid is regenerated and the new
        // type is recorded. The same type leaves the grid as it is.
        if(currentModel.getType() != previousType) {
            generateMenu(currentModel);
            gridAdapter.notifyDataSetChanged();
            previousType = currentModel.getType();
        }
    }
}
