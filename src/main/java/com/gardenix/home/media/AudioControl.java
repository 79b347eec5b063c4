/*
 * A mini audio player bar. It has a round cover with a progress ring that toggles play and pause
 * when tapped, a scrolling title that opens a detail page, a list button that opens a playlist
 * page, and a close button. It follows the shared AudioListPlayer singleton. While attached to a
 * window it registers a listener, and the player's progress, pause, track-change, list-change and
 * completion callbacks drive the ring, icons and title. Taps work the other way, calling play,
 * pause, setCurSel or remove on the player. Subclasses react through onPlay, onPause, onResume and
 * onHide, and an open playlist page is kept in step.
 */
package com.gardenix.home.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.player.AudioListPlayer;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioControl extends RelativeLayout implements View.OnClickListener{
	private static final String TAG = "AudioControl";
	private final RoundedImageView coverImage;
	private final ProgressRing progressRing;
	private final MarqueeTextView titleText;
	private final RelativeLayout container;
	private final ImageButton listButton;
	private final ImageButton closeButton;
	private final ImageView pauseIcon;
	private final DnImg imageLoader;
	
	/**
	 * True while audio is playing and false while stopped. A tap on the cover flips it and calls
	 * play() when it becomes true and pause() when it becomes false.
	 */
	private boolean paused = true;
	private boolean completed = false;
	/**
	 * Null until the list button is first tapped. Each tap replaces it with a new page, so every
	 * use checks for null first.
	 */
	private AudioPlayListPage<ResourceInfo> playListPage;
	
	public AudioControl(Context context) {
		super(context);
		setBackgroundColor(0xFFF8F8F8);
		setOnClickListener(this);
		
		container = new RelativeLayout(context);
		container.setOnClickListener(this);
		container.setId(Utils.generateViewId());
		// The 68-unit container holds the 60-unit cover and the ring drawn around it;
		// ProgressRing.initPaints shows how the ring fills the gap between them.
		LayoutParams lp = new LayoutParams(Utils.getRealPixel2(68), Utils.getRealPixel2(68));
		lp.leftMargin = Utils.getRealPixel2(25);
		lp.addRule(CENTER_VERTICAL);
		addView(container, lp);
		
		coverImage = new RoundedImageView(context);
		coverImage.setOval(true);
		coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		coverImage.setImageResource(R.drawable.choosemode_model_btn);
		lp = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
		lp.addRule(CENTER_IN_PARENT);
		container.addView(coverImage, lp);
		
		
		progressRing = new ProgressRing(context);
		progressRing.setStrokeWidth(Utils.getRealPixel2(4));
		progressRing.setRadius(Utils.getRealPixel2(30));
		progressRing.setFillColor(0x66000000);
		// Starts with a 30-of-100 arc. It stays until the player reports progress or a track
		// change resets the ring to 0.
		progressRing.setProgress(30);
		progressRing.setProgressColor(0xFFFEBF27);
		progressRing.setTrackColor(0xFFF9EBC6);
		progressRing.setShowFill(false);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.addView(progressRing, lp);
		
		pauseIcon = new ImageView(context);
		pauseIcon.setVisibility(View.INVISIBLE);
		pauseIcon.setImageResource(R.drawable.audio_control_play);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		container.addView(pauseIcon, lp);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		lp.rightMargin = Utils.getRealPixel2(25);
		
		RelativeLayout rightLayout = new RelativeLayout(context);
		addView(rightLayout, lp);
		// The ID is generated before the title's LEFT_OF rule reads it, so the title is placed
		// between the cover and the buttons.
		rightLayout.setId(Utils.generateViewId());
		
		listButton = new ImageButton(context);
		listButton.setId(Utils.generateViewId());
		listButton.setOnClickListener(this);
		listButton.setPadding(Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5));
		listButton.setButtonImage(R.drawable.audio_list_normal, R.drawable.audio_list_press);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		rightLayout.addView(listButton, lp);
		
		closeButton = new ImageButton(context);
		closeButton.setId(Utils.generateViewId());
		closeButton.setOnClickListener(this);
		closeButton.setPadding(Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5));
		closeButton.setButtonImage(R.drawable.audio_control_close_normal, R.drawable.audio_control_close_press);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(RIGHT_OF, listButton.getId());
		lp.leftMargin = Utils.getRealPixel2(25);
		rightLayout.addView(closeButton, lp);

		titleText = new MarqueeTextView(context);
		titleText.setId(Utils.generateViewId());
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		titleText.setTextColor(0xFF333333);
		titleText.setOnClickListener(this);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(RIGHT_OF, container.getId());
		lp.addRule(LEFT_OF, rightLayout.getId());
		lp.rightMargin = Utils.getRealPixel2(48);
		lp.leftMargin = Utils.getRealPixel2(26);
		addView(titleText, lp);
		
		imageLoader = new DnImg();
		
		// Runs last because it writes titleText and uses imageLoader, both assigned above. It
		// shows the player's current track, if there is one, as soon as the bar is built.
		refreshInfo();
		
	}
	
	/**
	 * Builds the label from the title, adding " - " and the nickname only when the resource has a
	 * user, then starts an asynchronous 60-unit cover download. Nothing changes when the player
	 * has no current resource.
	 */
	private void refreshInfo(){
		completed = false;
		ResourceInfo resourceInfo = AudioListPlayer.getInstance().getCurrentResource();
		if(resourceInfo != null){
			String userName = resourceInfo.user == null ? "" : " - " + resourceInfo.user.nickname;
			titleText.setText(resourceInfo.title + userName);
			imageLoader.dnImg(resourceInfo.imageUrl, Utils.getRealPixel2(60), new DnImg.OnDnImgListener() {
				
				@Override
				public void onProgress(String url, int total, int current) {}
				
				@Override
				public void onFinish(String url, String imgPath, Bitmap bm) {
					ResourceInfo current = AudioListPlayer.getInstance().getCurrentResource();
					if(bm != null && current != null && url.equals(current.imageUrl)){
						coverImage.setImageBitmap(bm);
					}
				}
			});
		}
	}
	

	
	/**
	 * Sets max before progress so that onDraw clamps the new position against the new total.
	 */
	private void setProgress(long current, long total){
		progressRing.setMax(total);
		progressRing.setProgress(current);
	}
	
	private void showTrack(ResourceInfo resourceInfo){
		onResume(resourceInfo);
		paused = true;
		pauseIcon.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.GONE);
		progressRing.setShowFill(false);
		if(playListPage != null && AudioListPlayer.getInstance().getList().size() > 0){
			playListPage.setCurrentPosition(AudioListPlayer.getInstance().getList().indexOf(resourceInfo));
		}
	}
	
	/**
	 * With isPlaying false, the flag goes false and the pause icon, close button and dark fill are
	 * shown. Both the playlist page and the subclass then get onPause for the current resource.
	 * With true, only the icons are reset and no callback fires.
	 */
	private void updatePlayState(boolean isPlaying){
		paused = isPlaying;
		pauseIcon.setVisibility(paused ? View.INVISIBLE : View.VISIBLE);
		closeButton.setVisibility(paused ? View.GONE : View.VISIBLE);
		progressRing.setShowFill(!paused);
		if(playListPage != null && !paused){
			playListPage.onPause(AudioListPlayer.getInstance().getCurrentResource());
		}
		if(!paused){
			onPause(AudioListPlayer.getInstance().getCurrentResource());
		}
	}
	
	/**
	 * Pauses before clearing so playback stops, then calls onHide so the subclass can react.
	 */
	public void hide(){
		AudioListPlayer.getInstance().pause();
		AudioListPlayer.getInstance().clear();
		onHide();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with removeListener in onDetachedFromWindow. The listener is a field, so the same
		// instance is removed. While detached, the bar gets no player updates.
		AudioListPlayer.getInstance().addListener(playListener);
	}
	
	@Override
	public void onClick(View v) {
		// Flips the flag first, then drives the player from its new value. True resumes playback
		// and hides the pause overlay and close button; false pauses and shows them.
		if(v == container){
			paused = !paused;
			if(paused){

				pauseIcon.setVisibility(View.INVISIBLE);
				progressRing.setShowFill(false);
				AudioListPlayer.getInstance().play();
				onResume(AudioListPlayer.getInstance().getCurrentResource());
				closeButton.setVisibility(View.GONE);
			} else{
				pauseIcon.setVisibility(View.VISIBLE);
				progressRing.setShowFill(true);
				AudioListPlayer.getInstance().pause();
				onPause(AudioListPlayer.getInstance().getCurrentResource());
				closeButton.setVisibility(View.VISIBLE);
			}
		} else if(v == titleText){
			// Taps within 600 ms of the last accepted tap are ignored. The time is kept in a view
			// tag, and a missing tag counts as 0, so the first tap always passes.
			Object tag = titleText.getTag(R.id.click_time);
			long lastTime = tag != null ? (Long)tag : 0L;
			long curTime = System.currentTimeMillis();
			if(curTime - lastTime > 600){
				titleText.setTag(R.id.click_time, curTime);
				
				List<ResourceInfo> resourceList = AudioListPlayer.getInstance().getList();
				int curSel = AudioListPlayer.getInstance().getCurrentIndex();
				if(resourceList != null && resourceList.size() > 0){
					List<String> resources = null;
					// The first item alone decides what is passed. If its first resource file is
					// non-empty, the whole ResourceInfo list goes to the page; otherwise a list of
					// strings built from getResource() on each item.
					if(resourceList.get(0).resourceFiles != null &&
							resourceList.get(0).resourceFiles.size() > 0 && 
							!TextUtils.isEmpty(resourceList.get(0).resourceFiles.get(0))){
						IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
						// In both calls the index is clamped into the list: with three items, a
						// current index of -1 opens item 0 and 5 opens item 2. The last argument
						// is true while the player is not paused.
						page.callMethod("setResourceInfos", resourceList, curSel < 0 ? 0 : (curSel >= resourceList.size() ? resourceList.size() - 1 : curSel), !AudioListPlayer.getInstance().isPaused());
						Main.getInstance().popupPage(page, true);
					} else{
						resources = new ArrayList<String>();
						for (ResourceInfo info : resourceList) {
							resources.add(info.getResource());
						}
						IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
						page.callMethod("setResources", resources , curSel < 0 ? 0 : (curSel >= resourceList.size() ? resourceList.size() - 1 : curSel), !AudioListPlayer.getInstance().isPaused());
						Main.getInstance().popupPage(page, true);
					}
				}
			}
		} else if(v == closeButton){
			hide();
		} else if(v == listButton){
			// The selection and removal callbacks are wired before the list is filled, so the page
			// reports back to the player through them.
			playListPage = new AudioPlayListPage<ResourceInfo>(getContext());
			playListPage.setOnItemSelectedListener(new AudioPlayListPage.OnItemSelectedListener<ResourceInfo>() {
				@Override
				public void onSelected(ResourceInfo resourceInfo, int index) {
					AudioListPlayer.getInstance().setCurSel(index);
				}

				@Override
				public void onRemove(String id) {
					// Removes only the first item whose resourceId matches. After removing it from
					// the player, the page is given the player's new current index, and the bar
					// hides once the list is empty.
					if(id == null) return;
					List<ResourceInfo> resourceList = AudioListPlayer.getInstance().getList();
					int index = -1;
					for (int i = 0; i < resourceList.size(); i++) {
						ResourceInfo info = resourceList.get(i);
						if(id.equals(info.resourceId)){
							index = i;
							break;
						}
					}
					if(index != -1){
						AudioListPlayer.getInstance().remove(index);
						playListPage.remove(index, AudioListPlayer.getInstance().getCurrentIndex());
						if(AudioListPlayer.getInstance().getList().isEmpty()){
							hide();
						}
					}
				}
			});
			playListPage.setList(AudioListPlayer.getInstance().getList());
			playListPage.setCurrentPosition(AudioListPlayer.getInstance().getCurrentIndex());
			// Marks the page as paused up front when the player is already paused.
			if(AudioListPlayer.getInstance().isPaused())
				playListPage.onPause(AudioListPlayer.getInstance().getCurrentResource());
			Main.getInstance().popupPage(playListPage, false);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AudioListPlayer.getInstance().removeListener(playListener);
	}

	/**
	 * Hooks for subclasses. onPause and onResume follow cover taps and pause reports, onPlay
	 * follows each new track, and onHide follows hide().
	 */
	public abstract void onPause(ResourceInfo resourceInfo);
	public abstract void onResume(ResourceInfo resourceInfo);
	public abstract void onPlay(ResourceInfo resourceInfo);
	public abstract void onHide();
	/**
	 * Sets the flag to false so the next cover tap flips it to true and calls play(). The icons
	 * are left as they are.
	 */
	public void onComplete(){
		paused = false;
		completed = true;
		if(playListPage != null){
			playListPage.onComplete();
		}
	}
	/**
	 * Resets the controls to the playing look, shows the new title, and tells the subclass and any
	 * open playlist page the new position. The cover then loads asynchronously.
	 */
	public void playNew(final ResourceInfo resourceInfo, boolean player, int position){
		paused = true;
		String userName = resourceInfo.user == null ? "" : " - " + resourceInfo.user.nickname;
		titleText.setText(resourceInfo.title + userName);
		pauseIcon.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.GONE);
		progressRing.setShowFill(false);
		onPlay(resourceInfo);
		if(playListPage != null){
			playListPage.onChanged(resourceInfo, position);
			playListPage.setCurrentPosition(position);
		}
		imageLoader.dnImg(resourceInfo.imageUrl, Utils.getRealPixel2(60), new DnImg.OnDnImgListener() {
			
			@Override
			public void onProgress(String url, int total, int current) {}
			
			@Override
			public void onFinish(String url, String imgPath, Bitmap bm) {
				// The bitmap is applied only when the finished url matches the player's current
				// resource, so a late download for an earlier track does not replace the cover.
				ResourceInfo current = AudioListPlayer.getInstance().getCurrentResource();
				if(bm != null && current != null && url.equals(current.imageUrl)){
					coverImage.setImageBitmap(bm);
				}
			}
		});
	}
	
	/**
	 * 
	 * @param pause -- 是否暂停
	 */
	public void setPauseState(boolean pause){
		// Inverts the argument because updatePlayState takes a playing flag: setPauseState(true)
		// becomes updatePlayState(false).
		updatePlayState(!pause);
	}
	
	/**
	 * Each callback goes straight to the bar's own methods. Track changes and completion first
	 * reset the ring to 0 of 100.
	 */
	private AudioListPlayer.OnPlayListListener playListener = new AudioListPlayer.OnPlayListListener() {
		@Override
		public void onPlayProgress(long current, long total) {
			setProgress(current, total);
		}
		@Override
		public void onPause(ResourceInfo resourceInfo) {
			setPauseState(true);
		}
		@Override
		public void onListChanged() {
			refreshInfo();
		}
		@Override
		public void onComplete() {
			setProgress(0, 100);
			AudioControl.this.onComplete();
		}
		@Override
		public void onClear() {
		}
		@Override
		public void onChanged(ResourceInfo resourceInfo, int curSel) {
			setProgress(0, 100);
			playNew(resourceInfo, true, curSel);
		}
	};
	
	/**
	 * Draws a circular track, a clockwise progress arc starting at 12 o'clock, and an optional
	 * dark disc inside.
	 */
	private static class ProgressRing extends View{
		private static final int DEFAULT_SIZE = 65;
		private Paint progressPaint;
		private Paint fillPaint;
		private Paint trackPaint;
		private float radius;
		private float strokeWidth;
		private int fillColor;
		private int trackColor;
		private int progressColor;
		private long max = 100;
		private long progress;
		private float arcRadius;
		private int centerX, centerY; 
		private RectF arcBounds;
		private boolean showFill;
		public ProgressRing(Context context) {
			super(context);
		}
		
		/**
		 * Paints and arcRadius are built only on the first draw, so colors, radius and stroke
		 * width must be set before the view is first drawn. Later setter calls do not reach the
		 * paints.
		 */
		protected void initPaints(){
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);
			
			progressPaint = new Paint();
			progressPaint.setAntiAlias(true);
			progressPaint.setColor(progressColor);
			progressPaint.setStyle(Paint.Style.STROKE);
			progressPaint.setStrokeWidth(strokeWidth);
			
			trackPaint = new Paint();
			trackPaint.setAntiAlias(true);
			trackPaint.setColor(trackColor);
			trackPaint.setStyle(Paint.Style.STROKE);
			trackPaint.setStrokeWidth(strokeWidth);
			
			// The stroke is centred on radius + strokeWidth/2 so its inner edge lies on radius.
			// With radius 30 and stroke 4 before scaling, the ring spans 30 to 34, which reaches
			// the edge of the 68-unit container around the 60-unit cover.
			arcRadius = radius + strokeWidth/2;
		}
		
		public void setTrackColor(int color){
			this.trackColor = color;
		}
		public void setFillColor(int color) {
			this.fillColor = color;
		}
		public void setRadius(float radius){
			this.radius = radius;
		}
		public void setStrokeWidth(float width){
			this.strokeWidth = width;
		}
		public void setProgressColor(int color){
			this.progressColor = color;
		}
		
		public void setMax(long max){
			this.max = max;
			invalidate();
		}
		
		public void setProgress(long progress){
			this.progress = progress;
			invalidate();
		}
		
		public void setShowFill(boolean fill){
			this.showFill = fill;
			invalidate();
		}
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Negative progress draws nothing. Progress above max is clamped, so 150 of 100 draws
			// a full circle.
			if(progress < 0)
				return;
			if(progress > max) progress = max;
			// The centre and arc bounds are worked out once, from the view's size at the first
			// draw.
			if(arcBounds == null){
				initPaints();
				arcBounds = new RectF();
				centerX = getWidth()/2;
				centerY = getHeight()/2;
				arcBounds.left = centerX - arcRadius;
				arcBounds.top = centerY - arcRadius;
				arcBounds.right = arcRadius*2 + (centerX - arcRadius);
				arcBounds.bottom = arcRadius*2 + (centerY - arcRadius);
			}
			if(showFill){
				canvas.drawCircle(centerX, centerY, radius, fillPaint);
			}
			canvas.drawCircle(centerX, centerY, radius+strokeWidth/2, trackPaint);
			// The sweep is 360 times progress over max, so 30 of 100 gives 108 degrees clockwise
			// from the top.
			canvas.drawArc(arcBounds, -90, 360*((float)progress/max), false, progressPaint);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = 0, height = 0;

		    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		    if (widthMode == MeasureSpec.EXACTLY)
		    {
		        // Parent has told us how big to be. So be it.
		        width = widthSize;
		    } else if (widthMode == MeasureSpec.AT_MOST)
		    {
		    	// With AT_MOST, the view takes its suggested minimum, or 65 pixels when that is 0.
		    	// With UNSPECIFIED, the size stays 0.
		    	width = getSuggestedMinimumWidth();
		    	width = width == 0 ? DEFAULT_SIZE : width;
		    }
		    if (heightMode == MeasureSpec.EXACTLY)
		    {
		        // Parent has told us how big to be. So be it.
		        height = heightSize;
		    } else if (heightMode == MeasureSpec.AT_MOST)
		    {
		        height = getSuggestedMinimumHeight();
		        height = height  == 0 ? DEFAULT_SIZE : height;
		    }
		    
		    setMeasuredDimension(width, height);
		}

		
	}
	
	private static class MarqueeTextView extends TextView{

		public MarqueeTextView(Context context) {
			super(context);
			setupMarquee();
		}
		/**
		 * 设置跑马灯效果
		 */
		private void setupMarquee() {
			// A marquee needs a single line and focus. A repeat limit of -1 keeps it scrolling
			// without end.
			this.setSingleLine();
			this.setClickable(true);
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			this.setMarqueeRepeatLimit(-1);
		}
		@Override
		public boolean isFocused() {
			// 始终视为已获得焦点，使跑马灯持续滚动
			return true;
		}
	}
	
}
