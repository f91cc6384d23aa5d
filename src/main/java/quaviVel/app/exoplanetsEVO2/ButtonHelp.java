/*
 * Reads the help string from the view's XML attributes once, in the constructor, and returns the
 * stored value from getHelp. The static reader is shared with ImageButtonHelp, so both button
 * kinds take the same styleable attribute.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button carrying the help text that ActivityInfo shows for it, from its help attribute.
 */
public class ButtonHelp extends Button {

	private final String mHelp;

	public ButtonHelp(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHelp = helpAttribute(context, attrs);
	}

	// The text of the help attribute, also read by ImageButtonHelp
	static String helpAttribute(Context context, AttributeSet attrs) {
		// Default style attribute and resource are both 0, so only values written on the view or
		// its style are read. getString returns null when help is absent, so mHelp may be null.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonHelp, 0, 0);
		try { return ta.getString(R.styleable.ButtonHelp_help); }
		finally { ta.recycle(); }
	}

	public String getHelp() {
		return mHelp;
	}
}
