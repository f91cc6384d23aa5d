/*
 * Checks DatabaseConnector against the bundled data on a fresh install. It covers the counts and
 * order of shown stars and planets, the unit scaling of masses and radii, the built-in saved
 * systems, and user systems being added, renamed, kept across a reopen and deleted. Each test
 * first runs TestSupport.freshInstall and then opens the connector instance returned by
 * getInstance.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConnectorTest {

    private DatabaseConnector mConnector;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        mConnector = DatabaseConnector.getInstance(RuntimeEnvironment.getApplication());
        // openDatabase must run before any query; every test method relies on setUp having done
        // it.
        mConnector.openDatabase();
    }

    /**
     * Reduces entries to their name strings so a whole show order can be compared with a single
     * assertEquals.
     */
    private static List<String> names(List<Bundle> entries) {
        List<String> names = new ArrayList<>();
        for (Bundle entry : entries) names.add(entry.getString("name"));
        return names;
    }

    @Test
    public void aFreshInstallReadsTheCatalogueAndTheSavedSystems() {
        ArrayList<Bundle> stars = mConnector.getShownEntries("star");
        ArrayList<Bundle> planets = mConnector.getShownEntries("planet");
        // Only rows that are shown are counted, so these fixed numbers follow the shipped
        // catalogue.
        assertEquals(6, stars.size());
        assertEquals(8, planets.size());
        // Every shown body must resolve both a picture and a texture resource; 0 is never a valid
        // resource id.
        for (Bundle body : stars) assertTrue(body.getInt("imageID") != 0 && body.getInt("textureID") != 0);
        for (Bundle body : planets) assertTrue(body.getInt("imageID") != 0 && body.getInt("textureID") != 0);

        // getOneEntry is called with an int key here and with a name in the next line; both forms
        // return a single Bundle.
        assertEquals("Sun", mConnector.getOneEntry("star", 0).getString("name"));
        assertEquals(2, mConnector.getOneEntry("planet", "Earth").getInt("number"));

        // A fresh install starts with no user systems but two built-in ones. The built-in ones are
        // flagged not user-created and carry date 0, the epoch.
        assertEquals(0, mConnector.getAllEntries("usersystems").size());
        List<SavedSystemFile> builtIn = mConnector.getAllEntries("systems");
        assertEquals(2, builtIn.size());
        assertFalse(builtIn.get(0).mUserCreated);
        assertEquals(0L, builtIn.get(0).mDate.getTime());
    }

    @Test
    public void shownEntriesComeInShowOrderWithTheirUnitsScaled() {
        // Spica is stored sixth but shown second; hidden rows (show 0) are left out.
        assertEquals(List.of("Sun", "Spica", "Sirius A", "Procyon A", "Alpha Centauri B", "Proxima Centauri"),
                names(mConnector.getShownEntries("star")));
        // Spica's number is 5 although it is shown second, so number follows storage position
        // counting from 0, not show order.
        assertEquals(5, mConnector.getShownEntries("star").get(1).getInt("number"));
        // Stars in solar masses and radii (215 solar radii to the AU), planets in Jupiter masses
        // and radii (1047 to the solar mass, 2140 to the AU).
        Bundle sun = mConnector.getOneEntry("star", "Sun");
        assertEquals(1f, sun.getFloat("mass"), 1e-6f);
        // The Sun's radius comes back as 1/215, about 0.00465, which is one solar radius expressed
        // in AU.
        assertEquals(1f / 215f, sun.getFloat("radius"), 1e-7f);
        assertEquals(R.drawable.star_g, sun.getInt("imageID"));
        assertEquals(R.drawable.star_g_bitmap, sun.getInt("textureID"));
        // Index 4 returns Jupiter, whose values come out as 1/1047 and 1/2140, which means the
        // Bundle holds solar masses and AU here too.
        Bundle jupiter = mConnector.getOneEntry("planet", 4);
        assertEquals("Jupiter", jupiter.getString("name"));
        // The tolerance 1e-9 is still far wider than float spacing near 0.001, which is about
        // 1e-10.
        assertEquals(1f / 1047f, jupiter.getFloat("mass"), 1e-9f);
        assertEquals(1f / 2140f, jupiter.getFloat("radius"), 1e-9f);
    }

    @Test
    public void userSystemsAreAddedRenamedAndDeletedAndKeptOnTheNextStart() throws Exception {
        // The keys name, date, distance and bodies are the ones addUserEntry reads. date is in
        // epoch milliseconds and is read back through mDate.getTime.
        Bundle system = new Bundle();
        system.putString("name", "Two worlds");
        system.putLong("date", 1000L);
        system.putFloat("distance", 1f);
        system.putString("bodies", "<Body/>");
        mConnector.addUserEntry(system);
        // Rename finds the system by its current name, so names serve as keys for user systems.
        mConnector.renameUserSystem("Two worlds", "Three worlds");

        // The copy is made once: a new start finds the same file.
        mConnector.closeDatabase();
        // Closing before freshInstall and reopening runs the start-up path a second time. The
        // assertions that follow show that the rename reached storage with date, bodies and the
        // user flag intact.
        TestSupport.freshInstall();
        mConnector = DatabaseConnector.getInstance(RuntimeEnvironment.getApplication());
        mConnector.openDatabase();
        List<SavedSystemFile> saved = mConnector.getAllEntries("usersystems");
        assertEquals(1, saved.size());
        assertEquals("Three worlds", saved.get(0).mName);
        assertEquals(1000L, saved.get(0).mDate.getTime());
        assertEquals("<Body/>", saved.get(0).mBodies);
        assertTrue(saved.get(0).mUserCreated);

        // Delete is also by name; afterwards the user list is back to empty.
        mConnector.deleteUserSystem("Three worlds");
        assertEquals(0, mConnector.getAllEntries("usersystems").size());
    }
}
