/*
 * Plots body 0's brightness over long time spans and switches between two stored curves according
 * to the current simulation speed. Above 1.1/16 it shows the spike series, in which every frame
 * adds a flat triple of points and a body reaching mid-transit shows as a single full-depth dip
 * one sample wide. At lower speeds it shows the resolved series, one gradual-overlap sample per
 * frame. The view sets its axis settings in its constructors, starts the inner thread in
 * surfaceCreated and ends it in surfaceDestroyed. Each threadAction call extends both series,
 * trims each to its own age limit, then points mXValues/mYValues at the visible tail of the chosen
 * series and calls drawPlot.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import android.icu.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class ViewObservationTransitPlot extends ViewObservationPlot {
   
   /**
    * One to four significant digits, so 99.0 prints as "99" and 99.75 as "99.75".
    */
   private static final DecimalFormat Y_TICK_LABEL_FORMAT = 
         new DecimalFormat("@###");      
      
   private ThreadObservationTransitPlot mThread;
   
   /**
    * Speed threshold for picking the resolved series; also sets how far back that series is kept,
    * mTimeRange/16.
    */
   private float mResolvedSystemSpeed;
   
   public ViewObservationTransitPlot(Context context, AttributeSet attrs) {
      super(context, attrs);
      viewObservationTransitPlotSetup();
   }
   
   public ViewObservationTransitPlot(final Context pContext) {
      super(pContext);
      viewObservationTransitPlotSetup();
   }      
       	
   private void viewObservationTransitPlotSetup() {
      // set the initial x range for the plot in years
      mTimeRange = 1.0f;
      mResolvedSystemSpeed = 1.0f/16.0f;
      mMinTimeStep = 0.001f;
      mXAxisIsTime = true;
      mNumberPoints = 1000;
      mXAxisLabel = "";
      mYAxisLabel = "Brightness";
   }
      
   @Override
   public void surfaceCreated(final SurfaceHolder pSurfaceHolder) {
      Log.d(getClass().getName(), "surfaceCreated");
      super.surfaceCreated(pSurfaceHolder);
      mCanvasFractions[0] = mYAxisLabelOffset/mCanvasWidth*1.5f; 
      mCanvasFractions[3] = 1.0f - mXTickLabelOffset/mCanvasWidth*4f; 
         
      // create a thread to plot the transit
      mThread = new ThreadObservationTransitPlot();
      mThread.start();
   }
   
   @Override
   public void surfaceDestroyed(SurfaceHolder pSurfaceHolder) {
      Log.d(getClass().getName(), "surfaceDestroyed");
      mThread.end();
   }
   
   /**
    * Returns the fixed name of the help page, which is the same for every instance.
    */
   public String getInfoFile() {
      return infoFileName; 
   }   
   
   private static String infoFileName = "view_observation_transit_plot_info.html";
   
   private class ThreadObservationTransitPlot extends ThreadObservationPlot {
         
      /**
       * Spike series, kept for 16·mTimeRange: three points per frame, with 1.0 at 0.001 on either
       * side and the frame's dip value in the middle.
       */
      private final LinkedList<Float> mDeltaXValues = new LinkedList<Float>();
      private final LinkedList<Float> mDeltaYValues = new LinkedList<Float>(); 
      
      /**
       * Resolved series, one gradual-overlap sample per frame, kept for
       * mTimeRange·mResolvedSystemSpeed.
       */
      private final LinkedList<Float> mResolvedXValues = new LinkedList<Float>();
      private final LinkedList<Float> mResolvedYValues = new LinkedList<Float>(); 
      
      private float[] mRadii;
      private float R;
      /**
       * Last frame's cross[2] per body. It starts at 0, so the first frame's product is 0 and no
       * spike fires; slot 0 is unused because the loops start at body 1.
       */
      private ArrayList<Float> mPreviousCrossZComponent;
      private float mMaximumTransitDepth;
      private boolean mFirstRun = true;
      
      public ThreadObservationTransitPlot() {
         super();
 
         // 100 full-brightness points across the 16 yr spike window (at the 1.0 yr range), so the
         // first frame draws a flat line.
         for (float tx = -mTimeRange * 16.0f; tx < 0.0f; tx += mTimeRange * 16.0f / 100.0f) {
            mDeltaXValues.add(tx);
            mDeltaYValues.add(1.0f);
         } 
         
         // 10 full-brightness points across the 0.0625 yr resolved window.
         for (float tx = -mTimeRange * mResolvedSystemSpeed; tx < 0.0f;
               tx += mTimeRange * mResolvedSystemSpeed / 10.0f) {
            mResolvedXValues.add(tx);
            mResolvedYValues.add(1.0f);
         }
      }
         
    @Override
      protected void threadAction() {
         // One-time setup: depth is the largest radius ratio squared, e.g. a ratio of 0.2 gives
         // depth 0.04, a y range of 1.01 down to 0.92 and ticks at 100%, 96% and 92%.
         if (mFirstRun) {
            mFirstRun = false;
            mMaximumTransitDepth = 0.0f;
            for (int i = 1; i < mBodies.size(); i++) {
               mMaximumTransitDepth = Math.max(mMaximumTransitDepth, mBodies.get(i).getRadius());
            }
            mMaximumTransitDepth /= mBodies.get(0).getRadius();
            mMaximumTransitDepth *= mMaximumTransitDepth; 
            
            mDataLimits[2] = 1.0f + 0.25f*mMaximumTransitDepth;
            mDataLimits[3] = 1.0f - 2.0f*mMaximumTransitDepth;
            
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
            mPreviousCrossZComponent = new ArrayList<Float>(mBodies.size());
            for (Body s: mBodies) {
               mPreviousCrossZComponent.add(0f);
            }
         }
         mCurrentTime = mSystemTime;
         
         double planetStarOverlapDelta = 0.0;
         double planetStarOverlap = 0.0;
         for (int i = 1; i < mBodies.size(); i++) {
            float r = mRadii[i];        
            float[] cross = VecUtils.cross3D(VecUtils.subtract(
                  mBodies.get(i).getPosition(),mBodies.get(0).getPosition()),
                  mViewVector);
            double dist = VecUtils.magnitude(cross);
            boolean inFront = (mBodies.get(i).getPosition()[1]<
                  mBodies.get(0).getPosition()[1]);
            float zComponent = cross[2];
            // a sign change of the z component marks the moment of mid-transit
            if (mPreviousCrossZComponent.get(i)*zComponent<0.0f) {
               // A spike counts the body's whole disk r²π, but only when the body is in front and
               // |cross[0]| < R; e.g. r = 0.2R gives a dip to 0.96 at that one sample.
               if (inFront && Math.abs(cross[0]) < R) {
                  planetStarOverlapDelta += r*r * Math.PI;
               }
            }
            // Stored on every frame, including frames that spiked, so the next sign change is
            // measured from this value.
            mPreviousCrossZComponent.set(i,cross[2]);
            
            if (dist < R && inFront) {
               planetStarOverlap += r*r * Math.PI * (1.0 - 
                     1.0/((1.0+15.0*(R-dist)/R)*(1.0+15.0*(R-dist)/R)));
            }
         }
         
         // The flanking 1.0 points keep each frame's value from sloping into its neighbours, so a
         // spike stays a narrow notch.
         mDeltaXValues.addLast(mSystemTime - 0.001f);
         mDeltaYValues.addLast(1.0f);
         mDeltaXValues.addLast(mSystemTime);
         mDeltaYValues.addLast((float) (1.0 * (1.0 - planetStarOverlapDelta / (Math.PI * R*R))));
         mDeltaXValues.addLast(mSystemTime + 0.001f);
         mDeltaYValues.addLast(1.0f);
         
         mResolvedXValues.addLast(mSystemTime);
         mResolvedYValues.addLast((float) (1.0 * (1.0 - planetStarOverlap / (3.1416 * R*R))));
         
         // The spike series is kept 16 ranges back, which covers the shown window
         // mTimeRange·mSystemSpeed for speeds up to 16.
         while (mDeltaXValues.get(0) < (mCurrentTime - 16.0f*mTimeRange)) {
            mDeltaXValues.removeFirst();
            mDeltaYValues.removeFirst();
         }
                  
         while (mResolvedXValues.get(0) < (mCurrentTime - mTimeRange * mResolvedSystemSpeed)) {
            mResolvedXValues.removeFirst();
            mResolvedYValues.removeFirst();
         }
         
         // The shown window scales with speed: a 1 yr range at speed 4 shows the last 4 yr.
         mDataLimits[0] = mCurrentTime - mTimeRange * mSystemSpeed;
         mDataLimits[1] = mCurrentTime;
                  
         // Threshold 1.1/16 = 0.06875: at speed 1 the spike series is shown, and at speed 1/16 the
         // resolved one.
         if (mSystemSpeed > 1.1*mResolvedSystemSpeed) {
            int start = 0;
            while (start < mDeltaXValues.size() && !(mDeltaXValues.get(start) > mDataLimits[0])) start++;
            // The subList views are rebuilt each frame after the appends and trims, because a view
            // cannot be used once its backing list changes size.
            mXValues = mDeltaXValues.subList(start, mDeltaXValues.size());
            mYValues = mDeltaYValues.subList(start, mDeltaYValues.size());
         } else {
            int start = 0;
            while (start < mResolvedXValues.size() && 
                  !(mResolvedXValues.get(start) > mDataLimits[0])) start++;
            mXValues = mResolvedXValues.subList(start, mResolvedXValues.size());
            mYValues = mResolvedYValues.subList(start, mResolvedXValues.size());
         }
         
         drawPlot();
         
      }

   }
   
}
