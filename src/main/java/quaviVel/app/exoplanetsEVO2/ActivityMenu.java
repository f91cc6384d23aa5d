/*
 * The main menu. It starts crash reporting, creates the database singleton on a background thread,
 * and resets the application's tutorial counter on every resume. Click handlers open the system,
 * settings and about screens, and before the system screen opens, the tutorial preference is
 * copied into TutorialApplication.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;

public class ActivityMenu extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//To enable crash reporting using crashlytics
		Crashlytics.start(this);
		
		setContentView(R.layout.activity_menu);
        // Inside the anonymous Runnable, this would refer to the Runnable, so the activity is
        // captured in a final local.
        final ActivityMenu menu = this;
        new Thread(new Runnable() {
            public void run () {
                // Called only for its side effect of creating the instance off the main thread;
                // the result is discarded.
                DatabaseConnector.getInstance(menu);
            }
        }).start();
	}
	
    @Override
	public void onResume() {
		super.onResume();
				
		TutorialApplication ta = (TutorialApplication) getApplication();
		ta.resetCounter();
	}
	
// Display the menu options
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}
	
// Creating intents for the activities
	
	public void startActivitySystemPlay(View view) {
		
		Intent intent=new Intent(this, ActivitySystem.class);
		
		// When the preference has never been set, tutorial mode counts as on.
		boolean tutorialMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
				getBoolean(AppPreferencesActivity.TUTORIAL_MODE_PREF_KEY, true);
		
		//Following block is to test the contents of tutorial_mode
		Log.d(getClass().getName(), "tutorial testing");
		
		TutorialApplication ta = (TutorialApplication) getApplication();
		
		if(tutorialMode) {
			Log.d(getClass().getName(), "tutorial on");
			ta.tutorialOn();
		}
		
		else {
			Log.d(getClass().getName(), "tutorial off");
			ta.tutorialOff();
		}
		
		// Tutorial state is set on the application before launching, so the system screen sees the
		// chosen mode.
		startActivity(intent);
	}
	
	public void startActivitySettings(View view) {
		
		Intent intent=new Intent(this, AppPreferencesActivity.class);
		startActivity(intent);
	}
	
	public void startActivityAbout(View view) {
		
		Intent intent=new Intent(this, ActivityAbout.class);
		startActivity(intent);
	}
}
