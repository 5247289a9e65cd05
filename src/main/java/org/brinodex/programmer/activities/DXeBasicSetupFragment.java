/*
 * Shows the DXe model's compatibility and helicopter mode settings as two switches. The
 * compatibility switch is shown inverted: checked means compatibility mode is off. Both switches
 * are read back into the cached model when the fragment pauses, and heli mode is also written on
 * each toggle. In basic mode the heli row is hidden, but its switch is still read on pause, so the
 * loaded value is written back unchanged.
 */
package org.brinodex.programmer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import org.brinodex.programmer.models.DXe_Model;
import org.brinodex.programmertk.R;

/**
 * Fragment for DXe basic setup.
 */
public class DXeBasicSetupFragment extends Fragment {
    private DXe_Model currentModel;

    private Switch compatSwitch;

    private Switch heliSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.fragment_dxe_basic_setup,
                container, false);

        currentModel = (DXe_Model) ((AS3XManager) getActivity()
                .getApplication()).modelCache.getCurrentModel();

        compatSwitch = (Switch) theView.findViewById(R.id.dxe_compat_switch);
        heliSwitch = (Switch) theView.findViewById(R.id.dxe_heli_switch);

        // Compatibility on shows the switch off; onPause inverts it again, so opening and leaving
        // the screen keeps the stored value.
        compatSwitch.setChecked(!currentModel.getCompatibilityMode());
        heliSwitch.setChecked(currentModel.getHeliMode());
        heliSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                    boolean checked) {
                // Heli mode is written here immediately as well as in onPause, and both take the
                // switch state.
                currentModel.setHeliMode(compoundButton.isChecked());
            }
        });
        
        // Hide heli mode settings in basic mode. 
        if (AS3XManager.basicMode) {
        		theView.findViewById(R.id.heli_mode_root).setVisibility(View.GONE); 
        }

        return theView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This only updates the cached model; saving to storage is not done here.
        currentModel.setCompatibilityMode(!compatSwitch.isChecked());
        currentModel.setHeliMode(heliSwitch.isChecked());

    }

}
