/*
 * Robolectric tests that drive the system screen as a user would. They start it from the menu with
 * the tutorial on or off, place a star and then a planet through the drag overlay, and check the
 * popups, the body menu and where a placed body ends up. Each test first clears the static
 * database state through TestSupport.freshInstall, and every step that needs the app's threads or
 * the GL renderer goes through TestSupport. The tutorial popup is read from PopupDialogue's static
 * window, so a check on it only holds while a tutorial page is expected.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
    }

    /**
     * Gives the resource id that the tutorial popup's image was created from, read through the
     * drawable's shadow. The test fails if the static window is not showing, and a null window
     * throws a NullPointerException.
     */
    private static int tutorialImage() throws Exception {
        PopupWindow popup = (PopupWindow) TestSupport.staticField(PopupDialogue.class, "_pwindow");
        assertTrue(popup.isShowing());
        ImageView image = (ImageView) popup.getContentView().findViewById(R.id.popup_image_view);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placesAStarThenAPlanetThroughTheOverlay() throws Exception {
        ActivityController<ActivitySystem> controller = TestSupport.play(true);
        ActivitySystem system = controller.get();
        LinearLayout menuViews = (LinearLayout) system.findViewById(R.id.systemMenuViews);
        // With no body placed yet the menu lists stars: six views, against eight once it switches
        // to planets.
        assertEquals(6, menuViews.getChildCount());
        // The first tutorial page is star selection, the same first page that
        // tutorialPagesComeInOrderThenEnd gets.
        assertEquals(R.drawable.tutorial_star_select, tutorialImage());

        // Drops menu item 0 at (110, 210) and then item 2 at (240, 207), and returns the renderer
        // with a frame drawn.
        OrbitRenderer renderer = TestSupport.starAndPlanet(controller);

        List<Body> bodies = system.getBodies();
        assertEquals("Sun", bodies.get(0).getName());
        assertEquals("Earth", bodies.get(1).getName());
        // The planet lies where the orbit plane is under the finger's screen point (the frame
        // follows the centre of mass, which the Sun's mass keeps close to it).
        View gl = system.findViewById(R.id.viewSystemGL);
        int[] glOnScreen = new int[2];
        gl.getLocationOnScreen(glOnScreen);
        // The finger point is turned into fractions of the GL view. For example, a view at (0, 50)
        // that is 480 by 800 gives (0.5, 0.196).
        float[] drop = renderer.pointInOrbitPlane((240f - glOnScreen[0]) / gl.getWidth(),
                (207f - glOnScreen[1]) / gl.getHeight());
        // Comparing Earth minus Sun, rather than Earth alone, cancels the small shift of the frame
        // toward the centre of mass.
        float[] separation = VecUtils.subtract(bodies.get(1).getPosition(), bodies.get(0).getPosition());
        assertArrayEquals(drop, separation, 0.01f);
        // Keeps the test from passing trivially with both vectors near the star.
        assertTrue(VecUtils.magnitude(drop) > 0.5f);
        // Placing a planet pauses the system and hides the menu for the two buttons.
        assertEquals(0f, system.getSpeed(), 0f);
        assertFalse(menuViews.isShown());
        assertEquals(View.VISIBLE, system.findViewById(R.id.observe_button).getVisibility());
        assertEquals(View.VISIBLE, system.findViewById(R.id.more_planets_button).getVisibility());
        assertEquals(R.drawable.tutorial_launch_planet, tutorialImage());

        // The overlay types out the body's facts; lifting the finger where the body was picked
        // up adds nothing.
        system.findViewById(R.id.more_planets_button).performClick();
        // Index 4, now in the eight-entry planet list, is the body whose facts read Jupiter below.
        TransparentDragOverlay overlay = TestSupport.openOverlay(controller, 4);
        // Ten seconds of main-looper time lets the typed text build up before it is read. Only its
        // opening lines are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView typed = (TextView) PopupDialogue._layout.findViewById(R.id.popup_typewriter);
        assertTrue(typed.getText().toString().startsWith("Name: Jupiter\nMass: 1.00 Mj\nRadius: 1.00 Rj\n"));
        // Dropping at (20, 20), the same point drop presses down on, means the finger never moves,
        // so the body count stays at two.
        TestSupport.drop(controller, overlay, 20, 20);
        assertEquals(2, system.getBodiesSize());

        system.onBackPressed();
        assertEquals(ActivityMenu.class.getName(), shadowOf(system).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheTutorialOffNoPopupShows() throws Exception {
        // Clears any window left by an earlier test, so the null check below only passes if
        // play(false) opens no popup.
        TestSupport.setStatic(PopupDialogue.class, "_pwindow", null);
        TestSupport.play(false);
        assertEquals(null, TestSupport.staticField(PopupDialogue.class, "_pwindow"));
    }

    @Test
    public void hintShowsWhatAnOrbitIsUntilClosed() throws Exception {
        ActivitySystem system = TestSupport.play(false).get();
        ArrayList<View> hint = new ArrayList<>();
        // Finds the hint button by its text and takes the first match.
        system.getWindow().getDecorView().findViewsWithText(hint, system.getString(R.string.button_hint),
                View.FIND_VIEWS_WITH_TEXT);
        // With the "\\A" delimiter, the whole raw file comes back as one token.
        String file = new Scanner(system.getResources().openRawResource(R.raw.what_is_an_orbit))
                .useDelimiter("\\A").next();
        // Runs twice to show that the hint opens again after it is closed.
        for (int i = 0; i < 2; i++) {
            hint.get(0).performClick();
            PopupWindow popup = (PopupWindow) TestSupport.staticField(PopupDialogue.class, "_pwindow");
            assertTrue(popup.isShowing());
            TextView text = (TextView) popup.getContentView().findViewById(R.id.popup_text_view);
            // Both sides are trimmed, so whitespace at the ends doesn't count.
            assertEquals(file.trim(), text.getText().toString().trim());
            popup.getContentView().findViewById(R.id.btn_close_popup).performClick();
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void tutorialPagesComeInOrderThenEnd() throws Exception {
        TutorialApplication ta = (TutorialApplication) RuntimeEnvironment.getApplication();
        ta.tutorialOn();
        // Each call moves on to the next page, so these four calls must stay in this order.
        assertEquals("tutorial_star_select", ta.getActivitySystemTutorialFile());
        assertEquals("tutorial_planet_select", ta.getActivitySystemTutorialFile());
        assertEquals("tutorial_launch_planet", ta.getActivitySystemTutorialFile());
        assertEquals("tutorial_click_observe", ta.getActivitySystemTutorialFile());
        // A fifth call throws EndOfTutorialException instead of giving a page.
        try {
            ta.getActivitySystemTutorialFile();
            fail("the tutorial has four pages");
        } catch (EndOfTutorialException expected) {
        }
        // The observation tutorial is counted apart from the setup pages: it is marked done after
        // one getTutorialFile call.
        assertFalse(ta.queryObservationsTutorialDone());
        assertEquals("tutorial_observe_mode", ta.getTutorialFile());
        assertTrue(ta.queryObservationsTutorialDone());
        // resetCounter starts the setup pages again from star selection.
        ta.resetCounter();
        assertEquals("tutorial_star_select", ta.getActivitySystemTutorialFile());
        ta.tutorialOff();
        assertTrue(ta.querySetupTutorialDone());
    }

    @Test
    public void theMenuOffersStarsUntilABodyExistsThenPlanets() throws Exception {
        ActivityController<ActivitySystem> controller = TestSupport.play(false);
        FragmentSystemMenu menu = (FragmentSystemMenu) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.systemMenuFragment);
        LinearLayout menuViews = (LinearLayout) controller.get().findViewById(R.id.systemMenuViews);
        // The star list's help text is saved, so the test can show it changes for planets and
        // comes back unchanged.
        String starHelp = menu.getHelp();
        menu.showPlanets();
        assertEquals(8, menuViews.getChildCount());
        assertFalse(starHelp.equals(menu.getHelp()));
        menu.showStars();
        assertEquals(6, menuViews.getChildCount());
        assertEquals(starHelp, menu.getHelp());
    }

    /**
     * Gives the renderer a context that is also its tiltListener and ignores every tilt, so it can
     * be built without an activity.
     */
    static class TiltContext extends ContextWrapper implements OrbitRenderer.tiltListener {
        TiltContext() { super(RuntimeEnvironment.getApplication()); }
        public void onTilt(float[] viewVector) {}
    }

    @Test
    public void theDropPointMapsIntoTheOrbitPlane() {
        OrbitRenderer renderer = new OrbitRenderer(new TiltContext());
        // A 400 by 200 surface. The GL argument is null, since none is used here.
        renderer.onSurfaceChanged(null, 400, 200);
        // Seen from above, the centre of the view is the centre of the system, right is +x and
        // up is +y, scaled by the view width (0.5 AU across).
        assertArrayEquals(new float[]{0f, 0f, 0f}, renderer.pointInOrbitPlane(0.5f, 0.5f), 1e-4f);
        // 0.75 is a quarter of the width right of centre: 0.25 × 400 px = 100 px, and at 0.5 AU
        // per 400 px that is 0.125.
        assertArrayEquals(new float[]{0.125f, 0f, 0f}, renderer.pointInOrbitPlane(0.75f, 0.5f), 1e-3f);
        // 0.25 is a quarter of the height above centre: 0.25 × 200 px = 50 px, and 50 × 0.5 / 400
        // = 0.0625 in +y.
        assertArrayEquals(new float[]{0f, 0.0625f, 0f}, renderer.pointInOrbitPlane(0.5f, 0.25f), 1e-3f);
    }
}
