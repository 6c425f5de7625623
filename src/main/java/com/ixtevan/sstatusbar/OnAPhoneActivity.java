/*
 * Edits the settings held in the selected profile's AirOnAPhone bean: an enable switch, a
 * charger/dock checkbox, one row per gesture-to-action mapping, a set of audio routes and an angle
 * range read live from the accelerometer and magnetometer. onCreate must assign settings and
 * selProfile before it builds the sections, since each section reads them. Every handler writes
 * straight into the shared bean, and onPause persists it with updateChanges. The two angle views
 * share the isClicked flag and inclinedTextView with angleListener, which writes each reading into
 * whichever view started the measurement.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class OnAPhoneActivity extends Activity {

	private Context context;
	private SettingsManager settings;
	private SelectedProfileUtil selProfile;
	/**
	 * True while an angle measurement is running; each click on either angle view flips it, and
	 * onResume checks it to restart the sensors after a pause.
	 */
	private boolean isClicked;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees matching start and stop calls for
		// this screen.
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
		this.setContentView(R.layout.onaphone_activity_layout);

		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);
			// Marks the bean customized as soon as the screen opens, whether or not anything is
			// then changed.
			selProfile.getAirOnAPhoneBean().setCustomized(true);

			CheckBox chargerConnected = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
			chargerConnected.setChecked(selProfile.getAirOnAPhoneBean().isChargerDockConnected());

			final Switch phoneSwitch = (Switch) findViewById(R.id.onAPhoneSwitch);
			phoneSwitch.setChecked(selProfile.getAirOnAPhoneBean().isEnabled());
			// Switch changes go into the bean at once; they are saved only when onPause calls
			// updateChanges.
			phoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selProfile.getAirOnAPhoneBean().setEnabled(isChecked);
				}
			});
			// Only createActionMapperSection declares AppException, so if it throws, the route and
			// inclined sections are not built and the error is only printed.
			createActionMapperSection();
			createRouteSection();
			createInclinedSection();

		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click handler that closes the screen; onPause still runs afterwards and saves the bean.
	 */
	public void finishActivity(View v) {
		finish();
	}

	private void createInclinedSection() {
		// Restores the panel from the stored flag; on a device without an accelerometer this
		// forces the flag off and shows a toast.
		inclinedSectionVisiblity(selProfile.getAirOnAPhoneBean().isInclinedFlag());

		// Angle Controls
		final CustomTextView fromAngle = (CustomTextView) findViewById(R.id.fromAngleSpinner);
		final CustomTextView toAngle = (CustomTextView) findViewById(R.id.toAngleSpinner);
		final SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

		// Angles are shown as whole numbers with a trailing "'", the format that saveAngles strips
		// off again.
		fromAngle.setText(String.valueOf(selProfile.getAirOnAPhoneBean().getFromAngle()) + "'");
		toAngle.setText(String.valueOf(selProfile.getAirOnAPhoneBean().getToAngle()) + "'");

		fromAngle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click starts live readings into this view; the next click stops them
				// and saves whatever both views currently show.
				if (isClicked) {
					sensorManager.unregisterListener(angleListener);
					saveAngles(fromAngle, toAngle);
				} else {
					// angleListener writes each reading into whichever view is assigned here.
					inclinedTextView = fromAngle;
					registerAngleListener(sensorManager);
					Toast.makeText(context, "Click again to lock angle", Toast.LENGTH_SHORT).show();
				}
				// One isClicked flag serves both angle views, so after either view starts the
				// sensors, the next click on either view stops them and saves both angles.
				isClicked = !isClicked ? true : false;
			}
		});

		toAngle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClicked) {
					sensorManager.unregisterListener(angleListener);
					saveAngles(fromAngle, toAngle);
				} else {
					inclinedTextView = toAngle;
					registerAngleListener(sensorManager);
					Toast.makeText(context, "Click again to lock angle", Toast.LENGTH_SHORT).show();
				}
				isClicked = !isClicked ? true : false;
			}
		});
	}

	private void createRouteSection() {
		// The panel is opened and saved routes ticked only when the stored route flag is set;
		// otherwise the section is left as laid out.
		if (selProfile.getAirOnAPhoneBean().isRouteFlag()) {
			routeSelectionVisiblity(true);
			CheckBox routedViaTitle = (CheckBox) findViewById(R.id.routedViaTitleCheckbox);
			routedViaTitle.setChecked(true);

			// Route ids: 16 = bluetooth, 2 = speaker, 8 = headset
			for (Integer routeId : selProfile.getAirOnAPhoneBean().getSelectedRouteList()) {
				// Route ids other than these three constants are skipped and tick no checkbox.
				if (routeId == AudioManager.ROUTE_BLUETOOTH_A2DP) {
					((CheckBox) findViewById(R.id.bluetoothCheckbox)).setChecked(true);
				} else if (routeId == AudioManager.ROUTE_SPEAKER) {
					((CheckBox) findViewById(R.id.speakerCheckbox)).setChecked(true);
				} else if (routeId == AudioManager.ROUTE_HEADSET) {
					((CheckBox) findViewById(R.id.headsetCheckbox)).setChecked(true);
				}
			}
		}
	}

	/**
	 * Click handler for a route row: the row's tag holds the route id as a string, so tag "2"
	 * passes 2 to manageRouteItem, and each CheckBox child of the row is toggled.
	 */
	public void routeItemSelection(View v) {
		RelativeLayout appItemsRL = (RelativeLayout) v;
		selProfile.getAirOnAPhoneBean().manageRouteItem(Integer.valueOf((String) appItemsRL.getTag()));

		for (int i = 0; i <= appItemsRL.getChildCount(); i++) {
			View child = appItemsRL.getChildAt(i);
			if (child instanceof CheckBox) {
				((CheckBox) child).toggle();
			}
		}
	}

	/**
	 * Flips the hidden route panel by its current visibility, then scrolls so the section header
	 * sits 10 pixels below the top of the view.
	 */
	public void routedSectionToggle(View v) {
		final RelativeLayout appSelectionRL = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.routedViaSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		if (appSelectionRL.getVisibility() == View.VISIBLE) {
			routeSelectionVisiblity(false);
		} else {
			routeSelectionVisiblity(true);
		}
		// Posting runs the scroll after this click handler returns, not in the middle of the
		// visibility change.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});
	}

	/**
	 * Keeps panel visibility, the title checkbox and the bean's route flag in step with one
	 * another.
	 */
	private void routeSelectionVisiblity(boolean flag) {
		RelativeLayout appSelectionRL = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		CheckBox checkBox = (CheckBox) findViewById(R.id.routedViaTitleCheckbox);

		if (flag) {
			appSelectionRL.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
		} else {
			appSelectionRL.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}
		selProfile.getAirOnAPhoneBean().setRouteFlag(flag);
	}

	/**
	 * Same toggle-and-scroll pattern as routedSectionToggle, applied to the inclined panel.
	 */
	public void inclinedSectionToggle(View v) {
		final RelativeLayout appSelectionRL = (RelativeLayout) findViewById(R.id.hiddenInclinedSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.inclinedSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		if (appSelectionRL.getVisibility() == View.VISIBLE) {
			inclinedSectionVisiblity(false);
		} else {
			inclinedSectionVisiblity(true);
		}
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});
	}

	private void inclinedSectionVisiblity(boolean flag) {

		// Turning the panel on needs an accelerometer; without one the request becomes off, so
		// this screen never stores the inclined flag as true on such a device.
		if (!settings.isAccelPresent() && flag) {
			flag = false;
			Toast.makeText(context, "This feature is not supported by your Device!", Toast.LENGTH_SHORT).show();
		}

		RelativeLayout appSelectionRL = (RelativeLayout) findViewById(R.id.hiddenInclinedSelection);
		CheckBox checkBox = (CheckBox) findViewById(R.id.inclinedTitleCheckbox);

		if (flag) {
			appSelectionRL.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
		} else {
			appSelectionRL.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}
		selProfile.getAirOnAPhoneBean().setInclinedFlag(flag);
	}

	/**
	 * Rebuilds the mapping list from scratch, one inflated row per bean entry, so a repeated call
	 * does not duplicate rows; row labels come from the gesture and action name lookups.
	 */
	public void createActionMapperSection() throws AppException {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
		masterView.removeAllViews();

		ActionMapperUtil actionUtil = ActionMapperUtil.getInstance(context);
		// One-based so it equals the map size on the last row: with 3 entries, only the third row
		// hides its separator.
		int count = 1;

		for (final Map.Entry<Integer, Integer> entry : selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().entrySet()) {
			RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.mapper_layout, null);
			final CustomTextView gestureName = (CustomTextView) inflatedView.findViewById(R.id.actionText);
			final CustomTextView actionName = (CustomTextView) inflatedView.findViewById(R.id.performActionSpinner);
			gestureName.setText(actionUtil.getGestureIdNamePair().get(entry.getKey()));
			actionName.setText(actionUtil.getActionIdNamePair().get(entry.getValue()));
			actionName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						displayActionDialog(actionName, entry.getKey(), entry.getValue());
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});

			// Hide the separator after the last item
			if (count == selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().size()) {
				inflatedView.findViewById(R.id.profileSep1).setVisibility(View.GONE);
			}
			masterView.addView(inflatedView);
			count++;
		}
	}

	/**
	 * Shows the possible actions as a single-choice list with the current action preselected by
	 * its index in getPossibleActions; an index of -1 leaves no item checked.
	 */
	private void displayActionDialog(final CustomTextView actionName, final int gesture, int action) throws AppException {

		final CharSequence[] displayArr = getDisplayArr();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select an action to map");
		builder.setSingleChoiceItems(displayArr, selProfile.getAirOnAPhoneBean().getPossibleActions().indexOf(Integer.valueOf(action)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The chosen position maps back to an action id through the same
						// getPossibleActions order that getDisplayArr used, so item 2 stores
						// getPossibleActions().get(2) for this gesture.
						actionName.setText(displayArr[item]);
						selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().put(gesture,
								selProfile.getAirOnAPhoneBean().getPossibleActions().get(item));
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Builds the labels in getPossibleActions order, so position i names the action at index i,
	 * which displayActionDialog relies on.
	 */
	private CharSequence[] getDisplayArr() throws AppException {
		ActionMapperUtil actionUtil = ActionMapperUtil.getInstance(context);
		List<String> allPossibleActions = new ArrayList<String>();
		for (Integer possibleAction : selProfile.getAirOnAPhoneBean().getPossibleActions()) {
			allPossibleActions.add(actionUtil.getActionIdNamePair().get(possibleAction));
		}
		return allPossibleActions.toArray(new String[allPossibleActions.size()]);
	}

	/**
	 * Click handler for the charger row: it toggles the checkbox first and then stores its new
	 * state, so bean and checkbox stay equal.
	 */
	public void chargerConnected(View v) {
		CheckBox chargerConnectedCheckbox = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
		chargerConnectedCheckbox.toggle();
		selProfile.getAirOnAPhoneBean().setChargerDockConnected(chargerConnectedCheckbox.isChecked());
	}

	/**
	 * Starts live readings into inclinedTextView. One listener takes both accelerometer and magnetic
	 * events, so a single unregisterListener(angleListener) call removes both registrations.
	 */
	private void registerAngleListener(SensorManager sensorManager) {
		sensorManager.registerListener(angleListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(angleListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stores both shown angles, whichever view locked them. The text is digits plus the "'"
	 * suffix, so "45'" is saved as 45.
	 */
	private void saveAngles(CustomTextView fromAngle, CustomTextView toAngle) {
		selProfile.getAirOnAPhoneBean().setFromAngle(Integer.valueOf(fromAngle.getText().toString().replace("'", "")));
		selProfile.getAirOnAPhoneBean().setToAngle(Integer.valueOf(toAngle.getText().toString().replace("'", "")));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ads are reloaded on every resume according to the paused and purchased settings.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
		// An angle still being measured goes on measuring.
		if (isClicked) {
			registerAngleListener((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((SensorManager) this.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(angleListener);
		// selProfile stays null when onCreate fails before assigning it, and then there is nothing
		// to save.
		if (selProfile != null) {
			try {
				// A route flag with no selected routes is stored as off rather than as an empty
				// selection.
				if (CommonUtil.isNullOrEmpty(selProfile.getAirOnAPhoneBean().getSelectedRouteList())) {
					selProfile.getAirOnAPhoneBean().setRouteFlag(false);
				}
				// Persists every bean change made on this screen.
				selProfile.updateChanges();
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}

	/* For Angle */
	private CustomTextView inclinedTextView;

	/**
	 * Latest magnetometer and accelerometer readings; each event overwrites only its own buffer,
	 * while the other keeps its last values, all zeros until its first event.
	 */
	final float[] mValuesMagnet = new float[3];
	final float[] mValuesAccel = new float[3];
	final float[] mValuesOrientation = new float[3];
	/**
	 * 3x3 rotation matrix filled by getRotationMatrix; the inclination matrix argument is passed
	 * as null.
	 */
	final float[] mRotationMatrix = new float[9];

	SensorEventListener angleListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
				break;
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
				break;
			}

			// Orientation is recomputed on every event from the newest pair of readings, whichever
			// sensor fired.
			SensorManager.getRotationMatrix(mRotationMatrix, null, mValuesAccel, mValuesMagnet);
			SensorManager.getOrientation(mRotationMatrix, mValuesOrientation);

			// Shows the pitch (orientation index 1) as whole absolute degrees: -0.52 rad is about
			// -29.8°, rounds to -30 and shows as "30'".
			inclinedTextView.setText(String.valueOf(Math.abs(Math.round(Math.toDegrees(mValuesOrientation[1])))).concat("'"));

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
