/*
 * Shows a top view of the current model's wing and a view of its tail, overlays one tappable view
 * per control surface, and labels each with the output port that drives it. The surface views are
 * chosen and typed in onCreate from the wing and tail types, then sized and placed once the first
 * layout pass has run. Tapping a surface, or an aux channel or mix row in the side drawer, fills
 * currentPort and assignedPorts and then opens a single-choice port dialog backed by
 * PortListAdapter, which reads those same fields. Each choice is written straight to the model and
 * all labels are refreshed; the models are saved whenever the activity pauses.
 */
package org.brinodex.programmer.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.brinodex.programmer.extraclass.Surface;
import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmer.models.AS3X_V1_Parameters;
import org.brinodex.programmer.models.MixingInterface;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;

/**
 * Keeps the surface views, port lists and dialog state as fields, because the listeners and both
 * adapters are inner classes that read and write them between callbacks.
 */
public class PortAssignmentActivity extends Activity {

    /**
     * Surfaces actually used by the current wing layout, in the order the wing switch took them;
     * addWingSurfaces may drop entries that have no image.
     */
    private ArrayList<Surface> wingSurfaces;
    /**
     * Tail surfaces plus the rudder frame views; frames are drawn but never get click handlers.
     */
    private ArrayList<Surface> tailSurfaces;
    // Axis index -> index of the surface driving that axis
    HashMap<Integer, Integer> assignedSurfaces = new HashMap<Integer, Integer>();

    private ImageView wingImage;
    private ImageView tailImage;
    private FrameLayout rootView;

    /**
     * Loaded from the application's model cache in onCreate; every getter and setter call on this
     * screen goes through it.
     */
    private AS3X_Model currentModel;
    private ArrayList<AuxObject> availableAuxChannels;
    private ArrayList<AuxObject> availableMixes;
    /**
     * Holds 0 through getNumOutputs()-1, so a list position in the port dialog equals the port
     * value it stands for.
     */
    private ArrayList<Integer> availablePorts;
    /**
     * Refreshed from the model just before each port dialog opens, so PortListAdapter can grey out
     * ports already taken.
     */
    private ArrayList<Integer> assignedPorts;
    /**
     * Port checked when the dialog opens. Its onClick handlers pass it to the setters to clear the
     * old assignment when the row at position 0 is picked.
     */
    private Integer currentPort;
    /**
     * Slot of the aux channel whose dialog is open; it stays null for mixes and surfaces.
     */
    private Byte currentSlot;

    private AuxListAdapter auxListAdapter;

    /**
     * Four wing and five tail surface view IDs, taken in order from a shared list by the create
     * methods.
     */
    private static int[] wingSurfaceIDs = {R.id.wing_surface_1, R.id.wing_surface_2, R.id.wing_surface_3, R.id.wing_surface_4};
    private static int[] tailSurfaceIDs = {R.id.tail_surface_1, R.id.tail_surface_2, R.id.tail_surface_3, R.id.tail_surface_4, R.id.tail_surface_5};

    /**
     * Maps a 1-based transmitter channel number to a model slot: channel 5 maps to slot 1, and so
     * on up to channel 12 and slot 8.
     */
    private static final HashMap<Integer, Byte> channelSlotMap = new HashMap<Integer, Byte>();

    static {
        // Channels 1 to 4 have no entry, so only aux list rows from index 4 upward look up this
        // map.
        channelSlotMap.put(5, (byte) 1);
        channelSlotMap.put(6, (byte) 2);
        channelSlotMap.put(7, (byte) 3);
        channelSlotMap.put(8, (byte) 4);
        channelSlotMap.put(9, (byte) 5);
        channelSlotMap.put(10, (byte) 6);
        channelSlotMap.put(11, (byte) 7);
        channelSlotMap.put(12, (byte) 8);
    }

    /**
     * Wires up the whole screen: the axis map, the surface views, the port and aux lists, the aux
     * drawer button and the transmitter channel spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_assignment);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        rootView = (FrameLayout) findViewById(R.id.portassignment_root);
        wingImage = (ImageView) findViewById(R.id.wing_image);
        tailImage = (ImageView) findViewById(R.id.tail_image);
        // Cast to AS3X_Model because the port, slot and mix calls below are members of that class.
        currentModel = (AS3X_Model) ((AS3XManager) getApplication()).modelCache.getCurrentModel();

        // Builds the map from axis to surface index so the create methods can look up which
        // hardware surface drives each role; if two surfaces share an axis, the later index wins.
        for (int surfaceIndex = 0; surfaceIndex < AS3X_V1_Parameters.SURFACES.length; surfaceIndex++) {
            int associatedAxis = currentModel.getParameters().getFPRegs().surface[surfaceIndex].associatedAxis;
            // 28 marks a surface without an axis
            if (associatedAxis != 28)
                assignedSurfaces.put(associatedAxis, surfaceIndex);
        }

        WingTypeInterface.WINGTYPE wingType = currentModel.getWingType();
        WingTypeInterface.TAILTYPE tailType = currentModel.getTailType();

        // Both lists start empty and are filled only by the create methods below.
        wingSurfaces = new ArrayList<Surface>();
        tailSurfaces = new ArrayList<Surface>();

        // One list serves both create methods: the wing views are added first, createWingSurfaces
        // removes the ones it uses from the front, and then the tail views are appended. Any wing
        // views it leaves stay ahead of the tail views for createTailSurfaces.
        ArrayList<Surface> availableSurfaces = new ArrayList<Surface>();

        for (int wingSurfaceID : wingSurfaceIDs)
            availableSurfaces.add((Surface) findViewById(wingSurfaceID));

        createWingSurfaces(wingType, availableSurfaces);

        for (int tailSurfaceID : tailSurfaceIDs)
            availableSurfaces.add((Surface) findViewById(tailSurfaceID));

        createTailSurfaces(tailType, availableSurfaces);

        // Sizes and on-screen positions are still zero during onCreate, so placing the surfaces
        // waits for the first global layout.
        final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the placement runs only once; API 15 and
                    // below offer only the older removeGlobalOnLayoutListener name.
                    if (android.os.Build.VERSION.SDK_INT <= 15)
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    addWingSurfaces();
                    addTailSurfaces();
                }
            });
        }

        // Port 0 sits in this list too, but the port dialog shows it as the "unassigned" row.
        availablePorts = new ArrayList<Integer>();
        for (int port = 0; port < currentModel.getNumOutputs(); port++)
            availablePorts.add(port);
        assignedPorts = new ArrayList<Integer>();

        availableAuxChannels = new ArrayList<AuxObject>();
        // Aux rows begin at zero-based index 4, the fifth channel, and stop at
        // transmitterChannels; for example, 7 channels give indices 4, 5 and 6.
        for (int i = 4; i < currentModel.transmitterChannels; i++)
            availableAuxChannels.add(new AuxObject(i, false));
        availableMixes = new ArrayList<AuxObject>();
        // Mix rows exist only for models that implement MixingInterface; otherwise the drawer
        // lists channels alone.
        if (currentModel instanceof MixingInterface) {
            for (Integer mixIndex : ((MixingInterface) currentModel).getMixIndicies())
                availableMixes.add(new AuxObject(mixIndex, true));
        }

        // Setup Aux Drawer
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opens the drawer that holds the aux list from the end edge.
        findViewById(R.id.aux_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        ListView auxListView = (ListView) findViewById(R.id.aux_list);
        auxListAdapter = new AuxListAdapter();
        auxListView.setAdapter(auxListAdapter);
        auxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the aux channel count are channels and the rest are mixes, as
                // mapped by AuxListAdapter.getItem.
                final AuxObject auxObject = (AuxObject) auxListAdapter.getItem(position);
                // Reset so a mix dialog never sees the slot left over from an earlier channel
                // dialog.
                currentSlot = null;
                final String dialogTitle;
                if (!auxObject.mix) {

                    // Converts the zero-based index to a channel number; index 4 becomes channel
                    // 5, which channelSlotMap turns into slot 1.
                    int channelNumber = auxObject.index + 1;
                    currentSlot = channelSlotMap.get(channelNumber);

                    currentPort = currentModel.getSlotPortAssignment(currentSlot);

                    dialogTitle = getPrettyChannelName(channelNumber);
                } else {
                    MixingInterface.MixObject mix = currentModel.getMix(auxObject.index);

                    // The mix output is held as a PORT enum, and getValue gives the number used as
                    // a position in the dialog.
                    currentPort = ((AS3X_V1_Parameters.PORT) mix.output).getValue();
                    dialogTitle = currentModel.getMixOutputName(auxObject.index);
                    // 255 means the mix has no output port
                    if (currentPort == 255)
                        currentPort = null;
                }

                // Refreshed here so PortListAdapter greys out ports taken since the last dialog.
                assignedPorts = currentModel.getAssignedPorts();
                // With no port assigned, the dialog checks row 0, the "unassigned" row.
                if (currentPort == null)
                    currentPort = 0;

                AlertDialog.Builder portSelectDialog = new AlertDialog.Builder(PortAssignmentActivity.this);
                PortListAdapter adapter = new PortListAdapter();
                // The checked row is currentPort, because positions in availablePorts equal port
                // values.
                portSelectDialog.setSingleChoiceItems(adapter, currentPort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!auxObject.mix) {
                            // Row 0 clears whatever channel sat on the previously shown port; any
                            // other row assigns that port to this channel's slot.
                            if (which == 0)
                                currentModel.setSlotPortAssignment(currentPort, null, false);
                            else currentModel.setSlotPortAssignment(which, currentSlot, false);
                        } else {
                            // Row 0 sets the mix output to PORT_NA; any other row is turned into a
                            // PORT through fromValue.
                            if (which != 0)
                                currentModel.setMixOutput(auxObject.index, AS3X_V1_Parameters.PORT.fromValue(which));
                            else
                                currentModel.setMixOutput(auxObject.index, AS3X_V1_Parameters.PORT.PORT_NA);
                        }
                        // Refreshes the surface labels as well as the aux list, since one
                        // assignment can move a port away from a surface.
                        updatePortLabels();
                        dialog.dismiss();
                    }
                });
                portSelectDialog.setTitle(dialogTitle);
                portSelectDialog.setCancelable(true);
                AlertDialog dialog = portSelectDialog.show();
                dialog.setCanceledOnTouchOutside(true);
            }
        });

        // Tx channel spinner
        Spinner txChannelSpinner = (Spinner) findViewById(R.id.tx_channel_spinner);
        // The spinner position is the channel count minus 5, so position 0 means 5 channels and
        // position 3 means 8.
        txChannelSpinner.setSelection(currentModel.transmitterChannels - 5);
        txChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the aux rows for the new count in place, so the adapter, which reads
                // the same list, sees the change after notifyDataSetChanged.
                currentModel.transmitterChannels = position + 5;
                availableAuxChannels.clear();
                for (int i = 4; i < currentModel.transmitterChannels; i++)
                    availableAuxChannels.add(new AuxObject(i, false));
                auxListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Every change on this screen goes straight into the in-memory model, and this save is the
     * point where those changes are persisted.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AS3XManager) getApplication()).saveModels();
    }

    /**
     * Returns the 1-based label for a surface's port, or "N/A" when none is assigned. surfaceIndex
     * takes priority over slot, and null is returned when a surface has neither, such as a rudder
     * frame.
     */
    private String getPrettyPortNumber(Surface surface) {
        String prettyName = null;
        if (surface.surfaceIndex != null) {
            Integer portNumber = currentModel.getSurfacePortAssignment(surface.surfaceIndex);

            // Ports are zero-based in the model, so port 2 is shown as "3".
            if (portNumber != null)
                prettyName = Integer.toString(portNumber + 1);
            else prettyName = "N/A";
        } else if (surface.slot != null) {

            Integer portNumber = currentModel.getSlotPortAssignment(surface.slot, true);
            if (portNumber != null)
                prettyName = Integer.toString(portNumber + 1);
            else prettyName = "N/A";
        }
        return prettyName;
    }

    /**
     * Channel 5 gets the gear label and later channels are numbered from there: channel 6 is "Aux
     * 1" and channel 8 is "Aux 3".
     */
    private String getPrettyChannelName(int channelNumber) {
        String prettyName = null;
        if (channelNumber == 5)
            prettyName = getString(R.string.gear);
        else
            prettyName = getString(R.string.aux) + " " + Integer.toString(channelNumber - 5);
        return prettyName;
    }

    /**
     * Recomputes every surface label from the model instead of patching the one that changed,
     * because an assignment can take a port away from another surface.
     */
    private void updatePortLabels() {
        for (Surface aSurface : wingSurfaces) {
            aSurface.setText(getPrettyPortNumber(aSurface));
        }
        for (Surface aSurface : tailSurfaces) {
            aSurface.setText(getPrettyPortNumber(aSurface));
        }
        auxListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the wing image, then fills wingSurfaces in two steps: an aileron-style switch, then a
     * flap switch. Each step removes the views it uses from the front of availableSurfaces, so the
     * order of the removals decides which layout view gets which role.
     */
    private void createWingSurfaces(WingTypeInterface.WINGTYPE wingType, ArrayList<Surface> availableSurfaces) {

        // Every wing type with flaps, whether one or two ailerons and one or two flaps, shares the
        // same flap image.
        switch (wingType) {
            case ACRO_2_AIL_1_FLAP:
            case ACRO_2_AIL_2_FLAP:
            case ACRO_1_AIL_1_FLAP:
            case ACRO_1_AIL_2_FLAP:
                wingImage.setImageResource(R.drawable.planeimage_top_flaps);
                break;
            case ACRO_FLAPERON:
                wingImage.setImageResource(R.drawable.planeimage_top_flaperon);
                break;
            case ACRO_FOUR_AIL:
                wingImage.setImageResource(R.drawable.planeimage_top_quad);
                break;
            case ACRO_ELEVON:
                wingImage.setImageResource(R.drawable.planeimage_top_elevon);
                break;
            default:
                wingImage.setImageResource(R.drawable.planeimage_top);
                break;
        }

        // A wing type with no case here, and none in the flap switch, adds no wing surfaces.
        switch (wingType) {
            case ACRO_STANDARD:
            case ACRO_1_AIL_2_FLAP:
            case ACRO_1_AIL_1_FLAP:

                // Both ailerons are driven by the one axis-1 surface, so each is linked to the
                // other; pressing either one dims both through surfaceTouch.
                availableSurfaces.get(0).linkedID = availableSurfaces.get(1).getId();
                availableSurfaces.get(1).linkedID = availableSurfaces.get(0).getId();

                Surface leftAileron = availableSurfaces.remove(0);
                leftAileron.type = Surface.Type.AILERON;
                leftAileron.imgPosition = Surface.Position.LEFT;
                leftAileron.functionalPosition = Surface.Position.CENTER;
                leftAileron.active = true;
                // Both views get the same surfaceIndex, so assigning a port from either one
                // changes both labels.
                leftAileron.surfaceIndex = assignedSurfaces.get(1);
                wingSurfaces.add(leftAileron);

                Surface rightAileron = availableSurfaces.remove(0);
                rightAileron.type = Surface.Type.AILERON;
                rightAileron.imgPosition = Surface.Position.RIGHT;
                rightAileron.functionalPosition = Surface.Position.CENTER;
                rightAileron.active = true;
                rightAileron.surfaceIndex = assignedSurfaces.get(1);
                wingSurfaces.add(rightAileron);
                break;
            case ACRO_2_AIL_1_FLAP:
            case ACRO_2_AIL_2_FLAP:
            case ACRO_DUAL_AIL:
                // Split ailerons use separate axes: the left takes axis 4 and the right takes axis
                // 2.
                leftAileron = availableSurfaces.remove(0);
                leftAileron.type = Surface.Type.AILERON;
                leftAileron.imgPosition = Surface.Position.LEFT;
                leftAileron.functionalPosition = Surface.Position.LEFT;
                leftAileron.active = true;
                leftAileron.surfaceIndex = assignedSurfaces.get(4);
                wingSurfaces.add(leftAileron);

                rightAileron = availableSurfaces.remove(0);
                rightAileron.type = Surface.Type.AILERON;
                rightAileron.imgPosition = Surface.Position.RIGHT;
                rightAileron.functionalPosition = Surface.Position.RIGHT;
                rightAileron.active = true;
                rightAileron.surfaceIndex = assignedSurfaces.get(2);
                wingSurfaces.add(rightAileron);
                break;
            case ACRO_FLAPERON:
                leftAileron = availableSurfaces.remove(0);
                leftAileron.type = Surface.Type.FLAPERON;
                leftAileron.imgPosition = Surface.Position.LEFT;
                leftAileron.functionalPosition = Surface.Position.LEFT;
                leftAileron.active = true;
                // Tries axis 23 first and falls back to 21 when no surface is mapped to 23; the
                // right side does the same with 20 and 22.
                leftAileron.surfaceIndex = assignedSurfaces.get(23);
                if (leftAileron.surfaceIndex == null)
                    leftAileron.surfaceIndex = assignedSurfaces.get(21);
                wingSurfaces.add(leftAileron);

                rightAileron = availableSurfaces.remove(0);
                rightAileron.type = Surface.Type.FLAPERON;
                rightAileron.imgPosition = Surface.Position.RIGHT;
                rightAileron.functionalPosition = Surface.Position.RIGHT;
                rightAileron.active = true;
                rightAileron.surfaceIndex = assignedSurfaces.get(20);
                if (rightAileron.surfaceIndex == null)
                    rightAileron.surfaceIndex = assignedSurfaces.get(22);
                wingSurfaces.add(rightAileron);
                break;
            case ACRO_ELEVON:
                leftAileron = availableSurfaces.remove(0);
                leftAileron.type = Surface.Type.ELEVON;
                leftAileron.imgPosition = Surface.Position.LEFT;
                leftAileron.functionalPosition = Surface.Position.LEFT;
                leftAileron.active = true;
                // Elevons follow the same fallback pattern: axis 13 or else 15 on the left, and 14
                // or else 12 on the right.
                leftAileron.surfaceIndex = assignedSurfaces.get(13);
                if (leftAileron.surfaceIndex == null)
                    leftAileron.surfaceIndex = assignedSurfaces.get(15);
                wingSurfaces.add(leftAileron);

                rightAileron = availableSurfaces.remove(0);
                rightAileron.type = Surface.Type.ELEVON;
                rightAileron.imgPosition = Surface.Position.RIGHT;
                rightAileron.functionalPosition = Surface.Position.RIGHT;
                rightAileron.active = true;
                rightAileron.surfaceIndex = assignedSurfaces.get(14);
                if (rightAileron.surfaceIndex == null)
                    rightAileron.surfaceIndex = assignedSurfaces.get(12);
                wingSurfaces.add(rightAileron);
                break;
            // Four ailerons use all four wing views: the inner pair on axes 4 and 2, and the
            // second pair on axes 5 and 3.
            case ACRO_FOUR_AIL:
                leftAileron = availableSurfaces.remove(0);
                leftAileron.type = Surface.Type.QUAD_AILERON;
                leftAileron.imgPosition = Surface.Position.LEFT;
                leftAileron.functionalPosition = Surface.Position.LEFT;
                leftAileron.active = true;
                leftAileron.surfaceIndex = assignedSurfaces.get(4);
                wingSurfaces.add(leftAileron);

                rightAileron = availableSurfaces.remove(0);
                rightAileron.type = Surface.Type.QUAD_AILERON;
                rightAileron.imgPosition = Surface.Position.RIGHT;
                rightAileron.functionalPosition = Surface.Position.RIGHT;
                rightAileron.active = true;
                rightAileron.surfaceIndex = assignedSurfaces.get(2);
                wingSurfaces.add(rightAileron);

                Surface leftAileron2 = availableSurfaces.remove(0);
                leftAileron2.type = Surface.Type.QUAD_AILERON;
                leftAileron2.imgPosition = Surface.Position.LEFT_2;
                leftAileron2.functionalPosition = Surface.Position.LEFT_2;
                leftAileron2.active = true;
                leftAileron2.surfaceIndex = assignedSurfaces.get(5);
                wingSurfaces.add(leftAileron2);

                Surface rightAileron2 = availableSurfaces.remove(0);
                rightAileron2.type = Surface.Type.QUAD_AILERON;
                rightAileron2.imgPosition = Surface.Position.RIGHT_2;
                rightAileron2.functionalPosition = Surface.Position.RIGHT_2;
                rightAileron2.active = true;
                rightAileron2.surfaceIndex = assignedSurfaces.get(3);
                wingSurfaces.add(rightAileron2);
                break;
        }

        // Flaps are slot-based instead of surface-based, so isFlap and slot are set, and the click
        // handler and labels then use the slot lookups.
        switch (wingType) {
            case ACRO_1_AIL_2_FLAP:
            case ACRO_2_AIL_2_FLAP:
                // Two-flap types give the left and right flaps separate slots, flapsSlots entries
                // 0 and 1.
                Surface leftFlap = availableSurfaces.remove(0);
                leftFlap.type = Surface.Type.FLAP;
                leftFlap.imgPosition = Surface.Position.LEFT;
                leftFlap.functionalPosition = Surface.Position.LEFT;
                leftFlap.active = true;
                leftFlap.isFlap = true;
                leftFlap.slot = currentModel.flapsSlots.get(0);
                wingSurfaces.add(leftFlap);

                Surface rightFlap = availableSurfaces.remove(0);
                rightFlap.type = Surface.Type.FLAP;
                rightFlap.imgPosition = Surface.Position.RIGHT;
                rightFlap.functionalPosition = Surface.Position.RIGHT;
                rightFlap.active = true;
                rightFlap.isFlap = true;
                rightFlap.slot = currentModel.flapsSlots.get(1);
                wingSurfaces.add(rightFlap);
                break;
            case ACRO_1_AIL_1_FLAP:
            case ACRO_2_AIL_1_FLAP:
                // A single flap is shown as two linked views that share flapsSlots entry 0, so
                // both highlight and relabel together.
                availableSurfaces.get(0).linkedID = availableSurfaces.get(1).getId();
                availableSurfaces.get(1).linkedID = availableSurfaces.get(0).getId();

                leftFlap = availableSurfaces.remove(0);
                leftFlap.type = Surface.Type.FLAP;
                leftFlap.imgPosition = Surface.Position.LEFT;
                leftFlap.functionalPosition = Surface.Position.CENTER;
                leftFlap.active = true;
                leftFlap.isFlap = true;
                leftFlap.slot = currentModel.flapsSlots.get(0);
                wingSurfaces.add(leftFlap);

                rightFlap = availableSurfaces.remove(0);
                rightFlap.type = Surface.Type.FLAP;
                rightFlap.imgPosition = Surface.Position.RIGHT;
                rightFlap.functionalPosition = Surface.Position.CENTER;
                rightFlap.active = true;
                rightFlap.isFlap = true;
                rightFlap.slot = currentModel.flapsSlots.get(0);
                wingSurfaces.add(rightFlap);
                break;
        }
    }

    /**
     * Sets the tail image, then fills tailSurfaces. The dual-rudder cases deliberately fall
     * through into their single-rudder cases, which add the shared rudder, elevators and right
     * frame. ACRO_ELEVON_NORUDDER has no case in the second switch and so adds no tail surfaces.
     */
    private void createTailSurfaces(WingTypeInterface.TAILTYPE tailType, ArrayList<Surface> availableSurfaces) {

        switch (tailType) {
            case ACRO_NORMAL:
            case ACRO_DUAL_RUD:
                tailImage.setImageResource(R.drawable.planeimage_bottom);
                break;
            case ACRO_V_TAIL_A:
                tailImage.setImageResource(R.drawable.planeimage_bottom_vtail);
                break;
            case ACRO_ELEVON_NORUDDER:
            case ACRO_ELEVON_RUDDER:
            case ACRO_ELEVON_DUALRUDDER:
                tailImage.setImageResource(R.drawable.planeimage_bottom_blank);
                break;
            case ACRO_DUAL_ELE:
            case ACRO_DUAL_RUD_ELE:
                tailImage.setImageResource(R.drawable.planeimage_bottom_dual_elevator);
                break;
        }

        switch (tailType) {
            // Adds the left rudder on axis 11 and its frame, then falls through into ACRO_NORMAL
            // for the rest.
            case ACRO_DUAL_RUD: {
                Surface rudder = availableSurfaces.remove(0);
                rudder.type = Surface.Type.RUDDER;
                rudder.imgPosition = Surface.Position.LEFT;
                rudder.functionalPosition = Surface.Position.LEFT;
                rudder.active = true;
                rudder.surfaceIndex = assignedSurfaces.get(11);
                tailSurfaces.add(rudder);

                Surface rudderFrame1 = (Surface) findViewById(R.id.rudder_frame_1);
                rudderFrame1.type = Surface.Type.RUDDER_FRAME;
                rudderFrame1.imgPosition = Surface.Position.LEFT;
                rudderFrame1.active = true;
                tailSurfaces.add(rudderFrame1);
            }
            // Reached directly for ACRO_NORMAL or by fall-through from ACRO_DUAL_RUD; the tailType
            // check below tells the two apart.
            case ACRO_NORMAL: {
                Surface rudder = availableSurfaces.remove(0);
                rudder.type = Surface.Type.RUDDER;
                rudder.imgPosition = Surface.Position.RIGHT;
                rudder.active = true;
                // A lone rudder is centred on axis 9; as the right one of a pair it sits on axis
                // 10.
                if (tailType == WingTypeInterface.TAILTYPE.ACRO_NORMAL) {
                    rudder.functionalPosition = Surface.Position.CENTER;
                    rudder.surfaceIndex = assignedSurfaces.get(9);
                } else {
                    rudder.functionalPosition = Surface.Position.RIGHT;
                    rudder.surfaceIndex = assignedSurfaces.get(10);
                }
                tailSurfaces.add(rudder);

                // Links the next two views before they are removed, because the elevator halves
                // share axis 6 and highlight together.
                availableSurfaces.get(0).linkedID = availableSurfaces.get(1).getId();
                availableSurfaces.get(1).linkedID = availableSurfaces.get(0).getId();

                Surface leftElevator = availableSurfaces.remove(0);
                leftElevator.type = Surface.Type.ELEVATOR;
                leftElevator.imgPosition = Surface.Position.LEFT;
                leftElevator.functionalPosition = Surface.Position.CENTER;
                leftElevator.active = true;
                leftElevator.surfaceIndex = assignedSurfaces.get(6);
                tailSurfaces.add(leftElevator);

                Surface rightElevator = availableSurfaces.remove(0);
                rightElevator.type = Surface.Type.ELEVATOR;
                rightElevator.imgPosition = Surface.Position.RIGHT;
                rightElevator.functionalPosition = Surface.Position.CENTER;
                rightElevator.active = true;
                rightElevator.surfaceIndex = assignedSurfaces.get(6);
                tailSurfaces.add(rightElevator);

                // Rudder frames are found by ID instead of taken from availableSurfaces, so they
                // do not shift the order of the surface views.
                Surface rudderFrame2 = (Surface) findViewById(R.id.rudder_frame_2);
                rudderFrame2.type = Surface.Type.RUDDER_FRAME;
                rudderFrame2.imgPosition = Surface.Position.RIGHT;
                rudderFrame2.active = true;
                tailSurfaces.add(rudderFrame2);
                break;
            }
            // Same fall-through pattern as ACRO_DUAL_RUD, leading into the split-elevator case.
            case ACRO_DUAL_RUD_ELE: {
                Surface rudder = availableSurfaces.remove(0);
                rudder.type = Surface.Type.RUDDER;
                rudder.imgPosition = Surface.Position.LEFT;
                rudder.functionalPosition = Surface.Position.LEFT;
                rudder.active = true;
                rudder.surfaceIndex = assignedSurfaces.get(11);
                tailSurfaces.add(rudder);

                Surface rudderFrame1 = (Surface) findViewById(R.id.rudder_frame_1);
                rudderFrame1.type = Surface.Type.RUDDER_FRAME;
                rudderFrame1.imgPosition = Surface.Position.LEFT;
                rudderFrame1.active = true;
                tailSurfaces.add(rudderFrame1);
            }
            // Unlike ACRO_NORMAL, the elevator halves here are unlinked and use separate axes, 8
            // on the left and 7 on the right.
            case ACRO_DUAL_ELE: {
                Surface rudder = availableSurfaces.remove(0);
                rudder.type = Surface.Type.RUDDER;
                rudder.imgPosition = Surface.Position.RIGHT;
                rudder.active = true;
                if (tailType == WingTypeInterface.TAILTYPE.ACRO_DUAL_ELE) {
                    rudder.functionalPosition = Surface.Position.CENTER;
                    rudder.surfaceIndex = assignedSurfaces.get(9);
                } else {
                    rudder.functionalPosition = Surface.Position.RIGHT;
                    rudder.surfaceIndex = assignedSurfaces.get(10);
                }
                tailSurfaces.add(rudder);

                Surface leftElevator = availableSurfaces.remove(0);
                leftElevator.type = Surface.Type.ELEVATOR;
                leftElevator.imgPosition = Surface.Position.LEFT;
                leftElevator.functionalPosition = Surface.Position.LEFT;
                leftElevator.active = true;
                leftElevator.surfaceIndex = assignedSurfaces.get(8);
                tailSurfaces.add(leftElevator);

                Surface rightElevator = availableSurfaces.remove(0);
                rightElevator.type = Surface.Type.ELEVATOR;
                rightElevator.imgPosition = Surface.Position.RIGHT;
                rightElevator.functionalPosition = Surface.Position.RIGHT;
                rightElevator.active = true;
                rightElevator.surfaceIndex = assignedSurfaces.get(7);
                tailSurfaces.add(rightElevator);

                Surface rudderFrame2 = (Surface) findViewById(R.id.rudder_frame_2);
                rudderFrame2.type = Surface.Type.RUDDER_FRAME;
                rudderFrame2.imgPosition = Surface.Position.RIGHT;
                rudderFrame2.active = true;
                tailSurfaces.add(rudderFrame2);
                break;
            }
            // V-tail halves use the same fallback pattern: axis 25 or else 27 on the left, and 26
            // or else 24 on the right.
            case ACRO_V_TAIL_A: {

                Surface leftVtail = availableSurfaces.remove(0);
                leftVtail.type = Surface.Type.VTAIL;
                leftVtail.imgPosition = Surface.Position.LEFT;
                leftVtail.functionalPosition = Surface.Position.LEFT;
                leftVtail.active = true;
                leftVtail.surfaceIndex = assignedSurfaces.get(25);
                if (leftVtail.surfaceIndex == null)
                    leftVtail.surfaceIndex = assignedSurfaces.get(27);
                tailSurfaces.add(leftVtail);

                Surface rightVtail = availableSurfaces.remove(0);
                rightVtail.type = Surface.Type.VTAIL;
                rightVtail.imgPosition = Surface.Position.RIGHT;
                rightVtail.functionalPosition = Surface.Position.RIGHT;
                rightVtail.active = true;
                rightVtail.surfaceIndex = assignedSurfaces.get(26);
                if (rightVtail.surfaceIndex == null)
                    rightVtail.surfaceIndex = assignedSurfaces.get(24);
                tailSurfaces.add(rightVtail);
                break;
            }
            // A single centred rudder on axis 9 with its frame; this tail type has no elevators.
            case ACRO_ELEVON_RUDDER: {
                Surface rudder = availableSurfaces.remove(0);
                rudder.type = Surface.Type.RUDDER;
                rudder.imgPosition = Surface.Position.CENTER;
                rudder.functionalPosition = Surface.Position.CENTER;
                rudder.active = true;
                rudder.surfaceIndex = assignedSurfaces.get(9);
                tailSurfaces.add(rudder);

                Surface rudderFrame2 = (Surface) findViewById(R.id.rudder_frame_2);
                rudderFrame2.type = Surface.Type.RUDDER_FRAME;
                rudderFrame2.imgPosition = Surface.Position.CENTER;
                rudderFrame2.active = true;
                tailSurfaces.add(rudderFrame2);
                break;
            }
            // Two rudders on axes 11 and 10, each with its own frame, drawn at the outer LEFT_2
            // and RIGHT_2 positions. The case is last, so it needs no break.
            case ACRO_ELEVON_DUALRUDDER: {
                Surface leftRudder = availableSurfaces.remove(0);
                leftRudder.type = Surface.Type.RUDDER;
                leftRudder.imgPosition = Surface.Position.LEFT_2;
                leftRudder.functionalPosition = Surface.Position.LEFT;
                leftRudder.active = true;
                leftRudder.surfaceIndex = assignedSurfaces.get(11);
                tailSurfaces.add(leftRudder);

                Surface rudderFrame1 = (Surface) findViewById(R.id.rudder_frame_1);
                rudderFrame1.type = Surface.Type.RUDDER_FRAME;
                rudderFrame1.imgPosition = Surface.Position.LEFT_2;
                rudderFrame1.active = true;
                tailSurfaces.add(rudderFrame1);

                Surface rightRudder = availableSurfaces.remove(0);
                rightRudder.type = Surface.Type.RUDDER;
                rightRudder.imgPosition = Surface.Position.RIGHT_2;
                rightRudder.functionalPosition = Surface.Position.RIGHT;
                rightRudder.active = true;
                rightRudder.surfaceIndex = assignedSurfaces.get(10);
                tailSurfaces.add(rightRudder);

                Surface rudderFrame2 = (Surface) findViewById(R.id.rudder_frame_2);
                rudderFrame2.type = Surface.Type.RUDDER_FRAME;
                rudderFrame2.imgPosition = Surface.Position.RIGHT_2;
                rudderFrame2.active = true;
                tailSurfaces.add(rudderFrame2);
            }
        }
    }


    /**
     * Runs once after layout. It sizes each wing surface in proportion to the drawn wing image and
     * places it with top and left margins, and drops surfaces that have no image.
     */
    private void addWingSurfaces() {

        // These values are valid only after layout, which is why this method is called from the
        // global layout listener.
        int wingImgHeight = wingImage.getHeight();
        int wingImgWidth = wingImage.getWidth();
        int[] wingImgPos = new int[2];
        wingImage.getLocationOnScreen(wingImgPos);
        int[] surfaceImgPos = new int[2];
        Iterator<Surface> surfaceIterator = wingSurfaces.iterator();
        while (surfaceIterator.hasNext()) {
            Surface surfaceImg = surfaceIterator.next();
            // A resource of 0 means the surface has no image in its current configuration, so the
            // view is removed from the layout and, through the iterator, from wingSurfaces, and
            // later label updates skip it.
            int imgResource = surfaceImg.getSurfaceImage();

            if (imgResource == 0) {
                ((ViewGroup) findViewById(R.id.surfacesetup_root)).removeView(surfaceImg);
                surfaceIterator.remove();
                continue;
            }

            surfaceImg.setBackgroundResource(imgResource);
            surfaceImg.setText(getPrettyPortNumber(surfaceImg));
            surfaceImg.setTextAppearance(this, android.R.style.TextAppearance_Small);
            surfaceImg.getLocationOnScreen(surfaceImgPos);
            // The scale is the drawn image width over the nominal width; for example, an image
            // drawn at half its nominal width gives 0.5, and a nominal 200 by 80 surface becomes
            // 100 by 40.
            float viewScale = (float) wingImgWidth / Surface.NOMINAL_WING_WIDTH;
            int scaledSurfaceWidth = (int) (surfaceImg.getNominalWidth() * viewScale);
            surfaceImg.getLayoutParams().width = scaledSurfaceWidth;
            // The height is derived from the scaled width to keep the nominal aspect ratio;
            // integer division drops any remainder.
            int scaledSurfaceHeight = (surfaceImg.getNominalHeight() * scaledSurfaceWidth) / surfaceImg.getNominalWidth();
            surfaceImg.getLayoutParams().height = scaledSurfaceHeight;
            // Sets the top margin so the surface's bottom edge meets the wing image's bottom edge,
            // then shifts it by its scaled nominal Y offset; surfaceImgPos gives the surface's
            // current screen position, and subtracting it turns screen coordinates into a margin.
            int surfaceOffsetY = wingImgPos[1] + wingImgHeight - surfaceImgPos[1] - scaledSurfaceHeight + (int) (surfaceImg.getSurfaceOffsetY() * viewScale);
            int surfaceOffsetX = (int) (surfaceImg.getSurfaceOffsetX() * viewScale);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceImg.getLayoutParams();
            params.setMargins(surfaceOffsetX, surfaceOffsetY, 0, 0);
            surfaceImg.setLayoutParams(params);
            surfaceImg.setOnTouchListener(surfaceTouch);
            surfaceImg.setOnClickListener(surfaceOnClick);
        }
    }

    /**
     * Same sizing as addWingSurfaces but based on the tail image. Here the tops are aligned with
     * the image top, and rudder frames get no listeners.
     */
    private void addTailSurfaces() {

        int tailImgHeight = tailImage.getHeight();
        int tailImgWidth = tailImage.getWidth();
        int[] tailImgPos = new int[2];
        tailImage.getLocationOnScreen(tailImgPos);
        int[] surfaceImgPos = new int[2];
        for (Surface surfaceImg : tailSurfaces) {
            int imgResource = surfaceImg.getSurfaceImage();

            // The view is removed from the layout here but stays in tailSurfaces, so
            // updatePortLabels still sets its text.
            if (imgResource == 0) {
                ((ViewGroup) findViewById(R.id.surfacesetup_root)).removeView(surfaceImg);
                continue;
            }

            surfaceImg.setBackgroundResource(imgResource);
            surfaceImg.setText(getPrettyPortNumber(surfaceImg));
            surfaceImg.setTextAppearance(this, android.R.style.TextAppearance_Small);
            surfaceImg.getLocationOnScreen(surfaceImgPos);
            float viewScale = (float) tailImgWidth / Surface.NOMINAL_TAIL_WIDTH;
            int scaledSurfaceWidth = (int) (surfaceImg.getNominalWidth() * viewScale);
            int scaledSurfaceHeight = (surfaceImg.getNominalHeight() * scaledSurfaceWidth) / surfaceImg.getNominalWidth();
            surfaceImg.getLayoutParams().width = scaledSurfaceWidth;
            surfaceImg.getLayoutParams().height = scaledSurfaceHeight;
            // Tail surfaces are placed from the top of the tail image plus the scaled Y offset,
            // while wing surfaces are placed from the bottom.
            int surfaceOffsetY = tailImgPos[1] - surfaceImgPos[1] + (int) (surfaceImg.getSurfaceOffsetY() * viewScale);
            int surfaceOffsetX = (int) (surfaceImg.getSurfaceOffsetX() * viewScale);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceImg.getLayoutParams();
            params.setMargins(surfaceOffsetX, surfaceOffsetY, 0, 0);
            surfaceImg.setLayoutParams(params);
            // Frames are only outlines, so they get no touch or click handling.
            if (surfaceImg.getId() == R.id.rudder_frame_1 || surfaceImg.getId() == R.id.rudder_frame_2)
                continue;
            surfaceImg.setOnClickListener(surfaceOnClick);
            surfaceImg.setOnTouchListener(surfaceTouch);
        }
    }

    /**
     * Gives press feedback by halving the alpha of the view and its linked partner, and restores
     * it on release or when the finger leaves the view.
     */
    private View.OnTouchListener surfaceTouch = new View.OnTouchListener() {
        private Rect bounds;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final Surface surface = (Surface) view;
            // reset bounds
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Bounds are stored in parent coordinates at ACTION_DOWN so later moves can be
                // tested against where the press began.
                bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                view.setAlpha(.5F);
                if (surface.linkedID != null)
                    findViewById(surface.linkedID).setAlpha(.5F);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1F);
                if (surface.linkedID != null)
                    findViewById(surface.linkedID).setAlpha(1F);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Event coordinates are relative to the view, so adding left and top makes them
                // comparable to the stored parent bounds.
                if (!bounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setAlpha(1F);
                    if (surface.linkedID != null)
                        findViewById(surface.linkedID).setAlpha(1F);
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs and surfaceOnClick can fire.
            return false;
        }
    };

    /**
     * Opens the port dialog for a tapped surface. It works like the aux handler but resolves the
     * port through the surface index, or through the slot for flaps.
     */
    private View.OnClickListener surfaceOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Surface surface = (Surface) view;
            // Flaps are looked up by slot with the extra true argument, which the flap paths in
            // getPrettyPortNumber and the setters below also pass.
            if (surface.isFlap)
                currentPort = currentModel.getSlotPortAssignment(surface.slot, true);
            else currentPort = currentModel.getSurfacePortAssignment(surface.surfaceIndex);

            // Refreshed so ports taken elsewhere are greyed in the dialog.
            assignedPorts = currentModel.getAssignedPorts();
            if (currentPort == null)
                currentPort = 0;

            AlertDialog.Builder portSelectDialog = new AlertDialog.Builder(PortAssignmentActivity.this);
            PortListAdapter adapter = new PortListAdapter();
            // Positions equal port values, so the checked row is the surface's current port, or
            // row 0 when none is assigned.
            portSelectDialog.setSingleChoiceItems(adapter, currentPort, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 unassigns the previously shown port; any other row assigns that port
                    // to this surface's index or slot.
                    if (surface.surfaceIndex != null) {
                        if (which == 0)
                            currentModel.setSurfacePortAssignment(currentPort, null);
                        else
                            currentModel.setSurfacePortAssignment(which, surface.surfaceIndex);
                    } else if (surface.slot != null) {
                        if (which == 0)
                            currentModel.setSlotPortAssignment(currentPort, null, true);
                        else currentModel.setSlotPortAssignment(which, surface.slot, true);
                    }
                    updatePortLabels();
                    dialog.dismiss();
                }
            });
            portSelectDialog.setTitle(surface.getPrettyName());
            portSelectDialog.setCancelable(true);
            AlertDialog dialog = portSelectDialog.show();
            dialog.setCanceledOnTouchOutside(true);
        }
    };

    /**
     * One aux drawer row: either a zero-based transmitter channel index or a mix index, told apart
     * by the mix flag.
     */
    private class AuxObject {
        public int index;
        public boolean mix;

        AuxObject(int index, boolean mix) {
            this.index = index;
            this.mix = mix;
        }
    }

    /**
     * Lists the aux channels first and then the mixes, read live from the activity's two lists, so
     * notifyDataSetChanged is enough after either list changes.
     */
    private class AuxListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return availableAuxChannels.size() + availableMixes.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the channel count are mixes; for example, with 3 channels and 2
            // mixes, position 4 is mix entry 1.
            final int auxCount = availableAuxChannels.size();
            if (position < auxCount)
                return availableAuxChannels.get(position);
            else return availableMixes.get(position - auxCount);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a row from the model on each call, reusing convertView when given, so labels
         * always reflect the latest assignments.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AuxObject listObject = (AuxObject) getItem(position);

            LinearLayout rootView;
            if (convertView == null)
                rootView = (LinearLayout) getLayoutInflater().inflate(R.layout.port_assignment_listview_aux_item, parent, false);
            else rootView = (LinearLayout) convertView;

            TextView slotLabel = (TextView) rootView.findViewById(R.id.slot_label);
            TextView portLabel = (TextView) rootView.findViewById(R.id.label);

            rootView.setClickable(false);

            String channelLabel = null;

            if (!listObject.mix) {

                int channelNumber = listObject.index + 1;
                // Auto-unboxes the mapped slot; rows exist only for indices 4 and up, which give
                // channel numbers 5 and up.
                byte slot = channelSlotMap.get(channelNumber);
                Integer portAssignment = currentModel.getSlotPortAssignment(slot);

                channelLabel = getPrettyChannelName(channelNumber);

                // Marks the row whose channel is the model's flight-mode channel; the model's
                // value is zero-based, hence the added 1.
                if (channelNumber == currentModel.getFlightModeChannel() + 1)
                    channelLabel += " (FM)";

                // Adds a flap marker when the port this channel drives counts as a wing port for
                // the model.
                boolean isWingSlot = currentModel.isPortWingType(portAssignment);
                if (isWingSlot)
                    channelLabel += " (Flap)";
                if (portAssignment != null)
                    portLabel.setText("Port " + Integer.toString(portAssignment + 1));
                else portLabel.setText("N/A");
            } else {
                MixingInterface.MixObject mix = currentModel.getMix(listObject.index);
                channelLabel = getString(R.string.mix) + " " + (listObject.index + 1);
                portLabel.setText(currentModel.getMixOutputName(listObject.index));

                // Marking the row clickable lets the row view consume the tap, so the list's
                // item-click dialog does not open for mixes whose output cannot be changed.
                if (!currentModel.isMixOutputAdjustable(listObject.index))
                    rootView.setClickable(true);
            }
            slotLabel.setText(channelLabel);

            return rootView;
        }

    }

    /**
     * Backs the port dialog; it reads availablePorts, assignedPorts and currentPort from the
     * activity, so those must be set before the dialog is shown.
     */
    private class PortListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return availablePorts.size();
        }

        @Override
        public Object getItem(int position) {
            return availablePorts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Position and port value are equal here because availablePorts holds 0 upward in
            // order.
            Integer port = (Integer) getItem(position);
            CheckedTextView checkedTextView;
            if (convertView == null)
                checkedTextView = (CheckedTextView) getLayoutInflater().inflate(R.layout.port_assignment_listview_port_item, parent, false);
            else
                checkedTextView = (CheckedTextView) convertView;

            // Row 0 is shown as "unassigned" rather than as a port; other rows show the port as
            // 1-based, so port 3 reads "Port 4".
            if (port == 0) {
                checkedTextView.setText(getResources().getText(R.string.unassigned));
                port = null;
            } else
                checkedTextView.setText(getResources().getText(R.string.port) + " " + Integer.toString(port + 1));
            // Greys ports already assigned elsewhere, except the row for the port the current item
            // already holds.
            if (assignedPorts.contains(port) && currentPort != position) {
                checkedTextView.setAlpha(.5F);
            } else
                checkedTextView.setAlpha(1F);

            return checkedTextView;
        }

    }
}
