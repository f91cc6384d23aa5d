/*
 * Inflates the activity_about layout when the activity is created, and holds no state and handles
 * no input of its own.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about text.
 */
public class ActivityAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
