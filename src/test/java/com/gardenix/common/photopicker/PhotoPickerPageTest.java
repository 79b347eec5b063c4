/*
 * Exercises PhotoPickerPage under Robolectric against a fake media provider. The provider holds
 * three real three-byte image files and one row whose file was never written. showPicker attaches
 * the page and waits until the grid lists exactly three items, which shows that the row without a
 * file is left out. The choose listener stores whatever the page hands back in the chosen field,
 * and each test then checks it. Single mode hands back on a tap; multi mode stops at the maximum
 * and hands back on OK, in tap order.
 */
package com.gardenix.common.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerPageTest {

	/** MediaStore的"media"提供者：insert的行原样由query返回 */
	public static class FakeMediaProvider extends ContentProvider {
		private final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Appends the 1-based row count to the uri, so the third insert returns the uri with
			// "/3" on the end.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Builds one cursor column per requested name; a key that a row never set reads as
			// null, as SIZE does for the missing-file row.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private Activity activity;
	private String[] paths = new String[3];
	private ImageStore.ImageInfo[] chosen;

	@Before
	public void setUp() throws Exception {
		// Registers under the authority "media", which MediaStore uris use, so the resolver's
		// inserts and the page's queries on EXTERNAL_CONTENT_URI reach this provider.
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 0; i < paths.length; i++) {
			File file = new File(activity.getCacheDir(), "photo" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[]{1, 2, 3});
			out.close();
			paths[i] = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, paths[i]);
			// The SIZE value of 3 matches the three bytes written above.
			values.put(MediaStore.MediaColumns.SIZE, 3L);
			activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		// MediaStore里有、文件已删掉的图不列出
		ContentValues gone = new ContentValues();
		// This file is never created, so only the MediaStore row exists.
		gone.put(MediaStore.MediaColumns.DATA, new File(activity.getCacheDir(), "deleted.jpg").getAbsolutePath());
		activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gone);
	}

	private GridView showPicker(PhotoPickerPage page) throws InterruptedException {
		page.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
			@Override
			public void onChoose(ImageStore.ImageInfo[] images) {
				chosen = images;
			}
		});
		activity.setContentView(page);
		GridView grid = find(page, GridView.class);
		// Tries at most 500 rounds of 10 ms, about 5 s. The sleep gives other threads real time to
		// run, idling the main looper runs what was posted to it, and the loop stops once three
		// items are listed.
		for (int i = 0; i < 500 && grid.getAdapter().getCount() < paths.length; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Three rather than four confirms that the row whose file is missing was dropped.
		assertEquals(paths.length, grid.getAdapter().getCount());
		return grid;
	}

	@Test
	public void singleModeHandsBackTheTappedImage() throws Exception {
		PhotoPickerPage page = new PhotoPickerPage(activity);
		page.setDataType(1);
		page.setMode(0);
		GridView grid = showPicker(page);

		// Taps grid position 1; getting paths[1] back shows the grid keeps the provider's
		// insertion order.
		grid.performItemClick(null, 1, 1);
		assertNotNull(chosen);
		assertEquals(1, chosen.length);
		assertEquals(paths[1], chosen[0].image);
	}

	@Test
	public void multiModeKeepsToTheMaximumAndHandsBackOnOk() throws Exception {
		PhotoPickerPage page = new PhotoPickerPage(activity);
		page.setMode(1);
		page.setChooseMaxNumber(2);
		page.setOkBtnText("确定");
		GridView grid = showPicker(page);

		// Taps positions 2, 0 and then 1 with a maximum of 2. The third tap is not taken, nothing
		// is handed back before OK, and the OK label shows the count over the maximum.
		grid.performItemClick(null, 2, 2);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		assertNull(chosen);
		TextView ok = findText(page, "确定(2/2)");
		ok.performClick();
		assertEquals(2, chosen.length);
		// The result keeps tap order, position 2 first and then 0, not grid order.
		assertEquals(paths[2], chosen[0].image);
		assertEquals(paths[0], chosen[1].image);
	}

	/**
	 * Depth-first, pre-order search that may return the root itself; it gives the first match or
	 * null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Same walk as find, but matches only a TextView whose entire text equals the given string.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
