/*
 * Supplies album tiles, each showing a cover image and the folder name; tapping a tile opens
 * GridViewActivity for that folder. items and albumPaths are parallel lists read by the same
 * position. A cover shows its cached bitmap if one exists; otherwise the tile shows a placeholder
 * while its ImageLoader item fetches the image.
 */
package com.ixtevan.gallery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtevan.gallery.GridViewActivity;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class AlbumViewImageAdapter extends BaseAdapter {

	private Activity _activity;
	private List<ImageLoader> items = new ArrayList<ImageLoader>();
	private List<String> albumPaths = new ArrayList<String>();
	private int imageWidth;
	private boolean mFlinging;

	public boolean isFlinging() {
		return mFlinging;
	}
	public void setFlinging(boolean mFlinging) {
		this.mFlinging = mFlinging;
	}

	/**
	 * Keeps both list references. albumPaths needs at least as many entries as items, because
	 * getCount looks only at items.
	 */
	public AlbumViewImageAdapter(Activity activity, List<ImageLoader> arrayList, int imageWidth, List<String> albumPaths) {
		this._activity = activity;
		items = arrayList;
		this.imageWidth = imageWidth;
		this.albumPaths = albumPaths;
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
		String path = albumPaths.get(position);
		// A recycled view carries its holder in its tag, so each view is inflated and searched
		// only once.
		if(convertView == null) {
			holder= new ViewHolder();
			holder.layout = (RelativeLayout) _activity.getLayoutInflater().inflate(R.layout.album_layout, null);
			holder.imageView = (ImageView) holder.layout.findViewById(R.id.album_cover);
			holder.textView = (CustomTextView) holder.layout.findViewById(R.id.album_name);
			convertView = holder.layout;
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// The folder name is the text after the last slash: "/sdcard/DCIM/Camera" shows "Camera",
		// and a path with no slash shows in full.
		holder.textView.setText(path.substring(path.lastIndexOf("/")+1, path.length()));
		// A new listener is set on every bind, so a recycled tile opens the album it currently
		// shows rather than the one it first showed.
		holder.imageView.setOnClickListener(new OnImageClickListener(path));

		// A cached bitmap is shown at once; otherwise the placeholder fills the tile until the
		// loader draws into the same view.
		if (item.getImage() != null){
			holder.imageView.setImageBitmap(item.getImage());
		}
		else { 
			holder.imageView.setImageResource(R.drawable.placeholder);
			item.loadImage(holder.imageView);
		}
		return convertView;
	}

	private class ViewHolder {
		RelativeLayout layout;
		ImageView imageView;
		CustomTextView textView;
	}

	class OnImageClickListener implements View.OnClickListener {

		String path;

		// constructor
		public OnImageClickListener(String _path) {
			this.path = _path;
		}

		@Override
		public void onClick(View v) {
			// on selecting an album
			// open its grid view
			Intent i = new Intent(_activity, GridViewActivity.class);
			i.putExtra("path", path);
			_activity.startActivity(i);
		}

	}
}
