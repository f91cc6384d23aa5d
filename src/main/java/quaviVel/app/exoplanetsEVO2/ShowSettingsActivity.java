/*
 * Reads the default shared preferences once, in onCreate, and writes a one-line summary of the
 * tutorial setting into a TextView. The text is built only at creation, so a change made while
 * this screen is open shows only after it is created again.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Shows the current values of the app's settings, read from the default shared preferences.
 */
public class ShowSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_settings);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the preference has never been set, as in ActivityMenu.
		boolean tutorialMode = prefs.getBoolean(AppPreferencesActivity.TUTORIAL_MODE_PREF_KEY, true);

		TextView settingsTextView = (TextView) findViewById(R.id.settings_text_view);
		// The label comes from string resources, while the words on and off are fixed in code.
		settingsTextView.setText(getString(R.string.tutorial_mode_title) + ": " + (tutorialMode ? "on" : "off"));
	}
}
