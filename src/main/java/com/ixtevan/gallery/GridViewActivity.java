/*
 * Lists the images of one folder in a three-column grid of square cells. onCreate reuses
 * AlbumViewActivity.initImageLoader and sizes the grid from the screen width. It then builds one
 * ImageLoader per file uri; every loader shares the one adapter, which is also given the folder
 * path.
 */
package com.ixtevan.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.gallery.adapter.GridViewImageAdapter;
import com.ixtevan.gallery.adapter.ImageLoader;
import com.ixtevan.gallery.helper.Utils;
import com.ixtevan.smartcontrols.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of one folder (the "path" extra) as a grid of square thumbnails, in the order
 * Utils.getFilePaths gives, which FullScreenViewActivity indexes by position.
 */
public class GridViewActivity extends Activity {

	private static final int COLUMNS = 3;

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
		setContentView(R.layout.activity_grid_view);
		AlbumViewActivity.initImageLoader(this);
		Utils utils = new Utils(this);
		// With no extra the path is null and getFilePaths returns an empty list, so the grid stays
		// empty.
		String path = getIntent().getStringExtra("path");
		GridView gridView = (GridView) findViewById(R.id.grid_view);
		// Three columns on a 1080 px wide screen give 360 px square cells.
		int width = utils.getColumnWidth(COLUMNS);
		gridView.setNumColumns(COLUMNS);
		gridView.setColumnWidth(width);
		List<ImageLoader> items = new ArrayList<ImageLoader>();
		GridViewImageAdapter adapter = new GridViewImageAdapter(this, items, width, path);
		for (String file : utils.getFilePaths(path)) {
			items.add(new ImageLoader(width, width, "file://" + file, adapter));
		}
		gridView.setAdapter(adapter);
	}
}
