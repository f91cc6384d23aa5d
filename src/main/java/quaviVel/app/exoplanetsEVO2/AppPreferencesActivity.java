/*
 * Shows the settings screen built from the app_preferences XML, with one options menu item whose
 * id 0 opens ShowSettingsActivity.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

public class AppPreferencesActivity extends PreferenceActivity {
	/**
	 * Package-visible key of the tutorial mode setting.
	 */
	final static String TUTORIAL_MODE_PREF_KEY = "tutorial_mode";
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);
    }
       
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Show current settings");
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            startActivity(new Intent(this, ShowSettingsActivity.class));
            return true;
        }
        // Any other item id is reported as not handled.
        return false;
    }
	
}
