/*
 * Shows and edits the speaking-notification settings of the selected profile. Each switch,
 * checkbox and row click writes straight into the profile's speaking-notify bean, and onPause
 * saves the bean with updateChanges. onCreate fills the controls from the bean and restores the
 * audio-route section. It then shows a progress dialog and builds the installed-app list on a
 * background thread, posting each row to the UI thread; when the thread ends, it messages
 * renderList, which dismisses the dialog. Without a purchase, the user may select at most two apps
 * and cannot use the clear-after-read option, and both limits open BuyActivity instead.
 */
package com.ixtevan.sstatusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.CustomTextView;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import java.util.List;

@SuppressLint("HandlerLeak")
public class SpeakingNotifyActivity extends Activity {
	private SettingsManager settings;
	private SelectedProfileUtil selProfile;
	private Context context;
	/**
	 * Shown while the app list loads; dismissed by renderList when loading ends, or in onDestroy
	 * if the activity goes away first.
	 */
	private ProgressDialog dialog;
	
	 @Override
	    public void onStart() {
	        super.onStart();
	        EasyTracker.getInstance(this).activityStart(this);
	    }

	 @Override
	    public void onStop() {
	        super.onStop();
	        EasyTracker.getInstance(this).activityStop(this);
	    }
	/** Wait for thread to finish and then notify UI thread*/
	private Handler renderList = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(dialog != null)
				dialog.dismiss();
				
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speakingnotify_activity_layout);
		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);
			Switch notifySwitch = (Switch)findViewById(R.id.speakingNotifySwitch);
			notifySwitch.setChecked(selProfile.getSpeakingNotifyBean().isEnabled());
			notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the in-memory bean changes here; nothing is stored until onPause calls
					// updateChanges.
					selProfile.getSpeakingNotifyBean().setEnabled(isChecked);
					
				}
			});
			((CheckBox)findViewById(R.id.readNotifyCheckbox)).setChecked(selProfile.getSpeakingNotifyBean().isReadNotification());
			if(selProfile.getSpeakingNotifyBean().isReadNotification())
				findViewById(R.id.hiddenReadContentLayout).setVisibility(View.VISIBLE);
			((CheckBox)findViewById(R.id.chargerConnectedCheckbox)).setChecked(selProfile.getSpeakingNotifyBean().isChargerDockConnected());
			((CheckBox)findViewById(R.id.stopOnShakeCheckbox)).setChecked(selProfile.getSpeakingNotifyBean().isStopOnShake());
			((CheckBox)findViewById(R.id.contentReadCheckbox)).setChecked(selProfile.getSpeakingNotifyBean().isReadNotificationContent());
			// The clear-after-read row stays hidden below API 18 (Jelly Bean MR2), so older
			// devices never show or set that option.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				findViewById(R.id.clearNotifySection).setVisibility(View.VISIBLE);
				((CheckBox)findViewById(R.id.clearNotifyCheckbox)).setChecked(selProfile.getSpeakingNotifyBean().isCancelAfterRead());
			}
			createRouteSection();
			//Load app list
			showProgressDialog("Loading...");
			// The app list is built off the UI thread because it queries the package manager, and
			// createAppList posts every view change back with runOnUiThread.
			new Thread() {
    			public void run() {
    				createAppList();
    				runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// On the first visit the bean is not yet customized, so the app
							// section is toggled open once, passing a null view. The flag is then
							// set, so later visits keep the layout's own state, and the scroll in
							// appSelectionVisiblity(View) is skipped on this first call.
							if(!selProfile.getSpeakingNotifyBean().isCustomized())
								appSelectionVisiblity(null);
							selProfile.getSpeakingNotifyBean().setCustomized(true);
						}
					});
    				// Sent after all the runOnUiThread posts above, so on the main queue the
    				// dialog is dismissed only after the rows have been added.
    				renderList.sendEmptyMessage(0);
    			}
    		}.start();
		}catch(AppException e){
			// An exception is only logged, and the screen keeps whatever was set up before the
			// throw.
			e.printStackTrace();
		}
	}
	
	public void finishActivity(View view){
		finish();
	}
	
	/**
	 * Create Route section from previous saved data.
	 */
	private void createRouteSection(){
		// The section opens and saved routes are ticked only when the route flag was saved as on.
		// Route ids other than the three AudioManager constants checked below are ignored.
		if(selProfile.getSpeakingNotifyBean().isRouteFlag()){
			routeSelectionVisiblity(true);
			((CheckBox)findViewById(R.id.routedViaTitleCheckbox)).setChecked(true);
			for (Integer id : selProfile.getSpeakingNotifyBean().getSelectedRouteList()){
				if(id == AudioManager.ROUTE_BLUETOOTH_A2DP)
					((CheckBox)findViewById(R.id.bluetoothCheckbox)).setChecked(true);
				else if(id == AudioManager.ROUTE_SPEAKER)
					((CheckBox)findViewById(R.id.speakerCheckbox)).setChecked(true);
				else if(id == AudioManager.ROUTE_HEADSET)
					((CheckBox)findViewById(R.id.headsetCheckbox)).setChecked(true);
			}
		}
	}
	/**
	 * Select Route type of Audio
	 * @param view
	 */
	public void routeItemSelection(View view){
		RelativeLayout routeSelectionLayout = (RelativeLayout)view;
		// The row's tag holds the route id as a string. It is parsed and handed to the bean's
		// manageRouteItem, and then each checkbox child of the row is toggled to match.
		selProfile.getSpeakingNotifyBean().manageRouteItem(Integer.valueOf((String)routeSelectionLayout.getTag()));
		for (int index = 0; index <= routeSelectionLayout.getChildCount(); index++) {
			View child = routeSelectionLayout.getChildAt(index);
			if (child instanceof CheckBox) {
				((CheckBox) child).toggle();
			}
		}
	}
	
	/**
	 * Hide/Unhide Audio Route selection section.
	 * @param view
	 */
	public void routedSectionToggle(View view){
		final RelativeLayout ringerSubLayout = (RelativeLayout)findViewById(R.id.hiddenRoutedSelection);
		final RelativeLayout mainRingerLayout = (RelativeLayout)findViewById(R.id.routedViaSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		// The section opens if it was hidden and closes otherwise, and routeSelectionVisiblity
		// records the new state in the bean's route flag.
		if(ringerSubLayout.getVisibility() == View.VISIBLE)
			routeSelectionVisiblity(false);
		else
			routeSelectionVisiblity(true);
		
		// Posted so the scroll runs after the visibility change has been laid out; the 10-pixel
		// offset leaves a little space above the section header.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, mainRingerLayout.getTop() - 10);
			}
		});
	}
	
	private void routeSelectionVisiblity(boolean flag){
		RelativeLayout ringerSubLayout = (RelativeLayout)findViewById(R.id.hiddenRoutedSelection);
		CheckBox checkBox = (CheckBox)findViewById(R.id.routedViaTitleCheckbox);
		if(flag){
			ringerSubLayout.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
		}else {
			ringerSubLayout.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}
		// Keeps the bean's route flag equal to what the screen shows, so the section is restored
		// the same way by createRouteSection.
		selProfile.getSpeakingNotifyBean().setRouteFlag(flag);
	}
	
	public void clearNotifyToggle(View view){
		// Only a purchased copy can change this option; otherwise BuyActivity opens with an
		// explanation and the checkbox is left unchanged.
		if(settings.isPurchased()) {
			CheckBox checkBox = (CheckBox)findViewById(R.id.clearNotifyCheckbox);
			checkBox.toggle();
			selProfile.getSpeakingNotifyBean().setCancelAfterRead(checkBox.isChecked());
		} else {
			Intent myIntent = new Intent(context, BuyActivity.class);
			myIntent.putExtra("summaryText", "This option is disabled in Free Version.");
			startActivity(myIntent);
		}
	}
	
	public void readNotifyToggle(View view){
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.readNotifyCheckbox);
		checkBox.toggle();
		selProfile.getSpeakingNotifyBean().setReadNotification(checkBox.isChecked());
		// The content-reading option is shown only while reading notifications is on.
		if(checkBox.isChecked()) 
			findViewById(R.id.hiddenReadContentLayout).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.hiddenReadContentLayout).setVisibility(View.GONE);
	}
	
	public void readNotifyContentToggle(View view){
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.contentReadCheckbox);
		checkBox.toggle();
		selProfile.getSpeakingNotifyBean().setReadNotificationContent(checkBox.isChecked());
	}
	
	/**
	 * Create App list of Installed apps.
	 */
	private void createAppList(){
		// Runs on the background thread started in onCreate.
		final List<ResolveInfo> list = CommonUtil.getAllApps(getPackageManager());
		// With no saved selection, packages are preselected in list order through managePkgItem.
		// Without a purchase this stops once two are selected; with one, every listed app is
		// taken.
		if(CommonUtil.isNullOrEmpty(selProfile.getSpeakingNotifyBean().getSelectedPkgList())) {
			for (final ResolveInfo appInfo : list){
    			if(!settings.isPurchased() && selProfile.getSpeakingNotifyBean().getSelectedPkgList().size() >= 2)
    				break;
    			selProfile.getSpeakingNotifyBean().managePkgItem(appInfo.activityInfo.packageName);
    		}
		}
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout masterView = (LinearLayout)findViewById(R.id.appListSection);
		// Old rows are cleared first, through a post, so the clearing runs on the UI thread ahead
		// of the row posts that follow.
		runOnUiThread(new Runnable() {
			public void run() {
				masterView.removeAllViews();
			}
		});
		
		for (final ResolveInfo appInfo : list){
			// Each app gets its own posted runnable, which inflates its row, so icon and label
			// loading happen on the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final RelativeLayout mailLayout = (RelativeLayout)inflater.inflate(R.layout.img_checkbox_layout, null);
					final ImageView imgView = (ImageView)mailLayout.findViewById(R.id.appIcon);
					final CustomTextView textView = (CustomTextView)mailLayout.findViewById(R.id.appName);
					final CheckBox checkbox = (CheckBox)mailLayout.findViewById(R.id.appCheckbox);
					// A row starts checked only if its package is already in the bean's selected
					// list.
					if(selProfile.getSpeakingNotifyBean().getSelectedPkgList() != null && selProfile.getSpeakingNotifyBean().getSelectedPkgList().contains(appInfo.activityInfo.packageName)) 
						checkbox.setChecked(true);
					imgView.setImageDrawable(appInfo.loadIcon(getPackageManager()));
					textView.setText(appInfo.loadLabel(getPackageManager()));
					mailLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// This blocks only a new selection. An already checked row can always
							// be unchecked, but without a purchase and with two apps already
							// selected, clicking an unchecked row opens BuyActivity instead.
							if(!checkbox.isChecked() && !settings.isPurchased() && selProfile.getSpeakingNotifyBean().getSelectedPkgList().size() >= 2) {
								Intent myIntent = new Intent(context, BuyActivity.class);
								myIntent.putExtra("summaryText", "Only Two Apps can be selected in Free Version.");
								startActivity(myIntent);
							} else {
								checkbox.toggle();
								selProfile.getSpeakingNotifyBean().managePkgItem(appInfo.activityInfo.packageName);
							}
						}
					});
					masterView.addView(mailLayout);
				}
			});
		}			
	}
	
	/**
	 * Hide/Unhide App List.
	 * @param view
	 */
	public void appSelectionVisiblity(View view){
		final RelativeLayout ringerSubLayout = (RelativeLayout)findViewById(R.id.hiddenAppSelection);
		final RelativeLayout mainRingerLayout = (RelativeLayout)findViewById(R.id.appSelectionSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		if(ringerSubLayout.getVisibility() == View.VISIBLE)
			appSelectionVisiblity(false);
		else
			appSelectionVisiblity(true);
		// Scrolls only once the screen is customized, so the automatic expansion on the first
		// visit leaves the scroll position alone.
		if(selProfile.getSpeakingNotifyBean().isCustomized()) {
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, mainRingerLayout.getTop() - 10);
				}
			});
		}
	}
	
	/**
	 * Sets only visibility and the arrow icon; unlike the route section, nothing is stored in the
	 * bean.
	 */
	private void appSelectionVisiblity(boolean flag){
		final RelativeLayout ringerSubLayout = (RelativeLayout)findViewById(R.id.hiddenAppSelection);
		final ImageView upDownView = (ImageView)findViewById(R.id.appTitleArrow);
		if(flag){
			ringerSubLayout.setVisibility(View.VISIBLE);
			upDownView.setImageResource(R.drawable.up_arrow_dark);
		}else {
			ringerSubLayout.setVisibility(View.GONE);
			upDownView.setImageResource(R.drawable.down_arrow_dark);
		}
	}
	/**
	 * show a progress bar dialog with the given message while a background thread is doing
     * some processing
	 * @param message
	 */
	private void showProgressDialog(String message)
	{
		// Indeterminate and not cancelable, so the user cannot close it while the app list is
		// still loading.
		dialog = ProgressDialog.show(this,
				null, message, true, false);
	}
	
	public void chargerConnected(View view){
		CheckBox checkbox = (CheckBox)findViewById(R.id.chargerConnectedCheckbox);
		checkbox.toggle();
		selProfile.getSpeakingNotifyBean().setChargerDockConnected(checkbox.isChecked());
	}
	
	public void stopOnShake(View view){
		CheckBox checkbox = (CheckBox)findViewById(R.id.stopOnShakeCheckbox);
		checkbox.toggle();
		selProfile.getSpeakingNotifyBean().setStopOnShake(checkbox.isChecked());
	}

	@Override
	public void onResume() {
 		super.onResume();
 		// Ads are loaded on every resume, with the pause and purchase flags from settings.
 		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if (selProfile != null) {
        	 try {
        		 // An empty route list turns the route flag off, so the section reopens next time
        		 // only if at least one route was chosen.
        		 if(CommonUtil.isNullOrEmpty(selProfile.getSpeakingNotifyBean().getSelectedRouteList()))
        			 selProfile.getSpeakingNotifyBean().setRouteFlag(false);
				 // Saves every change made on this screen since the last pause.
				 selProfile.updateChanges();
			} catch (AppException e) {
				e.printStackTrace();
			}
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here too, so the dialog does not outlive the activity if it is destroyed
		// before loading finishes.
		if(dialog != null)
			dialog.dismiss();
	}
}
