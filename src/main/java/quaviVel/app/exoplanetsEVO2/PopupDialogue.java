/*
 * Builds and shows one shared popup window for info text, a typewriter-animated star or planet
 * description, an image or tutorial page, or a question about keeping the tutorial on. Each public
 * initiatePopupWindow overload calls initiatePopupWindowGeneral, which stores the context,
 * inflates the layout, reads the screen size into static fields and picks the window size and
 * visible widgets from the dialogue kind. The overload then positions and shows the window and
 * wires or hides the close button. Because the window, layout, context and sizes are static, each
 * call replaces what the last one stored, and dismissWindow always acts on the newest popup.
 */
package quaviVel.app.exoplanetsEVO2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Instances only hold the activity for the static code or act as the window itself; callers use
 * the static methods.
 */
@SuppressLint("NewApi") public final class PopupDialogue extends PopupWindow{

	/**
	 * These kind codes are compared with == against the dialogueSpecifier argument; a value
	 * matching none of them falls through every branch below and leaves all child views visible.
	 */
	static int INFO_DIALOGUE=1;	//dialogue showing the given text
	static int STAR_PLANET_INFO_DIALOGUE=2; //dialogue animating the given text with the typewriter
	static int TUTORIAL_DIALOGUE=3;	//dialogue with content given by the image resource file name
	static int INFO_DIALOGUE_IMAGE=4; //dialogue with content given by the image resource file name
	static int QUESTION_DIALOGUE=5; //dialogue asking whether to keep the tutorial on
	static int TUTORIAL_VISIBLE=1; //tutorial dialogue is on and visible
	static int TUTORIAL_CLEAR=0; //any other state
	
	/**
	 * This holds the most recently created window, which dismissWindow and the listeners act on.
	 */
	private static PopupWindow _pwindow; 
	private static int _popupGravity;
	static View _layout;
	static int _width;
	static int _height;
	static ImageButton _btnClosePopup;
	/**
	 * It is set by every initiatePopupWindowGeneral call and read later by the radio listener for
	 * preferences and by the QUESTION_DIALOGUE branch for colours and drawables.
	 */
	private static Context _context;
	private static Activity _activity;
	
	public interface OnDismissListener {
        public abstract void onDismiss(); 
    }
	/**
	 * It is called only from dismissWindow, so a popup closed by any other route does not notify
	 * it.
	 */
	private static OnDismissListener mOnDismissListener;

	/**
	 * The overloads that show the close button attach this listener after the window is built.
	 */
	private static View.OnClickListener cancel_button_click_listener =
			new View.OnClickListener() {
				public void onClick(View v) {     
					dismissWindow();
				}
			}; 
			
	/**
	 * Only a click that leaves a button checked acts: turning the tutorial off writes false under
	 * the tutorial preference key and commits it synchronously before closing, while keeping it on
	 * just closes.
	 */
	private static View.OnClickListener radio_button_click_listener = 
			new View.OnClickListener() {
				public void onClick(View v) {
					
					SharedPreferences prefs =  	PreferenceManager.getDefaultSharedPreferences(_context);
					SharedPreferences.Editor prefEditor = prefs.edit();
	    		    boolean checked = ((RadioButton) v).isChecked();
	    		    
				    switch(v.getId()) {
		    		    case R.id.radio_turn_off_tutorial:
		    		        if (checked){
		    		            Log.d(getClass().getName(), "turn off tutorial"); 
		    		            prefEditor.putBoolean(AppPreferencesActivity.TUTORIAL_MODE_PREF_KEY, false);
		    		            prefEditor.commit();
		    		            dismissWindow();
		    		        }
		    		            break;
		    		    case R.id.radio_keep_tutorial_on:
		    		        if (checked){
		    		            Log.d(getClass().getName(), "keep tutorial on");
		    		            dismissWindow();
		    		        }
		    		}
				}	
			}; 	
			
	private static View.OnClickListener next_button_click_listener =
			new View.OnClickListener() {
				public void onClick(View v) {
					// see if there's another tutorial text file
					// if there is, then set the text of the popup
					
					TutorialApplication ta = (TutorialApplication)_activity.getApplication();
					
					try {
						String tutorialFileName = ta.getTutorialFile();
						Log.d(getClass().getName(), tutorialFileName);
						
						TextView tv = (TextView) _pwindow.getContentView().findViewById(R.id.popup_element)
									.findViewById(R.id.popup_text_view);
						
						int textFileId =  _context.getResources().getIdentifier(tutorialFileName, "raw", _context.getPackageName());
						String text = readRawTextFile(_context, textFileId );
						Log.d(getClass().getName(), text);
						
						tv.setTextSize(14);
						tv.setBackgroundColor(_context.getResources().getColor(R.color.white));
						tv.setTextColor(_context.getResources().getColor(R.color.black));
						tv.setText(text); 
						
					} catch (EndOfTutorialException e) {
						_pwindow.dismiss();
						Log.d(getClass().getName(), "end of tutorial"); 
					}
					
					
				}		
			}; 		

	private void onRadioButtonClicked(View view) {}

	/**
	 * It only records the activity in the shared static field; later popups reuse it until another
	 * instance is made.
	 */
	public PopupDialogue(Activity activity){
		_activity =  activity;
	}
	
	/**
	 * It must run before any overload shows or sizes the window, since it creates _pwindow and
	 * _layout and fills _width and _height. Image and tutorial kinds are shown here already; the
	 * other kinds are only created.
	 */
	private static void initiatePopupWindowGeneral(Context context, String textFile, int dialogueSpecifier){
		_context =  context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		_layout = inflater.inflate(R.layout.star_popup, (ViewGroup)((Activity)context).findViewById(R.id.popup_element));
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// On platform versions below the checked one, the older per-dimension getters supply the
		// screen size.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			size.set(display.getWidth(), display.getHeight());
		else
			display.getSize(size);
		_width = size.x;
		_height = size.y;
			
		// The class name is captured so the close button can later be hidden for info popups
		// opened from ActivityInfo.
		String activityName = context.getClass().getName();
		// For these two kinds textFile is an image name, with any ".png" removed so it can be
		// looked up as a drawable resource.
		if (dialogueSpecifier == INFO_DIALOGUE_IMAGE || dialogueSpecifier == TUTORIAL_DIALOGUE){
			// measure the image to be displayed and then convert that to the size of the popup
			
			String imageFile = textFile.replace(".png", ""); 
			int imageId =  context.getResources().getIdentifier(imageFile, "drawable", context.getPackageName());
			Drawable image = context.getResources().getDrawable( imageId );
			int image_height=image.getIntrinsicHeight();
			int image_width=image.getIntrinsicWidth();

				_pwindow = new PopupDialogue(_layout, _width, _height, true);

				// The window takes 80% of the screen height and a width that keeps the image's
				// aspect ratio.
				float popup_height_height_ratio = 0.8f;		//Popup height as a multiple of the total device screen height
				int popup_height = (int) (_height*popup_height_height_ratio);
				// Example: a 1080x1920 screen and a 400x800 image give a height of 1536 and a
				// width of (1536/800)*400 = 768.
				int popup_width= (int) ((_height*popup_height_height_ratio/image_height)*image_width); 		//Set the popup to be the same aspect ratio as the image
				
				_pwindow.setWidth(popup_width);
				_pwindow.setHeight(popup_height);

				// Continuing the example, the offsets are (1920-1536)/2 = 192 and (1080-768)/2 =
				// 156, which centres the window.
				float offset_y= (float)(_height-popup_height)/2;
				float offset_x= (float)(_width-popup_width)/2;
				
				_pwindow.showAtLocation(_layout, Gravity.NO_GRAVITY, (int)offset_x, (int)offset_y);		//Set the position centred
			
		}
		else if (dialogueSpecifier == QUESTION_DIALOGUE){
			//Popup for the question is a little smaller in height
			_pwindow = new PopupDialogue(_layout, (int)(0.8*_width), (int)(0.3*_height), true);
		}
		else _pwindow = new PopupDialogue(_layout, (int)(0.8*_width), (int)(0.6*_height), true);
			
		// All of these views are inflated for every kind, and the branches below hide those the
		// chosen kind does not use.
		Typewriter tw= (Typewriter) _layout.findViewById(R.id.popup_typewriter);
		ImageView iv = (ImageView) _layout.findViewById(R.id.popup_image_view);
		
		ImageButton closeButton = (ImageButton)_layout.findViewById(R.id.btn_close_popup);
		
		RadioButton tutorialDoneButton = (RadioButton) _layout.findViewById(R.id.radio_turn_off_tutorial);
		RadioButton tutorialKeepButton = (RadioButton) _layout.findViewById(R.id.radio_keep_tutorial_on);
		
		TextView tv = (TextView) _layout.findViewById(R.id.popup_text_view);

		// This overrides the focusable true passed to the constructor, so the popup does not take
		// focus while it still takes touches inside and outside.
		_pwindow.setFocusable(false);
		_pwindow.setTouchable(true);
		_pwindow.setOutsideTouchable(true);

		// This centred gravity is used by the first overload; the left-and-top overload replaces
		// it.
		_popupGravity = Gravity.CENTER;
		
		if (activityName.equals("quaviVel.app.exoplanetsEVO2.ActivityInfo") && dialogueSpecifier == INFO_DIALOGUE){
			closeButton.setVisibility(View.GONE);
		}
		
		// Here textFile is the text itself, typed out at one character every 40 ms by the
		// typewriter view.
		if (dialogueSpecifier == STAR_PLANET_INFO_DIALOGUE){
			tv.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);
			tutorialDoneButton.setVisibility(View.GONE);
			tutorialKeepButton.setVisibility(View.GONE);

			tw.bringToFront();
			tw.setCharacterDelay(40);
			tw.animateText(textFile);
		}
		else if (dialogueSpecifier == INFO_DIALOGUE){
			iv.setVisibility(View.GONE);
			tw.setVisibility(View.GONE);
			tutorialDoneButton.setVisibility(View.GONE);
			tutorialKeepButton.setVisibility(View.GONE);
			
			tv.setText(textFile);
		}
		else if (dialogueSpecifier == INFO_DIALOGUE_IMAGE || dialogueSpecifier == TUTORIAL_DIALOGUE){
			// The drawable is looked up again from the same name used for sizing above, this time
			// to fill the image view.
			tw.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			tutorialDoneButton.setVisibility(View.GONE);
			tutorialKeepButton.setVisibility(View.GONE);

			String imageFile = textFile.replace(".png", ""); 
			int imageId =  context.getResources().getIdentifier(imageFile, "drawable", context.getPackageName());
			
			Drawable myDrawable = context.getResources().getDrawable( imageId );
			iv.setImageDrawable(myDrawable);
		}
		else if (dialogueSpecifier == QUESTION_DIALOGUE){
			tw.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			
				// The close button is hidden for questions, so these radio buttons are the only
				// controls that dismiss the popup.
				tutorialDoneButton.setOnClickListener(radio_button_click_listener);
				tutorialKeepButton.setOnClickListener(radio_button_click_listener);	
			
			// set a background border
			FrameLayout mainLayout = (FrameLayout) _layout.findViewById(R.id.popup_element);
			mainLayout.setBackgroundColor(_context.getResources().getColor(R.color.black));
			
			// From Jelly Bean on, the newer setBackground call is used, and older versions use the
			// deprecated setter; either way the border drawable replaces the black colour set just
			// before.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				mainLayout.setBackground(_context.getResources().getDrawable(R.drawable.customborder));
			}
			else {
				mainLayout.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.customborder));
			}
		}
	}
		
	/**
	 * It opens a centred popup at the size the kind chose and attaches the close handler.
	 */
	public static void initiatePopupWindow(Context context, String textFile, int dialogueSpecifier){
		
		initiatePopupWindowGeneral(context, textFile, dialogueSpecifier);
		// Image and tutorial popups are already showing by this point, so for them this call
		// leaves the window where it is.
		_pwindow.showAtLocation(_layout, _popupGravity, 0, 0);	
		_btnClosePopup= (ImageButton)_layout.findViewById(R.id.btn_close_popup);
		_btnClosePopup.setOnClickListener(cancel_button_click_listener);
	}
	
	/**
	 * It places the popup's top-left corner at the given left and top and hides the close button,
	 * so the popup needs some other way to be closed.
	 */
	public static void initiatePopupWindow(Context context, String textFile, int dialogueSpecifier,int left, int top){
		
		initiatePopupWindowGeneral(context, textFile, dialogueSpecifier);
		Log.d(_context.getClass().getName(), "what is pwindow doing? "+_pwindow.isFocusable());
		Log.d("testing pwindow 1", _pwindow.getHeight()+" "+_pwindow.getWidth()+" "+_height+" "+_width);
		// This overrides the kind's size with half the screen width and 70% of its height, for
		// example 540x1344 on a 1080x1920 screen.
		_pwindow.setHeight((int) (0.7 * _height));
		_pwindow.setWidth((int) (0.5 * _width));
		Log.d("testing pwindow 2", _pwindow.getHeight()+" "+_pwindow.getWidth()+" "+_height+" "+_width);
		
		_popupGravity = Gravity.START|Gravity.TOP;
		// with 'START' the popup is placed on the left in 'ltr' layouts
		_pwindow.showAtLocation(_layout, _popupGravity, left, top);	
		// An image or tutorial popup is already showing, so showAtLocation did nothing: move and
		// size it here.
		_pwindow.update(left, top, _pwindow.getWidth(), _pwindow.getHeight());
		_btnClosePopup= (ImageButton)_layout.findViewById(R.id.btn_close_popup);
		_btnClosePopup.setVisibility(View.GONE);
	}

	/**
	 * The rectangle gives both the position and the size, with its float edges truncated to whole
	 * pixels.
	 */
	public static void initiatePopupWindow(Context context, String textFile, int dialogueSpecifier, RectF positioningRect){
		
		initiatePopupWindowGeneral(context, textFile, dialogueSpecifier);
		_pwindow.setWidth((int) positioningRect.width());
		_pwindow.setHeight((int) positioningRect.height());
		_pwindow.showAtLocation(_layout, Gravity.NO_GRAVITY, (int)positioningRect.left, (int)positioningRect.top);	
		// An image or tutorial popup is already showing, so showAtLocation did nothing: move and
		// size it here.
		_pwindow.update((int)positioningRect.left, (int)positioningRect.top, _pwindow.getWidth(), _pwindow.getHeight());
		_btnClosePopup= (ImageButton)_layout.findViewById(R.id.btn_close_popup);
		_btnClosePopup.setOnClickListener(cancel_button_click_listener);
	}
	

	private PopupDialogue(View layout, int width, int height, boolean focusable) {
		super(layout, width, height, focusable);
	}
	
	/**
	 * A call before any popup exists does nothing and skips the listener.
	 */
	public static void dismissWindow(){
		if (_pwindow != null) {
			_pwindow.dismiss();
			if (mOnDismissListener != null) mOnDismissListener.onDismiss();
		}	
	}
	
	
		
	/**
	 * Only one listener is kept, and each call replaces the previous one.
	 */
	public static void setOnDismissListener(OnDismissListener listener) { 
        mOnDismissListener = listener; 
    }
			
	/**
	 * It reads the raw resource line by line and joins the lines with '\n', adding one after the
	 * last line too, so "a" and "b" give "a\nb\n".
	 */
	public static String readRawTextFile(Context context, int resId){
		Log.d("PopupDialogue::readRawTextFile","resId: " + resId);

		InputStream inputStream = context.getResources().openRawResource(resId);
		
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
		while (( line = buffreader.readLine()) != null) {
		text.append(line);
		text.append('\n');
		}
		
		} 

		catch (IOException e) {
				// On a read error the method returns null rather than partial text, so callers
				// must handle null.
				return null;
		}
			
		finally {
			try {
				// Closing the reader also closes the raw resource stream under it.
				inputreader.close();
			} 
			catch (IOException e) {
				Log.d("quaviVel.app.exoplanetsEVO2.PopupDialogue", "text file reader close error");
			}
		}
		return text.toString();
	}
}
