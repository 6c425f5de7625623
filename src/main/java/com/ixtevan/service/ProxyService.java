/*
 * Forwards start intents to the bound ControllerService, queuing them in pending until the
 * connection arrives and then replaying them in arrival order. A bind is attempted only while
 * mBound is false, and onDestroy unbinds it.
 */
package com.ixtevan.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixtevan.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds ControllerService and hands each start on to it by its int extra actionType (the
 * ACTION_TYPE values in Constants). Starts that come before the binding is made wait for it.
 */
public class ProxyService extends Service {

	private ControllerService mService;
	private boolean mBound;
	/**
	 * Intents received while mService is null, oldest first: two starts before the connection are
	 * both queued, and only the first one calls bindService.
	 */
	private final List<Intent> pending = new ArrayList<Intent>();

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((ControllerService.LocalBinder) service).getService();
			// The queue is copied and emptied before the replay, so the loop walks a list that
			// nothing else changes.
			List<Intent> waiting = new ArrayList<Intent>(pending);
			pending.clear();
			for (Intent intent : waiting) {
				handOn(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Starts arriving after this are queued again; mBound stays true, so no second bind is
			// made.
			mService = null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (mService != null) {
				handOn(intent);
			} else {
				pending.add(intent);
				if (!mBound) {
					mBound = bindService(new Intent(this, ControllerService.class), mConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
		// If the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	private void handOn(Intent intent) {
		// An intent without actionType reads -1, and any value that matches no case is dropped.
		// Missing extras fall back to false, null or 0.
		switch (intent.getIntExtra("actionType", -1)) {
		case Constants.ACTION_TYPE_CALL:
			mService.performCallHandling(intent.getBooleanExtra("isActive", false), intent.getStringExtra("phoneNumber"),
					intent.getIntExtra("callState", 0));
			break;
		case Constants.ACTION_TYPE_SMS:
			mService.performSmsHandling(intent.getStringExtra("msgContent"), intent.getStringExtra("phoneNumber"));
			break;
		case Constants.ACTION_TYPE_STOP_SPEECH:
			mService.stopSpeechEngine();
			break;
		case Constants.ACTION_TYPE_STOP_AUTO_CONTROL:
			mService.cancelAutoControl(true);
			break;
		case Constants.ACTION_START_BATTERY_CHECK:
			mService.startBatteryCheckTimer();
			break;
		case Constants.ACTION_CANCEL_BATTERY_ALERT:
			mService.cancelBatteryAlert();
			break;
		case Constants.ACTION_TYPE_STOP_GESTURE_CONTROL:
			mService.stopProxSensor();
			break;
		case Constants.ACTION_TYPE_STOP_SHAKE_CONTROL:
			mService.stopShakeListener();
			break;
		case Constants.ACTION_TYPE_TALK_NOTIFY:
			mService.talkNotify(intent);
			break;
		case Constants.ACTION_PACKAGE_UPDATED:
			mService.initObjects(true);
			break;
		}
	}

	@Override
	public void onDestroy() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		mService = null;
		super.onDestroy();
	}
}
