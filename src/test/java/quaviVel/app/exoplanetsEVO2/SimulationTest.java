/*
 * Robolectric tests for touching and running the simulation: picking a body from screen
 * coordinates, launching a planet by dragging, changing speed, pausing, removing a body and
 * stopping the simulation thread. screenPoint maps a body's position in AU to pixels for a
 * top-down view, and the picking test uses the same mapping in fractions of the view. The launch
 * test sends timed touch events to the GL view and draws frames by hand between them. It then
 * reads private fields of the view to see the selection, drag velocity and pause state that the
 * view shares with the simulation thread.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
    }

    /**
     * Sends a single-pointer touch at (x, y) with down time and event time both set to time, so
     * callers must give a gesture's events increasing times.
     */
    private static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** The screen point of a body seen from above, for a touch on it. */
    private static float[] screenPoint(ViewSystemGL gl, OrbitRenderer renderer, Body body) {
        // The origin is the view's centre and screen y grows downward; x spans width AU across the
        // view, y spans width over aspect AU. At 3.2 AU on a 320 by 470 view, x = 0.8 gives (0.5 +
        // 0.25) × 320 = 240 px.
        float width = renderer.getViewWidthInAU();
        float aspect = (float) gl.getWidth() / gl.getHeight();
        return new float[]{(0.5f + body.getPosition()[0] / width) * gl.getWidth(),
                (0.5f - body.getPosition()[1] * aspect / width) * gl.getHeight()};
    }

    private static String speedText(ActivitySystem system) {
        return ((TextView) system.findViewById(R.id.text_gl_speed)).getText().toString();
    }

    @Test
    public void aTapRightOnABodyPicksItWhereverItLies() {
        OrbitRenderer renderer = new OrbitRenderer(new SystemTest.TiltContext());
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.setViewWidthInAU(3.2f);
        float aspect = 320f / 470f;
        // Sweeps a 21 by 21 grid from -1 to 1 AU with one planet each time; at i = 10 the tap
        // falls at 0.5 + 1 / 3.2 = 0.8125 of the width, and index 0 must still come back.
        for (int i = -10; i <= 10; i++) {
            for (int j = -10; j <= 10; j++) {
                Body planet = new Body();
                planet.setPosition(new float[]{0.1f * i, 0.1f * j, 0});
                renderer.setBodies(Collections.singletonList(planet));
                assertEquals(0, renderer.bodyPointingAt(0.5f + 0.1f * i / 3.2f, 0.5f - 0.1f * j * aspect / 3.2f));
            }
        }
    }

    @Test
    public void aPlanetIsLaunchedByDraggingThenControlled() throws Exception {
        ActivityController<ActivitySystem> controller = TestSupport.play(false);
        final ActivitySystem system = controller.get();
        final ViewSystemGL gl = (ViewSystemGL) system.findViewById(R.id.viewSystemGL);
        OrbitRenderer renderer = TestSupport.starAndPlanet(controller);
        // A new GL surface, as after the app lost its GL context, draws every body again.
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);

        // Select the paused planet and drag: the renderer draws the orbit meanwhile.
        float[] start = screenPoint(gl, renderer, system.getBodies().get(1));
        long t = SystemClock.uptimeMillis();
        touch(gl, MotionEvent.ACTION_DOWN, t, start[0], start[1]);
        // A touch right on the planet selects body index 1.
        assertEquals(1, TestSupport.field(gl, "mSelectedBodyNum"));
        // Eight moves 20 ms apart each pull the finger 10 px further down, with a frame drawn
        // after each.
        for (int i = 1; i <= 8; i++) {
            touch(gl, MotionEvent.ACTION_MOVE, t + 20 * i, start[0], start[1] + 10 * i);
            renderer.onDrawFrame(null);
        }
        touch(gl, MotionEvent.ACTION_UP, t + 200, start[0], start[1] + 80);
        float[] dragged = (float[]) TestSupport.field(gl, "mVelocity");
        // Moving the finger down the screen, which is toward negative y, gives a positive y
        // velocity.
        assertTrue(dragged[1] > 0f);
        // The simulation thread has the velocity, and has run on a step or two by now.
        assertArrayEquals(dragged, system.getBodies().get(1).getVelocity(), 0.2f * VecUtils.magnitude(dragged));

        // Lifting the finger set the system going; the planet moves on a closed orbit.
        assertEquals(1f, system.getSpeed(), 0f);
        final float[] launched = system.getBodies().get(1).getPosition();
        TestSupport.waitUntil(() -> VecUtils.magnitude(VecUtils.subtract(
                system.getBodies().get(1).getPosition(), launched)) > 0.1f);
        Body planet = system.getBodies().get(1);
        planet.computeOrbitalParameters(system.getBodies().get(0));
        // Eccentricity below 1 means a bound orbit rather than an escape.
        assertTrue(planet.getEccentricity() < 1f);
        renderer.onDrawFrame(null);

        ImageButton up = (ImageButton) system.findViewById(R.id.button_gl_speed_up);
        // Starting from 1, each click doubles the speed: three clicks give ×8, and three more stop
        // at the ×16 cap.
        for (int i = 0; i < 3; i++) up.performClick();
        assertEquals("\u00D78", speedText(system));
        for (int i = 0; i < 3; i++) up.performClick();
        assertEquals("\u00D716", speedText(system)); // capped
        ImageButton down = (ImageButton) system.findViewById(R.id.button_gl_speed_down);
        for (int i = 0; i < 20; i++) down.performClick();
        // Twenty halvings from 16 stop at 1/128, and one more click leaves it there.
        assertEquals(0.0078125f, system.getSpeed(), 0f); // the lowest it goes
        down.performClick();
        assertEquals(0.0078125f, system.getSpeed(), 0f);

        ImageButton playPause = (ImageButton) system.findViewById(R.id.button_gl_play_pause);
        playPause.performClick();
        // Paused, the button shows the play icon and the speed reads ×0.
        assertEquals(R.drawable.play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals("\u00D70", speedText(system));

        // Paused, the selected planet can be removed.
        TestSupport.waitUntil(() -> Boolean.TRUE.equals(TestSupport.field(gl, "mSystemIsPaused")));
        View remove = system.findViewById(R.id.button_gl_remove);
        // The remove button stays hidden until a body is tapped while paused.
        assertEquals(View.INVISIBLE, remove.getVisibility());
        float[] at = screenPoint(gl, renderer, system.getBodies().get(1));
        t = SystemClock.uptimeMillis();
        touch(gl, MotionEvent.ACTION_DOWN, t, at[0], at[1]);
        touch(gl, MotionEvent.ACTION_UP, t + 50, at[0], at[1]);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(1, system.getBodiesSize());
        // The removal reaches the GL view's own list asynchronously before the frame is drawn.
        TestSupport.waitUntil(() -> ((java.util.List<?>) TestSupport.field(gl, "mSystemBodies")).size() == 1);
        renderer.onDrawFrame(null);

        playPause.performClick();
        assertEquals(R.drawable.pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        controller.pause().stop().destroy();
        // The screen's simulation thread ends with it.
        system.mThreadSystem.join(2000);
        assertFalse(system.mThreadSystem.isAlive());
    }
}
