/*
 * Walks the gallery end to end on Robolectric's external storage. It makes folders of empty files,
 * then opens the album grid, the Trip folder's grid and the full-screen pager. It drives the pager
 * with proximity readings and checks the intents behind share and set-as. setUp adds a proximity
 * sensor, and wave sends readings to the listeners registered with the sensor manager.
 */
package com.ixtevan.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixtevan.smartcontrols.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private ShadowSensorManager sensors;
	private Sensor proximity;

	@Before
	public void setUp() {
		// Clears a loader left inited by an earlier test before any activity is built.
		tearDown();
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		sensors.addSensor(proximity);
	}

	/** Universal Image Loader is a JVM-wide singleton: drop one bound to an earlier test's app. */
	@After
	public void tearDown() {
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	@Test
	public void albumsGridFullScreenSwipesAndChoosers() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Only the three names with image extensions count, with the extension check ignoring
		// case, so notes.txt is left out. Docs holds no image and gives no album.
		File trip = folder(root, "Pictures/Trip", "a.jpg", "b.JPG", "c.png", "notes.txt");
		folder(root, "Camera", "x.jpg");
		folder(root, "Docs", "readme.txt");

		AlbumViewActivity albums = Robolectric.setupActivity(AlbumViewActivity.class);
		// Folders are visited in sorted order, Camera before Docs before Pictures, so the albums
		// are Camera at 0 and Trip at 1.
		View album = cell(albums.findViewById(R.id.grid_view), 2, 1);
		assertEquals("Trip", ((TextView) album.findViewById(R.id.album_name)).getText().toString());
		album.findViewById(R.id.album_cover).performClick();

		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class, shadowOf(albums).getNextStartedActivity())
				.setup().get();
		// Trip sorts to a.jpg, b.JPG, c.png, so position 1 is b.JPG.
		cell(grid.findViewById(R.id.grid_view), 3, 1).performClick();

		FullScreenViewActivity full = Robolectric
				.buildActivity(FullScreenViewActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) full.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		wave(9f); // a first reading only sets the far value
		// One near-then-far pair within a period is expected to move the pager forward one page,
		// from 1 to 2. Two pairs within one period move it back one page.
		wave(0f, 9f);
		assertEquals(2, pager.getCurrentItem());
		wave(0f, 9f, 0f, 9f);
		assertEquals(1, pager.getCurrentItem());

		// The pager is back at position 1, so the image shown is b.JPG.
		Uri shown = Uri.fromFile(new File(trip, "b.JPG"));
		full.shareImage(null);
		// The started activity is a chooser; the intent it wraps sits in EXTRA_INTENT.
		Intent share = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(shown, share.getParcelableExtra(Intent.EXTRA_STREAM));
		full.setAs(null);
		Intent setAs = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals(shown, setAs.getData());
	}

	private static File folder(File root, String path, String... files) throws Exception {
		File dir = new File(root, path);
		dir.mkdirs();
		for (String name : files) {
			new File(dir, name).createNewFile();
		}
		return dir;
	}

	/** Checks the grid's size and returns the cell at position, as the grid would bind it. */
	private static View cell(View gridView, int count, int position) {
		GridView grid = (GridView) gridView;
		assertEquals(count, grid.getAdapter().getCount());
		// Passing no view to reuse asks the adapter to build a fresh one.
		return grid.getAdapter().getView(position, null, grid);
	}

	/** Proximity readings within one gesture period, then the period ends. */
	private void wave(float... values) {
		for (float value : values) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { value }).build());
		}
		// Two seconds pass on the main looper's clock, with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
