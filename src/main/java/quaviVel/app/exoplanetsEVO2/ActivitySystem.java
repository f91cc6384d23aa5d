/*
 * Runs the screen where the user builds a star system. A body picked from the menu fragment is
 * sent to a chooser activity started for a result, and what comes back decides how the body joins
 * the simulation held by the parent class. A star is added at once in onActivityResult. A planet
 * only gets its position there, plus a flag that makes onPostResume pause the system and add it.
 * The menu offers stars when there are no bodies, offers planets with one, and hides with more;
 * while the application reports the setup tutorial unfinished, tutorial popups appear between
 * steps and navigation closes them first.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ActivitySystem extends ActivityNBody implements ViewBodyImage.bodyMenuListener,
		ActivityNBody.UnpauseListener, PopupDialogue.OnDismissListener {

	/**
	 * Request codes tell onActivityResult whether a result comes from the body chooser started in
	 * onReceiveClickMenuBody or from the load screen.
	 */
	private static final int REQUEST_CODE = 1, REQUEST_CODE_LOAD = 2;
	
	private FragmentSystemMenu mFragmentMenu;
	private FragmentSystemGL mFragmentSystemGL;
	/**
	 * Set in onActivityResult once a new planet's position is known; onPostResume clears it and
	 * adds the body, because a result is delivered before the activity resumes.
	 */
	private boolean mSetPlanetVelocity;
	private int mHideMenuCode;
	/**
	 * The body last picked from the menu; onActivityResult relies on it having been set by
	 * onReceiveClickMenuBody before the chooser returns.
	 */
	private Body body;
	private View view;
	TutorialApplication ta;
	
	/**
	 * Monitor used only for the timed wait before a tutorial popup in onReceiveUnpause.
	 */
	final Object syncObject = new Object();
		
	//1 while the setup tutorial is running, 0 once it is done.
    static int tutorialModeFlag = 1;
	private String tutorialFileName = "tutorial_default";
	// TUTORIAL_VISIBLE while the tutorial popup shows, so dismissTutorialPopup closes it.
	private int tutorialModePopup = PopupDialogue.TUTORIAL_CLEAR;
	
    private final Handler mShowPopupHandler = new Handler();
    

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");
        
        setContentView(R.layout.activity_system);
        
        ta = (TutorialApplication)getApplication();
        // The flag is static, so it is set again from the application's stored state on every
        // create rather than kept from an earlier instance.
        if(ta.querySetupTutorialDone()==true)
        {
        	tutorialModeFlag = 0;
        }
        else
        {
        	tutorialModeFlag = 1;
        }
    		    	
        mFragmentMenu = (FragmentSystemMenu) getSupportFragmentManager().findFragmentById(R.id.systemMenuFragment);
        mFragmentSystemGL = (FragmentSystemGL) getSupportFragmentManager().findFragmentById(R.id.systemGLFragment);            
        
        // Posting to the window's view runs the popup once that view is attached.
        view = getWindow().getDecorView();
        // If the application reports that no tutorial file is left, the exception skips posting
        // the popup and the screen opens without one.
        try{
        	tutorialFileName = ta.getActivitySystemTutorialFile();
        	
        	Log.d(getClass().getName(), "tutorial file name: "+tutorialFileName);
        	
            //Show the popup once the view is attached
            view.post(new Runnable()
            {
            	@Override
            	public void run() 
            	{
            		Log.d(getClass().getName(), "post runnable working");
            		showTutorialPopup();
            	}
            });
        	
        }catch(EndOfTutorialException e)
        {
        	Log.d(getClass().getName(), "end of tutorial");
        } 
    }
    
	

	@Override
	public void onReceiveClickMenuBody(Body newBody, Intent intent) {
		Log.d(getClass().getName(), "onReceiveClickMenuBody");
		body = newBody;
		
		//Dismiss popup if it is open.
		dismissTutorialPopup();

        // The menu fragment's screen position is passed on; the top value is the fragment's bottom
        // edge, e.g. a menu at y 120 with height 300 gives 420.
        int[] locInt = new int[2];
		View vMenu = findViewById(R.id.systemMenuFragment);
		vMenu.getLocationOnScreen(locInt);
		intent.putExtra("leftCoordVmenu",locInt[0]);
		intent.putExtra("topCoordVmenu",locInt[1]+vMenu.getHeight());
        intent.putExtra("TopTrumps",body.topTrumpsText());
        startActivityForResult(intent, REQUEST_CODE);
        
        super.onReceiveClickMenuBody();
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.d(getClass().getName(), "result code "+ resultCode+" -1");
        Log.d(getClass().getName(), "requestCode "+ requestCode+" "+REQUEST_CODE);
        
        // Only a successful body choice that carries xPosFinal is handled; other results from the
        // chooser are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE && data.hasExtra("xPosFinal")) 
        {
        	// A planet's place comes from where the user tapped, so the screen point is mapped
        	// into the orbit plane; other bodies get no position here.
        	if("planet".equals(body.getType()))
        	{
        		Log.d(getClass().getName(), "adding planet");
        		Bundle extras = data.getExtras(); 
        		boolean newBody = extras.getBoolean("newBody");
        		if (newBody)
        		{
        			int xPos = extras.getInt("xPosFinal");
        			int yPos =  extras.getInt("yPosFinal");
        				        		
        			body.setPosition(mFragmentSystemGL.pointInOrbitPlane(xPos,yPos));
        			// The planet is not added here; onPostResume adds it after hiding the menu and
        			// pausing the system.
        			mSetPlanetVelocity = true;
        			try{
        				// Fetches the tutorial file name to show; EndOfTutorialException means
        				// none is left, and no popup is shown.
        				tutorialFileName = ta.getActivitySystemTutorialFile();
        				showTutorialPopup();
        					    				
        			}
        			catch(EndOfTutorialException e)
        			{
        				Log.d(getClass().getName(), "end of tutorial");
        			}	
        		}	
        	}
            else
            {
            	boolean newBody = data.getExtras().getBoolean("newBody");
            	if (newBody)
            	{
            		try{
            			tutorialFileName = ta.getActivitySystemTutorialFile();
            			showTutorialPopup();                			    				
            		}
            		catch(EndOfTutorialException e)
            		{
            			Log.d(getClass().getName(), "end of tutorial");
            		}
            		// The body is added to the simulation, and a new Body built from it is handed
            		// to the GL fragment.
            		addBody(body);
            		mFragmentSystemGL.starPlaced(new Body(body));
            	}
            	
            }	
 
                   	
        }
        else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOAD) 
        {
            // A load result replaces the simulation's bodies with those described in the returned
            // XML string.
            mThreadSystem.setBodiesXML(data.getStringExtra("bodiesXML"));
		}
    }

	
	
	/**
	 * Every touch that reaches the activity is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		Log.d(getClass().getName(), "onTouchEvent");
		return true;
	}

	
	/**
	 * With two or more bodies the menu is hidden; with none or one it is shown.
	 */
	private void updateBodyMenuVisibility(){
		if (getBodiesSize()>1) hideBodyMenu();
		else showBodyMenu();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		Log.d(getClass().getName(), "onPostResume "+mHideMenuCode);
		
		// Visibility is set from the count before a pending planet is added, so with one body the
		// menu is first shown and then hidden again in the block below.
		updateBodyMenuVisibility();
		
		if (mSetPlanetVelocity) {


			mSetPlanetVelocity = false;
			hideBodyMenu();
			pauseSystem();
			addBody(body);
		}	
	}
	
	@Override
	public void onReceiveUnpause(){
		
		// Only in tutorial mode is the next popup queued after the system unpauses.
		if (tutorialModeFlag==1)
		{
			// The runnable runs on the thread the handler was created on; the wait there holds it
			// for up to 400 ms before the popup, unless interrupted.
			mShowPopupHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	//Short delay before showing the next tutorial popup
	    			try{
	    				synchronized (syncObject) {  
	    					syncObject.wait(400);
		    		    }
	    			}catch(InterruptedException e){
	    				Log.d("ActivitySystem", "wait before showing save/load tutorial exception");
	    			}
	            	
	            	try{
	            		tutorialFileName = ta.getActivitySystemTutorialFile();
	    				showTutorialPopup();
	    			}
	    			catch(EndOfTutorialException e)
	    			{
	    				Log.d(getClass().getName(), "end of tutorial");
	    			}	
	            }});
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}
	
	public void startActivityObserve(View view) {
		
	    dismissTutorialPopup();
		Log.d(getClass().getName(), "startActivityObserve");
	
		// finish() removes this screen after the observe screen starts, and CLEAR_TOP drops any
		// screens above an existing observe screen.
		Intent intent = super.intentForActivity(ActivityObserve.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putParcelableArrayListExtra("bodies", (ArrayList<? extends Parcelable>) getBodies());
		// Going to the observe screen marks the setup tutorial done, so later creates of this
		// screen set tutorialModeFlag to 0 and show no popups.
		ta.setupTutorialDone();
        startActivity(intent);
        finish();
	}
	
	public void startActivityLoad(View view) {
	    
		dismissTutorialPopup();
		Log.d(getClass().getName(), "startActivityLoad");
		
        Intent intent = new Intent(this, ActivityLoad.class);
        intent.putParcelableArrayListExtra("bodies", (ArrayList<? extends Parcelable>) getBodies());
        // Started for a result so the chosen system's XML comes back under REQUEST_CODE_LOAD.
        startActivityForResult(intent, REQUEST_CODE_LOAD);
	}
	
	public void startActivitySave(View view) {
		
		 dismissTutorialPopup();
		 Log.d(getClass().getName(), "startActivitySave");
		 
         Intent intent = new Intent(this, ActivitySave.class);
         intent.putParcelableArrayListExtra("bodies", (ArrayList<? extends Parcelable>) getBodies());
         startActivity(intent);
    }
	
	public void startActivityInfo(View view) {
		
		dismissTutorialPopup();
		Log.d(getClass().getName(), "startActivityInfo");
		
        Intent intent = new Intent(this, ActivityInfo.class);
        
        //Can just use view, object which receives the show event, because that is the layout which called this onClick
        ViewGroup viewgroup = (ViewGroup) ((ViewGroup)view.getParent()).getParent();
        //Count the visible views whose rects and help texts are passed on
        int viewStoreCount = 0;
        // The first pass only counts the views to describe, so that the array can be sized; the
        // second pass must visit the same views in the same order. At this level visible Buttons
        // and ImageViews count, and inside each LinearLayout every visible child counts, whatever
        // its type.
        for (int i=0; i<viewgroup.getChildCount(); i++)
        {
     	   View child = viewgroup.getChildAt(i);
     	   if((child instanceof Button)||(child instanceof ImageView))
     	   {
     		   if (child.isShown()==true) viewStoreCount++;
     	   }
     	   if(child instanceof LinearLayout)
     	   {
     		   ViewGroup childvg = (ViewGroup)viewgroup.getChildAt(i);
     		   {
     			   for (int j=0; j<childvg.getChildCount(); j++)
     			   {
     				   View grandchild = childvg.getChildAt(j);
     				   if((grandchild instanceof Button)||(grandchild instanceof ImageView))
     	    		   {
     					   if(grandchild.isShown()==true) viewStoreCount++;
     	    		   }	   
     				   // Visible children that are neither Button nor ImageView are counted too;
     				   // the second pass describes them by their own first child's rect and the
     				   // menu fragment's help text.
     				   if ((grandchild instanceof Button)||(grandchild instanceof ImageView)){}
     				   else
     				   {
     					   if(grandchild.isShown()==true) viewStoreCount++;
     				   }
     			   }
     		   }
     	   }       
        }
        // Ends up holding the last LinearLayout found inside the GL fragment's first child; the
        // second pass reads that layout's children.
        ViewGroup fragmentViewgroup = null;
        ViewGroup fragmentViewgroupTop = (ViewGroup) mFragmentSystemGL.getView();
        ViewGroup fragmentFrameLayout = (ViewGroup) fragmentViewgroupTop.getChildAt(0);
        for (int i=0; i<fragmentFrameLayout.getChildCount(); i++)
        {
        	View childView = fragmentFrameLayout.getChildAt(i);
     	   	if (childView instanceof LinearLayout)
     	   	{
     	   		fragmentViewgroup = (ViewGroup) fragmentFrameLayout.getChildAt(i);
     	   		for (int j=0; j<fragmentViewgroup.getChildCount(); j++)
     	   		{
     	   			View child = fragmentViewgroup.getChildAt(j);
     	   	       
     	   	       if (child.isShown()==false){}
     	   	       else
     	   	       {
     	   	    	  if((child instanceof ImageView)||(child instanceof Button)) 
     	   	    	  {
     	   	    		  viewStoreCount++;
     	   	    	  }  
     	   	       }
     	   			
     	   		}
     	   	}
        }
        
        // With nothing visible, no views extra is added.
        if(viewStoreCount>0)
        { 
        	int arrayCounter = 0;
        	// Entries follow child order, with a LinearLayout's children in its place, then the GL
        	// fragment's views; e.g. a visible Button, a LinearLayout holding a visible ImageView
        	// and a visible layout, and one visible GL ImageView give a count of 4 and indexes 0
        	// to 3.
        	ViewRectInfoList[] viewList = new ViewRectInfoList[viewStoreCount];
            for (int i=0; i<viewgroup.getChildCount(); i++)
            {
         	   View child = viewgroup.getChildAt(i);
         	   if((child instanceof Button)||(child instanceof ImageView))
         	   {
         		  if (child.isShown()==true)
         		  {
        			 viewList[arrayCounter] = new ViewRectInfoList();
        			 viewList[arrayCounter].setRectAndTextFromButtonHelp(child);  
        			 arrayCounter++;
         		  }              		  
         	   }
         	  if(child instanceof LinearLayout)
        	   {
        		   ViewGroup childvg = (ViewGroup)viewgroup.getChildAt(i);                  		   
        		   {
        			   for (int j=0; j<childvg.getChildCount(); j++)
        			   {
        				   View grandchild = childvg.getChildAt(j);
        				   if((grandchild instanceof Button)||(grandchild instanceof ImageView))
         	    		   {
        					  if (grandchild.isShown()==true)
        					  {
      							 viewList[arrayCounter] = new ViewRectInfoList();
      							 viewList[arrayCounter].setRectAndTextFromButtonHelp(grandchild);  
      							 arrayCounter++;
         					  }
         	    		   }	
        				   if ((grandchild instanceof Button)||(grandchild instanceof ImageView)){}
        				   else
        				   {
        					   if(grandchild.isShown()==true)
         					  {
         						  // Such a child is read as a ViewGroup whose first child gives
         						  // the rect, while the text comes from the menu fragment rather
         						  // than from the view.
         						  ViewGroup grandchildvg = (ViewGroup)childvg.getChildAt(j);
         						  View greatGrandchild = grandchildvg.getChildAt(0);
         						  viewList[arrayCounter] = new ViewRectInfoList();
         						  viewList[arrayCounter].setRectFromView(greatGrandchild);
        				   		  viewList[arrayCounter].setInfoText(mFragmentMenu.getHelp());
        				   		  arrayCounter++;
         					  }
        				   }
        			   }
        		   }
        	   }
    		}
            // GL fragment views come last, one entry per visible ImageView or Button.
            for (int i=0; i<fragmentViewgroup.getChildCount(); i++)
            {
         	   View child = fragmentViewgroup.getChildAt(i);
         	   if((child instanceof ImageView)||(child instanceof Button))
         	   {
         		   if (child.isShown()==true)
        		   {       			
        			   viewList[arrayCounter] = new ViewRectInfoList();
        			   viewList[arrayCounter].setRectAndTextFromButtonHelp(child); 
        			   arrayCounter++;
        		   }              		  
         	   }
         	   
            }
            
            intent.putExtra("views", viewList);

        }
        startActivity(intent);
    }
	
	/**
	 * Marking the popup visible lets dismissTutorialPopup close it and onDismiss reset the state.
	 */
	public void showTutorialPopup(){
		if ((tutorialModeFlag == 1) &&
		    (ta.querySetupTutorialDone()==false))
    	{
			Log.d(getClass().getName(), "hint file name: "+tutorialFileName);
			tutorialModePopup = PopupDialogue.TUTORIAL_VISIBLE;
			PopupDialogue.initiatePopupWindow(this,tutorialFileName,PopupDialogue.TUTORIAL_DIALOGUE);
			PopupDialogue.setOnDismissListener(this);	
    	}
	}
	
	
	/**
	 * Does nothing unless a tutorial popup is marked visible, so each navigation method can call
	 * it without checking.
	 */
	public void dismissTutorialPopup() {
		if (tutorialModeFlag==1)
		{
			if (tutorialModePopup==PopupDialogue.TUTORIAL_VISIBLE) 
			{
				PopupDialogue.dismissWindow();
				tutorialModePopup = PopupDialogue.TUTORIAL_CLEAR;
			}
		}
	}
	
	
	public void showInfoPopup(View view) {
    	String infoFile = "what_is_an_orbit";
		Log.d(getClass().getName(), "info file name: "+infoFile);
		// The info text is looked up by resource name in the raw folder; getIdentifier returns 0
		// when no such resource exists.
		int textFileId = getResources().getIdentifier(infoFile, "raw", getPackageName());
		PopupDialogue.initiatePopupWindow(this,PopupDialogue.readRawTextFile(this, textFileId),PopupDialogue.INFO_DIALOGUE);
    }

	
	public void showBodyMenu(View view) {
		showBodyMenu();

	}
	
	/**
	 * With no bodies the menu offers stars, otherwise planets. While it shows, the more-planets
	 * and observe buttons are removed from layout, and the GL view turns translucent and
	 * birds-eye.
	 */
	private void showBodyMenu(){
		
		if(getBodiesSize()>0) mFragmentMenu.showPlanets();
		else mFragmentMenu.showStars();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Button morePlanetsButton = (Button)findViewById(R.id.more_planets_button);
		Button observeButton = (Button)findViewById(R.id.observe_button);

        fragmentTransaction.show(mFragmentMenu);
        fragmentTransaction.commit();   
        morePlanetsButton.setVisibility(View.GONE);
		observeButton.setVisibility(View.GONE);
		mFragmentSystemGL.setBodiesRenderTranslucent();
		mFragmentSystemGL.setViewType("birds-eye");
	}
	
	/**
	 * Reverses showBodyMenu's button changes but leaves the GL render settings as they are.
	 */
	private void hideBodyMenu(){
		
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Button morePlanetsButton = (Button)findViewById(R.id.more_planets_button);
		Button observeButton = (Button)findViewById(R.id.observe_button);
		fragmentTransaction.hide(mFragmentMenu);
        fragmentTransaction.commit();   
        morePlanetsButton.setVisibility(View.VISIBLE);
		observeButton.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onBackPressed() {
		dismissTutorialPopup();
		// Back skips the default handling and returns to the menu activity, clearing any screens
		// above it if it is already on the stack.
		Intent intent = super.intentForActivity(ActivityMenu.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent); 
	}
	
	
	@Override
	public void onDismiss() {
		// Clearing the state here means a later dismissTutorialPopup does not try to close a popup
		// that is already gone.
		tutorialModePopup = PopupDialogue.TUTORIAL_CLEAR;
	}

}
