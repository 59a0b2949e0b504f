package com.melnerio.app.utils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * The crouton styles of the app.
 */
public class CroutonHelper
{
	public static final Style STYLE_ERROR = Style.ALERT;
	public static final Style STYLE_INFO = Style.INFO;
	public static final Style STYLE_TODO = Style.CONFIRM;
	/**
	 * An error that stays long enough to be tapped (for an undo).
	 */
	public static final Style STYLE_ERROR_CLICKABLE = new Style.Builder(Style.ALERT)
			.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_LONG).build())
			.build();
}
