/*
 * Lets the user edit the call-handling rules of the selected profile: an on/off switch, a
 * charger-or-dock condition, a gesture-to-action mapping, optional audio-route and contact
 * filters, and the text sent when a call is rejected with an SMS. onCreate takes the auto-call
 * bean from the SelectedProfileUtil singleton and builds each section from it. The public methods
 * that take a View, together with the dialog and button callbacks, then write every change
 * straight into that same bean. onPause copies the SMS text, switches off route and contact flags
 * whose lists are empty, and then calls updateChanges.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.ContactsBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.ActionMapperUtil;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.CustomTextView;
import com.ixtevan.util.ProfileUtil;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallControlActivity extends Activity {
	/**
	 * Request code that onActivityResult uses to recognise the reply from the contact picker
	 * started by addContact.
	 */
	private static final int REQUEST_CONTACTPICKER=12;
	private Context context;
	/**
	 * Shared profile holder; every section reads and writes its auto-call bean, and onPause saves
	 * it.
	 */
	private SelectedProfileUtil selProfile;
	/**
	 * Supplies the ad-paused and purchased flags that onResume reads.
	 */
	private SettingsManager settings;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics library sees when this screen is
		// visible.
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
		// The layout must be set before any findViewById call below, or those lookups find
		// nothing.
		setContentView(R.layout.callcontrol_layout);
		// An AppException is only printed and leaves the screen partly built; if it happens before
		// selProfile is assigned, selProfile stays null, which onPause checks for.
		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);
			
			//Flag to check if the profile got customized for the current profile
			selProfile.getAutoControlCallBean().setCustomized(true);
			
			Switch callSwitch = (Switch) findViewById(R.id.callControlSwitch);
			callSwitch.setChecked(selProfile.getAutoControlCallBean().isEnabled());
			callSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each flip writes straight into the bean; it reaches updateChanges only in
					// onPause.
					selProfile.getAutoControlCallBean().setEnabled(isChecked);	
				}
			});
			
			CheckBox checkbox = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
			// Only the starting state is set here; later taps go through chargerConnected.
			checkbox.setChecked(selProfile.getAutoControlCallBean().isChargerDockConnected());
			createActionMapperSection();
			// Runs after the mapper rows are built and reads the same mapping to decide whether
			// the SMS text box is shown.
			handleSmsLayoutVisiblity();
			createRouteSection();
			createContactList();
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	public void finishActivity(View view){
		finish();
	}

	/**
	 * Restores the route filter: when the bean's flag is set, the route list is opened and each
	 * stored id ticks its checkbox; ids other than the three route constants tick nothing. When
	 * the flag is clear, this method leaves the section's visibility unchanged.
	 */
	private void createRouteSection(){
		
		if(selProfile.getAutoControlCallBean().isRouteFlag()){
			// routeSelectionVisiblity also writes the route flag, here with the value it already
			// holds.
			routeSelectionVisiblity(true);
			((CheckBox) findViewById(R.id.routedViaTitleCheckbox)).setChecked(true);
			// Route ids: 16 = bluetooth, 2 = speaker, 8 = headset
			for(Integer id: selProfile.getAutoControlCallBean().getSelectedRouteList()){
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
	 * Handles a tap on one route row: the row's tag carries the route id as text, which goes to
	 * the bean's manageRouteItem, and every CheckBox child of the row is toggled so the display
	 * follows.
	 */
	public void routeItemSelection(View view){
		RelativeLayout layout = (RelativeLayout) view;
		// The tag must be a String holding a decimal number, such as "2"; a tag of another type
		// fails the cast, and a missing or non-numeric tag makes Integer.valueOf throw.
		selProfile.getAutoControlCallBean().manageRouteItem(Integer.valueOf((String) layout.getTag()));
		for(int i = 0;i <= layout.getChildCount();i ++){
			View v = layout.getChildAt(i);
			if(v instanceof CheckBox){
				((CheckBox)v).toggle();
			}
		}	
	}

	/**
	 * Flips the route list between shown and gone, which also sets its title checkbox and the
	 * bean's route flag, then scrolls the route section into view.
	 */
	public void routedSectionToggle(View view){
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.routedViaSection);
		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);	
		
		if(hiddenLayout.getVisibility() == View.VISIBLE){
			routeSelectionVisiblity(false);
		} else {
			routeSelectionVisiblity(true);
		}
		
		
		// Posting queues the scroll to run on a later turn of the UI thread, after the visibility
		// change has been applied; the offset of 10 pixels leaves a little room above the section.
		scrollView.post(new Runnable() { 
			public void run() { 
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			} 
		});
	}
	
	/**
	 * Keeps the route list's visibility, its title checkbox and the bean's route flag in step;
	 * callers pass the desired state.
	 */
	private void routeSelectionVisiblity(boolean isVisible){
		
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		CheckBox appTitleCheck = (CheckBox)findViewById(R.id.routedViaTitleCheckbox);
		
		if(isVisible){
			hiddenLayout.setVisibility(View.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(View.GONE);
			appTitleCheck.setChecked(false);
		}
		selProfile.getAutoControlCallBean().setRouteFlag(isVisible);
	}
	
	/**
	 * Same show/hide flip for the contact filter; the scroll is done inside
	 * contactSectionVisiblity.
	 */
	public void contactSectionToggle(View view){
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenContactsSection);
		if(hiddenLayout.getVisibility() == View.VISIBLE){
			contactSectionVisiblity(false);
		} else {
			contactSectionVisiblity(true);
		}
	}
	
	/**
	 * Keeps the contact list's visibility, its title checkbox and the bean's contact flag
	 * together. It scrolls to the contact section on every call, including the startup call from
	 * createContactList and the calls after each add or delete.
	 */
	private void contactSectionVisiblity(boolean isVisible){
		
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenContactsSection);
		CheckBox appTitleCheck = (CheckBox)findViewById(R.id.contactSectionCheckbox);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.contactSelectionSection);
		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
		
		if(isVisible){
			hiddenLayout.setVisibility(View.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(View.GONE);
			appTitleCheck.setChecked(false);
		}
		selProfile.getAutoControlCallBean().setContactFlag(isVisible);
		
		scrollView.post(new Runnable() { 
			public void run() { 
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			} 
		});
	}

	/**
	 * Builds one row per gesture in the bean's mapping, showing the gesture name and the name of
	 * its mapped action, both looked up by id in ActionMapperUtil; tapping the action opens
	 * displayActionDialog for that gesture. Existing rows are removed first, so a second call
	 * rebuilds the section instead of appending to it.
	 */
	public void createActionMapperSection() throws AppException{ 
		LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
		masterView.removeAllViews();
		ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);
		int i = 1;
		for(final Map.Entry<Integer, Integer> entry : selProfile.getAutoControlCallBean().getMpActionGestureMapping().entrySet()) 
		{ 
			RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.mapper_layout,null);
			final CustomTextView gestureNameView =(CustomTextView) inflatedView.findViewById(R.id.actionText);
			final CustomTextView actionNameView =(CustomTextView) inflatedView.findViewById(R.id.performActionSpinner);
			gestureNameView.setText(actionMapper.getGestureIdNamePair().get(entry.getKey()));
			actionNameView.setText(actionMapper.getActionIdNamePair().get(entry.getValue()));
			actionNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						displayActionDialog(actionNameView,entry.getKey(),entry.getValue());
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});
			// The counter starts at 1, so the row where it equals the mapping size is the last one
			// iterated; with 3 gestures, the third row has its separator hidden.
			if(i == selProfile.getAutoControlCallBean().getMpActionGestureMapping().size())
				inflatedView.findViewById(R.id.profileSep1).setVisibility(View.GONE);
			masterView.addView(inflatedView);
			i++;
		} 
	}
	
	/**
	 * Shows the possible actions as a single-choice list. Labels and ids both come from
	 * getPossibleActions in the same order, so the position of a choice gives both its label and
	 * its id. If actionId is not in the list, indexOf gives -1 and no item starts selected.
	 */
	private void displayActionDialog(final CustomTextView actionNameView,final int gestureId,int actionId)
			throws AppException
	{
		final CharSequence[] displayArr = getDisplayArr();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an action to map");
		
		int selectedItemIndex =  selProfile.getAutoControlCallBean().getPossibleActions().indexOf(actionId);
		builder.setSingleChoiceItems(displayArr, selectedItemIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A pick updates the label, stores the chosen id for this gesture and re-checks
				// the SMS box, because the pick can add or remove the reject-with-SMS action.
				actionNameView.setText(displayArr[which]);
				selProfile.getAutoControlCallBean().getMpActionGestureMapping()
					.put(gestureId,selProfile.getAutoControlCallBean().getPossibleActions().get(which));
				handleSmsLayoutVisiblity();
				dialog.dismiss(); 
			}
		});
		builder.show();
	}

	/**
	 * Index k of the result names the k-th id of getPossibleActions; an id that has no name yields
	 * a null entry.
	 */
	private CharSequence[] getDisplayArr() throws AppException{
		ActionMapperUtil mapperUtil=ActionMapperUtil.getInstance(context);
		List<String> displayList=new ArrayList<String>();
		for(int id:selProfile.getAutoControlCallBean().getPossibleActions())
		{
			displayList.add(mapperUtil.getActionIdNamePair().get(id));
		}
		return displayList.toArray(new String[displayList.size()]);
	}
	
	/**
	 * Shows the SMS text box only while some gesture maps to REJECT_CALL_WITH_SMS.
	 */
	private void handleSmsLayoutVisiblity(){

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rejectSmsSection);
		// Action 9 rejects the call with an SMS
		if(selProfile.getAutoControlCallBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.REJECT_CALL_WITH_SMS)){
			// The stored text is copied in only when the box goes from hidden to shown, so a later
			// call while it stays visible keeps what the user has typed.
			if(layout.getVisibility() != View.VISIBLE)
				((EditText)findViewById(R.id.smsContent)).setText(selProfile.getAutoControlCallBean().getSmsContent());
			layout.setVisibility(RelativeLayout.VISIBLE);
		} else {
			layout.setVisibility(RelativeLayout.GONE);
		}
	}

	/**
	 * Sets the contact section to match the stored flag, then loads details for the stored ids
	 * through ProfileUtil and adds a row with name, number and delete button for each. When that
	 * list is null or empty, the default placeholder row keeps its visibility.
	 */
	private void createContactList(){
		final LinearLayout listLayout = (LinearLayout) findViewById(R.id.hiddenContactsList);
		LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		contactSectionVisiblity(selProfile.getAutoControlCallBean().isContactFlag());
		final List<ContactsBean> contactsList = new ProfileUtil(context)
		.getContactDetails(selProfile.getAutoControlCallBean().getSelectedContacts());
		
		if(!CommonUtil.isNullOrEmpty(contactsList)) {
			findViewById(R.id.defaultContactLayout).setVisibility(View.GONE);
			for(final ContactsBean contact : contactsList){ 
				final RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.contact_text_layout,null);
				final ImageView btn =(ImageView) inflatedView.findViewById(R.id.deleteBtn);
				final CustomTextView nameView =(CustomTextView) inflatedView.findViewById(R.id.contactName);
				final CustomTextView numberView =(CustomTextView) inflatedView.findViewById(R.id.contactNumber);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// Deleting removes the row and the id from the bean, and the placeholder
						// returns once no ids remain. The section is then forced open, which also
						// sets the contact flag; onPause clears that flag again if the list ends
						// up empty.
						listLayout.removeView(inflatedView);
						selProfile.getAutoControlCallBean().getSelectedContacts().remove(contact.getId());
						if(CommonUtil.isNullOrEmpty(selProfile.getAutoControlCallBean().getSelectedContacts()))
							findViewById(R.id.defaultContactLayout).setVisibility(View.VISIBLE);
						contactSectionVisiblity(true);
					}
				});
				nameView.setText(contact.getName());
				numberView.setText(contact.getNumber());
				listLayout.addView(inflatedView);
			} 
		}	
	}
	
	/**
	 * Opens the system picker over phone numbers; the choice returns to onActivityResult under
	 * REQUEST_CONTACTPICKER.
	 */
	public void addContact(View view){
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CONTACTPICKER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)   {
		// Only picker replies that end with RESULT_OK are used, so a cancelled pick changes
		// nothing. The last path segment of the returned Uri serves as the id: it is passed to
		// ProfileUtil for name and number and stored in the bean. For example, a Uri ending in /42
		// stores "42".
		if(requestCode==REQUEST_CONTACTPICKER){
			if(resultCode == RESULT_OK){
				ProfileUtil profile = new ProfileUtil(context);
				Uri uri = data.getData();
				final String contactId = uri.getLastPathSegment();
				final ContactsBean contact = profile.getContactDetails(contactId);
				final LinearLayout listLayout = (LinearLayout) findViewById(R.id.hiddenContactsList);
				LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				final RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.contact_text_layout,null);
				final ImageView btn =(ImageView) inflatedView.findViewById(R.id.deleteBtn);
				final CustomTextView nameView =(CustomTextView) inflatedView.findViewById(R.id.contactName);
				final CustomTextView numberView =(CustomTextView) inflatedView.findViewById(R.id.contactNumber);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// Works like the delete handler in createContactList, but it removes the
						// id string taken from the picker Uri.
						listLayout.removeView(inflatedView);
						selProfile.getAutoControlCallBean().getSelectedContacts().remove(contactId);
						if(CommonUtil.isNullOrEmpty(selProfile.getAutoControlCallBean().getSelectedContacts()))
							findViewById(R.id.defaultContactLayout).setVisibility(View.VISIBLE);
						contactSectionVisiblity(true);
					}
				});
				nameView.setText(contact.getName());
				numberView.setText(contact.getNumber());
				// This check runs before the add below, so the placeholder is hidden only when
				// this is the first id.
				if(CommonUtil.isNullOrEmpty(selProfile.getAutoControlCallBean().getSelectedContacts()))
					findViewById(R.id.defaultContactLayout).setVisibility(View.GONE);
				selProfile.getAutoControlCallBean().getSelectedContacts().add(contactId);
				listLayout.addView(inflatedView);
				// Opening the section also turns the contact flag on and scrolls to it.
				contactSectionVisiblity(true);
			}
	    }
	}
	
	public void chargerConnected(View view){
		CheckBox checkbox = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
		// Toggles the box in code, then copies its new state into the bean, so the bean matches
		// what the box shows.
		checkbox.toggle();
		selProfile.getAutoControlCallBean().setChargerDockConnected(checkbox.isChecked());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen and passes the stored ad-paused and purchased flags
		// to CommonUtil.loadAds.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves this screen's edits each time it leaves the foreground.
		try {
			if(selProfile != null) {
				if(selProfile.getAutoControlCallBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.REJECT_CALL_WITH_SMS)){
					EditText smsContent = (EditText) findViewById(R.id.smsContent);
					// Empty text is not saved: the bean keeps its previous SMS text, and a toast
					// says so.
					if(!CommonUtil.isNullOrEmpty(smsContent.getText().toString()))
						this.selProfile.getAutoControlCallBean().setSmsContent(smsContent.getText().toString());
					else
						Toast.makeText(context, "SMS content can't be Empty!\n Previous SMS Content has been set.", Toast.LENGTH_LONG).show();
				}
				// A filter that is switched on but has nothing selected is switched off before
				// saving. For example, ticking the route title and leaving every route unticked
				// saves the route flag as false.
				if(CommonUtil.isNullOrEmpty(this.selProfile.getAutoControlCallBean().getSelectedRouteList()))
					this.selProfile.getAutoControlCallBean().setRouteFlag(false);
				if(CommonUtil.isNullOrEmpty(this.selProfile.getAutoControlCallBean().getSelectedContacts()))
					this.selProfile.getAutoControlCallBean().setContactFlag(false);
				
				// Passes all edits from this screen, including the flag fixes above, to
				// updateChanges in one call.
				this.selProfile.updateChanges();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
