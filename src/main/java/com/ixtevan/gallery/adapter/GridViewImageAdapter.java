/*
 * Supplies square thumbnail views for a grid of one folder's images; tapping a thumbnail opens
 * FullScreenViewActivity at that position. Views are recycled through a holder kept in their tag.
 * Each thumbnail shows its cached bitmap, or a placeholder while its ImageLoader item fetches the
 * image.
 */
package com.ixtevan.gallery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixtevan.gallery.FullScreenViewActivity;
import com.ixtevan.smartcontrols.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewImageAdapter extends BaseAdapter {

	private Activity _activity;
	private List<ImageLoader> items = new ArrayList<ImageLoader>();
	private int imageWidth;
	private String imagePath;
	private boolean mFlinging;
	
	public boolean isFlinging() {
		return mFlinging;
	}
	public void setFlinging(boolean mFlinging) {
		this.mFlinging = mFlinging;
	}

	public GridViewImageAdapter(Activity activity, List<ImageLoader> list, int imageWidth, String imagePath) {
		this._activity = activity;
		this.items = list;
		this.imageWidth = imageWidth;
		this.imagePath = imagePath;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
		ImageLoader item = items.get(position);
		if(convertView == null) {
			holder= new ViewHolder();
			// Cells are imageWidth by imageWidth and center-cropped, so images of any shape fill
			// the same square.
			holder.imageView = new ImageView(_activity);
			holder.imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView = holder.imageView;
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// The listener is set again on every bind, so a recycled view reports its current
		// position.
		holder.imageView.setOnClickListener(new OnImageClickListener(position));
		
		
		if (item.getImage() != null)
			holder.imageView.setImageBitmap(item.getImage());
		else {
			holder.imageView.setImageResource(R.drawable.placeholder);
			item.loadImage(holder.imageView);
		}
		return convertView;
	}
	
	private class ViewHolder {
	    ImageView imageView;
	}
	class OnImageClickListener implements View.OnClickListener {

		int _position;

		// constructor
		public OnImageClickListener(int position) {
			this._position = position;
		}

		@Override
		public void onClick(View v) {
			// on selecting grid view image
			// launch full screen activity
			Intent i = new Intent(_activity, FullScreenViewActivity.class);
			i.putExtra("position", _position);
			i.putExtra("path", imagePath);
			_activity.startActivity(i);
		}

	}
}
