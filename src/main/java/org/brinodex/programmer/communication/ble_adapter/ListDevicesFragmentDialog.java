/*
 * Shows a full-screen dialog that lists nearby Bluetooth LE devices and lets the user connect to
 * one or disconnect. onCreateView builds the list, picks one of three scanners by SDK level,
 * registers this dialog as the scanner's DeviceScan listener and starts scanning. Each reported
 * device passes through addDevice, which keeps the list free of repeats and refreshes the adapter.
 * Tapping a row stops the scan, stores the device in a static field and in the application object,
 * and asks the application to connect. The connection state is read from the static
 * BLECommunication.mConnectionState, and the setOn methods switch the label text.
 */
package org.brinodex.programmer.communication.ble_adapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.communication.BLECommunication;
import org.brinodex.programmertk.R;

/**
 * This recreates a Fragmentdialog to be displayed the user to select which device to connect to. A list of scanned devices
 * will be displayed. The user is aware when the device is connected or disconnected by the message
 * displayed on the button.
 */

public class ListDevicesFragmentDialog  extends DialogFragment implements View.OnClickListener, DeviceScan {
   private ListDevicesFragmentDialogListener listDevicesFragmentDialogListener;
   public interface ListDevicesFragmentDialogListener{
      void OnGetDevices(BluetoothDevice bluetoothDevice);
      void OnRefresh();
   }
   /**
    * Created in onCreateView and shared with the adapter, so addDevice and refershBleList may only
    * run after the view exists.
    */
   private List<BluetoothDevice> listBluetoothDevice;
   private ListView devices_listview;
   private ProgressBar progressbar;
   private ImageButton button_close;
   private TextView label_conneted_textview;
   private BluetoothAdapter mBluetoothAdapter;
   /**
    * The arguments are an empty Bundle; the dialog takes no parameters.
    */
   public static ListDevicesFragmentDialog newInstance() {
      ListDevicesFragmentDialog f = new ListDevicesFragmentDialog();

      Bundle args = new Bundle();
      f.setArguments(args);

      return f;
   }
   public void addDevice(BluetoothDevice btdevice)
   {
      Log.v("addDevice","addDevice");
      // BluetoothDevice equality compares addresses, so a device reported again by later scan
      // results is added only once.
      if(!listBluetoothDevice.contains(btdevice)) {
         listBluetoothDevice.add(btdevice);
         if(listDevicesAdapter != null) {
            listDevicesAdapter.notify(listBluetoothDevice);
         }
      }
   }
   /**
    * Only one of these three is set, in onCreateView, depending on the SDK level; the other two
    * stay null.
    */
   private ScanDeviceOreo oreo;
   private ScanDeviceLollyPop lollyPop;
   private ScanDeviceJelly jelly;
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof ListDevicesFragmentDialogListener) {
         listDevicesFragmentDialogListener = (ListDevicesFragmentDialogListener) context;
      }
   }

   @Override
   public void onStart() {
      super.onStart();
   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The style has to be set here, before the dialog is created, to take effect.
      setStyle(DialogFragment.STYLE_NORMAL, R.style.MY_DIALOG);

   }
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      return super.onCreateDialog(savedInstanceState);
   }


   /**
    * Uses the same SDK branches as scanner construction, so the null checks make this a no-op
    * before onCreateView runs.
    */
   public void setGetListDevicesListener(){
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
         if(oreo != null) {
            oreo.setDeviceScanListener(this);
         }
      }
      else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         if(lollyPop != null) {
            lollyPop.setDeviceScanListener(this);
         }
      }
      else
      {
         if(jelly != null) {
            jelly.setDeviceScanListener(this);
         }
      }
   }
   /**
    * True starts the scan and false stops it, on whichever scanner exists; before onCreateView
    * nothing happens.
    */
   public void scanDevices(boolean enable){
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
         if(oreo != null) {
            oreo.scanLeDevice26(enable);
         }
      }
      else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         if(lollyPop != null) {
            lollyPop.scanLeDevice21(enable);
         }
      }
      else
      {
         if(jelly != null) {
            jelly.scanLeDevice18(enable);
         }
      }
   }
   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


      // Setting FullScreen mode at runTime
      getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE);
      getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);

      // Touches outside the dialog don't close it, which leaves closing to the close button.
      getDialog().setCanceledOnTouchOutside(false);
      View rootView = inflater.inflate(R.layout.list_devices_fragment_dialog, container);
      button_close = (ImageButton) rootView.findViewById(R.id.button_close);
      devices_listview = (ListView)rootView.findViewById(R.id.devices_listview);
      label_conneted_textview =(TextView) rootView.findViewById(R.id.label_conneted_textview);
      label_conneted_textview.setOnClickListener(this);
      button_close.setOnClickListener(this);
       // A fresh list is made each time the view is built, so devices from an earlier showing are
       // dropped.
       listBluetoothDevice = new ArrayList<>();
      // When already connected, the adapter gets the remembered device's address for highlighting,
      // and that device is listed before any scan result arrives.
      if (BLECommunication.mConnectionState == BLECommunication.STATE_CONNECTED) {
         if(bluetoothDevice !=null) {
            if(bluetoothDevice.getAddress().length() > 0) {
               listDevicesAdapter = new ListDevicesAdapter(getActivity(), listBluetoothDevice, bluetoothDevice.getAddress());
               addDevice(bluetoothDevice);
            }
         }
         setOnConnectOnShowDialog();
      }
      else
      {
         setOnDisConnectOnShowDialog();
         // An empty address matches no row, so nothing is highlighted.
         listDevicesAdapter = new ListDevicesAdapter(getActivity(), listBluetoothDevice,"");
      }

      final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
      mBluetoothAdapter = bluetoothManager.getAdapter();

      devices_listview.setAdapter(listDevicesAdapter);
      // Configure the Device list view
      devices_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A tap acts only in the disconnected state; in the connected state or any other state
            // it is ignored.
            if (BLECommunication.mConnectionState != BLECommunication.STATE_CONNECTED) {
               if (BLECommunication.mConnectionState == BLECommunication.STATE_DISCONNECTED) {
                  // The scan is stopped first so no further results change the list while
                  // connecting.
                  scanDevices(false);
                  // False marks a connect started from a row; the label click sets it to true.
                  IsButton = false;
                  // Kept in a static field so it outlives this dialog instance and the label can
                  // reconnect to it later.
                  bluetoothDevice = listBluetoothDevice.get(position);
                  label_conneted_textview.setText("CONNECTING");
                  ((AS3XManager)getActivity().getApplication()).HBleDevice = bluetoothDevice;
                  Log.i("ble device", "" + ((AS3XManager)getActivity().getApplication()).HBleDevice.getName());
                  ((AS3XManager)getActivity().getApplication()).initBleService();
                  ((AS3XManager) getActivity().getApplication()).connect(bluetoothDevice.getAddress(),mBluetoothAdapter );
               }
            }
         }
      });

      // Configure communication for BLE  with different Android API levels
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
         // Example: SDK 24 is below O but at least LOLLIPOP, so the Lollipop scanner is built.
         oreo = new ScanDeviceOreo(mBluetoothAdapter);
      }
      else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         lollyPop = new ScanDeviceLollyPop(mBluetoothAdapter);
      }
      else
      {
         jelly = new ScanDeviceJelly(mBluetoothAdapter);
      }
      // The listener must be set before scanning starts, because the scanners drop results while
      // no listener is set.
      setGetListDevicesListener();
      scanDevices(true);
      // When connected, setOnConnect stops the scan that was just started.
      if (BLECommunication.mConnectionState == BLECommunication.STATE_CONNECTED) {
         setOnConnect();
      }
      else
      {
         setOnDisConnect();
      }

      return rootView;
   }


   /**
    * Clears the shared list so that only devices reported afterwards show up.
    */
   public void refershBleList()
   {
      listBluetoothDevice.clear();
      if(listDevicesAdapter != null) {
         listDevicesAdapter.notifyDataSetChanged();
      }
      getDevices();
   }

   /**
    * Unlike setOnDisConnect, this does not need the dialog to be showing, so it works while the
    * view is being built.
    */
   public void setOnDisConnectOnShowDialog()
   {
      if(label_conneted_textview !=null) {
         label_conneted_textview.setText("CONNECT");
         label_conneted_textview.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_primary));
         if(listDevicesAdapter != null) {
            listDevicesAdapter.notifyDataSetChanged();
         }
      }
   }
   /**
    * Makes the same label change as setOnConnect, but without stopping the scan or checking that
    * the dialog is showing.
    */
   public void setOnConnectOnShowDialog()
   {
      if(label_conneted_textview !=null) {
         label_conneted_textview.setText("DISCONNECT");
         label_conneted_textview.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
         if(listDevicesAdapter != null) {
            listDevicesAdapter.notifyDataSetChanged();
         }
      }
   }
   public void setOnDisConnect()
   {
      // Changes nothing unless the view exists and the dialog is showing.
      if(label_conneted_textview !=null && getDialog()!=null) {
         if( getDialog().isShowing()) {
            label_conneted_textview.setText("CONNECT");
            label_conneted_textview.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_primary));
            if(listDevicesAdapter != null) {

               listDevicesAdapter.notifyDataSetChanged();
            }
         }
      }
   }
   public void setOnConnect()
   {
      // The scan stops even when the dialog is hidden; only the label and highlight updates need
      // the dialog to be visible.
      scanDevices(false);
      if(label_conneted_textview !=null && getDialog()!=null) {
         if( getDialog().isShowing()) {
            label_conneted_textview.setText("DISCONNECT");
            label_conneted_textview.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            if(listDevicesAdapter != null){
               // notifyMe ignores an empty list, so with no rows the highlight address is not
               // updated.
               listDevicesAdapter.notifyMe(listBluetoothDevice, bluetoothDevice.getAddress());
            }
         }

      }
   }

   private void getDevices()
   {
      if(progressbar != null) {
         progressbar.setVisibility(View.GONE);
      }
   }
   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   public void dissmissDialog()
   {
      dismiss();
   }


   public ListDevicesAdapter listDevicesAdapter;

   /**
    * Static, and null until the first row tap or label click.
    */
   public static Boolean IsButton;
   /**
    * Static, so every instance of the dialog shares the last chosen device.
    */
   private static BluetoothDevice bluetoothDevice;

   private void addBluetoothDevice(BluetoothDevice btdevice)
   {
      if(!listBluetoothDevice.contains(btdevice)) {
         listBluetoothDevice.add(btdevice);
         devices_listview.invalidateViews();
      }
   }

   @Override
   public void onClick(View view) {
      switch (view.getId())
      {
         case R.id.button_close:
            // The scan is stopped before dismissing so it does not keep running after the dialog
            // closes.
            scanDevices(false);
            dissmissDialog();
            break;
         case R.id.label_conneted_textview:
            // When connected, a disconnect is requested. When disconnected with a remembered
            // device, it reconnects to that device. Otherwise, for example when no device has been
            // chosen yet, the click does nothing.
            if (BLECommunication.mConnectionState == BLECommunication.STATE_CONNECTED
                   ) {
               label_conneted_textview.setText("DISCONNECTING");
               ((AS3XManager) getActivity().getApplication()).disconnect();
            } else if(bluetoothDevice != null && BLECommunication.mConnectionState == BLECommunication.STATE_DISCONNECTED){
               IsButton = true;
               label_conneted_textview.setText("CONNECTING");
               ((AS3XManager) getActivity().getApplication()).connect(bluetoothDevice.getAddress(),mBluetoothAdapter);
            }
            break;
      }
   }

   @Override
   public void OnGetDeviceList(BluetoothDevice bluetoothDevice) {
      addDevice(bluetoothDevice);
   }

   @Override
   public void OnScanStop() {

   }

}
