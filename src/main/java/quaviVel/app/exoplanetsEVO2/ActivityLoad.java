/*
 * Lets the user pick a saved system to load. The caller's bodies matter only through their count,
 * which decides whether overwriting must be confirmed, and the chosen save's XML goes back as the
 * "bodiesXML" result before the screen finishes.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.ListView;

public class ActivityLoad extends AbstractActivitySaveLoad 
{
    private int mNumBodies;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");
        Intent intent = getIntent();
        // Only the count is kept; the "bodies" extra must be present, since size() is called on it
        // directly.
        mNumBodies = intent.getParcelableArrayListExtra("bodies").size();
        
    	setContentView(R.layout.activity_load);
		mListView = (ListView)findViewById(R.id.load_list_view);
		AdapterSaveLoad adapter = new AdapterSaveLoad(this, R.layout.view_save_load_list_item, "load");
		setAdapter(adapter);
    }

	@Override
	void onListItemClick() {
        Log.d(getClass().getName(), "onListItemClick");
		/* confirm dialogue */
		if (mNumBodies > 0) {
			DialogFragment dialogue = new FragmentDialogueTwoButton();
	        Bundle args = new Bundle();
			args.putString("message", getString(R.string.loading_overwrite));
			args.putString("positive", getString(R.string.cont));
			args.putString("negative", getString(R.string.cancel));
			dialogue.setArguments(args);
			dialogue.show(getSupportFragmentManager(), "confirm");
		}
		else {
			/* call clickListener.onPositiveClickTwoButton() */
			onPositiveClickTwoButton();
		}
	}

	/* clickListener.onPositiveClickTwoButton() */
	public void onPositiveClickTwoButton() {
        Log.d(getClass().getName(), "onPositiveClickTwoButton");
		SavedSystemFile save = (SavedSystemFile) mListView.getItemAtPosition(mPosition);
		// The intent only carries the result through setResult; the caller receives it in its
		// result callback rather than a new screen being started.
		Intent intent = new Intent(this, ActivitySystem.class);
		intent.putExtra("bodiesXML", save.mBodies);
		setResult(RESULT_OK, intent);

		finish();
	}
}
