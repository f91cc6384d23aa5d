/*
 * Exercises ActivityInfo, the help overlay that receives a list of screen boxes paired with help
 * texts. Opened from the system screen and from the observation screen, it must hold exactly one
 * box per visible control. A touch must put that box's text into PopupDialogue's popup window, and
 * picture entries must fill an area set aside for pictures. A hand-made list checks that the
 * overlay's own popup stays clear of every box and that entries survive a Parcel round trip.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
    }

    /** Every entry has a box and a help text, and no box is counted twice. */
    private static void assertFilledOnce(ActivityInfo info, int expected) {
        // The length must equal the number of controls sent; an extra or a missing control changes
        // it.
        assertEquals(expected, info.viewInfoList.length);
        Set<RectF> boxes = new HashSet<>();
        for (ViewRectInfoList entry : info.viewInfoList) {
            assertFalse(entry.getInfoText().isEmpty());
            assertFalse(entry.getRectF().isEmpty());
            // RectF.equals compares coordinates, so HashSet.add returns false when two entries
            // share an identical box.
            assertTrue(boxes.add(entry.getRectF()));
        }
    }

    /**
     * Taps inside the box of the entry whose text equals helpText and returns the text now in the
     * popup. It throws AssertionError if no entry has that text.
     */
    private static String touch(ActivityInfo info, String helpText) throws Exception {
        for (ViewRectInfoList entry : info.viewInfoList) {
            if (entry.getInfoText().equals(helpText)) {
                RectF box = entry.getRectF();
                // Near the left edge: the menu's box runs on under the GL buttons.
                info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.left + 4, box.centerY(), 0));
                // The current popup is read from a private static field by reflection, so this
                // relies on PopupDialogue keeping its one window there.
                PopupWindow popup = (PopupWindow) TestSupport.staticField(PopupDialogue.class, "_pwindow");
                return ((TextView) popup.getContentView().findViewById(R.id.popup_text_view)).getText().toString();
            }
        }
        throw new AssertionError("no box for " + helpText);
    }

    @Test
    public void theSystemScreensHelpDescribesEachVisibleControl() throws Exception {
        ActivityController<ActivitySystem> controller = TestSupport.play(false);
        // The GL view gets its host and the scene is placed before help opens, so the collected
        // boxes reflect that set-up screen.
        TestSupport.glHost((ViewSystemGL) controller.get().findViewById(R.id.viewSystemGL));
        TestSupport.place(controller, 0, 110, 210);
        ActivityInfo info = TestSupport.pressAndOpen(controller.get(), R.id.info_button, ActivityInfo.class);
        // The menu, load, save, hint and info, and four GL buttons (remove is hidden).
        assertFilledOnce(info, 9);
        // Before any touch the popup already shows the screen's general help text.
        assertEquals(info.getString(R.string.info_screen_help), ((TextView) ((PopupWindow)
                TestSupport.staticField(PopupDialogue.class, "_pwindow")).getContentView()
                .findViewById(R.id.popup_text_view)).getText().toString());
        String speedUp = info.getString(R.string.button_gl_speed_up_help);
        // Touching a GL button's box returns exactly that button's help string.
        assertEquals(speedUp, touch(info, speedUp));
        assertEquals(info.getString(R.string.planetMenuInfo), touch(info, info.getString(R.string.planetMenuInfo)));
        // The entry whose text is Back closes the overlay, so touching it finishes the activity.
        touch(info, "Back");
        assertTrue(info.isFinishing());
    }

    @Test
    public void theObservationScreensHelpShowsThePlotsPictures() throws Exception {
        ActivityController<ActivitySystem> system = TestSupport.play(false);
        TestSupport.starAndPlanet(system);
        // ObserveTest.observe carries the system with its star and planet into ActivityObserve.
        ActivityObserve observe = ObserveTest.observe(system).get();
        ActivityInfo info = TestSupport.pressAndOpen(observe, R.id.info_button, ActivityInfo.class);
        // Info and feedback, five GL buttons, and the spectrum and the plot of page one.
        assertFilledOnce(info, 9);
        String rvPlot = info.getString(R.string.viewObservationRVPlotInfo);
        // This entry's help string names a picture, so the touch sets imageInfoPopup instead of
        // showing plain text.
        touch(info, rvPlot);
        assertTrue(info.imageInfoPopup);
        // The picture fills the box set aside for pictures.
        PopupWindow picture = (PopupWindow) TestSupport.staticField(PopupDialogue.class, "_pwindow");
        WindowManager.LayoutParams shown = (WindowManager.LayoutParams) picture.getContentView().getRootView().getLayoutParams();
        RectF box = info.findRectForImagePopup();
        // Both sides are integer rectangles built from truncated left, top, width and height. For
        // example a box from 10.7 to 50.2 gives x 10 and width 39.
        assertEquals(new Rect((int) box.left, (int) box.top, (int) box.left + (int) box.width(), (int) box.top + (int) box.height()),
                new Rect(shown.x, shown.y, shown.x + shown.width, shown.y + shown.height));
        // Back works in two stages: the first press only closes the open picture, and the second
        // finishes the activity.
        info.onBackPressed(); // closes the picture
        assertFalse(info.isFinishing());
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void thePopupAvoidsTheBoxesAndEntriesCrossAParcel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityInfo.class);
        intent.putExtra("views", new ViewRectInfoList[]{
                new ViewRectInfoList(new Rect(250, 200, 300, 240), "right"),
                new ViewRectInfoList(new Rect(10, 20, 60, 100), "upper left"),
                new ViewRectInfoList(new Rect(10, 400, 60, 440), "lower left")});
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, intent).setup().get();
        // The screen size is set by hand so findRectForPopup works on a known 320 by 470 area.
        info.deviceWidth = 320;
        info.deviceHeight = 470;
        RectF popup = info.findRectForPopup();
        // The expected top 100 is the upper-left box's bottom and the bottom 400 is the lower-left
        // box's top. The right 250 is the right box's left edge, and the left 70 lies 10 past the
        // left boxes' right edge of 60.
        assertEquals(new RectF(70, 100, 250, 400), popup);

        ViewRectInfoList picture = new ViewRectInfoList(new RectF(1, 2, 3, 4), "transit.png");
        // The text alone decides: "transit.png" counts as a picture and a bare "png" does not.
        assertTrue(picture.testImageInfo());
        assertFalse(new ViewRectInfoList(new RectF(1, 2, 3, 4), "png").testImageInfo());
        Parcel parcel = Parcel.obtain();
        // Writing with writeParcelableArray and reading with the class's own loader goes through
        // the class's Parcelable CREATOR.
        parcel.writeParcelableArray(new Parcelable[]{picture, new ViewRectInfoList()}, 0);
        parcel.setDataPosition(0);
        Parcelable[] read = parcel.readParcelableArray(ViewRectInfoList.class.getClassLoader());
        ViewRectInfoList back = (ViewRectInfoList) read[0];
        assertEquals(new RectF(1, 2, 3, 4), back.getRectF());
        assertEquals("transit.png", back.getInfoText());
        assertTrue(back.testImageInfo());
        // A default-constructed entry holds the box (-1, -1, -1, -1) and keeps it through the
        // parcel.
        assertEquals(new RectF(-1, -1, -1, -1), ((ViewRectInfoList) read[1]).getRectF());
    }
}
