/*
 * Shows one page of a pager as a list of small line plots for the current model's expo, dual rate,
 * differential or gain settings, with one plot per row. Each row stands for an (axis, flight mode)
 * pair. When displayByFlightmode is set, the page index is the flight mode and the row is the
 * axis; otherwise the page index is the axis and the rows are switch positions. The adapter reads
 * a row's numbers with getValues, turns them into interleaved x/y points with generateGraphSeries
 * and hands them to androidplot. A tap opens an edit dialog that has this fragment as its target,
 * and onDismiss re-renders every row so that values changed through setValues appear.
 */
package org.brinodex.programmer.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.HashMap;

import org.brinodex.programmer.models.DifferentialInterface;
import org.brinodex.programmer.models.ExpoDualRateInterface;
import org.brinodex.programmer.models.GainInterface;
import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmer.models.GraphableInterface.GraphableType;
import org.brinodex.programmertk.R;

public class GraphableSettingFragment extends Fragment implements OnDismissListener {
	/**
	 * Sample count on each side of the origin for a nonzero expo curve, so x steps by 100/32 =
	 * 3.125.
	 */
	private static final int MAX_GRAPH_POINTS = 32;
	/**
	 * Half-width in x units of the flat heading-hold step drawn around x = 0 on gain plots.
	 */
	private static final int HEADING_HOLD_PLOT_WIDTH = 4;
	/**
	 * Filled from AS3XManager.context in the static block, so that context must already be set
	 * when this class is first loaded.
	 */
	public static final HashMap<GraphableType,String> typeNameMap = new HashMap<GraphableType,String>();
	static {
		typeNameMap.put(GraphableType.EXPO, AS3XManager.context.getString(R.string.expo));
		typeNameMap.put(GraphableType.DUAL_RATE, AS3XManager.context.getString(R.string.dual_rate));
		typeNameMap.put(GraphableType.GAIN, AS3XManager.context.getString(R.string.gain));
		typeNameMap.put(GraphableType.DIFFERENTIAL, AS3XManager.context.getString(R.string.differential));
	}
	private boolean transpose = false;
	private int pagerPosition = 0;
	/**
	 * Axis bounds chosen per type in onCreateView and applied unchanged to every row's plot.
	 */
	private int yMax=0, yMin=0, xMax=0, xMin=0;
	private ListView graphList;
	private GraphListAdapter adapter;
	private GraphableType type;
	private GraphableInterface currentModel;
	/**
	 * Stays null when the type is not switchable, and is still passed to the position count and
	 * name lookups.
	 */
	private Object switchObject;

	/**
	 * Packs the arguments that onCreateView reads back; arguments survive fragment re-creation
	 * where constructor parameters would not.
	 */
	public static GraphableSettingFragment newInstance(final boolean displayByFlightmode, final int position, final GraphableType graphableType)
	{
		final GraphableSettingFragment fragment= new GraphableSettingFragment();
		final Bundle args = new Bundle();
		args.putBoolean("displayByFlightmode", displayByFlightmode);
		args.putInt("position", position);
		args.putSerializable("type", graphableType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) 
	{
		transpose = getArguments().getBoolean("displayByFlightmode");
		pagerPosition = getArguments().getInt("position");
		type= (GraphableType) getArguments().getSerializable("type");
		// getValues and setValues later cast this model to the interface for the current type, so
		// the model must implement that interface as well.
		currentModel = (GraphableInterface) ((AS3XManager)this.getActivity().getApplication()).modelCache.getCurrentModel();
		if (currentModel.isGraphableSwitchable(type)){
			switchObject = currentModel.getGraphableSwitch(type);
		}
		//Set min and max values for the graph:
		switch (type){
		case EXPO:
		case DUAL_RATE:
		case DIFFERENTIAL:
			xMax=100;
			xMin=-100;
			yMax=125;
			yMin=-125;
			break;
		case GAIN:
			yMax=100;
			yMin=0;
			xMax=100;
			xMin=-100;
			break;
		}
		final View view = inflater.inflate(R.layout.fragment_graphable_setting,
				container, false);
		graphList = (ListView) view.findViewById(R.id.graph_listview);
		adapter = new GraphListAdapter();
		graphList.setAdapter(adapter);
		graphList.setOnItemClickListener(itemClick);
		graphList.setOnItemLongClickListener(longClick);
		return view;
	}

	private OnItemClickListener itemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position,
				final long id) 
		{
			// The same row-to-(axis, flight mode) mapping appears in getView and the long-click
			// handler; all three must stay in step.
			final int axis, flightmode;
			if (transpose) {
				axis = position;
				flightmode = pagerPosition;
			} else {
				axis = pagerPosition;
				flightmode = position;
			}
			final DialogFragment dialogFragment = GraphableSettingDialogFragment.newInstance(axis, flightmode, type);
			// The target gives the dialog a path back to this fragment, whose onDismiss refreshes
			// the list.
			dialogFragment.setTargetFragment(GraphableSettingFragment.this, 0);
			dialogFragment.show(GraphableSettingFragment.this.getFragmentManager(), "Tag");
		}
	};

	private OnItemLongClickListener longClick = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view,
				final int position, final long id) 
		{	
			final int axis, flightmode;
			if (transpose) {
				axis = position;
				flightmode = pagerPosition;
			} else {
				axis = pagerPosition;
				flightmode = position;
			}
			final DialogFragment dialogFragment = GraphableContextDialogFragment.newInstance(axis, flightmode, type);
			dialogFragment.show(GraphableSettingFragment.this.getFragmentManager(), "Tag");
			// Returning true consumes the long press, so the ordinary click listener does not fire
			// as well.
			return true;
		}
	};


	private class GraphListAdapter extends BaseAdapter {

		public GraphListAdapter() {
		}

		@Override
		public int getCount() {
			int count;
			// In transposed mode rows are the axes of this type; otherwise they are the switch
			// positions.
			if (transpose){
				count = currentModel.getGraphableCount(type);
			}else{
				count = currentModel.getPositionsCount(switchObject);
			}
			return count;
		}

		@Override
		public Object getItem(final int position) {
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			LinearLayout rootView;
			// Plot styling runs only on a freshly inflated row. Recycled rows keep it, and because
			// one fragment shows one type the recycled layout always matches.
			if (convertView == null) {
				if (type == GraphableType.GAIN){
					rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.graphable_listview_gain_item, parent, false);
				}else if (type == GraphableType.DIFFERENTIAL){
					rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.graphable_listview_diff_item, parent, false);
				}else{
					rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.graphable_listview_item, parent, false);
				}

				XYPlot valuePlot = (XYPlot)rootView.findViewById(R.id.valuePlot);
				final XYGraphWidget graphWidget = valuePlot.getGraphWidget();
				// Grids subdivide on both axes with 11 steps and no labels, so each row shows only
				// the curve, the grid and thick black origin lines.
				valuePlot.setDomainStep(XYStepMode.SUBDIVIDE, 11);
				valuePlot.setRangeStep(XYStepMode.SUBDIVIDE, 11);
				graphWidget.setGridBackgroundPaint(null);
				graphWidget.setBackgroundPaint(null);
				valuePlot.setBackgroundPaint(null);
				graphWidget.setPadding(0, 0, 0, 0);
				graphWidget.setMargins(0, 0, 0, 0);
				graphWidget.setRangeLabelWidth(0);
				graphWidget.setDomainLabelWidth(0);
				valuePlot.setPlotMargins(0, 0, 0, 0);
				valuePlot.setPlotPadding(0, 0, 0, 0);
				valuePlot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));

				valuePlot.setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
				valuePlot.setDomainBoundaries(xMin, xMax, BoundaryMode.FIXED);
				// The legend is dropped so the graph widget, sized to FILL, takes the whole plot
				// area.
				valuePlot.getLayoutManager().remove(valuePlot.getLegendWidget());
				valuePlot.setUserRangeOrigin(0);
				valuePlot.setUserDomainOrigin(0);

				graphWidget.getDomainOriginLinePaint().setColor(Color.BLACK);
				graphWidget.getDomainOriginLinePaint().setStrokeWidth(4);
				graphWidget.getRangeOriginLinePaint().setColor(Color.BLACK);
				graphWidget.getRangeOriginLinePaint().setStrokeWidth(4);
				graphWidget.setDomainLabelPaint(null);
				graphWidget.setRangeLabelPaint(null);
			}else{
				rootView = (LinearLayout) convertView;
			}

			final TextView label = (TextView)rootView.findViewById(R.id.label);
			final int axis, flightmode;
			if (transpose){
				label.setText(currentModel.getGraphableName(position));
				axis = position;
				flightmode = pagerPosition;
			}else{
				label.setText(currentModel.getPositionName(position, switchObject));
				axis = pagerPosition;
				flightmode = position;
			}
			TextView valueText1 = (TextView)rootView.findViewById(R.id.value1);
			TextView valueText2;
			// Values are read from the model on every bind, so notifyDataSetChanged after an edit
			// shows the new numbers.
			final GraphableValues values = getValues(axis, flightmode, type, currentModel);

			if (type == GraphableType.GAIN){
				// The suffix view is shown only when the gain is not absolute; the heading gain
				// does the same with value2_suffix.
				if (!values.gainAbs){
					rootView.findViewById(R.id.value1_suffix).setVisibility(View.VISIBLE);
				}else{
					rootView.findViewById(R.id.value1_suffix).setVisibility(View.INVISIBLE);
				}
				valueText1.setText(Integer.toString(values.rateGain));
				if (!values.headingAbs){
					rootView.findViewById(R.id.value2_suffix).setVisibility(View.VISIBLE);
				}else{
					rootView.findViewById(R.id.value2_suffix).setVisibility(View.INVISIBLE);
				}
				valueText2 = (TextView)rootView.findViewById(R.id.value2);
				valueText2.setText(Integer.toString(values.headingGain));
				final TextView valueText3 = (TextView)rootView.findViewById(R.id.value3);
				valueText3.setText(Integer.toString(values.priority));
			}else if (type == GraphableType.DIFFERENTIAL){
				valueText1.setText(Integer.toString(values.differential));
			}else{
				valueText1.setText(Integer.toString(values.posValue));
				valueText2 = (TextView)rootView.findViewById(R.id.value2);
				valueText2.setText(Integer.toString(values.negValue));
			}

			//Draw the graph for this item:
			XYPlot valuePlot = (XYPlot)rootView.findViewById(R.id.valuePlot);
			// An expo curve is scaled by the dual rate of the same axis and flight mode, so EXPO
			// also fetches the DUAL_RATE values.
			GraphableValues dualRates = null;
			if (type == GraphableType.EXPO){
				dualRates = getValues(axis, flightmode, GraphableType.DUAL_RATE, currentModel);
			}
			// Clearing is needed because a recycled row still holds the previous row's series.
			valuePlot.clear();
			// Differential draws two lines: red for the inverted differential (plot = 1) first,
			// then the blue line for the stored value.
			if (type == GraphableType.DIFFERENTIAL){			
				final ArrayList<Number> backGraphPoints = generateGraphSeries(values, dualRates, type,1);
				final XYSeries backValueSeries = new SimpleXYSeries(
						backGraphPoints,
						SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, 
						null);	
				final LineAndPointFormatter backLineFormat = new LineAndPointFormatter(Color.rgb(255, 0, 0), null, null, null);
				valuePlot.addSeries(backValueSeries, backLineFormat);
			}
			final ArrayList<Number> graphPoints = generateGraphSeries(values, dualRates, type);		
			final XYSeries valueSeries = new SimpleXYSeries(
					graphPoints,
					SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, 
					null);	
			final LineAndPointFormatter lineFormat = new LineAndPointFormatter(Color.rgb(0, 0, 255), null, null, null);
			valuePlot.addSeries(valueSeries, lineFormat);
			valuePlot.redraw();
			return rootView;
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		adapter.notifyDataSetChanged();		
	}

	/**
	 * Fills only the fields used by thisType; the rest keep their zero/false defaults.
	 */
	public static GraphableValues getValues(final int axis, final int flightMode, final GraphableType thisType, final GraphableInterface currentModel)
	{
		final GraphableValues values = new GraphableValues(thisType);
		switch (thisType){
		case EXPO:
			values.posValue=((ExpoDualRateInterface)currentModel).getPositiveExpo(axis, flightMode);
			values.negValue=((ExpoDualRateInterface)currentModel).getNegativeExpo(axis, flightMode);
			break;
		case DUAL_RATE:
			values.posValue=((ExpoDualRateInterface)currentModel).getPositiveDualRate(axis, flightMode);
			values.negValue=((ExpoDualRateInterface)currentModel).getNegativeDualRate(axis, flightMode);
			break;
		case DIFFERENTIAL:
			values.differential=((DifferentialInterface)currentModel).getDifferential(axis, flightMode);
			break;
		case GAIN:
			values.rateGain=((GainInterface)currentModel).getGain(axis, flightMode);
			values.headingGain=((GainInterface)currentModel).getHeadingGain(axis, flightMode);
			values.priority=((GainInterface)currentModel).getPriority(axis, flightMode);
			values.gainAbs=((GainInterface)currentModel).isGainAbsolute(axis, flightMode);
			values.headingAbs=((GainInterface)currentModel).isHeadingGainAbsolute(axis, flightMode);
			break;
		}
		return values;
	}


	/**
	 * Writes only the fields for values.type, so a GraphableValues built by getValues for the same
	 * type round-trips.
	 */
	public static void setValues(final int axis, final int flightMode, final GraphableValues values, final GraphableInterface currentModel) 
	{

		switch (values.type){
		case EXPO:
			((ExpoDualRateInterface)currentModel).setPositiveExpo(axis, flightMode, values.posValue);
			((ExpoDualRateInterface)currentModel).setNegativeExpo(axis, flightMode, values.negValue);
			break;
		case DUAL_RATE:
			((ExpoDualRateInterface)currentModel).setPositiveDualRate(axis, flightMode, values.posValue);
			((ExpoDualRateInterface)currentModel).setNegativeDualRate(axis, flightMode, values.negValue);
			break;
		case DIFFERENTIAL:
			((DifferentialInterface)currentModel).setDifferential(axis, flightMode, values.differential);
			break;
		case GAIN:
			((GainInterface)currentModel).setGain(axis, flightMode, values.rateGain);
			((GainInterface)currentModel).setHeadingGain(axis, flightMode, values.headingGain);
			((GainInterface)currentModel).setPriority(axis, flightMode, values.priority);
			((GainInterface)currentModel).setGainAbsolute(axis, flightMode, values.gainAbs);
			((GainInterface)currentModel).setHeadingGainAbsolute(axis, flightMode, values.headingAbs);
			break;
		}

	}

	/**
	 * Generates pairs of points for drawing the graph of this graphable item
	 */
	public static ArrayList<Number> generateGraphSeries(final GraphableValues values, final GraphableValues dualRate, final GraphableType aType)
	{
		return generateGraphSeries(values, dualRate, aType, 0);
	}
	/**
	 * Returns a flat list x0, y0, x1, y1, … for SimpleXYSeries' interleaved format; plot = 1
	 * changes only the DIFFERENTIAL case.
	 */
	public static ArrayList<Number> generateGraphSeries(final GraphableValues values, final GraphableValues dualRate, final GraphableType aType, final int plot)
	{
		final ArrayList<Number> graphPoints = new ArrayList<Number>(); 
		switch (aType){
		case EXPO:

			final int posExpo = values.posValue;
			final int negExpo = values.negValue;
			// 100 means no scaling when no dual-rate values are given.
			int dualRatePos=100, dualRateNeg=100;
			if (dualRate !=null){
				dualRatePos = dualRate.posValue; //scale of 0-100
				dualRateNeg = dualRate.negValue; //scale of 0-100
			}

			//plot neg exponential:
			final float xScale = 100.0f/MAX_GRAPH_POINTS;
			float xVal;
			double yVal;
			// A zero expo is a straight line, so one end point is enough and cpFixedExpo, which
			// divides by the expo value, is never called with 0. For example, dualRateNeg 80 gives
			// the point (-100, -80).
			if (negExpo ==0){
				//prefill start of plot if expo is 0 so that the dual rate plots correctly
				graphPoints.add(-100);
				graphPoints.add(-100*dualRateNeg/100);
			}else{
				int x;
				// x runs from -32 to -1, so xVal runs from -100 to -3.125. The curve is mirrored
				// by passing -xVal and negating the result.
				for (x=-MAX_GRAPH_POINTS; x<0;x++){ 
					xVal=x*xScale; 
					graphPoints.add(xVal);
					//negative expo
					yVal = -1.0*cpFixedExpo(negExpo, (-1.0f*xVal))*dualRateNeg/100.0;
					graphPoints.add(yVal);
				}
			}
			//center point
			graphPoints.add(0);
			graphPoints.add(0);

			if (posExpo==0){
				//prefill end of plot if expo is 0 so that the dual rate plots correctly
				graphPoints.add(100);
				graphPoints.add(100*dualRatePos/100);	
			}else{
				int x;
				//plot pos exponential:
				for (x=1; x<=MAX_GRAPH_POINTS;x++){ 
					// The cast truncates, so x = 1 gives 3 rather than 3.125, and x = 32 gives
					// 100.
					xVal=(int)(x*xScale); 
					graphPoints.add(xVal);
					//positive expo
					yVal = 1.0*cpFixedExpo(posExpo, xVal)*dualRatePos/100.0;
					graphPoints.add(yVal);
				}
			} 
			break;
		case DUAL_RATE:
			// Three points from (-100, -neg) through the origin to (100, pos). For example, pos 75
			// and neg 50 give (-100, -50), (0, 0), (100, 75).
			final int posdRate = values.posValue;
			final int negdRate = values.negValue;
			//add end points:
			graphPoints.add(-100);
			graphPoints.add(-negdRate);
			//center point
			graphPoints.add(0);
			graphPoints.add(0);
			graphPoints.add(100);
			graphPoints.add(posdRate);
			break;
		case DIFFERENTIAL:
			int differential = values.differential;
			final int posDiffVal;
			final int negDiffVal;
			int posEnd=100;
			int negEnd=-100;
			// The second servo's line uses the negated differential.
			if (plot==1){
				//plot each servo separately, the other servo uses the inverted differential.
				differential = differential*-1;
			}
			// A positive differential shortens the positive end: 30 gives 100 - 30 = 70. A
			// negative one shortens the negative end: -30 gives -100 + 30 = -70. Both use integer
			// division.
			if (differential > 0){
				posDiffVal = posEnd-(posEnd*differential/100);
				negDiffVal = negEnd;
			}else if (differential < 0){
				posDiffVal = posEnd;
				negDiffVal = negEnd+(negEnd*differential/100);
			}else{
				posDiffVal = posEnd;
				negDiffVal = negEnd;
			}

			graphPoints.add(-100);
			graphPoints.add(negDiffVal);
			//center point
			graphPoints.add(0);
			graphPoints.add(0);
			graphPoints.add(100);
			graphPoints.add(posDiffVal);
			break;
		case GAIN:
			final int rateGain = values.rateGain;
			final int headingGain = values.headingGain;
			final int priority = values.priority;

			//add base parameters
			int priorityXVal, priorityYVal;
			// Below 100, the outer point sits at x = ±100 with rate gain reduced by priority
			// percent: rateGain 80 and priority 50 give y = 80 - 40 = 40. Above 100, the outer x
			// shrinks toward 0 with y = 0: priority 150 gives x = 50. That x is clamped to at
			// least 4 when a heading gain is present.
			if (priority < 100){
				priorityXVal=100;
				priorityYVal=rateGain-(priority*rateGain/100);
			}else if (priority > 100){
				priorityXVal=200-priority;
				priorityYVal=0;
				if (headingGain>0){
					if (priorityXVal < HEADING_HOLD_PLOT_WIDTH){
						priorityXVal=HEADING_HOLD_PLOT_WIDTH;
					}
				}
			}else{
				priorityXVal=100;
				priorityYVal=0;
			}
			//when heading hold priority is max, we need to ensure we show Y axis value...
			final float rateGainYVal; 
			// At full priority the rate-gain point would lie on the y axis, so the heading gain is
			// used as its height instead.
			if (priority == 200 && headingGain>0){
				rateGainYVal = headingGain;
			}else{
				rateGainYVal = rateGain;
			}
			// The first point is at -priorityXVal and the last at +priorityXVal, so the curve is
			// symmetric about x = 0.
			graphPoints.add(-priorityXVal);
			graphPoints.add(priorityYVal);
			if (headingGain <= 0){
				//if no heading hold, we just have 2 points here...
				graphPoints.add(0);
				graphPoints.add(rateGainYVal);
			}else{
				//need extra points for heading hold
				final float deltaX = 0-priorityXVal;
				final float deltaY = rateGainYVal-priorityYVal;
				final float slope = deltaY/deltaX; 
				final float horizVal = rateGainYVal-(-slope)*HEADING_HOLD_PLOT_WIDTH;
				// Vertical step up to headingGain at x = -4, flat across to x = 4, then back down
				// to the same height on the right.
				graphPoints.add(-HEADING_HOLD_PLOT_WIDTH);
				graphPoints.add(horizVal);
				graphPoints.add(-HEADING_HOLD_PLOT_WIDTH);
				graphPoints.add(headingGain);
				graphPoints.add(HEADING_HOLD_PLOT_WIDTH);
				graphPoints.add(headingGain);
				graphPoints.add(HEADING_HOLD_PLOT_WIDTH);
				graphPoints.add(horizVal);
			}

			//center point
			graphPoints.add(priorityXVal);
			graphPoints.add(priorityYVal);
			break;
		}
		return graphPoints;
	}
	
	
	//============================================================================
	//CPFIXED Expo implementation:
	//
	private static double cpFixedExpo(final int expoVal, final float input) //input must be in range -100 to 100
	{
		// With c = (100 + e) / 2, A2 = c - sqrt(c² - e·x) and the result is (A2 / e)(A2 - e +
		// 100). For e = 100, x = 100 this is 100; for x = 50 it is about 8.6. For e = -100, x =
		// 100 the result is also 100, so the end point stays fixed while e bends the middle. e
		// must be nonzero.
		final float expoConst = (100.0f+expoVal)/2.0f;
		final double A2 = expoConst - Math.sqrt(expoConst*expoConst - expoVal * input);
		return (A2/expoVal)*(A2 - expoVal + 100);
	}
	//====================================================================================

	public static class GraphableValues{
		/**
		 * Holder for one (axis, flight mode) row; only the fields for type are filled by getValues
		 * or read by setValues.
		 */
		int rateGain = 0, headingGain = 0;
		boolean gainAbs = false, headingAbs = false;
		int priority = 0, posValue = 0, negValue = 0;
		int differential = 0;
		GraphableType type; 

		GraphableValues(final GraphableType graphableType)
		{
			type = graphableType;
		}
	}


}
