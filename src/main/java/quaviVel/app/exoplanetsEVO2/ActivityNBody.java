/*
 * Base screen for an n-body simulation run by a ThreadSystem it owns, which is created and begun
 * in onCreate, paused and unpaused in onPause and onResume, and ended in onDestroy. Bodies come
 * from the intent's list, else from saved state, else from an XML string. Callbacks from the
 * renderer, the planetary system and the GL view forward tilt, velocities, handler registration
 * and body removal to the thread. The pause controls also update the fragment's buttons, and a
 * velocity set after a body-menu click resumes the simulation only if it was running before that
 * click.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ActivityNBody extends FragmentActivity implements OrbitRenderer.tiltListener,
																PlanetarySystem.planetRemovedListener,
																ViewSystemGL.selectBodyListener,
																ViewSystemGL.velocityNotifierGL,
																ThreadView.handlerSystemListener
{
    protected ThreadSystem mThreadSystem;
    private int mBodySelected;
    private boolean mMenuBodyClicked, mPausedBeforeChooseBody;
	private UnpauseListener mUnpauseListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");

        mThreadSystem = new ThreadSystem(this);
		// The cast succeeds only when the concrete subclass implements UnpauseListener; otherwise
		// onCreate throws ClassCastException.
		mUnpauseListener = (UnpauseListener) this; 
	
    	List<Body> intentBodies;
    	String intentBodiesXML;

    	Intent intent = getIntent();
        intentBodies = intent.getParcelableArrayListExtra("bodies");
        intentBodiesXML = intent.getStringExtra("bodiesXML");
        
        // Intent bodies win, then saved-state bodies; the XML string is used only on a fresh start
        // with no body list. For example, a recreated screen whose intent has no bodies takes its
        // list from savedInstanceState.
        if (intentBodies == null && savedInstanceState == null) {
        	if (intentBodiesXML != null)
        		mThreadSystem.setBodiesXML(intentBodiesXML);
        }
        else {
        	List<Body> bodies;
        	if (intentBodies == null)
        		bodies = savedInstanceState.getParcelableArrayList("bodies");
        	else
        		bodies = intentBodies;
       		mThreadSystem.setBodies(bodies);
        }
		Log.d(getClass().getName(), "begin ThreadSystem");
        // Started only after the bodies are handed over, so the thread begins with them.
        mThreadSystem.begin();
    }

    public void onStart() {
    	super.onStart();

    	Intent intent = getIntent();
        Bundle intentGLViewParameters = intent.getBundleExtra("view");
        if (intentGLViewParameters != null) {
	        // Runs on every start, so the view parameters passed in the intent are reapplied each
	        // time the screen becomes visible.
	        ViewSystemGL viewGL = (ViewSystemGL)findViewById(R.id.viewSystemGL);
			viewGL.setViewParametersNotTransit(intentGLViewParameters);
        }
    }
    
    public void onPause() {
        super.onPause();
        Log.d(getClass().getName(), "onPause");
        mThreadSystem.pauseThread();
    }

    public void onResume() {
        super.onResume();
        Log.d(getClass().getName(), "onResume");
        mThreadSystem.unpauseThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's simulation ends with it; a new screen starts its own thread.
        mThreadSystem.end();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(getClass().getName(), "onsaveinstancestate");
        // The cast requires the list returned by getBodies to be an ArrayList.
        savedInstanceState.putParcelableArrayList("bodies", (ArrayList<? extends Parcelable>) mThreadSystem.getBodies());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(getClass().getName(), "savedinstancestate not null");
        List<Body> bodies = savedInstanceState.getParcelableArrayList("bodies");
        // An empty saved list keeps whatever bodies onCreate already set.
        if (!bodies.isEmpty()) {
        	mThreadSystem.setBodies(bodies);
        }
    }

    public void onReceiveHandlerSystemFromView(Handler handlerSystem) {
    	mThreadSystem.addHandler(handlerSystem);
    }
        
    public void onRemoveHandlerSystemFromView(Handler handlerSystem) {
    	mThreadSystem.removeHandler(handlerSystem);
    }
    
    public void onTilt(float[] viewVector) {
    	mThreadSystem.setViewVector(viewVector);
    }

    public void onSelectBody(int bodyNum) {
        Log.d(getClass().getName(), "onSelectBody " + bodyNum);
    	mBodySelected = bodyNum;
    	// Only numbers above zero show the remove button; body 0 and negative numbers never do.
    	if (bodyNum > 0) {
            FragmentSystemGL fragmentSystemGL = (FragmentSystemGL) getSupportFragmentManager().findFragmentById(R.id.systemGLFragment);
    		fragmentSystemGL.showRemoveButton();
    	}
    }
    
    protected void addBody(Body body) {
    	mThreadSystem.addBody(body);
    }

    protected List<Body> getBodies() {
    	return mThreadSystem.getBodies();
    }
    
    protected int getBodiesSize() {
    	return mThreadSystem.getBodies().size();
    }

	public float getSpeed() { return mThreadSystem.getSpeed(); }
    
    public void pauseSystem() {
        mThreadSystem.pauseSystem();
        FragmentSystemGL fragmentSystemGL = (FragmentSystemGL) getSupportFragmentManager().findFragmentById(R.id.systemGLFragment);
		fragmentSystemGL.setButtonsPaused();
    }
    
    public void unpauseSystem() {
        mThreadSystem.unpauseSystem();
        FragmentSystemGL fragmentSystemGL = (FragmentSystemGL) getSupportFragmentManager().findFragmentById(R.id.systemGLFragment);
		fragmentSystemGL.setButtonsPlaying();
    }
    
    public void speedUp() {
    	mThreadSystem.speedUp();
    }

    public void speedDown() {
    	mThreadSystem.speedDown();
    }
    
    public void removeSelectedBody() {
        Log.d(getClass().getName(), "removeBody ");
    	// -1 means nothing is selected, while 0 passes; the body leaves the view before the thread
    	// so both drop the same index.
    	if (mBodySelected > -1) {
	    	ViewSystemGL viewGL = (ViewSystemGL)findViewById(R.id.viewSystemGL);
		    viewGL.deselectAll();
	    	viewGL.removeBodyNum(mBodySelected);
	    	mThreadSystem.removeBodyNum(mBodySelected);
    	}
    }
    
    public void onReceiveVelocityGL(int bodyNum, float[] velocity) {
    	mThreadSystem.setBodyVelocity(bodyNum, velocity);
    	// If the system was already paused when the body menu was clicked, it stays paused;
    	// otherwise it resumes and the listener is told. The flag is cleared on every call, so
    	// later velocity updates never unpause.
    	if (mMenuBodyClicked && !mPausedBeforeChooseBody) {
    		unpauseSystem();
    		if (mUnpauseListener != null)
    			mUnpauseListener.onReceiveUnpause();
    	}
   		mMenuBodyClicked = false;
    }
    
    public void setOnUnpauseListener(UnpauseListener listener) {
    	mUnpauseListener = listener;
    }

    public interface UnpauseListener {
    	public void onReceiveUnpause();
    }
    
    @Override
    public void onPlanetRemoved(int bodyNum) {
        Log.d(getClass().getName(), "onPlanetRemoved " + bodyNum);
	    ViewSystemGL viewGL = (ViewSystemGL)findViewById(R.id.viewSystemGL);
		viewGL.removeBodyNum(bodyNum);
	    // The toast is posted to the UI thread, so it shows whichever thread reports the removal.
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Toast.makeText(ActivityNBody.this, R.string.planet_removed, Toast.LENGTH_SHORT).show();
	        }
	    });
    }

	public void onReceiveClickMenuBody() {
		mPausedBeforeChooseBody = false;
		mMenuBodyClicked = true;
		// Records the pause state at click time for onReceiveVelocityGL to check.
		if (mThreadSystem.systemPaused()) {
			mPausedBeforeChooseBody = true;
		}
	}
	
	protected Intent intentForActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
		// Passes the current view parameters under "view", the same extra onStart reads and
		// applies.
		intent.putExtra("view", ((ViewSystemGL)findViewById(R.id.viewSystemGL)).getViewParameters());
		return intent;
	}
}
