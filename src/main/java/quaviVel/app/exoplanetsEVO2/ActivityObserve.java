package quaviVel.app.exoplanetsEVO2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Observation screen on top of the n-body simulation. It forwards slow-transit toggles to the
 * simulation thread, ignores unpause requests, and uses the tutorial popup's dismissal to offer
 * switching the tutorial off.
 */
public class ActivityObserve extends ActivityNBody  implements
                      PagerAdapterObservations.slowTransitsListener,
                            ActivityNBody.UnpauseListener, PopupDialogue.OnDismissListener {


    private  View view;
    private boolean adjustTutorialPrefs = false;
    private int tutorialModePopup = PopupDialogue.TUTORIAL_CLEAR;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");
        //set the screen view to the  layout specified

        setContentView(R.layout.activity_observe);

        // The window's view, so the tutorial popup posted to it runs once that view is attached.
        view = getWindow().getDecorView();


        if (ActivitySystem.tutorialModeFlag == 1){
            view.post(new Runnable() {
                public void run() {
                    Log.d(getClass().getName(), "post runnable working");
                    showTutorialPopup();
                    // Set after showTutorialPopup returns, even when the tutorial had no file
                    // left. dismissTutorialPopup only closes the window while this is VISIBLE.
                    tutorialModePopup = PopupDialogue.TUTORIAL_VISIBLE;
                }

            });}

    }



@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_menu, menu);
    return true;
}

    /**
     * Applied straight to the running simulation thread.
     */
    public void onReceiveSlowTransitsUpdate(boolean slowTransits){
        mThreadSystem.setSlowTransits(slowTransits);

    }

    /**
     * Show the tutorial popup, using the next tutorial file from the tutorial application.
     */
    public void showTutorialPopup() {

        // Needs the application class to be TutorialApplication, or this throws
        // ClassCastException.
        TutorialApplication ta = (TutorialApplication) getApplication();
        try{
            // Throws EndOfTutorialException when no tutorial file is left. In that case no popup
            // opens and no dismiss listener is set.
            String tutorialFileName = ta.getTutorialFile();

            Log.d(getClass().getName(), "tutorial file name: " + tutorialFileName);
            PopupDialogue.initiatePopupWindow(this, tutorialFileName, PopupDialogue.TUTORIAL_DIALOGUE);

            // Registered after the window exists, so closing it calls back into onDismiss.
            PopupDialogue.setOnDismissListener(this);

        }catch(EndOfTutorialException e){
            Log.d(getClass().getName(), "end of tutorial");
        }

    }

    /**
     * Show a popup asking if the user wants to turn off the tutorial.
     */
    public void showQuerySettingsTutorialOffPopup(){

        PopupDialogue.initiatePopupWindow(this,  "",PopupDialogue.QUESTION_DIALOGUE );
    }

    /**
     * Dismiss the tutorial popup. No effect if the tutorial popup is not visible.
     */
    public void dismissTutorialPopup(){
        TutorialApplication ta = (TutorialApplication) getApplication();

        // Once the observations tutorial is done, the popup is left alone.
        if (!ta.queryObservationsTutorialDone()) {

            if (tutorialModePopup== PopupDialogue.TUTORIAL_VISIBLE) {

                PopupDialogue.dismissWindow();
            }
        }

    }

    /**
     * back pressed
     */
    @Override
    public void onBackPressed() {
        // Closes the tutorial popup before this activity finishes.
        dismissTutorialPopup();
        Intent intent = super.intentForActivity(ActivitySystem.class);
        // CLEAR_TOP brings back the existing ActivitySystem and drops the activities above it. The
        // current bodies go back with it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Needs getBodies to return an ArrayList at runtime, or the cast throws.
        intent.putParcelableArrayListExtra("bodies", (ArrayList<Body>) getBodies());
        startActivity(intent);
        finish();

    }

    /**
     * Builds a help overlay for ActivityInfo. The first pass counts candidate views to size the
     * array, and the second pass fills it. The fill loops must never add more entries than were
     * counted, or the array index overflows.
     */
    public void startActivityInfo(View view) {

        Intent intent = new Intent(this, ActivityInfo.class);
        Log.d(getClass().getName(), "here");

        ViewGroup viewgroup = (ViewGroup)view.getParent();
        View v;
        int viewStoreCount = 0;
        int i;
        for(i = 0 ; i < viewgroup.getChildCount() ;i++){
            v = viewgroup.getChildAt(i);
            if (v instanceof Button || v instanceof ImageView){
                viewStoreCount++;
            }
        }
        //count views in the system GL fragment and in the current page of the observations pager.

        FragmentSystemGL fragmentSystemGL = (FragmentSystemGL) getSupportFragmentManager()
                .findFragmentById(R.id.systemGLFragment);
        FragmentPagerObservations fragmentPagerObservations = (FragmentPagerObservations) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_pager_observe);


        //access the system gl fragment views
        ViewGroup fragmentViewgroupTop = (ViewGroup)fragmentSystemGL.getView();
        // Expects the fragment's root to hold a ViewGroup whose LinearLayout children contain the
        // buttons.
        ViewGroup fragmentFrameLayout = (ViewGroup)fragmentViewgroupTop.getChildAt(0);
        ViewGroup fragmentViewgroup = null;
    for(i = 0 ; i < fragmentFrameLayout.getChildCount() ; i++){
        view = fragmentFrameLayout.getChildAt(i);
        if (view instanceof LinearLayout) {
            // Keeps only the last LinearLayout found. The fill loop below reads just this one.
            fragmentViewgroup = (ViewGroup)fragmentFrameLayout.getChildAt(i);
            for (int j = 0; j < fragmentViewgroup.getChildCount(); j++) {
                v = fragmentViewgroup.getChildAt(j);
                if (v instanceof ImageView || v instanceof Button) {
                    viewStoreCount++;
                }
            }
        }
        }
        //now find views corresponding to current page of pager.
        // the current item is read from the pager found in the fragment's top level view group.


        ViewGroup observationsFragmentViewgroup = (ViewGroup)fragmentPagerObservations.getView();
        ViewPager viewPager;
        ViewGroup pagerLayout = (ViewGroup)observationsFragmentViewgroup.getChildAt(0);
        // The pager is expected as the first child of the fragment root's first child.
        viewPager = (ViewPager)pagerLayout.getChildAt(0);
        int currentPage = viewPager.getCurrentItem();


        // Folds the page index to 0 or 1. For example, item 3 becomes 1 and is treated as the
        // transit page.
        currentPage = Math.min(1,currentPage);
        // The pager's children are every page it currently holds, so matching views on
        // neighbouring pages are counted as well.
        ViewGroup page,pageLayout;
        for(i = 0 ; i < viewPager.getChildCount() ;i++) {
            page = (ViewGroup) viewPager.getChildAt(i);
            pageLayout = (ViewGroup)page.getChildAt(0);
            for (int j = 0; j < pageLayout.getChildCount(); j++) {
                view = pageLayout.getChildAt(j);
                if (currentPage == 0)// first page of pager is RV graphs
                {
                    //page 0 of pager cycle is this
                    if (view instanceof ViewObservationRVSpectrum || view instanceof ViewObservationRVPlot) {
                        viewStoreCount++;
                    }
                } else if (currentPage == 1) {
                    //page 1 of pager cycle is this
                    if (view instanceof ViewObservationTransitPlot|| view instanceof ViewObservationResolvedTransitPlot) {
                        viewStoreCount++;
                    }
                } // if currentPage ==
            }//for(int j = 0
        }//for( i =0
        // With nothing counted, ActivityInfo still starts, only without the "views" extra.
        if (viewStoreCount > 0){

            // init rect list info array
            int arrayCounter = 0;
            ViewRectInfoList[] viewList = new ViewRectInfoList[viewStoreCount];
            for(i = 0 ; i < viewgroup.getChildCount() ;i++){
                v = viewgroup.getChildAt(i);
                if (v instanceof ButtonHelp || v instanceof ImageButtonHelp
                        ){
                    viewList[arrayCounter] = new ViewRectInfoList();
                    viewList[arrayCounter].setRectAndTextFromButtonHelp(v);
                    arrayCounter++;

                }
            }
            for(i = 0 ; i < fragmentViewgroup.getChildCount() ;i++){
                view = fragmentViewgroup.getChildAt(i);
                if (view instanceof ImageButtonHelp || view instanceof ButtonHelp
                        ){
                    viewList[arrayCounter] = new ViewRectInfoList();
                    viewList[arrayCounter].setRectAndTextFromButtonHelp(view);
                    arrayCounter++;

                }

            }

            for(i = 0 ; i < viewPager.getChildCount() ;i++){
                page = (ViewGroup)viewPager.getChildAt(i);
                pageLayout = (ViewGroup)page.getChildAt(0);
                for (int j = 0; j < pageLayout.getChildCount(); j++) {
                    view = pageLayout.getChildAt(j);
                    if (currentPage == 0)// first page of pager is RV graphs
                    {
                        //page 0 of pager cycle is this
                        if (view instanceof ViewObservationRVSpectrum) {
                            ViewObservationRVSpectrum vrs = (ViewObservationRVSpectrum)view;

                            viewList[arrayCounter] = new ViewRectInfoList();
                            viewList[arrayCounter].setRectFromView(view);
                            viewList[arrayCounter].setInfoText(vrs.getHelp());


                            arrayCounter++;
                        }
                        if (view instanceof ViewObservationRVPlot) {
                            ViewObservationRVPlot vop = (ViewObservationRVPlot)view;
                            viewList[arrayCounter] = new ViewRectInfoList();
                            viewList[arrayCounter].setRectFromView(view);
                            viewList[arrayCounter].setInfoText(vop.getHelp());
                            arrayCounter++;
                        }
                   }// if current item == 0
                   else if (currentPage == 1)
                    {
                        //page 1 of pager cycle is this
                        if (view instanceof ViewObservationTransitPlot ) {
                            ViewObservationTransitPlot vop = (ViewObservationTransitPlot)view;
                            viewList[arrayCounter] = new ViewRectInfoList();
                            viewList[arrayCounter].setRectFromView(view);
                            viewList[arrayCounter].setInfoText(vop.getHelp());
                            arrayCounter++;
                        }
                        if (view instanceof ViewObservationResolvedTransitPlot)
                        {
                            ViewObservationResolvedTransitPlot vortp = (ViewObservationResolvedTransitPlot)view;
                            viewList[arrayCounter] = new ViewRectInfoList();
                            viewList[arrayCounter].setRectFromView(view);
                            viewList[arrayCounter].setInfoText(vortp.getHelp());
                            arrayCounter++;
                        }
                    } // else if currentPage ==

                }//for(int j = 0
            }//for( i =0
            intent.putExtra("views", viewList);
        }//if viewStoreCount

        startActivity(intent);

    }

    @Override
    public void onReceiveUnpause() {
        Log.d(getClass().getName(), "do nothing");

    }

    @Override
    public void onDismiss() {
        // The field is not saved, so the question is shown at most once per instance of this
        // activity.
        TutorialApplication ta = (TutorialApplication) getApplication();
        //if tutorial has been dismissed in this view, and the user has not already been queried
        if (ta.queryObservationsTutorialDone() && !adjustTutorialPrefs) {
            //show query window
            showQuerySettingsTutorialOffPopup();
            //set query shown.
            adjustTutorialPrefs = true;
        }
    }

    public void openQuestionnaireWebPage(View view) {
        Intent webPageIntent = new Intent(Intent.ACTION_VIEW);
        // startActivity throws ActivityNotFoundException if no app can handle the link.
        webPageIntent.setData(Uri.parse("https://questionnaire.example/questionnaire.html"));

        startActivity(webPageIntent);
    }

}
