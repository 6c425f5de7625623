/*
 * Builds and posts status-bar notifications with the Notification constructor and
 * setLatestEventInfo, and cancels them by id. The two-argument constructor prepares one
 * Notification object that createNotification fills in and posts. The one-argument constructor
 * only supports cancelNotification. Settings decide whether the real icon or a placeholder is
 * shown.
 */
package com.ixtevan.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtevan.smartcontrols.R;

public class AppNotificationManager {

	private Context context;
	private Notification notification;
	private NotificationManager notificationManager;

	public AppNotificationManager(Context ctx, String statusBarMessage) {
		this.context = ctx;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.status_icon,
				statusBarMessage, System.currentTimeMillis());
		// Auto-cancel removes the notification when tapped, unless createNotification later
		// overwrites the flags.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * Leaves context and notification unset, so only cancelNotification is usable on an instance
	 * built this way.
	 */
	public AppNotificationManager(Context ctx) {
		notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void createNotification(Intent notificationIntent,
			int intentType, String contentText, String contentTitle,
			String tickerText, int notifId, boolean flagKoovify,
			boolean isAllowCancel) {
		// Defaults are OR-ed into the shared notification, so they persist for later calls on the
		// same instance.
		if (flagKoovify) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (!isAllowCancel) {
			// Plain assignment replaces all earlier flags, including FLAG_AUTO_CANCEL, before the
			// ongoing flag is added.
			notification.flags = Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}

		SettingsManager settings = new SettingsManager(context);
		notification.icon = settings.isShowIcon() ? notification.icon
				: R.drawable.place_holder;
		notification.tickerText = tickerText;
		notification.number = 0;
		notification.when = 0L;

		PendingIntent contentIntent = null;
		if (notificationIntent != null) {
			// A unique timestamp action makes each intent differ under Intent.filterEquals. With
			// request code 0 and FLAG_UPDATE_CURRENT, every call therefore gets its own
			// PendingIntent instead of updating an earlier one.
			notificationIntent.setAction(Long.toString(System
					.currentTimeMillis()));

			if (intentType == Constants.INTENT_ACTIVITY) {
				contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else if (intentType == Constants.INTENT_RECEIVER) {
				contentIntent = PendingIntent.getBroadcast(context, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else if (intentType == Constants.INTENT_SERVICE) {
				contentIntent = PendingIntent.getService(context, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				// Unknown intent types get a broadcast of an empty Intent; a null
				// notificationIntent leaves contentIntent null.
				contentIntent = PendingIntent.getBroadcast(context, 0,
						new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Posting with an id already in use replaces that notification.
		notificationManager.notify(notifId, notification);
	}

	public void cancelNotification(int notifId) {
		notificationManager.cancel(notifId);
	}
}
