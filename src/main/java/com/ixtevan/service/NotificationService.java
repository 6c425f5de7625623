/*
 * Turns each posted notification into a start of ProxyService carrying the package, the
 * notification's number and its ticker text. It then reads the selected profile to decide whether
 * to cancel that notification.
 */
package com.ixtevan.service;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.bean.SpeakingNotifyBean;
import com.ixtevan.util.AppException;
import com.ixtevan.util.Constants;

/**
 * Hands each posted notification to ProxyService to be spoken (ControllerService.talkNotify), and
 * clears it afterwards when the selected profile asks to cancel that app's notifications once read.
 */
public class NotificationService extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Notification n = sbn.getNotification();
		Intent i = new Intent(this, ProxyService.class);
		i.putExtra("actionType", Constants.ACTION_TYPE_TALK_NOTIFY);
		i.putExtra("nPackage", sbn.getPackageName());
		i.putExtra("nCount", n.number);
		// Without ticker text the extra is left out rather than sent empty.
		if (n.tickerText != null) {
			i.putExtra("tickerText", n.tickerText.toString());
		}
		startService(i);
		try {
			SpeakingNotifyBean bean = SelectedProfileUtil.getInstance(this).getSpeakingNotifyBean();
			// All three must hold: speaking enabled, cancel-after-read on, and the package among
			// the selected ones. An AppException while reading the profile leaves the notification
			// in place.
			if (bean.isEnabled() && bean.isCancelAfterRead() && bean.getSelectedPkgList().contains(sbn.getPackageName())) {
				cancelNotification(sbn.getKey());
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
