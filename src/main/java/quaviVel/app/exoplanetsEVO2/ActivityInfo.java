/*
 * Shows a help overlay for another screen. The launching intent carries ViewRectInfoList items,
 * each holding a rectangle and an info text, and MyInfoView draws each rectangle as a partly
 * transparent white rounded box. Touching inside a rectangle shows its text through PopupDialogue.
 * Two popup areas are computed once in onCreate, after the device size is known: one fitted around
 * the outlined controls for text, and one centred box for image info. imageInfoPopup records
 * whether the open popup is the image kind, which decides both the dialogue type and what Back
 * does.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ActivityInfo extends Activity {

	MyInfoView myInfoView;
	ViewRectInfoList[] viewInfoList;
	int nViews;
	String viewText = "default";
	int deviceWidth, deviceHeight;
	Boolean imageInfoPopup = false;
	RectF mPopupRect, mImagePopupRect;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
		Log.d(getClass().getName(), "here");
		
    	Parcelable[] parcel = getIntent().getParcelableArrayExtra("views");
        nViews = parcel.length;
        viewInfoList = new ViewRectInfoList[nViews];
        // Copies the parcelables into a typed array; arraycopy throws ArrayStoreException if any
        // element is not a ViewRectInfoList.
        System.arraycopy(parcel, 0, viewInfoList, 0, nViews);
 
        myInfoView = new MyInfoView(this);
        setContentView(myInfoView);
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // Display.getSize does not exist below API 9, so the older width and height getters are
        // used there.
        if (Build.VERSION.SDK_INT < 9) {
            size.set(d.getWidth(), d.getHeight());
        } else {
            d.getSize(size);
        }
        deviceWidth = size.x;
        deviceHeight = size.y;
        // Both areas are derived from deviceWidth and deviceHeight, so they must be computed after
        // those fields are set.
        mPopupRect = findRectForPopup();
        mImagePopupRect = findRectForImagePopup();

        /* trigger popup window after onCreate has finished */
        myInfoView.post(new Runnable() {
            public void run() {
				showInfoPopup(getString(R.string.info_screen_help), mPopupRect);
            }
        });
    }
    
    public float getDeviceWidth() {
        return deviceWidth;
    }

    public float getDeviceHeight() {
        return deviceHeight;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        int action = motionEvent.getAction();

        // getRawX and getRawY give whole-screen coordinates rather than view-relative ones, and
        // these are what rectContains receives.
        int meX = (int)motionEvent.getRawX();
        int meY = (int)motionEvent.getRawY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	// Every rectangle is checked, so overlapping rectangles are each handled in turn, each
        	// one dismissing the current popup before showing its own.
        	for (int i = 0; i < nViews; i++) {
        		if (viewInfoList[i].rectContains(meX, meY)){
        			PopupDialogue.dismissWindow();
        			Log.d(getClass().getName(), "rectangle clicked " + viewInfoList[i].getInfoText() + "...");
        			String infoText = viewInfoList[i].getInfoText(); 
        			// A rectangle whose text is exactly "Back" leaves through the superclass,
        			// bypassing this class's onBackPressed and its popup handling.
        			if (infoText.contentEquals("Back"))
        				super.onBackPressed();
        			else if (viewInfoList[i].testImageInfo()) {
        				// The flag has to be set before showInfoPopup, because that method reads
        				// it to choose the image dialogue type.
        				imageInfoPopup = true;
        				showInfoPopup(infoText, mImagePopupRect);
        			}
        			else {
        				imageInfoPopup = false;
        				showInfoPopup(infoText, mPopupRect);
        			}
        		}
        	}
        	break;
        case MotionEvent.ACTION_UP:
        	myInfoView.invalidate();
        	break;
        }
        return true;
    }
    
    public void showInfoPopup(String text, RectF popupRect) {
    	int dialogueSpecifier = PopupDialogue.INFO_DIALOGUE;
    	if (imageInfoPopup) {
    		dialogueSpecifier = PopupDialogue.INFO_DIALOGUE_IMAGE;
    	}
		PopupDialogue.initiatePopupWindow(this, text, dialogueSpecifier, popupRect);
    }
    
    public void dismissInfoPopup() {
    	PopupDialogue.dismissWindow();
    }
    
    @Override
	public void onBackPressed() {
		Log.d(getClass().getName(), "back pressed");
	    PopupDialogue.dismissWindow();
	    // With an image popup open, Back only closes it and clears the flag; otherwise it closes
	    // any popup and leaves the screen.
	    if (imageInfoPopup) {
	    	imageInfoPopup = false;
	    }
	    else {
	    	super.onBackPressed();
	    }
	}
	
    /**
     * Starts from the whole screen and shrinks inward. A rectangle whose left edge is in the right
     * half pulls the right edge in to it. Left-half rectangles ending in the top half push the top
     * down below them, and those starting in the bottom half pull the bottom up above them.
     */
    public RectF findRectForPopup() {
    	RectF popupRect = new RectF();
    	float top = 0;
    	float bottom = deviceHeight;
    	float left = 0;
    	float right = deviceWidth;
    	for (int i = 0; i < viewInfoList.length; i++) {
    		float tempLeft = viewInfoList[i].getLeft();
    		float tempTop = viewInfoList[i].getTop();
    		float tempBottom = viewInfoList[i].getBottom();
    		if ((tempLeft > (deviceWidth/2.0f)) && (tempLeft < right)) {
    			right = tempLeft;
    			// The left edge mirrors the right one so the area stays centred; with width 800, a
    			// rectangle at left 600 gives right 600 and left 200.
    			left = deviceWidth - tempLeft;
    		}
    		if ((tempBottom < (deviceHeight/2.0f)) && (tempLeft < (deviceWidth/2.0f)) && (tempBottom > top))
    			top = tempBottom;
    		if ((tempTop > (deviceHeight/2.0f)) && (tempLeft < (deviceWidth/2.0f)) && (tempTop < bottom))
    			bottom = tempTop;
    	}
    	popupRect.top = top;
    	popupRect.bottom = bottom;
    	popupRect.left = left;
    	popupRect.right = right;
    	return popupRect;
    }
    
    public RectF findRectForImagePopup() {
    	/* popup with fixed size relative to device dimensions */
    	RectF popupRect = new RectF();
    	float screenFrac = 0.8f;
    	// Leaves a 10% margin on each side; for height 1000 the offset is (1000 - 800) / 2 = 100,
    	// so the box spans 100 to 900.
    	float heightOffset = (deviceHeight - deviceHeight * screenFrac)/2.0f;
    	float widthOffset = (deviceWidth - deviceWidth * screenFrac)/2.0f;
    	float top = heightOffset;
    	float bottom = deviceHeight - heightOffset;
    	float left = widthOffset;
    	float right = deviceWidth - widthOffset;
    	popupRect.top = top;
    	popupRect.bottom = bottom;
    	popupRect.left = left;
    	popupRect.right = right;
    	return popupRect;
    }
    
    class MyInfoView extends View {
        RectF rectF = new RectF();
        Paint paint = new Paint();
        
        MyInfoView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            // An alpha of 100 out of 255 makes the white fill partly transparent.
            paint.setAlpha(100);
        }
        
        public void onDraw(Canvas c) {
            for (int i = 0; i < nViews; i++) {
                rectF = viewInfoList[i].getRectF();
                c.drawRoundRect(rectF, 6, 6, paint);
            }
        }
    }
}
