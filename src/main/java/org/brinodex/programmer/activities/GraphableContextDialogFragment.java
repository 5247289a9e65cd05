/*
 * Shows a dialog that copies the settings of one graphable item, chosen by axis and flight mode,
 * to other flight modes or to other axes. newInstance packs axis, flight mode and type into the
 * fragment arguments. onCreateDialog reads them back, takes the current model from the application
 * and builds an expandable list whose groups come from ContextMenuAdapter. Picking a child reads
 * the selected values through GraphableSettingFragment.getValues and writes them to the chosen
 * target, or to every other target for the All entry, then dismisses. Dismissal is passed on to
 * the host activity, or else the target fragment, when it implements
 * DialogInterface.OnDismissListener.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmer.models.GraphableInterface.GraphableType;
import org.brinodex.programmertk.R;

public class GraphableContextDialogFragment extends DialogFragment {
    private static final String TAG = "Graphable Context Frag";

    // Selected by user
    private GraphableType type;
    /**
     * Set from the model only when this type is switchable; otherwise it stays null, and that null
     * is what the model's position methods receive.
     */
    private Object switchObject;

    // Local State
    private GraphableInterface currentModel;

    // UI
    ExpandableListView contextListView;

    public GraphableContextDialogFragment() {}

    /**
     * Values go in the arguments bundle rather than fields so they are there again when the system
     * recreates the fragment through its no-argument constructor.
     */
    public static GraphableContextDialogFragment newInstance(int axis, int flightMode, GraphableType type) {
        GraphableContextDialogFragment frag = new GraphableContextDialogFragment();
        Bundle args = new Bundle();
        args.putInt("axis", axis);
        args.putInt("flightMode", flightMode);
        args.putSerializable("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        setStyle(STYLE_NORMAL, R.style.stripTheme);

        final int selectedAxis = getArguments().getInt("axis");
        final int selectedFlightMode = getArguments().getInt("flightMode");
        type = (GraphableType)getArguments().getSerializable("type");

        currentModel = (GraphableInterface)((AS3XManager)getActivity().getApplication()).modelCache.getCurrentModel();

        if (currentModel.isGraphableSwitchable(type)) {
            // The switch decides how many positions there are and how they are named in the title
            // and in the copy-to-position group.
            switchObject = currentModel.getGraphableSwitch(type);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.stripTheme);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();


        View root = inflater.inflate(R.layout.graphable_context_menu, null);
        builder.setView(root);

        String dialogTitle = currentModel.getGraphableName(selectedAxis) + " - "
                + currentModel.getPositionName(selectedFlightMode, switchObject);
        builder.setTitle(dialogTitle);
        builder.setCancelable(true);

        final Dialog thisDialog = builder.create();
        thisDialog.setCanceledOnTouchOutside(true);

        contextListView = (ExpandableListView)root.findViewById(R.id.context_listview);
        final ContextMenuAdapter contextAdapter = new ContextMenuAdapter(selectedAxis, selectedFlightMode);

        contextListView.setAdapter(contextAdapter);
        contextListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ContextMenuAdapter.ChildItem item = (ContextMenuAdapter.ChildItem)contextAdapter.getChild(groupPosition, childPosition);
                ContextMenuAdapter.GroupItem group = (ContextMenuAdapter.GroupItem)contextAdapter.getGroup(groupPosition);
                // Source values are read once per click, before any write, so the All entry copies
                // the same values to every target.
                GraphableSettingFragment.GraphableValues passingValues = GraphableSettingFragment.getValues(
                        selectedAxis,
                        selectedFlightMode,
                        type,
                        currentModel);

                // A non-null target copies to that one flight mode on the same axis; a null target
                // is the All entry and copies to every position except the selected one.
                if (group.type == GroupType.FM) {
                    // Clicked FM - Set FM
                    if (item.target != null) {
                        GraphableSettingFragment.setValues(selectedAxis, item.target, passingValues, currentModel);
                    } else {
                        // All
                        for (int i = 0; i < currentModel.getPositionsCount(switchObject); i++) {
                            if (i != selectedFlightMode) {
                                GraphableSettingFragment.setValues(selectedAxis, i, passingValues, currentModel);
                            }
                        }
                    }
                } else if (group.type == GroupType.AXIS) {
                    // Clicked Axis - Set Axis
                    if (item.target != null) {
                        // Same pattern for axes: the flight mode stays fixed and the values go to
                        // one axis, or to every axis but the selected one.
                        GraphableSettingFragment.setValues(item.target, selectedFlightMode, passingValues, currentModel);
                    } else {
                        // All
                        for (int i = 0; i < currentModel.getGraphableCount(type); i++) {
                            if (i != selectedAxis) {
                                GraphableSettingFragment.setValues(i, selectedFlightMode, passingValues, currentModel);
                            }
                        }
                    }
                }
                thisDialog.dismiss();
                return true;
            }
        });

        // Return the created dialog
        return thisDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        // The activity is preferred; the target fragment is told only when the activity does not
        // implement the listener.
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        } else {
            final Fragment target = getTargetFragment();
            if (target != null && target instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener)target).onDismiss(dialog);
            }
        }
    }

    // Internal Classes used for building the context menu
    private enum GroupType {
        FM,
        AXIS,
        NONE
    }

    /**
     * Builds at most two groups: copy to other positions, added only when the switch has more than
     * one position, and copy to other axes, added only when the type has more than one graphable.
     */
    private class ContextMenuAdapter extends BaseExpandableListAdapter {
        private int lastGroupPosition;
        ArrayList<GroupItem> groupItems = new ArrayList<GroupItem>();

        ContextMenuAdapter(int axis, int flightMode) {
            int count = currentModel.getPositionsCount(switchObject);
            if (count > 1) {
                groupItems.add(new GroupItem(currentModel.getCopyToPositionString(switchObject), count, GroupType.FM, flightMode));
            }
            count = currentModel.getGraphableCount(type);
            if (count > 1) {
                groupItems.add(new GroupItem(currentModel.getCopyToAdjustableString(), count, GroupType.AXIS, axis));
            }

        }

        public int getGroupCount() {
            return groupItems.size();
        }

        public int getChildrenCount(int groupPosition) {
            return ((GroupItem)getGroup(groupPosition)).childCount;
        }

        public Object getGroup(int groupPosition) {
            return groupItems.get(groupPosition);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return ((GroupItem)getGroup(groupPosition)).getChild(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return getGroupCount()*groupPosition + childPosition;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupItem item = (GroupItem)getGroup(groupPosition);
            LinearLayout root;
            // A recycled row view is reused as is; only a missing one is inflated.
            if (convertView==null) {
                root = (LinearLayout)getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.graphable_context_parent, parent, false);
            } else {
                root = (LinearLayout)convertView;
            }
            TextView label = (TextView)root.findViewById(R.id.label);
            label.setText(item.name);
            return root;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout root;
            if (convertView==null) {
                root = (LinearLayout)getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.graphable_context_child, parent, false);
            } else {
                root = (LinearLayout)convertView;
            }
            ChildItem item = (ChildItem)getChild(groupPosition, childPosition);
            TextView label = (TextView)root.findViewById(R.id.label);
            label.setText(item.name);

            return root;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Collapses the group expanded before, so at most one group stays open; lastGroupPosition
         * starts at 0, so the first expansion of any other group collapses group 0.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            if (groupPosition != lastGroupPosition) {
                contextListView.collapseGroup(lastGroupPosition);
            }
            lastGroupPosition = groupPosition;
            super.onGroupExpanded(groupPosition);
        }

        private class ChildItem {
            String name;
            Integer target;

            public ChildItem(String name, Integer target) {
                this.name = name;
                this.target = target;
            }
        }

        private class GroupItem {
            GroupType type;
            ArrayList<ChildItem> children;
            int childCount;
            String name;

            public GroupItem(String name, int count, GroupType type, Integer selection) {
                this.type = type;
                childCount = count;
                this.name = name;
                // The adapter only creates groups with a count above one, so children is always
                // built for the groups it adds.
                if (count != 0) {
                    generateChildren(selection);
                }
            }

            /**
             * Lists every index except selection and then appends an All entry with a null target.
             * With count 3 and selection 1 the children are 0, 2 and All. The list size therefore
             * equals childCount as long as selection lies in 0 to count-1.
             */
            private void generateChildren(int selection) {
                children = new ArrayList<ChildItem>();
                for (int i = 0; i < childCount; i++) {
                    if (i != selection) {
                        if (type == GroupType.FM) {
                            children.add(new ChildItem(currentModel.getShortPositionName(i, switchObject),i));
                        } else if (type == GroupType.AXIS) {
                            children.add(new ChildItem(currentModel.getGraphableName(i), i));
                        }
                    }
                }
                children.add(
                        new ChildItem(
                                getResources().getString(R.string.all),null)
                );
            }

            public ChildItem getChild(int position) {
                return children.get(position);
            }
        }

    }
}
