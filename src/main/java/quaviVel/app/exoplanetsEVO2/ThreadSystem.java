package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Background thread that advances the PlanetarySystem in frames of about 30 ms. After each frame
 * it posts a snapshot of the system to every registered Handler.
 */
public class ThreadSystem extends Thread {
    // time step to cover per frame at a system speed of 1
    private static final float SYSTEM_SPEED_SCALAR = 0.009f;
    private final PlanetarySystem mSystem;
    private final Object mPausedSignal = new Object();
    private final List<Handler> mHandlers = new ArrayList<>();
    private volatile boolean mRun, mThreadPaused;
    private boolean mSystemPaused, mOngoingTransit, mNearTransit, mSlowTransits;
    private float mSystemSpeed = 1.0f, mPreviousSystemSpeed, mTotalTimeStep, mSystemTime;
    private long mStartTime = 0;
    private Bundle mUpdateBundle;
    private float[] mViewVector = {0f, 0f, 0f};

    public ThreadSystem(Context context) {
        Log.d(getClass().getName(), "constructing");
        // Set up the system
        mSystem = new PlanetarySystem(context);
    }

    // start the thread
    protected void begin() {
        Log.d(getClass().getName(), "begin");
        mRun = true; // with mRun set to true, thread will run
        start(); // calling Thread.start will get "run" to run
    }

    // end the thread: the run loop stops, and a wait or sleep in it is cut short
    protected void end() {
        mRun = false;
        interrupt();
    }

    protected void speedUp() {
        Log.d(getClass().getName(), "speedUp" + mSystemSpeed);
        // While the system is paused the speed is 0, so doubling or halving has no effect.
        // unpauseSystem then restores the speed saved at pause.
        mSystemSpeed *= 2.0f;
    }

    protected void speedDown() {
        Log.d(getClass().getName(), "speedDown" + mSystemSpeed);
        mSystemSpeed *= 0.5f;
    }

    protected float getSpeed() {
        Log.d(getClass().getName(), "getSystemSpeed " + mSystemSpeed);
        return mSystemSpeed;
    }

    // Both pause thread and pause system are implemented: pausing the thread stops all updates
    // and sending of data, pausing the system keeps the thread sending data at zero speed.
    protected void pauseThread() {
        mThreadPaused = true;
    }

    // unpause thread and wake it if it is waiting
    protected void unpauseThread() {
        mThreadPaused = false;
        synchronized (mPausedSignal) {
            // notifyAll must be called while holding the monitor of mPausedSignal, the same object
            // the run loop waits on.
            mPausedSignal.notifyAll();
        }
    }

    // set the system speed to 0 and store previous speed to restore later
    protected void pauseSystem() {
        Log.d(getClass().getName(), "pause");
        // This guard keeps a second pause from overwriting the saved speed with 0.
        if (!mSystemPaused) {
            mSystemPaused = true;
            mPreviousSystemSpeed = mSystemSpeed;
            mSystemSpeed = 0.0f;
        }
    }

    // restore previous system speed
    protected void unpauseSystem() {
        Log.d(getClass().getName(), "unpause");
        if (mSystemPaused) {
            mSystemPaused = false;
            mSystemSpeed = mPreviousSystemSpeed;
        }
    }

    @Override
    public void run() {
        while (mRun) { // if mRun is false, thread will end
            if (mThreadPaused) {
                try {
                    synchronized (mPausedSignal) {
                        Log.d(getClass().getName(), "paused");
                        // The flag is read again under the lock that unpauseThread notifies with,
                        // so an unpause that comes before the wait is not missed. Once woken, the
                        // loop goes on to the frame below.
                        while (mThreadPaused) mPausedSignal.wait();
                        Log.d(getClass().getName(), "unpaused");
                    }
                } catch (InterruptedException e) {
                    Log.e(getClass().getName(), "pause Interrupted");
                }
            }
            if (!mSystemPaused) {
                mTotalTimeStep = 0.0f; // reset time step total at start of each frame update
                mStartTime = System.nanoTime();
                // Updates repeat until the frame's time step is covered or 30 ms (30,000,000 ns)
                // of wall time have passed, whichever comes first.
                if (mSlowTransits) {
                    /*
                    Slow transits slows down the speed of update when a transit gets within range to be
                    visible. The loop runs updates until the frame's time step is covered, and ends
                    early if it is taking too long or if it detects a near or ongoing transit.
                     */
                    while (mTotalTimeStep < (SYSTEM_SPEED_SCALAR * 2) && ((System.nanoTime() - mStartTime)) < 30000000) {
                        // Get bundle from system update containing the time step used and any transits
                        mUpdateBundle = mSystem.update(mSystemSpeed, mViewVector);
                        // update total time step by amount used by update above
                        mTotalTimeStep += mUpdateBundle.getFloat("timeStep");
                        mNearTransit = mUpdateBundle.getBoolean("nearTransit");
                        mOngoingTransit = mUpdateBundle.getBoolean("ongoingTransit");
                        // if there is a near or ongoing transit, then break out
                        if (mOngoingTransit || mNearTransit) break;
                    }
                } else {
                    // if slowTransits is off, then do not stop for transits
                    while (mTotalTimeStep < (SYSTEM_SPEED_SCALAR * mSystemSpeed)
                            && ((System.nanoTime() - mStartTime)) < 30000000) {
                        mUpdateBundle = mSystem.update(mSystemSpeed, mViewVector);
                        mTotalTimeStep += mUpdateBundle.getFloat("timeStep");
                        mOngoingTransit = mUpdateBundle.getBoolean("ongoingTransit");
                    }
                }
                // Only the time actually covered is added. This can be less than the target if the
                // 30 ms cap was reached.
                mSystemTime += mTotalTimeStep;
            }

            try {  // pause until 30 ms have passed since the start of the frame
                // Milliseconds since mStartTime, which is only reset while the system is not
                // paused.
                long diffTime = (long) (1e-6 * ((System.nanoTime()) - mStartTime));
                if (diffTime < 30L) {
                    sleep(30L - diffTime);
                }
            } catch (InterruptedException e) {
                Log.d(getClass().getName(), "threadAction interrupted");
            }
            // Send updated data about bodies and system to any attached handlers (view)
            synchronized (mHandlers) {
                for (Handler handler : mHandlers) {
                    // A Message can be sent only once, so each handler gets its own Message and
                    // Bundle.
                    Message messageToView = handler.obtainMessage();
                    Bundle bundleBodies = new Bundle();
                    // This cast requires getBodies to return an ArrayList; otherwise it throws
                    // ClassCastException.
                    bundleBodies.putParcelableArrayList("bodies", (ArrayList<Body>) mSystem.getBodies());
                    // Sends a copy, so receivers never share the array passed to setViewVector.
                    bundleBodies.putFloatArray("viewVector", new float[]{mViewVector[0], mViewVector[1], mViewVector[2]});
                    bundleBodies.putFloat("starMaxRV", mSystem.getStarMaxRV());
                    bundleBodies.putFloat("time", mSystemTime);
                    bundleBodies.putBoolean("ongoingTransit", mOngoingTransit);
                    bundleBodies.putBoolean("slowTransits", mSlowTransits);
                    bundleBodies.putBoolean("systemPaused", mSystemPaused);
                    // While paused, the saved speed is reported instead of 0, so the view shows
                    // the speed that unpausing will restore.
                    if (mSystemPaused) {
                        bundleBodies.putFloat("systemSpeed", mPreviousSystemSpeed);
                    } else {
                        bundleBodies.putFloat("systemSpeed", mSystemSpeed);
                    }
                    messageToView.setData(bundleBodies);
                    handler.sendMessage(messageToView);
                }
            }
        }
    }

    // Add a handler to the system thread to send data to
    public void addHandler(Handler handler) {
        Log.d(getClass().getName(), "Adding handler");
        synchronized (mHandlers) {
            mHandlers.add(handler);
        }
    }

    // Remove a handler so the system thread no longer sends data to it
    public void removeHandler(Handler handler) {
        Log.d(getClass().getName(), "Removing handler");
        synchronized (mHandlers) {
            mHandlers.remove(handler);
        }
    }

    public void addBody(Body body) {
        Log.d(getClass().getName(), "addBody");
        mSystem.addBody(body);
    }

    public void removeBodyNum(int bodyNum) {
        Log.d(getClass().getName(), "removeBody " + bodyNum);
        mSystem.removeBodyNum(bodyNum);
    }

    public List<Body> getBodies() {
        Log.d(getClass().getName(), "getBodies");
        return mSystem.getBodies();
    }

    public Body getBody(int bodyNum) {
        Log.d(getClass().getName(), "getBody");
        return mSystem.getBody(bodyNum);
    }

    public void setBodies(List<Body> bodies) {
        Log.d(getClass().getName(), "setBodies");
        mSystem.setBodies(bodies);
    }

    public void setBodiesXML(String bodiesXML) {
        Log.d(getClass().getName(), "setBodiesXML");
        mSystem.loadSystem(bodiesXML);
    }

    public void restoreState(Bundle savedState) {
        Log.d(getClass().getName(), "restoreState");
        // Reads the "bodies" key that saveState writes.
        List<Body> bodies = savedState.getParcelableArrayList("bodies");
        mSystem.setBodies(bodies);
    }

    public Bundle saveState(Bundle bundle) {
        Log.d(getClass().getName(), "saveState");
        bundle.putParcelableArrayList("bodies", (ArrayList<Body>) mSystem.getBodies());
        return bundle;
    }

    public void setViewVector(float[] viewVector) {
        // The array is kept by reference. The run loop passes it to every update and copies it
        // only when posting.
        mViewVector = viewVector;
    }

    public void setSlowTransits(boolean slowTransits) {
        mSlowTransits = slowTransits;
        mSystem.setSlowTransits(slowTransits);
    }

    public void setBodyVelocity(int bodyNum, float[] velocity) {
        mSystem.setBodyVelocity(bodyNum, velocity);
    }

    public boolean systemPaused() {
        return mSystemPaused;
    }

}
