/*
 * Lets the user reorder grid cells by long-pressing one and dragging it. dispatchTouchEvent sees
 * every touch. ACTION_DOWN records the pressed cell and posts longPressRunnable, and a move beyond
 * the touch slop cancels it. When the runnable fires, startDrag snapshots the cell into a bitmap
 * and sets dragging. During a drag, moves go to onDragMove and are kept from the grid,
 * dispatchDraw paints the snapshot under the finger, and UP or CANCEL ends in stopDrag.
 */
package com.gardenix.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * 可以拖动排序的GridView：长按一格后拖动，这一格的样子跟着手指；手指移到另一格上时回调onChange(原位置, 新位置)，
 * 监听者挪动数据并返回true表示接受(之后拖动的就是新位置上的这一格)，返回false则不动；松手时回调onStopDrag(最后的位置)。
 */
public class DragableGridView extends GridView {
	public interface OnPositionChangeListener {
		boolean onChange(int oldPosition, int newPosition);

		void onStopDrag(int position);
	}

	private OnPositionChangeListener positionChangeListener;
	private int touchSlop;
	/**
	 * Where the finger went down; used for the slop test and for the grab offset in startDrag.
	 */
	private int downX, downY;
	/**
	 * Latest touch point, updated for every event before the switch so the drawn bitmap and the
	 * drop target follow the finger.
	 */
	private int lastX, lastY;
	private int pressPosition = INVALID_POSITION;
	private boolean dragging;
	/**
	 * Cell being dragged; it moves to a target only when the listener accepts the change, and it
	 * is INVALID_POSITION outside a drag.
	 */
	private int dragPosition = INVALID_POSITION;
	private Bitmap dragBitmap;
	/**
	 * Finger offset inside the grabbed cell. Pressing at (130, 60) on a cell whose left/top is
	 * (100, 40) gives (30, 20), so with the finger at (200, 150) the bitmap is drawn at (170,
	 * 130).
	 */
	private int dragOffsetX, dragOffsetY;
	private Paint dragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			startDrag(pressPosition);
		}
	};

	public DragableGridView(Context context) {
		super(context);
		init(context);
	}

	public DragableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Draws the dragged snapshot partly transparent.
		dragPaint.setAlpha(200);
	}

	public void setOnPositionChangeListener(OnPositionChangeListener l) {
		positionChangeListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		lastX = (int) ev.getX();
		lastY = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX;
				downY = lastY;
				pressPosition = pointToPosition(downX, downY);
				// Without a listener no drag is ever started, so the grid behaves as a plain
				// GridView.
				if (pressPosition != INVALID_POSITION && positionChangeListener != null) {
					postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					onDragMove();
					// Returning without calling super keeps the grid from scrolling or pressing
					// cells during a drag.
					return true;
				}
				if (Math.abs(lastX - downX) > touchSlop || Math.abs(lastY - downY) > touchSlop) {
					removeCallbacks(longPressRunnable);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(longPressRunnable);
				if (dragging) {
					stopDrag();
					return true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag(int position) {
		// Children are indexed from the first visible position, so cell 12 with 10 as the first
		// visible cell reads child 2. An off-screen or unmeasured cell aborts without starting a
		// drag.
		View child = getChildAt(position - getFirstVisiblePosition());
		if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
			return;
		}
		dragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
		child.draw(new Canvas(dragBitmap));
		dragOffsetX = downX - child.getLeft();
		dragOffsetY = downY - child.getTop();
		dragPosition = position;
		dragging = true;

		// 按下的那一格不再收到这次触摸，松手时不会当成点击
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		// Stops parents from taking the gesture over as a scroll while the cell is dragged.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}

	private void onDragMove() {
		int target = pointToPosition(lastX, lastY);
		if (target != INVALID_POSITION && target != dragPosition && positionChangeListener != null) {
			if (positionChangeListener.onChange(dragPosition, target)) {
				dragPosition = target;
			}
		}
		invalidate();
	}

	private void stopDrag() {
		dragging = false;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();
		if (positionChangeListener != null) {
			// The listener gets the last accepted position before it is reset.
			positionChangeListener.onStopDrag(dragPosition);
		}
		dragPosition = INVALID_POSITION;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, lastX - dragOffsetX, lastY - dragOffsetY, dragPaint);
		}
	}
}
