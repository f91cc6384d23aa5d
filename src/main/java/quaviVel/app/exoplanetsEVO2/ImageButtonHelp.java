/*
 * Image variant of ButtonHelp that reads the same help attribute once, at construction, through
 * ButtonHelp.helpAttribute. It may hold null when the attribute is unset.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton carrying the help text that ActivityInfo shows for it, from its help attribute.
 */
public class ImageButtonHelp extends ImageButton {

	private final String mHelp;

	public ImageButtonHelp(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHelp = ButtonHelp.helpAttribute(context, attrs);
	}

	public String getHelp() {
		return mHelp;
	}
}
