package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView for one Body. A single tap hands an intent for TransparentDragOverlay to the hosting
 * context.
 */
public class ViewBodyImage extends ImageView {
	// Variables
	private Body mBody; // Holds the body for this view.
	public GestureDetectorCompat mGestureDetector; // Used to determine which gestures we care about
	private Context mContext; // Handle to the main context
	private bodyMenuListener mBodyMenuListener;
	
	private void createViewBodyImage(Context context) {
		Log.d(getClass().getName(), "createViewBodyImage");
		mContext = context;
		// The context must implement bodyMenuListener, or this cast throws ClassCastException when
		// the view is built.
		mBodyMenuListener = (bodyMenuListener) context;
		mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true here is what lets the detector go on to report onSingleTapUp.
				return true;
			}                                                      

			/**
			 * This method recognize a press gesture and facilitates the handling of that event
			 */
			@Override
			public boolean onSingleTapUp(MotionEvent me) {
				Log.d(getClass().getName(), "onSingleTapUp");
				// Raw screen coordinates, the same kind the overlay compares with its own raw
				// touch positions.
				float xPos = me.getRawX();
				float yPos = me.getRawY();
				Log.d(getClass().getName(), "xPos: " + xPos);
				startActivityTransparentDragOverlayViaActivitySystem(xPos, yPos);
				return false;
			}                                            
		});
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return mGestureDetector.onTouchEvent(motionEvent);
			}
		});
	}                                                                                                            

	/**
	 * Used when referenced when created in java source
	 * 
	 * @param context
	 *            Handle to the Context
	 */
	public ViewBodyImage(Context context) {
		super(context);
		createViewBodyImage(context);
	}                                            

	// Implemented by the hosting context to receive taps on a body
	public interface bodyMenuListener {
		public void onReceiveClickMenuBody(Body body,Intent intent);
	}

	/**
	 * Builds the intent for TransparentDragOverlay and hands it to the listener
	 * 
	 * @param : xPosTouch
	 *            X position at touch contact
	 * @param : yPosTouch
	 *            Y position at touch contact
	 */
	protected void startActivityTransparentDragOverlayViaActivitySystem(float xPosTouch, float yPosTouch) {
		Intent intent = new Intent(mContext, TransparentDragOverlay.class);
		// Stored as floats because the overlay reads them with getFloat. viewWidth is read with
		// getInt, so the extra types must stay matched on both sides.
		intent.putExtra("xPos", xPosTouch);
		intent.putExtra("yPos", yPosTouch);
		intent.putExtra("infoFileName", mBody.getInfoFileName());
		// Resource id that the overlay decodes into the bitmap being dragged.
		intent.putExtra("bitmapId", mBody.getImageID());
		intent.putExtra("viewWidth", this.getWidth());
		intent.putExtra("viewHeight", this.getHeight());
		Log.d(getClass().getName(), "infoFileName " + mBody.getInfoFileName());
		if (mBodyMenuListener == null) {
			Log.d(getClass().getName(), "why is this null?");
		}
		// This view never starts the activity itself; the listener receives the body and the
		// intent.
		mBodyMenuListener.onReceiveClickMenuBody(mBody,intent);
	}                                                                                                     

	/**
	 * Set the body shown by this view and display its image
	 * 
	 * @param newBody
	 *            : Body to show
	 */
	public void setBody(Body newBody) {
		Log.d(getClass().getName(), "setBody");
		mBody = newBody;
		// setBody must be called before any tap, because the tap handler reads mBody.
		this.setImageResource(mBody.getImageID());
	}                                              
}
