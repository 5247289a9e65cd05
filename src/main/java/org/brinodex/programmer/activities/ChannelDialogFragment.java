/*
 * Builds a dialog for editing one output channel of the current model: its source, reverse,
 * subtrim and travel. Every control listener writes straight into the ServoSetupInterface model
 * held in the application's model cache, so changes apply while the user moves a control and the
 * Done button adds nothing. The channel number comes from the arguments that newInstance stores.
 * Starting a slider drag calls isFlash(true) on the FSK protocol when one exists. The protocol is
 * resumed when the dialog is built and in onResume, and paused in onPause. Dismissal is forwarded
 * to the hosting activity when it listens for it.
 */
package org.brinodex.programmer.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.models.ServoSetupInterface;
import org.brinodex.programmertk.R;

public class ChannelDialogFragment extends DialogFragment {
    private Switch reverseSwitch;
    private SeekBar subtrimSeekBar;
    private SeekBar travelSeekBar1;
    private SeekBar travelSeekBar2;
    /**
     * Cast from the cache's current model when the dialog is built; every listener reads and
     * writes through it.
     */
    private ServoSetupInterface currentModel;

    /**
     * While true, moving either travel bar moves the other so that their difference stays at
     * travelLinkOffset.
     */
    private boolean travelLinked = true;
    /**
     * Travel of bar 1 minus travel of bar 2, kept while linked; with travels 110 and 100 the
     * offset is 10, and dragging bar 1 to 120 moves bar 2 to 110.
     */
    private int travelLinkOffset = 0;
    /**
     * The subtrim bar spans 0..subtrimRange, and its midpoint stands for zero subtrim.
     */
    private int subtrimRange = 0;
    private int channelNum = 0;
    private SpektrumFSKProtocol fskProtocol;

    private Context dialogContext;

    /**
     * Set while the reverse confirmation is open, so a click on channel 1 opens at most one
     * confirmation.
     */
    private boolean dialogActive = false;

    /**
     * The channel number goes into the arguments Bundle rather than a field, so it survives when
     * the framework recreates the fragment.
     */
    public static ChannelDialogFragment newInstance(int port_num) {
        ChannelDialogFragment f = new ChannelDialogFragment();

        Bundle args = new Bundle();
        args.putInt("channelNum", port_num);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ChannelSetupActivity passes 1-based channel numbers, and the model is queried with the
        // same numbering.
        channelNum = getArguments().getInt("channelNum");

        // Throws ClassCastException if the current model does not implement ServoSetupInterface.
        currentModel = (ServoSetupInterface)((AS3XManager) getActivity().getApplication()).modelCache.getCurrentModel();
        fskProtocol = ((AS3XManager) getActivity().getApplication()).spmFSKprotocol;

        // Read before the subtrim bar is configured, because its max and its zero point both
        // derive from this value.
        subtrimRange = currentModel.getSubtrimRange();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// Get the layout inflater
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.servo_setup_dialog, null);

        ((ViewGroup)dialogView).setLayoutTransition(new LayoutTransition());

// Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        builder.setTitle(currentModel.getChannelName(channelNum));
        builder.setCancelable(true);

// Add action buttons
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // nop
            }
        });
        final Dialog thisDialog = builder.create();
        thisDialog.setCanceledOnTouchOutside(true);


        dialogContext = builder.getContext();
        ((ViewGroup) dialogView.getRootView()).setLayoutTransition(null);

        Spinner sourceSpinner = dialogView.findViewById(R.id.source_spinner);
        // Channels with a fixed source show a read-only label in place of the spinner.
        if(!currentModel.isChannelSourceSelectable(channelNum)) {
            TextView sourceText = dialogView.findViewById(R.id.source_text);
            sourceText.setText(currentModel.getChannelSourceName(channelNum));
            sourceText.setVisibility(View.VISIBLE);
            sourceSpinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currentModel.getSourceList());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sourceSpinner.setAdapter(adapter);
            // Preselects the model's current source by its position in the same list that backs
            // the adapter.
            sourceSpinner.setSelection(currentModel.getSourceList().indexOf(currentModel.getChannelSource(channelNum)));
            sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    currentModel.setChannelSource(channelNum, parent.getItemAtPosition(position));
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        reverseSwitch = dialogView.findViewById(R.id.reverse_switch);

        // A click listener is used rather than a checked-change listener, so the programmatic
        // setChecked calls below and in the confirmation dialog never write to the model.
        reverseSwitch.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View view) {
            CompoundButton btn = (CompoundButton) view;
            boolean isChecked = btn.isChecked();
            // For channel 1 the switch has already toggled on screen, but the model is written
            // only if the user confirms in the warning dialog.
            if(channelNum == 1 && dialogActive == false) {
                dialogActive = true;
                showThrottleRevWarningDialog(channelNum, isChecked, reverseSwitch);
            } else {
                currentModel.setChannelReversed(channelNum, isChecked);
            }
        }});

        reverseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // Tapping the subtrim header toggles its slider panel, and the LayoutTransition set on the
        // dialog view animates the change.
        dialogView.findViewById(R.id.subtrim_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogRoot = view.getRootView();
                LinearLayout subTrimSliderParent = dialogRoot.findViewById(R.id.subtrim_slider_holder);
                if(subTrimSliderParent.getVisibility() == View.GONE) {
                    subTrimSliderParent.setVisibility(View.VISIBLE);
                    dialogRoot.requestLayout();
                } else {
                    subTrimSliderParent.setVisibility(View.GONE);
                    dialogRoot.requestLayout();
                }
            }
        });

        subtrimSeekBar = dialogView.findViewById(R.id.subtrim_seekbar);

        // From API 23 the progress layer is swapped for a transparent drawable, so no fill grows
        // from the left end and only the thumb marks the offset from centre.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LayerDrawable progressDrawable = (LayerDrawable) subtrimSeekBar.getProgressDrawable();
            ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)), Gravity.CENTER, 100, 100);
            progressDrawable.setDrawableByLayerId(android.R.id.progress, progress);
            subtrimSeekBar.setProgressDrawable(progressDrawable);
        }

        subtrimSeekBar.setMax(subtrimRange);
        subtrimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView subtrimValue = dialogView.findViewById(R.id.subtrim_value);
                // Converts bar position to signed subtrim; with a range of 200, progress 100 gives
                // 0 and progress 75 gives -25.
                int subtrim = seekBar.getProgress() - (subtrimRange / 2);
                subtrimValue.setText(Integer.toString(subtrim));
                currentModel.setChannelSubtrim(channelNum, subtrim);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reaches the protocol through the application again instead of the fskProtocol
                // field.
                if(((AS3XManager)getActivity().getApplication()).spmFSKprotocol != null)
                    ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(true);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialogView.findViewById(R.id.subtrim_zero_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to the midpoint fires onProgressChanged, which writes a subtrim of 0 to
                // the model.
                subtrimSeekBar.setProgress(subtrimRange / 2);
            }
        });
        dialogView.findViewById(R.id.subtrim_minus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SeekBar clamps the result to 0..max, and the change listener then writes the new
                // subtrim.
                subtrimSeekBar.incrementProgressBy(-1);
            }
        });
        dialogView.findViewById(R.id.subtrim_minus_5_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtrimSeekBar.incrementProgressBy(-5);
            }
        });
        dialogView.findViewById(R.id.subtrim_plus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtrimSeekBar.incrementProgressBy(1);
            }
        });
        dialogView.findViewById(R.id.subtrim_plus_5_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtrimSeekBar.incrementProgressBy(5);
            }
        });

        dialogView.findViewById(R.id.travel_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogRoot = view.getRootView();
                LinearLayout travelSliderParent = dialogRoot.findViewById(R.id.travel_seekbar_holder);
                if(travelSliderParent.getVisibility() == View.GONE) {
                    travelSliderParent.setVisibility(View.VISIBLE);
                    dialogRoot.requestLayout();
                } else {
                    travelSliderParent.setVisibility(View.GONE);
                    dialogRoot.requestLayout();
                }
            }
        });

        CheckBox travelLink = dialogView.findViewById(R.id.travel_link);
        travelLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                travelLinked = isChecked;
                if(isChecked) {
                    // Captures the current gap between the bars at the moment they are linked, so
                    // linking does not make either bar jump.
                    travelLinkOffset = travelSeekBar1.getProgress() - travelSeekBar2.getProgress();
                } else {
                    travelLinkOffset = 0;
                }
            }
        });
        travelSeekBar1 = dialogView.findViewById(R.id.travel_seekbar_1);
        travelSeekBar2 = dialogView.findViewById(R.id.travel_seekbar_2);

        travelSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView travelValue = dialogView.findViewById(R.id.travel_value1);
                travelValue.setText(Integer.toString(progress));
                if(travelLinked)
                {
                    // Setting bar 2 fires its listener, which sets bar 1 to offset plus the new
                    // value. That equals the current progress, so SeekBar does not notify again
                    // and the chain stops; if bar 2 clamps, bar 1 is pulled back to keep the
                    // offset.
                    travelSeekBar2.setProgress(progress - travelLinkOffset);
                }
                // Built after the linked update, so it holds bar 2's new position.
                int travel[] = {progress, travelSeekBar2.getProgress()};
                currentModel.setChannelTravel(channelNum, travel);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(((AS3XManager)getActivity().getApplication()).spmFSKprotocol != null) {
                    ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(true);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        travelSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView travelValue = dialogView.findViewById(R.id.travel_value2);
                travelValue.setText(Integer.toString(progress));
                if(travelLinked)
                {
                    // Mirror of bar 1's rule: bar 1 = offset + bar 2, the inverse of bar 2 = bar 1
                    // − offset.
                    travelSeekBar1.setProgress(travelLinkOffset + progress);
                }
                int travel[] = {travelSeekBar1.getProgress(), progress};
                currentModel.setChannelTravel(channelNum, travel);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(((AS3XManager)getActivity().getApplication()).spmFSKprotocol != null) {
                    ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(true);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialogView.findViewById(R.id.travel_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the bars move so that, if linked, each bar drives the other to
                // 100 rather than 100 minus an old offset.
                travelLinkOffset = 0;
                travelSeekBar1.setProgress(100);
                travelSeekBar2.setProgress(100);
            }
        });

        // Runs after the listeners are attached, so these setProgress calls fill the value labels
        // and write the same values back to the model.
        subtrimSeekBar.setProgress(currentModel.getChannelSubtrim(channelNum) + (subtrimRange / 2));
        int[] travel = currentModel.getChannelTravel(channelNum);
        // Computed before the bars are set; otherwise, while linked, setting bar 1 would move bar
        // 2 by a stale offset before its own value is loaded.
        travelLinkOffset = travel[0] - travel[1];
        travelSeekBar1.setProgress(travel[0]);
        travelSeekBar2.setProgress(travel[1]);

        // setChecked does not fire the click listener, so loading the state opens no warning.
        reverseSwitch.setChecked(currentModel.isChannelReversed(channelNum));

        // Paired with pause() in onPause; onResume resumes again after the fragment returns. The
        // protocol is checked for null here as before every isFlash call.
        if (fskProtocol != null)
            fskProtocol.resume();

        return thisDialog;
    }

    /**
     * Resumes the protocol again when the fragment returns after onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fskProtocol != null)
            fskProtocol.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fskProtocol != null)
            fskProtocol.pause();
    }

    /**
     * Shows a non-cancelable confirmation, so the only way out is one of the two buttons, and both
     * clear dialogActive.
     */
    private void showThrottleRevWarningDialog(final int channelNum, final boolean isChecked, final Switch reverseSwitch) {

        AlertDialog.Builder throttleRevDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        throttleRevDialog.setTitle(R.string.throttlerev_warning_title);

        // Setting Dialog Message
        throttleRevDialog.setMessage(R.string.throttlerev_warning_msg);

        // Setting Icon to Dialog
        throttleRevDialog.setIconAttribute(android.R.attr.alertDialogIcon);

        // Setting Positive Button
        throttleRevDialog.setPositiveButton(R.string.okay,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // Commits the reversal the user clicked and sets the switch to match it.
                    currentModel.setChannelReversed(channelNum, isChecked);
                    reverseSwitch.setChecked(isChecked);
                    dialogActive = false;
                }
            });

        // Setting Negative Button
        throttleRevDialog.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Restores the switch from the model's stored value for channel 1, the only
                    // channel that reaches this dialog.
                    reverseSwitch.setChecked((currentModel.isChannelReversed(1)));
                    dialogActive = false;
                }
            });
        throttleRevDialog.setCancelable(false);
        // Showing Alert Message
        throttleRevDialog.show();
    }

    /**
     * Forwards dismissal so that ChannelSetupActivity can refresh its list with any changed
     * source.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        if ((activity != null) && (activity instanceof DialogInterface.OnDismissListener)) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }
}
