/*
 * Shows a dialog for editing one graphable setting of the current model (expo, dual rate, gain or
 * differential) for one axis and flight mode, with a live plot of the result. newInstance stores
 * the axis, flight mode and type as arguments. onCreateDialog reads them, picks value limits and
 * plot bounds for the type, inflates a matching layout, and wires seek bars and edit texts so each
 * bar change is written straight into the model and the plot is redrawn by updatePlot. A bar's
 * progress is always the value plus seekBarOffset, so negative values fit a SeekBar. Touching a
 * bar sets isFlash(true) on the application's shared FSK protocol, and the Done button or a cancel
 * sets it back to false.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.util.ArrayList;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.extraclass.ExtendedEditText;
import org.brinodex.programmer.models.DifferentialInterface;
import org.brinodex.programmer.models.ExpoDualRateInterface;
import org.brinodex.programmer.models.GainInterface;
import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmertk.R;

/**
 * Every field below is filled in onCreateDialog, so the listeners and updatePlot depend on that
 * method having run first.
 */
public class GraphableSettingDialogFragment extends DialogFragment {
    private final static String TAG = "Graphable Dialog Frag";
    /**
     * Decides the layout, the limits, the plot bounds and which model setter each control calls.
     */
    private GraphableInterface.GraphableType type;
    private View dialogView;
    private GraphableInterface currentModel;
    /**
     * seekBar1 holds the positive expo or rate, the rate gain or the differential; seekBar2 holds
     * the negative side or the heading gain and can be null, so code checks it before use;
     * seekBar3 exists only for GAIN.
     */
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private ExtendedEditText editText1;
    private ExtendedEditText editText2;
    private ExtendedEditText editText3;
    /**
     * Found and wired only for DUAL_RATE and EXPO, so it stays null for the other types.
     */
    private CheckBox travelLink;
    private boolean seekbarsLinked = false;
    /**
     * Progress of seekBar1 minus progress of seekBar2, kept while the bars are linked; with
     * seekBar1 at 150 and seekBar2 at 120 it is 30, so dragging seekBar1 to 160 moves seekBar2 to
     * 130.
     */
    private int linkOffset = 0;
    /**
     * upperLimit and lowerLimit clamp fields one and two; priorityUpperLimit clamps only the third
     * field, which exists only for GAIN.
     */
    private int upperLimit = 0;
    private int priorityUpperLimit = 0;
    private int lowerLimit = 0;
    /**
     * Added to a value to get a progress; for EXPO the offset is 100, so value -100 maps to
     * progress 0 and value 100 maps to progress 200.
     */
    private int seekBarOffset = 0;
    /**
     * A progress, not a value: for EXPO progress 100 gives value 0, while for DUAL_RATE progress
     * 100 with offset 0 gives value 100.
     */
    private int resetValue = 0;
    private XYPlot valuePlot;
    private int axis ;
    private int flightMode ;
    /**
     * Fixed plot bounds for updatePlot, set per type in onCreateDialog.
     */
    private int yMax = 0;
    private int yMin = 0;
    private int xMax = 0;
    private int xMin = 0;
    /**
     * Integer text of whichever edit text last gained focus; used as the value when that field is
     * left empty. All three fields share it.
     */
    private int initialValue = 0;
    private SpektrumFSKProtocol fskProtocol;
    /**
     * A checked switch means the matching absolute flag in the model is false, and the reverse.
     */
    Switch gainAbsSwitch;
    Switch headingGainAbsSwitch;
    private int timer = 0;

    /**
     * Packs the three inputs into the arguments Bundle, which Android keeps when it recreates the
     * fragment, so onCreateDialog reads them from there rather than from fields.
     */
    public static GraphableSettingDialogFragment newInstance(int axis, int flightMode, GraphableInterface.GraphableType type) {
        GraphableSettingDialogFragment oFrag = new GraphableSettingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("axis", axis);
        args.putInt("flightMode", flightMode);
        args.putSerializable("type", type);
        oFrag.setArguments(args);
        return oFrag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause only logs.
        Log.v(TAG, "onPause");
    }

    /**
     * Builds the whole dialog in one pass. Edit-text listeners are registered before seekBar1 and
     * seekBar2 are looked up, which works because those listeners only run later on user input.
     */
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        axis = getArguments().getInt("axis");
        flightMode = getArguments().getInt("flightMode");
        type = (GraphableInterface.GraphableType) getArguments().getSerializable("type");
        // Any other type leaves all limits and bounds at 0, so every bar would have a max of 0.
        switch (type){
            // Expo runs from -100 to 100, shifted by 100 to progress 0 to 200; reset puts it at
            // value 0.
            case EXPO:
                upperLimit = 100;
                lowerLimit = -100;
                seekBarOffset = 100;
                resetValue = seekBarOffset;
                xMax = 100;
                xMin = -100;
                yMax = 125;
                yMin = -125;
                break;
            // Dual rate runs from 0 to 125 with no shift; reset puts both sides at 100.
            case DUAL_RATE:
                upperLimit = 125;
                lowerLimit = 0;
                seekBarOffset = 0;
                resetValue = 100;
                xMax = 100;
                xMin = -100;
                yMax = 125;
                yMin = -125;
                break;
            // Rate and heading gain run 0 to 100 and priority 0 to 200; the plot has no negative
            // range because gains start at 0.
            case GAIN:
                upperLimit = 100;
                priorityUpperLimit = 200;
                lowerLimit = 0;
                seekBarOffset = 0;
                resetValue = seekBarOffset;
                yMax = 100;
                yMin = 0 ;
                xMax = 100;
                xMin = -100;
                break;
            // Same range and reset as EXPO.
            case DIFFERENTIAL:
                upperLimit = 100;
                lowerLimit = -100;
                seekBarOffset = 100;
                resetValue = seekBarOffset;
                xMax = 100;
                xMin = -100;
                yMax = 125;
                yMin = -125;
                break;
            default:
                break;
        }

        // The application object must be an AS3XManager and its cached current model must
        // implement GraphableInterface, or these casts throw.
        currentModel =  (GraphableInterface) ((AS3XManager) getActivity().getApplication()).modelCache.getCurrentModel();
        fskProtocol = ((AS3XManager) getActivity().getApplication()).spmFSKprotocol;
        Object switchObject = null;
        // Left null when the model says this type has no switch; either way it goes into
        // getShortPositionName for the title.
        if (currentModel.isGraphableSwitchable(type))
            switchObject = currentModel.getGraphableSwitch(type);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // GAIN and DIFFERENTIAL have their own layouts, so which controls exist (second bar, link
        // box, third bar) depends on this choice.
        if (type == GraphableInterface.GraphableType.GAIN){
            dialogView = inflater.inflate(R.layout.graphable_setting_gain_dialog, null);
        } else if (type == GraphableInterface.GraphableType.DIFFERENTIAL){
            dialogView = inflater.inflate(R.layout.graphable_setting_diff_dialog, null);
        } else {
            dialogView = inflater.inflate(R.layout.graphable_setting_dialog, null);
        }
        builder.setView(dialogView);
        // Makes a touch anywhere outside an edit text move focus to the root view, so the focused
        // field loses focus and its value is committed.
        attachTouchListener(dialogView);

        String dialogTitle = GraphableSettingFragment.typeNameMap.get(type) + ": "+currentModel.getGraphableName(axis) +" - "+
                currentModel.getShortPositionName(flightMode, switchObject);

        builder.setTitle(dialogTitle);
        builder.setCancelable(true);

        // Set up the dialog window

        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (((AS3XManager)getActivity().getApplication()).spmFSKprotocol !=null)
                    ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(false);
            }
        });
        // With cancel on outside touch, tapping outside calls onCancel, which also clears the
        // flash flag.
        final Dialog thisDialog = builder.create();
        thisDialog.setCanceledOnTouchOutside(true);
        valuePlot = (XYPlot) dialogView.findViewById(R.id.valuePlot);

        if (type == GraphableInterface.GraphableType.DUAL_RATE || type == GraphableInterface.GraphableType.EXPO) {
            travelLink = (CheckBox) dialogView.findViewById(R.id.seekbar_link);
            travelLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    seekbarsLinked = isChecked;
                    if (isChecked) {
                        // Captures the current gap between the bars at the moment of linking, so
                        // linking never moves either bar.
                        linkOffset = seekBar1.getProgress() - seekBar2.getProgress();
                    } else {
                        linkOffset = 0;
                    }
                }
            });
            // The checked-change listener fires only on changes, so a box checked in the layout
            // must be read once here.
            seekbarsLinked = travelLink.isChecked();
        }


        // GAIN has no reset button. Setting progress runs the bar listeners, which write the model
        // and redraw; linkOffset is zeroed first so a linked seekBar2 lands on the same progress
        // as seekBar1.
        if (type == GraphableInterface.GraphableType.DUAL_RATE || type == GraphableInterface.GraphableType.EXPO || type == GraphableInterface.GraphableType.DIFFERENTIAL) {
            dialogView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkOffset = 0;
                    seekBar1.setProgress(resetValue);
                    if (seekBar2 != null)
                        seekBar2.setProgress(resetValue);
                }
            });
        }

        // editText2 is null in a layout that has no second field, which the check below handles.
        editText1=((ExtendedEditText) dialogView.findViewById(R.id.value1));
        editText2=((ExtendedEditText) dialogView.findViewById(R.id.value2));

        // On focus gained, remembers the current number; on focus lost, parses the text (or falls
        // back to that number), clamps it, moves the bar and rewrites the text. For EXPO, typing
        // 150 clamps to 100, sets progress 200 and shows 100.
        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String valueString = editText1.getSafeString();
                    int value = initialValue;
                    if(!valueString.isEmpty()){
                        value = ExtendedEditText.parseSafeInt(valueString);
                    }
                    if (value < lowerLimit) {
                        value = lowerLimit;
                    } else if (value > upperLimit) {
                        value = upperLimit;
                    }
                    // Sets the gap to what it will be after the move, so a linked seekBar1 change
                    // sets seekBar2 to its own current progress and the typed value moves only
                    // seekBar1.
                    if (seekBar2 != null)
                        linkOffset = (seekBarOffset + value)-seekBar2.getProgress();
                    seekBar1.setProgress(seekBarOffset + value);
                    editText1.setText(Integer.toString(value));
                    hideSoftKeyboard();

                }else{
                    // The field is expected to hold an integer here, since a bar listener or the
                    // initial setup wrote it.
                    initialValue = Integer.parseInt(editText1.getString());
                }
            }
        });

        // Mirror of the first field for the negative side or heading gain, clamped to the same
        // limits.
        if (editText2 != null) {

            editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        String valueString = editText2.getSafeString();
                        int value = initialValue;
                        if(!valueString.isEmpty()){
                            value = ExtendedEditText.parseSafeInt(valueString);
                        }
                        if (value < lowerLimit) {
                            value = lowerLimit;
                        } else if (value > upperLimit) {
                            value = upperLimit;
                        }
                        // Same idea as for the first field: the linked seekBar2 listener puts
                        // seekBar1 back at its current progress, so only seekBar2 moves.
                        linkOffset = seekBar1.getProgress()-(seekBarOffset+value);
                        seekBar2.setProgress(seekBarOffset + value);
                        editText2.setText(Integer.toString(value));
                        hideSoftKeyboard();
                    }else{
                        initialValue = Integer.parseInt(editText2.getString());
                    }
                }
            });

        }

        // seekBar2 may be missing from the inflated layout, which is why it is null-checked below.
        seekBar1= ((SeekBar) dialogView.findViewById(R.id.seekbar_1));
        seekBar2= ((SeekBar) dialogView.findViewById(R.id.seekbar_2));

        // Max progress is the top value plus the shift: 200 for EXPO and DIFFERENTIAL, 125 for
        // DUAL_RATE and 100 for GAIN.
        seekBar1.setMax(upperLimit + seekBarOffset);
        if (seekBar2 != null) {
            seekBar2.setMax(upperLimit + seekBarOffset);
        }

        if (type == GraphableInterface.GraphableType.EXPO || type == GraphableInterface.GraphableType.DIFFERENTIAL) {
            // Only on API 23 and above; on older releases the default progress fill stays visible.
            if (Build.VERSION.SDK_INT >= 23) {
                // Hide the progress fill so only the thumb marks the value
                LayerDrawable progressDrawable = (LayerDrawable) seekBar1.getProgressDrawable();
                ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)), Gravity.CENTER, 100, 100);
                progressDrawable.setDrawableByLayerId(android.R.id.progress, progress);
                seekBar1.setProgressDrawable(progressDrawable);

                if (seekBar2 != null) {
                    LayerDrawable progressDrawable2 = (LayerDrawable) seekBar2.getProgressDrawable();
                    ScaleDrawable progress2 = new ScaleDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)), Gravity.CENTER, 100, 100);
                    progressDrawable2.setDrawableByLayerId(android.R.id.progress, progress2);
                    seekBar2.setProgressDrawable(progressDrawable2);
                }
            }
        }

        // Every progress change, whether by drag, by a typed value or by code, is written into the
        // model and redraws the plot.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Touching any bar calls isFlash(true). The Done button turns it back to false, and so
            // does onCancel when back or a touch outside closes the dialog.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (((AS3XManager)getActivity().getApplication()).spmFSKprotocol !=null)
                    ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(true);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                // Converts progress back to a value; for EXPO progress 130 gives 30.
                int value = progress - seekBarOffset;
                editText1.setText(Integer.toString(value));
                // Moves seekBar2 by the same step; its listener then sets seekBar1 to linkOffset
                // plus its new progress, which is the progress seekBar1 already has, so the bars
                // keep their gap.
                if  (seekbarsLinked) {
                    if (seekBar2 != null) {
                        seekBar2.setProgress(progress - linkOffset);
                    }
                }
                // seekBar1 always feeds the positive or primary setter for the type.
                switch(type){
                    case EXPO:
                        ((ExpoDualRateInterface) currentModel).setPositiveExpo(axis, flightMode, value);
                        break;
                    case DUAL_RATE:
                        ((ExpoDualRateInterface) currentModel).setPositiveDualRate(axis, flightMode, value);
                        break;
                    case GAIN:
                        ((GainInterface) currentModel).setGain(axis, flightMode, value);
                        break;
                    case DIFFERENTIAL:
                        ((DifferentialInterface) currentModel).setDifferential(axis, flightMode, value);
                        break;
                    default:
                        break;
                }
                updatePlot();
            }
        });

        // seekBar2 feeds the negative expo, the negative dual rate or the heading gain;
        // DIFFERENTIAL has no case here.
        if (seekBar2 != null) {
            seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only logs how many items are waiting in the protocol's transmit queue when a
                    // drag ends.
                    if (fskProtocol != null)
                        Log.v(TAG, "onStopTrackingTouch "+fskProtocol.transmitQueue.size());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (((AS3XManager)getActivity().getApplication()).spmFSKprotocol !=null)
                        ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(true);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                    int value = progress - seekBarOffset;
                    editText2.setText(Integer.toString(value));
                    if  (seekbarsLinked) {
                        // Inverse of the seekBar1 link: seekBar1 stays linkOffset above seekBar2.
                        seekBar1.setProgress(linkOffset + progress);
                    }
                    switch(type){
                        case EXPO:
                            ((ExpoDualRateInterface) currentModel).setNegativeExpo(axis, flightMode, value);
                            break;
                        case DUAL_RATE:
                            ((ExpoDualRateInterface) currentModel).setNegativeDualRate(axis, flightMode, value);
                            break;
                        case GAIN:
                            ((GainInterface) currentModel).setHeadingGain(axis, flightMode, value);
                            break;
                        default:
                            break;
                    }

                    updatePlot();
                }
            });
        }

        // The absolute switches and the third field and bar exist only in the gain layout.
        if (type == GraphableInterface.GraphableType.GAIN) {
            gainAbsSwitch = (Switch) dialogView.findViewById(R.id.switch_1);
            headingGainAbsSwitch =  (Switch) dialogView.findViewById(R.id.switch_2);

            gainAbsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((GainInterface) currentModel).setGainAbsolute(axis,flightMode,!isChecked );
                }
            });

            headingGainAbsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((GainInterface) currentModel).setHeadingGainAbsolute(axis,flightMode,!isChecked );
                }
            });

            editText3=((ExtendedEditText) dialogView.findViewById(R.id.value3));
            // Same commit logic as the other fields, but clamped to priorityUpperLimit, and it
            // leaves linkOffset alone because seekBar3 is never linked.
            editText3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        String valueString = editText3.getSafeString();
                        int value = initialValue;
                        if(!valueString.isEmpty()){
                            value = ExtendedEditText.parseSafeInt(valueString);
                        }
                        if (value < lowerLimit) {
                            value = lowerLimit;
                        } else if (value > priorityUpperLimit) {
                            value = priorityUpperLimit;
                        }
                        seekBar3.setProgress(seekBarOffset + value);
                        editText3.setText(Integer.toString(value));
                        hideSoftKeyboard();
                    }else{
                        initialValue = Integer.parseInt(editText3.getString());
                    }
                }
            });

            // Looked up after its edit-text listener is set; that listener uses it only after a
            // later focus change.
            seekBar3=  (SeekBar) dialogView.findViewById(R.id.seekbar_3);
            seekBar3.setMax(priorityUpperLimit+ seekBarOffset);
            seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (fskProtocol != null)
                        Log.v(TAG, "onStopTrackingTouch "+fskProtocol.transmitQueue.size());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (((AS3XManager)getActivity().getApplication()).spmFSKprotocol !=null)
                        ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(true);
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                    int value = progress - seekBarOffset;
                    editText3.setText(Integer.toString(value));
                    switch(type){
                        case GAIN:
                            ((GainInterface) currentModel).setPriority(axis, flightMode, (value));
                            break;
                        default:
                            break;
                    }
                    updatePlot();
                }
            });

        }


        // Strips backgrounds, labels, padding and margins so the curve fills the view, with each
        // axis split into 11 subdivisions.
        XYGraphWidget graphWidget = valuePlot.getGraphWidget();
        valuePlot.setDomainStep(XYStepMode.SUBDIVIDE, 11);
        valuePlot.setRangeStep(XYStepMode.SUBDIVIDE, 11);
        graphWidget.setGridBackgroundPaint(null);
        graphWidget.setBackgroundPaint(null);
        valuePlot.setBackgroundPaint(null);
        graphWidget.setPadding(0.0f, 0.0f, 0.0f, 0.0f);
        graphWidget.setMargins(0.0f, 0.0f, 0.0f, 0.0f );
        graphWidget.setRangeLabelWidth(0);
        graphWidget.setDomainLabelWidth(0);
        valuePlot.setPlotMargins(0.0f, 0.0f, 0.0f, 0.0f);
        valuePlot.setPlotPadding(0.0f, 0.0f, 0.0f, 0.0f);
        valuePlot.getGraphWidget().setSize(new SizeMetrics(1.0f, SizeLayoutType.FILL, 1.0f, SizeLayoutType.FILL));

        // Fixed bounds from the type switch keep the scale still as values change, so the curve
        // moves instead of the axes.
        valuePlot.setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
        valuePlot.setDomainBoundaries(xMin, xMax, BoundaryMode.FIXED);
        // Removes the legend and anchors both axes at 0, drawn as thick black lines.
        valuePlot.getLayoutManager().remove(valuePlot.getLegendWidget());
        valuePlot.setUserRangeOrigin(0);
        valuePlot.setUserDomainOrigin( 0);

        graphWidget.getDomainOriginLinePaint().setColor(Color.BLACK);
        graphWidget.getDomainOriginLinePaint().setStrokeWidth(4);
        graphWidget.getRangeOriginLinePaint().setColor(Color.BLACK);
        graphWidget.getRangeOriginLinePaint().setStrokeWidth(4);
        graphWidget.setDomainLabelPaint(null);
        graphWidget.setRangeLabelPaint(null);


        // Reads the stored values so the controls open on the model's current state.
        GraphableSettingFragment.GraphableValues values = GraphableSettingFragment.getValues( axis,  flightMode,  type, currentModel);
        // Both bars share one offset, so this equals their progress gap; positive 40 and negative
        // 20 give 20. It must be set before the bars are filled, because a linked seekBar1 update
        // moves seekBar2 by this gap.
        linkOffset =  values.posValue - values.negValue;
        // Each setProgress runs the bar listener, which writes the same value back into the model
        // and redraws; setChecked runs the switch listener only if the state changes.
        if (type == GraphableInterface.GraphableType.GAIN ){
            seekBar1.setProgress(values.rateGain + seekBarOffset);
            seekBar2.setProgress(values.headingGain + seekBarOffset);
            editText1.setText(Integer.toString(values.rateGain));
            editText2.setText(Integer.toString(values.headingGain));
            gainAbsSwitch.setChecked(!values.gainAbs);
            headingGainAbsSwitch.setChecked(!values.headingAbs);
            seekBar3.setProgress(values.priority + seekBarOffset);
            editText3.setText(Integer.toString(values.priority));
        } else if (type == GraphableInterface.GraphableType.DIFFERENTIAL ){
            seekBar1.setProgress(values.differential + seekBarOffset);
            editText1.setText(Integer.toString(values.differential));
        } else {
            seekBar1.setProgress(values.posValue + seekBarOffset);
            seekBar2.setProgress(values.negValue + seekBarOffset);
            editText1.setText(Integer.toString(values.posValue));
            editText2.setText(Integer.toString(values.negValue));
        }

        // Needed because a bar already at the target progress, such as a dual rate of 0 at
        // progress 0, runs no listener, and the plot would stay empty.
        updatePlot();
        return thisDialog;
    }

    /**
     * Runs on back or outside touch, when the Done handler does not run, so it clears the flash
     * flag.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (((AS3XManager)getActivity().getApplication()).spmFSKprotocol !=null)
            ((AS3XManager)getActivity().getApplication()).spmFSKprotocol.isFlash(false);
    }

    /**
     * Passes the dismissal to the target fragment when it listens for dismissals; the instanceof
     * test also rules out null.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final Fragment target = getTargetFragment();
        if (target != null && target instanceof DialogInterface.OnDismissListener)
        {
            ((DialogInterface.OnDismissListener)target).onDismiss(dialog);
        }
    }

    /**
     * Reads fresh values from the model on each call instead of using the bar positions. For EXPO
     * it also fetches the dual rates, which generateGraphSeries takes with the expo values.
     */
    private void updatePlot(){
        GraphableSettingFragment.GraphableValues values = GraphableSettingFragment.getValues( axis,  flightMode,  type, currentModel);
        GraphableSettingFragment.GraphableValues dualRates = null;
        if (type == GraphableInterface.GraphableType.EXPO){
            dualRates = GraphableSettingFragment.getValues( axis,  flightMode,  GraphableInterface.GraphableType.DUAL_RATE, currentModel);
        }
        // Clears earlier series so each redraw shows only the current curves.
        valuePlot.clear();

        if (type == GraphableInterface.GraphableType.DIFFERENTIAL) {
            // DIFFERENTIAL gets an extra red series built by the generateGraphSeries overload with
            // one more argument, drawn under the blue series added for all types.
            ArrayList<Number> graphPoints = GraphableSettingFragment.generateGraphSeries(values, dualRates , type, 1);
            XYSeries valueSeries = new SimpleXYSeries(
                    graphPoints,
                    SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                    null);

            LineAndPointFormatter lineFormat = new LineAndPointFormatter(
                    Color.rgb(255, 0, 0),                   // line color
                    null,                   // point color
                    null,              // fill color (transparent)
                    null);
            valuePlot.addSeries(valueSeries, lineFormat);

        }

        ArrayList<Number> graphPoints = GraphableSettingFragment.generateGraphSeries(values, dualRates , type);
        XYSeries valueSeries = new SimpleXYSeries(
                graphPoints,
                SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                null);
        LineAndPointFormatter lineFormat = new LineAndPointFormatter(
                Color.rgb(0, 0, 255),                   // line color
                null,                   // point color
                null,              // fill color (transparent)
                null);

        // add a new series' to the xyplot:
        valuePlot.addSeries(valueSeries, lineFormat);
        // redraw the Plots:
        valuePlot.redraw();
    }

    /**
     * Hides the keyboard tied to the dialog's window once a field has committed its value.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
    }

    /**
     * Walks the view tree depth first and gives each view except ExtendedEditText a touch
     * listener. The listener moves focus to the root view and returns false, so bars and buttons
     * still get their normal touch handling.
     */
    public void attachTouchListener(View v){
        if (!(v instanceof ExtendedEditText)){
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    view.getRootView().requestFocus();
                    return false;
                }
            });
        }

        if (v instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup)v).getChildCount(); i++) {
                View innerV = ((ViewGroup)v).getChildAt(i);
                attachTouchListener(innerV);
            }
        }
    }


}
