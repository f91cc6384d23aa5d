/*
 * Robolectric tests that drive saving, loading, renaming and deleting planetary systems through
 * the real save and load screens, their dialogs and the shared database. Helpers build a paused
 * three-body system, save it under a typed name, answer the newest dialog and read back the
 * usersystems rows so each test can compare stored and loaded bodies. Load results are passed back
 * by hand with the same intent that started the load screen. Two GL shadows record which bitmap
 * each texture handle received, so one test can check that each loaded body is drawn with its own
 * picture. A last test goes straight through PlanetarySystem XML and AdapterSaveLoad to check the
 * order of rows and how name clashes are handled.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric simulates the activities, dialogs, main looper and GL calls on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the exact row counts asserted below depend on no saves being
        // left over from another test.
        TestSupport.freshInstall();
    }

    /** A star and two planets, paused where they were dropped. */
    private static ActivityController<ActivitySystem> twoWorlds() throws Exception {
        ActivityController<ActivitySystem> controller = TestSupport.play(false);
        TestSupport.starAndPlanet(controller);
        // The click must come before place, which adds one more body at (100, 120), giving the
        // three bodies that the load test later compares.
        controller.get().findViewById(R.id.more_planets_button).performClick();
        TestSupport.place(controller, 3, 100, 120);
        return controller;
    }

    /**
     * Idles the main looper so a pending dialog is shown, clicks the given button of the newest
     * AlertDialog, then idles again so work posted by the click runs before the caller asserts.
     */
    private static void answer(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the save screen from the system's save button, types the name and calls the save
     * handler directly; the screen it returns is finishing when the save went through, and still
     * open when a question is waiting.
     */
    private static ActivitySave save(ActivitySystem system, String name) {
        ActivitySave save = TestSupport.pressAndOpen(system, R.id.system_save_button, ActivitySave.class);
        ((EditText) save.findViewById(R.id.save_edit_text)).setText(name);
        save.setNameButtonClicked(null);
        return save;
    }

    /**
     * Reads every row of the usersystems table through the shared connector, opening and closing
     * it around the single read; tests index into this list in the order it returns.
     */
    private static List<SavedSystemFile> saved() {
        DatabaseConnector connector = DatabaseConnector.getInstance();
        connector.openDatabase();
        List<SavedSystemFile> saved = connector.getAllEntries("usersystems");
        connector.closeDatabase();
        return saved;
    }

    /**
     * The row counts from the first visible child, not from the adapter position, so once the list
     * is scrolled a position has to be turned into a child index first.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void savingStoresTheBodiesAndOffersSavingOverRenamingAndDeleting() throws Exception {
        ActivitySystem system = twoWorlds().get();
        // A name that no saved system uses yet closes the save screen at once, with no question.
        assertTrue(save(system, "Two worlds").isFinishing());
        assertTrue(save(system, "A moon").isFinishing());
        assertEquals(2, saved().size());
        // Bodies are stored as XML text; both saves come from the same system, so the later row
        // also carries Mars.
        assertTrue(saved().get(1).mBodies.contains("<name>Mars</name>"));

        // A name in the list asks first; yes saves over that system.
        ActivitySave again = save(system, "Two worlds");
        assertFalse(again.isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        // Saving over the name still leaves two rows, and the overwritten system now reads back
        // after A moon.
        List<SavedSystemFile> systems = saved();
        assertEquals(2, systems.size());
        assertEquals("A moon", systems.get(0).mName);
        assertEquals("Two worlds", systems.get(1).mName);

        // Long press: rename, refused for a name in use, then delete.
        ActivitySave screen = TestSupport.pressAndOpen(system, R.id.system_save_button, ActivitySave.class);
        ListView list = (ListView) screen.findViewById(R.id.save_list_view);
        // The long-click listener is called directly with row 1's view, position and id; the later
        // rename check shows this is the Two worlds row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // Neutral is the rename choice; it gives the row an editable name field.
        answer(AlertDialog.BUTTON_NEUTRAL);
        EditText newName = (EditText) list.getChildAt(1).findViewById(R.id.load_save_rename_name);
        newName.setText("A moon");
        // A moon is the other saved name, so the rename is refused with the rename warning toast;
        // the long press and rename choice are then repeated for a fresh try.
        screen.renameButtonClicked(null);
        assertEquals(screen.getString(R.string.rename_warning), ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        answer(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) list.getChildAt(1).findViewById(R.id.load_save_rename_name)).setText("Three worlds");
        screen.renameButtonClicked(null);
        // The accepted name is written to the same table row.
        assertEquals("Three worlds", saved().get(1).mName);

        // Positive on the long-press dialog deletes; both the table and the list on screen drop to
        // one row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, saved().size());
        assertEquals(1, list.getCount());
    }

    @Test
    public void loadingReplacesTheBodiesWithTheChosenSystem() throws Exception {
        ActivitySystem original = twoWorlds().get();
        save(original, "Two worlds");
        // The original system's bodies are kept so they can be compared after a second, empty
        // screen loads the saved copy.
        List<Body> bodies = original.getBodies();

        ActivityController<ActivitySystem> controller = TestSupport.play(false);
        ActivitySystem system = controller.get();
        system.findViewById(R.id.system_load_button).performClick();
        // The load screen is started for a result; its intent is used both to build that screen
        // and to deliver the result back.
        Intent intent = shadowOf(system).getNextStartedActivityForResult().intent;
        controller.pause(); // as Android pauses the screen that the load screen covers
        ActivityLoad load = Robolectric.buildActivity(ActivityLoad.class, intent).setup().get();
        ListView list = (ListView) load.findViewById(R.id.load_list_view);
        // Idling lets the list lay out its rows, so getChildAt returns views.
        shadowOf(Looper.getMainLooper()).idle();
        // The user's systems first, with their date, then the built-in ones.
        assertEquals(3, list.getCount());
        assertEquals("Two worlds", rowText(list, 0, R.id.load_save_name));
        assertFalse(rowText(list, 0, R.id.load_save_date).isEmpty());
        assertEquals("Alpha Centauri B and an Earth", rowText(list, 1, R.id.load_save_name));
        assertEquals("", rowText(list, 1, R.id.load_save_date));

        // An empty system loads at once.
        shadowOf(list).performItemClick(0);
        assertTrue(load.isFinishing());
        // The load screen's result code and intent are handed to the waiting system screen through
        // receiveResult.
        shadowOf(system).receiveResult(intent, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
        List<Body> loaded = system.getBodies();
        // The three loaded bodies keep their order, names and positions to within 1e-5.
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(bodies.get(i).getName(), loaded.get(i).getName());
            assertArrayEquals(bodies.get(i).getPosition(), loaded.get(i).getPosition(), 1e-5f);
        }

        // With bodies on screen it asks to continue first.
        intent.putParcelableArrayListExtra("bodies", new java.util.ArrayList<>(loaded));
        // The controller is kept so the screen can be recreated while the question is open.
        ActivityController<ActivityLoad> loadController = Robolectric.buildActivity(ActivityLoad.class, intent).setup();
        load = loadController.get();
        list = (ListView) load.findViewById(R.id.load_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 is the built-in Inner Solar System, after the one user row and Alpha Centauri B;
        // nothing loads yet because the question is waiting.
        shadowOf(list).performItemClick(2);
        assertFalse(load.isFinishing());
        // Turning the phone recreates the screen: the question stays, and still acts on its row.
        load = loadController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(load.getString(R.string.loading_overwrite), shadowOf(question).getMessage().toString());
        assertEquals(load.getString(R.string.cont), question.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Continue on the recreated screen gives RESULT_OK, and the system then holds the four
        // bodies of row 2, led by the Sun.
        assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
        shadowOf(system).receiveResult(intent, Activity.RESULT_OK, shadowOf(load).getResultIntent());
        assertEquals(4, system.getBodiesSize());
        assertEquals("Sun", system.getBodies().get(0).getName());
    }

    @Test
    public void aScrolledLoadListActsOnTheTouchedRow() throws Exception {
        // Used only to write nine saves straight into the database, without going through the save
        // screen.
        PlanetarySystem empty = new PlanetarySystem(new PhysicsTest.RemovalContext());
        ActivitySystem system = TestSupport.play(false).get();
        // Orbit 01 to Orbit 09 take positions 0 to 8 in name order, with the built-in Alpha
        // Centauri B at 9 and Inner Solar System at 10.
        for (int i = 1; i <= 9; i++) empty.saveSystem("Orbit 0" + i);
        system.findViewById(R.id.system_load_button).performClick();
        Intent intent = shadowOf(system).getNextStartedActivityForResult().intent;
        ActivityController<ActivityLoad> controller = Robolectric.buildActivity(ActivityLoad.class, intent).setup();
        ActivityLoad load = controller.get();
        ListView list = (ListView) load.findViewById(R.id.load_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        // Three half-height scrolls move later rows into view, so the first visible position is
        // above zero.
        for (int i = 0; i < 3; i++) list.scrollListBy(list.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idle();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        // Child index is position minus the first visible position: with first at 3, position 10
        // is child 7.
        assertEquals("Inner Solar System", rowText(list, 10 - first, R.id.load_save_name));
        assertEquals("", rowText(list, 10 - first, R.id.load_save_date));

        // A click loads the touched row's system, here the only one with four bodies.
        shadowOf(list).performItemClick(10);
        shadowOf(system).receiveResult(intent, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
        assertEquals(4, system.getBodiesSize());

        // A long press offers the touched row, and Delete removes that row alone.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(8 - first), 8, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Orbit 09", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Recreated, the screen asks the same and deletes the same row.
        load = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Orbit 09", shadowOf(question).getMessage().toString());
        assertEquals(load.getString(R.string.delete), question.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        List<SavedSystemFile> systems = saved();
        // Eight rows are left and the last is Orbit 08, so the delete removed Orbit 09 and nothing
        // else.
        assertEquals(8, systems.size());
        assertEquals("Orbit 08", systems.get(7).mName);

        // A rename row scrolled away is not handed on to the row that scrolls in.
        list = (ListView) load.findViewById(R.id.load_list_view);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        answer(AlertDialog.BUTTON_NEUTRAL);
        // The rename field's hint carries the row's current name.
        assertEquals("Orbit 01", ((EditText) list.getChildAt(0).findViewById(R.id.load_save_rename_name)).getHint().toString());
        // Scrolling by one row height plus a pixel pushes the rename row off the top, so its view
        // can be reused for a row coming in.
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Each visible child must show the name of the item at its own position.
        for (int row = 0; row < list.getChildCount(); row++)
            assertEquals(((SavedSystemFile) list.getItemAtPosition(list.getFirstVisiblePosition() + row)).mName,
                    rowText(list, row, R.id.load_save_name));
    }

    /** The GL host's textures: the picture given to each texture handle, by its first pixel. */
    @Implements(GLES20.class)
    public static class ShadowTextures extends ShadowGLES20 {
        /**
         * Maps a texture handle to the first pixel of the last bitmap uploaded while that handle
         * was bound; it is static, so it keeps entries for the whole run.
         */
        static final Map<Integer, Integer> pictures = new HashMap<>();
        /**
         * The handle most recently bound; uploads are filed under it, so each upload must follow
         * its own bind.
         */
        static int bound;

        /**
         * Binding only records the handle; no GL work is done.
         */
        @Implementation
        protected static void glBindTexture(int target, int texture) { bound = texture; }
    }

    @Implements(GLUtils.class)
    public static class ShadowTexImage {
        /**
         * Records the first pixel of the uploaded bitmap under the bound handle instead of
         * uploading it.
         */
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            ShadowTextures.pictures.put(ShadowTextures.bound, bitmap.getPixel(0, 0));
        }
    }

    /** Loads row position of the load screen that the system's load button starts. */
    private static void load(ActivitySystem system, int position, int size) throws Exception {
        system.findViewById(R.id.system_load_button).performClick();
        Intent intent = shadowOf(system).getNextStartedActivityForResult().intent;
        ActivityLoad load = Robolectric.buildActivity(ActivityLoad.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) load.findViewById(R.id.load_list_view)).performItemClick(position);
        // A system that already has bodies gets the overwrite question first, which is answered
        // Continue.
        if (!load.isFinishing()) answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(system).receiveResult(intent, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
        // Size is the number of bodies the chosen row should load.
        ownTextures(system, size);
    }

    /** Once the renderer has the bodies, a frame draws each with its own drawable's picture. */
    private static void ownTextures(ActivitySystem system, int size) throws Exception {
        View gl = system.findViewById(R.id.viewSystemGL);
        // The bodies reach the GL view asynchronously, so the check waits until its list has the
        // expected size.
        TestSupport.waitUntil(() -> ((List<?>) TestSupport.field(gl, "mSystemBodies")).size() == size);
        OrbitRenderer renderer = (OrbitRenderer) TestSupport.field(gl, "mRenderer");
        // One frame is drawn so the renderer's texture list matches its bodies before they are
        // compared.
        renderer.onDrawFrame(null);
        List<?> textures = (List<?>) TestSupport.field(renderer, "mBodyTextures");
        List<?> bodies = (List<?>) TestSupport.field(renderer, "mBodies");
        // For each body, the first pixel of its own drawable, decoded from resources, must equal
        // the pixel recorded for the texture handle at the same index; the body's name is the
        // failure message.
        for (int i = 0; i < size; i++) {
            int drawable = ((Body) bodies.get(i)).getTextureID();
            Bitmap own = BitmapFactory.decodeResource(system.getResources(), drawable);
            assertEquals(((Body) bodies.get(i)).getName(), Integer.valueOf(own.getPixel(0, 0)),
                    ShadowTextures.pictures.get(textures.get(i)));
        }
    }

    @Test
    @Config(shadows = {ShadowTextures.class, ShadowTexImage.class})
    public void loadedBodiesAreDrawnWithTheirOwnTextures() throws Exception {
        ActivityController<ActivitySystem> controller = TestSupport.play(false);
        ActivitySystem system = controller.get();
        TestSupport.glHost((ViewSystemGL) system.findViewById(R.id.viewSystemGL));
        load(system, 1, 4); // Inner Solar System
        // Position 0 holds two bodies.
        load(system, 0, 2); // Alpha Centauri B and an Earth, over it
        system.findViewById(R.id.more_planets_button).performClick();
        TestSupport.place(controller, 4, 240, 207); // Jupiter
        // The two loaded bodies plus the planet just placed.
        ownTextures(system, 3);
        load(system, 1, 4);
    }

    @Test
    public void systemsRoundTripThroughXmlAndTheListsKeepNamesApart() {
        PhysicsTest.RemovalContext context = new PhysicsTest.RemovalContext();
        // Binds the connector singleton to this context before PlanetarySystem and the no-argument
        // getInstance use it.
        DatabaseConnector.getInstance(context);
        PlanetarySystem system = new PlanetarySystem(context);
        DatabaseConnector catalogue = DatabaseConnector.getInstance();
        catalogue.openDatabase();
        Body sun = new Body();
        sun.setFromDatabase(catalogue, "star", "Sun");
        Body earth = new Body();
        earth.setFromDatabase(catalogue, "planet", "Earth");
        // A non-zero z and a full velocity make the round trip check which values survive.
        earth.setPosition(new float[]{1f, 0.5f, 0.25f});
        earth.setVelocity(new float[]{-3f, 5f, 0.5f});
        system.setBodies(List.of(sun, earth));
        // B is saved first, so the table lists B then A, while the adapter below lists A first.
        system.saveSystem("B system");
        system.saveSystem("A system");

        PlanetarySystem loaded = new PlanetarySystem(context);
        // Row 1 of the table is A system, saved from the same two bodies.
        loaded.loadSystem(saved().get(1).mBodies);
        assertEquals(2, loaded.getBodies().size());
        for (int i = 0; i < 2; i++) {
            Body before = system.getBody(i), after = loaded.getBody(i);
            assertEquals(before.getType(), after.getType());
            assertEquals(before.getName(), after.getName());
            // Mass must come back exactly, with zero tolerance.
            assertEquals(before.getMass(), after.getMass(), 0f);
            assertEquals(before.getTextureID(), after.getTextureID());
            // Only the orbit plane's x and y are kept.
            assertArrayEquals(new float[]{before.getPosition()[0], before.getPosition()[1], 0f}, after.getPosition(), 1e-5f);
        }

        // In load mode the adapter lists the user saves by name, then the two built-in systems:
        // four items in all.
        AdapterSaveLoad list = new AdapterSaveLoad(context, R.layout.view_save_load_list_item, "load");
        assertEquals(4, list.getCount());
        assertEquals("A system", list.getItem(0).mName);
        assertEquals("B system", list.getItem(1).mName);
        assertEquals("Alpha Centauri B and an Earth", list.getItem(2).mName);
        assertEquals("Inner Solar System", list.getItem(3).mName);
        assertTrue(list.nameInAdapter("B system"));
        // Name checks are case-sensitive.
        assertFalse(list.nameInAdapter("b system"));
        // Renaming to its own name or to a built-in name is refused; only an unused name is
        // accepted.
        assertFalse(list.renameItem(0, "A system"));
        assertFalse(list.renameItem(0, "Inner Solar System"));
        assertTrue(list.renameItem(0, "C system"));
        // Adapter item 0 is A system, which is table row 1, so the new name shows there.
        assertEquals("C system", saved().get(1).mName);
    }
}
