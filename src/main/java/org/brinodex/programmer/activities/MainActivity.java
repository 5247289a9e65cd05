/*
 * Hosts the programmer's tabbed main screen and ties it to the shared application object, which
 * owns the model cache and the FSK link. Each resume checks runtime permissions. Once all are
 * granted, the first pass does the one-time setup: it loads the model cache, imports any shared
 * model file from the launching intent, registers NFC sharing, opens an FTDI USB serial device if
 * one is present, and registers headset and USB receivers that start or stop the FSK protocol over
 * audio or USB. Protocol events come back as numbered messages to MainHandler, which forwards them
 * to the visible fragment or drives the sync progress dialog. Pausing saves models and the current
 * model index; destroying stops the protocol, unregisters the receivers and restores the music
 * volume.
 */
package org.brinodex.programmer.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmer.models.ModelMatchInterface;
import org.brinodex.programmer.models.Parameters;
import org.brinodex.programmertk.R;

public class MainActivity extends FSKActivity implements DataSyncFragmentDialog.DataSyncListener {
    public final String TAG = MainActivity.class.getSimpleName();
    /**
     * Model being shown or shared. It is set when a file is imported and by updateModelBanner, and
     * the NFC callback reads it when building the share URI.
     */
    public Model currentModel;
    /**
     * Sync progress dialog, created only by showProgressDialog. MainHandler messages 4 and 5
     * update and dismiss it, so they rely on OnSelect having run first.
     */
    ProgressDialog pDialog;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x1;
    /**
     * Both receivers are registered once in alreadyHasPermissions, then unregistered and cleared
     * in onDestroy. A null headset receiver marks that setup as not yet done.
     */
    public HeadsetPlugReceiver headsetPlugReceiver;
    public UsbPlugReceiver usbPlugReceiver;

    /**
     * One instance of each fragment lives for the activity. The tab listeners and MainHandler
     * refer to these same objects, so isVisible tells which tab is on screen.
     */
    Fragment dashboardFrag = new DashboardFragment();
    Fragment settingsFrag = new SettingsFragment();
    Fragment modelsFrag = new ModelsFragment();

    public ActionBar.Tab dashboardTab;
    private ActionBar.Tab settingsTab, modelsTab;

    public MainHandler mainHandler;
    /**
     * Music-stream volume saved before the headset path raises it to maximum. Null means nothing
     * was saved, and resetVolume then does nothing.
     */
    private Integer previousVolume = null;
    public boolean permissionCheck;
    /**
     * Basic mode last applied to the tabs. It starts false, which matches onCreate adding the
     * dashboard tab.
     */
    private boolean previousBasicMode;
    /**
     * Request code matched in onActivityResult to recognise the enable-Bluetooth prompt.
     */
    private int REQUEST_ENABLE_BT = 1;
    // Set when the user declines the enable-Bluetooth prompt, so that it is not asked again.
    private boolean bleDeclined;

    /**
     * Called by the sync dialog with the chosen direction. The sync messages are queued before the
     * dialog that shows their progress opens.
     */
    @Override
    public void OnSelect(boolean is_Write_Packet) {
        syncDevices(is_Write_Packet);
        showProgressDialog();
    }

    @Override
    public void OnCancel() {

    }

    /**
     * For a transfer to the receiver, the protocol's flash flag is set before the address-sync
     * messages are generated. progressMaxValue is read from bytesRemaining only after those
     * messages are queued.
     */
    private void syncDevices(boolean toReceiver) {
        if (toReceiver) {
            as3XManager.spmFSKprotocol.isFlash(true);
        }
        as3XManager.spmFSKprotocol.generateAddressSyncMessages(toReceiver);
        as3XManager.progressMaxValue = as3XManager.spmFSKprotocol.bytesRemaining();
    }

    /**
     * Horizontal bar scaled 0 to 100 that the user cannot cancel or dismiss by touch. It closes
     * only when MainHandler gets message 5.
     */
    private void showProgressDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.sync_in_progress));
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);

        pDialog.show();
    }

    /**
     * Run by MainHandler on message 3. The dialog reports back through OnSelect or OnCancel.
     */
    private void showSyncDialog() {
        Log.v(TAG, "showSyncDialog");
        // Create an instance of the dialog fragment and show it
        FragmentManager fragmentManager = getFragmentManager();

        DataSyncFragmentDialog dialog = DataSyncFragmentDialog.newInstance();
        dialog.show(fragmentManager, "DataSyncFragmentDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainHandler = new MainHandler(this);

        // Tabs are built once here; updateActionBar later removes or re-adds only the dashboard
        // tab.
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        dashboardTab = actionBar.newTab()
                .setTabListener(new TabListener(dashboardFrag))
                .setText(R.string.dashboard);

        settingsTab = actionBar.newTab()
                .setTabListener(new TabListener(settingsFrag))
                .setText(R.string.settings);

        modelsTab = actionBar.newTab()
                .setTabListener(new TabListener(modelsFrag))
                .setText(R.string.models);

        // Adding the first tab to an empty tab bar selects it, so the dashboard is shown without
        // an explicit selection.
        actionBar.addTab(dashboardTab);
        actionBar.addTab(settingsTab);
        actionBar.addTab(modelsTab);
    }

    /**
     * Each tab swaps its own fragment into fragment_container. Selecting replaces whatever is
     * there, unselecting removes it, and reselecting does nothing.
     */
    private class TabListener implements ActionBar.TabListener {
        private Fragment fragment;

        public TabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.replace(R.id.fragment_container, fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    }

    /**
     * Runs on every resume once permissions are granted. bleDeclined keeps the prompt from
     * reappearing after a refusal within this activity.
     */
    private void checkBleVisibility() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Ask the user to enable Bluetooth when it is missing or turned off, unless already declined.
        if (!bleDeclined && (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including cancel, counts as a refusal.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK)
            bleDeclined = true;
    }


    /**
     * Checks seven permissions and requests only those not yet granted, all in one request.
     * Returns true only when every one is granted. Otherwise it returns false right after issuing
     * the request, and the check runs again on a later resume. Example: if only RECORD_AUDIO is
     * missing, the request holds that single permission.
     */
    public boolean checkAndRequestPermissions() {
        int READSD = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int RECORDAUDIO = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int WRITESD = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int BLUETOOTH = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int BLUETOOTH_ADMIN = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
        int COARSE = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int FINE = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);



        List<String> listPermissionsNeeded = new ArrayList<>();

        if (READSD != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (RECORDAUDIO != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (WRITESD != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (BLUETOOTH != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }
        if (BLUETOOTH_ADMIN != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        if (FINE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (COARSE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }


        if (!listPermissionsNeeded.isEmpty()) {

            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Stops at the first denied permission and returns false; an empty argument list returns true.
     */
    @TargetApi(23)
    public boolean hasRequiredPermissions(String... requiredPermissions) {
        boolean hasPermissions = true;
        for (String permission : requiredPermissions) {
            if (getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                hasPermissions = false;
                break;
            }
        }
        return hasPermissions;
    }

    /**
     * Works in two phases. The first reads the intent's data URI as a JSON object, from a content
     * URI through the content resolver or from a file URI by its path, then closes whichever
     * stream it opened. Any other scheme leaves the object null, so nothing is imported. The
     * second phase checks the model and imports it; each failed check throws into the outer catch,
     * so the import stops with a stack trace after any toast.
     */
    private void handleIncomingIntent(Intent appIntent) {
        JsonObject jo = null;
        InputStream is = null;
        Uri data = null;
        FileReader fr = null;

        try {
            data = appIntent.getData();
            String scheme = null;
            // No data URI, as on a normal launch, means nothing to import.
            if (data != null)
                scheme = data.getScheme();
            else
                return;

            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                JsonParser jp = new JsonParser();

                is = getContentResolver().openInputStream(data);
                jo = jp.parse(new InputStreamReader(is)).getAsJsonObject();
            }
            else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                JsonParser jp = new JsonParser();
                fr = new FileReader(data.getPath());
                jo = jp.parse(fr).getAsJsonObject();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (fr != null)
                    fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    try {
        if (jo != null) {

            byte modelID = 0x0;

            JsonElement element = jo.get("name");
            String modelName = element.getAsString();

            element = jo.get("deviceProductCode");
            String modelIDString = element.getAsString();
            // Integer.decode accepts decimal, 0x hex or leading-zero octal text. byteValue keeps
            // only the low eight bits, so "0x12A" gives 0x2A.
            Integer pCode = Integer.decode(modelIDString);
            if (pCode != null) {
                modelID = pCode.byteValue();
            }

            Model.ModelType modelType;
            if (pCode != null) {
                modelType = Model.ModelType.getTypeFromID(modelID);
            } else {
                modelType = Model.ModelType.AS3X_V1;
            }

            if (modelType == null) {
                Toast.makeText(getApplicationContext(), R.string.error_in_srm, Toast.LENGTH_SHORT).show();
                throw(new Exception());
            }

            // Only DXe models are accepted; any other known type is refused with its own message.
            if ((modelType != Model.ModelType.DXe) && (modelType != null)) {
                Toast.makeText(getApplicationContext(), R.string.not_dxe_model, Toast.LENGTH_SHORT).show();
                throw(new Exception());
            }

            // The raw data must supply exactly this many bytes of FP register data for the model
            // type.
            int paramLengh = Parameters.getSizeFPREGS(modelType);

            String dataString = null;
            try {
                // rawData."0" holds the register block as hex text. A missing object or key
                // surfaces as the NullPointerException caught below.
                JsonObject rawData = jo.getAsJsonObject("rawData");
                element = rawData.get("0");
                dataString = element.getAsString();
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), R.string.error_in_srm, Toast.LENGTH_SHORT).show();
                throw(e);
            }

            int len = dataString.length();
            // Two hex characters make one byte, so a model needing 40 bytes needs an 80-character
            // string.
            if ((len/2) != paramLengh) {
                Toast.makeText(getApplicationContext(), R.string.error_in_srm, Toast.LENGTH_SHORT).show();
                throw(new Exception());
            }
            // Each pair becomes high nibble then low nibble: "1F" gives (1 << 4) + 15 = 31.
            byte[] paramBytes = new byte[len / 2];

            // Decode the hex string into raw parameter bytes
            for (int i = 0; i < len; i+=2)
                paramBytes[i / 2] = (byte) ((Character.digit(dataString.charAt(i), 16) << 4)
                        + Character.digit(dataString.charAt(i+1), 16));

            // The model is added to the cache and the cache's current model is read back, so the
            // bytes below go into that cache entry.
            as3XManager.modelCache.addModel(modelName, modelType);
            currentModel = as3XManager.modelCache.getCurrentModel();

            // Raw bytes are stored first, then updateFromParameters derives the model's fields
            // from them. Reversing the order would derive from the old values.
            currentModel.getParameters().getFPRegs().setAsBytes(paramBytes);

            currentModel.updateFromParameters();

            // Only models that implement ModelMatchInterface get the cache's model-match ID for
            // their modelID.
            if (currentModel instanceof ModelMatchInterface) {
                ((ModelMatchInterface)currentModel).setModelMatchID(as3XManager.modelCache.getModelMatchID(currentModel.modelID));
            }

            // The picture is optional. When present, it is Base64 text decoded to a bitmap and
            // stored in the cache for this model.
            JsonElement pictureElement = jo.get("image");
            if (pictureElement != null) {
                String pictureString = pictureElement.getAsString();
                byte[] imageBytes = Base64.decode(pictureString, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                as3XManager.modelCache.setModelBitmap(currentModel, bitmap);
            }
            // Runs last, so the model sees the whole JSON object after its parameters are set.
            currentModel.processModelSpecificJson(jo);

        }
    } catch (Exception e) {
            e.printStackTrace();
    }

    }

    /**
     * Called only when basic mode has changed since the last call. Basic mode removes the
     * dashboard tab; leaving it puts the tab back at position 0, ahead of settings and models.
     */
    private void updateActionBar() {
        ActionBar actionBar = getActionBar();
        if (!AS3XManager.basicMode) {
            actionBar.addTab(dashboardTab, 0);
        } else {
            actionBar.removeTab(dashboardTab);
        }
        previousBasicMode = AS3XManager.basicMode;
    }


    /**
     * FTDI manager and the open device. ftD2xx stays non-null after the first setup, so that setup
     * runs once per activity.
     */
    private D2xxManager ftD2xx = null;
    private FT_Device ftDev = null;
    /**
     * True while a USB device carries the protocol; the headset receiver ignores audio plugs then.
     */
    private boolean usbActive = false;



    /**
     * Opens only the first FTDI device listed, at index 0. Once open, it is reset and set to
     * 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control. It is then handed to
     * the application to run the FSK protocol over USB.
     */
    private void openUsbDevice() {
        int devCount = 0;

        devCount = ftD2xx.createDeviceInfoList(this);

        if(devCount > 0) {
            ftDev = ftD2xx.openByIndex(this, 0);
        }

        if (ftDev != null) {
            if (ftDev.isOpen()) {
                ftDev.resetDevice();
                /*set the baud rate*/
                ftDev.setBaudRate(115200);

                /* set the data characteristic*/
                ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8,
                        D2xxManager.FT_STOP_BITS_1,
                        D2xxManager.FT_PARITY_NONE);

                // use no flow control
                ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE,
                        (byte) 0x0,
                        (byte) 0x0);

                // Latency is read only to show it in the toast.
                int latency = ftDev.getLatencyTimer();

                Toast.makeText(this, "USB Device Opened. " + "Latency: " + latency + " ms.", Toast.LENGTH_LONG).show();
                usbActive = true;
                as3XManager.startFSKprotocol(ftDev);
            }
        }
    }

    /**
     * The protocol is stopped and disconnected before the receivers go. The music volume saved on
     * headset insertion is restored last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((AS3XManager) getApplication()).stopFSKprotocol();

        ((AS3XManager) getApplication()).spmFSKprotocol.disconnect();

        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }

        if (usbPlugReceiver != null) {
            unregisterReceiver(usbPlugReceiver);
            usbPlugReceiver = null;
        }

        resetVolume();
    }

    /**
     * Restores the music volume saved by the headset receiver. previousVolume is kept, so a second
     * call sets the same value again.
     */
    public void resetVolume() {
        if (previousVolume != null) {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Each pause saves the models, sends the save-flash command and stores the current model
     * index. alreadyHasPermissions reads that index back, with 0 as the default, when it creates
     * the cache.
     */
    @Override
    public void onPause() {
        super.onPause();

        ((AS3XManager) this.getApplication()).saveModels();
        ((AS3XManager) this.getApplication()).sendSaveFlashCommand();

        SharedPreferences.Editor settingsEditor = AS3XManager.getSharedPreferences().edit();

        if (as3XManager.modelCache != null) {
            settingsEditor.putInt("currentModelIndex", as3XManager.modelCache.currentModelIndex);
        }
        // apply writes the preference asynchronously, so onPause does not wait for the disk.
        settingsEditor.apply();
    }

    /**
     * Detaching and reattaching the fragment in one transaction rebuilds its view, so it redraws
     * from current data.
     */
    @Override
    public void refresh() {
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.fragment_container);
        getFragmentManager().beginTransaction().detach(currentFrag).attach(currentFrag).commit();
    }

    /**
     * Permissions are checked again on every resume, which also picks up a changed basic mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        setPermissions();
    }

    /**
     * An unreadable or malformed cache file, or one naming an unknown class, sends the user to
     * CacheErrorActivity and finishes this activity.
     */
    private void alreadyHasPermissions() {
        AS3XManager theApp = (AS3XManager) getApplication();
        try {
            // The cache outlives this screen in the application, so it is read only when absent.
            if (theApp.modelCache == null) {
                theApp.modelCache = new ModelCache("Models.data", getApplicationContext());
                int currentModelIndex = AS3XManager.getSharedPreferences().getInt("currentModelIndex", 0);
                theApp.modelCache.setCurrentModelIndex(currentModelIndex);
            }
        } catch (JsonIOException | JsonSyntaxException | IOException | ClassNotFoundException e) {
            Intent intent = new Intent(this, CacheErrorActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The incoming intent is handled only after the cache exists, since importing adds to it.
        handleIncomingIntent(getIntent());

        // Beam sharing is registered only when the device has NFC and the API level is above 17.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && Build.VERSION.SDK_INT > 17) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
            MainActivity.NfcShareCallback callback = new MainActivity.NfcShareCallback();
            adapter.setBeamPushUrisCallback(callback, MainActivity.this);
        }

        // Because ftD2xx is set during this first pass, a device plugged in later is opened by
        // UsbPlugReceiver, not here.
        if (ftD2xx == null) {
            try {
                ftD2xx = D2xxManager.getInstance(this);
                // Limits the FTDI manager to the vendor and product ID given here.
                ftD2xx.setVIDPID(1027, 31816);
            } catch (D2xxManager.D2xxException e) {
                e.printStackTrace();
            }
            openUsbDevice();
        }

      ((AS3XManager) this.getApplication()).mainActivity = this;
	  ((AS3XManager) getApplication()).addMainActivityHandler(mainHandler);

        /********* This is for headset plug in *********/
        if (headsetPlugReceiver == null) {
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current
            // headset state at once. A headset already plugged in is therefore handled right away.
            headsetPlugReceiver = new HeadsetPlugReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetPlugReceiver, filter);
        }


        /********* This is for a USB connection *********/
        if (usbPlugReceiver == null) {
            // Listens for device detach and for the "com.ftdi.j2xx" broadcast, whose boolean
            // "permission" extra decides whether to open the device.
            usbPlugReceiver = new UsbPlugReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("com.ftdi.j2xx");
            registerReceiver(usbPlugReceiver, filter);
        }
    }

    /**
     * This runs on every resume. The setup that onDestroy undoes runs once for each MainActivity:
     * its headset receiver is null until then.
     */
    private void setPermissions() {

        boolean hasPermission = checkAndRequestPermissions();
        if (hasPermission) {
            checkBleVisibility();
            if (headsetPlugReceiver == null) {
                alreadyHasPermissions();
            }
            // updateActionBar runs only when basic mode differs from the value last applied.
            if (previousBasicMode != AS3XManager.basicMode) {
                updateActionBar();
            }
        } else {
            checkAndRequestPermissions();
        }
    }

    /**
     * A model file delivered to the running activity is imported the same way. getIntent is not
     * replaced, so it still returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIncomingIntent(intent);
    }

    /**
     * Reads the current model from the application's cache rather than from the field, then fills
     * the name, sub-text and picture views. A model without a stored bitmap shows the default
     * icon.
     */
    public void updateModelBanner() {
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();

        TextView nameLabel = (TextView) findViewById(R.id.model_name_label);
        nameLabel.setText(currentModel.name);

        TextView subText = (TextView) findViewById(R.id.model_subtext);
        subText.setText(currentModel.getSubText());

        ImageView imageView = (ImageView) findViewById(R.id.picture_image_reference);
        Bitmap photo = ((AS3XManager) getApplication()).modelCache.getModelBitmap(currentModel);
        if (photo != null) {
            imageView.setImageBitmap(photo);
        } else {
            imageView.setImageResource(R.drawable.default_model_icon);
        }
    }

    /**
     * Created in onCreate, so it runs on the main thread, and it dispatches protocol events by
     * msg.what from 0 to 6; other values are ignored. The activity is held weakly, so messages
     * that arrive after it has been collected are dropped.
     */
    static class MainHandler extends Handler {

        private final WeakReference<FSKActivity> mActivity;

        public MainHandler(FSKActivity activity) {
            mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MainActivity activity = (MainActivity) mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // BLE connected
                        if (activity.dashboardFrag instanceof DashboardFragment && activity.dashboardFrag.isVisible()) {
                            ((DashboardFragment) activity.dashboardFrag).onBleConnect();
                        } else if (activity.settingsFrag instanceof SettingsFragment && activity.settingsFrag.isVisible()) {
                            ((SettingsFragment) activity.settingsFrag).onBleConnect();
                        }
                        break;
                    case 1:
                        // BLE disconnected
                        if (activity.dashboardFrag instanceof DashboardFragment && activity.dashboardFrag.isVisible()) {
                            ((DashboardFragment) activity.dashboardFrag).onBleDisConnect();
                        } else if (activity.settingsFrag instanceof SettingsFragment && activity.settingsFrag.isVisible()) {
                            ((SettingsFragment) activity.settingsFrag).onBleDisConnect();
                        }
                        break;
                    // Dashboard data changed; only a visible dashboard refreshes its adapter.
                    case 2:
                        if (activity.dashboardFrag instanceof DashboardFragment && activity.dashboardFrag.isVisible()) {
                            Log.v(activity.TAG, "dashboardFrag " + activity.dashboardFrag.isVisible());
                            ((DashboardFragment) activity.dashboardFrag).notifyAdapter();
                        }
                        break;
                    // Opens the sync choice dialog and hides the dashboard's progress indicator if
                    // the dashboard is showing.
                    case 3:
                        activity.showSyncDialog();
                        if (activity.dashboardFrag instanceof DashboardFragment && activity.dashboardFrag.isVisible())
                            ((DashboardFragment) activity.dashboardFrag).hideProgress();
                        break;
                    case 4:
                        // Sync progress update
                        activity.pDialog.setProgress(activity.as3XManager.progress);
                        break;
                    case 5:
                        // Sync finished
                        activity.pDialog.dismiss();
                        break;
                    case 6:
                        // Device info finished; hide the progress indicator.
                        if (activity.dashboardFrag instanceof DashboardFragment && activity.dashboardFrag.isVisible()) {
                            ((DashboardFragment) activity.dashboardFrag).hideProgress();
                        } else if (activity.settingsFrag instanceof SettingsFragment && activity.settingsFrag.isVisible()) {
                            ((SettingsFragment) activity.settingsFrag).hideProgress();
                        }
                        break;
                }
            }
        }
    }


    /**
     * Plugged with a microphone: saves the music volume, raises it to maximum and starts the FSK
     * protocol over audio. Plugged without a microphone: shows a toast only. Unplugged: restores
     * the volume and stops the protocol. While USB is active, every plug event only shows a toast.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" and "microphone" extras are 1 for plugged and for a headset with a
                // microphone; missing extras count as 0.
                boolean isPlugged = intent.getIntExtra("state", 0) == 1;
                boolean microPhone = intent.getIntExtra("microphone", 0) == 1;
                String name = intent.getStringExtra("name");
                if (!usbActive) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (isPlugged && microPhone) {
                        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
                        ((AS3XManager) getApplication()).startFSKprotocol();
                    } else if (isPlugged) {
                        Toast.makeText(context, R.string.no_microphone_error, Toast.LENGTH_LONG).show();
                    } else {
                        resetVolume();
                        ((AS3XManager) getApplication()).stopFSKprotocol();
                    }
                } else {
                    Toast.makeText(context, R.string.usb_detected_no_audio, Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    public class UsbPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (action.equals("com.ftdi.j2xx")) {
                if (intent.getBooleanExtra("permission", false)) {
                    openUsbDevice();
                }

            } else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // usbActive is cleared on any detach, but the protocol is stopped and the device
                // closed only when one was open.
                usbActive = false;
                if (ftDev != null) {
                    Toast.makeText(context, "USB Device Closed.", Toast.LENGTH_LONG).show();
                    as3XManager.stopFSKprotocol();
                    ftDev.close();
                    ftDev = null;
                }
            }
        }
    }

    /**
     * When a Beam transfer starts, supplies a single-element array holding the share URI the cache
     * generates for currentModel.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class NfcShareCallback implements NfcAdapter.CreateBeamUrisCallback {

        @Override
        public Uri[] createBeamUris(NfcEvent event) {
            Uri[] uris = null;

            Uri nfcUri = as3XManager.modelCache.generateShareURI(currentModel, MainActivity.this);
            uris = new Uri[]{
                    nfcUri
            };

            return uris;
        }
    }



}
