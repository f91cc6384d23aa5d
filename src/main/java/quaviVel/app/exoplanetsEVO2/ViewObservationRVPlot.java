/*
 * Radial-velocity plot with velocity across the X axis and time running down the Y axis over a
 * sliding window of mTimeRange. The setup method overrides the base defaults after the base
 * constructor, and surfaceCreated resizes two plot margins before starting the drawing thread,
 * whose constructor reads them. On each pass with enough elapsed time, the thread appends a
 * sample, prunes samples older than the window, resets the X ticks when the peak velocity changes,
 * and redraws.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import android.icu.text.DecimalFormat;

public class ViewObservationRVPlot extends ViewObservationPlot {
	
	private static String infoFileName = "ViewObservationRVPlotInfo.html"; // TODO Using app internal file.
	
	private static final DecimalFormat ONE_TO_TWO_SIG_FIG = new DecimalFormat("@#");
	private ThreadObservationRVPlot mThread;
	
	public ViewObservationRVPlot(Context context) {
		super(context);
		viewObservationRVPlotSetup();
	}
	
	public ViewObservationRVPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewObservationRVPlotSetup();
	}

	private void viewObservationRVPlotSetup() {
		mTimeRange = 1f; // yr
		mYAxisIsTime = true;
		mMinTimeStep = 0.01f; // yr
		mNumberXTicks = 5;
		mXAxisLabel = "Radial Velocity (m/s)";
		mYAxisLabel = "";
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.d(this.getClass().getName(),"surfaceCreated");
		super.surfaceCreated(surfaceHolder); // Sets up graphics.
		
		// This must run before the thread is constructed, since the thread fixes its pixel box
		// from these fractions; a width of 1200 gives a left margin of 60/1200*2 = 0.1.
		mCanvasFractions[0] = mYTickLabelOffset/mCanvasWidth*2.0f;
		mCanvasFractions[3] = 1.0f-mXAxisLabelOffset/mCanvasWidth*4.0f;
		
		mThread = new ThreadObservationRVPlot();
		mThread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(this.getClass().getName(),"surfaceDestroyed");
		mThread.end();
	}
	
	public String getInfoFile() {
		return infoFileName;
	}
	
	// ============================================= ThreadObservationPlot class ============================================= //
	
	private class ThreadObservationRVPlot extends ThreadObservationPlot {
		
		private float mCurrentStarMaxRV = 0.0f; // TODO Implement changing sizes of RV plot.

		public ThreadObservationRVPlot() {
			super();
			Log.d(this.getClass().getName(),"Constructor");
			
			// Prepopulate graph with straight line (RV = 0, time = -mTimeRange to 0)...
			for (float time=-mTimeRange; time<0.0f; time += mMinTimeStep) {
				mXValues.add(0.0f); // RV = 0
				mYValues.add(time);
			}
		}
		
		@Override
		protected void threadAction() {
			// Samples only when system time has advanced more than mMinTimeStep past the last
			// sample, which limits both the list size and the redraw rate.
			if (mSystemTime>mCurrentTime+mMinTimeStep) {		
				mCurrentTime = mSystemTime;
				mXValues.add(VecUtils.dot(mBodies.get(0).getVelocity(),mViewVector));
				mYValues.add(mSystemTime);
				
				// Remove old values...
				// TODO Prune based on screen size. Update regularly when on atypical frame.
				while (mYValues.get(0) < mCurrentTime-mTimeRange) {
					mXValues.remove(0); // RV
					mYValues.remove(0); // time
				}
				
				// X ticks are rebuilt only when the peak velocity changes, spaced evenly from -max
				// to +max: with 5 ticks and max 2 they are -2, -1, 0, 1 and 2, each label being
				// the scaled value shown to one or two significant figures.
				if (Math.abs(mCurrentStarMaxRV-mStarMaxRV) > 1e-7) {
					mCurrentStarMaxRV = mStarMaxRV;
					mDataLimits[0] = -mStarMaxRV; // NOT mCurrentStarMaxRV.
					mDataLimits[1] = mStarMaxRV;
					
					mXTickDataLocations.clear();
					for (int i=0; i<mNumberXTicks; i++) {
						float value = mDataLimits[0]+i*2*mDataLimits[1]/(mNumberXTicks-1);
					    mXTickDataLocations.put(value,ONE_TO_TWO_SIG_FIG.format(4740.47f*value));
					}
				}
				
				// The latest time is stored in the top slot, so the newest sample is drawn at the
				// top edge and older ones move down.
				mDataLimits[2] = mCurrentTime; // time (latest)
				mDataLimits[3] = mCurrentTime-mTimeRange; // time (earliest)
				
				drawPlot();
			}
		}
	}
	
}
