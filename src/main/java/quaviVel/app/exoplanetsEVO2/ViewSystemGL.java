/*
 * Shows a simulated planetary system in an OpenGL ES 2.0 surface drawn by OrbitRenderer, and turns
 * touches into view and body edits. A pinch zooms the view width in AU, and a double tap swaps the
 * birds-eye and plane views. In plane view a drag tilts the eye. While paused in birds-eye view, a
 * tap selects a body, a drag edits its velocity, and lifting the finger reports that velocity to
 * the host Activity. A ThreadSystemGL started at construction copies bodies, pause and
 * slow-transit state from its ThreadView base, zooms in and out of transits, and requests every
 * redraw, since the view renders only on request.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import java.util.List;

public class ViewSystemGL extends GLSurfaceView {
	/**
	 * Drag scale per pixel once divided by the screen or view size in pixels; e.g. 75/1000 = 0.075
	 * per pixel on a 1000-pixel-wide view, before the mass and radius factors.
	 */
	private static final float SCREEN_BASE_FACTOR = 75f;
	
	//interfaces
	public interface velocityNotifierGL {
		void onReceiveVelocityGL(int num, float[] v);
	}
	public interface selectBodyListener {
		void onSelectBody(int bodyNum);
	}
	private velocityNotifierGL mVelocityNotifierGL = null;
	private selectBodyListener mSelectBodyListener;
	
	//app classes instances
	private OrbitRenderer mRenderer;
	
	//system info
	private List<Body> mSystemBodies;
	private boolean mSystemIsPaused;
	/**
	 * Pause state seen on the previous thread pass, so a switch from paused to running can be
	 * detected and the selection dropped.
	 */
	private boolean mSystemPreviouslyPaused;
	/**
	 * Velocity of the selected body being edited; drags change it in place, and the same array
	 * goes to the renderer and, on finger lift, to the Activity.
	 */
	private float[] mVelocity = {0f,0f,0f};
	private int mViewHeight;
	private int mViewWidth;
	private String mViewType = "birds-eye";
	private String mBodyRenderType = "translucent";
	private float mScreenXFactor;
	private float mScreenYFactor;
	/**
	 * Index into mSystemBodies of the selected body, or -1 when none is selected.
	 */
	private int mSelectedBodyNum;
	/**
	 * Mass and radius factors multiply every drag step on the selected body's velocity; starPlaced
	 * and onDown set them.
	 */
	private float mVelocityMassFactor = 1f;
	private float mMassFactorExponent = 0.33f;
	private float mVelocityRadiusFactor = 1f;
	private float mRadiusFactorExponent = 0.33f;
	private boolean mTransitsSlowed;
	/**
	 * Width in AU saved when the transit close-up starts, restored when it ends, and saved with
	 * the view parameters while it lasts.
	 */
	private float mViewWidthBeforeTransit;
	
	
	//gesture detectors
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	
	public ViewSystemGL(Context context) {
        super(context);
        createViewSystemGL(context);
   		}
   		public ViewSystemGL(Context context, AttributeSet attrs) {
   			super(context, attrs);
			createViewSystemGL(context);
   		}
   		private void createViewSystemGL(Context context) {
   			Log.d(this.getClass().getName(),"createViewSystemGL");
   			
   			// Create an OpenGL ES 2.0 context.
	        setEGLContextClientVersion(2);
	        // set colour format to 8-bit RGBA with a 24-bit depth buffer
	        setEGLConfigChooser(8,8,8,8,24,0);
	        
	        // determine screen size to adjust pixel resolution of rotations
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			// Display.getSize needs API 9, so older devices read width and height separately.
			if(Build.VERSION.SDK_INT<9) {
				size.set(display.getWidth(), display.getHeight());
			} else {
				display.getSize(size);
			}
			// Provisional factors from the whole screen; onSizeChanged replaces them with the
			// view's own size.
			mScreenXFactor = SCREEN_BASE_FACTOR/size.x;
			mScreenYFactor = SCREEN_BASE_FACTOR/size.y;
			
			// create the OrbitRenderer
	        mRenderer = new OrbitRenderer(context);
			setRenderer(mRenderer);
			
			// set the Activity's velocity and body selection listeners
			mVelocityNotifierGL = (velocityNotifierGL) context;
			mSelectBodyListener = (selectBodyListener) context;
			
			// Render the view only when there is a change in the drawing data
	        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			
			// create the pinch zooming 	
	        mScaleDetector = new ScaleGestureDetector(context, new SpanListener());

			// create the gesture detector
			mGestureDetector = new GestureDetector(context, new GestureListener());
			
			// Starts with no selection; mRenderer must already exist because deselectAll calls it.
			deselectAll();
			
			// add threads
			ThreadSystemGL stg = new ThreadSystemGL(context);
			stg.start();
   		}

   		
   		@Override
   		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
   			super.onSizeChanged(w, h, oldw, oldh);
   			mViewWidth = w;
   			mViewHeight = h;
			// Same scale as the constructor, but based on the view's size rather than the
			// screen's.
			mScreenXFactor = SCREEN_BASE_FACTOR/w;
			mScreenYFactor = SCREEN_BASE_FACTOR/h;
   		}
   		
   		
   		@Override
   		public boolean onTouchEvent(MotionEvent event) {
   			boolean handledMotionEvent = true;
   			
   			int iEventAction = MotionEventCompat.getActionMasked(event);
   			switch (iEventAction) {
    		case MotionEvent.ACTION_DOWN:
				// The scale detector sees every event first so it can track a pinch; the gesture
				// detector gets the event only when no pinch is underway, so a pinch neither
				// scrolls nor selects.
				mScaleDetector.onTouchEvent(event); // try latest first
    			if(!mScaleDetector.isInProgress()) {
    				mGestureDetector.onTouchEvent(event);
    			}
    			break;
    		case MotionEvent.ACTION_MOVE:    			
    			mScaleDetector.onTouchEvent(event); // try latest first
    			if(!mScaleDetector.isInProgress()) {
    				mGestureDetector.onTouchEvent(event);
      			} 
    			break;
    		case MotionEvent.ACTION_UP:
				mScaleDetector.onTouchEvent(event); // try latest first
    			if(!mScaleDetector.isInProgress()) {
    				// The edited velocity is reported only when the finger lifts outside a pinch
    				// and a body is selected. The number is read once, as the view's thread may
    				// deselect meanwhile.
    				int selectedBodyNum = mSelectedBodyNum;
    				if(selectedBodyNum>-1) { mVelocityNotifierGL.onReceiveVelocityGL(selectedBodyNum, mVelocity); }
    				mGestureDetector.onTouchEvent(event);
    			}
    			break; 		
    		// Cancelled or outside touches are consumed with no action; other actions, such as
    		// extra pointers, go to the base view.
    		case MotionEvent.ACTION_CANCEL: 
    		case MotionEvent.ACTION_OUTSIDE: 
    			break;
    		default:
    			handledMotionEvent = super.onTouchEvent(event);
   			}
   			
   			return handledMotionEvent;
   			
		   }
   		
       public void starPlaced(final Body star) {
       	Log.d(this.getClass().getName(),"starPlaced");
       	// Equal to (mass/20)^0.33 because both exponents are 0.33: a mass of 20 gives 1 and a mass
       	// of 160 gives about 1.99, so heavier stars make drags change velocity faster.
       	mVelocityMassFactor = (float) Math.pow(star.getMass(), mMassFactorExponent)/(float)Math.pow(20, 0.33);
       	// Zooms on a separate thread so the sleeps don't block the caller: it starts at four star
       	// radii, holds 300 ms, then widens 10% every 30 ms until the width reaches 3 AU; e.g.
       	// radius 0.005 starts at 0.02 AU and takes 53 steps, about 1.6 s.
       	Thread thread = new Thread(new Runnable() {
			public void run() {
				float viewWidth = star.getRadius()*4;
				try {
					mRenderer.setViewWidthInAU(viewWidth);
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Log.d(this.getClass().getName(),"star zoom out sleep interrupted");
				}
				while(viewWidth<3) {
					viewWidth=viewWidth*1.1f;
					mRenderer.setViewWidthInAU(viewWidth);
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						Log.d(this.getClass().getName(),"star zoom out sleep interrupted");
					}
				}
			}
       	});
       	thread.start();
       }
       
   	public float[] pointInOrbitPlane(int x, int y) {
   		// Converts pixels to fractions of the view; e.g. with left 0 and width 1000, x 250 gives
   		// 0.25.
   		float xFrac = (float)(x-getLeft())/getWidth();
   		float yFrac = (float)(y-getTop())/getHeight();
   		return mRenderer.pointInOrbitPlane(xFrac, yFrac);
   }
       
   	public void deselectAll() {	
   		Log.d(this.getClass().getName(),"deselectAll");
   		mSelectedBodyNum = -1;
   		mRenderer.deselectAll();
   	}
   	
   	public void setBodiesRenderCartoon() {
   		mRenderer.setRenderCartoon();
   	}
   	public void setBodiesRenderTranslucent() {
   		mRenderer.setRenderTranslucent();
   	}
   	public void setViewType(String newViewType) {
   		mViewType = newViewType;
   		mRenderer.resetEyePosition(mViewType);
   	}

	public Bundle getViewParameters() {
		Bundle viewParameters = mRenderer.getViewParameters();
    	// The pre-transit width is saved only during slow transits, so setViewParametersNotTransit
    	// can restore the normal zoom instead of the close-up.
    	if(mTransitsSlowed) { viewParameters.putFloat("viewWidthBeforeTransit", mViewWidthBeforeTransit); }
		viewParameters.putCharSequence("viewType", mViewType);
		return viewParameters;
	}
	public void setViewParameters(Bundle savedViewParameters) {
		// The Bundle must hold "viewType", as one from getViewParameters does.
		mViewType = savedViewParameters.getCharSequence("viewType").toString();
		mRenderer.setViewParameters(savedViewParameters);
	}
	public void setViewParametersNotTransit(Bundle savedViewParameters) {
		// Works on a copy so the caller's Bundle keeps its values; a missing key reads as 0, fails
		// the 0.001 test and leaves viewWidthInAU as saved.
		Bundle tempViewParameters = new Bundle(savedViewParameters);
		if(savedViewParameters.getFloat("viewWidthBeforeTransit")>0.001) { 
			tempViewParameters.putFloat("viewWidthInAU", savedViewParameters.getFloat("viewWidthBeforeTransit")); 
		}
		setViewParameters(tempViewParameters);
	}
   	
   	public void removeBodyNum(int bodyNum) {
   		mRenderer.removeTextureNum(bodyNum);
   	}
   	public Boolean checkSlowTransit() {
   		return mTransitsSlowed;
   	}
   	
   	/*************************************************************************
   	 * INNER CLASSES
   	 *************************************************************************/
   	private class SpanListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
   		@Override
   		public boolean onScale(ScaleGestureDetector detector) {
   			// Spreading the fingers by 10 pixels multiplies the width by 0.9 (zoom in); pinching
   			// by 10 pixels multiplies it by 1.1. The width is clamped to 0.01–0.3 AU during slow
   			// transits and 0.05–50 AU otherwise.
   			float tempViewWidthInAU = mRenderer.getViewWidthInAU()*(1-(detector.getCurrentSpan() - detector.getPreviousSpan())/100);
   			if(mTransitsSlowed) {
   				mRenderer.setViewWidthInAU(Math.min(0.3f, Math.max(0.01f, tempViewWidthInAU)));
   			} else {
   				mRenderer.setViewWidthInAU(Math.min(50f, Math.max(0.05f, tempViewWidthInAU)));
   			}
   			return true;
   		}
   	}   	
   	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
   		@Override
   	    public boolean onDown(MotionEvent e) {
   	        // Selection works only while paused in birds-eye view, with the touch passed as view
   	        // fractions; body 0 cannot be chosen because it serves as the reference body for the
   	        // orbital parameters.
   	        if(mSystemIsPaused && "birds-eye".equals(mViewType)) {
   	        	int bodyNum = mRenderer.bodyPointingAt(e.getX()/mViewWidth,e.getY()/mViewHeight);
   	        	if(bodyNum>0) {
					mSelectedBodyNum = bodyNum;
					mVelocity=mSystemBodies.get(bodyNum).getVelocity();
					mRenderer.selectBody(bodyNum);
					mSelectBodyListener.onSelectBody(bodyNum);
					mSystemBodies.get(mSelectedBodyNum).computeOrbitalParameters(mSystemBodies.get(0));
					float semiMajorAxis = mSystemBodies.get(mSelectedBodyNum).getSemiMajorAxis();
					// Wider orbits get smaller velocity steps: a semi-major axis of 8 gives about
					// 1/1.99 ≈ 0.5.
					mVelocityRadiusFactor = 1f/(float)Math.pow(semiMajorAxis, mRadiusFactorExponent);
   	        	}
   	        }
   	        return true;
   		}
   		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
   			if("plane".equals(mViewType)){
   				float tempViewWidthInAU = mRenderer.getViewWidthInAU();
   				// Keeps theta within ±width/10: e.g. a 2 AU width allows ±0.2, so with theta at
   				// 0.15 one scroll can add at most 0.05; the step grows with zoom width and
   				// vertical drag.
   				float halfMaxTheta = tempViewWidthInAU/10f;
   				float theta = mRenderer.getTheta();
   				float newTheta = Math.min(Math.max(tempViewWidthInAU*distanceY*mScreenYFactor/5000f, -halfMaxTheta-theta), halfMaxTheta-theta);
   				mRenderer.changeTheta(newTheta);
   			} else if (mSelectedBodyNum>-1) {
	    		Log.d(this.getClass().getName(),"radius factor: "+mVelocityRadiusFactor);
   				mVelocity[0] = mVelocity[0] + distanceX*mScreenXFactor*mVelocityMassFactor*mVelocityRadiusFactor;
   				mVelocity[1] = mVelocity[1] - distanceY*mScreenYFactor*mVelocityMassFactor*mVelocityRadiusFactor;
   				mRenderer.setSelectedBodyVelocity(mVelocity);
   			}
			return true;
   		}
   		@Override
   	    public boolean onDoubleTap(MotionEvent e) {
   			Log.d(this.getClass().getName(),"onDoubleTap");
   			if("birds-eye".equals(mViewType)){
   				mViewType = "plane";
   			} else { 
   				mViewType = "birds-eye";
   			}
   			// The renderer moves the eye to match the new view type.
   			mRenderer.resetEyePosition(mViewType);
   			return true; 
   		}  
   	}
   	
	class ThreadSystemGL extends ThreadView {
    	private boolean mViewingTransit = false;
    	public ThreadSystemGL(Context context) {
			super(context);
		}
		@Override
		protected void threadAction() {
			// Copies the ThreadView base's state into the outer fields that touch handling reads.
			mSystemBodies = mBodies;
			mRenderer.setBodies(mBodies);
			mSystemIsPaused = mSystemPaused;
			mTransitsSlowed = mSlowTransits;
			// Drops the selection when the system resumes, so drags stop editing a running body.
			if(!mSystemIsPaused && mSystemPreviouslyPaused) {deselectAll();}
			mSystemPreviouslyPaused = mSystemIsPaused;
			if(mSlowTransits) {
				// mViewingTransit makes the save and close-up happen once per transit rather than
				// on every pass; e.g. a body 0 radius of 0.0225 gives sqrt 0.15 / 1.5 = 0.1 AU.
				if(!mViewingTransit) {
					mViewWidthBeforeTransit = mRenderer.getViewWidthInAU();
					mRenderer.setViewWidthInAU((float) Math.sqrt(mBodies.get(0).getRadius())/1.5f);
					mRenderer.setRenderRealistic();
					mViewingTransit = true;
				}
			} else {
				if(mViewingTransit) {
					mRenderer.setViewWidthInAU(mViewWidthBeforeTransit);
					mViewingTransit = false;
					mRenderer.setRenderTranslucent();
				}
			}
			// Needed on every pass, since the view renders only when asked.
			requestRender();
		}

    }
   	
   	

}
