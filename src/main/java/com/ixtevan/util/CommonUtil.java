/*
 * Gathers static helpers that the app calls from many places. They query the package manager for
 * media and launcher apps, read battery, dock and network state, and copy the app's databases and
 * preference files to and from a folder on external storage. Others set up the widget and the
 * banner ad, check the secure settings for the app's own services, and pull text from
 * notifications. The methods share no state; each takes the Context or PackageManager it needs.
 * Only getMediaAppList calls getResolveInfo, and only the two settings checks call isNullOrEmpty.
 */
package com.ixtevan.util;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.sstatusbar.MainActivity;
import com.ixtevan.sstatusbar.ProfileSelectActivity;
import com.ixtevan.sstatusbar.WidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CommonUtil {


	/**
	 * Treats null and "" alike; a string made only of spaces is not empty.
	 */
	public static boolean isNullOrEmpty(String string) {
		return (string == null) || (string.length() <= 0);
	}
	
	public static boolean isNullOrEmpty(Collection<? extends Object> collection) {
		if(collection == null || collection.size() == 0) return true;
		return collection.isEmpty();
	}
	
	/**
	 * Returns the literal "unknown" when the package is not installed.
	 */
	public static String getAppName(final PackageManager pm, final String pkgName) {
		ApplicationInfo ai = null;
	    try {
	        ai = pm.getApplicationInfo( pkgName, 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	        ai = null;
	    }
	    return (String) (ai != null ? pm.getApplicationLabel(ai) : "unknown");
	}
		
	/**
	 * Builds one entry per package. Activities that can view audio come first, then those that can
	 * view video, with duplicates dropped so the first match for a package wins. Then one entry is
	 * added for each package in appList that is not yet present. For example, a player that
	 * handles both audio and video appears once, from the audio query.
	 */
	public static List<ResolveInfo> getMediaAppList(PackageManager packageManager, List<String> appList) {
		List<String> pkgList = new ArrayList<String>();
		Intent mediaIntent = new Intent();
		// The empty file only gives the intents a file URI so that the type filter can match; no
		// file is read.
		File video = new File("");
		mediaIntent.setAction(Intent.ACTION_VIEW);
		mediaIntent.setDataAndType(Uri.fromFile(video), "audio/*");
		List<ResolveInfo> list = packageManager.queryIntentActivities(mediaIntent, 0);
		mediaIntent = new Intent();
		mediaIntent.setAction(Intent.ACTION_VIEW);
		mediaIntent.setDataAndType(Uri.fromFile(video), "video/*");
		list.addAll(packageManager.queryIntentActivities(mediaIntent, 0));
		// Iterates over a copy because entries are removed from list during the loop.
		for(ResolveInfo resInfo : new ArrayList<ResolveInfo>(list)){
			if(pkgList.contains(resInfo.activityInfo.packageName)){
				list.remove(resInfo);
			} else{
				pkgList.add(resInfo.activityInfo.packageName);
			}
		}
		// Packages in appList that have no activity at all are left out, because getResolveInfo
		// returns null for them.
		for(String pkgName : appList){
			if(!pkgList.contains(pkgName)){
				ResolveInfo newRes = getResolveInfo(pkgName, packageManager);
				if(newRes != null){
					list.add(newRes);
				}
			}
		}
		return list;
	}
	
	/**
	 * An intent with only a package set matches that package's activities; the first one found is
	 * returned, or null when there are none.
	 */
	public static ResolveInfo getResolveInfo(String packName, PackageManager packageManager){
		Intent mainIntent = new Intent();
		mainIntent.setPackage(packName);
		List<ResolveInfo> mediaResInfos = packageManager.queryIntentActivities(mainIntent, 0);
		return (mediaResInfos != null && mediaResInfos.size() > 0) ? mediaResInfos.get(0) : null;
	}
	
	/**
	 * Lists the launcher activities of apps whose installed source path contains "/data/app/", one
	 * entry per package.
	 */
	public static List<ResolveInfo> getAllApps(PackageManager pm) {
        List<String> pkgList = new ArrayList<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
        for(ResolveInfo resInfo : new ArrayList<ResolveInfo>(list)){
        	// If a package lookup throws, the exception is dropped and that entry stays in the
        	// list.
        	try {
				ApplicationInfo appInfo = pm.getApplicationInfo(resInfo.activityInfo.packageName, 0);
				if(!appInfo.sourceDir.contains("/data/app/"))
					list.remove(resInfo);
	        	// Later activities of a package already seen are removed, so the first launcher
	        	// activity of each package is kept.
	        	if(pkgList.contains(resInfo.activityInfo.packageName)){
	        		list.remove(resInfo);
	        	} else{
	        		pkgList.add(resInfo.activityInfo.packageName);
	        	}
			} catch (Exception e) {}
        }
        return list;
    }
	
	/**
	 * Returns the raw EXTRA_LEVEL from the sticky battery broadcast, or -1 when the extra is
	 * absent.
	 */
	public static int getBatteryPercentage(Context context) {
	    IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    // With a null receiver nothing is registered; the call just returns the last sticky
	    // battery broadcast.
	    Intent batteryStatus = context.registerReceiver(null, iFilter);
	    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    return level;
	}
	
	public static boolean isChargerConnected(Context context) {
	    IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent batteryStatus = context.registerReceiver(null, iFilter);
	    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    // Any plug type counts as connected; a missing extra gives -1, which also counts as
	    // connected.
	    return plugged != 0;
	}
	
	/**
	 * A null result means no dock broadcast has been sent, and this is read as undocked. Any state
	 * other than undocked counts as docked, including -1 for a missing extra.
	 */
	public static boolean isDockConnected(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
		Intent dockStatus = context.registerReceiver(null, ifilter);
		if (dockStatus != null) {
			int dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
			return (dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED);
		}
		return false;
	}
	
	/**
	 * Copies databases/<dbName> from the app's data directory to .sysdb/databases/ on external
	 * storage, replacing any earlier copy. When isPreference is set it copies
	 * shared_prefs/<dbName>.xml into .sysdb/shared_prefs/ instead. Returns false when storage is
	 * not writable, and also when any step throws, in which case the error is logged.
	 */
	public static boolean backDBtoSD(Context context, String dbName, boolean isPreference) {
		boolean status = false;
		try {
			String folderName = "databases";
			if(isPreference) {
				folderName = "shared_prefs";
				dbName = dbName.concat(".xml");
			}
			File sd = Environment.getExternalStorageDirectory();
			File data = new File(context.getApplicationInfo().dataDir);
			if (sd.canWrite()) {
				// java.io.File collapses the repeated slashes, so these resolve to plain relative
				// paths under data and sd.
				String currentDBPath = "//"+ folderName +"//"+ dbName;
				String secondBackupDBPath = "//.sysdb////"+ folderName +"//"+ dbName;
				// The target folder is created before the copy, because FileOutputStream cannot
				// create missing parent directories.
				File check = new File(sd + "//.sysdb////"+ folderName +"//");
				if (!check.exists())
					check.mkdirs();
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, secondBackupDBPath);
				try (FileChannel src = new FileInputStream(currentDB).getChannel();
						FileChannel dst = new FileOutputStream(backupDB)
						.getChannel()) {
					// Copies the whole file through channels; try-with-resources closes both
					// channels even if the transfer throws.
					dst.transferFrom(src, 0, src.size());
				}
				status = true;
			}
		} catch (Exception e) {
			Log.e("Backup Error", e.getMessage());
			status = false;
		}
		return status;
	}
	
	/**
	 * Works in the reverse direction to backDBtoSD: it overwrites the file in the app's data
	 * directory with the copy from .sysdb/ on external storage. Returns false without copying when
	 * the backup folder is missing. A missing backup file throws and also gives false.
	 */
	public static boolean importDatabase(Context context, String dbName, boolean isPreference) {
		boolean status = false;
		try {
			String folderName = "databases";
			if(isPreference) {
				folderName = "shared_prefs";
				dbName = dbName.concat(".xml");
			}
			File sd = Environment.getExternalStorageDirectory();
			File data = new File(context.getApplicationInfo().dataDir);
			String currentDBPath = "//"+ folderName +"//"+ dbName;
			String backupDBPath = "//.sysdb////"+ folderName +"//"+ dbName;
			File check = new File(Environment.getExternalStorageDirectory()+ "//.sysdb////"+ folderName +"//");
			if (check.exists()) {
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);
				try (InputStream mInput = new FileInputStream(backupDB);
						OutputStream mOutput = new FileOutputStream(currentDB)) {
					byte[] mBuffer = new byte[1024];
					int mLength;
					// Copies in 1 KB chunks until read reports the end of the stream.
					while ((mLength = mInput.read(mBuffer)) > 0) {
						mOutput.write(mBuffer, 0, mLength);
					}
					mOutput.flush();
				}
				status = true;
			}
		} catch (Exception e) {
			Log.e("Backup Error", e.getMessage());
			status = false;
		}
		return status;
	}
	
    /**
     * Builds the widget's views and shows the selected profile's name. A tap on the app icon opens
     * MainActivity and a tap on the rest of the layout opens ProfileSelectActivity. The same views
     * are then pushed to every placed WidgetProvider instance and returned.
     */
    public static RemoteViews updateWidgets(Context context) throws AppException{
    	RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
    	SelectedProfileUtil selProfile = SelectedProfileUtil.getInstance(context);
        Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents use request code 0 but target different activities, so they stay
        // distinct. FLAG_UPDATE_CURRENT lets a later call refresh an existing one instead of
        // creating another.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        Intent listIntent = new Intent(context, ProfileSelectActivity.class);
        listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent listPendingIntent = PendingIntent.getActivity(context, 0, listIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        views.setTextViewText(R.id.selectedProfileText, selProfile.getProfileName());
        views.setOnClickPendingIntent(R.id.appIcon, mainPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_layout, listPendingIntent);        
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // With no widgets placed the array is empty and nothing is updated, but the views are
        // still returned.
        int[] allWidgetIds = mgr.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
        	mgr.updateAppWidget(widgetId, views);
        }
        
        return views;
    }

	/**
	 * True when either the mobile or the Wi-Fi network reports connected. A network type the
	 * device lacks returns null and counts as not connected.
	 */
	public static boolean isDataAvailable(Context ctx){
	    ConnectivityManager conxMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return (((mobileNwInfo != null) && mobileNwInfo.isConnected()) || ((wifiNwInfo != null) && wifiNwInfo.isConnected()));
	}

	/**
	 * Expects the activity's layout to contain adLayout and adView. The ad area is hidden first
	 * and shown only once an ad loads, so no empty frame appears when ads are skipped or loading
	 * fails.
	 */
	public static void loadAds(final Activity ctx, boolean isAdPaused, boolean isPurchased) {
		final RelativeLayout adlayout = (RelativeLayout) ctx.findViewById(R.id.adLayout);
		adlayout.setVisibility(View.GONE);
		// Ads are requested only when the user has not purchased, ads are not paused and a network
		// is connected.
		if (!isPurchased && !isAdPaused && isDataAvailable(ctx)) {
			LinearLayout adContainer = (LinearLayout) ctx.findViewById(R.id.adView);
			AdView adView = new AdView(ctx);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(ctx.getResources().getString(R.string.admobId));
			adView.setFocusable(true);
			adView.setClickable(true);
			AdRequest.Builder builder = new AdRequest.Builder();
			Bundle b = new Bundle();
			b.putString("color_bg", "2a2a2a");
			b.putString("color_bg_top", "2a2a2a");
			b.putString("color_border", "2a2a2a");
			b.putString("color_link", "33b5e5");
			b.putString("color_text", "B9B9B7");
			b.putString("color_url", "33b5e5");
			// Passes the styling colours to the ad network as network extras.
			builder.addNetworkExtras(new AdMobExtras(b));
			adView.loadAd(builder.build());
			adView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded(){
					adlayout.setVisibility(View.VISIBLE);
				}
			});
			// Clears the container first so that repeated calls do not stack several banners.
			adContainer.removeAllViewsInLayout();
			adContainer.addView(adView);
		}
	}
	
	/**
	 * Returns 0 when the app's own package info cannot be read; DatabaseHelper uses this value as
	 * the database version.
	 */
	public static int getCurrentAppVersion(Context ctx){
		int versionCode = 0;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
    /**
     * The secure setting lists enabled services as package/class entries. A substring match on
     * this app's entry decides the result, and a missing setting gives false.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        boolean retVal = false;
        String serviceStr = mContext.getPackageName() + "/com.ixtevan.service.AccessibilityListenerService";
        String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!isNullOrEmpty(settingValue) && settingValue.contains(serviceStr)) {
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Runs the same check as isAccessibilitySettingsOn, against the setting that lists enabled
     * notification listeners.
     */
    public static boolean isNotificationListenerOn(Context mContext) {
        boolean retVal = false;
        String serviceStr = mContext.getPackageName() + "/com.ixtevan.service.NotificationService";
        String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                "enabled_notification_listeners");
        if (!isNullOrEmpty(settingValue) && settingValue.contains(serviceStr)) {
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Collects the strings set by setText actions in the notification's content view. Returns null
     * when there is no content view, and the texts found so far if reading throws.
     */
    public static ArrayList<String> getContent(Notification n) {
        ArrayList<String> text;

        RemoteViews views = n.contentView;
        if (views == null) 
        	return null;
        text = new ArrayList<String>();
        try {
            // mActions is private, so it is read through reflection.
            Field field = views.getClass().getDeclaredField("mActions");
            field.setAccessible(true);
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);
            for (Parcelable p : actions) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                // Rewinds so that reading starts at the beginning of what writeToParcel wrote.
                parcel.setDataPosition(0);
                int tag = parcel.readInt();
                // Only actions whose leading value is 2 are examined; every other action is
                // skipped after its parcel is recycled.
                if (tag != 2) { parcel.recycle(); continue; }
                // This int is read only to move past it to the method name.
                parcel.readInt();
                String methodName = parcel.readString();
                if (methodName == null) {
                	parcel.recycle();
                	continue;
                } else if (methodName.equals("setText")) {
                    // Skips one more int before the CharSequence value of setText.
                    parcel.readInt();
                    String t = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
                    text.add(t);
                }
                // Each Parcel obtained above is recycled so that it returns to the pool.
                parcel.recycle();
            }
        } catch (Exception e) {
            Log.e("NotificationClassifier", e.toString());
        }
        return text;
    }
}
