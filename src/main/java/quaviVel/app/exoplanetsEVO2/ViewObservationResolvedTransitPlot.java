/*
 * Draws a scrolling brightness-versus-time curve over a short window (mTimeRange 0.005), in which
 * a body passing in front of body 0 dims it gradually. The view fixes its axis settings in its
 * constructors, starts an inner thread in surfaceCreated and ends it in surfaceDestroyed. Each
 * threadAction call appends one brightness sample at mSystemTime to the shared mXValues/mYValues
 * lists, drops points older than the window, sets the x limits and calls drawPlot. The y limits
 * and tick labels are set once, on the first call, from the body radii.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import android.icu.text.DecimalFormat;

public class ViewObservationResolvedTransitPlot extends ViewObservationPlot {
  
   /**
    * ICU significant-digit pattern with one to five significant digits, so a tick at 99.0 prints
    * as "99" and one at 99.75 as "99.75".
    */
   private static final DecimalFormat Y_TICK_LABEL_FORMAT = 
         new DecimalFormat("@####");   
   
   private ThreadObservationResolvedTransitPlot mThread;
   
   public ViewObservationResolvedTransitPlot(Context context, AttributeSet attrs) {
      super(context, attrs);
      viewObservationResolvedTransitPlotSetup();
   }
   
   public ViewObservationResolvedTransitPlot(final Context pContext) {
      super(pContext);
      viewObservationResolvedTransitPlotSetup();
   }  
         
   private void viewObservationResolvedTransitPlotSetup() {
      // set the initial x range for the plot in years
      mTimeRange = 0.005f;
      mMinTimeStep = 0.001f;
      mXAxisIsTime = true;
      mNumberPoints = 300;
      mXAxisLabel = "";
      mYAxisLabel = "Brightness";
   }
   
   @Override
   public void surfaceCreated(final SurfaceHolder pSurfaceHolder) {
      Log.d(getClass().getName(), "surfaceCreated");
      super.surfaceCreated(pSurfaceHolder);
      // Both canvas fractions are computed from mCanvasWidth and the label offsets after
      // super.surfaceCreated has run and before the plotting thread starts.
      mCanvasFractions[0] = mYAxisLabelOffset/mCanvasWidth*1.5f; 
      mCanvasFractions[3] = 1.0f - mXTickLabelOffset/mCanvasWidth*4f; 
         
      // create a thread to plot the transit
      mThread = new ThreadObservationResolvedTransitPlot();
      mThread.start();
   }
   
   @Override
   public void surfaceDestroyed(SurfaceHolder pSurfaceHolder) {
      Log.d(getClass().getName(), "surfaceDestroyed");
      // Relies on surfaceCreated having run first, since mThread is only created there.
      mThread.end();
   }   
   
   private class ThreadObservationResolvedTransitPlot extends ThreadObservationPlot {
      
      /**
       * Radii are cached on the first threadAction call; index 0 belongs to body 0, whose radius
       * is also kept in R.
       */
      private float[] mRadii;
      private float R;
      private float mMaximumTransitDepth;
      private boolean mFirstRun = true;
      
      public ThreadObservationResolvedTransitPlot() {
         super();
 
         // add -TimeRange -> 0 time points to the plot
         for (float tx = -mTimeRange; tx < 0.0f; tx += mTimeRange / 100.0f) {
            mXValues.add(tx);
            mYValues.add(1.0f);
         }
      }
      
      @Override
      protected void threadAction() {

         // One-time setup on the first frame, once mBodies is filled; body 0's radius is the
         // reference for every depth.
         if (mFirstRun) {
            mFirstRun = false;
            
            mMaximumTransitDepth = 0.0f;
            for (int i = 1; i < mBodies.size(); i++) {
               mMaximumTransitDepth = Math.max(mMaximumTransitDepth, mBodies.get(i).getRadius());
            }
            // Largest radius among bodies 1 and up, divided by body 0's radius; squaring it next
            // gives the deepest full-overlap dip as a fraction of body 0's disk, e.g. a ratio of
            // 0.1 gives 0.01.
            mMaximumTransitDepth /= mBodies.get(0).getRadius();
            mMaximumTransitDepth *= mMaximumTransitDepth;  // square it 
            
            // e.g. if max planet diameter was 0.3*diameter of star, then mMaxTransitDepth=0.09
            
            mDataLimits[2] = 1.0f + 0.25f*mMaximumTransitDepth;
            mDataLimits[3] = 1.0f - 2.0f*mMaximumTransitDepth;
            
            // Ticks at full brightness, at one maximum depth and at twice it; for depth 0.01 they
            // read 100%, 99% and 98% inside a y range of 1.0025 down to 0.98.
            mYTickDataLocations.put(1.0f, "100%");
            mYTickDataLocations.put(1.0f - mMaximumTransitDepth, 
                  Y_TICK_LABEL_FORMAT.format(100f * (1.0f - mMaximumTransitDepth)) + "%");
            mYTickDataLocations.put(1.0f - 2.0f*mMaximumTransitDepth, 
                  Y_TICK_LABEL_FORMAT.format(100f * (1.0f - 2.0f*mMaximumTransitDepth)) + "%");
         
            mRadii = new float [mBodies.size()];
            for (int i = 0; i < mBodies.size(); i++) {
               mRadii[i] = mBodies.get(i).getRadius();
            }
            R = mRadii[0];

         }
         
         mCurrentTime = mSystemTime;
                  
         double planetStarOverlap = 0.0;
         for (int i = 1; i < mBodies.size(); i++) {
            float r = mRadii[i];        
            float[] cross = 
                  VecUtils.cross3D(VecUtils.subtract(mBodies.get(i).getPosition(),
                        mBodies.get(0).getPosition()),mViewVector);
            double dist = VecUtils.magnitude(cross);
            
            // A body counts only when the [1] component of its position is less than body 0's;
            // otherwise it adds nothing, whatever dist is.
            boolean inFront = 
                  (mBodies.get(i).getPosition()[1]<
                  mBodies.get(0).getPosition()[1]);
            // The factor rises from 0 at dist = R toward the full disk r²π as dist shrinks: at
            // dist = R − R/15 it is 1 − 1/4 = 0.75, and at dist = 0 it is 1 − 1/256.
            if (dist < R && inFront) {
              planetStarOverlap += r*r * Math.PI * (1.0 - 1.0/((1.0+15.0*(R-dist)/R)*(1.0+15.0*(R-dist)/R)));
            }
         }
                  
         mXValues.add(mSystemTime);

         // Brightness is 1 minus the covered fraction of body 0's disk; r = 0.1R at dist 0 gives
         // about 0.990.
         mYValues.add((float) (1.0 * (1.0 - planetStarOverlap / (Math.PI * R*R))));

         // X and y are removed together, so the two lists stay paired index by index.
         while (mXValues.get(0) < (mCurrentTime - mTimeRange)) {
            mXValues.remove(0);
            mYValues.remove(0);
         }
         
         // A padding point exactly at the window start copies the first remaining brightness so
         // the line reaches the left edge; once time has moved on, it lies before the next window
         // start and is trimmed on the next frame.
         mXValues.add(0, mCurrentTime - mTimeRange);
         mYValues.add(0, mYValues.get(0));
         
         mDataLimits[0] = mCurrentTime - mTimeRange;
         mDataLimits[1] = mCurrentTime;

         drawPlot();
         
      }   
   }
      
}
