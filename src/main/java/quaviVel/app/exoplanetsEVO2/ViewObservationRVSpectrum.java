/*
 * Shows a spectrum as a continuum bitmap with a spectral-line bitmap drawn over it, the lines
 * shifted sideways in proportion to the star's line-of-sight velocity. Both bitmaps are decoded
 * when the view is constructed. surfaceCreated starts a ThreadObservationRVSpectrum with the
 * surface size, and surfaceDestroyed ends it. Each threadAction locks the canvas, scales it so the
 * continuum fits, draws both bitmaps and posts the result.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ViewObservationRVSpectrum extends SurfaceView 
									   implements SurfaceHolder.Callback {
	
	
	private Context mContext;
	private Bitmap mContinuum;
	private Bitmap mSpectralLines;
	private float mScale;
	
	private ThreadObservationRVSpectrum mThread;
	
	private String mHelp = "";
	
	public ViewObservationRVSpectrum(Context context) {
		super(context);
		createViewObservationRVSpectrum(context);
	}
	
	public ViewObservationRVSpectrum(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViewObservationRVSpectrum(context);
		
        // Only the XML constructor reads the help attribute; the one-argument constructor leaves
        // mHelp empty.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ButtonHelp,0,0);
        try{mHelp = ta.getString(R.styleable.ButtonHelp_help);}
        finally {ta.recycle();}
	}

	private void createViewObservationRVSpectrum(Context context) {
		Log.d(this.getClass().getName(),"constructing");
		
		// TODO Add a title.
		
		mContext = context;
		
		// Add a callback listener.
		getHolder().addCallback(this);

		setFocusable(true);
		
		// Decoded here once, before any surface exists, because the thread's constructor needs the
		// continuum size.
		mContinuum = BitmapFactory.decodeResource(context.getResources(),R.drawable.rv_spectrum_continuum);
		mSpectralLines = BitmapFactory.decodeResource(context.getResources(),R.drawable.rv_spectrum_lines);
	}
	
	public String getHelp() {
		return mHelp;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.d(this.getClass().getName(),"surfaceCreated");
		
		// The thread takes height before width, matching its constructor parameters.
		mThread = new ThreadObservationRVSpectrum(mContext,surfaceHolder,getHeight(),getWidth());
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(this.getClass().getName(),"surfaceDestroyed");
		mThread.end();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.d(this.getClass().getName(),"surfaceChanged");
	}
	
	// ========================================== ThreadObservationRVSpectrum class, extends ThreadView ======================================== //
	
	private class ThreadObservationRVSpectrum extends ThreadView {
		
		private final SurfaceHolder mSurfaceHolder;
		private Canvas mCanvas;
		private float mSpectralLinesXOffset;
		
		public ThreadObservationRVSpectrum(Context context, SurfaceHolder surfaceHolder, int canvasHeight, int canvasWidth) {
			super(context);
			Log.d(this.getClass().getName(),"Constructor");
			
			mSurfaceHolder = surfaceHolder;
			
			// Uses the smaller of the two ratios so the whole continuum fits: a 1000x400 canvas
			// with a 2000x200 bitmap gives min(0.2... no, min(400/200, 1000/2000) = 0.5.
			mScale = (float)Math.min((double)canvasHeight/(double)mContinuum.getHeight(),
									 (double)canvasWidth/(double)mContinuum.getWidth());
		}
		
		@Override
		protected void threadAction() {
			// A null canvas from lockCanvas makes updateCanvas throw; that exception is swallowed
			// and the frame skipped, and the canvas is posted only when a lock succeeded.
			mCanvas = null;
			try {
				mCanvas = mSurfaceHolder.lockCanvas(null);
				updateCanvas();
			} catch (NullPointerException e) {
			} finally {
				if (mCanvas != null) { 
					mSurfaceHolder.unlockCanvasAndPost(mCanvas); 
				}
			}
		}
		
		private void updateCanvas() {
			// Scaling first means both bitmaps and the offset below are in bitmap pixels and are
			// then multiplied by mScale on screen.
			mCanvas.scale(mScale,mScale);
			
			float spectralWidth = 30f/mStarMaxRV; // Proportion of possible spectral lines values visible.
			mSpectralLinesXOffset = VecUtils.dot(mBodies.get(0).getVelocity(),mViewVector)*spectralWidth;
			
			// TODO Will need a SCALE object.
			// TODO mMaxRV // NOT mCurrentMaxRV.
			// TODO Using a 2*M_JUPITER roughly (f=(2*M_JUPITER+M_EARTH)/(M_JUPITER+M_EARTH))) for visible spectrum...
			// TODO Will need separate transform object.
			
			mCanvas.drawBitmap(mContinuum,0,0,null);
			// Drawn after the continuum so the lines sit on top of it.
			mCanvas.drawBitmap(mSpectralLines,mSpectralLinesXOffset,0,null);
		}
	}
}
