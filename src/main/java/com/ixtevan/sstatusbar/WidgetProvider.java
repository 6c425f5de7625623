/*
 * Refreshes the home-screen widgets whenever the system requests an update, leaving all the work
 * to CommonUtil.updateWidgets and only logging an AppException.
 */
package com.ixtevan.sstatusbar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;

public class WidgetProvider extends AppWidgetProvider {
	    @Override
	    public void onUpdate(Context context,
				AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    	try {
				CommonUtil.updateWidgets(context);
			} catch (AppException e) {
				e.printStackTrace();
			}
	}
	}
