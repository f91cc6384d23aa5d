package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * Looper thread that receives system snapshots from ThreadSystem, stores them, and hands them to
 * threadAction.
 */
public class ThreadView extends Thread {
    private final handlerSystemListener mHandlerSystemListener;
    protected List<Body> mBodies;
    protected float[] mViewVector;
    protected float mStarMaxRV, mSystemTime, mSystemSpeed;
    protected boolean mOngoingTransit, mSlowTransits, mSystemPaused;
    private HandlerSystem mHandlerSystem;
    private boolean firstRun = true;

    public ThreadView(Context context) {
        Log.d(getClass().getName(), "constructing");
        // The context must implement handlerSystemListener, otherwise this cast throws.
        mHandlerSystemListener = (handlerSystemListener) context;
    }

    protected void end() {
        mHandlerSystemListener.onRemoveHandlerSystemFromView(mHandlerSystem);
        // Unregisters first so the system thread stops posting, then quits the looper.
        // mHandlerSystem exists only once run has created it.
        mHandlerSystem.getLooper().quit();
    }
    /*
    The handler class below receives data from the system thread, stores the bodies, view vector
    and system state for the rest of the program to use, and then calls threadAction after every
    update.
     */
    public void run() {
        Log.d(getClass().getName(), "run");
        // prepare must come before the Handler is created, because the handler binds to this
        // thread's looper.
        Looper.prepare();
        // The handler class is required to communicate between threads, as one continuously updates
        // the system and the other acts on the received data.
        mHandlerSystem = new HandlerSystem();
        if (firstRun) {
            // Pass the handler to the listener, so the system thread can be given it and send data
            // to it.
            mHandlerSystemListener.onReceiveHandlerSystemFromView(mHandlerSystem);
            firstRun = false;
        }
        // Blocks until end quits the looper, then threadFinally runs on this thread.
        Looper.loop();
        threadFinally();
    }

    /**
     * Hook for subclasses, called on this thread after every snapshot is stored.
     */
    protected void threadAction() {
    }

    protected void threadFinally() {
    }

    private class HandlerSystem extends Handler {
        @Override
        public void handleMessage(Message message) {
            Bundle bundleBodies = message.getData();
            mBodies = bundleBodies.getParcelableArrayList("bodies");
            mViewVector = bundleBodies.getFloatArray("viewVector");
            mStarMaxRV = bundleBodies.getFloat("starMaxRV");
            mSystemTime = bundleBodies.getFloat("time");
            mOngoingTransit = bundleBodies.getBoolean("ongoingTransit");
            mSlowTransits = bundleBodies.getBoolean("slowTransits");
            mSystemPaused = bundleBodies.getBoolean("systemPaused");
            mSystemSpeed = bundleBodies.getFloat("systemSpeed");
            threadAction();
            // Drops queued messages with the same what (the system posts every message with the
            // default), so a slow threadAction skips stale snapshots.
            removeMessages(message.what);
        }
    }

    public interface handlerSystemListener {
        void onReceiveHandlerSystemFromView(Handler handler);

        void onRemoveHandlerSystemFromView(Handler handler);
    }
}
