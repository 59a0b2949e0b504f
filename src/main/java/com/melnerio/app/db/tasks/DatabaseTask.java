/*
 * Base for background database tasks, giving them content resolver queries and batch writes with
 * retries. A query or batch that hits a locked database, or any SQLite error before Honeycomb,
 * sleeps 200 ms and tries again, five attempts in all. After that a query returns null and a batch
 * returns false. Batches drop null operations first and are applied in chunks of at most 1000.
 * Non-retried batch failures go to onOperationFailed, which subclasses may override.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.melnerio.app.FitApp;
import com.melnerio.app.MelnerioException;
import com.melnerio.app.utils.BuildHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.ThreadPoolAsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseTask<Params, Progress, Result> extends
		ThreadPoolAsyncTask<Params, Progress, Result>
{

	/**
	 * Attempts are numbered from 0, so attempts 0 to 4 run and attempt 5 gives up: at most five
	 * tries and four 200 ms waits.
	 */
	private static final int MAX_QUERY_ATTEMPTS = 5;

	protected String getTag()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Default failure handler: logs at error level under the task tag. The batch that called it
	 * returns false.
	 */
	protected void onOperationFailed(Exception e)
	{
		Logger.log(Log.ERROR, getTag(), "Error applying batch " + e.getMessage(), e);
	}

	/**
	 * Static, so it does not depend on a task instance; it starts the retry count at attempt 0.
	 */
	public static Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		return query(uri, projection, selection, selectionArgs, sortOrder, 0);
	}

	/**
	 * Every SQLite error is logged as a warning. Only lock errors, or any SQLite error before
	 * Honeycomb, are retried; other SQLite errors return null, as does running out of attempts.
	 */
	public static Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int attempt)
	{
		Cursor cursor = null;
		if (attempt < MAX_QUERY_ATTEMPTS)
		{
			ContentResolver cr = FitApp.getInstance().getContentResolver();
			try
			{
				cursor =
						cr.query(uri, projection, selection, selectionArgs,
								sortOrder);
			}
			catch (SQLiteException e)
			{
				Logger.log(Log.WARN, "DatabaseTask", //$NON-NLS-1$
						"query(): uri=" + uri + ", attempt=" + attempt, e);
				if (!BuildHelper.HAS_HONEY_COMB ||
						e instanceof SQLiteDatabaseLockedException)
				{
					SystemClock.sleep(200);
					cursor =
							query(uri, projection, selection, selectionArgs,
									sortOrder, attempt + 1);
				}
			}
		}
		else
		{
			Logger.log(Log.ERROR, "DatabaseTask", "query(): database locked, uri=" + uri, //$NON-NLS-1$ //$NON-NLS-2$
					new MelnerioException("Database locked")); //$NON-NLS-1$
		}
		return cursor;
	}

	/**
	 * Synchronized on this task instance only, so batches from different task objects are not
	 * serialized by it. Null operations are removed from the caller's own list.
	 */
	protected synchronized boolean applyBatch(String authority,
			ArrayList<ContentProviderOperation> ops)
	{

		removeNullOps(ops);
		return applyBatch(authority, ops, 0);
	}

	protected boolean applyBatch(String authority,
			ArrayList<ContentProviderOperation> ops, int attempt)
	{
		// Each chunk is its own applyBatch call: 2500 operations run as 0–999, 1000–1999 and
		// 2000–2499. A later chunk failing does not undo earlier ones here.
		int batchSize = 1000;
		if (attempt < MAX_QUERY_ATTEMPTS)
		{
			// Declared outside the loop so that the retry below knows which chunk failed.
			int i = 0;
			try
			{
				for (; i < ops.size(); i += batchSize)
				{
					ArrayList<ContentProviderOperation> subOps =
							new ArrayList<ContentProviderOperation>();
					List<ContentProviderOperation> sub =
							ops.subList(i, Math.min(ops.size(), i + batchSize));
					subOps.addAll(sub);
					FitApp.getInstance().getContentResolver()
							.applyBatch(authority, subOps);
				}
				return true;
			}
			catch (RemoteException e)
			{
				// Remote and operation-application failures are not retried; the method returns
				// false.
				onOperationFailed(e);
			}
			catch (OperationApplicationException e)
			{
				onOperationFailed(e);
			}
			catch (SQLiteException e)
			{
				if (!BuildHelper.HAS_HONEY_COMB ||
						e instanceof SQLiteDatabaseLockedException)
				{
					Logger.log(Log.WARN, "DatabaseTask", //$NON-NLS-1$ 
							"applyBatch(): authority=" + authority + ", attempt=" + attempt, e); //$NON-NLS-1$ //$NON-NLS-2$
					SystemClock.sleep(200);
					// A retry restarts from the chunk that failed; chunks already applied are skipped.
					return applyBatch(authority,
							new ArrayList<ContentProviderOperation>(ops.subList(i, ops.size())),
							attempt + 1);
				}
				else
				{
					onOperationFailed(e);
				}
			}
		}
		else
		{
			Logger.log(Log.ERROR, "DatabaseTask", "applyBatch(): database locked, authority=" + authority, //$NON-NLS-1$ //$NON-NLS-2$
					new MelnerioException("Database locked")); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Collects the nulls first and removes them afterwards, since removing during the for-each
	 * loop would throw ConcurrentModificationException.
	 */
	private void removeNullOps(ArrayList<ContentProviderOperation> ops)
	{
		ArrayList<ContentProviderOperation> opsToRemove = new ArrayList<ContentProviderOperation>();
		for(ContentProviderOperation conPro : ops)
		{
			if (conPro == null) opsToRemove.add(conPro);
		}
		for(ContentProviderOperation conPro : opsToRemove)
		{
			ops.remove(conPro);
		}
	}

	/**
	 * Wraps one operation in its own batch; the success result is discarded.
	 */
	protected synchronized void applySingle(String authority,
			ContentProviderOperation op)
	{
		ArrayList<ContentProviderOperation> ops =
				new ArrayList<ContentProviderOperation>();
		ops.add(op);
		applyBatch(authority, ops);
	}

	/**
	 * Applies operations one at a time, logging each index first, so the log shows how far the
	 * list got before a failing operation.
	 */
	@Deprecated
	protected synchronized void applyBatchForDebugging(String authority,
			ArrayList<ContentProviderOperation> ops)
	{
		int i = 0;
		for (ContentProviderOperation op: ops)
		{
			Logger.log(Log.DEBUG, getTag(), "Trying to apply #" + Integer.toString(i));
			applySingle(authority, op);
			i++;
		}
	}
}
