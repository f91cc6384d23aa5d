/*
 * The package manager's launch intent supplies the class name, which is loaded by reflection,
 * narrowed to Activity, and driven through setup (create, start, resume). A recursive walk from
 * the window's decor view then prints each shown button. Nothing is asserted, so the run fails
 * only if one of these steps throws.
 */
package quaviVel.app.exoplanetsEVO2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README, not a test: Robolectric stands in for the phone, creates the
 * application and the MAIN/LAUNCHER activity named in the manifest, and this prints the resumed
 * activity and the texts of its visible buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest has no launcher entry this returns null, and the next line fails on
        // getComponent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent makes getIntent inside the activity return the same intent a
        // real start would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Resumed activity: " + activity.getClass().getName());
        printButtons(activity.getWindow().getDecorView());
    }

    private static void printButtons(View view) {
        // isShown is false for a view that is not VISIBLE or sits under such a view, so hidden
        // buttons are skipped.
        if (view instanceof Button && view.isShown()) {
            System.out.println("  button: " + ((Button) view).getText());
        }
        // Depth-first in child index order, so buttons print in the order they appear in the view
        // tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printButtons(group.getChildAt(i));
        }
    }
}
