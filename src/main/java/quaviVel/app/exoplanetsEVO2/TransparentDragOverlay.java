/*
 * Shows a tapped body's image enlarged over the screen and lets the user drag it, then returns
 * where it was released. onCreate decodes the image named by the "bitmapId" extra and builds a
 * DragableSphere, which reads its starting centre and size from the same extras. It also queues
 * the info popup, then shows DragView, whose only job is to draw the sphere. onTouchEvent arms a
 * drag on a press inside the sphere, moves it while armed, and on release sends back the final
 * position and whether it left its starting square.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class TransparentDragOverlay extends Activity {
	
	DragView              dragView; 
	
	Bitmap              objectBitmap;
	
	int                 actionBarHeight;
	
	DragableSphere      dragableSphere;
	
	ImageView              planet;
	
	/**
	 * Set to 1 only by an ACTION_DOWN inside the sphere and to 0 by one outside; ACTION_MOVE moves
	 * the sphere only while it is 1.
	 */
	int                 moveFlag = 0;

	PopupDialogue       popup;
	Button btnClosePopup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(getClass().getName(), "here");
		
		Bundle  tempExtras = getIntent().getExtras();
		
		int       bitmapId = tempExtras.getInt( "bitmapId" );
		
		objectBitmap = BitmapFactory.decodeResource(getResources(), bitmapId );

		// Must follow the decode, because the sphere keeps and draws this bitmap.
		dragableSphere = new DragableSphere( objectBitmap );
		
		dragView  = new DragView( this );
		
		final String topTrumpsText = tempExtras.getString("TopTrumps");
		
		// Posted to the view's queue so the popup opens after setContentView has attached dragView,
		// not during onCreate itself.
		dragView.post( new Runnable() { public void run() {
			
			Log.d(getClass().getName(), "post runnable working" );
			
			Bundle extras = getIntent().getExtras();
			
			// Bundle.getInt gives 0 for a missing key, so the popup then opens at the top-left
			// corner.
			int leftCoordVmenu = extras.getInt("leftCoordVmenu");
			int topCoordVmenu = extras.getInt("topCoordVmenu");
			
			Log.d(getClass().getName(), "vMenu coordinates " + leftCoordVmenu + " " + topCoordVmenu );
			
			PopupDialogue.initiatePopupWindow(TransparentDragOverlay.this, topTrumpsText, PopupDialogue.STAR_PLANET_INFO_DIALOGUE, leftCoordVmenu, topCoordVmenu );
			
		}
		});
		setContentView( dragView );
		
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		
		int action = me.getAction();
		
		int   meX = (int)me.getRawX();
		int   meY = (int)me.getRawY();
		
		switch (action) {
		
			// A press inside the sphere's current square closes the info popup and arms dragging;
			// a press elsewhere disarms it.
			case MotionEvent.ACTION_DOWN:
				
									if ( dragableSphere.testSphereArea( meX, meY ) ) {
										Log.d(getClass().getName(), " Yup, registered that you are touching star" );
										
										PopupDialogue.dismissWindow();
										
										moveFlag = 1;
										
										return true;
									}
									else {
										
										moveFlag = 0;
									}
				
									return true;
			
			case MotionEvent.ACTION_MOVE:
				
									// Unarmed moves return at once and skip the redraw below;
									// armed moves break out of the switch and reach invalidate.
									if ( moveFlag == 1 ) {
									
										dragableSphere.setCoords( meX, meY-actionBarHeight ); 
									}
									else {
										return true;
									}
										
									break;
			
			// The result is sent on every release, even when no drag was armed.
			case MotionEvent.ACTION_UP:
				
									Log.d(getClass().getName(), "Ready to pass coords to system" );
				 
									Intent  returnIntent = new Intent( this, ActivitySystem.class );
									
									// Example: start centre (300,500) and _viewWidth 200 give the
									// open square 200<x<400, 400<y<600, so a release at (350,560)
									// gives newBody false and one at (420,500) gives true.
									if ( dragableSphere.testOrigSphereArea(meX,meY) ) {
										
										returnIntent.putExtra("newBody", false);
									}
									else {
										
										returnIntent.putExtra("newBody", true);
									}
									
									returnIntent.putExtra("xPosFinal", meX) ;
									returnIntent.putExtra("yPosFinal", meY - actionBarHeight ) ;
									
									// The result is set before finish so that it goes back with
									// the closing activity.
									setResult( RESULT_OK, returnIntent );
									
									finish();
									
									break;
				
				
				
					default:
						return true;
		
		}
		
		// Reached after an armed move, and after a release, which has already called finish.
		dragView.invalidate();
		
		return true;
	}                   //  onTouchEvent
	
	
	/**
	 * Handle when user presses the back button on mobile device
	 */
	@Override
	public void onBackPressed() {
		
		// The popup is closed first so it does not stay on screen after the activity goes.
		PopupDialogue.dismissWindow();
		
		super.onBackPressed();
		
	}

	
	class DragableSphere {

		Bitmap  _sphereBitmap;
		int     _xPos, _yPos;
		int     _origXpos, _origYpos;
		/**
		 * This placeholder is always replaced in the constructor.
		 */
		Rect   _dst = new Rect( 0, 200, 0, 200 ); 
		float   _viewWidth = 200.0f;
		float   _viewHeight = 200.0f;
		/**
		 * Makes the dragged image twice the width of the view that was tapped.
		 */
		float   _magFactor = 2.0f;
		
		DragableSphere( Bitmap sphereBitmap ) {
			
			_sphereBitmap = sphereBitmap;
			
			Bundle  extras = getIntent().getExtras();
			
			// The float extras are truncated to whole pixels.
			_xPos = (int)extras.getFloat("xPos");
			_yPos = (int)extras.getFloat("yPos") - actionBarHeight;
			
			// The start is kept apart from _xPos/_yPos because setCoords moves only those, and
			// testOrigSphereArea needs the original.
			_origXpos = _xPos;
			_origYpos = _yPos;
			
			// Example: viewWidth 100 gives 200, so a centre at (300,500) gives _dst
			// (200,400)-(400,600).
			_viewWidth  = _magFactor * extras.getInt( "viewWidth" );
			_viewHeight = _magFactor * extras.getInt( "viewWidth" );
			
			_dst = new Rect( _xPos - (int)_viewWidth/2, _yPos - (int)_viewHeight/2, 
					         _xPos + (int)_viewWidth/2, _yPos + (int)_viewHeight/2  );
			
		}          //   DragableSphere
		
		protected void setCoords( int xPos, int yPos ) {
			
			_xPos = xPos;
			_yPos = yPos;
			
			// _dst is rebuilt around the new centre so the next onDraw uses it.
			_dst = new Rect( _xPos - (int)_viewWidth/2, _yPos - (int)_viewHeight/2, 
					         _xPos + (int)_viewWidth/2, _yPos + (int)_viewHeight/2  );
			
		}          //   setCoords
		
		protected void drawSphere( Canvas  canvas ) {

			// A null source rectangle scales the whole bitmap to fill _dst.
			canvas.drawBitmap( _sphereBitmap, null, _dst, null  );

		}          //   drawSphere
		
		protected boolean testSphereArea( int xPos, int yPos ) {
			
			// The comparisons are strict, so a touch exactly on an edge counts as outside.
			if ( xPos > _xPos - _viewWidth/2.0f 
				         && xPos < _xPos + _viewWidth/2.0f 
				         && yPos > _yPos - _viewWidth/2.0f 
				         && yPos < _yPos + _viewWidth/2.0f ) {
				
				return true;
			}
			else {
				return false;
			}
			
		}       //    testSphereArea
		
		
		protected boolean testOrigSphereArea( int xPos, int yPos ) {
			
			if ( xPos > _origXpos - _viewWidth/2.0f 
			         && xPos < _origXpos + _viewWidth/2.0f 
			         && yPos > _origYpos - _viewWidth/2.0f 
			         && yPos < _origYpos + _viewWidth/2.0f ) {
			
			  return true;
		    }
			else {
		
			  return false;
			}
		
		
		}       //    testOrigSphereArea	
		
	}
	
	class  DragView extends View  {
		
		DragView( Context context ) {
			
			super( context );
			
		}
		
		@Override
		public void onDraw( Canvas canvas ) {
			

			dragableSphere.drawSphere( canvas );
			
		}              //    onDraw
		
	
	

	}                   //   DragView
}                       //   TransparentDragOverlay
