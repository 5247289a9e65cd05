/*
 * Binds three spinners to the current model's transmitter channel count, receiver product ID and
 * flight-mode channel. It reads the model when the view is built and writes the selections back
 * when the fragment pauses. The model comes from the application's model cache, so onCreateView
 * must run before onPause uses currentModel. Each setting is converted between spinner position
 * and model value in both directions: an offset of 5 for channels, a fixed two-way table for
 * product IDs, and a pair of switches for flight modes.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmertk.R;

public class AS3XBasicSetupFragment extends Fragment {

    private Spinner txSpinner; 
    private Spinner fmSpinner;
    private Spinner rxSpinner;

    // there is an order relationship to the receiver drop down
    private static final HashBiMap<Integer, Byte> receiverSpinnerToPID = HashBiMap.create();
    /**
     * Inverse view backed by the table above, so the two stay in step. HashBiMap rejects a value
     * that is already present, which keeps each position and ID paired one to one.
     */
    private static final BiMap<Byte, Integer> PidToReceiverSpinner;
    static {
        receiverSpinnerToPID.put(0, (byte) -39);
        receiverSpinnerToPID.put(1, (byte) -38);
        receiverSpinnerToPID.put(2, (byte) -18);
        receiverSpinnerToPID.put(3, (byte) -37);
        PidToReceiverSpinner = receiverSpinnerToPID.inverse();
    }
    
    private AS3X_Model currentModel;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_as3x_basic_setup, container, false);
        
        AS3XManager g = (AS3XManager) getActivity().getApplication();
        currentModel = (AS3X_Model) g.modelCache.getCurrentModel();
        
        //get views
        txSpinner = (Spinner) view.findViewById(R.id.transmitter_spinner);
        fmSpinner = (Spinner) view.findViewById(R.id.fm_channel_spinner);
        rxSpinner = (Spinner) view.findViewById(R.id.receiver_spinner);
        
        //set initial views
        txSpinner.setSelection(currentModel.transmitterChannels - 5); //tranmitter channel need to subtract min which is 5
        // The model's product ID is looked up in the inverse table to get the position to
        // preselect; this happens before the listener below is attached.
        rxSpinner.setSelection(PidToReceiverSpinner.get(currentModel.getProductID()));
        
        rxSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The ID for the chosen position only decides whether to warn. The model keeps its
                // old ID until onPause writes the selection back.
                byte newProductID = receiverSpinnerToPID.get(rxSpinner.getSelectedItemPosition());
                if (!currentModel.isCompatibleDowngradeID(newProductID)) {
                    AlertDialog.Builder receiverChangeConfirm = new AlertDialog.Builder(getActivity());
                    
                    receiverChangeConfirm.setTitle(R.string.receiver_downgrade);
                    receiverChangeConfirm.setMessage(R.string.receiver_downgrade_warning);
                    receiverChangeConfirm.setCancelable(true);
                    receiverChangeConfirm.setIconAttribute(android.R.attr.alertDialogIcon);
                    
                    receiverChangeConfirm.setPositiveButton(getString(R.string.okay), null);
                    // The dialog has only an OK button with no action, and tapping outside it also
                    // closes it.
                    receiverChangeConfirm.show().setCanceledOnTouchOutside(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here.
                
            }
        });
        
        //determine currently selected flight mode
        int fmChannel = currentModel.getFlightModeChannel();
        
        //set fm spinner
        switch (fmChannel) {
        // Flight-mode channels 4 to 7 map to positions 1 to 4, and any other value, such as -1,
        // selects position 0. For example, channel 5 selects position 2.
        case 4:
            fmSpinner.setSelection(1);
            break;
        case 5:
            fmSpinner.setSelection(2);
            break;
        case 6:
            fmSpinner.setSelection(3);
            break;
        case 7:
            fmSpinner.setSelection(4);
            break;
        default:
            fmSpinner.setSelection(0);
        }
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Reverses the conversions made in onCreateView, so an unchanged setting round-trips. For
        // example, 7 channels were shown at position 2, and position 2 stores 2 + 5 = 7 again.
        currentModel.setProductID(receiverSpinnerToPID.get(rxSpinner.getSelectedItemPosition()));
        currentModel.transmitterChannels = txSpinner.getSelectedItemPosition() + 5;
        
        // Inverse of the switch in onCreateView: positions 1 to 4 store channels 4 to 7, and
        // position 0 stores -1.
        switch (fmSpinner.getSelectedItemPosition()) {
        case 1:
            currentModel.setFlightModeChannel(4);
            break;
        case 2:
            currentModel.setFlightModeChannel(5);
            break;
        case 3:
            currentModel.setFlightModeChannel(6);
            break;
        case 4:
            currentModel.setFlightModeChannel(7);
            break;
        default:
            currentModel.setFlightModeChannel(-1);
        }
        
    }

}
