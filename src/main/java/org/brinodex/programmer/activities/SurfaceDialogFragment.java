/*
 * Edits one control surface of the current model: axis reversal, subtrim, travel, and a link to a
 * separate balance dialog. newInstance packs the surface's name, type and index into the fragment
 * arguments, and onCreateDialog reads them back. onCreateDialog then builds the view and wires
 * listeners that write every widget change straight into the model, so there is no save step. Next
 * it loads the model's current values into the widgets, which fires those same listeners. The
 * shared travelLinked and travelLinkOffset fields tie the two travel bars together, and onResume
 * and onPause start and stop the FSK stream while the dialog is in the foreground.
 */
package org.brinodex.programmer.activities;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.extraclass.Surface;
import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmertk.R;

public class SurfaceDialogFragment extends DialogFragment {
    private static final String TAG = "Surface Dialog Frag";
    private String title;
    /**
     * Decides whether the second reverse switch is shown and how both switch labels read: only
     * ELEVON and VTAIL get the two-switch mixed handling.
     */
    private Surface.Type type;
    /**
     * Index of the surface inside the model; every model getter and setter here is called with it.
     */
    private int surfaceIndex;

    private SeekBar subtrimSeekBar;

    private SeekBar travelSeekBar1;
    private SeekBar travelSeekBar2;
    private boolean travelLinked = true;
    /**
     * Signed as bar 1 minus bar 2: bars at 120 and 100 give 20, so with linking on, moving bar 1
     * to 130 drives bar 2 to 110.
     */
    private int travelLinkOffset = 0; //the difference between the values of the seekbars

    private Switch reverseSwitch1;
    private Switch reverseSwitch2;
    private TextView reverseLabel1;
    private TextView reverseLabel2;

    private AS3X_Model currentModel;
    private SpektrumFSKProtocol fskProtocol;

    /**
     * The values go into the arguments Bundle rather than fields so they are still available when
     * the framework recreates the fragment; onCreateDialog reads them back by the same keys.
     */
    public static SurfaceDialogFragment newInstance(Surface surface) {
        SurfaceDialogFragment dialog = new SurfaceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", surface.getPrettyName());
        bundle.putString("type", surface.type.name());
        bundle.putInt("surfaceIndex", surface.surfaceIndex);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get the arguments when the fragment is created
        title = getArguments().getString("title");
        // The type travels as its enum name() and is rebuilt with valueOf, so the stored string
        // must match a constant exactly.
        type = Surface.Type.valueOf(getArguments().getString("type"));
        surfaceIndex = getArguments().getInt("surfaceIndex");

        //Dialog building setup
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.surface_setup_dialog, null);

        ((ViewGroup)dialogView).setLayoutTransition(new LayoutTransition());

        builder.setView(dialogView);
        builder.setTitle(title);
        builder.setCancelable(true);
        // A null listener means the button only dismisses the dialog; every setting has already
        // been written to the model by the widget listeners.
        builder.setPositiveButton(R.string.done, null);
        final Dialog thisDialog = builder.create();
        thisDialog.setCanceledOnTouchOutside(true);

        // The model and the protocol both come from the shared application object, so edits here
        // change the model that the rest of the app sees.
        currentModel = (AS3X_Model) ((AS3XManager)getActivity().getApplication()).modelCache.getCurrentModel();
        fskProtocol = ((AS3XManager)getActivity().getApplication()).spmFSKprotocol;

        //no layout transition on the root view
        ((ViewGroup) dialogView.getRootView()).setLayoutTransition(null);

        // Axis Reversal
        reverseSwitch1 = (Switch) dialogView.findViewById(R.id.surface_reverse_switch_1);
        reverseSwitch2 = (Switch) dialogView.findViewById(R.id.surface_reverse_switch_2);

        // Plain surfaces map switch 1 directly to the surface direction; for mixed surfaces this
        // listener is replaced further down.
        reverseSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                currentModel.setSurfaceDirection(b, surfaceIndex);
            }
        });

        if (type == Surface.Type.ELEVON || type == Surface.Type.VTAIL) {
            dialogView.findViewById(R.id.reverse_2_root).setVisibility(View.VISIBLE);
            reverseLabel2 = (TextView) dialogView.findViewById(R.id.surface_reverse_label_2);
            reverseLabel2.setText(getResources().getText(R.string.pitch));

            reverseSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The four branches reduce to one rule: direction equals switch 1's state and
                    // the axis is reversed when exactly one switch is on, e.g. switch 2 on and
                    // switch 1 off gives reversed axis, direction false.
                    if (b && reverseSwitch1.isChecked()) {
                        currentModel.reverseSurfaceAxis(false, surfaceIndex);
                        currentModel.setSurfaceDirection(true, surfaceIndex);
                    }
                    else if (b && !reverseSwitch1.isChecked()) {
                        currentModel.reverseSurfaceAxis(true, surfaceIndex);
                        currentModel.setSurfaceDirection(false, surfaceIndex);
                    }
                    else if (!b && reverseSwitch1.isChecked()) {
                        currentModel.reverseSurfaceAxis(true, surfaceIndex);
                        currentModel.setSurfaceDirection(true, surfaceIndex);
                    } else {
                        currentModel.reverseSurfaceAxis(false, surfaceIndex);
                        currentModel.setSurfaceDirection(false, surfaceIndex);
                    }
                }
            });

            // Replaces the simple listener set above, so switch 1 also applies the same rule:
            // direction follows switch 1 and the axis is reversed when exactly one switch is on.
            reverseSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b && reverseSwitch2.isChecked()) {
                        currentModel.reverseSurfaceAxis(false, surfaceIndex);
                        currentModel.setSurfaceDirection(true, surfaceIndex);
                    } else if (b && !reverseSwitch2.isChecked()) {
                        currentModel.reverseSurfaceAxis(true, surfaceIndex);
                        currentModel.setSurfaceDirection(true, surfaceIndex);
                    } else if (!b && reverseSwitch2.isChecked()) {
                        currentModel.reverseSurfaceAxis(true, surfaceIndex);
                        currentModel.setSurfaceDirection(false, surfaceIndex);
                    } else {
                        currentModel.reverseSurfaceAxis(false, surfaceIndex);
                        currentModel.setSurfaceDirection(false, surfaceIndex);
                    }
                }
            });
        }

        // label the first switch for mixed surfaces
        reverseLabel1 = (TextView)dialogView.findViewById(R.id.surface_reverse_label_1);
        // For mixed surfaces switch 1 is labelled by the axis it represents (roll for elevons, yaw
        // for V-tails), matching the pitch label given to switch 2.
        if (type == Surface.Type.ELEVON) {
            reverseLabel1.setText(getResources().getText(R.string.roll));
        } else if (type == Surface.Type.VTAIL) {
            reverseLabel1.setText(getResources().getText(R.string.yaw));
        }

        // Surface Subtrim
        dialogView.findViewById(R.id.subtrim_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the slider holder between GONE and VISIBLE; the LayoutTransition set on
                // the dialog view animates the expand and collapse.
                View dialogRoot = view.getRootView();
                LinearLayout subTrimSliderParent = (LinearLayout) dialogRoot.findViewById(R.id.subtrim_slider_holder);
                if (subTrimSliderParent.getVisibility() == View.GONE) {
                    subTrimSliderParent.setVisibility(View.VISIBLE);
                    dialogRoot.requestLayout();
                } else {
                    subTrimSliderParent.setVisibility(View.GONE);
                    dialogRoot.requestLayout();
                }
            }
        });

        subtrimSeekBar = (SeekBar) dialogView.findViewById(R.id.subtrim_seekbar);
        // The progress layer is swapped for a transparent ScaleDrawable, so the bar draws no
        // filled portion from its left end and only the thumb marks the value.
        LayerDrawable progressDrawable = (LayerDrawable) subtrimSeekBar.getProgressDrawable();
        ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)) , Gravity.CENTER, 100, 100);
        progressDrawable.setDrawableByLayerId(android.R.id.progress, progress);
        subtrimSeekBar.setProgressDrawable(progressDrawable);

        subtrimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                TextView subtrimValue = (TextView) dialogView.findViewById(R.id.subtrim_value);
                // Progress is offset by 250 so the bar can hold negative subtrim: progress 250 is
                // 0, 245 is -5 and 260 is +10.
                int subtrim = seekBar.getProgress() - 250;
                subtrimValue.setText(Integer.toString(subtrim));
                // The fromUser flag is ignored, so button presses and the initial load write to
                // the model as well as drags do.
                currentModel.setSurfaceSubtrim(subtrim, surfaceIndex);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // we don't need to do anything here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // we don't need to do anything here
            }
        });

        dialogView.findViewById(R.id.subtrim_zero_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress 250 is subtrim 0; setProgress fires the listener above, which updates
                // the label and the model.
                subtrimSeekBar.setProgress(250);
            }
        });

        dialogView.findViewById(R.id.subtrim_minus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ProgressBar clamps the result to its range, so repeated presses stop at the
                // bar's ends instead of wrapping.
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

        // Surface Travel
        dialogView.findViewById(R.id.travel_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogRoot = view.getRootView();
                LinearLayout travelSliderParent = (LinearLayout) dialogRoot.findViewById(R.id.travel_seekbar_holder);
                if (travelSliderParent.getVisibility() == View.GONE) {
                    travelSliderParent.setVisibility(View.VISIBLE);
                    dialogRoot.requestLayout();
                } else {
                    travelSliderParent.setVisibility(View.GONE);
                    dialogRoot.requestLayout();
                }
            }
        });

        CheckBox travelLink = (CheckBox) dialogView.findViewById(R.id.travel_link);
        // Linking records the current gap so both bars then move together keeping it; unlinking
        // clears the offset, and it is recomputed the next time linking is turned on.
        travelLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                travelLinked = b;

                if (b) {
                    // e.g. bar 1 at 120 and bar 2 at 90 store an offset of 30.
                    travelLinkOffset = travelSeekBar1.getProgress() - travelSeekBar2.getProgress();
                } else {
                    travelLinkOffset = 0;
                }
            }
        });

        travelSeekBar1 = (SeekBar) dialogView.findViewById(R.id.travel_seekbar_1);
        travelSeekBar2 = (SeekBar) dialogView.findViewById(R.id.travel_seekbar_2);

        travelSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                TextView travelValue = (TextView) dialogView.findViewById(R.id.travel_value1);
                travelValue.setText(Integer.toString(i));

                if (travelLinked) {
                    // Bar 2's own listener then sets bar 1 to (i - offset) + offset, which equals
                    // i, and setProgress with an unchanged value doesn't notify again, so the
                    // chain stops. If bar 2 clamps at 0, that echo moves bar 1 instead, keeping
                    // the gap.
                    travelSeekBar2.setProgress(i - travelLinkOffset);
                }

                // Bar 2 is read after the linked update so the pair sent to the model reflects
                // both new positions.
                int[] travelProgress = {i, travelSeekBar2.getProgress()};
                currentModel.setSurfaceTravel(travelProgress, surfaceIndex);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        travelSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                TextView travelValue = (TextView) dialogView.findViewById(R.id.travel_value2);
                travelValue.setText(Integer.toString(i));

                if (travelLinked) {
                    // Mirror of bar 1's rule: bar 1 sits offset above bar 2, e.g. offset 15 and
                    // bar 2 at 80 puts bar 1 at 95.
                    travelSeekBar1.setProgress(i + travelLinkOffset);
                }

                int[] travelProgress = {travelSeekBar1.getProgress(), i};
                currentModel.setSurfaceTravel(travelProgress, surfaceIndex);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        dialogView.findViewById(R.id.travel_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is cleared first so that, if linked, setting bar 1 to 100 pulls bar 2
                // to 100 too rather than to 100 minus the old gap.
                travelLinkOffset = 0;
                travelSeekBar1.setProgress(100);
                travelSeekBar2.setProgress(100);
            }
        });

        //get the currently set values and populate them
        subtrimSeekBar.setProgress(currentModel.getSurfaceSubtrim(surfaceIndex) + 250);
        // The offset must be computed before the bars are set: with linking on, setting bar 1
        // drives bar 2 through the offset. e.g. stored travel {110, 95} gives offset 15, bar 1 at
        // 110 pulls bar 2 to 95, and the explicit set of bar 2 then changes nothing.
        int[] travel = currentModel.getSurfaceTravel(surfaceIndex);

        travelLinkOffset = travel[0] - travel[1];
        travelSeekBar1.setProgress(travel[0]);
        travelSeekBar2.setProgress(travel[1]);

        // Inverse of the switch rule: switch 1 shows the direction and switch 2 is on when switch
        // 1 differs from the reversed flag. setChecked fires the listeners, which may write a
        // passing combination after the first switch, but the write after the second switch
        // restores the loaded values.
        if (type == Surface.Type.ELEVON || type == Surface.Type.VTAIL) {
            boolean isReversed = currentModel.isAxisReversed(surfaceIndex);
            boolean isLeftNegative = currentModel.getSurfaceDirection(surfaceIndex);

            if (isReversed && isLeftNegative) {
                reverseSwitch1.setChecked(true);
                reverseSwitch2.setChecked(false);
            } else if (!isReversed && isLeftNegative) {
                reverseSwitch1.setChecked(true);
                reverseSwitch2.setChecked(true);
            } else if (isReversed && !isLeftNegative) {
                reverseSwitch1.setChecked(false);
                reverseSwitch2.setChecked(true);
            } else {
                reverseSwitch1.setChecked(false);
                reverseSwitch2.setChecked(false);
            }
        } else {
            // Plain surfaces have only the direction to show; setChecked fires the direction
            // listener, which writes the same value back.
            reverseSwitch1.setChecked(currentModel.getSurfaceDirection(surfaceIndex));
        }

        // we have a separate Fragment for balance setup
        dialogView.findViewById(R.id.balance_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The balance dialog gets the surface's display title and index; it is stacked
                // over this dialog through the fragment manager.
                DialogFragment balanceDialog = BalanceDialogFragment.newInstance(title, surfaceIndex);
                balanceDialog.show(getFragmentManager(), "Tag");
            }
        });

        //start the stream
        fskProtocol.resume();
        // Streaming starts as soon as the dialog is built; onResume then repeats resume and start
        // when the fragment first comes to the foreground.
        fskProtocol.startStreamMode();

        return thisDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground; the protocol is resumed before stream mode
        // starts, the reverse of the order in onPause.
        fskProtocol.resume();
        fskProtocol.startStreamMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stream mode is stopped before the protocol is paused, so streaming is only active while
        // the dialog is in the foreground.
        fskProtocol.stopStreamMode();
        fskProtocol.pause();
    }
}
