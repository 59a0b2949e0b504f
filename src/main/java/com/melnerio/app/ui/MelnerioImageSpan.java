/*
 * An image span for one emoji. It stores a resource name and, on each getDrawable call, fetches
 * the cached bitmap from EmojiUtil; the alignment passes to the superclass.
 */
package com.melnerio.app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MelnerioImageSpan extends MelnerioDynamicDrawableSpan {

	private Context mCtx;
	private String mBmpCode;
	
	public MelnerioImageSpan(final Context ctx, final String bmpCode, final int alignment)
	{
	
		super(alignment);
		mCtx = ctx;
		mBmpCode = bmpCode;
	}

	@Override
	public Drawable getDrawable() {
		return EmojiUtil.getInstance(this.mCtx).getBitmapForClassname(mBmpCode);
	}

	public String getSource() {
		return null;
	}

}
