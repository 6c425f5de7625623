/*
 * Shows a profile picker as a dialog that cannot be cancelled, and closes the activity once a row
 * is tapped or the dialog is dismissed. Tapping a row switches the profile held by
 * SelectedProfileUtil and refreshes widgets. It also starts the controller service or sends the
 * trigger broadcast when the new profile's settings call for it. Leaving the screen asks
 * ProxyService to cancel the battery alert.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.service.ControllerService;
import com.ixtevan.service.ProxyService;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.Constants;

import java.util.ArrayList;

public class ProfileSelectActivity extends Activity {
	
	private SelectedProfileUtil selProfile;
	private Context context;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		try {
			// Without the profile holder the dialog has nothing to list, so the activity closes at
			// once.
			selProfile = SelectedProfileUtil.getInstance(context);
		} catch (AppException e2) {
			e2.printStackTrace();
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Profile")
		.setCancelable(false)
		.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
           }
       });
		// Labels come from the map's values and the checked row from the position of the current
		// id among its keys, so both rely on the two views iterating in the same order; an id not
		// among the keys gives -1 and no row is checked.
		builder.setSingleChoiceItems(selProfile.getIdNamePair().values().toArray(new String[selProfile.getIdNamePair().size()]), 
				new ArrayList<Integer>(selProfile.getIdNamePair().keySet()).indexOf(selProfile.getProfileId()), 
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int index) {
						try {
							// The tapped index is turned back into an id through the same key
							// order, so index 2 picks the third key.
							selProfile.setSelectedProfile(((new ArrayList<Integer>(selProfile.getIdNamePair().keySet())).get(index)));
							CommonUtil.updateWidgets(context);
							Toast.makeText(context, "Activated: " + selProfile.getProfileName(), Toast.LENGTH_SHORT).show();
							if(selProfile.getAirOnMediaBean().isEnabled())
					        {
					        	startService(new Intent(context, ControllerService.class));
					        }
							if(selProfile.getBatteryAlertBean().isEnabled() && selProfile.getBatteryAlertBean().isUpperLimitFlag())
							{
								sendBroadcast(new Intent(Constants.TRIGGER_ACTION));
							}
						} catch (AppException e) {
							e.printStackTrace();
						}
						// Runs even when activation threw, so the screen closes after any tap.
						dialog.dismiss();
						finish();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Intent intent = new Intent(context, ProxyService.class);
		intent.putExtra("actionType", Constants.ACTION_CANCEL_BATTERY_ALERT);
		context.startService(intent);
		
	}
}
