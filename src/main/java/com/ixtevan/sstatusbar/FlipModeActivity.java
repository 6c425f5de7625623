/*
 * Lets the user edit the flip-mode part of the selected profile: an on/off switch, a list mapping
 * each gesture to an action, and an SMS text used when some gesture maps to rejecting a call with
 * an SMS. onCreate binds the switch and builds one row per gesture. Tapping a row's action opens a
 * single-choice dialog that writes the new action into the shared profile bean and then re-checks
 * whether the SMS section should show. Every edit goes straight into the bean, and onPause stores
 * the SMS text and persists the whole profile.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.SelectedProfileUtil;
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

public class FlipModeActivity extends Activity {
	private Context context;
	private SettingsManager settings;
	/**
	 * Shared profile instance whose flip-mode bean is changed in place by every edit here; nothing
	 * is persisted until onPause calls updateChanges.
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
		setContentView(R.layout.flipmode_activity_layout);
		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);
			// Marks the flip-mode settings as customized as soon as the screen opens, even if the
			// user changes nothing.
			selProfile.getFlipModeBean().setCustomized(true);

			Switch flipSwitch = (Switch) findViewById(R.id.flipModeSwitch);
			// The switch starts from the stored state, and each toggle writes straight into the
			// bean.
			flipSwitch.setChecked(selProfile.getFlipModeBean().isEnabled());
			flipSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							selProfile.getFlipModeBean().setEnabled(isChecked);
						}
					});

			createActionMapperSection();
			handleSmsLayoutVisiblity();
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The View parameter gives it a click-handler signature; closing still triggers onPause, so
	 * edits are saved.
	 */
	public void finishActivity(View view) {
		this.finish();
	}

	public void createActionMapperSection() throws AppException {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
		// Clears old rows first, so calling this again rebuilds the list instead of appending
		// duplicates.
		masterView.removeAllViews();

		ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);

		// 1-based row counter, compared with the map size to find the last row.
		int i = 1;
		for (final Map.Entry<Integer, Integer> entry : selProfile.getFlipModeBean()
				.getMpActionGestureMapping().entrySet()) {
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
			// The row's gesture and its current action are passed on, so the picker opens with
			// that action preselected.
			actionNameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						displayActionDialog(actionNameView, entry.getKey(),
								entry.getValue());
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});

			// Hide the separator below the last row
			if (i == selProfile.getFlipModeBean().getMpActionGestureMapping()
					.size())
				inflatedView.findViewById(R.id.profileSep1).setVisibility(
						View.GONE);

			masterView.addView(inflatedView);
			i++;
		}
	}

	private void displayActionDialog(final CustomTextView actionNameView,
			final int gesture, int action) throws AppException {
		// Built from getPossibleActions in the same order, so one dialog position indexes both
		// displayArr and that list.
		final CharSequence[] displayArr = getDisplayArr();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an action to map");
		// Preselects the current action's position. For example, with possible actions [2, 9, 4]
		// and action 9, item 1 is checked; an action not in the list gives -1 and nothing is
		// checked.
		builder.setSingleChoiceItems(displayArr, selProfile.getFlipModeBean()
				.getPossibleActions().indexOf(action),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						actionNameView.setText(displayArr[position]);
						// Maps the chosen position back through the same list, so in that example
						// picking item 1 stores action 9 for this gesture and replaces its old
						// mapping.
						selProfile
								.getFlipModeBean()
								.getMpActionGestureMapping()
								.put(gesture,
										selProfile.getFlipModeBean()
												.getPossibleActions()
												.get(position));
						// The new choice may add or remove the last mapping to the SMS action, so
						// the section's visibility must be re-evaluated.
						handleSmsLayoutVisiblity();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * The SMS section is visible only while at least one gesture maps to action 9. Its text field
	 * is refilled from the stored content each time the section appears.
	 */
	private void handleSmsLayoutVisiblity() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rejectSmsSection);
		// Action 9 rejects the call with an SMS
		if (selProfile.getFlipModeBean().getMpActionGestureMapping()
				.containsValue(ActionMapperUtil.REJECT_CALL_WITH_SMS)) {
			EditText smsContentE = (EditText) findViewById(R.id.smsContent);
			// Refills the text only when the section is about to appear, so text the user is
			// already editing is not overwritten when another row changes.
			if (layout.getVisibility() != View.VISIBLE)
				smsContentE.setText(selProfile.getFlipModeBean().getSmsContent());
			layout.setVisibility(View.VISIBLE);
		} else
			layout.setVisibility(View.GONE);
	}

	private CharSequence[] getDisplayArr() throws AppException {
		ActionMapperUtil mapperUtil = ActionMapperUtil.getInstance(context);
		List<String> displayList = new ArrayList<String>();
		for (int id : selProfile.getFlipModeBean().getPossibleActions())
			displayList.add(mapperUtil.getActionIdNamePair().get(id));
		return displayList.toArray(new String[displayList.size()]);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Whether ads load depends on the saved pause and purchase flags.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// selProfile stays null if setup in onCreate threw before it was assigned.
			if (selProfile != null) {
				if (selProfile.getFlipModeBean()
						.getMpActionGestureMapping()
						.containsValue(ActionMapperUtil.REJECT_CALL_WITH_SMS)) {
					EditText smsContentE = (EditText) findViewById(R.id.smsContent);
					// Empty text is not saved; the bean keeps its earlier content and the toast
					// tells the user so.
					if (!CommonUtil.isNullOrEmpty(smsContentE.getText()
							.toString()))
						selProfile.getFlipModeBean().setSmsContent(
								smsContentE.getText().toString());
					else
						Toast.makeText(
								context,
								"SMS content can't be Empty!\n Previous SMS Content has been set.",
								Toast.LENGTH_SHORT).show();
				}

				// Persists everything edited on this screen, including the switch state and the
				// gesture mappings.
				selProfile.updateChanges();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
