package com.melnerio.app.ui;

import android.text.style.DynamicDrawableSpan;

/**
 * Span that draws the drawable given by {@link #getDrawable()} in place of its text, aligned to
 * the bottom or the baseline of the line.
 */
public abstract class MelnerioDynamicDrawableSpan extends DynamicDrawableSpan {

	/**
	 * @param verticalAlignment {@link DynamicDrawableSpan#ALIGN_BOTTOM} or
	 *                          {@link DynamicDrawableSpan#ALIGN_BASELINE}.
	 */
	public MelnerioDynamicDrawableSpan(int verticalAlignment) {
		super(verticalAlignment);
	}
}
