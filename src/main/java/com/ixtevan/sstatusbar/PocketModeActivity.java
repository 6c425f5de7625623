/*
 * Edits the pocket-mode settings of the profile held by SelectedProfileUtil, namely an enabled
 * switch and a list of gesture-to-action mappings. onCreate loads the pocket-mode bean into the
 * switch and the mapper rows, and every handler writes straight back into that bean. Changes are
 * stored only when onPause calls updateChanges.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

public class PocketModeActivity extends Activity {
    private Context          context;
    private SettingsManager         settings;
    private SelectedProfileUtil               selProfile;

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
        setContentView(R.layout.pocketmode_activity_layout);
        try {
            context = this;
            settings =  new SettingsManager(context) ;
            selProfile = SelectedProfileUtil.getInstance(context);
            // Marks the bean as customized as soon as the screen opens, before any edit.
            selProfile.getPocketModeBean().setCustomized(true);
            Switch pocketSwitch = (Switch) findViewById(R.id.pocketModeSwitch);
            pocketSwitch.setChecked(selProfile.getPocketModeBean().isEnabled());
            // The switch updates the bean immediately; onPause stores the change.
            pocketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selProfile.getPocketModeBean().setEnabled(isChecked);
                }
            });
            createActionMapperSection();
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    // Activity Buttons
    public void finishActivity(View view) {
        finish();
    }

    /**
     * Builds one mapper row per gesture entry after clearing the container, so repeated calls do
     * not duplicate rows.
     */
    public void createActionMapperSection() throws AppException {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
        masterView.removeAllViews();
        ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);
        RelativeLayout inflatedView;
        CustomTextView gestureNameView;
        int i = 1;
        for (final Map.Entry<Integer, Integer> entry : selProfile.getPocketModeBean().getMpActionGestureMapping().entrySet()) {
            inflatedView = (RelativeLayout) inflater.inflate(R.layout.mapper_layout, null);
            gestureNameView = (CustomTextView) inflatedView.findViewById(R.id.actionText);
            final CustomTextView actionNameView = (CustomTextView) inflatedView.findViewById(R.id.performActionSpinner);
            gestureNameView.setText(actionMapper.getGestureIdNamePair().get(entry.getKey()));
            actionNameView.setText(actionMapper.getActionIdNamePair().get(entry.getValue()));
            // The listener keeps this row's entry and text view, so a pick changes only this row's
            // gesture.
            actionNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        displayActionDialog(actionNameView, entry.getKey(), entry.getValue());
                    } catch (AppException e) {
                        e.printStackTrace();
                    }
                }
            });
            // i counts rows from 1, so the row where i equals the map size is the last one and its
            // separator is hidden.
            if (i == selProfile.getPocketModeBean().getMpActionGestureMapping().size())
                inflatedView.findViewById(R.id.profileSep1).setVisibility(View.GONE);
            masterView.addView(inflatedView);
            i++;
        }
    }

    /**
     * The checked item is the current action's index in getPossibleActions, or -1 when it is
     * absent. Position which maps back to getPossibleActions().get(which), which relies on
     * getDisplayArr keeping that same order.
     */
    private void displayActionDialog(final CustomTextView actionNameView, final int gesture, int action) throws AppException {
        final CharSequence[] displayArr = getDisplayArr();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select an action to map");
        builder.setSingleChoiceItems(displayArr, selProfile.getPocketModeBean().getPossibleActions().indexOf(Integer.valueOf(action)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        actionNameView.setText(displayArr[which]);
                        selProfile.getPocketModeBean().getMpActionGestureMapping()
                                .put(gesture, selProfile.getPocketModeBean().getPossibleActions().get(which));
                        dialog.dismiss();
                    }

                });
        builder.show();
    }

    /**
     * Action names in getPossibleActions order; an id with no name gives a null entry.
     */
    private CharSequence[] getDisplayArr() throws AppException {
        ActionMapperUtil mapperUtil = ActionMapperUtil.getInstance(context);
        List<String> displayList = new ArrayList<String>();
        for (int id : selProfile.getPocketModeBean().getPossibleActions()) {
            displayList.add(mapperUtil.getActionIdNamePair().get(id));
        }
        return displayList.toArray(new String[displayList.size()]);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Ads are shown according to the stored paused and purchased settings.
        CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
    }

    @Override
    public void onPause() {
        super.onPause();
        // selProfile stays null when onCreate failed before assigning it; in that case nothing is
        // stored.
        if (selProfile != null) {
            try {
                selProfile.updateChanges();
            } catch (AppException e) {
                e.printStackTrace();
            }
        }
    }

}
