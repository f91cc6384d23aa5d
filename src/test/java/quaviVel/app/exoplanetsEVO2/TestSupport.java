/*
 * Helpers that take the app through the steps a user would. play goes from the menu to the system
 * screen, openOverlay and drop carry one body through the drag overlay and hand its result back,
 * and starAndPlanet chains these twice. GLSurfaceView never calls its renderer here, so glHost
 * calls the renderer's callbacks itself, and waitUntil polls while idling the main looper so the
 * simulation threads' posted work runs. openOverlay pauses the system controller and drop resumes
 * it, so these two must be used in pairs.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: a fresh install, the GL host's part and waiting on the app's threads.
 */
final class TestSupport {

    private TestSupport() {}

    /** Static state lives on across tests in one JVM: start each test as a fresh install does. */
    static void freshInstall() throws Exception {
        // Clearing both statics makes the next getInstance open the catalogue again instead of
        // reusing the last test's database.
        setStatic(DatabaseConnector.class, "mInstance", null);
        setStatic(DatabaseConnector.class, "mDatabase", null);
    }

    /** The menu's Play with the tutorial setting given, then the system screen it starts. */
    static ActivityController<ActivitySystem> play(boolean tutorial) throws Exception {
        // commit writes synchronously, so the setting is stored before the menu below reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tutorial_mode", tutorial).commit();
        ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
        DatabaseConnector.getInstance(menu); // waits for the menu's thread that opens the catalogue
        menu.findViewById(R.id.button_menu_playmode).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the system screen is
        // built with exactly what Play sent.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<ActivitySystem> system = Robolectric.buildActivity(ActivitySystem.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return system;
    }

    /** Presses a button of the screen and opens the screen it starts, as the app starts it. */
    static <T extends Activity> T pressAndOpen(Activity screen, int buttonId, Class<T> opened) {
        screen.findViewById(buttonId).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        T activity = Robolectric.buildActivity(opened, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps body number menuIndex in the body menu, which opens the drag overlay. */
    static TransparentDragOverlay openOverlay(ActivityController<ActivitySystem> controller, int menuIndex) {
        ActivitySystem system = controller.get();
        LinearLayout menuViews = (LinearLayout) system.findViewById(R.id.systemMenuViews);
        View body = menuViews.getChildAt(menuIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a user takes a moment
        long t = SystemClock.uptimeMillis();
        // A tap at (20, 20) in the item's own coordinates, with the finger lifted 50 ms after it
        // goes down.
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // The menu starts the overlay for a result, so the intent has to be taken from the
        // for-result queue.
        Intent overlayIntent = shadowOf(system).getNextStartedActivityForResult().intent;
        // Paused to stand for the overlay covering the screen. drop resumes it after handing back
        // the result.
        controller.pause();
        TransparentDragOverlay overlay =
                Robolectric.buildActivity(TransparentDragOverlay.class, overlayIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return overlay;
    }

    /** Drags the body in the overlay from where it was picked up to (x, y) and lifts the finger. */
    static void drop(ActivityController<ActivitySystem> controller, TransparentDragOverlay overlay, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Presses down at (20, 20), where openOverlay tapped, then moves to (x, y) and lifts
        // there.
        overlay.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        overlay.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        overlay.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Hands the overlay's result code and intent to the system screen as its activity result,
        // using the overlay's own intent as the request.
        shadowOf(controller.get()).receiveResult(overlay.getIntent(), shadowOf(overlay).getResultCode(),
                shadowOf(overlay).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Places one body from the menu: the overlay is opened and then dropped at (x, y).
     */
    static void place(ActivityController<ActivitySystem> controller, int menuIndex, int x, int y) {
        drop(controller, openOverlay(controller, menuIndex), x, y);
    }

    /** A star, then a planet once the view has zoomed out from the star, as a user places them. */
    static OrbitRenderer starAndPlanet(ActivityController<ActivitySystem> controller) throws Exception {
        final ViewSystemGL gl = (ViewSystemGL) controller.get().findViewById(R.id.viewSystemGL);
        final OrbitRenderer renderer = glHost(gl);
        place(controller, 0, 110, 210);
        // The planet is only dropped once the view is at least 3 AU wide, so its finger point maps
        // at the zoomed-out scale.
        waitUntil(() -> renderer.getViewWidthInAU() >= 3f);
        place(controller, 2, 240, 207);
        // Waits on the GL view's private state until the system is paused and holds two bodies,
        // the state that placing a planet leaves.
        waitUntil(() -> Boolean.TRUE.equals(field(gl, "mSystemIsPaused"))
                && ((java.util.List<?>) field(gl, "mSystemBodies")).size() == 2);
        // One more frame, so the renderer's view matches the final placement before
        // pointInOrbitPlane is used.
        renderer.onDrawFrame(null);
        return renderer;
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField looks only at cls itself. A field that cls inherits throws
        // NoSuchFieldException.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object staticField(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Walks up the superclasses until the field is found. When it runs out of classes, the last
     * NoSuchFieldException is thrown.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> cls = owner.getClass();
        while (true) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
                if (cls == null) throw e;
            }
        }
    }

    /** GLSurfaceView never calls its renderer here, so the test plays the GL host's part. */
    static OrbitRenderer glHost(ViewSystemGL view) throws Exception {
        OrbitRenderer renderer = (OrbitRenderer) field(view, "mRenderer");
        // The GL arguments are null, so these calls must not touch them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(null);
        return renderer;
    }

    /** Runs the main looper and waits on the simulation threads until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time, after which the wait fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check runs whatever the simulation threads posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives the simulation threads time to move on between checks.
            Thread.sleep(20);
        }
    }
}
