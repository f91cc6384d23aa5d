/*
 * Shows a list of saved systems. A tap is handed to the subclass, and a long press on a
 * user-created save opens a three-button dialogue offering delete, cancel or rename. Every list
 * listener stores the row index in mPosition before acting, and the dialogue callbacks read it
 * back later, so that index is also saved and restored when the screen is recreated. Renaming
 * takes two steps: the neutral button switches the row to a rename layout, then
 * renameButtonClicked reads that row's edit field and passes the new name to the adapter.
 */
package quaviVel.app.exoplanetsEVO2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

public abstract class AbstractActivitySaveLoad extends FragmentActivity
implements FragmentDialogueTwoButton.clickListener, FragmentDialogueThreeButton.clickListener {

    protected ListView mListView;
    /**
     * Index of the last tapped or long-pressed row in the adapter's data, set by the listeners
     * installed in setAdapter; all three dialogue callbacks and the rename button act on this row.
     */
    protected int mPosition;
    protected AdapterSaveLoad mAdapter;

    private void onListItemLongClick() {
        Log.d(getClass().getName(), "onListItemLongClick");
        SavedSystemFile save = (SavedSystemFile) mListView.getItemAtPosition(mPosition);
        // Only saves flagged as user-created open the dialogue; a long press on any other row only
        // logs.
        if (save.mUserCreated) {
            DialogFragment dialogue = new FragmentDialogueThreeButton();
            Bundle args = new Bundle();
            args.putString("message", save.mName);
            args.putString("positive", getString(R.string.delete));
            args.putString("negative", getString(R.string.cancel));
            args.putString("neutral", getString(R.string.rename));
            dialogue.setArguments(args);
            dialogue.show(getSupportFragmentManager(), "rename");
        }
    }

    /* clickListener.onNegativeClickTwoButton() */
    public void onNegativeClickTwoButton() {
        Log.d(getClass().getName(), "onNegativeClickTwoButton");
    }

    /* clickListener three button callbacks */
    public void onPositiveClickThreeButton() {
        Log.d(getClass().getName(), "onPositiveClickThreeButton");
        // The item is looked up in the adapter by the stored position and removed from the list
        // before its own delete() runs.
        SavedSystemFile save = mAdapter.getItem(mPosition);
        mAdapter.remove(save);
        save.delete();
        mListView.setAdapter(mAdapter); /* will probably need to change to notifyDataSetChanged and/or invalidate */
    }
    public void onNegativeClickThreeButton() {
        Log.d(getClass().getName(), "onNegativeClickThreeButton");
    }
    public void onNeutralClickThreeButton() {
        Log.d(getClass().getName(), "onNeutralClickThreeButton");
        // The adapter swaps row mPosition to its rename layout, and notifyDataSetChanged redraws
        // the list so the edit field appears.
        mAdapter.setAsRenameLayout(mPosition);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * mPosition is the row's position in the list's data; the row on the screen is that position
     * less the first visible position.
     */
    public void renameButtonClicked(View view) {
        Log.d(getClass().getName(), "renameButtonClicked");
        /* get assigned EditText contents */
        EditText edit = (EditText) mListView.getChildAt(mPosition - mListView.getFirstVisiblePosition()).findViewById(R.id.load_save_rename_name);
        String newName = edit.getText().toString();
        // A false result from renameItem shows the long rename warning; the list is reset to the
        // adapter whether or not the rename succeeded.
        boolean saved = mAdapter.renameItem(mPosition, newName);
        if (!saved) {
            Toast toast = Toast.makeText(this, R.string.rename_warning, Toast.LENGTH_LONG);
            toast.show();
        }
        mListView.setAdapter(mAdapter); /* will probably need to change to notifyDataSetChanged and/or invalidate */
    }

    abstract void onListItemClick();

    // A dialogue outlives its screen's recreation, so the row that it acts on is kept too.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the row a still-open dialogue or rename layout refers to.
        mPosition = savedInstanceState.getInt("position");
    }

    protected void setAdapter(AdapterSaveLoad adapter) {
        Log.d(getClass().getName(), "setAdapter");
        mAdapter = adapter;
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                onListItemClick();
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                onListItemLongClick();
                // Returning true consumes the long press, so the same touch does not also fire
                // onItemClick.
                return true;
            }
        });
    }
}
