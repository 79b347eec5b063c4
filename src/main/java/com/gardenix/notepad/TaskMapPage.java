/*
 * Shows a vertical list of map sections, each a background image with task icons placed in slots.
 * setMapInfo wraps every background source in a BackgroundInfo and calls prepareBackgrounds, which
 * on a worker thread decodes each background, gets slot rectangles from JniUtils.getTransRects and
 * scales them to the screen width. The result is posted through handler to onBackgroundsReady,
 * which deals the tasks into TaskGroups by cycling through the backgrounds, then refreshes
 * MapAdapter. Each row is a TaskMapItemView that lays out one ImageView per slot and loads its
 * background and icons on the single-thread executor. mapHeight is written by the loader thread
 * and read when row views are built.
 */
package com.gardenix.notepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.poco.utils.JniUtils;

import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskMapPage extends BasePage {
	private StatusTips statusTips;
	private ListView listView;
	private MapAdapter adapter;
	/**
	 * Created with the page, so posts run on the thread that built the page, which is where
	 * onBackgroundsReady updates views.
	 */
	private Handler handler = new Handler();
	private DnImg imageLoader = new DnImg();
	private ArrayList<BackgroundInfo> backgrounds = new ArrayList<>();
	private MapInfo mapInfo;
	private ArrayList<TaskGroup> taskGroups = new ArrayList<>();
	/**
	 * Single-thread pool made in initViews and used by every row view for bitmap loads; onClose
	 * shuts it down and sets it to null.
	 */
	private ExecutorService executor = null;

	private int screenW = Utils.getScreenW();
	/**
	 * Starts square and is replaced from each decoded background's aspect ratio, so row views take
	 * the height of the last background processed before they were created.
	 */
	private int mapHeight = screenW;
	public TaskMapPage(Context context) {
		super(context);

		initViews(context);
	}

	/**
	 * A String source is loaded through DnImg and any other source is cast to Integer and decoded
	 * as a resource id, so a source of another type throws ClassCastException. Callers treat a
	 * null result as a failed load.
	 */
	private Bitmap loadBitmap(Object source) {
		Bitmap bitmap = null;
		if(source instanceof String) {
			bitmap = imageLoader.dnImg((String)source, Utils.getRealPixel2(1024), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Utils.decodeResource(getResources(), (Integer)source, Utils.getRealPixel2(1024));
		}
		return bitmap;
	}

	private void prepareBackgrounds() {
		// With no backgrounds nothing is shown and onBackgroundsReady is never called, so the list
		// stays empty.
		if(backgrounds.size() == 0) {
			return;
		}
		statusTips.showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean loadSuccess = true;
				boolean isNetworkBitmap = false;
				for(BackgroundInfo bi : backgrounds) {
					// Backgrounds that already hold rects were processed earlier, so a retry only
					// redoes those that failed or were never reached.
					if(bi.rects.size() > 0) {
						continue;
					}
					if(bi.background instanceof String) {
						isNetworkBitmap = true;
					}
					final Bitmap bitmap = loadBitmap(bi.background);
					if(bitmap == null) {
						loadSuccess = false;
						break;
					}
					// Integer arithmetic: with screenW 1080 and a 512x768 bitmap, mapHeight
					// becomes 1080 * 768 / 512 = 1620.
					mapHeight = screenW * bitmap.getHeight() / bitmap.getWidth();

					int bitmapW = bitmap.getWidth();
					int bitmapH = bitmap.getHeight();
					int[] rects = JniUtils.getTransRects(bitmap);
					// A null rect array counts as a failed load and stops the loop, leaving later
					// backgrounds unprocessed until a retry.
					if(rects == null) {
						loadSuccess = false;
						break;
					}

					bi.rects.clear();
					// rects come as left, top, right, bottom groups in bitmap pixels; scale them to the view size
					for(int i = 0; i < rects.length;) {
						Rect rect = new Rect();
						rect.left = (int)(rects[i++] * screenW / bitmapW);
						rect.top = (int)(rects[i++] * mapHeight / bitmapH);
						// The +1 makes the right and bottom edges exclusive. With bitmapW 512 and
						// screenW 1080, a slot spanning pixels 100..199 becomes left 100*1080/512
						// = 210 and right 200*1080/512 = 421.
						rect.right = (int)((rects[i++] + 1) * screenW / bitmapW);
						rect.bottom = (int)((rects[i++] + 1) * mapHeight / bitmapH);
						bi.rects.add(rect);
					}
					// A background with no slots is a failure; otherwise onBackgroundsReady would
					// build empty groups for it.
					if(bi.rects.size() == 0) {
						loadSuccess = false;
						break;
					}
				}

				final boolean success = loadSuccess;
				final boolean isNetworkBitmap2 = isNetworkBitmap;
				// Hands the outcome back to the handler's thread, because onBackgroundsReady
				// changes views and adapter data.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onBackgroundsReady(success, isNetworkBitmap2);
					}
				});
			}
		}).start();
	}

	private void initViews(Context context) {
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			listView = new ListView(context);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setFadingEdgeLength(0);
			listView.setDivider(null);
			listView.setCacheColorHint(0x00000000);
			listView.setVerticalScrollBarEnabled(false);
			listView.setSelector(new ColorDrawable(0x00000000));
			addView(listView, lp);

			// One thread, so background and icon loads run one at a time in the order rows submit
			// them.
			executor = Executors.newFixedThreadPool(1);

			adapter = new MapAdapter();
			listView.setAdapter(adapter);
		}
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			statusTips = new StatusTips(context);
			addView(statusTips, lp);
			statusTips.hide();
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
				@Override
				public void onRetry() {
					// Retry reruns the whole preparation; backgrounds that already have rects are
					// skipped.
					prepareBackgrounds();
				}
			});
		}
	}

	/**
	 * Rebuilds taskGroups from scratch on success. Tasks fill slots in order: with 7 tasks and
	 * backgrounds A (3 slots) and B (2 slots), the groups are A[t0,t1,t2], B[t3,t4], A[t5,t6], so
	 * the last group may leave slots empty. mapInfo must already be set, as setMapInfo does before
	 * starting preparation.
	 */
	private void onBackgroundsReady(boolean success, boolean isNetworkBitmap) {
		if(success) {
			statusTips.hide();
			taskGroups.clear();
			int taskCount = mapInfo.taskInfos.size();
			int groupIndex = 0;
			for(int i = 0; i < taskCount; ) {
				BackgroundInfo bi = backgrounds.get(groupIndex++ % backgrounds.size());
				TaskGroup tg = new TaskGroup();
				tg.background = bi;
				for(int j = 0; j < bi.rects.size() && i < taskCount; j++) {
					tg.tasks.add(mapInfo.taskInfos.get(i++));
				}
				taskGroups.add(tg);
			}

            adapter.notifyDataSetChanged();
		} else {
            // The failure tip offers retry, which leads back to prepareBackgrounds.
            statusTips.showAccessFail();
		}
	}

	@Override
	public void onClose() {
		if(executor != null) {
			// Drops queued loads and interrupts the running one; item views need the executor to
			// be non-null, so none may bind after this.
			executor.shutdownNow();
			executor.shutdown();
			executor = null;
		}
		super.onClose();
	}

	/**
	 * Appends to backgrounds without clearing, so a second call adds more backgrounds to the
	 * cycle. mapInfo.backgrounds must not be null.
	 */
	public void setMapInfo(MapInfo mapInfo) {
		this.mapInfo = mapInfo;
		for(Object o : mapInfo.backgrounds) {
			BackgroundInfo bi = new BackgroundInfo();
			bi.background = o;
			backgrounds.add(bi);
		}

		prepareBackgrounds();
	}

	/**
	 * One row per TaskGroup, in the order onBackgroundsReady built them.
	 */
	class MapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return taskGroups.size();
		}

		@Override
		public Object getItem(int i) {
			return taskGroups.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			TaskMapItemView itemView = null;
			if(view != null) {
				// Every row this adapter creates is a TaskMapItemView, so a recycled view can be
				// cast and rebound.
				itemView = (TaskMapItemView) view;
			} else {
				itemView = new TaskMapItemView(getContext());
			}

			itemView.bindGroup(taskGroups.get(i));
			return itemView;
		}
	}

	/**
	 * container is added before backgroundView, so in this RelativeLayout the background image is
	 * drawn above the slot icons.
	 */
	private class TaskMapItemView extends RelativeLayout {
		private ImageView backgroundView;
		private FrameLayout container;
		private ArrayList<ImageView> iconViews = new ArrayList<>();
		private TaskGroup group;

		public TaskMapItemView(Context context) {
			super(context);

			{

				// Both layers are sized once from the current mapHeight, so a recycled view keeps
				// the height it was built with.
				LayoutParams lp = new LayoutParams(screenW, mapHeight);
				container = new FrameLayout(context);
				addView(container, lp);
			}
			{
				LayoutParams lp = new LayoutParams(screenW, mapHeight);
				backgroundView = new ImageView(context);
				addView(backgroundView, lp);
			}
		}

		/**
		 * Task i goes into slot i, showing the complete or incomplete icon by the task's state; a
		 * task without that icon leaves its slot blank.
		 */
		private void loadIcons() {
			if(group == null) {
				return;
			}
			for(int i = 0; i < group.tasks.size(); i++) {
				TaskInfo taskInfo = group.tasks.get(i);
				Object icon = taskInfo.iconComplete;
				if(!taskInfo.isComplete) {
					icon = taskInfo.iconIncomplete;
				}
				if(icon == null) {
					continue;
				}

				loadIcon(i, icon);
			}
		}

		private void loadIcon(final int index, final Object icon) {
			// Captured when the load starts, so a bitmap that arrives after the view was rebound
			// to another group is dropped.
			final TaskGroup boundGroup = group;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = loadBitmap(icon);
					if(bitmap != null) {
						post(new Runnable() {
							@Override
							public void run() {
								// Also checks the index, because iconViews is rebuilt on every
								// bind.
								if(group == boundGroup && index < iconViews.size()) {
									iconViews.get(index).setImageBitmap(bitmap);
								}
							}
						});
					}
				}
			});
		}

		/**
		 * Lays out one ImageView per slot rect at the rect's position and size, including slots
		 * that have no task in this group.
		 */
		public void bindGroup(TaskGroup taskGroup) {
			this.group = taskGroup;
			container.removeAllViews();
			iconViews.clear();
			for(int i = 0; i < taskGroup.background.rects.size(); i++) {
				Rect rect = taskGroup.background.rects.get(i);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
				lp.leftMargin = rect.left;
				lp.topMargin = rect.top;
				ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				container.addView(imageView, lp);
				iconViews.add(imageView);
			}

			// The background is loaded off the UI thread and set through post on this view.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = loadBitmap(group.background.background);
					if(bitmap != null) {
						post(new Runnable() {
							@Override
							public void run() {
								backgroundView.setImageBitmap(bitmap);
							}
						});
					}
				}
			});
			// Icon loads are queued after the background on the same single thread, so the
			// background loads first.
			loadIcons();
		}
	}

	/**
	 * Sources in backgrounds and task icons are either a String loaded through DnImg or an Integer
	 * resource id; taskInfos are dealt out in list order.
	 */
	public static class MapInfo {
		public ArrayList<Object> backgrounds;
		public ArrayList<TaskInfo> taskInfos;
	}
	/**
	 * rects hold slot positions in view pixels; a non-empty list marks the background as
	 * processed.
	 */
	private class BackgroundInfo {
		public Object background;
		public ArrayList<Rect> rects = new ArrayList<>();
	}
	/**
	 * tasks never outnumber background.rects, and tasks[i] belongs in slot i.
	 */
	private class TaskGroup {
		public BackgroundInfo background;
		public ArrayList<TaskInfo> tasks = new ArrayList<>();
	}
	/**
	 * isComplete chooses iconComplete or iconIncomplete for this task's slot.
	 */
	public static class TaskInfo {
		public boolean isComplete;
		public Object iconComplete;
		public Object iconIncomplete;
		public String name;
	}
}
