package com.ixtevan.gallery.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds the image files of the gallery: the images of one folder, and the folders on external
 * storage that hold images. Both lists are sorted by name, so the grid and the full screen pager
 * index the same order.
 */
public class Utils {

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private Context _context;

	public Utils(Context context) {
		this._context = context;
	}

	/** Paths of the image files directly inside folder, sorted by name; empty for no folder. */
	public ArrayList<String> getFilePaths(String folder) {
		ArrayList<String> filePaths = new ArrayList<String>();
		File directory = folder == null ? null : new File(folder);
		File[] files = directory == null ? null : directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && isImage(file.getName())) {
					filePaths.add(file.getAbsolutePath());
				}
			}
		}
		return filePaths;
	}

	/**
	 * The cover of each folder below external storage (hidden ones left out) that holds at least
	 * one image: its first image by name, which is also the first of its getFilePaths.
	 */
	public ArrayList<String> getAlbumCovers() {
		ArrayList<String> covers = new ArrayList<String>();
		addAlbumCovers(Environment.getExternalStorageDirectory(), covers);
		return covers;
	}

	private void addAlbumCovers(File dir, List<String> covers) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile() && isImage(file.getName())) {
				covers.add(file.getAbsolutePath());
				break;
			}
		}
		for (File file : files) {
			if (file.isDirectory() && !file.getName().startsWith(".")) {
				addAlbumCovers(file, covers);
			}
		}
	}

	private boolean isImage(String name) {
		String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
		return name.contains(".") && IMAGE_EXTENSIONS.contains(ext);
	}

	/** Width of one grid cell in pixels when the screen width is split into columns. */
	public int getColumnWidth(int columns) {
		return _context.getResources().getDisplayMetrics().widthPixels / columns;
	}
}
