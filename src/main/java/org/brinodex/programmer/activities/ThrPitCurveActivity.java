/*
 * Edits the throttle or pitch curves of the current model, with one ViewPager page per curve
 * holding a plot, a row of number boxes and, where allowed, position checkboxes. A point can be
 * changed by dragging its vertex on the plot or by typing in its box. Both paths clamp the value,
 * write the array back through setCurve and redraw with updatePlot. Dragging keeps its state in
 * activity fields between touch events: ACTION_DOWN picks the point and caches the curve and its
 * page's boxes, ACTION_MOVE edits that cached array, and ACTION_UP stores it. The page count and
 * titles come from the model for the selected condition, and models are saved whenever the
 * activity pauses.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.SimpleXYSeries.ArrayFormat;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.util.ArrayList;

import org.brinodex.programmer.extraclass.ExtendedEditText;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.ThrPitCurveInterface;
import org.brinodex.programmer.models.ThrPitCurveInterface.CurveType;
import org.brinodex.programmertk.R;

public class ThrPitCurveActivity extends Activity {
	private static final String TAG = "ThrCurve";
	
	/**
	 * Hit radius for picking a vertex, in plot units rather than pixels, tested separately on the
	 * x and y distance.
	 */
	private static int TOUCH_SIZE=15;
	
	private ThrPitCurveInterface.CurveType type;
	public ThrPitCurveInterface currentModel;
	
	private ViewPager curvePager;
	private CurvePagerAdapter curveAdapter;
	
	private View rootView;

	/**
	 * Selected curve condition; it decides how many pages the adapter reports, so any change to it
	 * must be followed by notifyDataSetChanged.
	 */
	private Object conditionObject;
	
	/**
	 * Value a box held when it gained focus; on focus loss an empty box falls back to it, and an
	 * unchanged value skips the save and redraw.
	 */
	private int initialValue=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thrpitcurve);
		
		// The caller must pass a CurveType under the "type" extra; the switch below sets a title
		// only for THR and PIT.
		type = (CurveType) getIntent().getExtras().getSerializable("type");
		
		currentModel = (ThrPitCurveInterface) ((AS3XManager) getApplication()).modelCache.getCurrentModel();
		
		conditionObject = currentModel.getCurveCondition(type);
		
		switch(type) {
		case THR:
			getActionBar().setTitle(R.string.throttle_curve);
			break;
		case PIT:
			getActionBar().setTitle(R.string.pitch_curve);
			break;
		}
		
		rootView = findViewById(R.id.curve_root);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		curveAdapter = new CurvePagerAdapter();
		
		curvePager = (ViewPager) findViewById(R.id.curve_pager);
		curvePager.setAdapter(curveAdapter);
		
		Spinner conditionSpinner = (Spinner) findViewById(R.id.condition_spinner);
		
		if (currentModel.isCurveConditionSelectable(type)) {
			ArrayAdapter conditionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, currentModel.getConditionList(type));
			conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			conditionSpinner.setAdapter(conditionAdapter);
			// Preselects the model's current condition in the spinner.
			conditionSpinner.setSelection(currentModel.getConditionList(type).indexOf(conditionObject));
			conditionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Storing the new condition and refreshing the adapter rebuilds every page,
					// because getItemPosition returns POSITION_NONE.
					conditionObject = parent.getItemAtPosition(position);
					
					currentModel.setCurveCondition(type, conditionObject);
					
					curveAdapter.notifyDataSetChanged();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				
				}
			});
		} else {
			// With a fixed condition the whole condition row is removed from the layout.
			findViewById(R.id.condition_root).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		((AS3XManager) getApplication()).saveModels();
	}
	
	/**
	 * Builds each curve page from scratch and keeps no per-page state, so any model change is
	 * shown by calling notifyDataSetChanged.
	 */
	private class CurvePagerAdapter extends PagerAdapter {
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			final int curveIndex = position;
			
			LayoutInflater inflater = getLayoutInflater();
			View rootView = inflater.inflate(R.layout.pager_thrpit_curve, null);
			
			int points[];
			
			XYPlot valuePlot = (XYPlot) rootView.findViewById(R.id.valuePlot);
			XYGraphWidget graphWidget = valuePlot.getGraphWidget();
			
			// Grid lines every 25 units, which lines up with the vertices when a curve has five
			// points (100 / 4 = 25).
			valuePlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 25);
			valuePlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 25);

			graphWidget.setGridBackgroundPaint(null);
			graphWidget.setBackgroundPaint(null);
			valuePlot.setBackgroundPaint(null);
			
			// Margins, padding and label widths are zeroed so the grid fills the view; the touch
			// handler tests hits against getGridRect.
			graphWidget.setMargins(0, 0, 0, 0);
			graphWidget.setPadding(0, 0, 0, 0);
			graphWidget.setRangeLabelWidth(0);
			graphWidget.setDomainLabelWidth(0);
			valuePlot.setPlotMargins(0,0,0,0);
			valuePlot.setPlotPadding(0,0,0,0);
			valuePlot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));
			
			// The throttle hold curve may go below zero
			if (curveIndex == 0 && type == CurveType.THR && currentModel.getCurveName(type, curveIndex).equals("Hold")) {
				// The range reaches -35 so hold values down to -30, the lowest that dragging or
				// typing allows, stay visible.
				valuePlot.setRangeBoundaries(-35, 105, BoundaryMode.FIXED);	
				valuePlot.setDomainBoundaries(-5, 105, BoundaryMode.FIXED);	
			} else {
				valuePlot.setRangeBoundaries(-5, 105, BoundaryMode.FIXED);	
				valuePlot.setDomainBoundaries(-5, 105, BoundaryMode.FIXED);	
			}
			
			// The legend is removed so it takes no room from the grid.
			valuePlot.getLayoutManager().remove(valuePlot.getLegendWidget());
		
			valuePlot.setUserRangeOrigin(0);
			valuePlot.setUserDomainOrigin(0);
			
			graphWidget.getDomainOriginLinePaint().setColor(Color.BLACK);
			graphWidget.getDomainOriginLinePaint().setStrokeWidth(4);
			graphWidget.getRangeOriginLinePaint().setColor(Color.BLACK);
			graphWidget.getRangeOriginLinePaint().setStrokeWidth(4);
			
			graphWidget.setDomainLabelPaint(null);
			graphWidget.setRangeLabelPaint(null);
			
			points = currentModel.getCurve(type,curveIndex);
			
			// A hold curve must be flat; reset it if it is not
			if (type == CurveType.THR && currentModel.getCurveName(type, curveIndex).equals("Hold")) {
				// Only the first two points are compared; if they differ, the whole array is set
				// to 0 before it is plotted and shown in the boxes.
				if (points[0] != points[1]) {
					for (int i=0;i<points.length;i++) {
						points[i] = 0;
					}
				}
			}
			
			updatePlot(valuePlot,points,null);
			valuePlot.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {			
					return graphTouchEvent(v, event);
				}
			});
			
			ViewGroup valueRoot = (ViewGroup) rootView.findViewById(R.id.values_root);
			int editBoxCount = valueRoot.getChildCount();
			ExtendedEditText valueEdit;
			
			// Box i shows point i, so the curve must have at least as many points as the layout
			// has boxes.
			for (int i=0;i<editBoxCount;i++) {
				valueEdit = (ExtendedEditText) valueRoot.getChildAt(i);
				valueEdit.setText(Integer.toString(points[i]));
				valueEdit.setOnFocusChangeListener(editListener);
			}
			
			// One checkbox is built for each page index.
			final int posCount = getCount();
			final ViewGroup positionRoot = (ViewGroup) rootView.findViewById(R.id.positions_root);
			CheckBox checkBox;
			View inflated;
			
			if (currentModel.isCurvePositionsSelectable(type,curveIndex)) {
				positionRoot.setVisibility(View.VISIBLE);
			
				ArrayList<Integer> curvePositions = currentModel.getPositionsForCurve(type, position);
				
				for (int i=0;i<posCount;i++) {
					// Child 0 of positionRoot is skipped; the ViewStubs start at index 1, and each
					// is inflated and labelled with its position i.
					inflated = ((ViewStub) positionRoot.getChildAt(i+1)).inflate();
					((TextView) inflated.findViewById(R.id.label)).setText(Integer.toString(i));
					
					checkBox = (CheckBox) inflated.findViewById(R.id.checkbox);
					
					if (curvePositions.contains(i)) {
						checkBox.setChecked(true);
					}
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							
							// The list is rebuilt from every checkbox on this page, not just the
							// one that changed, and the pages are rebuilt afterwards so titles and
							// counts follow the model.
							ArrayList<Integer> positions = new ArrayList<Integer>();
							CheckBox positionBox;
							
							for (int i=0;i<posCount;i++) {
								positionBox = (CheckBox) positionRoot.getChildAt(i+1).findViewById(R.id.checkbox);
								if (positionBox.isChecked()) {
									positions.add(i);
								}
							}
							
							currentModel.setPositionsForCurve(type, curveIndex, positions);
							curveAdapter.notifyDataSetChanged();
						}
					});
				}
			} else {
				positionRoot.setVisibility(View.INVISIBLE);
			}
			
			
			container.addView(rootView);
			
			return rootView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);	
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, which
			// reloads curves, boxes and checkboxes from the model.
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			return currentModel.getConditionPositionCount(conditionObject);
		}
		
		String PageTitle = "";
		
		@Override
		public CharSequence getPageTitle( int position )
		{
			// With no positions for the condition, the title falls back to the na string.
			if (getCount() != 0) {
				PageTitle = currentModel.getCurveName(type, position);
	
				return PageTitle;
			} else {
				return getString(R.string.na);
			}
		}
	}
	
	/**
	 * Drag state shared by the successive calls of graphTouchEvent for one gesture.
	 */
	private PointF touchPoint;
	private Number touchX;
	private Number touchY;
	private boolean pointSelected;
	private int selectedPoint=0;
	/**
	 * Curve of the visible page, cached on ACTION_DOWN; ACTION_MOVE edits it in place and
	 * ACTION_UP writes it back to the model.
	 */
	private int[] curvePoints=null;
	private XYSeries valueSeries;
	
	/**
	 * Clears and refills the plot: it rebuilds valueSeries from points and, when pointIndex is
	 * given, draws that point again on top as a larger, half-transparent vertex.
	 */
	private void updatePlot(XYPlot valuePlot, int[] points, Integer pointIndex) {

		valuePlot.clear();

		updateValueSeries(points);
		
		LineAndPointFormatter valueFormat = new LineAndPointFormatter(Color.rgb(0, 0, 255),Color.rgb(0, 0, 255), null, null);
		valueFormat.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(10));
		
		LineAndPointFormatter pointFormat = null;
		XYSeries pointSeries = null;
		
		if (pointIndex != null) {
			ArrayList<Number> selectedPoint = new ArrayList<Number>();
			// Uses the same x step as updateValueSeries so the highlight sits on the vertex; with
			// 5 points, index 3 gives 100 / 4 * 3 = 75.
			selectedPoint.add(100 / (points.length - 1) * pointIndex);
			selectedPoint.add(points[pointIndex]);
			pointSeries = new SimpleXYSeries(selectedPoint,ArrayFormat.XY_VALS_INTERLEAVED, null);
			
			pointFormat = new LineAndPointFormatter(null,Color.argb(128, 0, 0, 255),null, null);
			pointFormat.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(15));
		}
		
		
		valuePlot.addSeries(valueSeries, valueFormat);

		if (pointIndex != null) {
			valuePlot.addSeries(pointSeries, pointFormat);
		}
		
		valuePlot.redraw();
	}
	
	/**
	 * Spreads the points from x = 0 with an integer step and stores x,y pairs interleaved. With 5
	 * points the step is 25, giving x = 0, 25, 50, 75, 100; with 7 points it is 100 / 6 = 16, so
	 * the last x is 96.
	 */
	private void updateValueSeries(int[] points) {
		ArrayList<Number> valueList = new ArrayList<Number>();
		int presentValue = 0;
		
		for (int val : points) {
			valueList.add(presentValue);
			valueList.add(val);
			presentValue += 100 / (points.length - 1);
		}

		valueSeries = new SimpleXYSeries(valueList, ArrayFormat.XY_VALS_INTERLEAVED, null);
	}
	
	/**
	 * Returns false only to decline an event; a declined ACTION_DOWN means the rest of that
	 * gesture is not delivered to this plot.
	 */
	private boolean graphTouchEvent(View view, MotionEvent event) {
		XYPlot valuePlot = (XYPlot) view;
		
		int pagerPos;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchPoint = new PointF(event.getX(), event.getY());
				
				if (!valuePlot.getGraphWidget().getGridRect().contains(touchPoint.x, touchPoint.y)) {
					return false;
				}
				
				pagerPos = curvePager.getCurrentItem();
				
				// The series is rebuilt from the visible page's curve, because valueSeries may
				// still hold points from another page.
				curvePoints = currentModel.getCurve(type, pagerPos);
				updateValueSeries(curvePoints);
				
				touchX = valuePlot.getXVal(touchPoint);
		    	touchY = valuePlot.getYVal(touchPoint);
		    	
		    	Number valueX, valueY;
		    	// The first vertex within TOUCH_SIZE on both axes is taken.
		    	for (int i=0; i<valueSeries.size();i++) {
		    		valueX = valueSeries.getX(i);
		    		valueY = valueSeries.getY(i);
		    		if (valueX != null && valueY != null) {
					    if (  Math.abs(touchX.floatValue() - valueX.floatValue())  < TOUCH_SIZE &&
						      Math.abs(touchY.floatValue() - valueY.floatValue())  < TOUCH_SIZE) {
					    	selectedPoint = i;
					    	pointSelected = true;
					    	// This page's value boxes are found through the plot's grandparent and
					    	// kept for ACTION_MOVE.
					    	pageRoot = (ViewGroup) valuePlot.getParent().getParent();
					    	valueRoot = (ViewGroup) pageRoot.findViewById(R.id.values_root);
					    	return true;
					    } else {
					    	pointSelected = false;
					    }
		    		}
		    	}
		    	break;
			case MotionEvent.ACTION_UP:			
				// The cached array is stored only when a drag was active; the redraw without an
				// index drops the highlight.
				if (pointSelected) {
					pagerPos = curvePager.getCurrentItem();
					currentModel.setCurve(type, pagerPos, curvePoints);
					updatePlot(valuePlot,curvePoints,null);
				} 

				pointSelected = false;
				break;
			case MotionEvent.ACTION_MOVE:	
			
				pagerPos = curvePager.getCurrentItem();
				
				// Moves with no selected point, or outside the grid, are declined and the point
				// keeps its last value.
				if (!pointSelected) {
					return false;
				}
				
				touchPoint = new PointF(event.getX(), event.getY());
				
				if (!valuePlot.getGraphWidget().getGridRect().contains(touchPoint.x, touchPoint.y)) {
					return false;
				}
				
				touchY = valuePlot.getYVal(touchPoint);
				
				// intValue truncates toward zero: a touch at y = 112.7 gives 112, clamped to 100;
				// on the hold curve -41.2 gives -41, clamped to -30.
				int yVal = touchY.intValue();
				
				if (pagerPos == 0 && type == CurveType.THR && currentModel.getCurveName(type,pagerPos).equals("Hold")) {
					if (yVal < -30) {
						yVal = -30;
					} else if (yVal > 100) {
						yVal = 100;
					}
				} else {
					if (yVal < 0) {
						yVal = 0;
					} else if (yVal > 100) {
						yVal = 100;
					}
				}
				
				ExtendedEditText valueEdit;
				
				if (pagerPos == 0 && type == CurveType.THR && currentModel.getCurveName(type,pagerPos).equals("Hold")) {
					
					// On the hold curve, every point and box takes the dragged value, whichever
					// vertex was grabbed, so the curve stays flat.
					for (int i=0;i<curvePoints.length;i++) {
						curvePoints[i] = yVal;
						valueEdit = (ExtendedEditText) valueRoot.getChildAt(i);
						valueEdit.setText(Integer.toString(yVal));
					}
					
				} else {
					curvePoints[selectedPoint] = yVal;
					valueEdit = (ExtendedEditText) valueRoot.getChildAt(selectedPoint);
					valueEdit.setText(Integer.toString(yVal));
				}

				// Redraws with the dragged vertex highlighted; the model is only written on
				// ACTION_UP.
				updatePlot(valuePlot,curvePoints,selectedPoint);
				break;
		}
		return true;
	}
	
	/**
	 * On focus loss the typed value is clamped to 0..100, or to -30..100 on the hold curve as when
	 * dragged. It is saved and plotted only if it changed.
	 */
	private OnFocusChangeListener editListener = new OnFocusChangeListener() {		
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			
			ExtendedEditText editText = (ExtendedEditText) view;
			
			if (!hasFocus) {		
				
				String valueString = editText.getSafeString();
				int value = initialValue;
				
				// An empty box keeps the value it had when focus was gained.
				if (!valueString.isEmpty()) {
					value = ExtendedEditText.parseSafeInt(valueString);
				}
				
				int pagerPos = curvePager.getCurrentItem();		
				// The hold curve is detected the same way as in the touch handler: the first THR
				// page named "Hold".
				boolean hold = pagerPos == 0 && type == CurveType.THR && currentModel.getCurveName(type,pagerPos).equals("Hold");
				
				if (value < (hold ? -30 : 0)) {
					value = hold ? -30 : 0;
				} else if (value > 100) {
					value = 100;
				}
				
				editText.setText(Integer.toString(value));
				
				if (value != initialValue) {
					ViewGroup editRoot = (ViewGroup) view.getParent();					
					// The box's index among its siblings is the point index.
					int position = editRoot.indexOfChild(editText);				
					int[] points = currentModel.getCurve(type, pagerPos);
					points[position] = value;
					// A value typed into any box of the hold curve moves every point, which keeps it flat.
					if (hold) {
						for (int i=0;i<points.length;i++) {
							points[i] = value;
							((ExtendedEditText) editRoot.getChildAt(i)).setText(Integer.toString(value));
						}
					}
					currentModel.setCurve(type, pagerPos, points);
					
					// The plot is reached through the parent of the boxes' container on the same
					// page.
					XYPlot valuePlot = (XYPlot) ((ViewGroup) editRoot.getParent()).findViewById(R.id.valuePlot);
					
					updatePlot(valuePlot,points,null);
				}
				
				// The keyboard stays open when the user left the box with Next, so typing can
				// continue in the following box.
				if(editText.lastAction != EditorInfo.IME_ACTION_NEXT) {
					Utils.hideSoftKeyboard((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE),rootView);
				}
			} else {						
				// Focus gain records the box's text as the baseline and resets lastAction so that
				// a later Next can be detected.
				initialValue = Integer.parseInt(editText.getString());
				editText.lastAction = EditorInfo.IME_ACTION_UNSPECIFIED;
			}
		}
	};
	
	/**
	 * Set on ACTION_DOWN for the page being dragged and read by ACTION_MOVE to update its boxes.
	 */
	private ViewGroup pageRoot;
	private ViewGroup valueRoot;
	
	
	
}
