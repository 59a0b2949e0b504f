/*
 * Turns an incoming GCM push into one status-bar notification. onHandleIntent filters for data
 * messages and hands them to handleMessage, which checks the user's notification preferences and
 * the API token, reads string extras from the push, and picks which activity the tap opens. Pushes
 * carrying more unread items than their related list accounts for are collapsed into a generic
 * "unread notifications" entry that opens the stream. PM pushes and all other pushes each post
 * under their own fixed tray id, so each new push replaces the previous one of its kind.
 */
package com.melnerio.app.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.MessageInboxActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.http.API;
import com.melnerio.app.utils.GCMBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService
{
	/**
	 * The string is the name IntentService gives its worker thread; each intent is handled there,
	 * one at a time.
	 */
	public GCMIntentService()
	{
		super("GcmIntentService");
	}

	/**
	 * Only plain data messages are handled; send-error and deleted-message types are dropped, but
	 * the wake lock is still released for them.
	 */
	@Override
	protected void
	onHandleIntent(Intent i)
	{
		GoogleCloudMessaging gcm =
			GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(i);

		if (GoogleCloudMessaging.
			MESSAGE_TYPE_MESSAGE.
			equals(messageType))
		{
			handleMessage(this, i);
		}

		// Release the wake lock handed to us by GCMBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(i);
	}

	private void
	handleMessage(Context ctx, Intent i)
	{
		// This is the file PreferenceManager uses for default preferences. Both toggles count as
		// on when they were never set.
		SharedPreferences prefs = ctx.getSharedPreferences(
			ctx.getPackageName() + "_preferences", 0);
		boolean pushesAllowed = prefs.getBoolean(
			"pref_key_user_notif_master", true);
		boolean pmPushesAllowed = prefs.getBoolean(
			"pref_key_user_notif_pms", true);

		// Nothing is posted unless the master toggle is on and the API holds a token. The PM
		// toggle is checked later, inside the PM branch.
		if (pushesAllowed && API.getSharedInstance(ctx).getToken()!=null)
		{
			// -1 means "absent in the push"; later checks compare against it.
			long entry_id = -1,
				notification_id = -1;
			int num_notifications = -1;
			String redirect_type = null, message = null;
			boolean multiple_notifications = false;
			String related_notifications_list = "";
			int related_notifications_count = 0;

			message = i.getStringExtra("message");
			redirect_type = i.getStringExtra("redirect_type");
	
			// Pull out the id of the target, if available.
			if (i.hasExtra("redirect_id"))
			{
				// The extras arrive as strings and are parsed here; a non-numeric value throws
				// NumberFormatException out of this method.
				entry_id = Long.valueOf(i.getStringExtra("redirect_id"));
			}

			// Pull out the id of the notification, if available.
			if (i.hasExtra("notification_id"))
			{
				notification_id = Long.valueOf(i.getStringExtra("notification_id"));
			}

			// Pull out the number of waiting notifications, if available.
			if (i.hasExtra("num_notifications"))
			{
				num_notifications = Integer.valueOf(i.getStringExtra("num_notifications"));
			}

			// Got the list of related notifications? If so, count them.
			if (i.hasExtra("related_notifications"))
			{
				related_notifications_list = i.getStringExtra("related_notifications");
				// Ids are joined by '+', escaped because split takes a regex. For example, "12+15"
				// counts 2. A present but empty extra still counts 1.
				related_notifications_count = related_notifications_list.split("\\+").length;
			}

			// Decide whether to notify about activity, or the whole notifications screen.
			multiple_notifications =
				(
					(num_notifications != -1) &&
					(redirect_type == null || !redirect_type.equals("pm")) &&
					(
						num_notifications > related_notifications_count+1
					)
				) ? true : false;

			// These defaults are overridden by the PM branch (icon and title) or by the collapsed
			// case (text and ticker).
			NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.notification_icon)
			        .setContentTitle("Melnerio")
			        .setContentText(message)
			        .setTicker(message);
			// Parent stacks are added before the target intent so that Back from the opened screen
			// walks up through its declared parents.
			TaskStackBuilder stackBuilder = TaskStackBuilder.from(ctx);
			Intent resultIntent = null;

			// multiple_notifications is true when num_notifications was sent, the type is not pm,
			// and it exceeds related count + 1. For example, num 5 with related "a+b" gives 5 > 3,
			// so the push collapses; num 3 gives 3 > 3, which is false, so the push goes to its
			// own target.
			if (redirect_type != null && !multiple_notifications)
			{
				if (redirect_type.equals("entry"))
				{
					resultIntent = new Intent(ctx, StreamEntryActivity.class);
					resultIntent.putExtra("itemId", entry_id);
					stackBuilder.addParentStack(StreamEntryActivity.class);
				} else if (redirect_type.equals("user")) {
					resultIntent = new Intent(ctx, ProfileActivity.class);
					resultIntent.putExtra("user_id", entry_id);
					stackBuilder.addParentStack(ProfileActivity.class);
				} else if (redirect_type.equals("group")) {
					resultIntent = new Intent(ctx, GroupActivity.class);
					resultIntent.putExtra("group_id", entry_id);
					stackBuilder.addParentStack(GroupActivity.class);
				} else if (redirect_type.equals("pm")) {
					// A PM can never be collapsed, because multiple_notifications excludes pm, so
					// this branch runs for every PM push.
					mBuilder = mBuilder.setSmallIcon(R.drawable.pm_icon).setContentTitle("Melnerio PMs");
					resultIntent = new Intent(ctx, MessageInboxActivity.class);
					stackBuilder.addParentStack(MessageInboxActivity.class);

					// Without a redirect_id the inbox opens with no conversation selected.
					if (entry_id!=-1)
					{
						resultIntent.putExtra("userId", entry_id);
						resultIntent.putExtra("fromPush", true);
					}

					// If PMs aren't allowed, don't go any further.
					if (!pmPushesAllowed) return;
				}
			}
			// Collapsed pushes, and pushes with no or another redirect_type, open the stream.
			if (resultIntent == null)
			{
				// Reached when collapsed, when redirect_type is missing, or when it matches none
				// of the four known types.
				resultIntent = new Intent(ctx, StreamActivity.class);
				stackBuilder.addParentStack(StreamActivity.class);
			}

			if (multiple_notifications)
			{
				// Ensure we always go to the notifications list.
				resultIntent.putExtra("show_notifications", true);
				// The count shown is the server's num_notifications, not the related count.
				mBuilder.setContentText("You have "+num_notifications+" unread notifications.");
				mBuilder.setTicker("You have "+num_notifications+" unread notifications on Melnerio.");
			} else {
				if (notification_id != -1)
				{
					// Only single pushes pass notification_id on to the opened screen.
					resultIntent.putExtra("notification_id", notification_id);

					// Add the related notifications.
					if (related_notifications_count > 0)
					{
						// The badge counts this notification plus its related ones. For example,
						// related "a+b" shows 3.
						mBuilder.setNumber(related_notifications_count+1);
						resultIntent.putExtra("related_notifications_list", related_notifications_list);
					}
				}
			}

			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 is shared by every push, so FLAG_UPDATE_CURRENT replaces the extras
			// of any pending intent still held from an earlier notification.
			PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_UPDATE_CURRENT
				);
			mBuilder.setContentIntent(resultPendingIntent);
			// The notification is removed from the tray once it is tapped.
			mBuilder.setAutoCancel(true);
			NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// PMs use their own tray id so that multiple PMs collapse
			// into a single tray item.
			if (redirect_type != null && redirect_type.equals("pm"))
			{
				mNotificationManager.notify(109801, mBuilder.getNotification());
			} else {
				// All non-PM pushes share this id, so a newer one replaces the older one in the
				// tray.
				mNotificationManager.notify(109802, mBuilder.getNotification());
			}
		}
	}
}
