/*
 * Queues guide tips and shows them one at a time, each as a GuideTips built from a stored
 * TipEntry. The head of pendingTips is the tip on screen. addTips shows a tip at once only when it
 * lands in an empty queue; otherwise the tip waits. When the shown tip hides, hideListener drops
 * the head and builds the next tip. After the last tip it clears tips and runs the complete
 * listener once. close empties the queue and removes the current tip without advancing.
 */
package com.gardenix.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.gardenix.ctrls.GuideTips;

import java.util.ArrayList;

public class GuideTipsTracker {
	private GuideTips tips;
	/**
	 * Saved arguments of one addTips call; anchorView stays null for the layout-params form, which
	 * tells hideListener which setTipsParams overload to use.
	 */
	private class TipEntry {
		public View anchorView;
		public int arrowResId;
		public int arrowOffset;
		public int tipWidth;
		public int tipHeight;
		public String text;
		public int textTopMargin;
		public int position;
		public int align = GuideTips.ALIGN_CENTER;
		public FrameLayout.LayoutParams layoutParams;
		public boolean keepBackground;
	}
	
	/**
	 * FIFO queue; index 0 is the tip currently shown.
	 */
	private ArrayList<TipEntry> pendingTips = new ArrayList<GuideTipsTracker.TipEntry>();
	private Runnable completeListener = null;
	/**
	 * Installed as the hide listener on each tip it shows, so hiding one tip chains to the next.
	 */
	private Runnable hideListener = new Runnable() {
		@Override
		public void run() {
			// Drops the tip that just hid; the size check guards against an empty queue.
			if (pendingTips.size() > 0)
				pendingTips.remove(0);
			if (pendingTips.size() > 0) {
				TipEntry entry = pendingTips.get(0);
				if (entry.anchorView != null) {
					tips = new GuideTips(entry.anchorView.getContext());
					tips.setTipsParams(
							entry.anchorView, 
							entry.arrowResId, 
							entry.arrowOffset, 
							entry.tipWidth, 
							entry.tipHeight, 
							entry.textTopMargin, 
							entry.position,
							entry.keepBackground,
							entry.align
							);
				}
				else {
					// Layout-params entries keep no context, so the new tip borrows the context of
					// the tip that just hid.
					tips = new GuideTips(tips.getContext());
					tips.setTipsParams(entry.arrowResId, entry.textTopMargin, entry.layoutParams, entry.keepBackground);
				}
				tips.setText(entry.text);
				tips.setHideListener(hideListener);
			} else {
				tips = null;
				if (completeListener != null) {
					completeListener.run();
					// Cleared after running, so a later queue does not fire it again unless it is
					// set anew.
					completeListener = null;
				}
			}
		}
	};
	
	private static GuideTipsTracker instance = null;

	/**
	 * Created lazily on first call and shared afterwards.
	 */
	public static GuideTipsTracker getInstance() {
		if (instance == null)
			instance = new GuideTipsTracker();
		return instance;
	}

	/**
	 * Defaults keepBackground to false and align to ALIGN_CENTER.
	 */
	public void addTips(View anchorView, int arrowResId, String text, int arrowOffset,
			int tipWidth, int tipHeight, int textTopMargin, int position) {
		addTips(anchorView, arrowResId, text, arrowOffset, tipWidth, tipHeight, textTopMargin, position, false, GuideTips.ALIGN_CENTER);
	}
	
	/**
	 * Defaults align to ALIGN_CENTER.
	 */
	public void addTips(View anchorView, int arrowResId, String text, int arrowOffset,
			int tipWidth, int tipHeight, int textTopMargin, int position, boolean keepBackground) {
		addTips(anchorView, arrowResId, text, arrowOffset, tipWidth, tipHeight, textTopMargin, position, keepBackground, GuideTips.ALIGN_CENTER);
	}
	public void addTips(View anchorView, int arrowResId, String text, int arrowOffset,
			int tipWidth, int tipHeight, int textTopMargin, int position, boolean keepBackground, int align) {
		TipEntry entry = new TipEntry();
		entry.anchorView = anchorView;
		entry.arrowResId = arrowResId;
		entry.arrowOffset = arrowOffset;
		entry.tipWidth = tipWidth;
		entry.tipHeight = tipHeight;
		entry.text = text;
		entry.position = position;
		entry.textTopMargin = textTopMargin;
		entry.align = align;
		entry.keepBackground = keepBackground;
		pendingTips.add(entry);
		// A size of 1 means the queue was empty and nothing is showing, so this tip goes up now;
		// otherwise hideListener shows it later.
		if (pendingTips.size() == 1) {
			tips = new GuideTips(anchorView.getContext());
			tips.setTipsParams(anchorView, arrowResId, arrowOffset, tipWidth, tipHeight, textTopMargin, position, entry.keepBackground, align);
			tips.setText(text);
			tips.setHideListener(hideListener);
		}
	}
	
	/**
	 * Positions the tip by layout params instead of an anchor view; context is used only if the
	 * tip shows at once and is not kept in the entry.
	 */
	public void addTips(Context context, int arrowResId, String text, int textTopMargin, FrameLayout.LayoutParams layoutParams, boolean keepBackground) {
		TipEntry entry = new TipEntry();
		entry.arrowResId = arrowResId;
		entry.text = text;
		entry.textTopMargin = textTopMargin;
		entry.layoutParams = layoutParams;
		entry.keepBackground = keepBackground;
		pendingTips.add(entry);
		if (pendingTips.size() == 1) {
			tips = new GuideTips(context);
			tips.setTipsParams(arrowResId, textTopMargin, layoutParams, entry.keepBackground);
			tips.setText(text);
			tips.setHideListener(hideListener);
		}
	}

	public void close() {
		pendingTips.clear();
		if (tips != null) {
			// The listener is removed before hide, so hiding neither advances the queue nor fires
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

	/**
	 * Toggles the current tip between VISIBLE and GONE; queued tips are unaffected.
	 */
	public void setVisible(boolean visible) {
		if (tips != null)
			tips.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
