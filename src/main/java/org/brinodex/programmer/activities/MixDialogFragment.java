/*
 * Shows a dialog for editing one mix of the current model, chosen by a zero-based index stored in
 * the fragment's arguments. onCreateDialog builds spinners for master, slave, output port and
 * switch, plus switch-position checkboxes, a trim switch and offset and rate sliders. Each
 * listener writes its change straight into the MixingInterface model held by the application, and
 * the controls are then set from the mix's stored values. Master and slave choices depend on each
 * other, so each listener refills the other spinner's list from the model. The Done button and the
 * Back key both go through validateMix, and the FSK protocol's stream mode is started in
 * onCreateDialog and onResume and stopped in onPause.
 */
package org.brinodex.programmer.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.models.AS3X_V1_Parameters;
import org.brinodex.programmer.models.MixingInterface;
import org.brinodex.programmertk.R;

public class MixDialogFragment extends DialogFragment {

    private Spinner masterSpinner;
    private Spinner slaveSpinner;
    private Spinner portSpinner;
    /**
     * Raw adapters. The master, slave and port lists are cleared and refilled in place by the
     * listeners, so each spinner keeps the same adapter object for the dialog's lifetime.
     */
    private ArrayAdapter masterAdapter;
    private ArrayAdapter slaveAdapter;
    private ArrayAdapter portAdapter;
    private Switch trimSwitch;
    private SeekBar offsetSeekBar, rateSeekBar1, rateSeekBar2;

    /**
     * Starts true. Only the rate_link checkbox listener changes it.
     */
    private boolean rateLinked = true;
    /**
     * Progress of rate bar 1 minus progress of rate bar 2, kept constant while the bars are
     * linked. For example, bars at 140 and 80 give 60.
     */
    private int rateLinkedOffset = 0;
    /**
     * Seekbar maximum. Subtracting half the range maps progress 0..200 to an offset of -100..100,
     * so progress 100 means zero offset.
     */
    private int offsetRange = 200;
    /**
     * The same mapping is used for both rate bars: progress 0..200 becomes a rate of -100..100.
     */
    private int rateRange = 200;

    private MixingInterface currentModel;
    private SpektrumFSKProtocol fskProtocol;
    /**
     * Re-read from the model after each master or slave change, so the other spinner's reselection
     * uses the model's current values.
     */
    private MixingInterface.MixObject thisMix;

    /**
     * Zero-based. The dialog title shows it plus one.
     */
    private int mixIndex = 0;

    /**
     * Use newInstance instead. onCreateDialog calls getArguments().getInt, and with this bare
     * constructor no arguments Bundle is set.
     */
    public MixDialogFragment() {}

    /**
     * Keeps the index in the arguments Bundle rather than a field, because fragment arguments are
     * restored when the fragment is re-created.
     */
    public static MixDialogFragment newInstance(int mixIndex) {
        MixDialogFragment frag = new MixDialogFragment();
        Bundle args = new Bundle();
        args.putInt("mixIndex", mixIndex);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mixIndex = getArguments().getInt("mixIndex");
        // The application must be an AS3XManager, and its current model must implement
        // MixingInterface, or these casts throw ClassCastException.
        currentModel = (MixingInterface) ((AS3XManager) (getActivity().getApplication())).modelCache.getCurrentModel();
        fskProtocol = ((AS3XManager) (getActivity().getApplication())).spmFSKprotocol;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.mix_settings_dialog, null);
        ViewGroup vg = (ViewGroup) dialogView;
        vg.setLayoutTransition(new LayoutTransition());
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.mix) + " " + (mixIndex + 1));

        // Add action buttons
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                //placeholder; the real click handler is set in onStart()
            }
        });
        builder.setCancelable(true);

        Dialog thisDialog = builder.create();
        //prevents dismissing the dialog by touching outside of it
        thisDialog.setCanceledOnTouchOutside(false);

        // Must run before the port adapter and the position checkboxes below, which read
        // thisMix.slave and thisMix.activePositions.
        thisMix = currentModel.getMix(mixIndex);

        //dismiss layout transition for remainder of setup
        vg = (ViewGroup) dialogView.getRootView();
        vg.setLayoutTransition(null);

        masterSpinner = (Spinner) dialogView.findViewById(R.id.master_spinner);
        masterAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currentModel.getMixMasters(mixIndex));
        masterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        masterSpinner.setAdapter(masterAdapter);
        masterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The master is stored first, so the slave list fetched next is the one the model
                // computes for this mix after the change.
                currentModel.setMixMaster(mixIndex, adapterView.getItemAtPosition(pos));

                ArrayList slaves = currentModel.getMixSlaves(mixIndex);
                thisMix = currentModel.getMix(mixIndex);

                slaveAdapter.clear();
                slaveAdapter.addAll(slaves);
                slaveAdapter.notifyDataSetChanged();
                // Reselects the model's slave in the refilled list. indexOf returns -1 if that
                // slave is not in the list.
                slaveSpinner.setSelection(slaves.indexOf(thisMix.slave));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }

        });

        slaveSpinner = (Spinner) dialogView.findViewById(R.id.slave_spinner);
        slaveAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currentModel.getMixSlaves(mixIndex));
        slaveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slaveSpinner.setAdapter(slaveAdapter);
        slaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Items in the slave list must be MIX_ID values, or this cast throws.
                AS3X_V1_Parameters.MIX_ID slave = (AS3X_V1_Parameters.MIX_ID) (adapterView.getItemAtPosition(pos));
                currentModel.setMixSlave(mixIndex, slave);

                thisMix = currentModel.getMix(mixIndex);

                //show the port selection only when the slave has outputs
                ArrayList ports = currentModel.getMixOutputs(slave);
                if(ports.size() == 0) {
                    TextView portText = (TextView) dialogView.findViewById(R.id.port_text);
                    portText.setText(getString(R.string.na));
                    portText.setVisibility(View.VISIBLE);
                    portSpinner.setVisibility(View.GONE);
                } else {
                    TextView portText = (TextView) dialogView.findViewById(R.id.port_text);
                    portText.setVisibility(View.GONE);
                    portSpinner.setVisibility(View.VISIBLE);
                }

                // The port list is refilled even when it is empty, so no ports from the previous
                // slave stay in the adapter.
                portAdapter.clear();
                portAdapter.addAll(ports);
                portAdapter.notifyDataSetChanged();

                // Also refills the master list from the model, so it matches the newly stored
                // slave, then reselects the model's master.
                ArrayList masters = currentModel.getMixMasters(mixIndex);
                masterAdapter.clear();
                masterAdapter.addAll(masters);
                masterAdapter.notifyDataSetChanged();
                masterSpinner.setSelection(masters.indexOf(thisMix.master));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }

        });

        /*
          Output port selection, hidden when the slave has no outputs.
         */
        portSpinner = (Spinner) dialogView.findViewById(R.id.port_spinner);
        // Built from the stored slave. This happens before the slave spinner's selection is
        // restored further down.
        portAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currentModel.getMixOutputs(thisMix.slave));
        portAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        portSpinner.setAdapter(portAdapter);
        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                currentModel.setMixOutput(mixIndex, adapterView.getItemAtPosition(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }

        });
        // Sets the initial visibility using the same rule as the slave listener: with no outputs,
        // the N/A text replaces the port spinner.
        if(currentModel.getMixOutputs(thisMix.slave).size() == 0) {
            TextView portText = (TextView)dialogView.findViewById(R.id.port_text);
            portText.setText(getString(R.string.na));
            portText.setVisibility(View.VISIBLE);
            portSpinner.setVisibility(View.GONE);
        } else {
            TextView portText = (TextView)dialogView.findViewById(R.id.port_text);
            portText.setVisibility(View.GONE);
            portSpinner.setVisibility(View.VISIBLE);
        }

        Spinner switchSpinner = (Spinner)dialogView.findViewById(R.id.switch_spinner);
        ArrayAdapter switchAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currentModel.getMixSwitches());
        switchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        switchSpinner.setAdapter(switchAdapter);
        final LinearLayout positionRoot = (LinearLayout) dialogView.findViewById(R.id.positions_root);
        switchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                AS3X_V1_Parameters.MIX_SW sw = (AS3X_V1_Parameters.MIX_SW) (adapterView.getItemAtPosition(pos));
                currentModel.setMixSwitch(mixIndex, sw);

                // A switch with zero positions hides the checkbox row. Either visibility change is
                // posted to run 250 ms later rather than applied at once.
                if(currentModel.getSwitchPositionCount(sw) == 0) {
                    positionRoot.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            positionRoot.setVisibility(View.GONE);
                        }
                    }, 250);
                } else {
                    positionRoot.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            positionRoot.setVisibility(View.VISIBLE);
                        }
                    }, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }

        });

        // Children 1 to 3 of positions_root are ViewStubs. ViewStub.inflate puts the inflated view
        // at the stub's index in its parent, which is why the checkbox listener can find each row
        // with getChildAt(i + 1).
        for(int i = 0; i < 3; ++i) {
            View inflatedView = ((ViewStub)positionRoot.getChildAt(i + 1)).inflate();
            TextView label = (TextView) inflatedView.findViewById(R.id.label);
            label.setText(Integer.toString(i));
            CheckBox checkbox = (CheckBox) inflatedView.findViewById(R.id.checkbox);
            // Checked before the listener is attached, so restoring the stored positions does not
            // write anything back to the model.
            if(thisMix.activePositions.contains(i)) {
                checkbox.setChecked(true);
            }
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                    // Rebuilds the whole list from all three checkboxes on every change instead of
                    // adding or removing one index. For example, boxes 0 and 2 checked give [0,
                    // 2].
                    ArrayList<Integer> activePositions = new ArrayList<>();
                    for (int i = 0; i < 3; ++i) {
                        CheckBox c = ((CheckBox) (positionRoot.getChildAt(i + 1).findViewById(R.id.checkbox)));
                        if(c.isChecked()) {
                            activePositions.add(i);
                        }
                    }
                    currentModel.setSwitchPositions(mixIndex, activePositions);
                }

            });
        }

        // Only shows the row for a stored switch that has positions. The switch spinner's listener
        // can later show or hide it after its delay.
        if(currentModel.getSwitchPositionCount(thisMix.conditionID) != 0) {
            positionRoot.setVisibility(View.VISIBLE);
        }

        trimSwitch = (Switch) dialogView.findViewById(R.id.trim_switch);
        trimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The trim state is written to the model on every toggle, including the
                // programmatic setChecked during the restore below if it changes the state.
                currentModel.setTrimEnabled(mixIndex, isChecked);
            }

        });

        /*
        A slider that controls the offset of the mix output.
         */
        (dialogView.findViewById(R.id.offset_root)).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the offset header toggles the slider holder between GONE and VISIBLE.
                LinearLayout offsetSliderParent = (LinearLayout) view.getRootView().findViewById(R.id.offset_slider_holder);
                if(offsetSliderParent.getVisibility() == View.GONE) {
                    offsetSliderParent.setVisibility(View.VISIBLE);
                } else {
                    offsetSliderParent.setVisibility(View.GONE);
                }
            }

        });
        offsetSeekBar = (SeekBar)dialogView.findViewById(R.id.offset_seekbar);
        LayerDrawable progressDrawable = (LayerDrawable)offsetSeekBar.getProgressDrawable();
        // Swaps the progress layer for a transparent drawable, so no filled bar is drawn from the
        // left edge and only the thumb marks the value.
        ScaleDrawable scaleProgress = new ScaleDrawable(new ColorDrawable(getResources().getColor((android.R.color.transparent))), Gravity.CENTER, 100, 100);
        progressDrawable.setDrawableByLayerId(android.R.id.progress, scaleProgress);
        offsetSeekBar.setProgressDrawable(progressDrawable);
        offsetSeekBar.setMax(offsetRange);
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                TextView sliderText = (TextView) dialogView.findViewById(R.id.offset_value);
                // For example, progress 130 gives an offset of 130 - 100 = 30, which is shown in
                // the label and stored in the model.
                int modulatedProgress = seekBar.getProgress() - (offsetRange / 2);
                sliderText.setText(Integer.toString(modulatedProgress));
                currentModel.setMixOffset(mixIndex, modulatedProgress);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) { }

        });

        (dialogView.findViewById(R.id.offset_reset)).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The centre position, 100, means an offset of 0. If the bar was elsewhere,
                // setProgress fires the listener above, which stores the 0.
                offsetSeekBar.setProgress(offsetRange / 2);
            }

        });

        /*
          Rate sliders for both directions, optionally linked to move together.
         */
        final CheckBox rateLink;
        (dialogView.findViewById(R.id.rate_root)).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                View dialogRoot = view.getRootView();
                LinearLayout rateSliderRoot = (LinearLayout) dialogRoot.findViewById(R.id.rate_seekbar_holder);
                if(rateSliderRoot.getVisibility() == View.GONE) {
                    // Toggles the rate slider holder and asks the root view to lay out again after
                    // the size change.
                    rateSliderRoot.setVisibility(View.VISIBLE);
                    dialogRoot.requestLayout();
                } else {
                    rateSliderRoot.setVisibility(View.GONE);
                    dialogRoot.requestLayout();
                }
            }

        });
        rateLink = (CheckBox) dialogView.findViewById(R.id.rate_link);
        rateLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                rateLinked = isChecked;
                if(isChecked) {
                    // Records the current gap so that linking keeps it. For example, bar 1 at 150
                    // and bar 2 at 90 keep a gap of 60.
                    rateLinkedOffset = rateSeekBar1.getProgress() - rateSeekBar2.getProgress();
                } else {
                    rateLinkedOffset = 0;
                }
            }

        });
        rateSeekBar1 = (SeekBar) dialogView.findViewById(R.id.rate_seekbar_1);
        rateSeekBar2 = (SeekBar) dialogView.findViewById(R.id.rate_seekbar_2);
        progressDrawable = (LayerDrawable) rateSeekBar1.getProgressDrawable();
        scaleProgress = new ScaleDrawable(new ColorDrawable(getResources().getColor((android.R.color.transparent))), Gravity.CENTER, 100, 100);
        progressDrawable.setDrawableByLayerId(android.R.id.progress, scaleProgress);
        rateSeekBar1.setProgressDrawable(progressDrawable);
        progressDrawable = (LayerDrawable) rateSeekBar2.getProgressDrawable();
        scaleProgress = new ScaleDrawable(new ColorDrawable(getResources().getColor((android.R.color.transparent))), Gravity.CENTER, 100, 100);
        progressDrawable.setDrawableByLayerId(android.R.id.progress, scaleProgress);
        rateSeekBar2.setProgressDrawable(progressDrawable);
        rateSeekBar1.setMax(rateRange);
        rateSeekBar2.setMax(rateRange);
        rateSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView rateValue = (TextView) dialogView.findViewById(R.id.rate_value1);
                if(rateLinked) {
                    // Moving bar 1 to 160 with an offset of 30 puts bar 2 at 130. Bar 2's listener
                    // then sets bar 1 to 160, which it already holds, so the two listeners stop
                    // there. setProgress clamps to 0..200, so near the ends bar 2's listener pushes
                    // bar 1 back to keep the gap, and its progress is read again.
                    rateSeekBar2.setProgress(progress - rateLinkedOffset);
                    progress = seekBar.getProgress();
                }
                int modulatedProgress = progress - (rateRange / 2);
                rateValue.setText(Integer.toString(modulatedProgress));
                int[] rates = new int[2];
                rates[0] = modulatedProgress;
                // Bar 2 is read after the linked update above, so the stored pair holds both bars'
                // final positions.
                rates[1] = rateSeekBar2.getProgress() - (rateRange / 2);
                currentModel.setMixRate(mixIndex, rates);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

        });
        rateSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView rateValue = (TextView) dialogView.findViewById(R.id.rate_value2);
                if(rateLinked) {
                    // Mirrors bar 1's listener: bar 1 = bar 2 + gap, for example 80 + 60 = 140.
                    // Progress is re-read because setProgress clamps to 0..200.
                    rateSeekBar1.setProgress(rateLinkedOffset + progress);
                    progress = seekBar.getProgress();
                }
                int modulatedProgress = progress - (rateRange / 2);
                rateValue.setText(Integer.toString(modulatedProgress));
                int[] rates = new int[2];
                rates[0] = rateSeekBar1.getProgress() - (rateRange / 2);
                rates[1] = modulatedProgress;
                currentModel.setMixRate(mixIndex, rates);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

        });
        (dialogView.findViewById(R.id.rate_reset)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gap is zeroed before the bars move. If the bars are linked, moving bar 1 to
                // 100 also pulls bar 2 to 100, so both rates become 0.
                rateLinkedOffset = 0;
                rateSeekBar1.setProgress(rateRange / 2);
                rateSeekBar2.setProgress(rateRange / 2);
            }
        });

        /*
          Restore the controls from the current mix state.
         */
        offsetSeekBar.setProgress(thisMix.offset + (offsetRange / 2));
        int[] rates = new int[2];
        rates[0] = thisMix.negativeRate;
        rates[1] = thisMix.positiveRate;
        // The gap is set from the stored rates before the bars move, so bar 1's linked listener
        // places bar 2 at its stored rate. For example, negativeRate 40 and positiveRate -20 give
        // a gap of 60, then bar 1 goes to 140 and bar 2 to 140 - 60 = 80.
        rateLinkedOffset = rates[0] - rates[1];
        // The listeners are already attached, so any setProgress here that changes a bar's value
        // also writes the restored rates back through setMixRate.
        rateSeekBar1.setProgress(rates[0] + (rateRange / 2));
        rateSeekBar2.setProgress(rates[1] + (rateRange / 2));
        trimSwitch.setChecked(thisMix.trimEnabled);

        // The selection listeners then write the same choices back to the model and refill the
        // dependent lists.
        masterSpinner.setSelection(currentModel.getMixMasters(mixIndex).indexOf(thisMix.master));
        slaveSpinner.setSelection(currentModel.getMixSlaves(mixIndex).indexOf(thisMix.slave));
        portSpinner.setSelection(currentModel.getMixOutputs(thisMix.slave).indexOf(thisMix.output));

        switchSpinner.setSelection(currentModel.getMixSwitches().indexOf(thisMix.conditionID));

        // Starts streaming when the dialog is built. This is paired with the stop in onPause and
        // the restart in onResume.
        fskProtocol.resume();
        fskProtocol.startStreamMode();

        // Back key validates the mix instead of simply closing the dialog
        thisDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-down of Back is consumed. validateMix then decides whether the
                // dialog closes.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    validateMix();
                    return true;
                }
                return false;
            }

        });
        return thisDialog;
    }

    //override onStart() to disable automatic dismissing after onClick
    //requires that the "done" button is set in onCreateDialog()
    @Override
    public void onStart() {
        // Called first: DialogFragment.onStart shows the dialog, and only a shown AlertDialog
        // returns its buttons from getButton.
        super.onStart();

        //override onClick to prevent dismissing upon invalid configuration
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the listener on the Button itself replaces the builder's click handling, so
            // Done no longer closes the dialog on its own.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateMix();
                }
            });
        }
    }


    private void validateMix() {
        /*
         * Dismiss if the mix is valid; otherwise ask the user whether to remove it.
         */
        if(currentModel.validateMix(mixIndex)) {
            // Closes the edit dialog only when the model accepts the mix.
            getDialog().dismiss();
        } else {
            AlertDialog.Builder invalidMixAlert = new AlertDialog.Builder(getActivity());
            invalidMixAlert.setTitle(R.string.invalid_mix);
            // The message comes from the model and explains why this mix is invalid.
            invalidMixAlert.setMessage(currentModel.getMixValidityString(mixIndex));
            invalidMixAlert.setCancelable(true);
            invalidMixAlert.setIconAttribute(android.R.attr.alertDialogIcon);
            invalidMixAlert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // Removes the mix at this index, then closes the edit dialog. Cancel only
                    // closes the alert and leaves the edit dialog open for further changes.
                    currentModel.removeMix(mixIndex);
                    getDialog().dismiss();
                }

            });
            invalidMixAlert.setNegativeButton(getString(R.string.cancel), null);
            invalidMixAlert.setOnCancelListener(null);
            AlertDialog alert = invalidMixAlert.show();
            alert.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts streaming when the fragment returns to the foreground, in the same order as in
        // onCreateDialog.
        fskProtocol.resume();
        fskProtocol.startStreamMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops streaming before pausing the protocol, the reverse of the resume order.
        fskProtocol.stopStreamMode();
        fskProtocol.pause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Passes the dismissal on to the host activity, but only if it implements
        // OnDismissListener. Otherwise nothing more happens.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

}
