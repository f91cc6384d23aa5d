package quaviVel.app.exoplanetsEVO2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

/**
 * The host Activity must implement clickListener; otherwise the cast in onCreateDialog throws
 * ClassCastException.
 */
public class FragmentDialogueThreeButton extends DialogFragment
{
	private String mMessage, mPositive, mNegative, mNeutral;
	private clickListener mClickListener;
	
	public FragmentDialogueThreeButton()
	{
		Log.d(getClass().getName(), "Constructor");
	}
	
	@Override
	public void setArguments(Bundle args)
	{
		Log.d(getClass().getName(), "setArguments");
		// Kept by the fragment too, so a dialogue recreated with its activity reads them again.
		super.setArguments(args);
		// Missing keys leave the message or button text null.
		mMessage = args.getString("message");
		mPositive = args.getString("positive");
		mNegative = args.getString("negative");
		mNeutral = args.getString("neutral");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Log.d(getClass().getName(), "onCreateDialog");
		// The listener is fetched on every creation, so it follows the current Activity after
		// recreation.
		mClickListener = (clickListener) getActivity();
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setMessage(mMessage)
			.setPositiveButton(mPositive, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogue, int id)
				{
					// User clicked the positive button
					Log.d(getClass().getName(), "onPositiveClick");
					mClickListener.onPositiveClickThreeButton();
				}
			})
			.setNegativeButton(mNegative, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogue, int id)
				{
					// User clicked the negative button
					Log.d(getClass().getName(), "onNegativeClick");
					mClickListener.onNegativeClickThreeButton();
				}
			})
			.setNeutralButton(mNeutral, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogue, int id)
				{
					// User clicked the neutral button
					Log.d(getClass().getName(), "onNeutralClick");
					mClickListener.onNeutralClickThreeButton();
				}
			});
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public interface clickListener
	{
		public void onPositiveClickThreeButton();
		
		public void onNegativeClickThreeButton();
		
		public void onNeutralClickThreeButton();
	}
	
}
