/*
 * Draws a line graph with a boxed frame, ticks and axis labels onto a SurfaceView from a drawing
 * thread. surfaceCreated sizes the text, ticks, stroke and plot margins from the view width and
 * builds the shared Paint. The inner ThreadObservationPlot must be built after that, because its
 * constructor fixes the plot box in pixels from those values. A subclass thread fills mXValues,
 * mYValues, mDataLimits and the tick maps, then calls drawPlot, which maps data to canvas
 * coordinates and paints everything inside a lockCanvas/unlockCanvasAndPost pair; a time axis gets
 * its ticks from timeTickDataLocations instead.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ViewObservationPlot extends SurfaceView 
	implements SurfaceHolder.Callback {
	
	// TODO Constant fraction of canvas width that you leave for white space around line graph?
	
	public static final int START = 0;
	public static final int END = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;

	/**
	 * Time units in the same scale as mTimeRange, which the field comments give in years;
	 * formatTimeString picks its label style by matching a step against these.
	 */
	public static final float HOUR = 0.000114f;
	public static final float DAY = 0.002738f;
	public static final float MONTH = 0.083333f;
	public static final float YEAR = 1.0f;
	
	protected static final List<String> MONTHS = Arrays.asList("Jan","Feb","Mar","Apr","May","Jun",
															   "Jul","Aug","Sep","Oct","Nov","Dec");
	
	protected static final List<String> DAYS = Arrays.asList("Mon","Tue","Wed","Thu","Fri","Sat","Sun");
	
	private Context mContext;
	
	protected Paint mLinePaint;
	/**
	 * Plot box edges as fractions of the canvas: left and right of the width, then top and bottom
	 * of the height; surfaceCreated replaces the defaults.
	 */
	protected float[] mCanvasFractions = {0.2f,0.95f,0.05f,0.8f};
	protected int mCanvasHeight;
	protected int mCanvasWidth;
	protected float mTimeRange = 1f; // yr
	protected float mMinTimeStep = 0.001f; // yr
	protected float mYTickStep = 0.25f; // TODO Should be changed in the derived classes to e.g. TAU/2.
	protected int mNumberPoints = 100; // TODO Ideally the number of data points in the orbital curve bitmaps.
	protected float mTickLength = 10.0f;
	protected int mNumberXTicks = 4;
	protected int mNumberYTicks = 3;
	protected float mXTickStep = 0.25f; // yr // TODO Should be changed in the derived classes to e.g. TAU/2.
	protected int mTextSize = 12;
	protected float mStrokeWidth = 2;
	protected float mXTickLabelOffset = 15.0f;
	protected float mYTickLabelOffset = 20.0f;
	protected float mXAxisLabelOffset = 30.0f;
	protected float mYAxisLabelOffset = 50.0f;
	
	protected boolean mXAxisIsTime = false;
	protected boolean mYAxisIsTime = false;
	protected String mXAxisLabel = "X label";
	protected String mYAxisLabel = "Y label";
	
	private String mHelp = "";
	
	private SurfaceHolder mSurfaceHolder;
	
	public ViewObservationPlot(Context context) {
		super(context);
		createViewObservationPlot(context);
	}
	
	public ViewObservationPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViewObservationPlot(context);
		
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ButtonHelp,0,0);
        try{mHelp = ta.getString(R.styleable.ButtonHelp_help);}
        finally {ta.recycle();}
	}
	
	/**
	 * Linear map from the data interval onto the canvas span; for example value 0.5 with limits
	 * 0..1, fractions 0.2..0.95 and size 1000 gives 0.5*0.75*1000+200 = 575. Passing the limits in
	 * reverse order flips the axis, which is how the time axis puts its latest value at the top.
	 */
	private static float dataValueToCanvas(float value, float limitStart, float limitEnd, 
										   float canvasStart, float canvasEnd, int canvasSize) {
		return (value-limitStart)/(limitEnd-limitStart)*(canvasEnd-canvasStart)*canvasSize
							+ canvasSize*canvasStart;
	}
	
	private static float[] dataPointToCanvas(float x, float y, float[] dataLimits, 
			   								 float[] canvasFractions, int canvasWidth, int canvasHeight) {
		return new float[] {dataValueToCanvas(x,dataLimits[0],dataLimits[1],canvasFractions[0],
				 									canvasFractions[1],canvasWidth),
							dataValueToCanvas(y,dataLimits[2],dataLimits[3],canvasFractions[2],
							 		      		canvasFractions[3],canvasHeight)};
	}
	
	/**
	 * Builds the pairs of endpoints that Canvas.drawLines needs: n points give n-1 segments of
	 * four floats each. It needs at least one point, and yValues must be at least as long as
	 * xValues.
	 */
	private static float[] dataLineToCanvas(List<Float> xValues, List<Float> yValues, float[] dataLimits, 
			   								float[] canvasFractions, int canvasWidth, int canvasHeight) {		// n data points.
		float[] canvasPositions = new float[4*xValues.size()-4]; 	// start and end points concatenated.
		for (int i=0; i<xValues.size()-1; i++) {
			float[] startPoint = dataPointToCanvas(xValues.get(i),yValues.get(i),dataLimits,
											   	   canvasFractions,canvasWidth,canvasHeight);
			canvasPositions[4*i] = startPoint[0];
			canvasPositions[4*i+1] = startPoint[1];
			float[] endPoint = dataPointToCanvas(xValues.get(i+1),yValues.get(i+1),dataLimits,
												 canvasFractions,canvasWidth,canvasHeight);
			canvasPositions[4*i+2] = endPoint[0];
			canvasPositions[4*i+3] = endPoint[1];
		}
		return canvasPositions;
	}
	
	/**
	 * Hour, day and month steps give a label cycling through 24, 7 or 12 values. Adding one full
	 * cycle before the modulo keeps recent negative times in range: time -3*HOUR gives -3+24 = 21,
	 * so "21:00". Any other step gives a year, with the cast truncating toward zero, so -0.5
	 * yields 2014.
	 */
	private static String formatTimeString(float time, float step) {
		if (Math.abs(step-HOUR)<1e-5f)
			return ((int)((time/step+24.0f)%24.0f))+":00";
		if (Math.abs(step-DAY)<1e-5f)
			return DAYS.get((int)((time/step+7.0f)%7.0f));
		if (Math.abs(step-MONTH)<1e-5f)
			return MONTHS.get((int)((time/step+12.0f)%12.0f));
		return String.valueOf((int)time+2014);
	}
	
	/** Labelled tick locations for a time axis, stepping in hours, days, weeks, months or years
	 * depending on the length of the time range.
	 * 
	 * @param timeStart	Upper end of the time range.
	 * @param timeEnd Lower end of the time range. Must be less than timeStart.
	 * @return Map of tick locations to their labels.
	 */
	private static Map<Float,String> timeTickDataLocations(float timeStart, float timeEnd) {
		// The thresholds choose a step of one to ten units so that only a few ticks fit the range.
		// For a range of one year, the "< 1.4*YEAR" case gives month units and a step of three
		// months. With timeStart 1.3 and timeEnd 0.3 the loop starts at 1.3-0.05 = 1.25, and the
		// ticks 1.25, 1.0, 0.75 and 0.5 are labelled by month from 15, 12, 9 and 6 months, so 1.25
		// gives "Apr". Labels use unit, not step, so each one names a single hour, day, month or
		// year.
		float pastTimeRange = timeStart-timeEnd;
		float step;
		float unit;
		if (pastTimeRange < 4.0f*HOUR) {
			unit = HOUR;
			step = unit;
		} else if (pastTimeRange < 12.0f*HOUR) {
			unit = HOUR;
			step = 3.0f*unit;
		} else if (pastTimeRange < DAY) {
			unit = HOUR;
			step = 6.0f*unit;
		} else if (pastTimeRange < 2.0f*DAY) {
			unit = HOUR;
			step = 12.0f*unit;
		} else if (pastTimeRange < 4.0f*DAY) {
			unit = DAY;
			step = unit;
		} else if (pastTimeRange < 28.0f*DAY) {
			unit = DAY;
			step = 3.0f*unit;
		} else if (pastTimeRange < MONTH) {
			unit = DAY;
			step = 7.0f*unit;
		} else if (pastTimeRange < 4.0f*MONTH) {
			unit = MONTH;
			step = unit;
		} else if (pastTimeRange < 1.4*YEAR) {
			unit = MONTH;
			step = 3.0f*unit;
		} else if (pastTimeRange < 6.0f*YEAR) {
			unit = YEAR;
			step = unit;
		} else if (pastTimeRange < 14.0f*YEAR) {
			unit = YEAR;
			step = 3.0f*unit;
		} else {
			unit = YEAR;
			step = 10.0f*unit;
		}
			
		Map<Float,String> dataTicks = new HashMap<Float,String>();
		for (float value=timeStart-timeStart%step; value>timeEnd; value-=step)
			dataTicks.put(value,formatTimeString(value,unit));
		return dataTicks;
	}
	
	private void createViewObservationPlot(Context context) {
		// Registers this view as its own SurfaceHolder callback, so the surface methods below
		// drive setup.
		Log.d(this.getClass().getName(),"constructing");
		
		mContext = context;
		
		// Add a callback listener.
		getHolder().addCallback(this);

		setFocusable(true);
	}
	
	public String getHelp() {
		return mHelp;
	}
	
	// -------------------------------------------- SurfaceHolder.Callback methods ----------------------------------------------- //
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.d(this.getClass().getName(),"surfaceCreated");
		mSurfaceHolder = surfaceHolder;
		mCanvasHeight = getHeight();
		mCanvasWidth = getWidth();
		// Every size scales with the width through integer division: a width of 1200 gives text
		// 30, offsets 30, 60, 60 and 150, tick length 24 and stroke 4. The left margin becomes
		// 150/1200*3 = 0.375 and the bottom edge 1-60/1200*4 = 0.8.
		mTextSize = mCanvasWidth/40;
		mXTickLabelOffset = mTextSize;
		mYTickLabelOffset = mTextSize*2.0f;
		mXAxisLabelOffset = mTextSize*2.0f;
		mYAxisLabelOffset = mTextSize*5.0f;
		mTickLength = Math.max(7,mCanvasWidth/ 50);
		mStrokeWidth = Math.max(1,mCanvasWidth/300);
		mCanvasFractions = new float[] {mYAxisLabelOffset/mCanvasWidth*3.0f,0.95f,0.05f,
									    1.0f-mXAxisLabelOffset/mCanvasWidth*4.0f};
		
		// TODO Where to put methods that don't need canvas dimensions?
		
		// This will paint white lines on a black background.
		// TODO This should be done with styles (default black background).
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setStrokeWidth(mStrokeWidth);
        mLinePaint.setTextSize(mTextSize);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(this.getClass().getName(),"surfaceDestroyed");
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.d(this.getClass().getName(),"surfaceChanged");
	}
	
	// ===================================================== ThreadView class =================================================== //
	
	public class ThreadObservationPlot extends ThreadView {
		
		/**
		 * Data limits are x-min, x-max, then y for the top and y for the bottom, matching the
		 * order in which drawPlot passes them to dataValueToCanvas.
		 */
		protected float mCurrentTime = 0.0f; // yr
		protected float[] mDataLimits = new float[4];
		private final float[] mCanvasLimits = new float[4]; // px, px, px, px.
		private final Path mYAxisLabelPath = new Path();
		/**
		 * Keys are new arrays each frame, so they hash by identity; drawPlot clears both maps
		 * before refilling them.
		 */
		private final Map<float[],String> mXTicks  = new HashMap<float[],String>();
		private final Map<float[],String> mYTicks  = new HashMap<float[],String>();
		public Map<Float,String> mXTickDataLocations  = new HashMap<Float,String>();
		public Map<Float,String> mYTickDataLocations  = new HashMap<Float,String>();
		protected float mNewestTickLocation = 0.0f;
		protected float mCurrentTickLocation = 0.0f;
		protected int mTickNumber = 0;
		protected float[] mDataLines = new float[198];
		protected List<Float> mXValues = new LinkedList<Float>();
		protected List<Float> mYValues = new LinkedList<Float>();
		private final float[] mAxisLines;
		private Canvas mCanvas;
		
		/**
		 * Reads the outer view's fractions and canvas size at construction, so the thread must be
		 * created after surfaceCreated has set them; later changes to those fields do not move the
		 * box.
		 */
		public ThreadObservationPlot() {
			super(mContext);
			Log.d(this.getClass().getName(),"Constructor");
			mCanvasLimits[0] = mCanvasFractions[0]*mCanvasWidth;
			mCanvasLimits[1] = mCanvasFractions[1]*mCanvasWidth;
			mCanvasLimits[2] = mCanvasFractions[2]*mCanvasHeight;
			mCanvasLimits[3] = mCanvasFractions[3]*mCanvasHeight;
			
			// The Y label path runs from the bottom of the left edge to its top, so drawTextOnPath
			// writes the label upward; it is then shifted left by mYAxisLabelOffset, away from the
			// axis.
			mYAxisLabelPath.moveTo(mCanvasLimits[0],mCanvasLimits[3]);
			mYAxisLabelPath.lineTo(mCanvasLimits[0],mCanvasLimits[2]);
			mYAxisLabelPath.offset(-mYAxisLabelOffset,0);
			
			// Four segments forming the frame: the left side, top, right side and bottom.
			mAxisLines = new float[] {mCanvasLimits[0],mCanvasLimits[3],
									  mCanvasLimits[0],mCanvasLimits[2],
									  mCanvasLimits[0],mCanvasLimits[2],
									  mCanvasLimits[1],mCanvasLimits[2],
									  mCanvasLimits[1],mCanvasLimits[2],
									  mCanvasLimits[1],mCanvasLimits[3],
									  mCanvasLimits[1],mCanvasLimits[3],
									  mCanvasLimits[0],mCanvasLimits[3]};
		}
		
		protected void drawPlot() {
			mXTicks.clear();
			mYTicks.clear();
			
			// Time axes regenerate their tick maps every frame, upper limit first as
			// timeTickDataLocations expects; other axes keep whatever the subclass put in the
			// public maps.
			if (mXAxisIsTime) mXTickDataLocations = timeTickDataLocations(mDataLimits[1],mDataLimits[0]);
			if (mYAxisIsTime) mYTickDataLocations = timeTickDataLocations(mDataLimits[2],mDataLimits[3]);
			
			// TODO Something better than remove.
			for (Iterator<Map.Entry<Float,String>> it = mXTickDataLocations.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Float, String> tick = it.next();
				Float value = tick.getKey();
				// Ticks outside the current limits are removed from the source map itself, not
				// only left out of this frame.
				if (value<mDataLimits[0] || value>mDataLimits[1]) {
					it.remove();
					continue;
				}
				float canvasLocation = dataValueToCanvas(value,mDataLimits[0],mDataLimits[1],
								   					   	 mCanvasFractions[0],mCanvasFractions[1],mCanvasWidth);
				// Each X tick is two short segments, one rising from the bottom edge and one
				// hanging from the top edge; updateCanvas puts its label below the first point.
				float[] tickLine = {canvasLocation,mCanvasLimits[3],
										  		   canvasLocation,mCanvasLimits[3]-mTickLength,
										  		   canvasLocation,mCanvasLimits[2],
										  		   canvasLocation,mCanvasLimits[2]+mTickLength};
				mXTicks.put(tickLine,tick.getValue());
			}
			
			for (Iterator<Map.Entry<Float,String>> it = mYTickDataLocations.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Float, String> tick = it.next();
				Float value = tick.getKey();
				// The Y limits hold the top value first, so the test is reversed compared with the
				// X axis.
				if (value<mDataLimits[3] || value>mDataLimits[2]) {
					it.remove();
					continue;
				}
				float canvasLocation = dataValueToCanvas(value,mDataLimits[2],mDataLimits[3],
													 	 mCanvasFractions[2],mCanvasFractions[3],mCanvasHeight);
				float[] tickLine = {mCanvasLimits[0],canvasLocation,
						  		    mCanvasLimits[0]+mTickLength,canvasLocation,
						  		    mCanvasLimits[1],canvasLocation,
						  			mCanvasLimits[1]-mTickLength,canvasLocation};
				mYTicks.put(tickLine,tick.getValue());
			}
			
			mDataLines = dataLineToCanvas(mXValues,mYValues,mDataLimits,mCanvasFractions,mCanvasWidth,mCanvasHeight);
			
			mCanvas = null;
			try {
				// lockCanvas can return null when the surface is not ready; updateCanvas then
				// throws a NullPointerException, which is swallowed so the frame is skipped, and
				// the canvas is posted only when a lock was obtained.
				mCanvas = mSurfaceHolder.lockCanvas(null);
				updateCanvas();
			} catch (NullPointerException e) {
			} finally {
				if (mCanvas != null) { 
					mSurfaceHolder.unlockCanvasAndPost(mCanvas); 
				}
			}
		}
		
		// TODO Easier way to generate tick labels from some default method that can be optionally overridden.
		// i.e. write an override in the MainActivity class then assign it to String -> String objects, or similar
		private void updateCanvas() {
			// Clears the whole surface to transparent before redrawing, so nothing from the
			// previous frame remains.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR); // TODO Is this quicker than clearRect()?
			
			mCanvas.drawLines(mAxisLines,mLinePaint);
			
			mCanvas.drawLines(mDataLines,mLinePaint);
			
			mCanvas.drawText(mXAxisLabel,(mCanvasLimits[0]+mCanvasLimits[1])/2.0f,
							 			 mCanvasLimits[3]+mXAxisLabelOffset,mLinePaint);
			mCanvas.drawTextOnPath(mYAxisLabel,mYAxisLabelPath,0,0,mLinePaint);
			
			for (Map.Entry<float[],String> tickLine : mXTicks.entrySet()) {
				float[] lines = tickLine.getKey();
				mCanvas.drawLines(lines,mLinePaint);
				mCanvas.drawText(tickLine.getValue(),lines[0],lines[1]+mXTickLabelOffset,mLinePaint);
			}
			
			for (Map.Entry<float[],String> tickLine : mYTicks.entrySet()) {
				float[] lines = tickLine.getKey();
				mCanvas.drawLines(lines,mLinePaint);
				mCanvas.drawText(tickLine.getValue(),lines[0]-mYTickLabelOffset,lines[1],mLinePaint);
			}
		}
	}
}
