/*
 * A clickable text span that opens GroupActivity. It sends the group name when one was given and
 * the numeric id otherwise. The empty updateDrawState leaves the text unstyled, with no link
 * colour or underline.
 */
package com.melnerio.app.ui;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.melnerio.app.activities.GroupActivity;

public class ClickableGroupSpan extends ClickableSpan
{
	String mGroupName;
	long mGroupId;

	public
	ClickableGroupSpan(String groupNameIn)
	{
		mGroupName = groupNameIn;
	}

	public
	ClickableGroupSpan(long groupIdIn)
	{
		mGroupId = groupIdIn;
	}

	public String
	getGroupName()
	{
		return mGroupName;
	}

	@Override
	public void
	onClick(View widget)
	{
		Intent i = new Intent(
			widget.getContext(), GroupActivity.class);
		// The id constructor leaves the name null, so the id is sent. The name constructor leaves
		// the id at 0, but the name takes precedence.
		if (mGroupName!=null)
			i.putExtra("groupname", mGroupName);
		else
			i.putExtra("group_id", mGroupId);
		widget.getContext().startActivity(i);
	}

	@Override
	public void
	updateDrawState(TextPaint ds)
	{
	}
}
