/*
 * Intercepts a media-button broadcast, logs its key code and action, then clears the intent's
 * action and stops the broadcast.
 */
package com.ixtevan.sstatusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class HeadsetReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent keyEvent = (KeyEvent) intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Log.d("HEADSET", ("KeyEvent: " + keyEvent.getKeyCode()));
		Log.d("HEADSET", "KeyAction: " + keyEvent.getAction());
		intent.setAction(null);
		intent.putParcelableArrayListExtra(Intent.EXTRA_KEY_EVENT, null);
		// abortBroadcast only has an effect when the broadcast is ordered.
		abortBroadcast();
	}
}
