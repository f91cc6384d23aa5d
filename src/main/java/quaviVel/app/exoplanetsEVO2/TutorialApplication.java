package quaviVel.app.exoplanetsEVO2;

import android.app.Application;
import android.util.Log;

/**
 * TutorialApplication.java
 * 
 * Application-wide state that tracks which tutorial pages have
 * been handed out and whether the setup and observation
 * tutorials have been completed.
 */

public class TutorialApplication extends Application {
	/**
	 * Each counter is the index of the next page to hand out from its order array. It only grows
	 * until resetCounter sets it back to 0.
	 */
	private int _tutorialCounter = 0;
	private String _tutorialOrder[] = {"tutorial_observe_mode"};
	private int _activitySystemTutorialCounter = 0;
	private String _activitySystemTutorialOrder[] = {"tutorial_star_select", "tutorial_planet_select", "tutorial_launch_planet", "tutorial_click_observe"} ;
	private boolean _setupTutorialDoneFlag = false;
	private boolean _observationsTutorialDoneFlag = false;

	/**
	 * Hands out pages in array order, one per call. Once all are used, every call throws
	 * EndOfTutorialException until resetCounter.
	 */
	public String getTutorialFile() throws EndOfTutorialException {
		Log.d(getClass().getName(), "_tutorialCounter " + _tutorialCounter);
		if(_tutorialCounter >= _tutorialOrder.length) {
			throw new EndOfTutorialException(); //tutorial has finished
		}
		return _tutorialOrder[_tutorialCounter++];
	}
	
	public String getActivitySystemTutorialFile() throws EndOfTutorialException {
		Log.d(getClass().getName(), "_activitySystemTutorialCounter " + _activitySystemTutorialCounter);
		if(_activitySystemTutorialCounter >= _activitySystemTutorialOrder.length) {
			throw new EndOfTutorialException(); //tutorial has finished
		}
		return _activitySystemTutorialOrder[_activitySystemTutorialCounter++];
	}
	
	@Override
	public void onCreate() {
		
	}
	
	/**
	 * Rewinds both page sequences as well as clearing the flags.
	 */
	public void resetCounter() { 
		_tutorialCounter = 0;
		_activitySystemTutorialCounter = 0;
		_setupTutorialDoneFlag = false; //set to false so the setup tutorial can be shown again
		_observationsTutorialDoneFlag = false; //set to false so the observation tutorial can be shown again
	}
	
	public void tutorialOff() { //set flags to true so tutorial won't be shown until user toggles back to tutorial on
		setupTutorialDone();
		observationsTutorialDone();
	}
	
	public void tutorialOn() { //set all flags to false, so tutorial can be shown
		resetCounter();
	}
	
	public void setupTutorialDone() {
		_setupTutorialDoneFlag = true;
	}
	
	public void observationsTutorialDone() {
		_observationsTutorialDoneFlag = true;
	}
	
	public boolean querySetupTutorialDone() {
		return _setupTutorialDoneFlag;
	}
	
	public boolean queryObservationsTutorialDone() {
		// Handing out the last observation page counts as finishing that tutorial, so the flag is
		// set here even if observationsTutorialDone was never called.
		if(_tutorialCounter >= _tutorialOrder.length && _observationsTutorialDoneFlag == false) {
			observationsTutorialDone();
		}
		return _observationsTutorialDoneFlag;
	}
	      
}
