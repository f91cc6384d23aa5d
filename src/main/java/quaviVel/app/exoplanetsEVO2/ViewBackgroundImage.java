/*
 * Draws a starfield bitmap behind other views on its own drawing thread, cropped and offset
 * according to the viewing direction. The surface callbacks start a ThreadBackgroundImage when the
 * surface is created and end it when the surface is destroyed. The thread computes a crop
 * rectangle and scale once, from the canvas size at creation. It then redraws only when the
 * inherited mViewVector has changed: a straight-down view gets a flipped full-canvas image, and
 * any other view gets a crop shifted vertically by the vector's z component.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ViewBackgroundImage extends SurfaceView implements
		SurfaceHolder.Callback {
	
	//Variables
	private Bitmap mImage; 							// Holds the image to scroll
	private ThreadBackgroundImage mThread; 			// Holds drawing thread
	private Context mContext; 						// Holds main context
	private float mScale; 							// Scaling of the starfield image
	/**
	 * Its dot product with a view vector is just that vector's z component; it is static, so every
	 * instance shares it.
	 */
	private static float[] mOffsetVector = { 0.0f, 0.0f, 1.0f };

	/** 
	 * Inflated layout constructor
	 * @param Context
	 * @param AttributeSet
	 */
	public ViewBackgroundImage(Context context, AttributeSet attrs) {
		super(context, attrs);                     
		createViewBackgroundImage(context);
	}                                        

	/** 
	 * Bootstrap the object
	 * @param Context
	 */
	private void createViewBackgroundImage(Context context) {
		Log.d(getClass().getName(), "constructing");
		mContext = context;
		// Registering this view as the callback is what makes surfaceCreated and surfaceDestroyed
		// start and stop the thread.
		getHolder().addCallback(this);
		setFocusable(true);
		mImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.stars);
	}                                                                        

	/**
	 * Used when referenced when created in java source
	 * @param Context
	 */
	public ViewBackgroundImage(Context context) {
		super(context);
		createViewBackgroundImage(context);
	}                                     

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(getClass().getName(), "surfaceCreated");
		// The size is read here, so the crop stays fixed at this size because surfaceChanged only
		// logs.
		mThread = new ThreadBackgroundImage(mContext, holder, getHeight(), getWidth());
		mThread.start();
	}                                                  

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(getClass().getName(), "surfaceDestroyed");
		mThread.end();
	}                                                     

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(getClass().getName(), "surfaceChanged");
	}                                       

	/**
	 * Drawing thread for the BackgroundImage view
	 */
	private class ThreadBackgroundImage extends ThreadView {
		private final Rect mFullCanvas; 							// Entire rectangle of the canvas
		private final int mLeft;  									// Edges of the visible part of the image
		private final int mRight; 									//
		private final int mTop;   								    //
		private final int mBottom;									//
		private final SurfaceHolder mSurfaceHolder; 				// Handle to the surface manager
		private Canvas mCanvas; 									// Handle to the canvas
		private int mVerticalOffset;								// Height offset of the image
		private float[] mPreviousViewVector = new float[] { 0.0f, 0.0f, 0.0f };
		private final Matrix mBirdsEyeMatrix;

		public ThreadBackgroundImage(Context context, SurfaceHolder surfaceHolder, int canvasHeight, int canvasWidth) {
			super(context);
			Log.d(getClass().getName(), "Constructor");
			mSurfaceHolder = surfaceHolder;
			mFullCanvas = new Rect(0, 0, canvasWidth, canvasHeight);
			// Scales so the image covers the full width and 1.2 times the height. Example: a
			// 1000x2000 image on a 500x1000 canvas gives max(0.6, 0.5) = 0.6.
			mScale = (float) Math.max(canvasHeight * 1.2 / mImage.getHeight(),canvasWidth / (double) mImage.getWidth());
			// The edges centre a canvas-sized window in image pixels. With the example above, the
			// width 500/0.6≈833 gives mLeft 83 and mRight 916, and the height 1000/0.6≈1666 gives
			// mTop 166 and mBottom 1833.
			mLeft = (int) ((mImage.getWidth() - (canvasWidth / mScale)) / 2.0f);
			mRight = (int) ((mImage.getWidth() + (canvasWidth / mScale)) / 2.0f);
			mTop = (int) ((mImage.getHeight() - (canvasHeight / mScale)) / 2.0f);
			mBottom = (int) ((mImage.getHeight() + (canvasHeight / mScale)) / 2.0f);

			mBirdsEyeMatrix = new Matrix();
			// FILL scales each axis separately so the crop window fills the canvas exactly, and
			// postRotate then turns it half a turn about the canvas centre.
			mBirdsEyeMatrix.setRectToRect(new RectF(mLeft, mTop, mRight, mBottom), new RectF(mFullCanvas), Matrix.ScaleToFit.FILL);
			mBirdsEyeMatrix.postRotate(180, (float)canvasWidth/2, (float)canvasHeight/2);
	}                       

	@Override
	protected void threadAction() {
			// Skipping unchanged vectors avoids locking and redrawing the surface on every pass.
			if ((Math.abs(mViewVector[0] - mPreviousViewVector[0]) > 0.0001) ||
				(Math.abs(mViewVector[1] - mPreviousViewVector[1]) > 0.0001) || 
				(Math.abs(mViewVector[2] - mPreviousViewVector[2]) > 0.0001)) {
				mPreviousViewVector = mViewVector;
				mCanvas = null;
				try {
					// lockCanvas can return null; the resulting NullPointerException is caught,
					// and the finally block posts only a canvas that was really locked.
					mCanvas = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						updateCanvas();
					}
				} catch (NullPointerException e) {
							/* Catch the null pointer exception to prevent crash */
				} finally {
					if (mCanvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(mCanvas);
					}
				}
			}
		}

		private void updateCanvas() {
			// A z component within 0.001 of -1 picks the flipped view drawn through
			// mBirdsEyeMatrix.
			if (Math.abs(mViewVector[2] + 1.0f) < 0.001) {
				mCanvas.drawBitmap(mImage, mBirdsEyeMatrix, null);
			} else {
				// The crop moves by 100 times the z component, for example -50 image pixels for z
				// = -0.5.
				mVerticalOffset = (int)(100.0f * VecUtils.dot(mOffsetVector, mViewVector));
				mCanvas.drawBitmap(mImage, new Rect(mLeft, mTop + mVerticalOffset, mRight, mBottom + mVerticalOffset), mFullCanvas, null);
			}
		}

	}
}
