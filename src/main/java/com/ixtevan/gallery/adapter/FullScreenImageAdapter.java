/*
 * Builds one full-screen page per image path when the pager asks for it, and removes it when the
 * pager lets it go. The page view itself is the key the pager keeps. The image size comes from
 * width and height, set beforehand.
 */
package com.ixtevan.gallery.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtevan.smartcontrols.R;

import java.util.ArrayList;

/**
 * Pager over image file paths. Each page is layout_fullscreen_image: the image sized to the
 * width and height the activity sets, with share and set-as buttons that call the activity's
 * shareImage and setAs.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private Activity _activity;
	private ArrayList<String> _imagePaths;
	/**
	 * Both start at 0 and are read only when a page is instantiated, so they must be set before
	 * the pager creates its pages; a page made earlier keeps a 0 by 0 image.
	 */
	private int width;
	private int height;

	public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
		this._activity = activity;
		this._imagePaths = imagePaths;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int getCount() {
		return _imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = _activity.getLayoutInflater().inflate(R.layout.layout_fullscreen_image, container, false);
		ImageView imgDisplay = (ImageView) page.findViewById(R.id.imgDisplay);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgDisplay.setLayoutParams(params);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.displayImage("file://" + _imagePaths.get(position), imgDisplay);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
