/*
 * Edits the SMS auto-control settings of the selected profile: an enable switch, a
 * gesture-to-action mapping, the reply text, audio-route and contact filters, and a charger
 * condition. Every handler writes straight into the SMS bean held by SelectedProfileUtil, and
 * onCreate builds each section from that bean's current values. Public methods that take a View
 * are click targets named by the layout; they flip checkboxes and open or close hidden sections,
 * keeping each section's flag in step. Picked contacts arrive through onActivityResult. onPause
 * copies the reply text, clears flags whose lists are empty and then calls updateChanges.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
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

public class SmsControlActivity extends Activity {

	/**
	 * Sent with the picker intent and matched in onActivityResult to recognise the picker's reply.
	 */
	private final static int REQUEST_CONTACTPICKER = 12;

	/**
	 * Assigned in onCreate and stays null if getInstance throws, which is why onPause checks it
	 * before saving.
	 */
	private SelectedProfileUtil selProfile;
	private Context context;
	/**
	 * Only read in onResume, for the ad flags.
	 */
	private SettingsManager settings;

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
		setContentView(R.layout.smscontrol_layout);

		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);

			// The bean is marked customized as soon as the screen opens, even if the user changes
			// nothing.
			selProfile.getAutoControlSMSBean().setCustomized(true);
			Switch smsSwitch = (Switch) findViewById(R.id.smsControlSwitch);
			smsSwitch.setChecked(selProfile.getAutoControlSMSBean()
					.isEnabled());
			// Only the in-memory bean changes here; nothing is saved until onPause calls
			// updateChanges.
			smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					selProfile.getAutoControlSMSBean().setEnabled(isChecked);
				}
			});

			((CheckBox) findViewById(R.id.chargerConnectedCheckbox))
					.setChecked(selProfile.getAutoControlSMSBean()
							.isChargerDockConnected());

			// If any of these throws, the steps after it are skipped and the screen stays open
			// with those sections unbuilt.
			createActionMapperSection();
			handleSmsLayoutVisiblity();
			createRouteSection();
			createContactList();

		} catch (AppException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closing this way still passes through onPause, so the edits are saved.
	 */
	public void finishActivity(View view) {
		finish();
	}

	/**
	 * When the flag is off, nothing here runs and the route section keeps its layout defaults.
	 */
	private void createRouteSection() {
		if (selProfile.getAutoControlSMSBean().isRouteFlag()) {
			routeSelectionVisiblity(true);
			((CheckBox) findViewById(R.id.routedViaTitleCheckbox))
					.setChecked(true);

			// Route ids: 16 = bluetooth, 2 = speaker, 8 = headset
			for (Integer id : selProfile.getAutoControlSMSBean()
					.getSelectedRouteList()) {
				// An id that matches none of the three constants checks no box.
				if (id == AudioManager.ROUTE_BLUETOOTH_A2DP)
					((CheckBox) findViewById(R.id.bluetoothCheckbox))
							.setChecked(true);
				else if (id == AudioManager.ROUTE_SPEAKER)
					((CheckBox) findViewById(R.id.speakerCheckbox))
							.setChecked(true);
				else if (id == AudioManager.ROUTE_HEADSET)
					((CheckBox) findViewById(R.id.headsetCheckbox))
							.setChecked(true);

			}
		}
	}

	/**
	 * The row's tag must hold a numeric route id as a String, because Integer.valueOf throws
	 * NumberFormatException otherwise. Every CheckBox child is then toggled so the screen follows
	 * the change just made in the bean.
	 */
	public void routeItemSelection(View view) {
		RelativeLayout layout = (RelativeLayout) view;
		selProfile.getAutoControlSMSBean().manageRouteItem(
				Integer.valueOf((String) layout.getTag()));
		for (int i = 0; i <= layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof CheckBox)
				((CheckBox) child).toggle();
		}
	}

	public void routedSectionToggle(View view) {
		final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.routedViaSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		if (hiddenLayout.getVisibility() == View.VISIBLE) {
			routeSelectionVisiblity(false);
		} else {
			routeSelectionVisiblity(true);
		}

		// Posting delays the scroll until after the next layout pass, so getTop reflects the
		// section's new height; the view stops 10 pixels above the header.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});
	}

	/**
	 * Keeps three things in step: the block's visibility, the title checkbox and the bean's route
	 * flag.
	 */
	private void routeSelectionVisiblity(boolean isVisible) {
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		CheckBox appTitleCheck = (CheckBox) findViewById(R.id.routedViaTitleCheckbox);

		if (isVisible) {
			hiddenLayout.setVisibility(RelativeLayout.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(RelativeLayout.GONE);
			appTitleCheck.setChecked(false);
		}
		selProfile.getAutoControlSMSBean().setRouteFlag(isVisible);
	}

	public void contactSectionToggle(View view) {
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenContactsSection);
		if (hiddenLayout.getVisibility() == View.VISIBLE) {
			contactSectionVisiblity(false);
		} else {
			contactSectionVisiblity(true);
		}
	}

	/**
	 * Like the route version, but it also sets the contact flag and scrolls to the contact header
	 * on every call, including from onCreate and after each delete or add.
	 */
	private void contactSectionVisiblity(boolean isVisible) {
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenContactsSection);
		CheckBox appTitleCheck = (CheckBox) findViewById(R.id.contactSectionCheckbox);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.contactSelectionSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		if (isVisible) {
			hiddenLayout.setVisibility(RelativeLayout.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(RelativeLayout.GONE);
			appTitleCheck.setChecked(false);
		}

		selProfile.getAutoControlSMSBean().setContactFlag(isVisible);

		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});
	}

	/**
	 * Rows are cleared first, so calling this again rebuilds the list without duplicates. Each
	 * mapping entry becomes one row showing the gesture name and the mapped action name, and
	 * tapping the action opens the choice dialog for that gesture.
	 */
	public void createActionMapperSection() throws AppException {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
		masterView.removeAllViews();

		ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);

		// The counter is 1-based and is compared with the map size. For example, with 3 entries
		// only the third row hides its separator.
		int i = 1;
		for (final Map.Entry<Integer, Integer> entry : selProfile
				.getAutoControlSMSBean().getMpActionGestureMapping().entrySet()) {
			final RelativeLayout inflatedView = (RelativeLayout) inflater
					.inflate(R.layout.mapper_layout, null);
			CustomTextView gestureNameView = (CustomTextView) inflatedView
					.findViewById(R.id.actionText);
			final CustomTextView actionNameView = (CustomTextView) inflatedView
					.findViewById(R.id.performActionSpinner);

			gestureNameView.setText(actionMapper.getGestureIdNamePair().get(
					entry.getKey()));
			actionNameView.setText(actionMapper.getActionIdNamePair().get(
					entry.getValue()));

			actionNameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The gesture and action passed here come from the map entry captured when
						// the row was built.
						displayActionDialog(actionNameView, entry.getKey(),
								entry.getValue());
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});

			// The last row has no separator
			if (i == selProfile.getAutoControlSMSBean()
					.getMpActionGestureMapping().size())
				inflatedView.findViewById(R.id.profileSep1).setVisibility(
						View.GONE);

			masterView.addView(inflatedView);
			i++;
		}
	}

	private void displayActionDialog(final CustomTextView actionNameView,
			final int gesture, int action) throws AppException {
		// The names are built in the same order as getPossibleActions, so the dialog's index
		// `which` selects both the shown name and the action id.
		final CharSequence[] displayArr = getDisplayArr();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an action to map");

		// The current action's position in the possible list is pre-selected; indexOf gives -1
		// when it is absent, and that leaves no item checked.
		builder.setSingleChoiceItems(
				displayArr,
				selProfile.getAutoControlSMSBean().getPossibleActions()
						.indexOf(Integer.valueOf(action)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						actionNameView.setText(displayArr[which]);
						// For example, picking the third item (which = 2) maps the gesture to
						// getPossibleActions().get(2) and shows displayArr[2].
						selProfile
								.getAutoControlSMSBean()
								.getMpActionGestureMapping()
								.put(gesture,
										selProfile
												.getAutoControlSMSBean()
												.getPossibleActions()
												.get(which));
						// Runs after the mapping change, so the reply-text block appears or hides
						// according to the new choice.
						handleSmsLayoutVisiblity();
						dialog.dismiss();
					}
				});

		builder.show();

	}

	/**
	 * Looks up the display name of each possible action id, keeping the list order.
	 */
	private CharSequence[] getDisplayArr() throws AppException {
		ActionMapperUtil mapperUtil = ActionMapperUtil.getInstance(context);
		List<String> displayList = new ArrayList<String>();
		for (int id : selProfile.getAutoControlSMSBean().getPossibleActions())
			displayList.add(mapperUtil.getActionIdNamePair().get(id));
		return displayList.toArray(new String[displayList
				.size()]);
	}

	/**
	 * Each time the hidden block is shown, the stored SMS text is copied back into the field; while
	 * it stays shown, typed text is kept.
	 */
	private void handleSmsLayoutVisiblity() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rejectSmsSection);
		// Action 24 needs the SMS text to send
		if (selProfile.getAutoControlSMSBean().getMpActionGestureMapping()
				.containsValue(ActionMapperUtil.REPLY_SMS)) {
			if (layout.getVisibility() != View.VISIBLE)
				((EditText) findViewById(R.id.smsContent)).setText(selProfile
						.getAutoControlSMSBean().getSmsContent());
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the contact section from the ids stored in the bean, each row with a delete button.
	 */
	private void createContactList() {

		final LinearLayout listLayout = (LinearLayout) findViewById(R.id.hiddenContactsList);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Restores the section's open or closed state from the stored flag before any rows are
		// added.
		contactSectionVisiblity(selProfile.getAutoControlSMSBean()
				.isContactFlag());

		List<ContactsBean> contactsList = new ProfileUtil(context)
				.getContactDetails(selProfile.getAutoControlSMSBean()
						.getSelectedContacts());

		// With no contacts, the default placeholder stays visible and no rows are added.
		if (CommonUtil.isNullOrEmpty(contactsList))
			return;

		findViewById(R.id.defaultContactLayout)
				.setVisibility(View.GONE);

		for (final ContactsBean contact : contactsList) {
			final RelativeLayout inflatedView = (RelativeLayout) inflater
					.inflate(R.layout.contact_text_layout, null);

			ImageView btn = (ImageView) inflatedView
					.findViewById(R.id.deleteBtn);
			CustomTextView nameView = (CustomTextView) inflatedView
					.findViewById(R.id.contactName);
			CustomTextView numberView = (CustomTextView) inflatedView
					.findViewById(R.id.contactNumber);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting drops both the row and the id, brings back the placeholder once the
					// stored list is empty, and forces the section open, which also sets the
					// contact flag.
					listLayout.removeView(inflatedView);
					selProfile.getAutoControlSMSBean().getSelectedContacts()
							.remove(contact.getId());
					if (CommonUtil.isNullOrEmpty(selProfile
							.getAutoControlSMSBean().getSelectedContacts()))
						findViewById(R.id.defaultContactLayout)
								.setVisibility(View.VISIBLE);
					contactSectionVisiblity(true);
				}
			});

			nameView.setText(contact.getName());
			numberView.setText(contact.getNumber());

			listLayout.addView(inflatedView);

		}
	}

	/**
	 * Opens the system picker for phone-number entries; the result comes back in onActivityResult.
	 */
	public void addContact(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CONTACTPICKER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from a cancelled pick or any other request code are ignored.
		if (requestCode == REQUEST_CONTACTPICKER
				&& resultCode == Activity.RESULT_OK) {

			ProfileUtil profile = new ProfileUtil(context);
			// The last path segment of the returned URI serves as the id both for the detail
			// lookup and in the stored list.
			final String contactId = data.getData().getLastPathSegment();
			final ContactsBean contact = profile.getContactDetails(contactId);

			final LinearLayout listLayout = (LinearLayout) findViewById(R.id.hiddenContactsList);
			final RelativeLayout inflatedView = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.contact_text_layout, null);

			ImageView btn = (ImageView) inflatedView
					.findViewById(R.id.deleteBtn);
			CustomTextView nameView = (CustomTextView) inflatedView
					.findViewById(R.id.contactName);
			CustomTextView numberView = (CustomTextView) inflatedView
					.findViewById(R.id.contactNumber);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listLayout.removeView(inflatedView);
					selProfile.getAutoControlSMSBean().getSelectedContacts()
							.remove(contactId);
					if (CommonUtil.isNullOrEmpty(selProfile
							.getAutoControlSMSBean().getSelectedContacts()))
						findViewById(R.id.defaultContactLayout)
								.setVisibility(View.VISIBLE);
					contactSectionVisiblity(true);
				}
			});

			nameView.setText(contact.getName());
			numberView.setText(contact.getNumber());

			// This check runs before the id is added, so the placeholder is hidden only when the
			// first contact arrives.
			if (CommonUtil.isNullOrEmpty(selProfile.getAutoControlSMSBean()
					.getSelectedContacts()))
				findViewById(R.id.defaultContactLayout)
						.setVisibility(View.GONE);

			selProfile.getAutoControlSMSBean().getSelectedContacts()
					.add(contactId);
			listLayout.addView(inflatedView);
			// Adding a contact always opens the section and sets the contact flag.
			contactSectionVisiblity(true);
		}
	}

	/**
	 * Toggles the box by id and stores its new state.
	 */
	public void chargerConnected(View view) {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.chargerConnectedCheckbox));
		checkbox.toggle();
		selProfile.getAutoControlSMSBean().setChargerDockConnected(
				checkbox.isChecked());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ads are loaded or skipped according to the paused and purchased flags from settings.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}

	@Override
	public void onPause() {
		super.onPause();
		try {

			if (selProfile != null) {
				EditText smsContent = (EditText) findViewById(R.id.smsContent);
			
				// Empty text is not stored: the earlier reply text stays in the bean and a toast
				// tells the user so.
				if (!CommonUtil.isNullOrEmpty(smsContent.getText().toString()))
					this.selProfile.getAutoControlSMSBean().setSmsContent(smsContent.getText().toString());
				else{
					Toast.makeText(context,
							"SMS content can't be Empty!\n Previous SMS Content has been set.",
							Toast.LENGTH_LONG).show();
				}
				// An open section with an empty list is saved with its flag off. For example, the
				// route flag is on but no route is checked, so the flag is cleared.
				if (CommonUtil.isNullOrEmpty(this.selProfile.getAutoControlSMSBean()
						.getSelectedRouteList()))
					this.selProfile.getAutoControlSMSBean().setRouteFlag(false);
				if (CommonUtil.isNullOrEmpty(this.selProfile.getAutoControlSMSBean()
						.getSelectedContacts()))
					this.selProfile.getAutoControlSMSBean().setContactFlag(false);
				// Called last, after the text and flags above have been settled.
				this.selProfile.updateChanges();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}

	}

}
