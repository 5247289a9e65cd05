/*
 * Lets the user set the receiver's orientation in the current AS3X model: which side is chosen and
 * whether it is flipped 180 degrees. The state lives in receiverSide and receiverFlipped; onCreate
 * loads it from the model and onPause writes it back and saves it. Two spinners and swipe gestures
 * both change that state. Swipes go through GestureListener to handleOrientationChange, spinner
 * picks go to animateOrientationChange, and both animate the image, then bring image, rotation and
 * spinners back in line with the state. Neither starts while the image is still mid-animation.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.brinodex.programmer.models.AS3X_Model;
import org.brinodex.programmer.models.AS3X_Model.ModelOrientation;
import org.brinodex.programmer.models.AS3X_Model.SIDES;
import org.brinodex.programmertk.R;

public class ReceiverOrientationActivity extends Activity
{
	/**
	 * Motion codes for handleOrientationChange: a vertical swipe rotates, and the two horizontal
	 * swipes step the side one way or the other.
	 */
	static final int ROTATE = 0;
	static final int FLIP_RIGHT = 1;
	static final int FLIP_LEFT = 2;
	private GestureDetectorCompat gestureDetector;
	
	private ImageView receiverImage;
	/**
	 * Indexed by a side's getValue() in finishAnimationChange and animateOrientationChange.
	 */
	private int[] receiverImages = { R.drawable.receiver_up, R.drawable.receiver_right, 
									R.drawable.receiver_down, R.drawable.receiver_left };
	
	private Spinner recvSideSpinner;
	private Spinner recvRotationSpinner;
	
	private AS3X_Model currentModel;
	private SIDES receiverSide = SIDES.TOP;
	/**
	 * Turns a side value or spinner row back into its enum constant.
	 */
	private SIDES[] sideVals = SIDES.values();
	private boolean receiverFlipped = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_orientation);

		// enable the up button in the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	    // Instantiate the gesture detector with this
	    // activity and an implementation of
	    // GestureDetector.OnGestureListener
        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

        receiverImage = (ImageView) findViewById(R.id.receiver_orientation_image);
		
		recvSideSpinner = (Spinner)findViewById(R.id.receiver_side_spinner);
		recvSideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View v,
					int position, long id)
			{
				// Acts only when the row differs from the current side, so setSelection calls made
				// after a state change don't start a second animation.
				if(receiverSide.getValue() != position)
				{
					receiverSide = sideVals[position];
					animateOrientationChange(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		recvRotationSpinner = (Spinner)findViewById(R.id.receiver_rotation_spinner);
		recvRotationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View v,
				int position, long id)
			{
				// Row 0 means not flipped and any other row means flipped; only an actual change
				// starts the spin.
				if (receiverFlipped != (position != 0))
				{
					receiverFlipped = (position != 0) ? true : false;
					animateOrientationChange(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
				
		// The current model must be an AS3X_Model for this cast.
		currentModel = (AS3X_Model)((AS3XManager)getApplication()).modelCache.getCurrentModel();
		ModelOrientation receiverOrientation = currentModel.getModelOrientation();
		
		receiverSide = receiverOrientation.side;
		receiverFlipped = receiverOrientation.flipped;
		
		// Runs after the state is loaded, so the spinner rows it selects already match the state
		// and their listeners start no animation.
		setImageOrientation();
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{ 
	  // Every touch also goes to the gesture detector, which calls GestureListener.onFling on a
	  // swipe.
	  gestureDetector.onTouchEvent(event);
	  return super.onTouchEvent(event);
	}

	@Override 
	public void onResume()
	{ 
	    super.onResume();  // Always call the superclass method first
	}
	
	
	/**
	 * Applies a swipe: it changes the state first, then animates. sign gives the rotation
	 * direction for ROTATE and is 0 for flips. A rotation that is not a multiple of 180, an alpha
	 * below 1 or any rotationY means an animation is running, and the swipe is ignored.
	 */
	public void handleOrientationChange(int userMotion, final int sign)
	{
		//Make sure we aren't currently animating
		if((receiverImage.getRotation() % 180 != 0) || receiverImage.getAlpha() != 1
				|| receiverImage.getRotationY() != 0)
			return;

		//Initialize the runnable object to change the image after the object is flipped
		Runnable changeReceiverImage = new Runnable()
		{
			public void run()
			{
				finishAnimationChange();
			}
		};
		
		int sideVal;
		
		//Depending on the user's finger motion, handle the image change
		switch(userMotion)
		{
			case ROTATE:
				//Flip the orientation
				receiverFlipped = (receiverFlipped) ? false : true;

				//Rotate the image
				if(android.os.Build.VERSION.SDK_INT > 16)
				{
					// The turn is relative. From 0, a +180 turn ends at 180; from 180 it ends at
					// 360, which finishAnimationChange snaps to 0 since the state is then
					// unflipped. Below API 17 the state is applied without animation.
					receiverImage.animate().rotationBy(180*sign).setDuration(750);
					receiverImage.animate().withEndAction(changeReceiverImage);
				}
				else
				{
					finishAnimationChange();
				}
				break;
				
			case FLIP_RIGHT:
				//Update the receiver orientation
				sideVal = receiverSide.getValue() - 1;
				// Steps the side value down by one, wrapping below 0 to SIDE_COUNT minus one, e.g.
				// to 3 if SIDE_COUNT has value 4.
				receiverSide = (sideVal < 0) ? sideVals[SIDES.SIDE_COUNT.getValue()-1] : sideVals[sideVal];
				
				//Animate the image flip
				if(android.os.Build.VERSION.SDK_INT > 16)
				{
					receiverImage.animate().withEndAction(changeReceiverImage);
					// Fades out while turning edge-on about the vertical axis; the end action then
					// swaps the image while it is hidden.
					receiverImage.animate().alpha(0).rotationY(90).setDuration(500);
				}
				else
				{
					finishAnimationChange();
				}
				
				break;
			
			case FLIP_LEFT:
				//Update the receiver orientation
				sideVal = receiverSide.getValue() + 1;
				// Steps the side value up by one, wrapping past SIDE_COUNT minus one back to the
				// first side.
				receiverSide = (sideVal > SIDES.SIDE_COUNT.getValue() - 1) ? sideVals[0] : sideVals[sideVal];
				
				//Animate the image flip
				if(android.os.Build.VERSION.SDK_INT > 16)
				{
					receiverImage.animate().withEndAction(changeReceiverImage);
					receiverImage.animate().alpha(0).rotationY(-90).setDuration(500);
				}
				else
				{
					finishAnimationChange();
				}
				break;
		}
	}
	

	/**
	 * Brings the view in line with the state after a swipe. It sets the side image, selects the
	 * matching spinner rows, clears rotationY, sets the rotation to exactly 0 or 180 and fades
	 * back to full alpha, which also clears the busy check.
	 */
	private void finishAnimationChange()
	{
		//Update the image resource to reflect the change
		receiverImage.setImageResource(receiverImages[receiverSide.getValue()]);

		//Update the spinner items
		recvSideSpinner.setSelection(receiverSide.getValue());
		recvRotationSpinner.setSelection((receiverFlipped) ? 1 : 0);		
		
		//Reset the object to the default resting position
		receiverImage.setRotationY(0);
		receiverImage.setRotation((receiverFlipped) ? 180 : 0);

		//Set the alpha (fade in)
		receiverImage.animate().setListener(null).alpha(1).setDuration(500);
	}
	
	/**
	 * Animates a spinner change whose state is already set. With spin, the image turns to the
	 * absolute angle 0 or 180. Otherwise it fades and turns edge-on, then the end action swaps in
	 * the new side image and fades it back in.
	 */
	public void animateOrientationChange(final boolean spin)
	{
		//Make sure we aren't currently animating
		if((receiverImage.getRotation() % 180 != 0) || receiverImage.getAlpha() != 1
				|| receiverImage.getRotationY() != 0)
			return;

		//Initialize the runnable object to change the image after the object is flipped
		Runnable changeReceiverImage = new Runnable()
		{
			public void run()
			{
				receiverImage.setImageResource(receiverImages[receiverSide.getValue()]);
				receiverImage.setRotationY(0);
				receiverImage.animate().setListener(null).alpha(1).setDuration(500);
			}
		};

		if(spin)
		{
			if(android.os.Build.VERSION.SDK_INT > 16)
				receiverImage.animate().rotation((receiverFlipped) ? 180 : 0).setDuration(750);
			else
				receiverImage.setRotation((receiverFlipped) ? 180 : 0);
		}
		else
		{
			if(android.os.Build.VERSION.SDK_INT > 16)
			{
				receiverImage.animate().withEndAction(changeReceiverImage);
				receiverImage.animate().alpha(0).rotationY(90).setDuration(500);
			}
			else
			{
				// Below API 17 the image is swapped at once without animation, and alpha stays at
				// 1.
				receiverImage.setImageResource(receiverImages[receiverSide.getValue()]);
				receiverImage.setRotationY(0);
			}
		}
	}

	
	@Override
	public void onPause()
	{
		// Each pause writes back whatever orientation the screen shows, including changes from
		// spinners and swipes, and saves all models.
		super.onPause();
		
		// Save the orientation
		currentModel.setModelOrientation(new ModelOrientation(receiverSide, receiverFlipped));
		((AS3XManager)getApplication()).saveModels();
	}

	/**
	 * Sets image, spinners and rotation straight from the state, with no animation.
	 */
	private void setImageOrientation()
	{
		//Set the image orientation
		switch(receiverSide)
		{
			case TOP:
				receiverImage.setImageResource(R.drawable.receiver_up);
				break;
			
			case RIGHT:
				receiverImage.setImageResource(R.drawable.receiver_right);
				break;
				
			case BOTTOM:
				receiverImage.setImageResource(R.drawable.receiver_down);
				break;
				
			case LEFT:
				receiverImage.setImageResource(R.drawable.receiver_left);
				break;
		}

		//Update the spinner items
		recvSideSpinner.setSelection(receiverSide.getValue());
		
		//Set the rotation of the image
		if(receiverFlipped)
		{
			recvRotationSpinner.setSelection(1);
			receiverImage.setRotation(180);
		}
		else
		{
			recvRotationSpinner.setSelection(0);
			receiverImage.setRotation(0);
		}
	}
		
    class GestureListener extends GestureDetector.SimpleOnGestureListener 
    {
    	/**
    	 * A fling counts only if both thresholds are exceeded on the same axis: speed in pixels
    	 * per second and distance in pixels.
    	 */
    	private static final int SWIPE_VELOCITY_THRESHOLD = 200;
    	private static final int SWIPE_DIST_THRESHOLD = 200;
    	
        @Override
        public boolean onDown(MotionEvent event) 
        {
            return true;
        }
      
        @Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY)
		{
        	boolean detectedFling = false;
        	
        	// Horizontal motion is tested first, so a diagonal fling that passes on both axes
        	// counts as a flip. A leftward swipe steps the side up and a rightward one steps it
        	// down, with sign 0.
        	float swipeDistX = Math.abs(event1.getX() - event2.getX());
        	float swipeDistY = Math.abs(event1.getY() - event2.getY());
        	
        	float swipeVelX = Math.abs(velocityX);
        	float swipeVelY = Math.abs(velocityY);
			
			//If the finger is moving left or right
        	if((swipeVelX > SWIPE_VELOCITY_THRESHOLD) && (swipeDistX > SWIPE_DIST_THRESHOLD))
        	{
    	        //Check the direction of the swipe
    	        if(event1.getX() > event2.getX())
    	        	handleOrientationChange(FLIP_LEFT,0);
    	        else
    	        	handleOrientationChange(FLIP_RIGHT,0);
    	        
    	        detectedFling = true;
        	}
        	//If the finger is moving up or down
        	else if((swipeVelY > SWIPE_VELOCITY_THRESHOLD) && (swipeDistY > SWIPE_DIST_THRESHOLD))
        	{
        		// For a vertical swipe, up on the right half or down on the left half of the
        		// device's X range gives -1, and any other vertical swipe gives +1.
        		int rotateDirection = 1;

    	        
    	        //Which half of the screen
    	        float motionRange = event1.getDevice().getMotionRange(MotionEvent.AXIS_X).getRange();
    	        
    	        //Check to see if we are swiping up or down
    	        if((event1.getY() > event2.getY()) && (event1.getX() > (motionRange/2.0f)))
    	        	rotateDirection *= -1;
    	        else if((event1.getY() < event2.getY()) && (event1.getX() < (motionRange/2.0f)))
    	        	rotateDirection *= -1; 
        		
    	        
    	        handleOrientationChange(ROTATE,rotateDirection);

    	        detectedFling = true;
        	}
        	
        	// False leaves slow or short motions unhandled.
        	return detectedFling;
		}
    }
}
