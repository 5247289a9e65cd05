/*
 * Builds a screen that shows wing and tail images with tappable control-surface overlays matching
 * the current model's wing and tail types. onCreate first maps each surface register's associated
 * axis to that surface's index. It then hands a pool of overlay views, wing views first, to
 * createWingSurfaces and then createTailSurfaces, which consume views from the front and record
 * the chosen ones in wingSurfaces and tailSurfaces. Sizing and placement wait for the first global
 * layout, because the images have no size before that. Tapping an active surface opens a dialog
 * fragment, and onPause asks the application to save models.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.brinodex.programmer.extraclass.Surface;
import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmer.models.AS3X_V1_Parameters;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmertk.R;

public class SurfaceSetupActivity extends Activity {

    /**
     * Fetched from the application's model cache in onCreate; its surface registers and its wing
     * and tail types decide which overlays are configured.
     */
    private AS3X_Model currentModel;

    private ImageView wingImage;
    private ImageView tailImage;

    /**
     * Wing overlays picked by createWingSurfaces, in the order they are configured;
     * addWingSurfaces later sizes and positions each one.
     */
    private ArrayList<Surface> wingSurfaces;
    /**
     * Tail overlays and rudder frames picked by createTailSurfaces; addTailSurfaces later sizes
     * and positions each one.
     */
    private ArrayList<Surface> tailSurfaces;

    /**
     * Maps an axis value to the index of the surface register whose associatedAxis holds it. If
     * two registers share an axis, the later index wins. Looking up an axis no register uses gives
     * null, and that null is stored as is in a Surface's surfaceIndex.
     */
    HashMap<Integer, Integer> assignedSurfaces = new HashMap<Integer, Integer>();

    private FrameLayout rootView;

    /**
     * Wing overlay views in the order they are taken from the pool; the first two always become
     * the left and right aileron-type surfaces when a type consumes any.
     */
    private static int[] wingSurfaceIDs = new int[]{
            R.id.wing_surface_1,
            R.id.wing_surface_2,
            R.id.wing_surface_3,
            R.id.wing_surface_4
    };

    /**
     * Appended to the pool after the wing views that were not used, so tail surfaces may reuse
     * spare wing views. For example, ACRO_STANDARD takes only two wing views, so the first tail
     * surface is wing_surface_3.
     */
    private static int[] tailSurfaceIDs = new int[]{
            R.id.tail_surface_1,
            R.id.tail_surface_2,
            R.id.tail_surface_3,
            R.id.tail_surface_4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surface_setup);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Root FrameLayout holding all overlays; its layout callback drives placement, and each
        // overlay's margins are set through FrameLayout.LayoutParams.
        rootView = (FrameLayout) findViewById(R.id.surfacesetup_root);

        wingImage = (ImageView) findViewById(R.id.wing_image);
        tailImage = (ImageView) findViewById(R.id.tail_image);

        // Both casts assume the application is an AS3XManager and that the cached current model is
        // an AS3X_Model; anything else fails here with a ClassCastException.
        currentModel = (AS3X_Model)((AS3XManager)getApplication()).modelCache.getCurrentModel();

        //Store a list of currently assigned surface axis values
        for (int i = 0; i < AS3X_V1_Parameters.SURFACES.length; i++) {
            // Reads the axis assigned to surface register i; the loop covers one register per
            // entry in AS3X_V1_Parameters.SURFACES.
            int currentSurfaceAxis = currentModel.getParameters().getFPRegs().surface[i].associatedAxis;

            // Axis value 28 is never added as a key, so surfaces carrying it can't be found by any
            // lookup below.
            if (currentSurfaceAxis != 28) {
                assignedSurfaces.put(currentSurfaceAxis, i);
            }
        }

        WingTypeInterface.WINGTYPE wType = currentModel.getWingType();
        WingTypeInterface.TAILTYPE tType = currentModel.getTailType();

        wingSurfaces = new ArrayList<Surface>();
        tailSurfaces = new ArrayList<Surface>();

        // Shared pool of overlay views; the create methods remove from index 0, so what is left
        // after the wing step is what the tail step starts with.
        ArrayList<Surface> allSurfaces = new ArrayList<Surface>();
        for(int id : wingSurfaceIDs){
            allSurfaces.add((Surface) findViewById(id));
        }

        // Must run before the tail views are appended, otherwise wing types would consume tail
        // views first.
        createWingSurfaces(wType, allSurfaces);

        // Tail surfaces are appended after any wing surfaces left unused
        for(int id : tailSurfaceIDs){
            allSurfaces.add((Surface)findViewById(id));
        }

        createTailSurfaces(tType, allSurfaces);

        // Overlay sizes depend on the images' measured width and height, which are zero until the
        // first layout pass completes.
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    int sdk_version = Build.VERSION.SDK_INT;

                    // Before API 16 only removeGlobalOnLayoutListener exists. The listener is
                    // removed first so placement runs only once, even though the setLayoutParams
                    // calls below trigger further layout passes.
                    if (sdk_version <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    addWingSurfaces();
                    addTailSurfaces();
                }
            });
        }
    }

    @Override
    public void onPause(){
        // Persists any surface changes made through the dialogs whenever the screen leaves the
        // foreground.
        super.onPause();
        //Let's save all modified models
        ((AS3XManager)getApplication()).saveModels();
    }

    /**
     * Runs three switches on the wing type: the first picks the wing image, the second configures
     * ailerons, elevons or flaperons, and the third adds flaps. Each configured surface is removed
     * from the front of allSurfaces. A type with ailerons and flaps therefore uses all four wing
     * views, ACRO_FOUR_AIL also uses four, and most others use two. A type that isn't listed in
     * the second and third switches uses none.
     */
    private void createWingSurfaces(WingTypeInterface.WINGTYPE wType, ArrayList<Surface> allSurfaces){
        //=======================
        //Create wing surfaces
        //=======================
        switch(wType){
            case ACRO_STANDARD:
                wingImage.setImageResource(R.drawable.planeimage_top);
                break;

            case ACRO_1_AIL_1_FLAP:
            case ACRO_1_AIL_2_FLAP:
            case ACRO_2_AIL_1_FLAP:
            case ACRO_2_AIL_2_FLAP:
                wingImage.setImageResource(R.drawable.planeimage_top_flaps);
                break;

            // ACRO_DUAL_AIL and any unlisted wing type get the plain top image; the default
            // label's position in the middle doesn't change which case matches.
            case ACRO_DUAL_AIL:
            default:
                wingImage.setImageResource(R.drawable.planeimage_top);
                break;

            case ACRO_FLAPERON:
                wingImage.setImageResource(R.drawable.planeimage_top_flaperon);
                break;

            case ACRO_ELEVON:
                wingImage.setImageResource(R.drawable.planeimage_top_elevon);
                break;

            case ACRO_FOUR_AIL:
                wingImage.setImageResource(R.drawable.planeimage_top_quad);
                break;
        }

        //First we add the ailerons
        switch(wType){
            case ACRO_STANDARD:
            case ACRO_1_AIL_1_FLAP:
            case ACRO_1_AIL_2_FLAP:

                // Links the two ailerons before either is removed, because removal shifts the
                // indices. The touch listener uses the link to dim both together.
                allSurfaces.get(0).linkedID = allSurfaces.get(1).getId();
                allSurfaces.get(1).linkedID = allSurfaces.get(0).getId();

                Surface aileron = allSurfaces.remove(0);

                aileron.type = Surface.Type.AILERON;
                aileron.imgPosition = Surface.Position.LEFT;
                // Both ailerons get functional position CENTER and the same surfaceIndex from axis
                // 1, so either overlay stands for one shared surface.
                aileron.functionalPosition = Surface.Position.CENTER;
                aileron.active = true;
                aileron.surfaceIndex = assignedSurfaces.get(1);

                wingSurfaces.add(aileron);

                aileron = allSurfaces.remove(0);

                aileron.type = Surface.Type.AILERON;
                aileron.imgPosition = Surface.Position.RIGHT;
                aileron.functionalPosition = Surface.Position.CENTER;
                aileron.active = true;
                aileron.surfaceIndex = assignedSurfaces.get(1);

                wingSurfaces.add(aileron);

                break;

            case ACRO_2_AIL_1_FLAP:
            case ACRO_2_AIL_2_FLAP:
            case ACRO_DUAL_AIL:

                Surface leftAileron = allSurfaces.remove(0);

                leftAileron.type = Surface.Type.AILERON;
                leftAileron.imgPosition = Surface.Position.LEFT;
                leftAileron.functionalPosition = Surface.Position.LEFT;
                leftAileron.active = true;
                // Split ailerons look up separate axes: the left one uses axis 4 and the right one
                // uses axis 2.
                leftAileron.surfaceIndex = assignedSurfaces.get(4);

                wingSurfaces.add(leftAileron);

                Surface rightAileron = allSurfaces.remove(0);

                rightAileron.type = Surface.Type.AILERON;
                rightAileron.imgPosition = Surface.Position.RIGHT;
                rightAileron.functionalPosition = Surface.Position.RIGHT;
                rightAileron.active = true;
                rightAileron.surfaceIndex = assignedSurfaces.get(2);

                wingSurfaces.add(rightAileron);

                break;

            case ACRO_FLAPERON:

                Surface leftFlaperon = allSurfaces.remove(0);

                leftFlaperon.type = Surface.Type.FLAPERON;
                leftFlaperon.imgPosition = Surface.Position.LEFT;
                leftFlaperon.functionalPosition = Surface.Position.LEFT;
                leftFlaperon.active = true;
                // Tries axis 23 first and falls back to axis 21; surfaceIndex stays null if
                // neither axis is assigned.
                leftFlaperon.surfaceIndex = assignedSurfaces.get(23);

                if(leftFlaperon.surfaceIndex == null){
                    leftFlaperon.surfaceIndex = assignedSurfaces.get(21);
                }

                wingSurfaces.add(leftFlaperon);

                Surface rightFlaperon = allSurfaces.remove(0);

                rightFlaperon.type = Surface.Type.FLAPERON;
                rightFlaperon.imgPosition = Surface.Position.RIGHT;
                rightFlaperon.functionalPosition = Surface.Position.RIGHT;
                rightFlaperon.active = true;
                // The right flaperon tries axis 20 first and falls back to axis 22.
                rightFlaperon.surfaceIndex = assignedSurfaces.get(20);

                if(rightFlaperon.surfaceIndex == null){
                    rightFlaperon.surfaceIndex = assignedSurfaces.get(22);
                }

                wingSurfaces.add(rightFlaperon);

                break;

            case ACRO_ELEVON:
                Surface leftElevon = allSurfaces.remove(0);

                leftElevon.type = Surface.Type.ELEVON;
                leftElevon.imgPosition = Surface.Position.LEFT;
                leftElevon.functionalPosition = Surface.Position.LEFT;
                leftElevon.active = true;
                // The left elevon tries axis 13 and then 15; the right elevon below tries 14 and
                // then 12.
                leftElevon.surfaceIndex = assignedSurfaces.get(13);

                if(leftElevon.surfaceIndex == null){
                    leftElevon.surfaceIndex = assignedSurfaces.get(15);
                }

                wingSurfaces.add(leftElevon);

                Surface rightElevon = allSurfaces.remove(0);

                rightElevon.type = Surface.Type.ELEVON;
                rightElevon.imgPosition = Surface.Position.RIGHT;
                rightElevon.functionalPosition = Surface.Position.RIGHT;
                rightElevon.active = true;
                rightElevon.surfaceIndex = assignedSurfaces.get(14);

                if(rightElevon.surfaceIndex == null){
                    rightElevon.surfaceIndex = assignedSurfaces.get(12);
                }

                wingSurfaces.add(rightElevon);

                break;

            // Consumes all four wing views: inner left (axis 4), inner right (axis 2), then the
            // outer LEFT_2 (axis 5) and RIGHT_2 (axis 3).
            case ACRO_FOUR_AIL:
                Surface leftQuadAileron = allSurfaces.remove(0);

                leftQuadAileron.type = Surface.Type.QUAD_AILERON;
                leftQuadAileron.imgPosition = Surface.Position.LEFT;
                leftQuadAileron.functionalPosition = Surface.Position.LEFT;
                leftQuadAileron.active = true;
                leftQuadAileron.surfaceIndex = assignedSurfaces.get(4);

                wingSurfaces.add(leftQuadAileron);

                Surface rightQuadAileron = allSurfaces.remove(0);

                rightQuadAileron.type = Surface.Type.QUAD_AILERON;
                rightQuadAileron.imgPosition = Surface.Position.RIGHT;
                rightQuadAileron.functionalPosition = Surface.Position.RIGHT;
                rightQuadAileron.active = true;
                rightQuadAileron.surfaceIndex = assignedSurfaces.get(2);

                wingSurfaces.add(rightQuadAileron);

                Surface leftQuadAileron2 = allSurfaces.remove(0);

                leftQuadAileron2.type = Surface.Type.QUAD_AILERON;
                leftQuadAileron2.imgPosition = Surface.Position.LEFT_2;
                leftQuadAileron2.functionalPosition = Surface.Position.LEFT_2;
                leftQuadAileron2.active = true;
                leftQuadAileron2.surfaceIndex = assignedSurfaces.get(5);

                wingSurfaces.add(leftQuadAileron2);

                Surface rightQuadAileron2 = allSurfaces.remove(0);

                rightQuadAileron2.type = Surface.Type.QUAD_AILERON;
                rightQuadAileron2.imgPosition = Surface.Position.RIGHT_2;
                rightQuadAileron2.functionalPosition = Surface.Position.RIGHT_2;
                rightQuadAileron2.active = true;
                rightQuadAileron2.surfaceIndex = assignedSurfaces.get(3);

                wingSurfaces.add(rightQuadAileron2);

                break;
        }


        //Second we add the flaps
        switch(wType){
            case ACRO_1_AIL_2_FLAP:
            case ACRO_2_AIL_2_FLAP:
            case ACRO_1_AIL_1_FLAP:
            case ACRO_2_AIL_1_FLAP:

                // Flaps are shown but marked inactive and given no functional position or
                // surfaceIndex, so addWingSurfaces makes them non-clickable.
                Surface leftFlap = allSurfaces.remove(0);

                leftFlap.type = Surface.Type.FLAP;
                leftFlap.imgPosition = Surface.Position.LEFT;
                leftFlap.active = false;

                wingSurfaces.add(leftFlap);

                Surface rightFlap = allSurfaces.remove(0);

                rightFlap.type = Surface.Type.FLAP;
                rightFlap.imgPosition = Surface.Position.RIGHT;
                rightFlap.active = false;

                wingSurfaces.add(rightFlap);

                break;
        }
    }

    /**
     * Sets the tail image, then configures tail overlays from the remaining pool. Rudder frames
     * come straight from their fixed layout ids and not from the pool, so the frame views are
     * reused across types. ACRO_ELEVON_NORUDDER has no case in the second switch, so it uses no
     * views and adds nothing to tailSurfaces.
     */
    private void createTailSurfaces(WingTypeInterface.TAILTYPE tType, ArrayList<Surface> allSurfaces){
        //=======================
        //Create tail surfaces
        //=======================
        switch(tType){
            case ACRO_NORMAL:
                tailImage.setImageResource(R.drawable.planeimage_bottom);
                break;

            case ACRO_DUAL_RUD:
                tailImage.setImageResource(R.drawable.planeimage_bottom);
                break;

            case ACRO_DUAL_RUD_ELE:
                tailImage.setImageResource(R.drawable.planeimage_bottom_dual_elevator);
                break;

            case ACRO_DUAL_ELE:
                tailImage.setImageResource(R.drawable.planeimage_bottom_dual_elevator);
                break;

            case ACRO_V_TAIL_A:
                tailImage.setImageResource(R.drawable.planeimage_bottom_vtail);
                break;

            case ACRO_ELEVON_NORUDDER:
            case ACRO_ELEVON_RUDDER:
            case ACRO_ELEVON_DUALRUDDER:
                tailImage.setImageResource(R.drawable.planeimage_bottom_blank);
                break;
        }

        //First we add and configure control surfaces
        switch(tType){
            // Adds the left rudder on axis 11 with its frame, then falls through into ACRO_NORMAL
            // to add the right rudder and the elevator.
            case ACRO_DUAL_RUD:
                Surface temp = allSurfaces.remove(0);

                temp.type = Surface.Type.RUDDER;
                temp.imgPosition = Surface.Position.LEFT;
                temp.functionalPosition = Surface.Position.LEFT;
                temp.active = true;
                temp.surfaceIndex = assignedSurfaces.get(11);

                tailSurfaces.add(temp);

                temp = (Surface) findViewById(R.id.rudder_frame_1);
                temp.type = Surface.Type.RUDDER_FRAME;
                temp.imgPosition = Surface.Position.LEFT;
                temp.active = true;

                tailSurfaces.add(temp);

                // falls through to add the right rudder and elevator
            case ACRO_NORMAL:

                Surface temp1 = allSurfaces.remove(0);

                temp1.type = Surface.Type.RUDDER;
                temp1.imgPosition = Surface.Position.RIGHT;
                temp1.active = true;

                // The same code serves both types. A single rudder is CENTER on axis 9, while the
                // right rudder of a pair is RIGHT on axis 10.
                if(tType == WingTypeInterface.TAILTYPE.ACRO_NORMAL){
                    temp1.functionalPosition = Surface.Position.CENTER;
                    temp1.surfaceIndex = assignedSurfaces.get(9);
                }else{
                    temp1.functionalPosition = Surface.Position.RIGHT;
                    temp1.surfaceIndex = assignedSurfaces.get(10);
                }

                tailSurfaces.add(temp1);

                Surface temp2 = allSurfaces.remove(0);

                temp2.type = Surface.Type.ELEVATOR;
                temp2.imgPosition = Surface.Position.CENTER;
                temp2.functionalPosition = Surface.Position.CENTER;
                temp2.active = true;
                // A single elevator always uses axis 6.
                temp2.surfaceIndex = assignedSurfaces.get(6);

                tailSurfaces.add(temp2);

                // The right-hand frame is added for both ACRO_NORMAL and ACRO_DUAL_RUD; only the
                // dual type also got rudder_frame_1 above.
                temp1 = (Surface) findViewById(R.id.rudder_frame_2);
                temp1.type = Surface.Type.RUDDER_FRAME;
                temp1.imgPosition = Surface.Position.RIGHT;
                temp1.active = true;

                tailSurfaces.add(temp1);

                break;

            // Adds the left rudder on axis 11 with its frame, then falls through to add the right
            // rudder and two elevators.
            case ACRO_DUAL_RUD_ELE:
                Surface temp11 = allSurfaces.remove(0);

                temp11.type = Surface.Type.RUDDER;
                temp11.imgPosition = Surface.Position.LEFT;
                temp11.functionalPosition = Surface.Position.LEFT;
                temp11.active = true;
                temp11.surfaceIndex = assignedSurfaces.get(11);

                tailSurfaces.add(temp11);

                temp11 = (Surface) findViewById(R.id.rudder_frame_1);
                temp11.type = Surface.Type.RUDDER_FRAME;
                temp11.imgPosition = Surface.Position.LEFT;
                temp11.active = true;

                tailSurfaces.add(temp11);

                // falls through to add the right rudder and both elevators
            case ACRO_DUAL_ELE:

                Surface temp3 = allSurfaces.remove(0);

                temp3.type = Surface.Type.RUDDER;
                temp3.imgPosition = Surface.Position.RIGHT;
                temp3.active = true;

                // Mirrors the rudder logic above: a lone rudder is CENTER on axis 9, and the right
                // rudder of a pair uses axis 10.
                if(tType == WingTypeInterface.TAILTYPE.ACRO_DUAL_ELE){
                    temp3.functionalPosition = Surface.Position.CENTER;
                    temp3.surfaceIndex = assignedSurfaces.get(9);
                }else{
                    temp3.functionalPosition = Surface.Position.RIGHT;
                    temp3.surfaceIndex = assignedSurfaces.get(10);
                }

                tailSurfaces.add(temp3);

                Surface temp4 = allSurfaces.remove(0);

                temp4.type = Surface.Type.ELEVATOR;
                temp4.imgPosition = Surface.Position.LEFT;
                temp4.functionalPosition = Surface.Position.LEFT;
                temp4.active = true;
                // Split elevators look up separate axes: the left one uses axis 8 and the right
                // one uses axis 7.
                temp4.surfaceIndex = assignedSurfaces.get(8);

                tailSurfaces.add(temp4);

                Surface temp5 = allSurfaces.remove(0);

                temp5.type = Surface.Type.ELEVATOR;
                temp5.imgPosition = Surface.Position.RIGHT;
                temp5.functionalPosition = Surface.Position.RIGHT;
                temp5.active = true;
                temp5.surfaceIndex = assignedSurfaces.get(7);

                tailSurfaces.add(temp5);

                temp3 = (Surface) findViewById(R.id.rudder_frame_2);
                temp3.type = Surface.Type.RUDDER_FRAME;
                temp3.imgPosition = Surface.Position.RIGHT;
                temp3.active = true;

                tailSurfaces.add(temp3);

                break;

            case ACRO_V_TAIL_A:
                Surface temp6 = allSurfaces.remove(0);

                temp6.type = Surface.Type.VTAIL;
                temp6.imgPosition = Surface.Position.LEFT;
                temp6.functionalPosition = Surface.Position.LEFT;
                temp6.active = true;
                // The left V-tail surface tries axis 25 and then 27; the right one below tries 26
                // and then 24.
                temp6.surfaceIndex = assignedSurfaces.get(25);

                if(temp6.surfaceIndex == null){
                    temp6.surfaceIndex = assignedSurfaces.get(27);
                }

                tailSurfaces.add(temp6);

                Surface temp7 = allSurfaces.remove(0);

                temp7.type = Surface.Type.VTAIL;
                temp7.imgPosition = Surface.Position.RIGHT;
                temp7.functionalPosition = Surface.Position.RIGHT;
                temp7.active = true;
                temp7.surfaceIndex = assignedSurfaces.get(26);

                if(temp7.surfaceIndex == null){
                    temp7.surfaceIndex = assignedSurfaces.get(24);
                }

                tailSurfaces.add(temp7);

                break;

            // One centered rudder on axis 9, with rudder_frame_2 moved to the center image
            // position.
            case ACRO_ELEVON_RUDDER:
                Surface temp8 = allSurfaces.remove(0);

                temp8.type = Surface.Type.RUDDER;
                temp8.imgPosition = Surface.Position.CENTER;
                temp8.functionalPosition = Surface.Position.CENTER;
                temp8.active = true;
                temp8.surfaceIndex = assignedSurfaces.get(9);

                tailSurfaces.add(temp8);

                temp8 = (Surface) findViewById(R.id.rudder_frame_2);
                temp8.type = Surface.Type.RUDDER_FRAME;
                temp8.imgPosition = Surface.Position.CENTER;
                temp8.active = true;

                tailSurfaces.add(temp8);

                break;

            // Two rudders are drawn at the outer LEFT_2/RIGHT_2 image spots but keep LEFT/RIGHT
            // functional positions, on axes 11 and 10, each with its own frame.
            case ACRO_ELEVON_DUALRUDDER:
                Surface temp9 = allSurfaces.remove(0);

                temp9.type = Surface.Type.RUDDER;
                temp9.imgPosition = Surface.Position.LEFT_2;
                temp9.functionalPosition = Surface.Position.LEFT;
                temp9.active = true;
                temp9.surfaceIndex = assignedSurfaces.get(11);

                tailSurfaces.add(temp9);

                temp9 = (Surface) findViewById(R.id.rudder_frame_1);
                temp9.type = Surface.Type.RUDDER_FRAME;
                temp9.imgPosition = Surface.Position.LEFT_2;
                temp9.active = true;

                tailSurfaces.add(temp9);

                Surface temp10 = allSurfaces.remove(0);

                temp10.type = Surface.Type.RUDDER;
                temp10.imgPosition = Surface.Position.RIGHT_2;
                temp10.functionalPosition = Surface.Position.RIGHT;
                temp10.active = true;
                temp10.surfaceIndex = assignedSurfaces.get(10);

                tailSurfaces.add(temp10);

                temp10 = (Surface) findViewById(R.id.rudder_frame_2);
                temp10.type = Surface.Type.RUDDER_FRAME;
                temp10.imgPosition = Surface.Position.RIGHT_2;
                temp10.active = true;

                tailSurfaces.add(temp10);

                break;
        }
    }

    /**
     * Called once after layout. Each wing overlay is scaled by imgWidth / NOMINAL_WING_WIDTH and
     * keeps its nominal aspect ratio. For example, with scale 2.0 a nominal 80×40 surface becomes
     * 160 wide and 40*160/80 = 80 tall. Overlays are placed so their bottoms sit on the wing
     * image's bottom edge, shifted by their scaled offsets.
     */
    private void addWingSurfaces() {
        int imgHeight = wingImage.getHeight();
        int imgWidth = wingImage.getWidth();

        int[] imgTopLeftLocation = new int[2];
        wingImage.getLocationOnScreen(imgTopLeftLocation);
        int[] viewTopLeftLocation = new int[2];

        for (Surface view : wingSurfaces) {
            int surfaceImage = view.getSurfaceImage();
            if (surfaceImage == 0) {
                ((ViewGroup) findViewById(R.id.surfacesetup_root)).removeView(view);
            }
            view.setBackgroundResource(surfaceImage);

            // Screen position of the overlay before its new margins; subtracting it turns the
            // image's screen position into an offset within the overlay's parent.
            view.getLocationOnScreen(viewTopLeftLocation);

            float scale = ((float) imgWidth) / Surface.NOMINAL_WING_WIDTH;

            int viewWidth = (int) (view.getNominalWidth() * scale);
            view.getLayoutParams().width = viewWidth;

            // Height is derived from the already rounded width using integer math, so truncation
            // can lose up to one pixel.
            int viewHeight = view.getNominalHeight() * viewWidth / view.getNominalWidth();
            view.getLayoutParams().height = viewHeight;

            // Aligns the overlay's bottom with the image's bottom, then adds the scaled Y offset.
            // Tracing image top 100, image height 400, overlay top 100 and viewHeight 80:
            // 100+400-100-80 = 320, plus the offset.
            int topMargin = imgTopLeftLocation[1] + imgHeight - viewTopLeftLocation[1] - viewHeight + (int) (view.getSurfaceOffsetY() * scale);
            // Only the scaled X offset is used; the image's horizontal screen position is not part
            // of the left margin.
            int leftMargin = (int) (view.getSurfaceOffsetX() * scale);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(leftMargin, topMargin, 0, 0);

            view.setLayoutParams(params);

            // Only active surfaces get listeners; inactive ones such as flaps can't be tapped or
            // dimmed.
            if (view.active) {
                view.setOnClickListener(surfaceOnClick);
                view.setOnTouchListener(surfaceTouch);
            } else {
                view.setClickable(false);
            }
        }
    }

    /**
     * Same sizing as the wing step, but it uses NOMINAL_TAIL_WIDTH and aligns overlays to the tail
     * image's top edge instead of its bottom.
     */
    private void addTailSurfaces() {
        int imgHeight = tailImage.getHeight();
        int imgWidth = tailImage.getWidth();

        int[] imgTopLeftLocation = new int[2];
        tailImage.getLocationOnScreen(imgTopLeftLocation);
        int[] viewTopLeftLocation = new int[2];

        for (Surface view : tailSurfaces) {
            int surfaceImage = view.getSurfaceImage();
            // A zero resource id means the overlay has no drawable for its type and position, so
            // it is taken out of the root layout and skipped.
            if (surfaceImage == 0) {
                ((ViewGroup) findViewById(R.id.surfacesetup_root)).removeView(view);
                continue;
            }
            view.setBackgroundResource(surfaceImage);

            view.getLocationOnScreen(viewTopLeftLocation);

            float scale = ((float) imgWidth) / Surface.NOMINAL_TAIL_WIDTH;

            int viewWidth = (int) (view.getNominalWidth() * scale);
            int viewHeight = view.getNominalHeight() * viewWidth / view.getNominalWidth();

            view.getLayoutParams().width = viewWidth;
            view.getLayoutParams().height = viewHeight;

            // Top-aligned: for image top 500 and overlay top 500, the margin is just the scaled Y
            // offset.
            int topMargin = imgTopLeftLocation[1] - viewTopLeftLocation[1] + (int) (view.getSurfaceOffsetY() * scale);
            int leftMargin = (int) (view.getSurfaceOffsetX() * scale);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(leftMargin, topMargin, 0, 0);

            view.setLayoutParams(params);

            // Rudder frames are positioned like surfaces but get no listeners, so only real
            // control surfaces open the dialog.
            if (view.getId() != R.id.rudder_frame_1 && view.getId() != R.id.rudder_frame_2) {
                view.setOnClickListener(surfaceOnClick);
                view.setOnTouchListener(surfaceTouch);
            }
        }
    }

    /**
     * Gives press feedback: the touched surface, and its linked partner if any, go to half opacity
     * while pressed. They return to full opacity on release or once the finger leaves the
     * surface's original bounds.
     */
    private View.OnTouchListener surfaceTouch = new View.OnTouchListener() {
        // Captured on ACTION_DOWN in parent coordinates and reused by later MOVE events of the
        // same gesture.
        private Rect bounds;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Surface s = (Surface)v;

            if(event.getAction() == MotionEvent.ACTION_DOWN){
                bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                v.setAlpha(0.5f);
                if(s.linkedID != null) {
                    // linkedID is only set on the paired single-channel ailerons, so both dim
                    // together.
                    findViewById(s.linkedID).setAlpha(0.5f);
                }
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                v.setAlpha(1f);
                if(s.linkedID != null){
                    findViewById(s.linkedID).setAlpha(1f);
                }
            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                // Event coordinates are relative to the view, so adding its left and top puts them
                // into the same parent coordinates as bounds.
                if(!bounds.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())){
                    v.setAlpha(1f);
                    if(s.linkedID != null) {
                        findViewById(s.linkedID).setAlpha(1f);
                    }
                }
            }

            // Returning false leaves the event unconsumed so the view's normal handling still runs
            // and a tap reaches surfaceOnClick.
            return false;
        }
    };

    private View.OnClickListener surfaceOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Surface s = (Surface)v;
            // The dialog is built from the tapped Surface, which carries the type, position and
            // surfaceIndex set by the create methods.
            DialogFragment dialog = SurfaceDialogFragment.newInstance(s);
            dialog.show(getFragmentManager(), "Tag");
        }
    };
}
