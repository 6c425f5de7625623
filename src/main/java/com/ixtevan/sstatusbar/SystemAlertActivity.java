package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixtevan.service.ProxyService;
import com.ixtevan.util.Constants;

/**
 * Shows the DISPLAY_MESSAGE extra as a dialog with one DISMISS_MESSAGE button. Dismissing stops
 * the alert tone through ProxyService and ends the activity.
 */
public class SystemAlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(intent.getStringExtra("DISPLAY_MESSAGE"))
		.setCancelable(false)
		.setPositiveButton(intent.getStringExtra("DISMISS_MESSAGE"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(SystemAlertActivity.this, ProxyService.class);
				i.putExtra("actionType", Constants.ACTION_CANCEL_BATTERY_ALERT);
				startService(i);
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}
}
