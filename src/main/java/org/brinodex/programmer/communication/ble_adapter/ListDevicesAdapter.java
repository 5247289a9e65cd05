/*
 * Backs a list view of scanned Bluetooth devices. Each row shows the device name, or a fallback
 * text when no name is known, and the device address. While the shared connection state reads
 * connected, the row whose address equals the stored address gets a light gray background; every
 * other row is white. Callers hand in a new list or address through notify or notifyMe, which then
 * refresh the view.
 */
package org.brinodex.programmer.communication.ble_adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.brinodex.programmer.communication.BLECommunication;
import org.brinodex.programmertk.R;

public class ListDevicesAdapter extends ArrayAdapter<BluetoothDevice>
{
    /**
     * getView reads rows from this field, so it must hold at least as many entries as the adapter
     * counts. The dialog passes the same list object here and to the super constructor.
     */
    private List<BluetoothDevice> bluetoothDeviceList;
    private Context context;
    /**
     * Address of the device to highlight; null or an empty string matches no row.
     */
    private String macADD;
    private int current_Item;

    public ListDevicesAdapter(Context context, List<BluetoothDevice> bluetoothDeviceList, String macADD) {
        super(context, R.layout.ble_list_row, bluetoothDeviceList);
        this.macADD = macADD;
        this.bluetoothDeviceList = bluetoothDeviceList;
        this.context = context;

    }
    public void setCurrentItem(int pos)
    {
        this.current_Item = pos;
    }

    public void setMacAddress(String macADD) {
        this.macADD = macADD;
        notifyDataSetChanged();
    }
    public void notify(List<BluetoothDevice> list)
    {
        // A null or empty list is ignored and the old rows stay, so emptying the rows has to go
        // through notifyDataSetChanged on the shared list.
        if(list != null) {
            if (list.size() > 0) {
                this.bluetoothDeviceList = null;
                this.bluetoothDeviceList = list;
                notifyDataSetChanged();
            }
        }
    }

    public void notifyMe(List<BluetoothDevice> list, String macADD)
    {
        if(list != null) {
            if (list.size() > 0) {
                this.macADD = macADD;
                this.bluetoothDeviceList = null;
                this.bluetoothDeviceList = list;
                notifyDataSetChanged();
            }
        }
    }
    /**
     * Kept on the row's tag so a recycled row skips both findViewById lookups.
     */
    static class ViewHolder {
        TextView ble_name_textview;
        TextView ble_mac_textview ;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null)
        {

            // The context given to the constructor must be an Activity for this cast to succeed.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.ble_list_row,null);
            viewHolder = new ViewHolder();
            viewHolder.ble_name_textview = (TextView) view.findViewById(R.id.ble_name_textview);
            viewHolder.ble_mac_textview = (TextView) view.findViewById(R.id.ble_mac_textview);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) view.getTag();
        }

        String connectedAddress = macADD;
        // The background is set on every call because a recycled row keeps the color from its last
        // position. Example: when connected and the stored address equals row 2's address, row 2
        // is light gray and rows 0 and 1 are white.
        if(BLECommunication.mConnectionState == BLECommunication.STATE_CONNECTED) {
            if (connectedAddress != null) {
                if (connectedAddress.equals(bluetoothDeviceList.get(position).getAddress())) {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.lightgray));

                } else {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                }

            } else {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

            }
        }
        else
        {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        if(bluetoothDeviceList !=null) {
            String deviceName = "Name not available";
            // A null name and an empty name both fall back to the placeholder text.
            if(bluetoothDeviceList.get(position).getName() != null && !bluetoothDeviceList.get(position).getName().isEmpty()) {
                deviceName = bluetoothDeviceList.get(position).getName();
            }
            viewHolder.ble_name_textview.setText(deviceName);
            viewHolder.ble_mac_textview.setText(bluetoothDeviceList.get(position).getAddress());
        }
        return view;
    }
}
