/*
 * Builds a grid of settings tiles for the current model and opens the chosen tile's activity,
 * passing an optional serializable extra. Which tiles appear depends on the app-wide basic-mode
 * flag and on the capability interfaces the model implements. onCreateView reads the current model
 * from the application's model cache, builds settingsMenu, attaches GridAdapter and sets the BLE
 * button icon from the receiver's connection state. onResume rebuilds the menu and notifies the
 * adapter, so the tiles follow model changes made in other screens. onBleConnect and
 * onBleDisConnect update the spinner, the icon and any device dialog registered under the tag that
 * showDeviceDialog uses.
 */
package org.brinodex.programmer.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.brinodex.programmer.communication.ble_adapter.ListDevicesFragmentDialog;
import org.brinodex.programmer.models.BasicExpoInterface;
import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmer.models.DifferentialInterface;
import org.brinodex.programmer.models.ExpoDualRateInterface;
import org.brinodex.programmer.models.GainInterface;
import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmer.models.MixingInterface;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ServoSetupInterface;
import org.brinodex.programmer.models.ThrCutInterface;
import org.brinodex.programmer.models.ThrPitCurveInterface;
import org.brinodex.programmer.models.TrainerInterface;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;

public class SettingsFragment extends Fragment {
    private final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Tiles are built once per fragment instance and reused by every generateMenu call. The four
     * graphable tiles share one activity and differ only in the GraphableType sent as the "type"
     * extra.
     */
    MenuItem gains = new MenuItem(R.string.gain_priority, R.drawable.gains_icon, GraphableSettingActivity.class, new ActivityArgument("type", GraphableInterface.GraphableType.GAIN));
    MenuItem expo = new MenuItem(R.string.expo, R.drawable.expo_icon, GraphableSettingActivity.class, new ActivityArgument("type", GraphableInterface.GraphableType.EXPO));
    MenuItem dualRate = new MenuItem(R.string.dual_rate, R.drawable.dualrate_icon, GraphableSettingActivity.class, new ActivityArgument("type", GraphableInterface.GraphableType.DUAL_RATE));
    MenuItem differential = new MenuItem(R.string.differential, R.drawable.differential_icon, GraphableSettingActivity.class, new ActivityArgument("type", GraphableInterface.GraphableType.DIFFERENTIAL));
    MenuItem modelSetup = new MenuItem(R.string.model_setup, R.drawable.basic_setup_icon, ModelSetupActivity.class, null);
    MenuItem mixing = new MenuItem(R.string.mixing, R.drawable.mixing_icon, MixingActivity.class, null);
    MenuItem about = new MenuItem(R.string.about, R.drawable.about_icon, AboutActivity.class, null);
    /**
     * The throttle and pitch curve tiles also share an activity and are told apart by the
     * CurveType in the "type" extra.
     */
    MenuItem thrCurve = new MenuItem(R.string.throttle_curve, R.drawable.thrcurve_icon, ThrPitCurveActivity.class, new ActivityArgument("type", ThrPitCurveInterface.CurveType.THR));
    MenuItem pitCurve = new MenuItem(R.string.pitch_curve, R.drawable.pitcurve_icon, ThrPitCurveActivity.class, new ActivityArgument("type", ThrPitCurveInterface.CurveType.PIT));
    MenuItem txSettings = new MenuItem(R.string.transmitter_settings, R.drawable.tx_settings_icon, TransmitterSettingsActivity.class, null);

    // BASIC MODE
    MenuItem basicSetup = new MenuItem(R.string.basic_setup, R.drawable.name_and_photo_icon, BasicSetupActivity.class, null);
    MenuItem wingType = new MenuItem(R.string.wing_type, R.drawable.wing_type_icon, WingtypeActivity.class, null);
    MenuItem servoReversing = new MenuItem(R.string.reversing, R.drawable.port_assignment_icon, DXeBasicReversingActivity.class, null);
    MenuItem thrCut = new MenuItem(R.string.throttle_cut, R.drawable.thrcut_icon, ThrCutActivity.class, null);
    MenuItem basicExpo = new MenuItem(R.string.expo, R.drawable.expo_icon, DXeBasicExpoActivity.class, null);
    MenuItem trainerSetup = new MenuItem(R.string.trainer_settings, R.drawable.trainer_icon, TrainerSettingsActivity.class, null);

    /**
     * Each generateMenu call replaces this list rather than clearing it. The adapter and the click
     * listener index it by grid position, so a rebuild after the adapter is attached must be
     * followed by notifyDataSetChanged.
     */
    ArrayList<MenuItem> settingsMenu;
    /**
     * Stays null when there is no model cache, and then every instanceof test in generateMenu
     * fails. Basic mode then shows only basicSetup and about, and advanced mode shows only
     * modelSetup and about.
     */
    public Model currentModel;
    private GridAdapter gridAdapter;

    private Button bleButton;
    private ProgressBar main_progress;
    private boolean previousBasicMode;
    private Model.ModelType previousType = null;

    // ------------------
    //	Lifecycle
    // ------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        this.main_progress = (ProgressBar) view.findViewById(R.id.main_progress);
        // Without a model cache (an unreadable Models.data sends MainActivity to CacheErrorActivity)
        // the menu is built for no model, as DashboardFragment does.
        if (((AS3XManager) getActivity().getApplication()).modelCache != null)
            currentModel = ((AS3XManager) getActivity().getApplication()).modelCache.getCurrentModel();
        generateMenu(currentModel);

        GridView gridview = (GridView) view.findViewById(R.id.settings_gridview);

        gridAdapter = new GridAdapter();
        gridview.setAdapter(gridAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into settingsMenu. The null-target check matches
                // isEnabled, which greys out such tiles and disables them.
                Class targetActivity = settingsMenu.get(position).target;
                if (targetActivity != null) {
                    Intent intent = new Intent(getActivity(),
                            targetActivity);
                    if (settingsMenu.get(position).args != null) {
                        ActivityArgument activityArgument = settingsMenu.get(position).args;
                        Bundle args = new Bundle();
                        // Each ActivityArgument becomes one extra under its tag. For example, the
                        // expo tile starts GraphableSettingActivity with "type" set to
                        // GraphableType.EXPO, which goes in as Serializable because Java enums are
                        // serializable.
                        args.putSerializable(activityArgument.tag, activityArgument.args);
                        intent.putExtras(args);
                    }
                    startActivity(intent);
                }
            }
        });

        bleButton = (Button) view.findViewById(R.id.bleiconbutton);
        AS3XManager app = (AS3XManager) getActivity().getApplication();
        // The icon shows the connection state only at view creation; later changes arrive through
        // onBleConnect and onBleDisConnect.
        if (app.spmFSKprotocol.receiverIsConnected)
        {
            bleButton.setBackgroundResource(R.drawable.bleicon);
        }
        else
        {
            bleButton.setBackgroundResource(R.drawable.bleicon_disc);
        }
        bleButton.setLongClickable(false);
        bleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "bleButton");
                showDeviceDialog();
            }
        });

        return view;
    }

    /**
     * Hides the spinner that onBleConnect shows. It uses main_progress, so it must not be called
     * before onCreateView has run.
     */
    public void hideProgress() {
        main_progress.setVisibility(View.GONE);
    }

    /**
     * Marks the connection in the UI and tells an open device dialog about it. The dialog is
     * dismissed only when ListDevicesFragmentDialog.IsButton is false. Like onBleDisConnect, this
     * needs the views set in onCreateView.
     */
    public void onBleConnect()
    {
        main_progress.setVisibility(View.VISIBLE);
        bleButton.setBackgroundResource(R.drawable.bleicon);
        ListDevicesFragmentDialog listDevicesDialog = (ListDevicesFragmentDialog)getChildFragmentManager().findFragmentByTag("ListDevicesFragmentDialog");
        if (listDevicesDialog != null)
        {
            listDevicesDialog.setOnConnect();
            if (!ListDevicesFragmentDialog.IsButton)
            {
                // Dismissal happens only while the dialog is still added. An IllegalStateException
                // from dismiss is swallowed, which leaves the dialog as it is.
                if ((listDevicesDialog != null) && (listDevicesDialog.isAdded())) {
                    try {
                        listDevicesDialog.dismiss();
                    } catch (IllegalStateException e) {

                    }
                }
            }
        }
    }

    /**
     * Unlike onBleConnect, this only informs the dialog and never dismisses it.
     */
    public void onBleDisConnect()
    {
        main_progress.setVisibility(View.GONE);
        bleButton.setBackgroundResource(R.drawable.bleicon_disc);
        ListDevicesFragmentDialog listDevicesDialog = (ListDevicesFragmentDialog)getChildFragmentManager().findFragmentByTag("ListDevicesFragmentDialog");
        if (listDevicesDialog != null)listDevicesDialog.setOnDisConnect();
    }

    /**
     * The tag must match the string that onBleConnect and onBleDisConnect look up. Each tap shows
     * a new dialog instance.
     */
    private void showDeviceDialog()
    {
        FragmentManager fm = getChildFragmentManager();
        ListDevicesFragmentDialog.newInstance().show(fm, "ListDevicesFragmentDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order of the add calls is the order on screen. Example: in advanced mode, a model
     * implementing only GainInterface and ExpoDualRateInterface yields gains, expo, dualRate,
     * modelSetup, about.
     */
    private void generateMenu(Model model) {
     settingsMenu = new ArrayList<>();
        if (AS3XManager.basicMode) {
            settingsMenu.add(basicSetup);

            if (model instanceof WingTypeInterface) {
                settingsMenu.add(wingType);
            }

            if (model instanceof ServoSetupInterface) {
                settingsMenu.add(servoReversing);
            }

            if (model instanceof ThrCutInterface) {
                settingsMenu.add(thrCut);
            }

            if (model instanceof BasicExpoInterface) {
                settingsMenu.add(basicExpo);
            }

            if (model instanceof TrainerInterface) {
                settingsMenu.add(trainerSetup);
            }
        } else {
            if (model instanceof GainInterface)
            {
                settingsMenu.add(gains);
            }

            if (model instanceof ExpoDualRateInterface)
            {
                settingsMenu.add(expo);
                settingsMenu.add(dualRate);
            }

            // Each curve tile needs both the interface and isCurveEnabled for its own curve type,
            // so a model can show one curve without the other.
            if (model instanceof ThrPitCurveInterface)
            {
                if (((ThrPitCurveInterface) model).isCurveEnabled(ThrPitCurveInterface.CurveType.THR))
                    settingsMenu.add(thrCurve);
                if (((ThrPitCurveInterface) model).isCurveEnabled(ThrPitCurveInterface.CurveType.PIT))
                    settingsMenu.add(pitCurve);
            }
            // Implementing the interface is not enough; isDifferentialAvailable must also return
            // true.
            if (model instanceof DifferentialInterface)
            {
                if (((DifferentialInterface) model).isDifferentialAvailable())
                    settingsMenu.add(differential);
            }
            settingsMenu.add(modelSetup);
            if (model instanceof MixingInterface)
            {
                settingsMenu.add(mixing);
            }
        }
        // Added in both modes just before about, so about is always the last tile.
        if (model instanceof DXe_Model) settingsMenu.add(txSettings);
        settingsMenu.add(about);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a cache, the menu built in onCreateView stays as it is and the banner is not
        // updated. Past this point the host activity is cast to MainActivity, so it must be one.
        if (((AS3XManager) getActivity().getApplication()).modelCache == null)
            return;

        ((MainActivity) getActivity()).updateModelBanner();
        // The model is read again because the current model may have changed while another
        // activity was in front. The rebuild plus notifyDataSetChanged refreshes the tiles.
        currentModel = ((AS3XManager) getActivity().getApplication()).modelCache.getCurrentModel();
        generateMenu(currentModel);
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * One grid tile: label and icon resource ids, the activity class to start, and an optional
     * extra. When args is null the intent carries no extras.
     */
    private class MenuItem {
        public int textResource;
        public int iconResource;
        public Class target;
        public ActivityArgument args;

        MenuItem(int textRes, int iconRes, Class targetActivity, ActivityArgument args) {
            textResource = textRes;
            iconResource = iconRes;
            target = targetActivity;
            this.args = args;
        }
    }

    /**
     * A single key/value extra. The value must be Serializable because it is passed with
     * Bundle.putSerializable.
     */
    private class ActivityArgument {
        public String tag;
        public Serializable args;

        ActivityArgument(String tag, Serializable args) {
            this.tag = tag;
            this.args = args;
        }
    }

    /**
     * Reads settingsMenu on every call, so the count and the views always follow the list from the
     * last generateMenu.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return settingsMenu.get(position).target != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem thisItem = settingsMenu.get(position);
            View gridItem;
            // Reuses convertView when offered. Alpha is set in both branches below, so a recycled
            // view does not keep the previous tile's dimming.
            if (convertView == null) {
                // Inflating with a null parent means the layout_ attributes on the root of
                // gridview_item are ignored.
                gridItem = getActivity().getLayoutInflater().inflate(R.layout.gridview_item, null);
            } else {
                gridItem = convertView;
            }

            if (thisItem.target == null) {
                gridItem.setAlpha(0.5f);
            } else {
                gridItem.setAlpha(1.0f);
            }

            TextView itemText = (TextView) gridItem.findViewById(R.id.item_text);
            itemText.setText(thisItem.textResource);

            ImageView itemImage = (ImageView) gridItem.findViewById(R.id.item_image);
            itemImage.setImageResource(thisItem.iconResource);

            return gridItem;
        }

        @Override
        public Object getItem(int position) {
            return settingsMenu.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow the list order and change whenever a
            // rebuild shifts the tiles.
            return position;
        }

        @Override
        public int getCount() {
            return settingsMenu.size();
        }
    }

}
