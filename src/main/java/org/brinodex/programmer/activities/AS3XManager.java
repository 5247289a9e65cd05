/*
 * Acts as the app-wide hub between the protocol object and the screens. onCreate sets the static
 * context, registers a local broadcast receiver for the protocol's intent name and creates the
 * protocol; the static getSharedPreferences depends on that context. Each broadcast carries an
 * FSK_GUI_UPDATE under the "message" extra. The receiver either forwards it to the main activity's
 * handler as one of the integer codes below, or shows and closes dialogs on the activity last set
 * as current. During a sync, progressMaxValue holds the starting byte count, and UPDATE_GUI turns
 * the remaining count into a percentage and rebuilds the model at 100.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.FT_Device;

import java.io.File;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmertk.R;

public class AS3XManager extends Application {
    private static final String TAG = "AS3XManager";
    /**
     * Message tags for activity update
     */
    public final static int BLE_CONNECTED = 0;
    /**
     * These are Message.what values for the main activity handler and are separate from
     * FSK_GUI_UPDATE. For example, a BLE_CONNECT broadcast goes out as BLE_CONNECTED, and
     * RX_CONNECTED goes out as 6.
     */
    public final static int BLE_DISCONNECTED = 1;
    public final static int SYNC_COMPLETE = 2;
    public final static int REQUEST_SYNC = 3;
    public final static int UPDATE_GUI = 4;
    public final static int PROGRESS_COMP = 5;
    public final static int RX_CONNECTED = 6;

    /**
     * Set to this Application in onCreate, and static so that getSharedPreferences and
     * removeModelCache can reach it without an instance.
     */
    public static Context context;
    /**
     * saveModels skips saving when this is null. resetCurrentModel and the UPDATE_GUI completion
     * step use it directly.
     */
    public ModelCache modelCache;

    /**
     * Loaded from the "basicMode" preference in onCreate, defaulting to true.
     */
    public static boolean basicMode = true;
    public boolean wizardMode;

    public String APP_VERSION = "";

    public BluetoothDevice HBleDevice;

    private ProgressDialog indefiniteDialog;
    private ProgressDialog syncProgress;
    public SpektrumFSKProtocol spmFSKprotocol;

    /**
     * Activity that the dialogs are built on, set through setCurrentActivity. The verify and sync
     * progress dialogs are skipped while it is null.
     */
    private Activity currentActivity = null;
   
    public Activity mainActivity = null;

    /**
     * Forwarded messages go to this handler, so one must be registered through
     * addMainActivityHandler before forwarding broadcasts arrive.
     */
    private MainActivity.MainHandler mainActivityHandler;

    // Messages from the SpektrumFSKProtocol class are passed via BroadcastReceiver
    // to the Main Activity here, and then passed to other activities
    // See references to "mainActivityHandler" for message dispatching
    private LocalBroadcastManager broadcastManager;

    /**
     * Message kinds the protocol broadcasts. Only those handled in the receiver's switch have an
     * effect; the others, such as INVALID or DATA_READY, reach the empty default.
     */
    public enum FSK_GUI_UPDATE {
        INVALID,
        RX_CONNECTED,
        RX_DISCONNECTED,
        SYNC_IN_PROGRESS,
        SYNC_COMPLETE,
        TYPE_MISMATCH,
        PID_DOWNGRADE,
        UPDATE_GUI,
        REQUEST_SYNC,
        SHOW_VERIFY_PROGRESS_DIALOG,
        CLOSE_VERIFY_PROGRESS_DIALOG,
        DATA_READY,
        PARAM_ERROR,
        PROTOCOL_ERROR,
        GATT_SERVICES_DISCOVERED,
        BLE_CONNECT,
        BLE_DISCONNECT,
        RECEIVERS_PROG_TIME_OUT
    }
    
    private BroadcastReceiver fskBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FSK_GUI_UPDATE messageType = (FSK_GUI_UPDATE) intent.getSerializableExtra("message");
            Log.d(TAG, "Got message of type: " + messageType.toString());
            switch (messageType) {
            // A programming timeout shows a non-cancelable dialog whose only button finishes the
            // current activity.
            case RECEIVERS_PROG_TIME_OUT:
                Log.v(TAG, "RECEIVERS_PROG_TIME_OUT");
                showTimeOutDialog();
                break;
            case RX_CONNECTED:
                Toast.makeText(getApplicationContext(), R.string.device_identified, Toast.LENGTH_SHORT).show();
                // A fresh Message is built for each forward, because a Message handed to a Handler
                // belongs to its queue and is not reused.
                final Message RX_CONNECTEDmsg = new Message();
                RX_CONNECTEDmsg.what = RX_CONNECTED;
                mainActivityHandler.sendMessage(RX_CONNECTEDmsg);
                break;
            case SYNC_IN_PROGRESS:
                Log.v(TAG, "SYNC_IN_PROGRESS");
                break;
            case SYNC_COMPLETE:
                Log.v(TAG, "SYNC_COMPLETE");
                final Message msg = new Message();  // TODO: can we have one message object per class?
                msg.what = SYNC_COMPLETE;
                mainActivityHandler.sendMessage(msg);                    
                break;

            case SHOW_VERIFY_PROGRESS_DIALOG:
                showVerifyProgressDialog();
                break;

            case CLOSE_VERIFY_PROGRESS_DIALOG:
                closeVerifyProgressDialog();
                break;

            case REQUEST_SYNC:
                final Message msg2 = new Message();
                msg2.what = REQUEST_SYNC;
                mainActivityHandler.sendMessage(msg2);
                break;

            case UPDATE_GUI:
                
                Log.v(TAG, "UPDATE_GUI");
                // Worked example: with progressMaxValue 400 and 100 bytes remaining, progress is
                // 100 - (100 * 100 / 400) = 75. Integer division means 100 is reached once
                // remaining * 100 falls below the maximum, for example with 3 of 400 bytes left.
                // The guard also skips the division while no sync is running.
                if (progressMaxValue != 0) {
                    progress = 100 - (spmFSKprotocol.bytesRemaining() * 100 / progressMaxValue);

                    final Message msg3 = new Message();
                    msg3.what = UPDATE_GUI;
                    mainActivityHandler.sendMessage(msg3);
                }

                // On completion the maximum is reset to 0, so later UPDATE_GUI messages skip both
                // the percentage step and this one. The model is then rebuilt from the received
                // parameters.
                if (progressMaxValue != 0 && progress == 100) {
                	Message msg4 = new Message();
                	msg4.what = PROGRESS_COMP;
                	mainActivityHandler.sendMessage(msg4);
                    
                    // syncProgress is null if no current activity existed when the sync started.
                    if (syncProgress != null) {
                        syncProgress.dismiss();
                    }
                    progressMaxValue = 0;

                    // TODO: possible sanity: when comming from flash, check that the product ID matches current model?
                    // TODO: check if settings have changed before updating.
                    modelCache.getCurrentModel().updateFromParameters();
                }

                break;

            // TYPE_MISMATCH, PARAM_ERROR and PROTOCOL_ERROR share one non-cancelable dialog whose
            // OK button resets the protocol's communication.
            case TYPE_MISMATCH:
                // we were not able to match the PID to a supported model
            	showGenericError(R.string.unsupported_product, R.string.unsupported_product_message);
                break;

            // The sync waits on the user's answer; OK resumes the protocol.
            case PID_DOWNGRADE:
                showProductDowngradeWarning();
                break;
            case PARAM_ERROR:
            	showGenericError(R.string.unsupported_parameter_ver, R.string.unsupported_parameter_ver_message);
                break;
            case PROTOCOL_ERROR:
            	showGenericError(R.string.protocol_ver_error, R.string.protocol_ver_error_message);
                break;

            // Connection changes are only forwarded as handler codes; no views are touched here.
            case BLE_CONNECT:
                 Message message3 = new Message();
                 message3.what = BLE_CONNECTED;
                 mainActivityHandler.sendMessage(message3);
                break;
                
            case BLE_DISCONNECT:
                 Message message4 = new Message();
                 message4.what = BLE_DISCONNECTED;
                 mainActivityHandler.sendMessage(message4);
                break;
                
            // The isRunning check keeps a repeated discovery broadcast from starting the protocol
            // a second time.
            case GATT_SERVICES_DISCOVERED:
                // automatically start when devices are connected
                if (!spmFSKprotocol.isRunning())
                    startBleFSKprotocol();
                break;

            default:
            }
            
        }
        
    };
    
    public void addMainActivityHandler(MainActivity.MainHandler handler) {
        mainActivityHandler = handler;
        
    }
    
    public void removeMainActivityHandler(Handler handler) {
        mainActivityHandler = null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
			// The version name comes from the package manager. If the lookup fails, the stack
			// trace is printed and APP_VERSION keeps its initial value.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			APP_VERSION = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
 
        // This must run before the protocol is created and before the preference read below, since
        // getSharedPreferences goes through this static field.
        context = this;      
     
        broadcastManager = LocalBroadcastManager.getInstance(this);        
        // The receiver is registered before the protocol is created, so it is already in place for
        // any broadcast the protocol sends.
        broadcastManager.registerReceiver(fskBroadcastReceiver, new IntentFilter(SpektrumFSKProtocol.intentName));
        // initialize the SPM Transport protocol
        spmFSKprotocol = new SpektrumFSKProtocol(this);
        
        wizardMode = false;
        //setup initial settings SETUP will eventually be quick/advance
        basicMode = getSharedPreferences().getBoolean("basicMode", true);
    }

    public void saveModels() {
        if(modelCache != null){
            modelCache.saveModelManager();
        }
    }
    
    /**
     * Only this variant reads the cable flag. The FT_Device and BLE variants take the connection
     * from their argument and read just the compression and full-sync flags, each defaulting to
     * false.
     */
    public void startFSKprotocol() {
        boolean v2Cable = getSharedPreferences().getBoolean("v2_cable", false);
        boolean compression = getSharedPreferences().getBoolean("fsk_compression", false);
        boolean fullSync = getSharedPreferences().getBoolean("force_full_sync", false);
        spmFSKprotocol.startCommunicationService(v2Cable, compression, fullSync);
    }

    public void startFSKprotocol(FT_Device ftDevice) {
        boolean compression = getSharedPreferences().getBoolean("fsk_compression", false);
        boolean fullSync = getSharedPreferences().getBoolean("force_full_sync", false);
        spmFSKprotocol.startCommunicationService(ftDevice, compression, fullSync);
    }

    public void startFSKprotocol(BluetoothDevice HBleDevice) {
        boolean compression = getSharedPreferences().getBoolean("fsk_compression", false);
        boolean fullSync = getSharedPreferences().getBoolean("force_full_sync", false);
        spmFSKprotocol.startCommunicationService(HBleDevice, compression, fullSync);
    }

    public void initBleService() {
        spmFSKprotocol.initBleService();
    }

    /**
     * Called from the GATT_SERVICES_DISCOVERED branch when the protocol is not already running.
     */
    public void startBleFSKprotocol() {
        boolean compression = getSharedPreferences().getBoolean("fsk_compression", false);
        boolean fullSync = getSharedPreferences().getBoolean("force_full_sync", false);
        spmFSKprotocol.startBleCommunicationService(compression, fullSync);
    }

    public void connect(String address, BluetoothAdapter mBluetoothAdapter) {
        spmFSKprotocol.connect(address, mBluetoothAdapter);

    }

    public void disconnect() {
        spmFSKprotocol.disconnect();
    }

    public void stopFSKprotocol() {
        spmFSKprotocol.stopCommunicationService();
    }
    
    /**
     * Sets the save request only when the protocol reports that flash should be saved; otherwise
     * the call changes nothing.
     */
    public void sendSaveFlashCommand() {
        if (spmFSKprotocol.shouldSaveFlash)
            spmFSKprotocol.saveFlash = true;
    }
    
    /**
     * Besides resetting the cached model, it marks the receiver as disconnected on the protocol.
     */
    public void resetCurrentModel() {

        modelCache.resetCurrentModel();        
        spmFSKprotocol.receiverIsConnected = false;
    }
    
    public boolean removeModelCache(String cacheName) {
        // Looks the file up by name in the app's private file directory through the static
        // context. The result is false when the file could not be deleted.
        File cacheFile = context.getFileStreamPath(cacheName); 	
        return cacheFile.delete();
    }
    
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    /**
     * Both icon setters find the button through mainActivity, so that field must be set first.
     * They change nothing if the layout has no such button.
     */
    public void setBleConnected() {
    	
    	Button icon = (Button) mainActivity.findViewById(R.id.bleiconbutton);
    	if(icon != null){
    	icon.setBackgroundResource(R.drawable.bleicon);
    	}
    }
    public void setBleDisconnected() {
    	Button icon = (Button) mainActivity.findViewById(R.id.bleiconbutton);
    	if(icon != null){
    		icon.setBackgroundResource(R.drawable.bleicon_disc);
    	}
    }

    /**
     * private data related to the sync progress dialog
     */
    private int linkBandwidth;
    private int dataBandwidth;
    private long progressStartTime;
    private long progressTransferTime;


    private TextView linkBandwidthTextView;
    private TextView dataBandwidthTextView;
    private TextView compressionTextView;

    public int progress;
    public int progressMaxValue;
    
    private void showTimeOutDialog() {
        Log.v(TAG, "showTimeOutProgrammingDialog");

        // The dialog is built on the current activity, which its OK button then finishes. Because
        // the dialog cannot be cancelled, that button is the only way out.
        new AlertDialog.Builder(getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setMessage("Please power cycle the transmitter.")
        .setCancelable(false)
        .setTitle("Transmitter Communication Down")
        .setPositiveButton((R.string.alert_transmitter_setup_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getCurrentActivity().finish();
            }
        }).show(); 
        
    }
    
    private void showGenericError(int titleResource, int msgResource) {
        
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        
        errorDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        errorDialog.setTitle(titleResource);
        errorDialog.setMessage(msgResource);
        errorDialog.setCancelable(false);

        errorDialog.setNegativeButton(R.string.okay, 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int id) {
                
                // reset the communication
                spmFSKprotocol.resetCommunication();
            }
        });
        errorDialog.show();
    }
    
    /**
     * The OK button calls resume on the protocol.
     */
    private void showProductDowngradeWarning() {
        
        AlertDialog.Builder downgradeDialog = new AlertDialog.Builder(getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        
        downgradeDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        downgradeDialog.setTitle(R.string.product_downgrade);
        downgradeDialog.setMessage(R.string.product_downgrade_message);
        downgradeDialog.setCancelable(false);

        downgradeDialog.setPositiveButton(R.string.okay, 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int id) {
                
                spmFSKprotocol.resume();
                
                
            }
        });       
        
        downgradeDialog.setNegativeButton(R.string.abort_sync, // TODO fix language and tooltip
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int id) {
                
            }
        });       
        
        downgradeDialog.show();
        
    }
    
    /**
     * Lets the user choose the sync direction: the transmitter button calls syncDevices(false),
     * the app button calls syncDevices(true), and abort pauses the protocol.
     */
    private void showSyncRequiredDialog() {
        AlertDialog.Builder syncRequiredDialog = new AlertDialog.Builder(getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        
        syncRequiredDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        syncRequiredDialog.setTitle(R.string.sync_required);
        syncRequiredDialog.setMessage(R.string.sync_required_message);
        syncRequiredDialog.setCancelable(false);        

        syncRequiredDialog.setPositiveButton(R.string.transmitter, // TODO FIX language
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int id) {
                syncDevices(false); 
            }
        });       
        
        syncRequiredDialog.setNeutralButton(R.string.app, // TODO FIX language
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int id) {
                syncDevices(true);
            }
        });       
        
        syncRequiredDialog.setNegativeButton(R.string.abort_sync, // TODO fix language and tooltip
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface,
                    int i) {
                // pause the protocol
                spmFSKprotocol.pause();
            }
        }); 
        
        syncRequiredDialog.show();
    }
    
    /**
     * TODO: refactor, giving the model an "addressSyncMessages" method?
     * 
     * @param syncReceiver true to sync from the app to the receiver
     */
    private void syncDevices(boolean syncReceiver) {
        // With true, the protocol is switched to flash mode before the sync messages are queued.
        if (syncReceiver) {
            spmFSKprotocol.isFlash(true);
        }
        spmFSKprotocol.generateAddressSyncMessages(syncReceiver);
        createSyncProgressDialog();
        // Read after the messages are generated, so it is the full byte count that UPDATE_GUI
        // measures progress against. It is set even when no dialog could be shown.
        progressMaxValue = spmFSKprotocol.bytesRemaining();
    }
    
    private void createSyncProgressDialog() {
        Activity currentActivity = getCurrentActivity();
        // Without a current activity no dialog is built, and the timing fields and protocol byte
        // counters are left as they were.
        if (currentActivity != null) {
        	syncProgress = new ProgressDialog(new ContextThemeWrapper(getCurrentActivity(), R.style.SpektrumDialogTheme));
        	syncProgress.setMessage(getString(R.string.sync_in_progress));
        	syncProgress.setCancelable(false);
        	syncProgress.setIndeterminate(false);
        	syncProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	syncProgress.show();
        	// setup the bandwidth text views
            ViewGroup rootView = (ViewGroup) syncProgress.findViewById(android.R.id.progress).getParent();
            View percentView = rootView.getChildAt(2);
            ColorStateList textColors = ((TextView) percentView).getTextColors();
            
            // A horizontal row placed in the RelativeLayout parent, centered and aligned to the
            // top of the percentage label.
            LinearLayout bandwidthRoot = new LinearLayout(context);
            RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            rootParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootParams.addRule(RelativeLayout.ALIGN_TOP, percentView.getId());
            
            bandwidthRoot.setLayoutParams(rootParams);
            
            
            linkBandwidthTextView = new TextView(context);
            linkBandwidthTextView.setTextColor(textColors);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // With compression on, the row holds weights .5, .05 and .5, so each label gets 0.5 /
            // 1.05, about 48% of the width. Without compression, the link label is the only child
            // and takes the whole row.
            llp.weight = .5f;
            
            linkBandwidthTextView.setLayoutParams(llp);
            linkBandwidthTextView.setGravity(Gravity.CENTER);
            linkBandwidthTextView.setText("L: 0 B/s");
            bandwidthRoot.addView(linkBandwidthTextView);

            
            // add two more text views to the layout
            if (spmFSKprotocol.compression) {
                // With two labels, the link text is pushed toward the spacer (END) and the data
                // text starts right after it, so both sit near the center.
                linkBandwidthTextView.setGravity(Gravity.END);
                Space spacer = new Space(context);
                LinearLayout.LayoutParams spacerParams =  new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                spacerParams.weight = .05f; // 5%
                spacer.setLayoutParams(spacerParams);
                bandwidthRoot.addView(spacer);
                dataBandwidthTextView = new TextView(context);
                dataBandwidthTextView.setTextColor(textColors);
                LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp2.weight = .5f;

                dataBandwidthTextView.setLayoutParams(llp2);
                dataBandwidthTextView.setGravity(Gravity.START);
                dataBandwidthTextView.setText("D: 0 B/s");
                bandwidthRoot.addView(dataBandwidthTextView);
                
                compressionTextView = new TextView(context);
                compressionTextView.setTextColor(textColors);
                RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, 
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rllp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The compression ratio label goes under the percentage label and starts at 1:1.
                rllp2.addRule(RelativeLayout.BELOW, percentView.getId());
                compressionTextView.setLayoutParams(rllp2);
                compressionTextView.setText("C/R: 1:1");
                rootView.addView(compressionTextView);
            }

            rootView.addView(bandwidthRoot);

            // Both times start together and the protocol's link and data byte counters are zeroed,
            // so the rates for this sync count from zero.
            progressStartTime = progressTransferTime = System.nanoTime();
            spmFSKprotocol.linkBytesTransfered = 0;
            spmFSKprotocol.dataBytesTranfered = 0;
        }
    }
    
    private void showVerifyProgressDialog() {
        Activity currentActivity = getCurrentActivity();
        // The null check keeps repeated SHOW messages from stacking dialogs.
        // closeVerifyProgressDialog clears the field so the next show builds a new dialog.
        if (currentActivity != null && indefiniteDialog == null) {
        	indefiniteDialog = new ProgressDialog(new ContextThemeWrapper(getCurrentActivity(), R.style.SpektrumDialogTheme));
        	indefiniteDialog.setMessage(getString(R.string.locating_outofsync));
        	indefiniteDialog.setCancelable(false);
        	indefiniteDialog.show();
        }
    }
    
    private void closeVerifyProgressDialog() {
        if (indefiniteDialog != null && indefiniteDialog.isShowing()) {
            indefiniteDialog.dismiss();
            indefiniteDialog = null;
        }
    }
    

   /** 
    *  retrieve Shared Preferences from any Activity:
    *     AS3XManager g = (AS3XManager) getApplication();
    *     
    *  Example write access:
    *     SharedPreferences settings = g.getSharedPreferences();
    *     SharedPreferences.Editor editor = settings.edit();
    *     editor.putString("BLE Device", "");
    *     editor.commit();
    *    
    *  Example read access:
    *      SharedPreferences settings = g.getSharedPreferences();
    *      String deviceName = settings.getString("BLE Device", "");              
    */
    public static SharedPreferences getSharedPreferences() {
          // Every caller gets the same private preferences file, named "AS3XManger" as written, so
          // all callers share one set of keys. It requires onCreate to have set context.
          return context.getSharedPreferences(
            "AS3XManger", Context.MODE_PRIVATE);  
    }
}
