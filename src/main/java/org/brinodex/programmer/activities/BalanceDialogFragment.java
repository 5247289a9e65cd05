/*
 * Lets the user edit one surface's balance curve in a dialog that shows the points both as a plot
 * and as a row of edit boxes, one box per point. The points come from the current model through
 * getBalance(surfaceIndex). An edit made in a box (when it loses focus) or by dragging a point on
 * the plot is clamped to -74..74, written back with setBalance, and the plot is rebuilt by
 * updatePlot. The reset button sets every point to zero. The FSK protocol's stream mode runs while
 * the dialog is shown: it starts on creation and on resume, and stops on pause.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.util.ArrayList;
import java.util.Arrays;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.extraclass.ExtendedEditText;
import org.brinodex.programmer.models.BalanceInterface;
import org.brinodex.programmertk.R;

public class BalanceDialogFragment extends DialogFragment 
{
	private static final String TAG = "Balance Dialog Frag";
	
	/**
	 * Value a box held when it gained focus. On focus loss it is compared with the new value to
	 * decide whether to write back, and it is restored when the box is left empty.
	 */
	private int initialValue = 0;
	private int surfaceIndex;
	private String title;

	private View dialogView;
	private XYSeries valueSeries;
	/**
	 * Hit tolerance in plot units, not pixels, applied to both axes. For example, a touch at x =
	 * -40 hits the point at x = -48 because 8 < 15.
	 */
	private static int TOUCH_SIZE = 15;
	
	private BalanceInterface currentModel;
	private SpektrumFSKProtocol fskProtocol;
	
	/**
	 * Touch state shared across the ACTION_DOWN, ACTION_MOVE and ACTION_UP calls of
	 * graphTouchEvent.
	 */
	private PointF touchPoint;
	private Number touchX, touchY;
	private boolean pointSelected;
	private int selectedPoint = 0;
	private ViewGroup valueRoot;
	
	/**
	 * Working array of balance values, one per point, indexed like the edit boxes.
	 */
	private int[] curvePoints = null;
	
	/**
	 * The title and surface index travel in the arguments bundle, so a fragment that Android
	 * re-creates reads them back in onCreateDialog.
	 */
	public static BalanceDialogFragment newInstance( String title, int index ) 
	{
	    BalanceDialogFragment frag = new BalanceDialogFragment();
	    Bundle args = new Bundle();
	    
	    args.putString( "title", title );
	    args.putInt( "surfaceIndex", index );
	    
	    frag.setArguments( args );

	    return frag;
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) 
	{
		title = getArguments().getString( "title" );
		surfaceIndex = getArguments().getInt( "surfaceIndex" );
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		dialogView = inflater.inflate( R.layout.balance_dialog, null );
		builder.setView( dialogView );
		
		builder.setTitle( title + " - " + getString( R.string.balance ) );
		builder.setCancelable( true );
		// A null listener means Done only dismisses the dialog; edits have already been stored as
		// they were made.
		builder.setPositiveButton( R.string.done, null );
	
		final Dialog thisDialog = builder.create();
		thisDialog.setCanceledOnTouchOutside( true );
		
		// Get current model object.
		currentModel = (BalanceInterface)(((AS3XManager)getActivity().getApplication()).modelCache.getCurrentModel());
		
		// Get communications protocol object.
		fskProtocol = ((AS3XManager)getActivity().getApplication()).spmFSKprotocol;
		
		// Get number of balance points allowed.
		int balancePoints = currentModel.getNumBalancePoints();
				
		// Setup Graph plot widget.
		final XYPlot valuePlot = (XYPlot)dialogView.findViewById( R.id.valuePlot );
		XYGraphWidget graphWidget = valuePlot.getGraphWidget();
		
		// The step is 96 / (points - 1) in integer division, so grid lines match the point
		// positions built in updatePlot; 5 points give a step of 24. At least two points are
		// assumed.
		valuePlot.setDomainStep( XYStepMode.INCREMENT_BY_VAL, 96 / ( balancePoints - 1 ) );
		valuePlot.setRangeStep( XYStepMode.INCREMENT_BY_VAL, 96 / ( balancePoints - 1 ) );
		
		graphWidget.setGridBackgroundPaint( null );
		graphWidget.setBackgroundPaint( null );
		
		valuePlot.setBackgroundPaint( null );
		
		graphWidget.setMargins( 0.0f, 0.0f, 0.0f, 0.0f );
		graphWidget.setPadding( 0.0f, 0.0f, 0.0f, 0.0f );

		graphWidget.setRangeLabelWidth( 0.0f );
		graphWidget.setDomainLabelWidth( 0.0f );

		valuePlot.setPlotMargins( 0.0f, 0.0f, 0.0f, 0.0f );
		valuePlot.setPlotPadding( 0.0f, 0.0f, 0.0f, 0.0f );

		valuePlot.getGraphWidget().setSize( new SizeMetrics( 1.0f, SizeLayoutType.FILL, 1.0f, SizeLayoutType.FILL ) );
		
		// The range of ±79 leaves room above the ±74 clamp, and the domain of ±53 leaves 5 units
		// beyond the outermost points at ±48.
		valuePlot.setRangeBoundaries( -79, 79, BoundaryMode.FIXED );
		valuePlot.setDomainBoundaries( -53, 53, BoundaryMode.FIXED );

		// Remove the Legend, since its not needed.
		valuePlot.getLayoutManager().remove( valuePlot.getLegendWidget() );
		
		valuePlot.setUserRangeOrigin( 0 );
		valuePlot.setUserDomainOrigin( 0 );
		
		graphWidget.getDomainOriginLinePaint().setColor( Color.BLACK );
		graphWidget.getDomainOriginLinePaint().setStrokeWidth( 1.0f );
		graphWidget.getRangeOriginLinePaint().setColor( Color.BLACK );
		graphWidget.getRangeOriginLinePaint().setStrokeWidth( 1.0f );
		
		// Null label paints keep axis labels from being drawn.
		graphWidget.setDomainLabelPaint( null );
		graphWidget.setRangeLabelPaint( null );		
		
		// Get balance points.
		curvePoints = currentModel.getBalance( surfaceIndex );

		// Passing null draws the curve with no highlighted point.
		updatePlot( valuePlot, curvePoints, null );
		
		// Add touch control to plot.
		valuePlot.setOnTouchListener( new View.OnTouchListener() 
		{	
			@Override
			public boolean onTouch( View v, MotionEvent event ) 
			{
				return graphTouchEvent( v, event );
			}
		});

		// Prepare value edit boxes.
		final ViewGroup valueRoot = (ViewGroup)dialogView.findViewById( R.id.values_root );
		int editBoxCount = valueRoot.getChildCount();

		// Boxes are matched to points by child position, so the layout must not hold more boxes
		// than there are points.
		for ( int i = 0; i < editBoxCount; i++ )
		{
			ExtendedEditText valueEdit = (ExtendedEditText)valueRoot.getChildAt( i );

			valueEdit.setText( Integer.toString( curvePoints[ i ] ) );
			valueEdit.setOnFocusChangeListener( editListener );
		}
		
		// Prepare reset button.
		dialogView.findViewById( R.id.balance_reset ).setOnClickListener( new View.OnClickListener() 
		{			
			@Override
			public void onClick( View v ) 
			{
				// Reset all to zero.
				Arrays.fill( curvePoints, 0 );
				currentModel.setBalance( surfaceIndex, curvePoints );
				
				ViewGroup valueRoot = (ViewGroup)dialogView.findViewById( R.id.values_root );
				int editBoxCount = valueRoot.getChildCount();
		
				for ( int i = 0; i < editBoxCount; i++ )
				{
					ExtendedEditText valueEdit = (ExtendedEditText)valueRoot.getChildAt( i );
		
					valueEdit.setText( Integer.toString( curvePoints[ i ] ) );
				}
				
				updatePlot( valuePlot, curvePoints, null );
			}
		});
		
		// Stream mode is started here as well as in onResume.
		fskProtocol.resume();
		fskProtocol.startStreamMode();
		
		return thisDialog;
	}

	/**
	 * Rebuilds the plot from scratch: one series holds all points, and when touchedPoint is not
	 * null a second series draws a larger translucent dot over that point. X positions start at
	 * -48 and advance by 96 / (n - 1). With 7 points the step is 16, giving -48, -32 … 48. With 6
	 * points the step is 19, giving -48, -29, -10, 9, 28, 47.
	 */
	private void updatePlot( XYPlot valuePlot, int[] curvePoints, Integer touchedPoint )
	{
		valuePlot.clear();

		ArrayList<Number> graphPoints = new ArrayList<Number>();
		int x = -48;
		
		for ( int curvePoint : curvePoints )
		{
			graphPoints.add( x );
			graphPoints.add( curvePoint );
			
			x += 96 / ( curvePoints.length - 1 );
		}
	
		// valueSeries is the field graphTouchEvent hit-tests against, so it always reflects the
		// latest drawn curve.
		valueSeries = new SimpleXYSeries( graphPoints, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, null );
	
		LineAndPointFormatter lineFormat = new LineAndPointFormatter( Color.rgb( 0, 0, 255 ), Color.rgb( 0, 0, 255 ), null, null );
		lineFormat.getVertexPaint().setStrokeWidth( PixelUtils.dpToPix( 10 ) );
		
		LineAndPointFormatter pointFormat = null;
		XYSeries highlightSeries = null;
		
		if ( touchedPoint != null )
		{
			ArrayList<Number> highlightPoint = new ArrayList<Number>();
		
			// Uses the same position formula as the loop, step × index − 48. With 5 points, index
			// 3 gives 24 × 3 − 48 = 24.
			highlightPoint.add( ( 96 / ( curvePoints.length - 1 ) * touchedPoint ) - 48 );
			highlightPoint.add( curvePoints[ touchedPoint ] );
		
			highlightSeries = new SimpleXYSeries( highlightPoint, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, null );
			pointFormat = new LineAndPointFormatter( null, Color.argb( 128, 0, 0, 255 ), null, null );
			pointFormat.getVertexPaint().setStrokeWidth( PixelUtils.dpToPix( 15 ) );
		}
		
		valuePlot.addSeries( valueSeries, lineFormat );
		
		if ( touchedPoint != null )
		{
			valuePlot.addSeries( highlightSeries, pointFormat );
		}
		
		valuePlot.redraw();
	}
	
	/**
	 * On gaining focus, remembers the box's value. On losing focus, parses, clamps and rewrites
	 * the text, and stores to the model and redraws only when the value changed.
	 */
	private View.OnFocusChangeListener editListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange( View view, boolean hasFocus )
		{
			ExtendedEditText editText = (ExtendedEditText)view;
			
			if ( hasFocus == false )
			{
				String valueString = editText.getSafeString();
				int value = initialValue;
				
				if ( valueString.isEmpty() == false )
				{
					value = ExtendedEditText.parseSafeInt( valueString );
				}
					
				// Validate input entry.
				if ( value < -74 )
				{
					value = -74;
				}
				else if ( value > 74 )
				{
					value = 74;
				}
				
				// Adjust text according to valid entry.
				editText.setText( Integer.toString( value ) );
				
				// Update only if value was actually changed.
				if ( value != initialValue )
				{
					ViewGroup editRoot = (ViewGroup)view.getParent();
					// The box's index among its siblings is the point index.
					int position = editRoot.indexOfChild( editText );
					
					// Update balance data.
					curvePoints = currentModel.getBalance( surfaceIndex );
					curvePoints[ position ] = value;
					currentModel.setBalance( surfaceIndex, curvePoints );
					
					// The plot is looked up through the boxes' grandparent, so it must sit in that
					// same layout subtree.
					XYPlot valuePlot = (XYPlot)( (ViewGroup)editRoot.getParent() ).findViewById( R.id.valuePlot );
					
					updatePlot( valuePlot, curvePoints, null );
				}
				
				// The keyboard is kept only when focus left via the IME "next" action to move to
				// another box.
				if ( editText.lastAction != EditorInfo.IME_ACTION_NEXT )
				{
					hideSoftKeyboard();
				}
			}
			else
			{
				// Store value as original before changed. 
				initialValue = Integer.parseInt( editText.getString() );
				
				// Clears the action left over from an earlier edit, so it cannot decide whether
				// the keyboard is hidden this time.
				editText.lastAction = 0;
			}
		}
	};
	
	/**
	 * On ACTION_DOWN, the first point in index order within TOUCH_SIZE is selected; returning true
	 * keeps later move and up events coming to this listener. On ACTION_MOVE, only the selected
	 * point's y changes, clamped, and the box and array are updated with the point highlighted. On
	 * ACTION_UP, the array is stored to the model and the highlight is dropped. Touches outside
	 * the grid return false.
	 */
	private boolean graphTouchEvent( View view, MotionEvent event )
	{
		XYPlot valuePlot = (XYPlot)view;

		switch ( event.getAction() ) 
		{
		case MotionEvent.ACTION_DOWN:

			touchPoint = new PointF( event.getX(), event.getY() );

			if ( valuePlot.getGraphWidget().getGridRect().contains( touchPoint.x, touchPoint.y ) )
			{
				touchX = valuePlot.getXVal( touchPoint );
				touchY = valuePlot.getYVal( touchPoint );

				for ( int i = 0; i < valueSeries.size(); i++ )
				{
					Number seriesX = valueSeries.getX( i );
					Number seriesY = valueSeries.getY( i );
					
					if ( seriesX != null && seriesY != null )
					{
						if ( Math.abs( touchX.floatValue() - seriesX.floatValue() ) < TOUCH_SIZE && Math.abs( touchY.floatValue() - seriesY.floatValue() ) < TOUCH_SIZE )
						{
							selectedPoint = i;
							pointSelected = true;
							
							valueRoot = (ViewGroup)dialogView.findViewById( R.id.values_root );
							
							return true;
						}
						else
						{
							// A touch inside the grid that misses every point leaves nothing
							// selected, but still falls through to return true.
							pointSelected = false;
						}
					}
				}
			}
			else
			{
				return false;
			}
			
			break;
		case MotionEvent.ACTION_MOVE:

			if ( pointSelected == true ) 
			{
				touchPoint = new PointF( event.getX(), event.getY() );
				
				if ( valuePlot.getGraphWidget().getGridRect().contains( touchPoint.x, touchPoint.y ) )
				{
					touchY = valuePlot.getYVal( touchPoint );
					
					// intValue truncates toward zero, so 12.7 becomes 12 and -12.7 becomes -12.
					int yVal = touchY.intValue();

					if ( yVal < -74 )
					{
						yVal = -74;
					}
					else if ( yVal > 74 )
					{
						yVal = 74;
					}					
					
					ExtendedEditText valueEdit = (ExtendedEditText)valueRoot.getChildAt( selectedPoint );
					
					valueEdit.setText( Integer.toString( yVal ) );
			
					// Update balance data.
					curvePoints[ selectedPoint ] = yVal;
					
					updatePlot( valuePlot, curvePoints, selectedPoint );
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
			
			break;
		case MotionEvent.ACTION_UP:
			
			if ( pointSelected )
			{
				currentModel.setBalance( surfaceIndex, curvePoints );
				updatePlot( valuePlot, curvePoints, null );
			}
			
			pointSelected = false;
			
		break;
		}
		 
		return true;
	}
	
	private void hideSoftKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
		
		imm.hideSoftInputFromWindow( dialogView.getWindowToken(), 0 );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		fskProtocol.resume();
		fskProtocol.startStreamMode();
	}
	
	@Override
	public void onPause()
	{
		// Stream mode is stopped before the protocol pauses, the reverse of the order used on
		// resume.
		super.onPause();
		
		fskProtocol.stopStreamMode();
		fskProtocol.pause();
	}
}
