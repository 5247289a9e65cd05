/*
 * Builds one page of the dashboard as a grid of the current model's settings: either one flight
 * mode across every axis or one axis across every switch position, as chosen by the arguments from
 * newInstance. onCreateView picks the rows from the interfaces the model implements, adds a header
 * row and column, fills each value cell from getValues, and attaches listeners that open a setting
 * dialog on tap or a context dialog on long press. When onDismiss is called, updateData rewrites
 * the existing cells in place without rebuilding the grid. That only works while the row lists and
 * child order built in onCreateView still hold.
 */
package org.brinodex.programmer.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.DifferentialInterface;
import org.brinodex.programmer.models.ExpoDualRateInterface;
import org.brinodex.programmer.models.GainInterface;
import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmertk.R;

public class DashboardPageFragment extends Fragment implements DialogInterface.OnDismissListener {

    /**
     * True means each column is an axis and the page is a flight mode; false means each column is
     * a switch position and the page is an axis.
     */
    private boolean displayByFlightmode;
    /**
     * This list and tableRowTypeList run in parallel, so entry i of each describes grid row i+1.
     * They must stay in step, because updateData reads only the type list by row number.
     */
    private ArrayList<String> tableRowNameList;
    private ArrayList<SettingType> tableRowTypeList;
    /**
     * Set in onCreateView; getValues casts it to the interface matching each row type.
     */
    private GraphableInterface currentModel;
    /**
     * Counts exclude the header column and header row, which is why the grid sizes add 1 to each.
     */
    private int tableColumns;
    private int tableRows;
    private GridLayout dashGrid;
    /**
     * Taken from the model and only passed back to it, for the position count and the short
     * position names.
     */
    private Object graphableSwitch;
    /**
     * Pager index whose meaning flips with displayByFlightmode: a flight mode in one mode, an axis
     * (clamped to 2 for values) in the other.
     */
    private int pagerPosition;

    /**
     * Only GAIN, EXPO, DUAL_RATE and DIFFERENTIAL become rows. HEAD_GAIN and PRIORITY pick
     * sub-values inside a GAIN cell, and ALL asks getValues to fill every field.
     */
    private enum SettingType {
        EXPO, DUAL_RATE, GAIN, HEAD_GAIN, PRIORITY, DIFFERENTIAL, ALL
    }

    /**
     * The defaults here are overwritten from the arguments in onCreateView, so the real settings
     * come only through newInstance.
     */
    public DashboardPageFragment() { // need an empty constructor
        displayByFlightmode = true;
        pagerPosition = 0;
        tableRowNameList = new ArrayList<String>();
        tableRowTypeList = new ArrayList<SettingType>();
    }

    /**
     * The settings go into the arguments Bundle so they survive the fragment being recreated.
     * onCreateView reads them back under these same keys.
     */
    public static DashboardPageFragment newInstance(boolean displayByFlightmode, int position) {
        DashboardPageFragment newPage = new DashboardPageFragment();
        Bundle args = new Bundle();
        args.putBoolean("displayByFlightmode", displayByFlightmode);
        args.putInt("position", position);
        newPage.setArguments(args);
        return newPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null unless the fragment was made through newInstance, and this line
        // would then throw.
        displayByFlightmode = getArguments().getBoolean("displayByFlightmode");
        pagerPosition = getArguments().getInt("position");

        final View rootView = inflater.inflate(R.layout.fragment_dashboard_page, container, false);
        // Requires the application to be an AS3XManager and the cached model to implement
        // GraphableInterface, or the casts throw.
        currentModel = (GraphableInterface) ((AS3XManager) getActivity().getApplication()).modelCache.getCurrentModel();

        // build the table based upon available graphables; a view built again on this fragment
        // starts from empty row lists
        tableRowNameList.clear();
        tableRowTypeList.clear();
        // The order of these checks fixes the row order: gain, then expo and dual rate, then
        // differential.
        if (currentModel instanceof GainInterface) {
            tableRowNameList.add(AS3XManager.context.getString(R.string.gain));
            tableRowTypeList.add(SettingType.GAIN);
        }
        if (currentModel instanceof ExpoDualRateInterface) {
            tableRowNameList.add(AS3XManager.context.getString(R.string.expo));
            tableRowNameList.add(AS3XManager.context.getString(R.string.dual_rate));
            tableRowTypeList.add(SettingType.EXPO);
            tableRowTypeList.add(SettingType.DUAL_RATE);
        }
        if (currentModel instanceof DifferentialInterface) {
            // Check to see if differential is available
            if (((DifferentialInterface) currentModel).isDifferentialAvailable()) {
                tableRowNameList.add(AS3XManager.context.getString(R.string.differential));
                tableRowTypeList.add(SettingType.DIFFERENTIAL);
            }
        }

        graphableSwitch = currentModel.getGraphableSwitch(GraphableInterface.GraphableType.EXPO); // Use any Graphable type.  Switch should be the same for all types.
        // build the dynamic table
        if (displayByFlightmode){
            tableColumns = currentModel.getGraphableCount(GraphableInterface.GraphableType.EXPO); // Use any Graphable type.  Positions should be the same
        } else {
            // In axis mode the columns are positions of graphableSwitch rather than flight modes.
            tableColumns = currentModel.getPositionsCount(graphableSwitch);
            // Hide the differential row if it is not for position 0
            if (pagerPosition != 0) {
                // In axis mode, differential is dropped as a whole row on every page but axis 0.
                // In flight-mode display it stays, and non-zero axis columns get blank cells
                // instead (see the value branch below).
                tableRowNameList.remove(getString(R.string.differential));
                tableRowTypeList.remove(SettingType.DIFFERENTIAL);
            }
        }
        // Counted after any removal, so the grid and updateData agree on the row count.
        tableRows = tableRowNameList.size();
        View cell;

        dashGrid = (GridLayout) rootView.findViewById(R.id.dashboard_grid);
        dashGrid.setColumnCount(tableColumns + 1); // 1st column for header
        dashGrid.setRowCount(tableRows + 1);  // 1st row for header col names
        // Children are added column by column: each column adds its header cell, then one cell per
        // row. updateData recovers column and row from the child index on the strength of exactly
        // this order.
        for (int col = 0; col < tableColumns + 1; col++) {
            if (col == 0) {
                // The corner cell above the row names is an empty spacer.
                cell = inflater.inflate(R.layout.dashboard_space_item, dashGrid, false);
            } else {
                cell = inflater.inflate(R.layout.dashboard_header_item, dashGrid, false);
                if (displayByFlightmode)
                    ((TextView) cell).setText(currentModel.getGraphableName(col - 1));
                else
                    ((TextView) cell).setText(currentModel.getShortPositionName(col - 1, graphableSwitch));
            }
            dashGrid.addView(cell);
            // In flight-mode display, column c shows axis c-1 at flight mode pagerPosition.
            // Otherwise it shows flight mode c-1 on axis pagerPosition, so page 4 reads axis 2.
            // For col 0 these come out as -1, but only header cells are built there.
            int pos;
            int fm;
            if (displayByFlightmode) {
                pos = col - 1;
                fm = pagerPosition;
            } else {
                pos = pagerPosition;
                if (pos > 2) pos = 2;  // Axes beyond 2 use axis 2
                fm = col - 1;
            }
            // now add the row headers or values for this column
            for (int index = 1; index < tableRows + 1; index++) {
                // Row index starts at 1 because row 0 is the column header added above.
                SettingType thisType = tableRowTypeList.get(index - 1);
                if (col == 0) {
                    if (thisType == SettingType.GAIN) {
                        // The gain row header uses its own layout and gets no text from
                        // tableRowNameList.
                        cell = inflater.inflate(R.layout.dashboard_header_gain_item, dashGrid, false);
                    } else {
                        cell = inflater.inflate(R.layout.dashboard_header_item, dashGrid, false);
                        ((TextView) cell).setText(tableRowNameList.get(index - 1));
                    }
                } else { // This is a value entry
                    // Fetched for every value cell, including the differential cells that end up
                    // blank.
                    DashboardValues dashValues = getValues(pos, fm, thisType);
                    if (thisType == SettingType.GAIN) {
                        cell = inflater.inflate(R.layout.dashboard_value_gain_item, dashGrid, false);
                        ((TextView) cell.findViewById(R.id.value1)).setText(dashValues.toString(SettingType.GAIN));
                        ((TextView) cell.findViewById(R.id.value2)).setText(dashValues.toString(SettingType.HEAD_GAIN));
                        ((TextView) cell.findViewById(R.id.value3)).setText(dashValues.toString(SettingType.PRIORITY));
                        // The suffix is shown only when the gain is not absolute. INVISIBLE rather
                        // than GONE keeps its space, so cells stay aligned.
                        if (!dashValues.gainAbs) {
                            cell.findViewById(R.id.value1_suffix).setVisibility(View.VISIBLE);
                        } else {
                            cell.findViewById(R.id.value1_suffix).setVisibility(View.INVISIBLE);
                        }
                        if (!dashValues.headingAbs) {
                            cell.findViewById(R.id.value2_suffix).setVisibility(View.VISIBLE);
                        } else {
                            cell.findViewById(R.id.value2_suffix).setVisibility(View.INVISIBLE);
                        }
                    } else if (!((thisType == SettingType.DIFFERENTIAL) && (pos != 0))){
                        cell = inflater.inflate(R.layout.dashboard_value_item, dashGrid, false);
                        ((TextView) cell).setText(dashValues.toString(thisType));
                    } else {
                        cell = inflater.inflate(R.layout.dashboard_space_item, dashGrid, false);
                    }
                    // Each listener keeps the pos, fm and type of its own cell, so a tap edits
                    // exactly the setting shown there.
                    cell.setOnClickListener(new dashboardOnClickListener(pos, fm, thisType));
                    cell.setOnLongClickListener(new dashboardOnLongClickListener(pos, fm, thisType));
                }
                // One child per row per column keeps the column-major order that updateData's
                // index arithmetic needs.
                if (cell != null) dashGrid.addView(cell);
            }

        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Refreshes the shown values from the model in place after a dialog closes.
        updateData();
    }

    /**
     * Recomputes the counts, then walks every grid child and rewrites the text of value cells. Row
     * types come from tableRowTypeList, so any change to the lists without a rebuild would misread
     * cells.
     */
    private void updateData() {
        if (displayByFlightmode)
            tableColumns = currentModel.getGraphableCount(GraphableInterface.GraphableType.EXPO); // Use any Graphable type.  Positions should be the same
        else
            tableColumns = currentModel.getPositionsCount(graphableSwitch);
        tableRows = tableRowNameList.size();
        int col;
        int row;
        for (int index = 0; index < dashGrid.getChildCount(); index++) {
            // Each column holds tableRows+1 children. With 4 rows, child 7 gives col 7/5 = 1 and
            // row 7%5 = 2, which is the second value row of the first data column.
            col = index / (tableRows + 1);
            row = index % (tableRows + 1);
            // Skips the corner, the column headers (row 0) and the row names (col 0).
            if ((row != 0) && (col != 0)) {  // The first column is a header, first row is the flightmode header
                View value = dashGrid.getChildAt(index);
                int pos;
                int fm;
                if (displayByFlightmode) {
                    pos = col - 1;
                    fm = pagerPosition;
                } else {
                    pos = pagerPosition;
                    if (pos > 2) pos = 2;  // Axes beyond 2 use axis 2
                    fm = col - 1;
                }
                // Row 1 maps to list entry 0, since row 0 is the header.
                SettingType thisType = tableRowTypeList.get(row - 1);
                DashboardValues dashValues = getValues(pos, fm, thisType);
                if (thisType == SettingType.GAIN) {
                    ((TextView) value.findViewById(R.id.value1)).setText(dashValues.toString(SettingType.GAIN));
                    ((TextView) value.findViewById(R.id.value2)).setText(dashValues.toString(SettingType.HEAD_GAIN));
                    ((TextView) value.findViewById(R.id.value3)).setText(dashValues.toString(SettingType.PRIORITY));
                    if (!dashValues.gainAbs) {
                        value.findViewById(R.id.value1_suffix).setVisibility(View.VISIBLE);
                    } else {
                        value.findViewById(R.id.value1_suffix).setVisibility(View.INVISIBLE);
                    }
                    if (!dashValues.headingAbs) {
                        value.findViewById(R.id.value2_suffix).setVisibility(View.VISIBLE);
                    } else {
                        value.findViewById(R.id.value2_suffix).setVisibility(View.INVISIBLE);
                    }
                } else if (!((thisType == SettingType.DIFFERENTIAL) && (pos != 0))) {
                    ((TextView) value).setText(dashValues.toString(thisType));
                }
            }
        }
    }

    /**
     * Fills only the fields for the requested type and leaves the rest at zero; for example, EXPO
     * sets just expoPosValue and expoNegValue. Each case casts the model, so it throws if the
     * model lacks that interface. ALL needs the model to implement all three interfaces.
     */
    public DashboardValues getValues(int pos, int fm, SettingType thisType) {
        DashboardValues retVal = new DashboardValues(thisType);
        switch (thisType) {
            case EXPO:
                retVal.expoPosValue = ((ExpoDualRateInterface) currentModel).getPositiveExpo(pos, fm);
                retVal.expoNegValue = ((ExpoDualRateInterface) currentModel).getNegativeExpo(pos, fm);
                break;
            case DUAL_RATE:
                retVal.dualRatePosValue = ((ExpoDualRateInterface) currentModel).getPositiveDualRate(pos, fm);
                retVal.dualRateNegValue = ((ExpoDualRateInterface) currentModel).getNegativeDualRate(pos, fm);
                break;
            case GAIN:
                retVal.rateGain = ((GainInterface) currentModel).getGain(pos, fm);
                retVal.gainAbs = ((GainInterface) currentModel).isGainAbsolute(pos, fm);
                retVal.headingGain = ((GainInterface) currentModel).getHeadingGain(pos, fm);
                retVal.headingAbs = ((GainInterface) currentModel).isHeadingGainAbsolute(pos, fm);
                retVal.priority = ((GainInterface) currentModel).getPriority(pos, fm);
                break;
            case HEAD_GAIN:
                retVal.headingGain = ((GainInterface) currentModel).getHeadingGain(pos, fm);
                retVal.headingAbs = ((GainInterface) currentModel).isHeadingGainAbsolute(pos, fm);
                break;
            case PRIORITY:
                retVal.priority = ((GainInterface) currentModel).getPriority(pos, fm);
                break;
            case DIFFERENTIAL:
                retVal.differential = ((DifferentialInterface) currentModel).getDifferential(pos, fm);
                break;
            case ALL:
                retVal.expoPosValue = ((ExpoDualRateInterface) currentModel).getPositiveExpo(pos, fm);
                retVal.expoNegValue = ((ExpoDualRateInterface) currentModel).getNegativeExpo(pos, fm);
                retVal.dualRatePosValue = ((ExpoDualRateInterface) currentModel).getPositiveDualRate(pos, fm);
                retVal.dualRateNegValue = ((ExpoDualRateInterface) currentModel).getNegativeDualRate(pos, fm);
                retVal.rateGain = ((GainInterface) currentModel).getGain(pos, fm);
                retVal.gainAbs = ((GainInterface) currentModel).isGainAbsolute(pos, fm);
                retVal.headingGain = ((GainInterface) currentModel).getHeadingGain(pos, fm);
                retVal.headingAbs = ((GainInterface) currentModel).isHeadingGainAbsolute(pos, fm);
                retVal.priority = ((GainInterface) currentModel).getPriority(pos, fm);
                retVal.differential = ((DifferentialInterface) currentModel).getDifferential(pos, fm);
                break;
        }
        return retVal;
    }

    /**
     * Holds the raw numbers for one cell, filled by getValues and turned into text by
     * toString(SettingType). One GAIN fetch serves three text fields.
     */
    private class DashboardValues {
        SettingType type; // keeps track of what type of value it is
        int rateGain; // keeps track of a gain
        int headingGain; // keeps track of a gain
        boolean gainAbs; // is this absolute?
        boolean headingAbs; // is this absolute?
        int priority; // keeps track of a priority
        int expoPosValue; // keeps track of a positive expo
        int expoNegValue; // keeps track of a negative expo
        int dualRatePosValue; // keeps track of a positive dualrate
        int dualRateNegValue; // keeps track of a negative dualrate
        int differential; // keeps track of a differential

        /**
         * Every value starts at zero or false, so fields the requested type doesn't fill print as
         * 0.
         */
        DashboardValues(SettingType t) {
            type = t;
            rateGain = 0; // keeps track of a gain
            headingGain = 0; // keeps track of a gain
            gainAbs = false; // is this absolute?
            headingAbs = false; // is this absolute?
            priority = 0; // keeps track of a priority
            expoPosValue = 0; // keeps track of a positive expo
            expoNegValue = 0; // keeps track of a negative expo
            dualRatePosValue = 0; // keeps track of a positive dualrate
            dualRateNegValue = 0; // keeps track of a negative dualrate
            differential = 0; // keeps track of a differential
        }

        /**
         * Expo and dual rate print as positive/negative, so 30 and 20 give "30/20"; the gain types
         * print one number. ALL, or any type without a case, gives an empty string.
         */
        String toString(SettingType t) {
            String val = "";
            switch (t) {
                case EXPO:
                    val = expoPosValue + "/" + expoNegValue;
                    break;
                case DUAL_RATE:
                    val = dualRatePosValue + "/" + dualRateNegValue;
                    break;
                case GAIN:
                    val = Integer.toString(rateGain);
                    break;
                case HEAD_GAIN:
                    val = Integer.toString(headingGain);
                    break;
                case PRIORITY:
                    val = Integer.toString(priority);
                    break;
                case DIFFERENTIAL:
                    val = Integer.toString(differential);
                    break;
                default:
                    break;
            }
            return val;
        }

    }

    /**
     * Opens the setting dialog for the tapped cell, with this page as the dialog's target
     * fragment. HEAD_GAIN and PRIORITY map to GAIN because all three live in one cell.
     */
    private class dashboardOnClickListener implements View.OnClickListener {
        private int axis;
        private int flightMode;
        private GraphableInterface.GraphableType graphableType;

        public dashboardOnClickListener(int axis, int flightMode, SettingType type) {
            this.flightMode = flightMode;
            this.axis = axis;
            // ALL has no mapping, so graphableType stays null for it; no row is ever built with
            // ALL.
            switch (type) {
                case EXPO:
                    graphableType = GraphableInterface.GraphableType.EXPO;
                    break;
                case DUAL_RATE:
                    graphableType = GraphableInterface.GraphableType.DUAL_RATE;
                    break;
                case GAIN:
                case HEAD_GAIN:
                case PRIORITY:
                    graphableType = GraphableInterface.GraphableType.GAIN;
                    break;
                case DIFFERENTIAL:
                    graphableType = GraphableInterface.GraphableType.DIFFERENTIAL;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            DialogFragment dlgFrag;
            dlgFrag = GraphableSettingDialogFragment.newInstance(axis, flightMode, graphableType);
            dlgFrag.setTargetFragment(DashboardPageFragment.this, 0);
            // The dialog is shown in the fragment manager this page belongs to.
            dlgFrag.show(getFragmentManager(), "Tag");
        }
    }

    // Opens the context dialog on a long press
    private class dashboardOnLongClickListener implements View.OnLongClickListener {

        private int axis;
        private int flightMode;
        private GraphableInterface.GraphableType graphableType;

        /**
         * Takes the same type mapping as the click listener, so a long press opens the context
         * dialog for the same setting group.
         */
        public dashboardOnLongClickListener(int Axis, int Mode, SettingType type) {
            flightMode = Mode;
            axis = Axis;

            switch (type) {
                case EXPO:
                    graphableType = GraphableInterface.GraphableType.EXPO;
                    break;
                case DUAL_RATE:
                    graphableType = GraphableInterface.GraphableType.DUAL_RATE;
                    break;
                case GAIN:
                case HEAD_GAIN:
                case PRIORITY:
                    graphableType = GraphableInterface.GraphableType.GAIN;
                    break;
                case DIFFERENTIAL:
                    graphableType = GraphableInterface.GraphableType.DIFFERENTIAL;
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {

            DialogFragment fragment = GraphableContextDialogFragment.newInstance(axis, flightMode, graphableType);
            // Targets MainActivity's dashboardFrag rather than this page, so a copy to another axis
            // rebuilds every page; it is shown in the dashboard's own manager, as a target must
            // belong to the same one. The host activity must be a MainActivity or this cast throws.
            Fragment dashboard = ((MainActivity) getActivity()).dashboardFrag;
            fragment.setTargetFragment(dashboard, 0);
            fragment.show(dashboard.getFragmentManager(), "Tag");
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        }
    }
}
