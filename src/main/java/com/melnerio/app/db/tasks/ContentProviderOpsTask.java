/*
 * Applies each given batch of content provider operations to its own authority, in argument order.
 * A batch that fails goes to the base failure handler and does not stop later ones.
 */
package com.melnerio.app.db.tasks;

import com.melnerio.app.db.ContentOpsWithAuthority;

public class ContentProviderOpsTask extends DatabaseTask<ContentOpsWithAuthority, Void, Void>
{

	@Override
	protected Void doInBackground(ContentOpsWithAuthority... params)
	{
		if (params != null)
		{
			for (ContentOpsWithAuthority opsWithAuth: params)
			{
				applyBatch(opsWithAuth.getAuthority(), opsWithAuth.getOps());
			}
		}
		return null;
	}
}
