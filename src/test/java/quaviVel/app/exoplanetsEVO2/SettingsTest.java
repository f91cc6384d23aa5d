/*
 * Robolectric tests for the preferences screen, the screen that prints the current settings, and
 * the about screen. The tutorial checkbox starts checked, and each click flips the stored
 * tutorial_mode boolean. The preferences screen's first menu item starts the show-settings screen,
 * and its intent is reused to build fresh copies, each showing the value stored at the time it is
 * built.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String shownSettings(Intent intent) {
        ShowSettingsActivity show = Robolectric.buildActivity(ShowSettingsActivity.class, intent).setup().get();
        return ((TextView) show.findViewById(R.id.settings_text_view)).getText().toString();
    }

    @Test
    public void theTutorialSettingIsSwitchedAndShown() {
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        @SuppressWarnings("deprecation")
        CheckBoxPreference tutorial = (CheckBoxPreference) settings.findPreference(AppPreferencesActivity.TUTORIAL_MODE_PREF_KEY);
        assertTrue(tutorial.isChecked());

        tutorial.performClick(settings.getPreferenceScreen());
        // It is read back with a default of true, so a missing key could not pass as off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("tutorial_mode", true));
        // Menu item 0 is the one that starts the show-settings screen.
        shadowOf(settings).clickMenuItem(0);
        Intent show = shadowOf(settings).getNextStartedActivity();
        assertEquals(ShowSettingsActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Tutorial: off", shownSettings(show));

        tutorial.performClick(settings.getPreferenceScreen());
        // A new show screen built from the same intent reads the setting again, so it shows the
        // second click.
        assertEquals("Tutorial: on", shownSettings(show));
    }

    @Test
    public void aboutShowsTheAboutText() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // The about text sits in the first child of the content view's first child.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) scroll.getChildAt(0);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
        assertEquals(about.getString(R.string.title_activity_about), about.getTitle().toString());
    }
}
