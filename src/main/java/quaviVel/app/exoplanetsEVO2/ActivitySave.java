package quaviVel.app.exoplanetsEVO2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Saves the current planetary system, either under a new typed name or over an existing entry
 * after confirmation.
 */
public class ActivitySave extends AbstractActivitySaveLoad implements PlanetarySystem.planetRemovedListener {

    private PlanetarySystem mSystem;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");

        //define planetarysystem and list of bodies
        mSystem = new PlanetarySystem(this);

        // Bodies come from the launching intent. A missing extra gives null, which is handed on
        // unchanged.
        ArrayList<Body> bodies = getIntent().getParcelableArrayListExtra("bodies");
        mSystem.setBodies(bodies);

        setContentView(R.layout.activity_save);

        //define the listview and its adapter
        mListView = (ListView) findViewById(R.id.save_list_view);
        mAdapter = new AdapterSaveLoad(this, R.layout.view_save_load_list_item, "save");

        //set adapter as listeners listview
        setAdapter(mAdapter);
    }

    /**
     * listview click listener
     */
    @Override
    void onListItemClick() {
        // Only asks for confirmation here. The save happens in onPositiveClickTwoButton.
        Log.d(getClass().getName(), "onListItemClick");


        DialogFragment dialogue = new FragmentDialogueTwoButton();

        Bundle args = new Bundle();
        args.putString("message", getString(R.string.saving_overwrite_short));
        args.putString("positive", getString(R.string.yes));
        args.putString("negative", getString(R.string.no));
        dialogue.setArguments(args);

        dialogue.show(getSupportFragmentManager(), "clickconfirm");
    }

    /**
     * Required by the listener interface; removal needs no response on this screen.
     */
    @Override
    public void onPlanetRemoved(int bodyNum) {
        //do nothing
    }


    @Override
    public void onPositiveClickTwoButton() {
        Log.d(getClass().getName(), "onPositiveClickTwoButton");

        // Both confirmation dialogs end here. This saves under the name of the list entry at
        // mPosition.
        SavedSystemFile save = (SavedSystemFile) mListView.getItemAtPosition(mPosition);
        // Saving over a system replaces it rather than adding a second one of the same name.
        save.delete();
        mSystem.saveSystem(save.mName);
        finish();
    }

    /**
     * Get the string in the text edit field, and save it if it does not already exist.
     */
    public void setNameButtonClicked(View view) {
        Log.d(getClass().getName(), "setNameButtonClicked");

        //get most recent string
        String name = ((EditText)findViewById(R.id.save_edit_text)).getText().toString();

        //if string exists
        if (mAdapter.nameInAdapter(name)){
            // The confirmation saves over the entry at mPosition, so point it at this name.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i).mName.equals(name)) mPosition = i;
            }
            //show a dialogue to tell the user the string already exists and asking if should overwrite
            DialogFragment dialogue = new FragmentDialogueTwoButton();

            Bundle args = new Bundle();
            args.putString("message", getString(R.string.saving_overwrite_long));
            args.putString("positive", getString(R.string.yes));
            args.putString("negative", getString(R.string.no));
            dialogue.setArguments(args);

            dialogue.show(getSupportFragmentManager(), "typeconfirm");
        }
        else {
            //save the string and quit the activity
            mSystem.saveSystem(name);
            finish();
        }
    }
}
