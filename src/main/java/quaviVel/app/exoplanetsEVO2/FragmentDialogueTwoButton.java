package quaviVel.app.exoplanetsEVO2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

/**
 * DialogueFragment to be shown with up to two buttons
 */
public class FragmentDialogueTwoButton extends DialogFragment {

    // The string to be displayed in the Dialogue
    private String mMessage;
    // The labels on the buttons
    private String mPositive;
    private String mNegative;
    // Our clickListener
    private clickListener mClickListener;

    public FragmentDialogueTwoButton() {
        Log.d(getClass().getName(), "Constructor");
    }

    // This interface is implemented by the Parent activity
    public interface clickListener {
        public void onPositiveClickTwoButton();
        public void onNegativeClickTwoButton();
    }

    // Read the message and the button labels from the bundle:
    @Override
    public void setArguments(Bundle args) {
        Log.d(getClass().getName(), "setArguments");
        // Kept by the fragment too, so a dialogue recreated with its activity reads them again.
        super.setArguments(args);

        // args must not be null, since it is read directly; a missing key leaves that field null.
        mMessage = args.getString("message");
        mPositive = args.getString("positive");
        mNegative = args.getString("negative");
    }

    // We create the Dialogue, making our activity (the parent) the clickListener:
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(getClass().getName(), "onCreateDialog");
        // The host activity must implement clickListener, or this cast throws ClassCastException
        // when the dialog is built.
        mClickListener = (clickListener)  getActivity();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mMessage)
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogue, int id) {
                        Log.d(getClass().getName(), "OnPositiveClick");
                        // The AlertDialog dismisses itself after either button, so the callback
                        // only has to react to the choice.
                        mClickListener.onPositiveClickTwoButton();
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogue, int id) {
                        Log.d(getClass().getName(), "OnNegativeClick");
                        mClickListener.onNegativeClickTwoButton();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
