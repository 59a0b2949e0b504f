/*
 * A clickable text span that opens ProfileActivity for a user id. It slides the new screen in from
 * the left and draws the text unchanged.
 */
package com.melnerio.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.melnerio.app.R;
import com.melnerio.app.activities.ProfileActivity;

public class ClickableUsernameSpan extends ClickableSpan
{
	long mUserId;

	public
	ClickableUsernameSpan(long userIdIn)
	{
		mUserId = userIdIn;
	}

	public long
	getUserId()
	{
		return mUserId;
	}

	@Override
	public void
	onClick(View widget)
	{
		Intent i = new Intent(
			widget.getContext(), ProfileActivity.class);
		i.putExtra("user_id", mUserId);
		// The cast below needs the widget's context to be an Activity; any other context throws
		// ClassCastException after the activity has already started.
		widget.getContext().startActivity(i);
		((Activity) widget.getContext()).overridePendingTransition(
			R.anim.slide_left_in,
			R.anim.hold);
	}

	@Override
	public void
	updateDrawState(TextPaint ds)
	{
	}
}
