/*
 * Edits the shake-control settings of the selected profile: an on/off switch, volume up and down
 * step pickers, and one row per gesture mapping that opens a picker of allowed actions. Every edit
 * changes the ShakeControlBean held by SelectedProfileUtil in memory, and onPause writes it back
 * through updateChanges. The volume step rows show only while some gesture maps to a volume
 * increase or decrease action, so the code that changes a mapping calls handleVolSectionVisiblity
 * afterwards. Analytics tracking follows onStart and onStop, and ads load on resume.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.service.ControllerService;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.ActionMapperUtil;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.CustomTextView;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShakeControlActivity extends Activity {
	
	/**
	 * Supplies the ad pause and purchase flags read in onResume.
	 */
	private SettingsManager settings;
	
	private Context context;
	
	/**
	 * Profile holder whose shake bean the controls edit; it stays null if getInstance throws,
	 * which onPause checks.
	 */
	private SelectedProfileUtil selProfile;
	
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
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shake_activity_layout);
        try {
        context = this;
        settings = new SettingsManager(context);
        
        selProfile = SelectedProfileUtil.getInstance(context);
        // Opening this screen marks the shake settings as customized even if nothing is then
        // changed.
        selProfile.getShakeControlBean().setCustomized(true);
        
       final Switch shakeSwitch = (Switch) findViewById(R.id.shakeSwitch);
       shakeSwitch.setChecked(selProfile.getShakeControlBean().isEnabled());
       shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
           @Override 
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Turning the switch on starts the controller service only when the on-media shake
               // gesture maps to an action other than NO_ACTION; turning it off only clears the
               // flag.
               if(isChecked) {
            	   if(selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_MEDIA_SHAKE).intValue() != ActionMapperUtil.NO_ACTION)
            		   startService(new Intent(context, ControllerService.class));
               } 
               selProfile.getShakeControlBean().setEnabled(isChecked);
           } 
       });
       
       // Both sections read selProfile, so they run only after getInstance succeeded; an
       // AppException skips them and leaves those views unfilled.
       createVolSection();
       createActionMapperSection();
        }catch (AppException e) {
			e.printStackTrace();
		}
       
        
    }
	
	/**
	 * Fills the two step labels from the bean and makes each open a 1 to 10 picker, then hides
	 * whichever rows no mapping needs.
	 */
	private void createVolSection() {
		final CustomTextView volUp = (CustomTextView) findViewById(R.id.volUpSpinner);
		volUp.setText(String.valueOf(selProfile.getShakeControlBean().getVolIncreaseStep()));
		volUp.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select Volume Up Step");
				// Steps are stored 1-based and list positions are 0-based, so a stored step of 3
				// checks the third entry and tapping index 4 stores 5.
				builder.setSingleChoiceItems(new CharSequence[]{"1","2","3","4","5","6","7","8","9","10"}, selProfile.getShakeControlBean().getVolIncreaseStep() - 1, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int index) {
								selProfile.getShakeControlBean().setVolIncreaseStep(index+1);
								volUp.setText(String.valueOf(selProfile.getShakeControlBean().getVolIncreaseStep()));
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		
		final CustomTextView volDown = (CustomTextView) findViewById(R.id.volDownSpinner);	
		volDown.setText(String.valueOf(selProfile.getShakeControlBean().getVolDecreaseStep()));
		volDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select Volume Down Step");
				// Uses the same 1 to 10 offset as the volume up picker.
				builder.setSingleChoiceItems(new CharSequence[]{"1","2","3","4","5","6","7","8","9","10"}, selProfile.getShakeControlBean().getVolDecreaseStep() - 1, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int index) {
								selProfile.getShakeControlBean().setVolDecreaseStep(index+1);
								volDown.setText(String.valueOf(selProfile.getShakeControlBean().getVolDecreaseStep()));
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		
		handleVolSectionVisiblity();
		
	}
	
	/**
	 * Rebuilds the mapping list: each gesture-to-action entry becomes an inflated row showing both
	 * names from ActionMapperUtil, and tapping its action label opens displayActionDialog.
	 */
	private void createActionMapperSection() throws AppException {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
		// Clearing first keeps rows from doubling if the section is built again.
		masterView.removeAllViews();
		
		ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);
		// count is 1-based so it equals the map size on the last row; with three entries the third
		// row loses its separator.
		int count = 1;
	    for(final Map.Entry<Integer, Integer> entry : selProfile.getShakeControlBean().getMpActionGestureMapping().entrySet()) {
	    	RelativeLayout inflatedView = (RelativeLayout) layoutInflater.inflate(R.layout.mapper_layout, null);
	    	final CustomTextView gestureNameView = (CustomTextView) inflatedView.findViewById(R.id.actionText);
	    	final CustomTextView actionNameView = (CustomTextView) inflatedView.findViewById(R.id.performActionSpinner);
	    	
	    	gestureNameView.setText(actionMapper.getGestureIdNamePair().get(entry.getKey()));
	    	actionNameView.setText(actionMapper.getActionIdNamePair().get(entry.getValue()));
	    	actionNameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						// Passes the action id the entry held when the rows were built; the dialog
						// uses it to preselect a row.
						displayActionDialog(actionNameView, entry.getKey(), entry.getValue());
					} catch (AppException e) {
						e.printStackTrace();
					}	
				}
			});
	    	// The last row has no separator below it
	    	if(count == selProfile.getShakeControlBean().getMpActionGestureMapping().size())
	    		inflatedView.findViewById(R.id.profileSep1).setVisibility(View.GONE);
	    	
	    	masterView.addView(inflatedView);
	    	count++;
	    	Log.d("Action Size", "Size: "+selProfile.getShakeControlBean().getMpActionGestureMapping().size());
	    }
		
		
		
	}
	
	
	
	
	/**
	 * Offers call actions for the on-call shake gesture and media actions for any other gesture; a
	 * choice updates the label, stores the new id in the gesture mapping and re-evaluates which
	 * volume rows show.
	 */
	private void displayActionDialog(final CustomTextView actionNameView, final int gesture, int defaultAction) throws AppException {
		
		List<Integer> list;
		if(gesture == ActionMapperUtil.ON_CALL_SHAKE)
			list = selProfile.getShakeControlBean().getPossibleCallActions();
		else
			list = selProfile.getShakeControlBean().getPossibleMediaActions();
		
		final List<Integer> actionList = list;
		// displayArr follows actionList's order, so a tapped index picks the same position in
		// both.
		final CharSequence[] displayArr = getDisplayArr(actionList);
		AlertDialog.Builder builder = new AlertDialog.Builder(ShakeControlActivity.this);
		builder.setTitle("Select an action to map");
		// If the current action is not in the allowed list, indexOf gives -1 and no row starts
		// checked.
		builder.setSingleChoiceItems(displayArr, actionList.indexOf(defaultAction), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int index) {
						actionNameView.setText(displayArr[index]);
						
						selProfile.getShakeControlBean().getMpActionGestureMapping().put(gesture, actionList.get(index));
						handleVolSectionVisiblity();
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	
	/**
	 * Decides visibility from the mapping's values alone; mapping only an increase shows the up
	 * row and the step section but hides the down row and the separator, and mapping neither hides
	 * the whole section.
	 */
	private void handleVolSectionVisiblity()
	{
		boolean hideUpSection = false;
		boolean hideDownSection = false;
		
		if(selProfile.getShakeControlBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.MEDIA_INCREASE_VOL)) {
			findViewById(R.id.volUpSection).setVisibility(View.VISIBLE);
		}
		else {
			hideUpSection = true;
			findViewById(R.id.volUpSection).setVisibility(View.GONE);
			
		}
		
		
		if(selProfile.getShakeControlBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.MEDIA_DECREASE_VOL))
		{
			findViewById(R.id.volDownSection).setVisibility(View.VISIBLE);
		}
		else
		{
			hideDownSection = true;
			findViewById(R.id.volDownSection).setVisibility(View.GONE);
		}
		
		if(hideUpSection && hideDownSection)
		{
			findViewById(R.id.volStepSection).setVisibility(View.GONE);
		}
		else
			findViewById(R.id.volStepSection).setVisibility(View.VISIBLE);
		
		// The separator is only needed when both step sections are shown
		if(hideUpSection || hideDownSection)
			findViewById(R.id.volSep1).setVisibility(View.GONE);
		else
			findViewById(R.id.volSep1).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Turns action ids into names in list order; an id absent from the name map yields a null
	 * entry.
	 */
	private CharSequence[] getDisplayArr(List<Integer> actionList) throws AppException {
		ActionMapperUtil mapperUtil = ActionMapperUtil.getInstance(context);
		List<String> displayList = new ArrayList<String>();
		for(int id : actionList)
			displayList.add(mapperUtil.getActionIdNamePair().get(id));
		return displayList.toArray(new String[displayList.size()]);
	}
	
	
	/**
	 * Closes the screen from a view click; the View argument is unused.
	 */
	public void finishActivity(View view)
	{
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Ads are reloaded on every resume with the current pause and purchase flags.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the in-memory edits each time the screen leaves the foreground; skipped when
		// the profile holder never loaded.
		if(selProfile != null) {
			try {
				selProfile.updateChanges();
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}
}
