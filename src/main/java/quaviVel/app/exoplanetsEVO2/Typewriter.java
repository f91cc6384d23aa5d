/*
 * Types text out through a Handler on the thread that created the view. animateText resets the
 * index and schedules the first step after one delay, and each run of characterAdder shows one
 * more character and reschedules itself until the whole text is visible.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that types its text out one character at a time.
 */
public class Typewriter extends TextView {

	private CharSequence mText = "";
	/**
	 * Number of characters shown so far; it goes from 0 up to mText.length().
	 */
	private int mIndex;
	private long mDelay = 150; // ms between characters
	private final Handler mHandler = new Handler();

	private final Runnable characterAdder = new Runnable() {
		@Override
		public void run() {
			// Pre-increment means the first run shows one character. For "abc" the three runs show
			// a, ab, abc, and after the third mIndex is 3, so nothing more is posted.
			setText(mText.subSequence(0, ++mIndex));
			if (mIndex < mText.length()) {
				mHandler.postDelayed(characterAdder, mDelay);
			}
		}
	};

	public Typewriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Start typing the text out, replacing any text being typed
	public void animateText(CharSequence text) {
		mText = text;
		mIndex = 0;
		setText("");
		// Removing the pending runnable stops a step from the earlier text from firing against the
		// new mText and index. Empty text leaves the view blank and posts nothing.
		mHandler.removeCallbacks(characterAdder);
		if (mText.length() > 0) {
			mHandler.postDelayed(characterAdder, mDelay);
		}
	}

	/**
	 * The new delay applies to the next postDelayed; a step already pending keeps its old delay.
	 */
	public void setCharacterDelay(long millis) {
		mDelay = millis;
	}
}
