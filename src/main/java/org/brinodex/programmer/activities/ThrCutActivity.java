/*
 * Lets the user edit the cut settings of the current model from the application's model cache, and
 * writes every change straight to that model through its setters. A seekbar and a numeric text
 * field both edit one cut value in the range -150 to 150, and the text field sends its edits
 * through the seekbar. In basic mode a switch turns the cut on and off. Otherwise a condition
 * spinner sets conditionObject, and updatePositions uses it to show one checkbox per switch
 * position. onPause saves all models.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.extraclass.ExtendedEditText;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.ThrCutInterface;
import org.brinodex.programmertk.R;

public class ThrCutActivity extends Activity {
    private SeekBar cutSeekbar;
    public ThrCutInterface currentModel;
    private ExtendedEditText valueEdit;
    private LinearLayout positionRoot;
    /**
     * Holds the field's text from when it gained focus, and is used as the value if the user
     * leaves the field empty.
     */
    private int initialValue = 0;
    /**
     * Sets the seekbar maximum, and half of it is the offset that makes the middle of the bar mean
     * zero (progress 150 gives 0).
     */
    private int cutRange = 300;
    /**
     * Set by updatePositions for the current condition and read later by the checkbox listeners.
     */
    private int posCount;
    /**
     * Starts as the model's stored condition and is replaced by each spinner selection.
     */
    private Object conditionObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thrcut);

        // The application must be an AS3XManager and the current model must implement
        // ThrCutInterface, or these casts throw.
        currentModel = (ThrCutInterface)((AS3XManager)getApplication()).modelCache.getCurrentModel();

        conditionObject = currentModel.getCutCondition();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        valueEdit = (ExtendedEditText) findViewById(R.id.cut_value);

        valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the text is parsed (an empty field falls back to initialValue)
                // and clamped, so typing 200 gives 150 and seekbar progress 300. The value is then
                // pushed through the seekbar, whose listener writes the model.
                if (hasFocus == false) {
                    String valueString = valueEdit.getSafeString();

                    int value = initialValue;

                    if (!valueString.isEmpty()) {
                        value = ExtendedEditText.parseSafeInt(valueString);
                    }

                    if (value < -150) {
                        value = -150;
                    } else if (value > 150) {
                        value = 150;
                    }

                    cutSeekbar.setProgress(value + cutRange/2);
                    valueEdit.setText(Integer.toString(value));
                    Utils.hideSoftKeyboard((InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE), findViewById(R.id.thrcut_root));
                } else {
                    // On gaining focus the current text is remembered so it can be restored if the
                    // field is cleared.
                    initialValue = Integer.parseInt(valueEdit.getString());
                }
            }
        });

        cutSeekbar = (SeekBar) findViewById(R.id.cut_seekbar);

        // Replaces the progress layer with a transparent drawable, so the bar shows no fill from
        // the left edge and only the thumb marks the value around the centre.
        if( Build.VERSION.SDK_INT >= 23){
            LayerDrawable progressDrawable = (LayerDrawable) cutSeekbar.getProgressDrawable();
            ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                    Gravity.CENTER,100,100);
            progressDrawable.setDrawableByLayerId(android.R.id.progress,progress);
            cutSeekbar.setProgressDrawable(progressDrawable);
        }
        cutSeekbar.setMax(cutRange);
        cutSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ExtendedEditText cutValue = (ExtendedEditText)findViewById(R.id.cut_value);
                // The seekbar is centred on zero: progress 0..cutRange maps to -cutRange/2..cutRange/2
                int cutPercent = progress  - cutRange/2;
                cutValue.setText(Integer.toString(cutPercent));
                // Every progress change, whether from the user or from code, is written to the
                // model, for example progress 120 stores -30.
                currentModel.setCutValue(cutPercent);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A stored value of 20 gives progress 170, and the listener then fills the text field with
        // it.
        cutSeekbar.setProgress(currentModel.getCutValue() + cutRange/2);

        // Basic mode hides the condition and position controls, and the switch decides whether the
        // value controls are enabled.
        if (AS3XManager.basicMode) {
            findViewById(R.id.positions_root).setVisibility(View.GONE);
            findViewById(R.id.condition_root).setVisibility(View.GONE);

            Switch cutSwitch = (Switch) findViewById(R.id.thrcut_switch);
            cutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    currentModel.setCutActive(isChecked);
                    valueEdit.setEnabled(isChecked);
                    cutSeekbar.setEnabled(isChecked);
                }
            });
            boolean cutActive = currentModel.getBasicCutActive();

            cutSwitch.setChecked(cutActive);
            valueEdit.setEnabled(cutActive);
            cutSeekbar.setEnabled(cutActive);
        } else {
            // Advanced mode hides the switch, and the chosen condition decides whether the value
            // can be edited.
            findViewById(R.id.switch_root).setVisibility(View.GONE);

            Spinner conditionSpinner = (Spinner) findViewById(R.id.condition_spinner);
            ArrayList cutConditions = currentModel.getCutConditionList();
            ArrayAdapter conditionAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, cutConditions);
            conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            conditionSpinner.setAdapter(conditionAdapter);
            conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection writes the condition to the model, then re-checks whether the
                    // cut is inhibited and rebuilds the position rows for the new condition.
                    conditionObject = parent.getItemAtPosition(position);
                    currentModel.setCutCondition(conditionObject);
                    boolean cutInhibited = currentModel.isCutInhibited();
                    valueEdit.setEnabled(!cutInhibited);
                    cutSeekbar.setEnabled(!cutInhibited);

                    updatePositions();
                }
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            positionRoot = (LinearLayout)findViewById(R.id.positions_root);
            // Called once here so the rows match the stored condition before the spinner reports a
            // selection.
            updatePositions();

            boolean cutInhibited = currentModel.isCutInhibited();
            valueEdit.setEnabled(!cutInhibited);
            cutSeekbar.setEnabled(!cutInhibited);

            conditionSpinner.setSelection(cutConditions.indexOf(conditionObject));
        }
    }

    /**
     * Shows the position rows only when the condition has at least two positions. Stubs are
     * inflated when first reached, and each row gets a 0-based label, its saved checked state and
     * a listener.
     */
    private void updatePositions() {
        final ArrayList switchPositions = currentModel.getCutPositions();

        posCount = currentModel.getConditionPositionCount(conditionObject);

        if (posCount < 2) {
            positionRoot.setVisibility(View.GONE);
        } else {
            positionRoot.setVisibility(View.VISIBLE);

            // Child 0 is the header; children 1..n hold the position checkboxes
            for (int i = 1; i < positionRoot.getChildCount(); ++i) {
                View view = positionRoot.getChildAt(i);

                // inflate replaces the stub in its parent, so later calls get the inflated row
                // from getChildAt.
                if (view instanceof ViewStub) {
                    view = ((ViewStub)view).inflate();
                }

                // With posCount 3, children 1 to 3 are shown and any further rows are hidden.
                if (i > posCount) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }

                TextView label = (TextView)view.findViewById(R.id.label);
                label.setText(Integer.toString(i - 1));

                final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);

                // Positions are stored 0-based, so child i stands for position i-1.
                if (switchPositions.contains(i - 1)) {
                    checkBox.setChecked(true);
                }

                // Each toggle reads all shown rows again and saves the whole checked list, not
                // just the one that changed.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ArrayList<Integer> positions = new ArrayList<>();
                        CheckBox[] checkBoxes = new CheckBox[posCount];
                        int posCheck = 0;
                        int i;

                        for (i = 0; i < posCount; ++i) {
                            checkBoxes[i] = (CheckBox)positionRoot.getChildAt(i+1).findViewById(R.id.checkbox);
                        }

                        // At least one position must stay unchecked
                        for (i = 0; i < posCount; ++i) {
                            if (checkBoxes[i].isChecked()) {
                                // With posCount 3 and all boxes checked, the third checked box is
                                // unchecked. That setChecked call re-enters this listener, which
                                // also saves the shorter list.
                                if (++posCheck > (posCount - 1)) {
                                    checkBoxes[i].setChecked(false);
                                    break;
                                }
                            }
                        }
                        for (i = 0; i < posCount; ++i) {
                            if (checkBoxes[i].isChecked()) {
                                positions.add(i);
                            }
                        }

                        // Replaces the model's positions with the 0-based indices of the checked
                        // rows.
                        currentModel.setCutPositions(positions);
                    }
                });
            }
        }
    }

    /**
     * Saves the models when the screen is paused, so edits made here are kept after leaving.
     */
    public void onPause(){
        super.onPause();

        ((AS3XManager)getApplication()).saveModels();
    }
}
