package com.melnerio.app.db.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melnerio.app.db.DatabaseManager;

import java.util.ArrayList;

/**
 * A provider on the app's one database whose batches are applied in one transaction: a batch
 * either lands whole or not at all.
 */
public abstract class AtomicBatchContentProvider extends ContentProvider
{
	protected SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		// The providers share the database manager's helper, so there is one connection.
		helper = DatabaseManager.getSharedInstance(getContext()).getDb();
		return true;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Notifies every uri of this provider's authority, the joins included.
	 */
	protected void notifyTables(Uri uri)
	{
		notifyChange(Uri.parse("content://" + uri.getAuthority()));
	}

	public void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
