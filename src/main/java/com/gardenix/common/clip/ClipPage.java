/*
 * Crops an image for the caller. The page holds a bottom bar with cancel and confirm buttons and,
 * above it, a ClipView that draws the bitmap through a matrix, shades everything outside a centred
 * frame, and lets the user drag and pinch. Calling one of the setImage variants loads the picture
 * and sets outSize. Confirm runs ClipView.clip, which reads outSize, and passes the result to
 * every listener. Cancel and the back key go through onBack to the onCancel callbacks, and onClose
 * recycles the bitmap.
 */
package com.gardenix.common.clip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;

import java.util.ArrayList;

/**
 * 裁图页：图片铺在裁剪框下面，可以拖动、双指缩放，点"确定"把框里的部分裁成位图交给OnClipListener.onClipComplete
 * (图片读不出来时为null)，由调用方关闭页面；点"取消"或返回键回调onCancel，页面随返回键关闭。
 * 裁出的位图最长边为设置的size：setImage/setRoundImage为正方形(圆形框只是显示成圆)，setRectangleImage的宽高比为ratio(宽/高)。
 */
public class ClipPage extends BasePage {
	public interface OnClipListener {
		void onClipComplete(Bitmap bmp);

		void onCancel();
	}

	private ArrayList<OnClipListener> clipListeners = new ArrayList<OnClipListener>();
	private ClipView clipView;
	private TextView cancelButton;
	private TextView okButton;
	/**
	 * Longest side in pixels of the cropped bitmap. It is set by each setImage variant and read by
	 * ClipView.clip, and stays 0 until one of them runs.
	 */
	private int outSize;

	public ClipPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xff000000);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout bottomBar = new LinearLayout(context);
		bottomBar.setId(Utils.generateViewId());
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setBackgroundColor(0xff1a1a1a);
		addView(bottomBar, lp);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		cancelButton = new TextView(context);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText("取消");
		cancelButton.setTextColor(0xffffffff);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setOnClickListener(clickListener);
		bottomBar.addView(cancelButton, llp);

		llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		okButton = new TextView(context);
		okButton.setGravity(Gravity.CENTER);
		okButton.setText("确定");
		okButton.setTextColor(0xfffebf27);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		okButton.setOnClickListener(clickListener);
		bottomBar.addView(okButton, llp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		clipView = new ClipView(context);
		addView(clipView, lp);
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == cancelButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == okButton) {
				Bitmap bmp = clipView.clip();
				// The listener list is copied so a listener that adds another listener while being
				// called does not disturb the loop.
				for (OnClipListener l : new ArrayList<OnClipListener>(clipListeners)) {
					l.onClipComplete(bmp);
				}
			}
		}
	};

	/**
	 * 正方形裁剪框
	 */
	public void setImage(String path, int size) {
		outSize = size;
		// The larger of the screen height and the requested size is passed to Utils.decodeFile as
		// the decode size.
		clipView.setImage(path, 1f, false, Math.max(Utils.getScreenH(), size));
	}

	/**
	 * 圆形裁剪框，裁出正方形
	 */
	public void setRoundImage(String path, int size) {
		outSize = size;
		clipView.setImage(path, 1f, true, Math.max(Utils.getScreenH(), size));
	}

	/**
	 * 宽高比为ratio的矩形裁剪框
	 */
	public void setRectangleImage(String path, float ratio, int size) {
		outSize = size;
		clipView.setImage(path, ratio, false, Math.max(Utils.getScreenH(), size));
	}

	public void addOnClipListener(OnClipListener l) {
		if (l != null && !clipListeners.contains(l)) {
			clipListeners.add(l);
		}
	}

	@Override
	public boolean onBack() {
		for (OnClipListener l : new ArrayList<OnClipListener>(clipListeners)) {
			l.onCancel();
		}
		return false;
	}

	@Override
	public void onClose() {
		super.onClose();
		// The clipped bitmaps have already been handed out, so only the view's source bitmap is
		// recycled here.
		clipView.release();
	}

	/**
	 * 显示图片和裁剪框，处理拖动和缩放
	 */
	private class ClipView extends View {
		private Bitmap bitmap;
		private float ratio = 1f;
		private boolean round;
		/**
		 * Maps bitmap pixels to view coordinates. Only uniform scales and translations are ever
		 * applied to it.
		 */
		private Matrix matrix = new Matrix();
		private RectF frame = new RectF();
		private float minScale = 1f;
		/**
		 * False means the next setupFrame must refit the image to the frame. It is cleared on a
		 * new image or a size change, so the user's drag and zoom survive other calls.
		 */
		private boolean matrixReady;
		private float lastX, lastY;
		private int activePointer = -1;
		private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Path maskPath = new Path();
		private ScaleGestureDetector scaleDetector;

		public ClipView(Context context) {
			super(context);
			maskPaint.setColor(0x99000000);
			framePaint.setColor(0xffffffff);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(Math.max(1, Utils.getRealPixel2(2)));
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// The zoom is kept between minScale and five times minScale. For example, with
					// minScale 0.5, a current scale of 2.4 and a gesture factor of 1.2, the result
					// would be 2.88, so the factor becomes 2.5 / 2.4 and the scale lands exactly
					// on 2.5.
					float scale = getScale() * detector.getScaleFactor();
					float max = minScale * 5;
					float factor = detector.getScaleFactor();
					if (scale < minScale) {
						factor = minScale / getScale();
					} else if (scale > max) {
						factor = max / getScale();
					}
					matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					keepFrameCovered();
					invalidate();
					return true;
				}
			});
		}

		void setImage(String path, float ratio, boolean round, int decodeSize) {
			release();
			// A ratio of zero or less falls back to a square frame.
			this.ratio = ratio > 0 ? ratio : 1f;
			this.round = round;
			bitmap = path != null ? Utils.decodeFile(path, decodeSize) : null;
			matrixReady = false;
			// Before the view is laid out, setupFrame returns at once, and onSizeChanged fits the
			// image later.
			setupFrame();
			invalidate();
		}

		void release() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		private float getScale() {
			float[] values = new float[9];
			matrix.getValues(values);
			// MSCALE_X alone gives the zoom, because the scale is always the same on both axes.
			return values[Matrix.MSCALE_X];
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			matrixReady = false;
			setupFrame();
		}

		/**
		 * 框居中，左右各留边；按ratio定高，太高时按高度反算宽；图片缩放到刚好盖住框并居中
		 */
		private void setupFrame() {
			int w = getWidth();
			int h = getHeight();
			if (w <= 0 || h <= 0) {
				return;
			}
			// For example, in a 1080 x 1500 view with a 40-pixel margin and ratio 2, frameW is
			// 1000 and frameH is 500, giving a frame of (40, 500, 1040, 1000). A frame that would
			// be taller than the view minus its margins is shrunk by height and its width
			// recomputed.
			float margin = Utils.getRealPixel2(40);
			float frameW = w - margin * 2;
			float frameH = frameW / ratio;
			if (frameH > h - margin * 2) {
				frameH = h - margin * 2;
				frameW = frameH * ratio;
			}
			frame.set((w - frameW) / 2, (h - frameH) / 2, (w + frameW) / 2, (h + frameH) / 2);

			maskPath.reset();
			// With two shapes and EVEN_ODD fill, the area inside the frame is left out of the
			// shaded mask.
			maskPath.setFillType(Path.FillType.EVEN_ODD);
			maskPath.addRect(0, 0, w, h, Path.Direction.CW);
			if (round) {
				maskPath.addOval(frame, Path.Direction.CW);
			} else {
				maskPath.addRect(frame, Path.Direction.CW);
			}

			if (bitmap != null && !matrixReady) {
				// This is the scale at which the image just covers the frame on both axes. For a
				// 2000 x 1000 bitmap and a 1000 x 500 frame, it is max(0.5, 0.5) = 0.5. The image
				// is then centred on the frame.
				minScale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
				matrix.reset();
				matrix.postScale(minScale, minScale);
				matrix.postTranslate(frame.centerX() - bitmap.getWidth() * minScale / 2, frame.centerY() - bitmap.getHeight() * minScale / 2);
				matrixReady = true;
			}
		}

		/**
		 * 图片不能移出框，框里始终是图
		 */
		private void keepFrameCovered() {
			if (bitmap == null) {
				return;
			}
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(rect);
			float dx = 0, dy = 0;
			// The scale is never below minScale, so the image is at least as large as the frame.
			// Moving the one edge that has slipped inside the frame is therefore enough to cover
			// it again.
			if (rect.left > frame.left) {
				dx = frame.left - rect.left;
			} else if (rect.right < frame.right) {
				dx = frame.right - rect.right;
			}
			if (rect.top > frame.top) {
				dy = frame.top - rect.top;
			} else if (rect.bottom < frame.bottom) {
				dy = frame.bottom - rect.bottom;
			}
			matrix.postTranslate(dx, dy);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null) {
				return true;
			}
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					activePointer = event.getPointerId(0);
					lastX = event.getX();
					lastY = event.getY();
					break;
				case MotionEvent.ACTION_POINTER_UP: {
					// 抬起的是拖动用的那根手指时，换另一根
					int index = event.getActionIndex();
					if (event.getPointerId(index) == activePointer) {
						// The getPointerId call assumes a second finger is still down.
						int newIndex = index == 0 ? 1 : 0;
						activePointer = event.getPointerId(newIndex);
						lastX = event.getX(newIndex);
						lastY = event.getY(newIndex);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					int index = event.findPointerIndex(activePointer);
					if (index >= 0) {
						float x = event.getX(index);
						float y = event.getY(index);
						// During a pinch the image is not dragged, but the last position is still
						// updated so that the drag does not jump when the pinch ends.
						if (!scaleDetector.isInProgress()) {
							matrix.postTranslate(x - lastX, y - lastY);
							keepFrameCovered();
							invalidate();
						}
						lastX = x;
						lastY = y;
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					activePointer = -1;
					break;
				default:
					break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, matrix, bitmapPaint);
			}
			canvas.drawPath(maskPath, maskPaint);
			if (round) {
				canvas.drawOval(frame, framePaint);
			} else {
				canvas.drawRect(frame, framePaint);
			}
		}

		/**
		 * 把框里的部分画成最长边为outSize的位图
		 */
		Bitmap clip() {
			if (bitmap == null || frame.width() <= 0 || frame.height() <= 0) {
				return null;
			}
			int outW, outH;
			// The longer side of the output gets outSize. For example, outSize 600 with ratio 1.5
			// gives 600 x 400, and ratio 0.5 gives 300 x 600.
			if (ratio >= 1) {
				outW = outSize;
				outH = Math.round(outSize / ratio);
			} else {
				outH = outSize;
				outW = Math.round(outSize * ratio);
			}
			if (outW <= 0 || outH <= 0) {
				return null;
			}
			Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			Matrix m = new Matrix(matrix);
			// Moves the frame's top-left corner to the origin, then stretches the frame to the
			// output size. The result is that exactly the framed part of the image is drawn into
			// the output.
			m.postTranslate(-frame.left, -frame.top);
			m.postScale(outW / frame.width(), outH / frame.height());
			// The white background shows through any transparent pixels of the source.
			canvas.drawColor(0xffffffff);
			canvas.drawBitmap(bitmap, m, bitmapPaint);
			return out;
		}
	}
}
