/*
 * Keeps app-wide notification state in one lazily created instance: the loaded notifications, the
 * unread notification and private-message counts, the request in flight and the listener waiting
 * on it. refreshNotifications and loadMoreNotifications request pages of 15 from the API with this
 * object as the callback. onAPICallCompleted then replaces or extends the list, stores the
 * server's unread count and reports it once to the waiting listener. Marking notifications read
 * updates the list and the count locally and tells the server when a listener supplies a context.
 * Private-message counts come back through the inner OnPMCountResponse callback.
 */
package com.melnerio.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.NotificationInfoDict;

import java.util.ArrayList;

public class NotificationManager implements OnAPICallCompleted {
	
	// The global shared instance
	private static NotificationManager _instance = null;
	
	private int unreadNotificationCount;
	private int unreadPMCount;
	/**
	 * True for a refresh, whose response replaces the list, and false for load-more, whose
	 * response is appended.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * The request in flight. A new page request starts only while this is null or not RUNNING.
	 */
	private AsyncTask<?, ?, ?> apiAsyncTask = null;
	private ArrayList<NotificationInfoDict> notifications = new ArrayList<NotificationInfoDict>();
	/**
	 * Listener for the current notification request, cleared after it has been told once.
	 */
	private OnNotificationsUpdated currentListener = null;
	
	protected NotificationManager() {
		unreadNotificationCount = 0;
	}
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static NotificationManager getSharedInstance() {
		if (NotificationManager._instance == null) {
			NotificationManager._instance = new NotificationManager();
		}
		
		return NotificationManager._instance;
	}
	
	public int getNotificationCount() {
		return unreadNotificationCount;
	}
	
	public int getPMCount() {
		return unreadPMCount;
	}
	
	/**
	 * Builds a new list of only the entries whose viewed flag is false, in their original order.
	 */
	public ArrayList<NotificationInfoDict> getUnreadNotifications() {
		ArrayList<NotificationInfoDict> unreadNotifications = new ArrayList<NotificationInfoDict>();
		for (NotificationInfoDict not : notifications)
		{
			if (!not.viewed)
			{
				unreadNotifications.add(not);
			}
		}
		return unreadNotifications;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller alter the manager's state.
	 */
	public ArrayList<NotificationInfoDict> getAllNotifications() {
		return notifications;
	}
	
	public void markAllNotificationsAsRead(OnNotificationsUpdated listener)
	{
		// Local entries and the count are cleared in every case. The server call, made with no
		// callback, and the listener report happen only when a listener is given.
		if (listener != null)
		{
			API.getSharedInstance(listener.getContext()).markAllNotificationsRead(null);
		}
		
		for (NotificationInfoDict notification : notifications)
		{
			notification.viewed = true;
		}
		
		unreadNotificationCount = 0;
		if (listener != null)
		{
			listener.onNotificationsUpdated(unreadNotificationCount);
		}
	}
	
	/**
	 * Also marks every other unread notification about the same entry. Their ids are joined with
	 * '+', e.g. 12 plus siblings 15 and 18 gives "12+15+18". The count never drops below zero. The
	 * server is only told when a listener is given.
	 */
	public void markNotificationAsRead(OnNotificationsUpdated listener, long notification_id)
	{
		// Searches linearly for the first entry with this id; its entry_id links sibling
		// notifications. An unknown id or an entry already viewed changes nothing.
		int index = -1;
		long entry_id = -1;
		for (int i = 0; i < notifications.size(); i++)
		{
			if (notifications.get(i).id == notification_id)
			{
				index = i;
				entry_id = notifications.get(i).entry_id;
				break;
			}
		}
		
		if (index > -1)
		{
			// To avoid hitting the API, make sure the notification isn't already marked as read
			if (!notifications.get(index).viewed)
			{
				notifications.get(index).viewed = true;
				if (unreadNotificationCount > 0)
				{
					unreadNotificationCount--;
				}
				
				String notificationsToClear = String.valueOf(notification_id);
				for (int j = 0; j < notifications.size(); j++)
				{
					// An entry_id of 0 turns grouping off. The tapped entry was marked viewed
					// above, so this loop skips it and its id is not appended twice.
					if (entry_id != 0 && notifications.get(j).entry_id == entry_id && !notifications.get(j).viewed)
					{
						notifications.get(j).viewed = true;
						if (unreadNotificationCount > 0)
						{
							unreadNotificationCount--;
						}
						
						notificationsToClear = notificationsToClear + "+" + notifications.get(j).id;
					}
				}
				
				if (listener != null)
				{
					API.getSharedInstance(listener.getContext()).markNotificationsRead(null, notificationsToClear);
					listener.onNotificationsUpdated(unreadNotificationCount);
				}
			}
		}
	}
	
	public void refreshNotifications(OnNotificationsUpdated listener)
	{
		//
		// Don't allow multiple requests to clobber each other. If notifications are being queried,
		// save our notifications callback and wait.
		//
		if (apiAsyncTask==null || apiAsyncTask.getStatus() != AsyncTask.Status.RUNNING)
		{
	    	// Marks this as a refresh so the response replaces the list, and asks for positions 0
	    	// to 15. A call made while another request is RUNNING returns without keeping its
	    	// listener.
	    	mIsRefreshing = true;
			currentListener = listener;
			apiAsyncTask = API.getSharedInstance(listener.getContext()).getNotifications(this, 0, 15);
		}
	}
	
	public void refreshPMCount(OnNotificationsUpdated listener)
	{
		// The cached count, if nonzero, is reported at once, and the server's count arrives later
		// through OnPMCountResponse, so the listener may be told twice.
		if (unreadPMCount != 0 && listener != null)
		{
			listener.onNotificationsUpdated(unreadPMCount);
		}
		API.getSharedInstance(listener.getContext()).getUnreadMessageCount(new OnPMCountResponse(listener));
	}
	
	public void markPMAsRead()
	{
		// Only a local decrement, floored at zero; the next refreshPMCount overwrites it.
		if (unreadPMCount > 0)
		{
			unreadPMCount--;
		}
	}
	
	public void loadMoreNotifications(OnNotificationsUpdated listener) {
		//
		// Don't allow multiple requests to clobber each other. If notifications are being queried,
		// save our notifications callback and wait until they are done.
		if (apiAsyncTask==null || apiAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			mIsRefreshing = false;
			currentListener = listener;
			
			// The next page starts where the list ends: with 30 loaded it asks for 30 to 45.
			// Setting mIsRefreshing to false makes the response append.
			int startNum = notifications.size();
			apiAsyncTask = API.getSharedInstance(listener.getContext()).getNotifications(this, startNum, startNum + 15);
		}
	}
	
	public boolean isRequestingNotifications()
	{
		// True only while the stored task is RUNNING; a pending or finished task reads as false.
		return apiAsyncTask != null && (apiAsyncTask.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	@Override
	public void onAPICallCompleted(int responseCode, Object responseObj) {
		// On an error body or no answer, the task and refresh flag are left as they were, and the
		// listener hears the count it had. The task is then no longer RUNNING, so a later refresh
		// can start.
		if (responseCode != -1 && responseObj != null) {
			JsonNode rootNode = (JsonNode)responseObj;
			if (rootNode.path("error").isMissingNode()) {

				// A missing unread_count gives 0.
				unreadNotificationCount = rootNode.path("unread_count").asInt(0);
				
				ArrayList<Long> notificationsAlreadyInList = new ArrayList<Long>();
				// A refresh drops the old list; load-more records the ids already loaded so that
				// repeats in the new page are skipped.
				if (mIsRefreshing) {
					notifications.clear();
				} else {
					for (NotificationInfoDict notif : notifications)
					{
						notificationsAlreadyInList.add(notif.id);
					}
				}
				
				for (int i = 0; i < rootNode.path("stream").size(); i++)
				{
					NotificationInfoDict thisNotification = new NotificationInfoDict(rootNode.path("stream").get(i));
					// Entries the dictionary flags as not valid are dropped.
					if (thisNotification.is_valid_notification && !notificationsAlreadyInList.contains(thisNotification.id))
					{
						notifications.add(thisNotification);
					}
				}
				
				// The listener is reported to and cleared here so the fallback below does not
				// report a second time.
				if (currentListener != null)
				{
					currentListener.onNotificationsUpdated(unreadNotificationCount);
					currentListener = null;
				}
				apiAsyncTask = null;
				
				if (mIsRefreshing)
					mIsRefreshing = false;
			}
			else
			{
				Logger.log(Log.ERROR, Constants.TAG, "Unable to refresh notifications: " + rootNode.path("error").textValue());
			}
		}
		if (currentListener != null)
		{
			currentListener.onNotificationsUpdated(unreadNotificationCount);
			currentListener = null;
		}
	}

	private class OnPMCountResponse implements OnAPICallCompleted
	{
		private OnNotificationsUpdated listener;
		
		public OnPMCountResponse(OnNotificationsUpdated listener)
		{
			this.listener = listener;
		}
		
		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			// Only a 200 with a body changes the count, and a success of false resets it to 0. Any
			// other answer leaves the count alone and sends nothing, and the listener is dropped
			// in every case.
			if (responseCode == 200 && responseObj != null)
			{
				JsonNode rootNode = (JsonNode) responseObj;
				if (rootNode.path("success").asBoolean(false) == true)
				{
					NotificationManager.this.unreadPMCount = rootNode.path("count").asInt();
				}
				else
				{
					NotificationManager.this.unreadPMCount = 0;
				}
				
				listener.onNotificationsUpdated(unreadPMCount);
			}
			listener = null;
		}

		@Override
		public Context getContext() {
			return null;
		}
	}

	@Override
	public Context getContext() {
		return null;
	}
}
