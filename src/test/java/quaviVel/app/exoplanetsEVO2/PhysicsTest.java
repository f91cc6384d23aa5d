/*
 * Checks the rules of PlanetarySystem, Body, ThreadSystem, VecUtils and FFT on small hand-built
 * systems. It covers round orbits, momentum kept through the centre-of-mass shift and through
 * mergers, and removal of bodies that fall in or fly off. It also covers time-step caps and
 * transit slow-down, orbital elements, pause and speed handling, vector helpers and the FFT. With
 * G = 39.38, a circular orbit of 1 AU around one solar mass has speed sqrt(39.38), about 6.28, and
 * a period close to 1.
 */
package quaviVel.app.exoplanetsEVO2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules that the simulation rests on. */
@RunWith(RobolectricTestRunner.class)
public class PhysicsTest {

    /**
     * Must equal the value in PlanetarySystem, since the circular speed below is computed from it.
     */
    private static final float G = 39.38f; // PlanetarySystem's G

    /**
     * Used both as the Context and as the removal listener, recording removed indices in the order
     * the system reports them.
     */
    static class RemovalContext extends ContextWrapper implements PlanetarySystem.planetRemovedListener {
        final List<Integer> removed = new ArrayList<>();
        RemovalContext() { super(RuntimeEnvironment.getApplication()); }
        public void onPlanetRemoved(int bodyIndex) { removed.add(bodyIndex); }
    }

    /**
     * Every test body gets radius 0.005, while its type, mass, position and velocity vary.
     */
    private static Body body(String type, float mass, float[] position, float[] velocity) {
        Body body = new Body();
        body.setType(type);
        body.setMass(mass);
        body.setRadius(0.005f);
        body.setPosition(position);
        body.setVelocity(velocity);
        return body;
    }

    /**
     * Total momentum, the sum of mass times velocity over all bodies, used to check conservation.
     */
    private static float[] momentum(List<Body> bodies) {
        float[] p = {0, 0, 0};
        for (Body b : bodies) p = VecUtils.add(p, VecUtils.multiply(b.getVelocity(), b.getMass()));
        return p;
    }

    /**
     * A star of mass 1 at rest at the origin, plus a 3e-6 planet at x = radius moving along +y at
     * the given speed.
     */
    private static PlanetarySystem sunAndEarth(RemovalContext context, float radius, float speed) {
        PlanetarySystem system = new PlanetarySystem(context);
        system.addBody(body("star", 1f, new float[]{0, 0, 0}, new float[]{0, 0, 0}));
        system.addBody(body("planet", 3e-6f, new float[]{radius, 0, 0}, new float[]{0, speed, 0}));
        return system;
    }

    @Test
    public void aCircularOrbitStaysCircularInTheCentreOfMassFrame() {
        RemovalContext context = new RemovalContext();
        PlanetarySystem system = new PlanetarySystem(context);
        system.addBody(body("star", 1f, new float[]{0, 0, 0}, new float[]{0, 0, 0}));
        // The two-body circular speed is sqrt(G·(M+m)) = sqrt(39.38 × 1.001), about 6.278, at
        // separation 1.
        system.addBody(body("planet", 0.001f, new float[]{1, 0, 0}, new float[]{0, (float) Math.sqrt(G * 1.001f), 0}));
        // Adding a body moves the system into its centre-of-mass frame.
        assertArrayEquals(new float[]{0, 0, 0}, momentum(system.getBodies()), 1e-5f);
        // The centre of mass sits at x = 0.001/1.001, so moving it to 0 puts the star at
        // -0.001/1.001, about -0.000999.
        assertEquals(-0.001f / 1.001f, system.getBody(0).getPosition()[0], 1e-6f);

        float time = 0;
        while (time < 2f) { // two orbits
            // update takes a step multiplier and a view direction, and returns a Bundle whose
            // timeStep is summed to track elapsed time.
            time += system.update(1f, new float[]{0, 0, -1}).getFloat("timeStep");
            float r = VecUtils.magnitude(VecUtils.subtract(system.getBody(1).getPosition(), system.getBody(0).getPosition()));
            // The separation is checked after every step, so a drift above 1% at any moment fails.
            assertEquals(1f, r, 0.01f);
        }
        // The tolerance is 1e-4 here, wider than the 1e-5 at the start, after hundreds of float
        // steps.
        assertArrayEquals(new float[]{0, 0, 0}, momentum(system.getBodies()), 1e-4f);
        assertTrue(context.removed.isEmpty());
    }

    @Test
    public void bodiesReplacedWhileTheSimulationRunsLeaveItRunning() throws Exception {
        // One thread updates 2000 times while the test thread keeps calling setBodies; any
        // throwable is kept in failure and checked after the thread ends.
        PlanetarySystem system = sunAndEarth(new RemovalContext(), 1f, 6.28f);
        List<Body> bodies = system.getBodies();
        Throwable[] failure = {null};
        Thread simulation = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++) {
                    system.update(1f, new float[]{0, 0, -1});
                    system.getBodies();
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        simulation.start();
        while (simulation.isAlive()) system.setBodies(bodies);
        assertNull(failure[0]);
    }

    @Test
    public void closeBodiesMergeKeepingMomentumAndStragglersAreRemoved() {
        RemovalContext context = new RemovalContext();
        PlanetarySystem system = sunAndEarth(context, 1f, 6f);
        // A third body 0.01 AU from the planet moves the opposite way at the same speed.
        system.addBody(body("planet", 0.001f, new float[]{1.01f, 0, 0}, new float[]{0, -6f, 0}));
        float[] before = momentum(system.getBodies());
        system.update(1f, new float[]{0, 0, -1});
        // Index 1, the 3e-6 planet, is removed, and the 0.001 body moves into index 1 with exactly
        // its own mass.
        assertEquals(List.of(1), context.removed); // the lighter of the two goes
        assertEquals(2, system.getBodies().size());
        assertEquals(0.001f, system.getBody(1).getMass(), 0f);
        // Total momentum before and after the merge agrees within 1e-3.
        assertArrayEquals(before, momentum(system.getBodies()), 1e-3f);

        // One close to the star falls in, one far out escapes; the star stays.
        context.removed.clear();
        // A planet at 90 AU with zero speed, and then a second one 0.02 AU from the star moving at
        // 44.
        system = sunAndEarth(context, 90f, 0f);
        system.addBody(body("planet", 3e-6f, new float[]{0.02f, 0, 0}, new float[]{0, 44f, 0}));
        system.update(1f, new float[]{0, 0, -1});
        // Removals are reported highest index first: 2, the close one, and then 1, the far one.
        assertEquals(List.of(2, 1), context.removed);
        assertEquals("star", system.getBody(0).getType());
        assertEquals(1, system.getBodies().size());
    }

    @Test
    public void theTimeStepIsCappedAndSlowedAtTransits() {
        RemovalContext context = new RemovalContext();
        float[] edgeOn = {0, 1, 0}; // looking along +y, so a planet at negative y is in front
        PlanetarySystem system = sunAndEarth(context, 1f, 6.3f);
        // Unslowed, multiplier 1 gives a step of 0.01 and 0.5 gives 0.005, so the step scales with
        // the first argument.
        assertEquals(0.01f, system.update(1f, edgeOn).getFloat("timeStep"), 1e-7f);
        assertEquals(0.005f, system.update(0.5f, edgeOn).getFloat("timeStep"), 1e-7f);
        system.setSlowTransits(true);
        Bundle far = system.update(1f, edgeOn);
        // With slow transits on and the planet far from the line of sight, the step is 0.02 and
        // neither transit flag is set.
        assertEquals(0.02f, far.getFloat("timeStep"), 1e-7f);
        assertFalse(far.getBoolean("nearTransit") || far.getBoolean("ongoingTransit"));

        // Just off the line of sight to the star: near a transit.
        system = new PlanetarySystem(context);
        // The planet sits 1 AU in front of the star along the view and 0.1 AU to the side.
        system.setBodies(List.of(body("star", 1f, new float[]{0, 0, 0}, new float[]{0, 0, 0}),
                body("planet", 3e-6f, new float[]{0.1f, -1f, 0}, new float[]{0, 6.3f, 0})));
        system.setSlowTransits(true);
        Bundle near = system.update(1f, edgeOn);
        assertTrue(near.getBoolean("nearTransit"));
        // The step is at most 0.0005, forty times or more below the 0.02 seen far from transit.
        assertTrue(near.getFloat("timeStep") <= 0.0005f);

        // On the line of sight, in front of the star: a transit scales the step by the speed.
        system.setBodies(List.of(body("star", 1f, new float[]{0, 0, 0}, new float[]{0, 0, 0}),
                body("planet", 3e-6f, new float[]{0.001f, -1f, 0}, new float[]{6.3f, 0, 0})));
        // The slow-transit flag set on this system earlier still holds after setBodies. Even with
        // multiplier 2 the step stays below 0.0005.
        Bundle transit = system.update(2f, edgeOn);
        assertTrue(transit.getBoolean("ongoingTransit"));
        assertTrue(transit.getFloat("timeStep") < 0.0005f);
        // Behind the star nothing transits.
        system.setBodies(List.of(body("star", 1f, new float[]{0, 0, 0}, new float[]{0, 0, 0}),
                body("planet", 3e-6f, new float[]{0.001f, 1f, 0}, new float[]{-6.3f, 0, 0})));
        // The same 0.001 offset at y = +1 puts the planet behind the star as seen along +y, so
        // there is no ongoing transit.
        assertFalse(system.update(1f, edgeOn).getBoolean("ongoingTransit"));
    }

    @Test
    public void orbitalParametersFollowFromPositionAndVelocity() {
        Body star = body("star", 1f, new float[]{0, 0, 0}, new float[]{0, 0, 0});
        float twoPi = (float) (2 * Math.PI);
        // Periapsis at 1 AU with the vis-viva speed of a = 2 AU: e = 0.5, at true anomaly 0.
        Body planet = body("planet", 0f, new float[]{1, 0, 0}, new float[]{0, twoPi * (float) Math.sqrt(1.5), 0});
        planet.computeOrbitalParameters(star);
        assertEquals(2f, planet.getSemiMajorAxis(), 1e-3f);
        assertEquals(0.5f, planet.getEccentricity(), 1e-3f);
        assertEquals(0f, planet.getTrueAnomaly(), 1e-2f);
        // Closing in on periapsis, anticlockwise, it is more than pi past it.
        planet = body("planet", 0f, new float[]{-1, 0, 0}, new float[]{0.5f, -twoPi, 0});
        planet.computeOrbitalParameters(star);
        assertTrue(planet.getTrueAnomaly() > Math.PI);
        // Faster than escape speed: unbound, with a negative semi-major axis.
        planet = body("planet", 0f, new float[]{1, 0, 0}, new float[]{0, 2 * twoPi, 0});
        planet.computeOrbitalParameters(star);
        assertTrue(planet.getEccentricity() > 1f);
        assertTrue(planet.getSemiMajorAxis() < 0f);
    }

    @Test
    public void pausingKeepsTheSpeedForPlay() {
        ThreadSystem thread = new ThreadSystem(new RemovalContext());
        // The results fit a speed of 1 that doubles with each speedUp and halves with each
        // speedDown: 1, 2, 4, then 2 before the pause.
        thread.speedUp();
        thread.speedUp();
        assertEquals(4f, thread.getSpeed(), 0f);
        thread.speedDown();
        thread.pauseSystem();
        thread.pauseSystem(); // a second pause keeps the saved speed
        assertTrue(thread.systemPaused());
        assertEquals(0f, thread.getSpeed(), 0f);
        thread.speedUp(); // no effect while paused
        thread.unpauseSystem();
        assertEquals(2f, thread.getSpeed(), 0f);
        assertFalse(thread.systemPaused());
    }

    @Test
    public void vectorRules() {
        // By the right-hand rule x × y = z, and rotating x by π/2 about z gives y, within 1e-6.
        assertArrayEquals(new float[]{0, 0, 1}, VecUtils.cross3D(new float[]{1, 0, 0}, new float[]{0, 1, 0}), 0f);
        assertArrayEquals(new float[]{0, 1, 0},
                VecUtils.rotate3D(new float[]{1, 0, 0}, new float[]{0, 0, 1}, (float) (Math.PI / 2)), 1e-6f);
        // (3, 4, 0) has length 5, so its unit vector is (0.6, 0.8, 0). The dot product
        // (1,2,0)·(3,4,5) is 3 + 8 + 0 = 11.
        assertArrayEquals(new float[]{0.6f, 0.8f, 0}, VecUtils.unitVector(new float[]{3, 4, 0}), 1e-6f);
        assertEquals(5f, VecUtils.magnitude(new float[]{3, 4, 0}), 0f);
        assertEquals(11f, VecUtils.dot(new float[]{1, 2, 0}, new float[]{3, 4, 5}), 0f);
    }

    @Test
    public void fftFindsTheFrequencyOfASignal() {
        double[] signal = new double[16];
        // Three cosine cycles over 16 samples put the signal in bin 3 and its mirror bin 16 − 3 =
        // 13, each with magnitude N/2 = 8, and every other bin is 0.
        for (int i = 0; i < 16; i++) signal[i] = Math.cos(2 * Math.PI * 3 * i / 16);
        double[] magnitudes = new FFT(16).fft(signal);
        for (int k = 0; k < 16; k++) assertEquals(k == 3 || k == 13 ? 8.0 : 0.0, magnitudes[k], 1e-9);
        // The constructor rejects a size that is not a power of two by throwing a
        // RuntimeException.
        try {
            new FFT(12);
            fail("12 is not a power of 2");
        } catch (RuntimeException expected) {
        }
    }
}
