package com.gardenix.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.gardenix.ctrls.GuideTips;

import java.util.ArrayList;

/**
 * Singleton queue that shows guide tips one at a time. While the queue is non-empty, its head is
 * the tip currently on screen.
 */
public class GuideTipsTracker {
	private GuideTips tips;
	private class TipEntry {
		public View anchorView;
		public int offsetX;
		public int offsetY;
		public int arrowX;
		public int arrowY;
		public String text;
		public int tipHeight;
		public int tipWidth;
		public int arrowDirection = GuideTips.ALIGN_CENTER;
		public FrameLayout.LayoutParams layoutParams;
		public boolean dismissOnTouch;
	}
	
	private ArrayList<TipEntry> pendingTips = new ArrayList<GuideTipsTracker.TipEntry>();
	private Runnable completeListener = null;
	/**
	 * Runs when the current tip hides. It drops the head, then shows the next entry. When the
	 * queue is empty it clears tips and runs the complete listener once.
	 */
	private Runnable hideListener = new Runnable() {
		@Override
		public void run() {
			if (pendingTips.size() > 0)
				pendingTips.remove(0);
			if (pendingTips.size() > 0) {
				TipEntry entry = pendingTips.get(0);
				if (entry.anchorView != null) {
					tips = new GuideTips(entry.anchorView.getContext());
					tips.setTipsParams(
							entry.anchorView, 
							entry.offsetX, 
							entry.offsetY, 
							entry.arrowX, 
							entry.arrowY, 
							entry.tipHeight, 
							entry.tipWidth,
							entry.dismissOnTouch,
							entry.arrowDirection
							);
				}
				else {
					// An entry with no anchor borrows the context of the tip that just hid, so
					// tips must still be set here.
					tips = new GuideTips(tips.getContext());
					tips.setTipsParams(entry.offsetX, entry.tipHeight, entry.layoutParams, entry.dismissOnTouch);
				}
				tips.setText(entry.text);
				tips.setHideListener(hideListener);
			} else {
				tips = null;
				if (completeListener != null) {
					completeListener.run();
					// Cleared after running so one listener fires at most once.
					completeListener = null;
				}
			}
		}
	};
	
	private static GuideTipsTracker instance = null;

	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static GuideTipsTracker getInstance() {
		if (instance == null)
			instance = new GuideTipsTracker();
		return instance;
	}

	public void addTips(View anchorView, int offsetX, String text, int offsetY,
			int arrowX, int arrowY, int tipHeight, int tipWidth) {
		addTips(anchorView, offsetX, text, offsetY, arrowX, arrowY, tipHeight, tipWidth, false, GuideTips.ALIGN_CENTER);
	}
	
	public void addTips(View anchorView, int offsetX, String text, int offsetY,
			int arrowX, int arrowY, int tipHeight, int tipWidth, boolean dismissOnTouch) {
		addTips(anchorView, offsetX, text, offsetY, arrowX, arrowY, tipHeight, tipWidth, dismissOnTouch, GuideTips.ALIGN_CENTER);
	}
	public void addTips(View anchorView, int offsetX, String text, int offsetY,
			int arrowX, int arrowY, int tipHeight, int tipWidth, boolean dismissOnTouch, int arrowDirection) {
		TipEntry entry = new TipEntry();
		entry.anchorView = anchorView;
		entry.offsetX = offsetX;
		entry.offsetY = offsetY;
		entry.arrowX = arrowX;
		entry.arrowY = arrowY;
		entry.text = text;
		entry.tipWidth = tipWidth;
		entry.tipHeight = tipHeight;
		entry.arrowDirection = arrowDirection;
		entry.dismissOnTouch = dismissOnTouch;
		pendingTips.add(entry);
		// Only the first queued tip is shown at once; later ones wait for hideListener.
		if (pendingTips.size() == 1) {
			tips = new GuideTips(anchorView.getContext());
			tips.setTipsParams(anchorView, offsetX, offsetY, arrowX, arrowY, tipHeight, tipWidth, entry.dismissOnTouch, arrowDirection);
			tips.setText(text);
			tips.setHideListener(hideListener);
		}
	}
	
	public void addTips(Context context, int offsetX, String text, int tipHeight, FrameLayout.LayoutParams layoutParams, boolean dismissOnTouch) {
		TipEntry entry = new TipEntry();
		entry.offsetX = offsetX;
		entry.text = text;
		entry.tipHeight = tipHeight;
		entry.layoutParams = layoutParams;
		entry.dismissOnTouch = dismissOnTouch;
		pendingTips.add(entry);
		if (pendingTips.size() == 1) {
			tips = new GuideTips(context);
			tips.setTipsParams(offsetX, tipHeight, layoutParams, entry.dismissOnTouch);
			tips.setText(text);
			tips.setHideListener(hideListener);
		}
	}

	public void close() {
		// The queue is cleared first so nothing is shown afterwards.
		pendingTips.clear();
		if (tips != null) {
			// The listener is detached before hide() so hiding neither advances the queue nor runs
			// the complete listener.
			tips.setHideListener(null);
			tips.hide();
			tips = null;
		}
		completeListener = null;
	}
	
	public void setCompleteListener(Runnable completeListener) {
		this.completeListener = completeListener;
	}

	public void setVisible(boolean visible) {
		if (tips != null)
			tips.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
