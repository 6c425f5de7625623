/*
 * Shows one grid cell per image folder found under external storage, with that folder's first
 * image as its cover. onCreate asks Utils for the covers and fills two lists in step: each cover's
 * parent folder, and a loader for the cover's file uri. Both lists go to AlbumViewImageAdapter.
 * initImageLoader prepares the Universal Image Loader singleton, which GridViewActivity also calls
 * before showing its own grid.
 */
package com.ixtevan.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.gallery.adapter.AlbumViewImageAdapter;
import com.ixtevan.gallery.adapter.ImageLoader;
import com.ixtevan.gallery.helper.Utils;
import com.ixtevan.smartcontrols.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Air Gesture Gallery home: one cell per folder of images on external storage, its first image as
 * the cover. Tapping an album opens GridViewActivity for that folder.
 */
public class AlbumViewActivity extends Activity {

	private static final int COLUMNS = 2;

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
		initImageLoader(this);
		Utils utils = new Utils(this);
		GridView gridView = (GridView) findViewById(R.id.grid_view);
		// Cells are square: the screen width is split in two, so 1080 px gives loaders 540 px wide
		// and 540 px high.
		int width = utils.getColumnWidth(COLUMNS);
		gridView.setNumColumns(COLUMNS);
		gridView.setColumnWidth(width);
		List<String> albumPaths = new ArrayList<String>();
		List<ImageLoader> items = new ArrayList<ImageLoader>();
		// The adapter is made before the items because each ImageLoader is given it.
		AlbumViewImageAdapter adapter = new AlbumViewImageAdapter(this, items, width, albumPaths);
		for (String cover : utils.getAlbumCovers()) {
			albumPaths.add(new File(cover).getParent());
			items.add(new ImageLoader(width, width, "file://" + cover, adapter));
		}
		gridView.setAdapter(adapter);
	}

	/** Sets up Universal Image Loader once, showing the placeholder while an image loads. */
	static void initImageLoader(Activity activity) {
		com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// The guard makes the setup happen once per process. Building it from the application
		// context keeps the singleton tied to no single activity.
		if (!loader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.placeholder)
					.cacheInMemory(true).build();
			loader.init(new ImageLoaderConfiguration.Builder(activity.getApplicationContext())
					.defaultDisplayImageOptions(options).build());
		}
	}
}
