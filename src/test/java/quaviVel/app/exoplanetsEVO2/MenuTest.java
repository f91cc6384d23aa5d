/*
 * Drives ActivityMenu under Robolectric. Its three buttons must start the system, settings and
 * about screens, and the play button must turn the tutorial_mode preference into the flags kept in
 * TutorialApplication. Started intents are read back from the activity's shadow, and the
 * preference is written directly, so both the unset case and the off case are covered.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
    }

    @Test
    public void theMenuStartsItsThreeScreensAndPlayAppliesTheTutorialSetting() {
        ActivityController<ActivityMenu> controller = Robolectric.buildActivity(ActivityMenu.class).setup();
        ActivityMenu menu = controller.get();
        // The cast succeeds only if the manifest's application class is TutorialApplication, which
        // holds the tutorial progress shared between screens.
        TutorialApplication ta = (TutorialApplication) menu.getApplication();

        // Never set, the tutorial is on.
        menu.findViewById(R.id.button_menu_playmode).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the preceding click.
        assertEquals(ActivitySystem.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // With the preference never written, play starts the tutorial, so its setup step is not
        // yet done.
        assertFalse(ta.querySetupTutorialDone());

        // commit writes synchronously, so the next click already reads false.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("tutorial_mode", false).commit();
        menu.findViewById(R.id.button_menu_playmode).performClick();
        assertEquals(ActivitySystem.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // With the tutorial off, play marks both the setup and the observations steps as done.
        assertTrue(ta.querySetupTutorialDone());
        assertTrue(ta.queryObservationsTutorialDone());

        // Coming back to the menu starts the tutorial again.
        controller.pause().resume();
        // A pause followed by a resume clears the setup flag again, even though the preference is
        // still off.
        assertFalse(ta.querySetupTutorialDone());

        menu.findViewById(R.id.button_menu_settings).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(AppPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        menu.findViewById(R.id.button_menu_about).performClick();
        assertEquals(ActivityAbout.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
