/*
 * Follows a planet from the system screen into the observation screen and checks what each pager
 * page shows. Page one shows the star's radial velocity crossing zero, page two a transit dip of
 * (r/R)², and page three turns slow transits on; a separate test checks the time-axis ticks. The
 * plot threads really run, so their private lists are read by reflection, copied with retries
 * while the threads change them, and awaited with TestSupport.waitUntil.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ObserveTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
    }

    /** A SurfaceView's callbacks run here only when fired. */
    static List<Float> plotValues(SurfaceView plot, String values) throws Exception {
        // Each registered callback receives surfaceCreated with the fake holder, and after that
        // the view's mThread field is set.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(plot).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Object thread = TestSupport.field(plot, "mThread");
        // Returns the thread's own list, not a copy, so the values keep changing after this
        // returns.
        return (List<Float>) TestSupport.field(thread, values);
    }

    /** A copy of a plot's values, which its thread changes meanwhile. */
    static List<Float> snapshot(List<Float> values) {
        while (true) {
            try {
                // The loop has no limit and returns the first copy that completes without
                // throwing.
                return new ArrayList<>(values);
            } catch (ConcurrentModificationException | NoSuchElementException | IndexOutOfBoundsException e) {
                // the thread changed the list: read it again
            }
        }
    }

    /** Launches the placed planet with a drag on the GL view, then turns the view edge-on. */
    static void launchAndViewEdgeOn(ActivitySystem system) throws Exception {
        ViewSystemGL gl = (ViewSystemGL) system.findViewById(R.id.viewSystemGL);
        long t = SystemClock.uptimeMillis();
        // Down at (240, 207), then eight moves 10 px lower every 20 ms, and up at y 287 after 200
        // ms.
        float x = 240, y = 207;
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++)
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 10 * i, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 80, 0));
        // One second later come two taps at (50, 50) 100 ms apart, each 30 ms long; the assertion
        // below shows this pair leaves the view type as plane.
        t += 1000;
        for (int i = 0; i < 2; i++) {
            gl.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 50, 50, 0));
            gl.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertEquals("plane", gl.getViewParameters().getCharSequence("viewType").toString());
    }

    static ActivityController<ActivityObserve> observe(ActivityController<ActivitySystem> system) {
        system.get().findViewById(R.id.observe_button).performClick();
        Intent intent = shadowOf(system.get()).getNextStartedActivity();
        // The system screen is paused and stopped before the observe screen is built, as in a real
        // switch between screens.
        system.pause().stop();
        // The observe screen is built from the exact intent the observe button sent, so it
        // receives the real extras.
        ActivityController<ActivityObserve> observe = Robolectric.buildActivity(ActivityObserve.class, intent).setup();
        // Idling the main looper runs the work posted during setup before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return observe;
    }

    @Test
    public void observingShowsTheStarsWobbleAndThePlanetsTransits() throws Exception {
        ActivityController<ActivitySystem> systemController = TestSupport.play(true);
        TestSupport.starAndPlanet(systemController);
        launchAndViewEdgeOn(systemController.get());
        ActivityController<ActivityObserve> controller = observe(systemController);
        final ActivityObserve observe = controller.get();
        final ViewSystemGL gl = (ViewSystemGL) observe.findViewById(R.id.viewSystemGL);
        OrbitRenderer renderer = TestSupport.glHost(gl);
        assertEquals("plane", gl.getViewParameters().getCharSequence("viewType").toString());
        // Both the star and the planet reached the observe screen.
        assertEquals(2, observe.getBodiesSize());

        // The tutorial's observation popup; closing it asks whether to turn the tutorial off.
        PopupWindow popup = (PopupWindow) TestSupport.staticField(PopupDialogue.class, "_pwindow");
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_close_popup).performClick();
        PopupWindow question = (PopupWindow) TestSupport.staticField(PopupDialogue.class, "_pwindow");
        assertTrue(question.isShowing());
        // Choosing the turn-off option closes the question and writes tutorial_mode as false.
        question.getContentView().findViewById(R.id.radio_turn_off_tutorial).performClick();
        assertFalse(question.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(observe).getBoolean("tutorial_mode", true));

        // Page one: the star's radial velocity changes sign as the planet goes round.
        final List<Float> rv = plotValues((SurfaceView) observe.findViewById(R.id.viewObservationRVPlot), "mXValues");
        // The spectrum view's callbacks are fired too; its mBodies list is read only for that
        // effect.
        plotValues((SurfaceView) observe.findViewById(R.id.viewObservationRVSpectrum), "mBodies");
        // Waits until the values include both a positive and a negative entry.
        TestSupport.waitUntil(() -> Collections.max(snapshot(rv)) > 0f && Collections.min(snapshot(rv)) < 0f);

        // Page two: the brightness dips at a transit by (r/R)^2.
        ViewPager pager = (ViewPager) observe.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        // Idling applies the page change so the transit page's views exist before they are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Float> brightness = plotValues(
                (SurfaceView) observe.findViewById(R.id.viewObservationTransitPlot), "mDeltaYValues");
        TestSupport.waitUntil(() -> Collections.min(snapshot(brightness)) < 1f);
        List<Body> bodies = observe.getBodies();
        float ratio = bodies.get(1).getRadius() / bodies.get(0).getRadius();
        // A planet of radius r in front of a star of radius R blocks πr²/πR² of its disc. With r/R
        // = 0.1 the lowest brightness is 0.99, checked within 1e-6.
        assertEquals(1f - ratio * ratio, Collections.min(snapshot(brightness)), 1e-6f);

        // Page three slows transits and zooms onto the star.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting page three sets mSlowTransits on the system thread, and going back to page two
        // clears it.
        assertTrue((Boolean) TestSupport.field(observe.mThreadSystem, "mSlowTransits"));
        TestSupport.waitUntil(() -> gl.checkSlowTransit());
        // Polls until the renderer's view width drops below 0.1 AU.
        TestSupport.waitUntil(() -> renderer.getViewWidthInAU() < 0.1f);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) TestSupport.field(observe.mThreadSystem, "mSlowTransits"));

        observe.findViewById(R.id.questionnaireButton).performClick();
        // The questionnaire button sends an ACTION_VIEW intent, leaving the target to the system.
        assertEquals(Intent.ACTION_VIEW, shadowOf(observe).getNextStartedActivity().getAction());

        observe.onBackPressed();
        // Back starts ActivitySystem with both bodies as a parcelable list and finishes this
        // screen.
        Intent back = shadowOf(observe).getNextStartedActivity();
        assertEquals(ActivitySystem.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getParcelableArrayListExtra("bodies").size());
        assertTrue(observe.isFinishing());
        // The controller finishes the activity's lifecycle so its threads get their stop and
        // destroy callbacks before the test ends.
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static Map<Float, String> timeTicks(float timeStart, float timeEnd) throws Exception {
        // The private static method is reached by reflection; null is passed as the receiver
        // because the method is static.
        Method ticks = ViewObservationPlot.class.getDeclaredMethod("timeTickDataLocations", float.class, float.class);
        ticks.setAccessible(true);
        // A TreeMap sorts ticks by position, so values come out in ascending key order.
        return new TreeMap<>((Map<Float, String>) ticks.invoke(null, timeStart, timeEnd));
    }

    @Test
    public void timeAxisTicksStepWithTheRangeShown() throws Exception {
        // A year shown: every three months, named by month, within the range.
        Map<Float, String> year = timeTicks(1.1f, 0.1f);
        assertEquals(List.of("Apr", "Jul", "Oct", "Jan"), new ArrayList<>(year.values()));
        assertEquals(1f, Collections.max(year.keySet()), 1e-5f);
        // Three hours shown: every hour, as the hour of the day.
        Map<Float, String> hours = timeTicks(26.5f * ViewObservationPlot.HOUR, 23.5f * ViewObservationPlot.HOUR);
        assertEquals(List.of("0:00", "1:00", "2:00"), new ArrayList<>(hours.values()));
        // Ten years shown: every three years, as the year.
        assertEquals(List.of("2017", "2020", "2023"), new ArrayList<>(timeTicks(10f, 0f).values()));
    }
}
