/*
 * Edits the call-gesture settings of the profile held by SelectedProfileUtil. These cover an
 * enabled switch, a charger-dock condition, gesture-to-action mappings, audio routes and an
 * inclination angle range. onCreate copies the air-on-phone bean into the views, and every handler
 * writes its change straight back into that same bean. Nothing is stored until onPause, which
 * first copies the SMS text, clears the route flag when no route is selected, and then calls
 * updateChanges. The angle range is read live from accelerometer and magnetometer events through
 * angleListener, which writes into whichever view inclinedTextView points at; onPause unregisters
 * it and onResume registers it again while a capture is open.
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
import android.widget.EditText;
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

public class OnRPhoneActivity extends Activity {
    private Context        context;
    private SettingsManager        settings;
    private SelectedProfileUtil             selProfile;
    /**
     * True while an angle capture is running; it is shared by both angle views and read again in
     * onResume to resume the capture.
     */
    private boolean                    isClicked;
    /**
     * View that receives live angle text; each tap that starts a capture assigns it before
     * registering angleListener.
     */
    private CustomTextView        inclinedTextView;
    /**
     * Latest sensor vectors and the matrices derived from them, reused on every event so no arrays
     * are allocated per reading.
     */
    final float[]                   mValuesMagnet      = new float[3];
    final float[]                   mValuesAccel       = new float[3];
    final float[]                   mValuesOrientation = new float[3];
    final float[]                   mRotationMatrix    = new float[9];

    SensorEventListener             angleListener      = new SensorEventListener() {

                                        @Override
                                        public void onSensorChanged(SensorEvent event) {
                                            // Each event refreshes only one cached vector; the
                                            // other keeps its last value, so the orientation is
                                            // computed from the newest accelerometer/magnetometer
                                            // pair.
                                            switch (event.sensor.getType()) {
                                                case Sensor.TYPE_ACCELEROMETER:
                                                    System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
                                                    break;
                                                case Sensor.TYPE_MAGNETIC_FIELD:
                                                    System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
                                                    break;
                                            }

                                            SensorManager.getRotationMatrix(mRotationMatrix, null, mValuesAccel,
                                                    mValuesMagnet);
                                            // getOrientation fills azimuth, pitch and roll in
                                            // radians, and index 1 is the pitch that is displayed.
                                            SensorManager.getOrientation(mRotationMatrix, mValuesOrientation);
                                            // Radians become whole positive degrees with a "'"
                                            // suffix, for example -0.785 rad gives -45.0°, then
                                            // rounds to -45, then shows as "45'".
                                            inclinedTextView.setText(String.valueOf(Math.abs(Math.round(Math
                                                    .toDegrees(mValuesOrientation[1]))))
                                                    .concat("'"));
                                        }

                                        @Override
                                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                        }
                                    };

    @Override
    public void onStart() {
        super.onStart();
        // Setting Google Analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting Google Analytics
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onrphone_activity_layout);
        try {
            context = this;
            settings =  new SettingsManager(context) ;
            selProfile = SelectedProfileUtil.getInstance(context);
            // Marks the bean as customized as soon as the screen opens, before the user changes
            // anything.
            selProfile.getAirOnRPhoneBean().setCustomized(true);
            // Dock Check Box
            CheckBox checkbox = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
            checkbox.setChecked(selProfile.getAirOnRPhoneBean().isChargerDockConnected());
            Switch phoneSwitch = (Switch) findViewById(R.id.onRPhoneSwitch);
            phoneSwitch.setChecked(selProfile.getAirOnRPhoneBean().isEnabled());
            // The switch writes into the bean at once; the change is stored only when onPause
            // calls updateChanges.
            phoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selProfile.getAirOnRPhoneBean().setEnabled(isChecked);
                }
            });
            // The mapping rows must exist in the bean's map before handleSmsLayoutVisiblity checks
            // that map for the SMS action; an AppException from any step skips all later steps.
            createActionMapperSection();
            handleSmsLayoutVisiblity();
            createRouteSection();
            createInclinedSection();

        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    private void createInclinedSection() {
        // Restores the saved inclined flag. On a device without an accelerometer,
        // inclinedSectionVisiblity also forces the flag to false.
        inclinedSectionVisiblity(selProfile.getAirOnRPhoneBean().isInclinedFlag());
        final CustomTextView fromAngle = (CustomTextView) findViewById(R.id.fromAngleSpinner);
        final CustomTextView toAngle = (CustomTextView) findViewById(R.id.toAngleSpinner);
        final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Saved angles get the same "'" suffix that saveAngles strips off again when they are
        // stored.
        fromAngle.setText(String.valueOf(selProfile.getAirOnRPhoneBean().getFromAngle()).concat("'"));
        toAngle.setText(String.valueOf(selProfile.getAirOnRPhoneBean().getToAngle()).concat("'"));
        // Each tap flips isClicked. The first tap starts live readings into this view, and the
        // second tap stops them and saves both numbers shown. The toAngle view shares the same flag
        // and listener.
        fromAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClicked) {
                    sensorManager.unregisterListener(angleListener);
                    saveAngles(fromAngle, toAngle);
                } else {
                    inclinedTextView = fromAngle;
                    registerAngleListener(sensorManager);
                    Toast.makeText(context, "Click again to lock angle", Toast.LENGTH_SHORT).show();
                }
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
        // Checkboxes are restored only when the route flag is set. Each saved id ticks its
        // matching box, and ids other than A2DP, speaker and headset are ignored.
        if (selProfile.getAirOnRPhoneBean().isRouteFlag()) {
            routeSelectionVisiblity(true);
            ((CheckBox) findViewById(R.id.routedViaTitleCheckbox)).setChecked(true);
            for (Integer id : selProfile.getAirOnRPhoneBean().getSelectedRouteList()) {
                if (id == AudioManager.ROUTE_BLUETOOTH_A2DP) {
                    ((CheckBox) findViewById(R.id.bluetoothCheckbox)).setChecked(true);
                } else if (id == AudioManager.ROUTE_SPEAKER) {
                    ((CheckBox) findViewById(R.id.speakerCheckbox)).setChecked(true);
                } else if (id == AudioManager.ROUTE_HEADSET) {
                    ((CheckBox) findViewById(R.id.headsetCheckbox)).setChecked(true);
                }
            }
        }
    }

    // To Check Uncheck of Checkboxes
    public void routeItemSelection(View view) {
        // The tapped row's tag must be a numeric string route id, and it is handed to
        // manageRouteItem. Every CheckBox child is then toggled so the box follows the row tap.
        RelativeLayout layout = (RelativeLayout) view;
        selProfile.getAirOnRPhoneBean().manageRouteItem(Integer.valueOf((String) layout.getTag()));
        for (int i = 0; i <= layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof CheckBox) {
                ((CheckBox) child).toggle();
            }
        }
    }

    // Hidden Routed section Toggle
    public void routedSectionToggle(View view) {
        final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
        final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.routedViaSection);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Flips the section, its title checkbox and the bean's route flag together.
        if (hiddenLayout.getVisibility() == View.VISIBLE) {
            routeSelectionVisiblity(false);
        } else {
            routeSelectionVisiblity(true);
        }
        // The scroll is posted so it runs after the visibility change has been laid out, which
        // lets getTop reflect the new layout; it stops 10 px above the section.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
            }
        });
    }

    /**
     * Keeps the section's visibility, the title checkbox and the bean's route flag in step;
     * createRouteSection and routedSectionToggle both pass through here.
     */
    private void routeSelectionVisiblity(boolean isVisible) {
        RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
        CheckBox appTitleCheck = (CheckBox) findViewById(R.id.routedViaTitleCheckbox);
        if (isVisible) {
            hiddenLayout.setVisibility(View.VISIBLE);
            appTitleCheck.setChecked(true);
        } else {
            hiddenLayout.setVisibility(View.GONE);
            appTitleCheck.setChecked(false);
        }
        selProfile.getAirOnRPhoneBean().setRouteFlag(isVisible);

    }

    // Hidden Inclined section Toggle
    public void inclinedSectionToggle(View view) {
        final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenInclinedSelection);
        final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.inclinedSection);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Same flip-and-scroll pattern as routedSectionToggle, applied to the inclined section and
        // its flag.
        if (hiddenLayout.getVisibility() == View.VISIBLE) {
            inclinedSectionVisiblity(false);
        } else {
            inclinedSectionVisiblity(true);
        }
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
            }
        });
    }

    private void inclinedSectionVisiblity(boolean isVisible) {
        // A request to show the section turns into hiding it when no accelerometer is present, so
        // the inclined flag this method stores can be true only on devices with one.
        if(!settings.isAccelPresent() && isVisible){
            isVisible=false;
            Toast.makeText(context, "This feature is not supported by your Device!", Toast.LENGTH_SHORT).show();
        }
        RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenInclinedSelection);
        CheckBox appTitleCheck = (CheckBox) findViewById(R.id.inclinedTitleCheckbox);
        if (isVisible) {
            hiddenLayout.setVisibility(View.VISIBLE);
            appTitleCheck.setChecked(true);
        } else {
            hiddenLayout.setVisibility(View.GONE);
            appTitleCheck.setChecked(false);
        }
        selProfile.getAirOnRPhoneBean().setInclinedFlag(isVisible);

    }
    /**
     * Builds one mapper row per gesture entry. removeAllViews clears the container first so that
     * repeated calls do not duplicate rows.
     */
    public void createActionMapperSection() throws AppException {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
        masterView.removeAllViews();
        ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);
        RelativeLayout inflatedView;
        CustomTextView gestureNameView;
        // i counts rows from 1 so the last row can be detected; with 3 entries, the third row
        // hides its separator.
        int i = 1;
        for (final Map.Entry<Integer, Integer> entry : selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().entrySet()) {
            inflatedView = (RelativeLayout) inflater.inflate(R.layout.mapper_layout, null);
            gestureNameView = (CustomTextView) inflatedView.findViewById(R.id.actionText);
            final CustomTextView actionNameView = (CustomTextView) inflatedView.findViewById(R.id.performActionSpinner);
            gestureNameView.setText(actionMapper.getGestureIdNamePair().get(entry.getKey()));
            actionNameView.setText(actionMapper.getActionIdNamePair().get(entry.getValue()));
            actionNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The listener keeps this row's entry and text view, so the dialog edits
                        // this row's gesture only.
                        displayActionDialog(actionNameView, entry.getKey(), entry.getValue());
                    } catch (AppException e) {
                        e.printStackTrace();
                    }
                }
            });
            if (i == selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().size())
                inflatedView.findViewById(R.id.profileSep1).setVisibility(View.GONE);
            masterView.addView(inflatedView);
            i++;
        }
    }

    /**
     * The checked item is the current action's index in getPossibleActions, or -1 (nothing
     * checked) when it is absent. Picking position which stores getPossibleActions().get(which),
     * so this works only while getDisplayArr keeps that same order.
     */
    private void displayActionDialog(final CustomTextView actionNameView, final int gesture, int action) throws AppException {
        final CharSequence[] displayArr = getDisplayArr();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select an action to map");
        builder.setSingleChoiceItems(displayArr,
                selProfile.getAirOnRPhoneBean().getPossibleActions().indexOf(Integer.valueOf(action)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        actionNameView.setText(displayArr[which]);
                        selProfile.getAirOnRPhoneBean().getMpActionGestureMapping()
                                .put(gesture, selProfile.getAirOnRPhoneBean().getPossibleActions().get(which));
                        // Runs again after each pick because the new action may add or remove the
                        // reject-with-SMS mapping.
                        handleSmsLayoutVisiblity();
                        dialog.dismiss();
                    }

                });
        builder.show();
    }

    /**
     * Shows the SMS section only while some gesture maps to REJECT_CALL_WITH_SMS.
     */
    private void handleSmsLayoutVisiblity() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rejectSmsSection);
        // 9 is the reject-call-and-reply-SMS action
        if (selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.REJECT_CALL_WITH_SMS)) {
            EditText smsContent = (EditText) findViewById(R.id.smsContent);
            // Stored text is loaded only when the section changes from hidden to visible, so text
            // typed while it is already visible is not overwritten.
            if (layout.getVisibility() != View.VISIBLE)
                smsContent.setText(selProfile.getAirOnRPhoneBean().getSmsContent());
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Action names listed in the same order as getPossibleActions; an id with no name adds a null
     * entry.
     */
    private CharSequence[] getDisplayArr() throws AppException {
        ActionMapperUtil mapperUtil = ActionMapperUtil.getInstance(context);
        List<String> displayList = new ArrayList<String>();
        for (int id : selProfile.getAirOnRPhoneBean().getPossibleActions()) {
            displayList.add(mapperUtil.getActionIdNamePair().get(id));
        }
        return displayList.toArray(new String[displayList.size()]);
    }

    /**
     * Handles a tap on the row, so the checkbox is toggled here, and its new state is then written
     * to the bean.
     */
    public void chargerConnected(View view) {
        CheckBox checkbox = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
        checkbox.toggle();
        selProfile.getAirOnRPhoneBean().setChargerDockConnected(checkbox.isChecked());
    }

    // Activity Buttons
    public void finishActivity(View view) {
        finish();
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
        selProfile.getAirOnRPhoneBean().setFromAngle(Integer.valueOf(fromAngle.getText().toString().replace("'", "")));
        selProfile.getAirOnRPhoneBean().setToAngle(Integer.valueOf(toAngle.getText().toString().replace("'", "")));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads are shown according to the stored paused and purchased settings.
        CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
        // An angle still being measured goes on measuring.
        if (isClicked) {
            registerAngleListener((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(angleListener);
        try {
            if (selProfile != null) {
                if (this.selProfile.getAirOnRPhoneBean().getMpActionGestureMapping()
                        .containsValue(ActionMapperUtil.REJECT_CALL_WITH_SMS)) {
                    EditText smsContent = (EditText) findViewById(R.id.smsContent);
                    // Empty SMS text is not saved; the previously stored content stays and the
                    // user is warned.
                    if (!CommonUtil.isNullOrEmpty(smsContent.getText().toString()))
                        this.selProfile.getAirOnRPhoneBean().setSmsContent(smsContent.getText().toString());
                    else
                        Toast.makeText(
                                context,
                                "SMS content can't be Empty!"
                                        + "\n" + " Previous SMS Content has been set.", Toast.LENGTH_LONG)
                                .show();
                }
                // A route flag with no selected routes is cleared before saving, so an empty route
                // condition is never stored as active.
                if (CommonUtil.isNullOrEmpty(this.selProfile.getAirOnRPhoneBean().getSelectedRouteList())) {
                    this.selProfile.getAirOnRPhoneBean().setRouteFlag(false);
                }
                // Stores every bean edit made on this screen, including the switch, mappings,
                // angles and flags.
                this.selProfile.updateChanges();
            }
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

}
