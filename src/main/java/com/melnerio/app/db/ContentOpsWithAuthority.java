/*
 * Pairs a content provider authority with the batch of ContentProviderOperation entries meant for
 * it; both are fixed in the constructor and returned by the getters as the same references.
 */
package com.melnerio.app.db;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

public class ContentOpsWithAuthority {
	private String authority;
	private ArrayList<ContentProviderOperation> ops;
	
	public ContentOpsWithAuthority(String authority, ArrayList<ContentProviderOperation> ops)
	{
		this.authority = authority;
		this.ops = ops;
	}
	
	public String getAuthority()
	{
		return authority;
	}
	
	public ArrayList<ContentProviderOperation> getOps()
	{
		return ops;
	}
}
