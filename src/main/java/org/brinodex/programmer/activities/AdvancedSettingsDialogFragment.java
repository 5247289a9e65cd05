/*
 * Builds a dialog that lists boolean settings backed by shared preferences, each shown as a label
 * and a checkbox. Values are loaded once into Setting objects. A row tap toggles the checkbox,
 * stores the new state, writes it to preferences at once and then re-renders the list. Rendering
 * enforces dependencies: a setting marks its dependent active only while it is on, and an inactive
 * setting is dimmed and forced off in memory and in preferences. When the dialog is dismissed, the
 * three held states are pushed to the FSK protocol object.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmertk.R;

public class AdvancedSettingsDialogFragment extends DialogFragment {

    ListView settingsListView;
    /**
     * One editor serves the whole dialog, and apply() follows each write, so every change is
     * persisted as it happens.
     */
    SharedPreferences.Editor settingsEditor;
    Setting compressionSetting;
    Setting v2CableSetting;
    Setting fullSyncSetting;
    ArrayList<Setting> settingsList;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        SharedPreferences settings = AS3XManager.getSharedPreferences();
        boolean highspeed = settings.getBoolean("high_speed_fsk", false);
        boolean v2_cable = settings.getBoolean("v2_cable", false);
        boolean compression = settings.getBoolean("fsk_compression", false);
        boolean full_sync = settings.getBoolean("force_full_sync",false);

        settingsEditor = AS3XManager.getSharedPreferences().edit();

        settingsList = new ArrayList<Setting>();
        compressionSetting = new Setting("fsk_compression", R.string.enable_compression,compression);
        // Compression is the dependent of the v2 cable setting, so it is active only while v2
        // cable is on.
        v2CableSetting = new Setting("v2_cable", R.string.enable_v2_cable,v2_cable,compressionSetting );
        fullSyncSetting = new Setting("force_full_sync", R.string.force_full_sync,full_sync);
        // Only full sync is put in the list; the other two keep their loaded values, which
        // onDismiss still passes to the protocol.
        settingsList.add(fullSyncSetting);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View advSettings = inflater.inflate(R.layout.advanced_settings_dialog, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(advSettings);

        //setup text values, good for translation
        builder.setTitle(getString(R.string.advanced_settings));
        builder.setCancelable(true);

        final Dialog thisDialog = builder.create();
        // Touching outside cancels the dialog, and dismissal then runs onDismiss, which pushes the
        // settings.
        thisDialog.setCanceledOnTouchOutside(true);

        settingsListView = (ListView)advSettings.findViewById(R.id.settings_listview);

        final SettingsListAdapter settingsAdapter = new SettingsListAdapter();
        settingsListView.setAdapter(settingsAdapter);

        //set listener
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                LinearLayout thisView = (LinearLayout)view;
                CheckBox checkBox = (CheckBox)thisView.findViewById(R.id.checkbox);

                // The view's checkbox is toggled first and its checked value is read back, so the
                // state follows the view.
                checkBox.toggle();

                AdvancedSettingsDialogFragment.Setting thisSetting = settingsList.get(position);
                if(thisSetting.active) {
                    thisSetting.state = checkBox.isChecked(); //update our state variable
                }else
                {
                    // An inactive setting cannot be turned on; its state stays false whatever the
                    // checkbox shows.
                    thisSetting.state = false;
                }
                settingsEditor.putBoolean(thisSetting.sharedPref,thisSetting.state);
                settingsEditor.apply();
                // Re-rendering recomputes which dependents are active and forces off any that have
                // become inactive.
                settingsAdapter.notifyDataSetChanged();
            }

        });

        return thisDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        SpektrumFSKProtocol protocol = (((AS3XManager)getActivity().getApplication()).spmFSKprotocol);
        // Reads the states held in memory rather than preferences; both match because every change
        // was written as it happened.
        protocol.setV2FSK(v2CableSetting.state == true);
        protocol.setCompression(compressionSetting.state == true);
        protocol.setFullSync(fullSyncSetting.state == true);

        super.onDismiss(dialog);
    }

    //adapter for the settings list
    private class SettingsListAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return settingsList.size();
        }

        @Override
        public Object getItem(int position) {
            return settingsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Setting thisSetting = (Setting)getItem(position);
            LinearLayout thisView;

            //check if we have the current item to update or if we have to inflate a new one
            if(convertView == null)
            {
                //here's the code where we get a blank list item
                thisView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.advanced_settings_item, parent, false);
            }else
            {
                thisView = (LinearLayout)convertView;
            }
            //get elements of the view
            TextView thisTextView = (TextView)thisView.findViewById(R.id.label);
            CheckBox thisCheckbox = (CheckBox)thisView.findViewById(R.id.checkbox);

            //update our elements
            thisTextView.setText(getResources().getText(thisSetting.stringResource));
            // The dependent's active flag is set only while this parent row is drawn, so the
            // parent must render before the dependent for the flag to be current.
            Setting dependentSetting = thisSetting.dependentSetting; //the setting that is only available while this one is on

            if(dependentSetting!=null)
            {
                dependentSetting.active = thisSetting.state;
            }

            if(thisSetting.active)
            {
                thisView.setAlpha(1f);
            }else
            {
                thisView.setAlpha(0.5f);
                // Forcing the state off here also persists false, so a dependent whose parent is
                // off is stored as off even if it is never tapped.
                thisSetting.state = false;
                settingsEditor.putBoolean(thisSetting.sharedPref,thisSetting.state);
                settingsEditor.apply();
            }

            thisCheckbox.setChecked(thisSetting.state);

            return thisView;
        }
    }

    /**
     * Holds a preference key, a label string resource, the current value, an optional dependent
     * and whether the setting can be changed now. Both constructors start it active.
     */
    private class Setting
    {
        public int stringResource;
        public boolean state;
        String sharedPref;
        public Setting dependentSetting;
        public boolean active;

        public Setting(String sharedPref, int stringResource, boolean state)
        {
            this.sharedPref = sharedPref;
            this.stringResource = stringResource;
            this.active = true;
            this.state = state;
        }

        public Setting(String sharedPref, int stringResource, boolean state, Setting dependentSetting)
        {
            this.sharedPref = sharedPref;
            this.stringResource = stringResource;
            this.active = true;
            this.state = state;
            this.dependentSetting = dependentSetting;
        }
    }
}
