/*
 * Wraps one image URL for the adapters and draws it into a view through the Universal Image Loader
 * singleton.
 */
package com.ixtevan.gallery.adapter;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageLoader {
	private String imgUrl;
	private Bitmap image;
	private int width;
	private int height;
	private BaseAdapter adapter;

    public ImageLoader(int width, int height, String imgUrl, BaseAdapter adapter) {
    	this.width = width;
    	this.imgUrl = imgUrl;
    	this.height = height;
    	this.adapter = adapter;
    }
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public Bitmap getImage() {
		return image;
	}
	/**
	 * A null or empty URL is skipped, leaving whatever the view already shows, such as the
	 * adapters' placeholder.
	 */
	public void loadImage(ImageView imageView) {
		if (imgUrl != null && !imgUrl.equals(""))
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imgUrl, imageView);
	}
}
