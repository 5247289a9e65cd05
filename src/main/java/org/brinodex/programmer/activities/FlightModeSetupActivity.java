/*
 * Lets the user pick the condition for flight mode switch A and, in heli mode, for the hold
 * switch, mark which hold-switch positions are hold positions, and view the resulting grid of
 * flight modes. onCreate reads the current model from the application's model cache and fills both
 * spinners. It then calls generateFmTable and updatePositions to draw the starting state. Spinner
 * listeners are attached only after the first layout pass; each selection writes the new condition
 * to the model, refills the other spinner from the model's list and redraws the grid. Checkbox
 * changes write the hold positions back and redraw the grid, and onPause saves all models.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.FlightModeSetupInterface;
import org.brinodex.programmertk.R;

// Flight mode setup screen; the UI refers to most things as "Positions"
public class FlightModeSetupActivity extends Activity {

    // Current State of the flightmodes and model in focus
    private FlightModeSetupInterface currentModel;
    /**
     * Kept in step with the switch A spinner by its listener; generateFmTable uses its position
     * count as the grid's column count.
     */
    private Object switch1; // Condition of FlightModeSwitch.A
    /**
     * Flight mode table taken from the model in onCreate; generateFmTable shows fmTable[column][0]
     * in each data cell.
     */
    int[][] fmTable;
    /**
     * Condition selected for the hold switch; its position count sets the grid's data row count
     * and how many position checkboxes are shown.
     */
    private Object holdSwitch;
    /**
     * Hold switch position count from the last updatePositions call; checkbox listeners read it
     * when clicked to know how many checkboxes to collect.
     */
    int posCount;


    // UI Elements
    private Spinner fmSwitch1Spinner;
    private Spinner holdSwitchSpinner;
    private LinearLayout positionRoot;
    /**
     * Panel with the hold spinner: shown in heli mode, hidden otherwise, and also hidden when
     * switch A leaves only one hold condition.
     */
    private View holdRoot;
    private ArrayAdapter fm1Adapter;
    private ArrayAdapter holdAdapter;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flightmode_setup);
        // The application object is cast to AS3XManager to reach its model cache; the current
        // model must implement FlightModeSetupInterface or the cast throws ClassCastException.
        currentModel = (FlightModeSetupInterface)((AS3XManager)getApplication()).modelCache.getCurrentModel();

        switch1 = currentModel.getFMCondition(FlightModeSetupInterface.FlightModeSwitch.A);
        holdSwitch = currentModel.getFMCondition(FlightModeSetupInterface.FlightModeSwitch.HOLD);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup the spinners
        holdRoot = findViewById(R.id.fm2root);
        positionRoot =(LinearLayout)findViewById(R.id.positions_root);
        fmSwitch1Spinner = (Spinner) findViewById(R.id.fm_1_spinner);
        // Each adapter wraps the list the model returns for its switch; the spinner listeners
        // later clear and refill these adapters in place.
        ArrayList fm1Conditions = currentModel.getFMConditionList(FlightModeSetupInterface.FlightModeSwitch.A);
        fm1Adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, fm1Conditions);
        fm1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fmSwitch1Spinner.setAdapter(fm1Adapter);

        holdSwitchSpinner = (Spinner) findViewById(R.id.fm_2_spinner);
        ArrayList holdConditions = currentModel.getFMConditionList(FlightModeSetupInterface.FlightModeSwitch.HOLD);
        holdAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, holdConditions);
        holdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holdSwitchSpinner.setAdapter(holdAdapter);

        // Selections are set before any listener exists, so restoring the saved conditions here
        // does not write back to the model.
        fmSwitch1Spinner.setSelection(fm1Conditions.indexOf(switch1));
        holdSwitchSpinner.setSelection(holdConditions.indexOf(holdSwitch));

        boolean heliMode = currentModel.getHeliMode();
        if (!heliMode) {
            // Not Heli mode so no hold options
            holdRoot.setVisibility(View.INVISIBLE);
        } else {
            holdRoot.setVisibility((View.VISIBLE));
        }

        // Must be loaded before generateFmTable, which indexes it for every data cell.
        fmTable = currentModel.getFMTable();
        generateFmTable();

        updatePositions();
        final View rootView = findViewById(R.id.fm_root);
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        if(vto.isAlive()) {
            // The listener runs once: it removes itself on the first global layout and only then
            // attaches the spinner listeners.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16, so API 15 and below
                    // use the older, deprecated name.
                    if (Build.VERSION.SDK_INT <=15) {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // We make the spinners here in an effort to only persist selection changes
                    // Above this point is reserved for "initial" UI details
                    fmSwitch1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            switch1 = parent.getItemAtPosition(position);
                            // The new switch A condition is written first, so the hold condition
                            // list fetched next comes from the updated model.
                            currentModel.setFMCondition(FlightModeSetupInterface.FlightModeSwitch.A, switch1);
                            ArrayList switches = currentModel.getFMConditionList(FlightModeSetupInterface.FlightModeSwitch.HOLD);
                            // With a single hold condition there is nothing to choose, so the hold
                            // and position panels are hidden; in heli mode the hold panel shows
                            // again once there is a choice.
                            if (switches.size() == 1) {
                                holdRoot.setVisibility(View.INVISIBLE);
                                positionRoot.setVisibility(View.INVISIBLE);
                            } else if (currentModel.getHeliMode()) {
                                holdRoot.setVisibility(View.VISIBLE);
                            }
                            // The hold adapter is refilled in place and the previous hold
                            // condition is selected again by its index in the new list.
                            holdAdapter.clear();
                            holdAdapter.addAll(switches);
                            holdAdapter.notifyDataSetChanged();
                            holdSwitchSpinner.setSelection(switches.indexOf(holdSwitch));
                            generateFmTable();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    holdSwitchSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Mirrors the switch A listener: writes the hold condition, refills
                            // the switch A spinner from the model, then redraws both the grid and
                            // the hold-position checkboxes, since the hold position count may have
                            // changed.
                            holdSwitch = parent.getItemAtPosition(position);
                            currentModel.setFMCondition(FlightModeSetupInterface.FlightModeSwitch.HOLD, holdSwitch);
                            ArrayList switches = currentModel.getFMConditionList(FlightModeSetupInterface.FlightModeSwitch.A);
                            fm1Adapter.clear();
                            fm1Adapter.addAll(switches);
                            fm1Adapter.notifyDataSetChanged();
                            fmSwitch1Spinner.setSelection(switches.indexOf(switch1));
                            generateFmTable();
                            updatePositions();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });
        }
    }

    /**
     * The spinner and checkbox listeners only change the in-memory model, so saving here persists
     * every change made on this screen.
     */
    @Override
    public void onPause() {
        // Update our library to reflect current position settings
        super.onPause();
        ((AS3XManager)getApplication()).saveModels();
    }

    /**
     * Rebuilds the grid from scratch on each call: updates the flight mode count label, clears
     * fm_grid and, unless both switches have one position, adds two header rows, optional row
     * headers and one cell per column in each row. Example: switch A with 3 positions and a hold
     * switch with 2 give 4 rows and 5 columns: a 2x2 spacer in the top-left corner, the switch 1
     * header over columns 2 to 4, column headers 0 to 2, a vertical hold switch label down rows 2
     * and 3, then a row header and three cells in each data row.
     */
    private void generateFmTable() {
        TextView fmCount = (TextView)findViewById(R.id.fm_count);
        fmCount.setText(getResources().getText(R.string.available_flight_modes)+": "
                +Integer.toString(currentModel.getFMCount()));

        // Columns follow the positions of switch 1, rows follow the positions of the hold switch
        int tableColumns = currentModel.getConditionPositionCount(switch1);
        int tableRows = currentModel.getConditionPositionCount(holdSwitch);
        ArrayList holdPositions = currentModel.getHoldPositions();


        // A count of zero is treated as one position, so that switch adds a single row or column.
        if (tableColumns == 0) {
            tableColumns = 1;
        }
        if (tableRows == 0) {
            tableRows = 1;
        }

        LayoutInflater inflater = getLayoutInflater();
        GridLayout fmGrid = (GridLayout)findViewById(R.id.fm_grid);
        // Old views must go before new ones are added, because GridLayout auto-places each added
        // child in the next free cell.
        fmGrid.removeAllViews();

        // Only build a table when at least one switch has more than one position
        if (tableColumns != 1 || tableRows != 1) {
            boolean addRowHeader = true;
            // Row headers only appear when the hold switch has two or more positions; otherwise
            // there is one data row and no left-hand headers.
            if (tableRows < 2) {
                addRowHeader = false;
            }
            tableRows += 2; //Add the header rows
            fmGrid.setRowCount(tableRows);

            // With more than one hold position, reserve two columns for the row headers
            if (addRowHeader) {
                fmGrid.setColumnCount(tableColumns+2);
            } else {
                fmGrid.setColumnCount(tableColumns);
            }

            final float scale = getResources().getDisplayMetrics().density;

            for (int tableRow = 0; tableRow < tableRows; tableRow++) {
                // fmRow is the hold position for data rows; header rows 0 and 1 give -2 and -1,
                // which are never used as positions.
                int fmRow = tableRow-2;
                GridLayout.LayoutParams layoutParams;

                if (tableRow == 0) {
                    View item; //Used for various UI objects
                    // Setup the header item
                    if (addRowHeader) {
                        // The spacer fills the 2x2 corner above the row headers, so the
                        // auto-placed column headers in row 1 start at column 2.
                        item = new Space(this);
                        layoutParams = new GridLayout.LayoutParams();
                        layoutParams.height=GridLayout.LayoutParams.WRAP_CONTENT;
                        layoutParams.width=GridLayout.LayoutParams.WRAP_CONTENT;
                        layoutParams.columnSpec = GridLayout.spec(0, 2);
                        layoutParams.rowSpec = GridLayout.spec(0, 2);
                        layoutParams.setGravity(Gravity.FILL);
                        item.setLayoutParams(layoutParams);
                        fmGrid.addView(item);
                    }
                    item = inflater.inflate(R.layout.fmtable_header_item, fmGrid, false);
                    layoutParams = (GridLayout.LayoutParams)item.getLayoutParams();
                    if (addRowHeader) {
                        layoutParams.columnSpec = GridLayout.spec(2, tableColumns);
                    } else {
                        layoutParams.columnSpec = GridLayout.spec(0, tableColumns);
                    }
                    layoutParams.setGravity(Gravity.FILL);
                    item.setMinimumHeight(Math.round(24 * scale)); //24dp
                    ((TextView)item).setText(getString(R.string.switch_1));
                    item.setLayoutParams(layoutParams);
                    fmGrid.addView(item);
                } else {
                    View item; //Used for various UI objects
                    // Setup the data cell rows
                    if (tableRow == 2 && addRowHeader) {
                        // Setup the hold switch header column
                        item = inflater.inflate(R.layout.fmtable_vertical_header, fmGrid, false);
                        layoutParams = new GridLayout.LayoutParams();
                        // Spans from row 2 to the last row, so the label sits in column 0 beside
                        // every data row and the row headers fall into column 1.
                        layoutParams.rowSpec = GridLayout.spec(2, tableRows-2);
                        layoutParams.setGravity(Gravity.FILL);
                        item.setLayoutParams(layoutParams);
                        ((TextView)item).setText(getString(R.string.hold_switch));
                        item.setMinimumHeight(Math.round(32 * scale)); //32dp
                        fmGrid.addView(item);
                    }

                    for (int tableCol = 0; tableCol < tableColumns; tableCol++) {
                        int fmCol = tableCol;
                        if (tableRow == 1) {
                            // Create the header for this column
                            item = inflater.inflate(R.layout.fmtable_header_item, fmGrid, false);
                            item.setMinimumHeight(Math.round(24 * scale)); //24dp
                            item.setMinimumWidth(Math.round(72 * scale));
                            ((TextView)item).setText(Integer.toString(fmCol));
                            fmGrid.addView(item);
                        } else if (tableRow > 1) {
                            // Create the row header for this row
                            if (tableCol == 0 && addRowHeader) {
                                item = inflater.inflate(R.layout.fmtable_header_item, fmGrid, false);
                                item.setMinimumHeight(Math.round(48 * scale)); //48dp
                                item.setMinimumWidth(Math.round(32 * scale));
                                ((TextView)item).setText(Integer.toString(fmRow));
                                fmGrid.addView(item);
                            }
                            // If the fmGrid row is a hold position span the columns and contain the word HOLD
                            if (holdPositions.contains(fmRow)) {
                                item = inflater.inflate(R.layout.dashboard_value_item, fmGrid, false);
                                layoutParams = (GridLayout.LayoutParams)item.getLayoutParams();
                                layoutParams.columnSpec = GridLayout.spec(addRowHeader ? 2 : 0, tableColumns);
                                layoutParams.setGravity(Gravity.FILL);
                                ((TextView)item).setText(getString(R.string.hold));
                                item.setLayoutParams(layoutParams);
                                item.setClickable(false);
                                fmGrid.addView(item);
                                break;
                            } else {
                                item = inflater.inflate(R.layout.dashboard_value_item, fmGrid, false);
                                ((TextView)item).setText(currentModel.getShortFmName(fmTable[fmCol][0]));
                                item.setClickable(false);
                                fmGrid.addView(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one checkbox row per hold-switch position, or hides the panel when the hold switch has
     * fewer than two. Child 0 of positionRoot is skipped and child i stands for position i-1. With
     * posCount 3, children 1 to 3 show positions 0 to 2 and any further children are set to GONE.
     */
    private void updatePositions() {
        ArrayList switchPositions = currentModel.getHoldPositions();
        posCount = currentModel.getConditionPositionCount(holdSwitch);
        if (posCount < 2) {
            positionRoot.setVisibility(View.INVISIBLE);
        } else {
            positionRoot.setVisibility(View.VISIBLE);
            for (int i = 1; i < positionRoot.getChildCount(); i++) {
                View current = positionRoot.getChildAt(i);
                if (current instanceof ViewStub) {
                    // ViewStub.inflate puts the inflated view in the stub's place in the parent,
                    // so later getChildAt calls return that view and it is not inflated twice.
                    current = ((ViewStub) current).inflate();
                }
                if (i > posCount) {
                    current.setVisibility(View.GONE);
                } else {
                    current.setVisibility(View.VISIBLE);
                }

                ((TextView) current.findViewById(R.id.label)).setText(Integer.toString(i-1));
                CheckBox checkBox = (CheckBox) current.findViewById(R.id.checkbox);

                // This only ever checks a box; a position missing from the hold list leaves its
                // box as it already was.
                if (switchPositions.contains(i-1)) {
                    checkBox.setChecked(true);
                }
                // Each change rebuilds the whole hold list from the first posCount checkboxes, not
                // just the one clicked, then stores it in the model and redraws the grid so hold
                // rows show HOLD.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ArrayList<Integer> positions = new ArrayList<Integer>();
                        for (int i = 0; i < posCount; i++) {
                            CheckBox positionCheckBox = (CheckBox) positionRoot.getChildAt(i+1).findViewById(R.id.checkbox);
                            if (positionCheckBox.isChecked()) {
                                positions.add(i);
                            }
                        }
                        currentModel.setHoldPositions(positions);
                        generateFmTable();
                    }
                });
            }
        }
    }
}
