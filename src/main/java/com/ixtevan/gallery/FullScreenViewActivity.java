/*
 * Shows the images of one folder full screen in a swipeable pager, and lets the user share the
 * current image or pass it to a "Set as" chooser. onCreate reads the folder path and start
 * position from the launching intent, builds the file list and the adapter, and gives the adapter
 * portrait dimensions. While the activity is resumed, proximity readings are grouped into timed
 * windows: the first reading after an idle spell opens a window of sensorDelay milliseconds. When
 * the window ends, the number of readings and a comparison against the maximum value decide
 * whether to move one page forward or back. The sensor is registered in onResume and unregistered
 * in onPause.
 */
package com.ixtevan.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixtevan.gallery.adapter.FullScreenImageAdapter;
import com.ixtevan.gallery.helper.Utils;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.SettingsManager;

import java.io.File;
import java.util.ArrayList;

public class FullScreenViewActivity extends Activity {

	private Utils utils;
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
	private SettingsManager settings;
	private ArrayList<String> filePaths;
	private SensorManager mSensor;
    /**
     * True while a gesture window is open; set by the first reading of a window and cleared by
     * gestureRunnable.
     */
    private boolean isTracking;
    /**
     * isMax is set when a window opens on a reading below the highest value seen so far; isMaxLast
     * is set at the window's end when the last reading equals that highest value.
     */
    private boolean isMax;
    private boolean isMaxLast;
    /**
     * Last proximity reading. It is -1 until the first reading arrives, so that first reading can
     * never set isMax, and no shown code resets it afterwards.
     */
    private float	currVal = -1;
    /**
     * Highest proximity value seen since the activity was created; it only grows.
     */
    private float	maxVal;
    /**
     * Window length in milliseconds passed to postDelayed; reloaded from settings on each resume.
     */
    private int sensorDelay;
    /**
     * Readings counted in the current window, including the one that opened it.
     */
    private long changeCount;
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
		setContentView(R.layout.activity_fullscreen_view);

		viewPager = (ViewPager) findViewById(R.id.pager);
		utils = new Utils(getApplicationContext());
		settings = new SettingsManager(this);

		Intent i = getIntent();
		int position = i.getIntExtra("position", 0);
		filePaths = utils.getFilePaths(i.getStringExtra("path"));
		adapter = new FullScreenImageAdapter(FullScreenViewActivity.this,
				filePaths);

		// Must run after the adapter exists, because it sets the adapter's size.
		updateSize();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}
	/**
	 * Passes the shorter screen side as width and the longer as height, so the values match in
	 * either orientation; for example, 1280x720 in landscape gives width 720 and height 1280.
	 */
	private void updateSize(){
		
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		
		if (width < height) {
			adapter.setWidth(width);
			adapter.setHeight(height);
		} else {
			adapter.setWidth(height);
			adapter.setHeight(width);
		}
	}

	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	       updateSize();
	       viewPager.setCurrentItem(viewPager.getCurrentItem());
	    }


    // The handler's postDelayed runs the gesture period on the UI thread

     private boolean startProxSensor(){
    	 // isTracking is reset so the next reading opens a new window. registerListener's result
    	 // is returned, but onResume ignores it.
    	 Log.d("Sensors", "Started");
    	isMaxLast= false;
    	isMax= false;
 		isTracking = false;
	 	mSensor = (SensorManager) getSystemService(SENSOR_SERVICE);
	    return mSensor.registerListener(proximityListener,
	    		mSensor.getDefaultSensor(Sensor.TYPE_PROXIMITY),
	            SensorManager.SENSOR_DELAY_GAME
	    );
    }
    SensorEventListener proximityListener = new SensorEventListener() {
		
    	@Override
		public void onSensorChanged(SensorEvent event) {
			// raw sensor check
			if(event.sensor == null || event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;

			// maxVal is raised before the check below, so maxVal != value there means this reading
			// is below the maximum.
			if (event.values[0] > maxVal)
				maxVal = event.values[0];

			// set tracking state
			if (!isTracking) {
				// Worked case: with maxVal at 5, a near reading of 0 opens the window with isMax
				// true; a following far reading of 5 brings the count to 2.
				if (currVal != -1 && maxVal != event.values[0]) isMax = true;
				isTracking = true;
				handler.postDelayed(gestureRunnable, sensorDelay);
			}
			currVal = event.values[0];
			changeCount++;			
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	Handler handler = new Handler();
	Runnable gestureRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// At the window's end the last reading is compared with the maximum, the gesture is
			// applied, and all window state is cleared so the next reading starts afresh.
			if (maxVal == currVal)
				isMaxLast = true;

			handleGestureChanges();
			isTracking = false;
			isMaxLast = false;
			isMax = false;
			changeCount = 0;
		}
	};
	
	/**
     * Handles the logic for finding gesture
     */
    protected void handleGestureChanges() {
    	// number of proximity changes in the period decides the swipe direction
    	if (isMax && isMaxLast) {
    		// For example, readings 0,5 give a count of 2 and end at the maximum, which moves to
    		// the next page; 0,5,0,5 give a count of 4, which moves to the previous page. Other
    		// counts do nothing.
    		if (changeCount == 2) {
    			viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
    		}
    		else if (changeCount == 4) {
    			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    		}
    	} else {
    		if (isMax && !isMaxLast) {
    			if (changeCount == 3) {
    			}
    		}
    	}
    }
	

    private void stopProxSensor() {
    	if (mSensor != null) {
    		Log.d("Sensors", "Stopped");
	    	mSensor.unregisterListener(proximityListener);
    	}
    }
    /**
     * filePaths and the pager share indices, because the adapter was built from the same list.
     */
    public void shareImage(View v) {
    	Intent shareIntent = new Intent();
    	shareIntent.setAction(Intent.ACTION_SEND);
    	// Shares the file Uri of the image on the current page.
    	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePaths.get(viewPager.getCurrentItem()))));
    	shareIntent.setType("image/jpeg");
    	startActivity(Intent.createChooser(shareIntent, "Share Picture"));		
    }
    
    public void setAs(View v) {

   		try{
			 Intent intent = new Intent();
	
			 intent.setAction(Intent.ACTION_ATTACH_DATA);
			 intent.addCategory(Intent.CATEGORY_DEFAULT);
			 intent.setDataAndType(Uri.fromFile(new File(filePaths.get(viewPager.getCurrentItem()))), "image/jpeg");
			 intent.putExtra("mimeType", "image/jpeg");
			 startActivity(Intent.createChooser(intent, "Set as"));
    	} catch(ActivityNotFoundException e) {
    		Toast.makeText(getApplicationContext(), "No application found to handle this action!", Toast.LENGTH_SHORT).show();
    	}
    }
    @Override
    public void onResume(){
    	super.onResume();
    	sensorDelay = settings.getSensorDelay();
    	startProxSensor();
    }
    @Override
    public void onPause() {
    	super.onPause();
        // Stops the image loader's pending work and releases the sensor while the activity is not
        // in the foreground.
        ImageLoader.getInstance().stop();
    	stopProxSensor();
    }
}
