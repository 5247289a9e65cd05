/*
 * Defines a button that stands for one flight control surface (aileron, flap, elevator, rudder and
 * so on) and looks up the size, placement, drawable and display name used to show it. A static
 * initializer fills four shared lookup tables once per class load. It reads strings through
 * AS3XManager.context, so that context must be set before Surface is first touched. Each instance
 * carries a type, an imgPosition that picks offsets and drawables, and a functionalPosition that
 * picks the name and, for elevators, whether the whole, half or split form applies. Callers set
 * these fields, then call the getters; a combination with no table cell unboxes null and throws.
 */
package org.brinodex.programmer.extraclass;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmertk.R;

public class Surface extends Button {

	public static int NOMINAL_WING_WIDTH = 300;
	public static int NOMINAL_TAIL_WIDTH = 300;

	/**
	 * Per-kind sizes returned as-is by getNominalWidth and getNominalHeight.
	 */
	private static int NOMINAL_AILERON_WIDTH = 71;
	private static int NOMINAL_AILERON_HEIGHT = 16;
	private static int NOMINAL_QUAD_AILERON_WIDTH = 53;
	private static int NOMINAL_QUAD_AILERON_HEIGHT = 16;
	private static int NOMINAL_FLAPERON_WIDTH = 111;
	private static int NOMINAL_FLAPERON_HEIGHT = 16;
	private static int NOMINAL_FLAP_WIDTH = 36;
	private static int NOMINAL_FLAP_HEIGHT = 16;
	private static int NOMINAL_ELEVON_WIDTH = 118;
	private static int NOMINAL_ELEVON_HEIGHT = 17;
	private static int NOMINAL_DUAL_ELEVATOR_WIDTH = 45;
	private static int NOMINAL_DUAL_ELEVATOR_HEIGHT = 19;
	private static int NOMINAL_ELEVATOR_WIDTH = 102;
	private static int NOMINAL_HALF_ELEVATOR_WIDTH = 51;
	private static int NOMINAL_ELEVATOR_HEIGHT = 19;
	private static int NOMINAL_RUDDER_WIDTH = 20;
	private static int NOMINAL_RUDDER_HEIGHT = 31;
	private static int NOMINAL_RUDDER_FRAME_WIDTH = 83;
	private static int NOMINAL_RUDDER_FRAME_HEIGHT = 83;
	private static int NOMINAL_VTAIL_WIDTH = 44;
	private static int NOMINAL_VTAIL_HEIGHT = 38;

	/**
	 * Vertical offsets per surface kind, copied into surfaceYOffsetsMap; all wing-mounted kinds
	 * share WING_OFFSET_Y.
	 */
	private static int WING_OFFSET_Y = -34;
	private static int ELEVON_OFFSET_Y = -2;
	private static int ELEVATOR_OFFSET_Y = 113;
	private static int RUDDER_OFFSET_Y = 56;
	private static int RUDDER_FRAME_OFFSET_Y = 25;
	private static int VTAIL_OFFSET_Y = 102;

	/**
	 * Horizontal offsets, keyed by type and image position in surfaceXOffsetsTable. Several names
	 * differ from the table key they feed: the ELEVATOR row takes the HALF offsets, the
	 * DUAL_ELEVATOR row the plain ELEVATOR ones, and RUDDER and RUDDER_FRAME use the ELEVON
	 * variants for RIGHT_2 and LEFT_2.
	 */
	private static int LEFT_AILERON_OFFSET_X = 20;
	private static int RIGHT_AILERON_OFFSET_X = 209;
	private static int LEFT_QUAD_AILERON_OFFSET_X = 20;
	private static int LEFT_2_QUAD_AILERON_OFFSET_X = 77;
	private static int RIGHT_QUAD_AILERON_OFFSET_X = 227;
	private static int RIGHT_2_QUAD_AILERON_OFFSET_X = 170;
	private static int LEFT_FLAPERON_OFFSET_X = 20;
	private static int RIGHT_FLAPERON_OFFSET_X = 169;
	private static int LEFT_FLAP_OFFSET_X = 95;
	private static int RIGHT_FLAP_OFFSET_X = 169;
	private static int LEFT_ELEVON_OFFSET_X = 16;
	private static int RIGHT_ELEVON_OFFSET_X = 164;
	private static int LEFT_ELEVATOR_OFFSET_X = 99;
	private static int RIGHT_ELEVATOR_OFFSET_X = 156;
	private static int RIGHT_HALF_ELEVATOR_OFFSET_X = 150;
	private static int LEFT_HALF_ELEVATOR_OFFSET_X = 99;
	private static int ELEVATOR_OFFSET_X = 99;
	private static int LEFT_RUDDER_OFFSET_X = 23;
	private static int LEFT_RUDDER_ELEVON_OFFSET_X = 66;
	private static int RUDDER_OFFSET_X = 147;
	private static int RIGHT_RUDDER_OFFSET_X = 257;
	private static int RIGHT_RUDDER_ELEVON_OFFSET_X = 214;
	private static int LEFT_RUDDER_FRAME_OFFSET_X = -1;
	private static int LEFT_RUDDER_ELEVON_FRAME_OFFSET_X = 42;
	private static int RUDDER_FRAME_OFFSET_X = 108;
	private static int RIGHT_RUDDER_FRAME_OFFSET_X = 218;
	private static int RIGHT_RUDDER_ELEVON_FRAME_OFFSET_X = 175;
	private static int LEFT_VTAIL_OFFSET_X = 103;
	private static int RIGHT_VTAIL_OFFSET_X = 153;

	/**
	 * Built once in the static block and only read afterwards; a Guava Table is a two-key map, so
	 * each cell is one (type, position) or (type, flag) pair.
	 */
	private static final Table<Type, Position, CharSequence> surfacePrettyNameTable;
	private static final Table<Type, Position, Integer> surfaceXOffsetsTable;
	private static final HashMap<Type, Integer> surfaceYOffsetsMap;
	/**
	 * The column flag means different things per row: for FLAP, true is the enabled drawable and
	 * false the disabled one. For HALF_ELEVATOR, RUDDER, RUDDER_FRAME and VTAIL, true is the
	 * right-hand drawable and false the left-hand one.
	 */
	private static final Table<Type, Boolean, Integer> surfaceResource;

	public enum Type {
		AILERON,
		QUAD_AILERON,
		FLAPERON,
		FLAP,
		ELEVON,
		RUDDER,
		RUDDER_FRAME,
		ELEVATOR,
		HALF_ELEVATOR,
		DUAL_ELEVATOR,
		VTAIL,
		NONE
		}

	/**
	 * RIGHT_2 and LEFT_2 have cells only for QUAD_AILERON and, for offsets, RUDDER and
	 * RUDDER_FRAME.
	 */
	public enum Position { RIGHT, RIGHT_2, CENTER, LEFT, LEFT_2, NONE };
	
	static {		
		// Runs on first use of the class; if AS3XManager.context is still null here,
		// initialization fails and the class cannot be used at all.
		final Resources resources = AS3XManager.context.getResources();
		surfacePrettyNameTable = HashBasedTable.create();
		surfacePrettyNameTable.put(Type.AILERON, Position.RIGHT, resources.getText(R.string.right_aileron));
		surfacePrettyNameTable.put(Type.AILERON, Position.CENTER, resources.getText(R.string.aileron));
		surfacePrettyNameTable.put(Type.AILERON, Position.LEFT, resources.getText(R.string.left_aileron));
		surfacePrettyNameTable.put(Type.QUAD_AILERON, Position.RIGHT, resources.getText(R.string.right_aileron));
		surfacePrettyNameTable.put(Type.QUAD_AILERON, Position.LEFT, resources.getText(R.string.left_aileron));
		surfacePrettyNameTable.put(Type.QUAD_AILERON, Position.RIGHT_2, resources.getText(R.string.right_aileron_2));
		surfacePrettyNameTable.put(Type.QUAD_AILERON, Position.LEFT_2, resources.getText(R.string.left_aileron_2));
		surfacePrettyNameTable.put(Type.FLAPERON, Position.RIGHT, resources.getText(R.string.right_flaperon));
		surfacePrettyNameTable.put(Type.FLAPERON, Position.LEFT, resources.getText(R.string.left_flaperon));
		surfacePrettyNameTable.put(Type.ELEVON, Position.RIGHT, resources.getText(R.string.right_elevon));
		surfacePrettyNameTable.put(Type.ELEVON, Position.LEFT, resources.getText(R.string.left_elevon));
		surfacePrettyNameTable.put(Type.ELEVATOR, Position.RIGHT, resources.getText(R.string.right_elevator));
		surfacePrettyNameTable.put(Type.ELEVATOR, Position.CENTER, resources.getText(R.string.elevator));
		surfacePrettyNameTable.put(Type.ELEVATOR, Position.LEFT, resources.getText(R.string.left_elevator));
		surfacePrettyNameTable.put(Type.RUDDER, Position.RIGHT, resources.getText(R.string.right_rudder));
		surfacePrettyNameTable.put(Type.RUDDER, Position.CENTER, resources.getText(R.string.rudder));
		surfacePrettyNameTable.put(Type.RUDDER, Position.LEFT, resources.getText(R.string.left_rudder));
		surfacePrettyNameTable.put(Type.VTAIL, Position.RIGHT, resources.getText(R.string.right_vtail));
		surfacePrettyNameTable.put(Type.VTAIL, Position.LEFT, resources.getText(R.string.left_vtail));
		surfacePrettyNameTable.put(Type.FLAP, Position.RIGHT, resources.getText(R.string.right_flap));
		surfacePrettyNameTable.put(Type.FLAP, Position.CENTER, resources.getText(R.string.flap));
		surfacePrettyNameTable.put(Type.FLAP, Position.LEFT, resources.getText(R.string.left_flap));
		// The NONE/NONE cell gives an empty name, so a surface whose type and functionalPosition
		// are both NONE still resolves in getPrettyName.
		surfacePrettyNameTable.put(Type.NONE, Position.NONE, "");

		surfaceXOffsetsTable = HashBasedTable.create();
		surfaceXOffsetsTable.put(Type.AILERON, Position.RIGHT, RIGHT_AILERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.AILERON, Position.LEFT, LEFT_AILERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.QUAD_AILERON, Position.RIGHT, RIGHT_QUAD_AILERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.QUAD_AILERON, Position.LEFT, LEFT_QUAD_AILERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.QUAD_AILERON, Position.RIGHT_2, RIGHT_2_QUAD_AILERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.QUAD_AILERON, Position.LEFT_2, LEFT_2_QUAD_AILERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.FLAPERON, Position.RIGHT, RIGHT_FLAPERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.FLAPERON, Position.LEFT, LEFT_FLAPERON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.FLAP, Position.RIGHT, RIGHT_FLAP_OFFSET_X);
		surfaceXOffsetsTable.put(Type.FLAP, Position.LEFT, LEFT_FLAP_OFFSET_X);
		surfaceXOffsetsTable.put(Type.ELEVON, Position.RIGHT, RIGHT_ELEVON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.ELEVON, Position.LEFT, LEFT_ELEVON_OFFSET_X);
		// These cells serve an elevator whose functionalPosition is CENTER; getSurfaceOffsetX
		// reads the DUAL_ELEVATOR row otherwise. Example: a centered elevator drawn in halves gets
		// x 150 for its RIGHT half and 99 for its LEFT half.
		surfaceXOffsetsTable.put(Type.ELEVATOR, Position.RIGHT, RIGHT_HALF_ELEVATOR_OFFSET_X);
		surfaceXOffsetsTable.put(Type.ELEVATOR, Position.CENTER, ELEVATOR_OFFSET_X);
		surfaceXOffsetsTable.put(Type.ELEVATOR, Position.LEFT, LEFT_HALF_ELEVATOR_OFFSET_X);
		surfaceXOffsetsTable.put(Type.DUAL_ELEVATOR, Position.RIGHT, RIGHT_ELEVATOR_OFFSET_X);
		surfaceXOffsetsTable.put(Type.DUAL_ELEVATOR, Position.LEFT, LEFT_ELEVATOR_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER, Position.RIGHT, RIGHT_RUDDER_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER, Position.RIGHT_2, RIGHT_RUDDER_ELEVON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER, Position.CENTER, RUDDER_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER, Position.LEFT, LEFT_RUDDER_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER, Position.LEFT_2, LEFT_RUDDER_ELEVON_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER_FRAME, Position.RIGHT, RIGHT_RUDDER_FRAME_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER_FRAME, Position.RIGHT_2, RIGHT_RUDDER_ELEVON_FRAME_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER_FRAME, Position.CENTER, RUDDER_FRAME_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER_FRAME, Position.LEFT, LEFT_RUDDER_FRAME_OFFSET_X);
		surfaceXOffsetsTable.put(Type.RUDDER_FRAME, Position.LEFT_2, LEFT_RUDDER_ELEVON_FRAME_OFFSET_X);
		surfaceXOffsetsTable.put(Type.VTAIL, Position.RIGHT, RIGHT_VTAIL_OFFSET_X);
		surfaceXOffsetsTable.put(Type.VTAIL, Position.LEFT, LEFT_VTAIL_OFFSET_X);
		surfaceXOffsetsTable.put(Type.NONE, Position.NONE, 0);

		// Only type decides the vertical offset. HALF_ELEVATOR and DUAL_ELEVATOR have no entry, so
		// getSurfaceOffsetY needs every elevator to keep type ELEVATOR, which maps to 113.
		surfaceYOffsetsMap = new HashMap<Type, Integer>();
		surfaceYOffsetsMap.put(Type.AILERON, WING_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.QUAD_AILERON, WING_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.FLAPERON, WING_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.FLAP, WING_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.ELEVON, ELEVON_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.ELEVATOR, ELEVATOR_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.RUDDER, RUDDER_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.RUDDER_FRAME, RUDDER_FRAME_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.VTAIL, VTAIL_OFFSET_Y);
		surfaceYOffsetsMap.put(Type.NONE, 0);
		
		surfaceResource = HashBasedTable.create();
		surfaceResource.put(Type.AILERON, true, R.drawable.surface_aileron);
		surfaceResource.put(Type.QUAD_AILERON, true, R.drawable.surface_aileron_quad);
		surfaceResource.put(Type.FLAPERON, true, R.drawable.surface_flaperon);
		surfaceResource.put(Type.FLAP, true, R.drawable.surface_flap);
		surfaceResource.put(Type.FLAP, false, R.drawable.surface_flap_disabled);
		surfaceResource.put(Type.ELEVON, true, R.drawable.surface_elevon);
		surfaceResource.put(Type.ELEVATOR, true, R.drawable.surface_elevator);
		surfaceResource.put(Type.HALF_ELEVATOR, true, R.drawable.surface_half_elevator_right);
		surfaceResource.put(Type.HALF_ELEVATOR, false, R.drawable.surface_half_elevator_left);
		surfaceResource.put(Type.DUAL_ELEVATOR, true, R.drawable.surface_elevator_split);
		surfaceResource.put(Type.RUDDER, true, R.drawable.surface_rudder_right);
		surfaceResource.put(Type.RUDDER, false, R.drawable.surface_rudder_left);
		surfaceResource.put(Type.RUDDER_FRAME, true, R.drawable.planeimage_rudder_right);
		surfaceResource.put(Type.RUDDER_FRAME, false, R.drawable.planeimage_rudder_left);
		surfaceResource.put(Type.VTAIL, true, R.drawable.surface_vtail_right);
		surfaceResource.put(Type.VTAIL, false, R.drawable.surface_vtail_left);
		// NONE maps to resource id 0, returned for an unset surface while active is true.
		surfaceResource.put(Type.NONE, true, 0);
	}

	/**
	 * Starts true in every constructor; getSurfaceImage uses it as the flag column, so for
	 * mirrored types it also decides the left or right drawable.
	 */
	public boolean active;
	public boolean isFlap;
	public Integer linkedID;
	public Integer surfaceIndex = null;
	public Byte slot = null;
	/**
	 * type and imgPosition start as NONE so an untouched surface resolves through the NONE cells.
	 */
	public Type type = Type.NONE;
	public Position imgPosition = Position.NONE;
	/**
	 * Left null by the one- and three-argument constructors; the two-argument one, which Android
	 * uses for layout inflation, sets NONE. getPrettyName looks it up and the elevator branches
	 * compare it.
	 */
	public Position functionalPosition;

	public Surface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		active = true;
	}

	public Surface(Context context, AttributeSet attrs) {
		super(context, attrs);
		functionalPosition = Position.NONE;
		active = true;
	}

	public Surface(Context context) {
		super(context);
		active = true;
	}

	/**
	 * Types without a case (HALF_ELEVATOR, DUAL_ELEVATOR, NONE) give 0.
	 */
	public int getNominalWidth() {
		int nominalWidth = 0;
		switch (this.type) {
			case AILERON: nominalWidth = NOMINAL_AILERON_WIDTH; break;
			case QUAD_AILERON: nominalWidth = NOMINAL_QUAD_AILERON_WIDTH; break;
			case FLAPERON: nominalWidth = NOMINAL_FLAPERON_WIDTH; break;
			case FLAP: nominalWidth = NOMINAL_FLAP_WIDTH; break;
			case ELEVON: nominalWidth = NOMINAL_ELEVON_WIDTH; break;
			case RUDDER: nominalWidth = NOMINAL_RUDDER_WIDTH; break;
			case RUDDER_FRAME: nominalWidth = NOMINAL_RUDDER_FRAME_WIDTH; break;
			case VTAIL: nominalWidth = NOMINAL_VTAIL_WIDTH; break;
			// Width follows the elevator layout. A CENTER image is the whole elevator (102). A
			// non-center image of a CENTER-function elevator is one half (51). Anything else is
			// one side of a split elevator (45).
			case ELEVATOR: 
				if (this.imgPosition == Position.CENTER) {
					nominalWidth = NOMINAL_ELEVATOR_WIDTH;
				} else if (this.functionalPosition == Position.CENTER) {					
					nominalWidth = NOMINAL_HALF_ELEVATOR_WIDTH;
				} else {
					nominalWidth = NOMINAL_DUAL_ELEVATOR_WIDTH;
				}
				break;
			}
		return nominalWidth;
	}

	/**
	 * Every ELEVATOR form (whole, half or split) uses the same height of 19; types without a case
	 * give 0.
	 */
	public int getNominalHeight() {
		int nominalHeight = 0;
		switch (this.type) {
			case AILERON: nominalHeight = NOMINAL_AILERON_HEIGHT; break;
			case QUAD_AILERON: nominalHeight = NOMINAL_QUAD_AILERON_HEIGHT; break;
			case FLAPERON: nominalHeight = NOMINAL_FLAPERON_HEIGHT; break;
			case FLAP: nominalHeight = NOMINAL_FLAP_HEIGHT; break;
			case ELEVON: nominalHeight = NOMINAL_ELEVON_HEIGHT; break;
			case ELEVATOR: nominalHeight = NOMINAL_ELEVATOR_HEIGHT; break;
			case RUDDER: nominalHeight = NOMINAL_RUDDER_HEIGHT; break;
			case RUDDER_FRAME: nominalHeight = NOMINAL_RUDDER_FRAME_HEIGHT; break;
			case VTAIL: nominalHeight = NOMINAL_VTAIL_HEIGHT;break;
			}
		return nominalHeight;
	}

	/**
	 * Reads surfaceXOffsetsTable by type and imgPosition and unboxes the result, so a pair with no
	 * cell throws NullPointerException.
	 */
	public int getSurfaceOffsetX() {
		int offsetX = 0;
		switch (this.type) {
			case ELEVATOR:
				if (this.functionalPosition == Position.CENTER) {
						offsetX = surfaceXOffsetsTable.get(this.type, this.imgPosition);
				} else {

					// A non-center functional position means a split elevator, whose offsets sit
					// in the DUAL_ELEVATOR row; for example imgPosition RIGHT gives 156, LEFT
					// gives 99, and CENTER has no cell.
					offsetX = surfaceXOffsetsTable.get(Type.DUAL_ELEVATOR, this.imgPosition);
				}
				break;
			default:
				offsetX = surfaceXOffsetsTable.get(this.type, this.imgPosition);
			}
		return offsetX;
	}

	/**
	 * Unboxes the map value, so a type without an entry throws; position plays no part in the
	 * vertical offset.
	 */
	public int getSurfaceOffsetY() {
		return surfaceYOffsetsMap.get(this.type);
	}

	/**
	 * Returns a drawable resource id from surfaceResource, turning the image position into the
	 * right/left flag for mirrored types.
	 */
	public int getSurfaceImage() {
		int img = 0;
		switch (this.type) {			
			case RUDDER: 	
			case RUDDER_FRAME:
			case VTAIL:
				// Right-hand and center positions look up with active, and left-hand ones with its
				// negation. With active true, a RIGHT rudder gets the right drawable and a LEFT
				// rudder the left one; clearing active swaps them.
				if (this.imgPosition == Position.RIGHT || this.imgPosition == Position.CENTER || this.imgPosition == Position.RIGHT_2) {
					img = surfaceResource.get(this.type, this.active);
				} else {
					img = surfaceResource.get(this.type, !this.active);
				}
				break;			
			case ELEVATOR:
				// The whole-elevator row has only a true cell, so this path needs active true.
				if (this.imgPosition == Position.CENTER) {
					img = surfaceResource.get(Type.ELEVATOR, this.active);
				} else {
					if (this.functionalPosition == Position.CENTER) {
						// A CENTER-function elevator drawn in halves picks the half drawable by
						// side, using the same flag flip as the tail types.
						if (this.imgPosition == Position.RIGHT) {
							img = surfaceResource.get(Type.HALF_ELEVATOR, this.active);
						} else if (this.imgPosition == Position.LEFT) {
							img = surfaceResource.get(Type.HALF_ELEVATOR, !this.active);							
						} else if (this.imgPosition == Position.RIGHT_2) {
							// Other image positions use the same right/left lookup as the tail surfaces
							img = surfaceResource.get(this.type, this.active);
						} else {
							img = surfaceResource.get(this.type, !this.active);
						}
					} else {
						// Split elevators use one drawable for both sides, looked up with active;
						// that row has only a true cell.
						img = surfaceResource.get(Type.DUAL_ELEVATOR, this.active);
						}
				}
				break;
			default:
				// Other types read the true cell while active; among them only FLAP also has a
				// false cell, so the rest need active true.
				img = surfaceResource.get(this.type, this.active);
				break;
			}
		return img;
	}
	
	public String getPrettyName() {
		// Names come from type and functionalPosition, not imgPosition, so both halves of one
		// centered elevator share a name. A pair with no cell, such as any DUAL_ELEVATOR, makes
		// get return null and toString throw.
		return surfacePrettyNameTable.get(this.type, this.functionalPosition).toString();
	}
	
}
