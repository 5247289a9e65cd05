/*
 * Shows one switch that reads and sets the current model's expo flag through BasicExpoInterface,
 * and saves the models whenever the activity pauses.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import org.brinodex.programmer.models.BasicExpoInterface;
import org.brinodex.programmertk.R;

public class DXeBasicExpoActivity extends Activity {
    public BasicExpoInterface currentModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dxe_expo);

        currentModel = (BasicExpoInterface) ((AS3XManager)getApplication()).modelCache.getCurrentModel();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        final Switch expoSwitch = findViewById(R.id.expo_switch);
        // Set before the listener is attached, so loading the stored state does not call
        // setExpoEnabled.
        expoSwitch.setChecked(currentModel.getExpoEnabled());
        expoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                currentModel.setExpoEnabled(isChecked);
            }
        });
    }

    /**
     * Saving on pause persists the toggle without a separate save action.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AS3XManager)getApplication()).saveModels();
    }
}
