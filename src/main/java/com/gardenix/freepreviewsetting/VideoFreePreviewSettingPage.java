/*
 * A page for choosing how much of a video is free to preview, from its start up to a point set by
 * dragging a handle along a strip of thumbnails. setVideoFile hands the path to the player and
 * starts a background thread in TimeSlider that reads the duration and extracts ten frames, then
 * sets the starting position on the main thread. Each handle move pushes the limit, in
 * milliseconds, to the player and to a floating time label. While the page is attached, a 100 ms
 * loop copies the player's position into the slider so it can draw a playhead. The confirm button
 * reports the slider's progress through OnFreePreviewSettingListener.
 */
package com.gardenix.freepreviewsetting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class VideoFreePreviewSettingPage extends BasePage {

	private ImageButton backButton;
	private LineEdgingButton confirmButton;
	private VideoPlayerView videoView;
	private TimeSlider slider;
	private LinearLayout sliderLayout;
	private TextView timeLabel;
	
	private OnFreePreviewSettingListener listener;
	/**
	 * Starting limit in milliseconds; it is read once the thumbnail thread has learned the
	 * duration, where 0 selects a default of 10% of the video.
	 */
	private int value;
	
	public VideoFreePreviewSettingPage(Context context) {
		super(context);
		initViews(context);
	}
	
	private Handler handler = new Handler();
	
	/**
	 * The confirm button always reports type 0 with the slider progress; the back button assumes
	 * the page's context is an Activity, because of the cast.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == confirmButton) {
				if (listener != null) {
					listener.onSetting(0, slider.getProgress());
				}
			} else if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	
	/**
	 * Re-posts itself before doing its work, so it runs about every 100 ms until removed from the
	 * handler.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			handler.postDelayed(progressUpdater, 100);
			slider.setPlaybackPosition(videoView.getCurrentPosition());
		};
	};
	
	private void startProgressUpdates() {
		// Removing any pending post first keeps a single update chain running even if this is
		// called twice.
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, 100);
	}
	
	private void stopProgressUpdates() {
		handler.removeCallbacks(progressUpdater);
	}
	
	private void initViews(Context context) {
		
		LayoutParams p1 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
		p1.addRule(ALIGN_PARENT_TOP);
		
		RelativeLayout topBar = new RelativeLayout(context);
		topBar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		topBar.setId(Utils.generateViewId());
		addView(topBar, p1);
				
		LayoutParams p = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		p.addRule(ALIGN_PARENT_LEFT);
		p.addRule(CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, p);
		
		p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		TextView title = new TextView(context);
		title.setText("免费预览片段设置");
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.page_title_text_size));
		title.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(title, p);

		p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, topBar.getId());
		sliderLayout = new LinearLayout(context);
		sliderLayout.setOrientation(LinearLayout.VERTICAL);
		addView(sliderLayout, p);
		
		
		p = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		confirmButton = new LineEdgingButton(context);
		confirmButton.setText("完成");
		confirmButton.setTextSize(16);
		confirmButton.setTextColor(0xfffead20, 0xfffead20);
		confirmButton.setInsideColor(0, 0);
		confirmButton.setLineColor(0, 0);
		confirmButton.setPadding(0, 0, Utils.getRealPixel2(30), 0);
		confirmButton.setOnClickListener(clickListener);
		topBar.addView(confirmButton, p);
		
		// The video area is given the screen width as its height, making it square.
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW());
		videoView = new VideoPlayerView(context);
		sliderLayout.addView(videoView, p2);
		
		p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.topMargin = Utils.getRealPixel2(6);
		
		timeLabel = new TextView(context);
		timeLabel.setBackgroundResource(R.drawable.audiopreviewsetting_tips_bg);
		timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		timeLabel.setTextColor(0xff666666);
		sliderLayout.addView(timeLabel, p);
		
		// Hidden until a drag begins; the slider listener shows it on press and hides it on
		// release.
		timeLabel.setVisibility(View.INVISIBLE);
		
		
		LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		slider = new TimeSlider(context);
		sliderLayout.addView(slider, p3);
		slider.setBackgroundColor(0xff000000);
		
		slider.setListener(new SliderListener() {
			
			@Override
			public void onSliderRelease(TimeSlider slider) {
				timeLabel.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onSliderProgress(TimeSlider slider, int progress, boolean fromUser) {
				// The player is limited to the selected span in milliseconds before the value is
				// turned into whole seconds for the label.
				videoView.setTimeLimit(progress);
				
				// Rounds up to whole seconds, e.g. 61500 ms becomes 62 and is shown as "01:02".
				progress = (int)Math.ceil(progress / 1000.0);
				
				timeLabel.setText(String.format("%02d:%02d", progress / 60, progress % 60));
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)timeLabel.getLayoutParams();
				
				p.leftMargin = VideoFreePreviewSettingPage.this.slider.getHandleLeft();
				// Keeps the label inside the slider area by pulling it left when the handle sits
				// near the right edge.
				if (p.leftMargin > sliderLayout.getWidth() - timeLabel.getWidth()) {
					p.leftMargin = sliderLayout.getWidth() - timeLabel.getWidth();
				}
				timeLabel.setLayoutParams(p);
			}
			
			@Override
			public void onSliderPress(TimeSlider slider) {
				timeLabel.setVisibility(View.VISIBLE);
				
			}
		});
		
		p3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p3.topMargin = Utils.getRealPixel2(25);
		p3.gravity = Gravity.CENTER_HORIZONTAL;
		TextView hint = new TextView(context);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		hint.setTextColor(0xff666666);
		hint.setText("拖动箭头设置免费预览范围");

		sliderLayout.addView(hint, p3);
		
		p = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		p.addRule(RelativeLayout.BELOW, topBar.getId());
		View line = new View(context);
		line.setBackgroundColor(0x26000000);
		addView(line, p);
	}
	
	@Override
	protected void onAttachedToWindow() {
		// The playback loop runs only while attached, and the detach handler removes it so no
		// posts remain.
		startProgressUpdates();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stopProgressUpdates();
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onClose() {
		// Stops and releases the player when the page closes; the slider's background thread is
		// not stopped here.
		videoView.stop();
		videoView.release();
		
		super.onClose();
	}
	
	public void setOnFreePreviewSettingListener(OnFreePreviewSettingListener listener) {
		this.listener = listener;
	}
	
	public void setValue(int v) {
		value = v;
	}
	
	/**
	 * The player gets the path at once, while thumbnails, duration and the starting progress
	 * arrive later from the background thread.
	 */
	public void setVideoFile(String path) {
		videoView.setVideoPath(path);
		
		slider.loadVideo(path);
	}
	
	private interface SliderListener {
		public void onSliderPress(TimeSlider slider);
		public void onSliderRelease(TimeSlider slider);
		public void onSliderProgress(TimeSlider slider, int progress, boolean fromUser);
	}
	
	/**
	 * Horizontal range picker in milliseconds: a left handle, then a frame holding the thumbnail
	 * strip with a draggable progress handle over it.
	 */
	private class TimeSlider extends FrameLayout {
		
		private static final int THUMBNAIL_COUNT = 10;
		
		private View progressHandle, thumbView;
		private View leftHandle;
		private int progress = 0;
		/**
		 * Placeholder of 100 until the metadata thread replaces it with the real length in
		 * milliseconds.
		 */
		private int duration = 100;
		private Bitmap[] thumbnails;
		
		private int handleWidth = Utils.getRealPixel(30);
		
		private boolean dragging = false;
		
		private SliderListener listener;
		
		private int playbackPosition = 0;
		private int playheadX;
		
		public TimeSlider(Context context) {
			super(context);
			initViews(context);
		}
		
		public TimeSlider(Context context, AttributeSet attrs) {
			super(context, attrs);
			initViews(context);
		}
		
		public TimeSlider(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initViews(context);
		}
		
		/**
		 * Clamps to [0, duration], then snaps within 2% of either end; e.g. with duration 60000,
		 * 59000 becomes 60000 and 1000 becomes 0. Layout and listener are updated only when the
		 * value really changes.
		 */
		private void setProgress(int progress, boolean fromUser) {
			if (progress < 0) {
				progress = 0;
			}
			
			if (progress > duration) {
				progress = duration;
			}
			
			// snap to the ends when close to them
			double p = progress / (double)duration;
			if (p > 0.98) {
				progress = duration;
			}
			
			if (p < 0.02) {
				progress = 0;
			}
			
			if (this.progress != progress) {
				this.progress = progress;
				
				updateLayout(fromUser);
			}
		}
		
		/**
		 * Smooths the thumbnails, which are drawn scaled into their slots.
		 */
		private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		
		private void initViews(Context context) {
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			LinearLayout inputLayout = new LinearLayout(context);
			addView(inputLayout, p);
		
			LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(Utils.getRealPixel2(30), LayoutParams.MATCH_PARENT);
			leftHandle = new View(context);
			leftHandle.setBackgroundResource(R.drawable.videopreviewsetting_sliderleft);
			
			inputLayout.addView(leftHandle, p1);
			leftHandle.setVisibility(View.VISIBLE);
			
			p1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			FrameLayout frameLayout = new FrameLayout(context);
			inputLayout.addView(frameLayout, p1);
			
			p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			thumbView = new View(context);
			frameLayout.addView(thumbView, p);
			
			p = new FrameLayout.LayoutParams(handleWidth, LayoutParams.MATCH_PARENT);
			progressHandle = new View(context);
			frameLayout.addView(progressHandle, p);
			progressHandle.setBackgroundResource(R.drawable.videopreviewsetting_slider);
			progressHandle.setVisibility(View.VISIBLE);
			
			
			thumbView.setBackground(new Drawable() {
				
				@Override
				public void setColorFilter(ColorFilter cf) {}
				
				@Override
				public void setAlpha(int alpha) {}
				
				@Override
				public int getOpacity() {
					return 0;
				}
				
				@Override
				public void draw(Canvas canvas) {
					// Draws nothing until extraction has allocated the array; the lock is the same
					// one the extraction thread takes when storing each frame.
					if (thumbnails != null) {
						
						canvas.setDrawFilter(drawFilter);
						
						synchronized (thumbnails) {
							
							// Splits the strip into equal slots, one per thumbnail; each frame is
							// scaled to the strip height and its width follows its own aspect
							// ratio.
							final int w = thumbView.getWidth() / thumbnails.length;
							Rect rect = new Rect();
							int h = thumbView.getHeight();
							
							for (int i = 0; i < thumbnails.length; i++) {
								Bitmap bitmap = thumbnails[i];
								
								if (bitmap != null) {
									rect.left = i * w;
									rect.right = rect.left + bitmap.getWidth() * h / bitmap.getHeight();
									rect.top = 0;
									rect.bottom = h;
									
									canvas.drawBitmap(bitmap, null, rect, null);
								}
							}
						}
						
						Paint p = new Paint();
						p.setStrokeWidth(Utils.getRealPixel2(4));
						
						if (videoView.isPlaying()) {
							// Computed in long so width times position in milliseconds cannot
							// overflow; e.g. width 1000, position 30000, duration 60000 gives x
							// 500.
							int playheadX = (int)((long)thumbView.getWidth() * playbackPosition / duration);
							p.setColor(0xffffffff);
							
							
							canvas.drawLine(playheadX, 0, playheadX, thumbView.getHeight(), p);
						}
         
						// Yellow lines along the top and bottom edges, from the start to the
						// handle, mark the free range.
						p.setColor(0xfffebf27);
						canvas.drawLine(0, Utils.getRealPixel2(2), progressHandle.getLeft(), Utils.getRealPixel2(2), p);
						canvas.drawLine(0, thumbView.getHeight() - Utils.getRealPixel2(2), progressHandle.getLeft(), thumbView.getHeight() - Utils.getRealPixel2(2), p);
					}
				}
			});
			
			this.setClickable(true);
		}
		
		
		/**
		 * Usable width excludes the padding and the left handle; the handle moves over that width
		 * minus its own, e.g. width 700, handle 30, zero padding gives 670 and a 640-pixel track,
		 * so half the duration puts it at 320.
		 */
		private void updateLayout(boolean fromUser) {
			int left = this.getPaddingLeft() + handleWidth;
			int right = this.getPaddingRight();
			
			int w = this.getWidth();
			
			w = w - left - right;
			
			// Before the first layout the width is 0, so positioning is skipped; onSizeChanged
			// runs this again once the size is known.
			if (w > 0 && duration > 0) {
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)progressHandle.getLayoutParams();
				p.leftMargin = (int)((w - handleWidth) * ((float)progress / duration));
				progressHandle.setLayoutParams(p);
			}
			
			thumbView.invalidate();
			
			if (listener != null) {
				listener.onSliderProgress(this, progress, fromUser);
			}
		}
		
		private void extractThumbnails(final String path) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Allocated on this thread; the draw code waits for it to be non-null.
					thumbnails = new Bitmap[THUMBNAIL_COUNT];
					
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					 
					try {
						retriever.setDataSource(path);
						
						String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						// Metadata duration is milliseconds; it is scaled to microseconds because
						// getFrameAtTime takes microseconds.
						long duration = Long.parseLong(time) * 1000L; // micro sec
						
						TimeSlider.this.duration = (int)(duration / 1000);
						
						// Applies the starting value on the main thread, clamping it to the real
						// duration first; setProgress may still snap it to an end.
						handler.post(new Runnable() {
							public void run() {
								if (value == 0) {
									setProgress((int)(TimeSlider.this.duration * 0.1), false);
								} else {
									if (value > TimeSlider.this.duration) {
										value = TimeSlider.this.duration;
									}
									if (value < 0) {
										value = 0;
									}
									setProgress(value, false);
								}
							};
						});
						
						// Frames are taken at evenly spaced times from the start, e.g. a 60 s
						// video gives one every 6 s, the last at 54 s.
						long interval = duration / THUMBNAIL_COUNT;
						
						for (int i = 0; i < THUMBNAIL_COUNT; i++) {
							Bitmap bitmap = retriever.getFrameAtTime(i * interval);
							
							if (bitmap != null) {
								bitmap = Utils.scaleBitmap(bitmap, Utils.getRealPixel2(150));
							}
							
							if (bitmap != null) {
								// Stores under the array's lock so a draw in progress never sees a
								// half-written slot, then asks for a redraw from this thread.
								synchronized (thumbnails) {
									thumbnails[i] = bitmap;
									
									thumbView.postInvalidate();
								}
							}
						}
						
					} catch (Exception e) {
						
					} finally {
						// Any failure in reading the file ends extraction silently; the retriever
						// is still released, and its own release error is ignored.
						try {
							retriever.release();
						} catch (Exception e) {
						}
					}
					
					// Runs even after a failure, so the handles are shown and the strip redrawn
					// with whatever frames were loaded.
					handler.post(new Runnable() {
						public void run() {
							progressHandle.setVisibility(View.VISIBLE);
							leftHandle.setVisibility(View.VISIBLE);
							thumbView.postInvalidate();
						}
					});
				}
			}).start();
		}
		
		public int getHandleLeft() {
			return progressHandle.getLeft();
		}
		
		/**
		 * Redraws only when the playhead lands on a new pixel column, so 100 ms ticks that do not
		 * move it cost no invalidate.
		 */
		public void setPlaybackPosition(int playbackPosition) {
			if (this.playbackPosition != playbackPosition) {
				this.playbackPosition = playbackPosition;
				
				int playheadX = (int)((long)thumbView.getWidth() * this.playbackPosition / duration);
				if (this.playheadX != playheadX) {
					this.playheadX = playheadX;
					
					thumbView.invalidate();
				}
			}
		}
		
		public void setListener(SliderListener listener) {
			this.listener = listener;
		}
		
		public void loadVideo(String path) {
			extractThumbnails(path);
		}
		
		public int getProgress() {
			return progress;
		}
		
		/**
		 * Maps the touch x to progress and still passes every event on through super. x is clamped
		 * to the track, e.g. left 30, w 670, x 365 gives 335/670, half the duration.
		 */
		public boolean dispatchTouchEvent(MotionEvent ev) {
			int action = ev.getAction();
			int x = (int)ev.getX();
			
			int left = this.getPaddingLeft() + leftHandle.getWidth();
			int right = this.getPaddingRight();
			
			int w = this.getWidth();
			
			w = w - left - right;
						
			if (action == MotionEvent.ACTION_DOWN) {
				if (x < left) {
					x = left;
				}
				if (x > (left + w)) {
					x = left + w;
				}
				
				int progress = (int)((float)(x - left) / w * duration);
				
				if (progress != this.progress) {
					
					// onSliderPress fires once per gesture and only on the first change of value,
					// so a touch that does not move progress never shows the time label.
					if (!dragging) {
						dragging = true;
						if (listener != null) {
							listener.onSliderPress(this);
						}
					}

					setProgress(progress, true);
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (x < left) {
					x = left;
				}
				if (x > (left + w)) {
					x = left + w;
				}
				
				int progress = (int)((float)(x - left) / w * duration);
				
				if (progress != this.progress) {
					
					if (!dragging) {
						dragging = true;
						if (listener != null) {
							listener.onSliderPress(this);
						}
					}

					setProgress(progress, true);
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				dragging = false;
				
				if (listener != null) {
					listener.onSliderRelease(this);
				}
			}
			
			return super.dispatchTouchEvent(ev);
		};
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Places the handle for the new size, since progress set before layout could not be
			// positioned.
			updateLayout(false);
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
