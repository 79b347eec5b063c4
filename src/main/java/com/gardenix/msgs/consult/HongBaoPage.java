/*
 * Shows one paid consultation, fetched by id, either as an invitation to answer it or as a
 * read-only detail with any reply, and plays its speex voice clips. setConsultId stores the id and
 * starts the request. The response listener then hides the status tips and hands the data to
 * showDetail, which picks one of two nested views, or shows a bare top bar with an error or empty
 * message. Both views give their audio items this page as play listener, so the page owns the
 * single SpeexPlayer, the playing flag and the current item. A background loop feeds playback
 * position back to the UI thread until playing turns false, and onClose tears down player,
 * executor and request listener.
 */
package com.gardenix.msgs.consult;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.richtextview.RichTextView;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.StatusTips.OnRetryListener;
import com.gardenix.framework.BasePage;
import com.gardenix.msgs.consult.AudioItem.AudioPlayListener;
import com.gardenix.msgs.consult.CreateOrReplyPage.OnCloseListener;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ConsultDetailData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the AudioPlayListener for every AudioItem built by its child views, so clips across the
 * whole page share one player and one playing flag.
 */
public class HongBaoPage extends BasePage implements AudioPlayListener {

	/**
	 * Set by setConsultId and read again by the retry handler, so a retry requests the same
	 * consultation.
	 */
	private String consultId;
	private StatusTips statusTips;
	private SpeexPlayer player;
	/**
	 * Written on the UI thread and read by the polling loop on the executor thread, hence
	 * volatile; turning it false is what ends that loop.
	 */
	private volatile boolean playing;
	/**
	 * The item whose clip was last started; it receives position updates and the completion
	 * callback, and stays set after a pause or completion.
	 */
	private AudioItem currentAudio;
	/**
	 * A single worker, so position loops started by successive plays run one after another and
	 * never in parallel.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Only one of openView and detailView is created by a showDetail call.
	 */
	private HongBaoOpenView openView;
	private HongBaoDetailView detailView;

	public HongBaoPage(Context context) {
		super(context);

		// Centered over the page; it shows the loading, empty and failure states, and the failure
		// state offers a retry.
		statusTips = new StatusTips(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(statusTips, params);

		player = new SpeexPlayer();
		// Retry repeats the same request with the same listener, so a later success follows the
		// normal path through handleResponse.
		statusTips.setOnRetryListener(new OnRetryListener() {

			@Override
			public void onRetry() {
				statusTips.showLoading();
				RequestUtils.getConsultInfo(consultId, responseListener);
			}
		});

		// When a clip ends, clearing playing stops the position loop; the item's onComplete is
		// then run on the UI thread 30 ms later.
		player.setPlayCompleteCallback(new Runnable() {

			@Override
			public void run() {
				playing = false;
				postDelayed(new Runnable() {

					@Override
					public void run() {
						currentAudio.onComplete();
					}
				}, 30);
			}
		});
	}

	/**
	 * Chooses the screen for the fetched data. With no sender, only a top bar and the server's
	 * message are shown. Otherwise the detail view is used when the sender id is empty, belongs to
	 * the logged-in user, or the status is anything but "1"; only another user's consultation with
	 * status "1" gets the open view. Example: status "1" from another uid opens the answer screen,
	 * while the same data with status "8" shows the detail.
	 */
	private void showDetail(ConsultDetailData data) {
		if (data.send_user == null) {
			addTopBar();
			statusTips.showNoContent(data.message);
			return;
		}

		// The login uid is the receiver of equals, so it has to be non-null here; an empty sender
		// id short-circuits before it is read.
		if (TextUtils.isEmpty(data.send_user.user_id) || Configure.getLoginUid().equals(data.send_user.user_id) || !"1".equals(data.status)) {
			detailView = new HongBaoDetailView(getContext());
			detailView.setAudioPlayListener(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			addView(detailView, params);
			detailView.bind(data);
			// Only the detail branch sets the page background; the open view paints its own white
			// background in initViews.
			setBackgroundColor(Color.WHITE);
		} else {
			openView = new HongBaoOpenView(getContext());
			openView.setAudioPlayListener(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			addView(openView, params);
			openView.bind(data);
		}
	}

	/**
	 * Builds a minimal bar with a back button and title, used only when no content view will be
	 * shown, so the user still has a way back. Its height is the topbar_height integer resource
	 * scaled by Utils.getRealPixel2.
	 */
	private void addTopBar() {
		RelativeLayout topbar = new RelativeLayout(getContext());
		topbar.setId(Utils.generateViewId());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(topbar, params);

		ImageButton BackBtn = new ImageButton(getContext());
		// The back action casts the page's context to Activity, so the page must be hosted
		// directly by an Activity context.
		BackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) HongBaoPage.this.getContext()).onBackPressed();
			}
		});
		BackBtn.setButtonImage(R.drawable.hongbao_back_normal, R.drawable.hongbao_back_press);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		topbar.addView(BackBtn, params);

		TextView Title = new TextView(getContext());
		Title.setTextColor(0xffc67f0f);
		Title.setText("红包讨教");
		Title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		topbar.addView(Title, params);
	}

	/**
	 * Only network results change the screen, through handleResponse; the cache callback and
	 * request state changes leave the views as they are.
	 */
	private OnResponseListener<ConsultDetailData> responseListener = new OnResponseListener<ConsultDetailData>() {

		@Override
		public void onCacheCallback(ConsultDetailData result) {
			handleData(result);
		}

		@Override
		public void onResponse(ConsultDetailData result, String errorStr, int statusCode) {
			handleResponse(result, errorStr, statusCode);
		}

		public void handleData(ConsultDetailData data) {

		}

		// A null result, whatever the error text or status code, shows the fallback top bar and
		// the failure tips with retry; a non-null result hides the tips and builds the content.
		public void handleResponse(ConsultDetailData data, String error, int statusCode) {
			if (data != null) {
				statusTips.hide();
				showDetail(data);
			} else {
				addTopBar();
				statusTips.showAccessFail();
			}
		}

		@Override
		public void onRequestStateChange(RequestState requestState) {

		}
	};

	/**
	 * The loading indicator is posted to appear after 20 ms, while the request goes out at once
	 * with consultId as it stands, which is normally set by setConsultId just before it calls
	 * this.
	 */
	public void loadData() {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				statusTips.showLoading();
			}
		}, 20);
		RequestUtils.getConsultInfo(consultId, responseListener);
	}

	/**
	 * Created during construction, so it posts to the thread that built the page; the loop uses it
	 * to hand position updates to that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Polls the player about every 33 ms, roughly 30 times a second, while playing is true,
	 * posting each position to currentAudio on the handler's thread. The flag is read only between
	 * sleeps, so the loop ends within one interval after playing turns false; an interrupt is
	 * printed and the loop continues.
	 */
	public void loopCurrent() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				while (playing) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							currentAudio.setCurrent(player.getCurrentPosition());
						}
					});
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Clears playing so the loop exits, stops the executor from taking new tasks, stops the audio,
	 * and then detaches the response listener from RequestUtils.
	 */
	@Override
	public void onClose() {
		super.onClose();
		playing = false;
		executor.shutdown();
		player.stop();
		RequestUtils.removeOnResponseListener(responseListener);
	}

	/**
	 * Pausing the page pauses the current clip, if one was ever started, through the same path as
	 * a user pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (currentAudio != null)
			onPause(currentAudio);
	}

	/**
	 * Starting a different item first records the old item's position, stops the player and resets
	 * that item to its play icon and stopped state; replaying the same item skips this. The new
	 * item then becomes current and shows the stop icon, the player loads its file path and
	 * starts, and a new position loop is queued.
	 */
	@Override
	public void onPlay(AudioItem audioItem, String audioPath, int duration) {
		if (currentAudio != null && currentAudio != audioItem) {
			// Cleared before the old item's setState, so that item is told false.
			playing = false;
			currentAudio.setCurrent(player.getCurrentPosition());
			player.stop();
			currentAudio.setResource(R.drawable.play_icon);
			currentAudio.setState(playing);
		}
		playing = true;
		currentAudio = audioItem;
		currentAudio.setState(playing);
		currentAudio.setResource(R.drawable.stop_icon);
		player.setSpxFile(audioPath);
		player.play();
		loopCurrent();
	}

	/**
	 * Pauses the shared player whichever item is passed, and updates only that item's icon and
	 * state.
	 */
	@Override
	public void onPause(AudioItem audioItem) {
		playing = false;
		player.pause();
		audioItem.setResource(R.drawable.play_icon);
		audioItem.setState(playing);
	}

	/**
	 * Entry point after construction: the id is stored and loading starts immediately, so each
	 * call issues a fresh request.
	 */
	public void setConsultId(String consultId) {
		this.consultId = consultId;
		loadData();
	}

	/**
	 * Screen for a consultation the current user may answer: banner, sender avatar and name,
	 * price, the question as text or audio plus optional rich content, and a bottom overlay with
	 * the open button and a status hint. The top bar and the bottom overlay are children of this
	 * layout rather than of the scroll content, so they stay fixed while the body scrolls under
	 * them.
	 */
	private static class HongBaoOpenView extends RelativeLayout implements OnClickListener {
		private ImageButton backButton;
		private ImageButton aboutButton;
		private RelativeLayout topBar;
		private RelativeLayout scrollContent;
		private View mask;
		private RoundedImageView avatar;
		private TextView userName;
		private LinearLayout priceRow;
		private TextView titleText;
		private TextView priceText;
		private TextView statusHint;
		private Button openButton;
		private RichTextView content;
		private View banner;

		/**
		 * True for status "7"; together with senderUid it decides whether the open button does
		 * anything.
		 */
		private boolean expired;
		private String senderUid;
		private String consultId;
		/**
		 * Passed to every AudioItem this view creates; when it is the HongBaoPage it is also the
		 * handle used to close that page.
		 */
		private AudioPlayListener audioListener;
		/**
		 * Null unless the data carries a media URL; bind uses that to choose what the content
		 * divider sits below.
		 */
		private AudioItem audio;

		public HongBaoOpenView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			setBackgroundColor(Color.WHITE);
			ScrollView scrollView = new ScrollView(context);
			scrollView.setVerticalScrollBarEnabled(false);
			addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			scrollContent = new RelativeLayout(context);
			// Bottom padding of 214 scaled px lets the end of the body scroll up clear of the
			// fixed mask, button and hint.
			scrollContent.setPadding(0, 0, 0, Utils.getRealPixel2(214));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scrollView.addView(scrollContent, params);

			RelativeLayout topGroup = new RelativeLayout(context);
			topGroup.setId(Utils.generateViewId());
			// 410 high: the 350-high banner at the top and the avatar circle anchored to the
			// bottom, so the circle overlaps the banner's lower edge.
			LayoutParams tparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(410));
			scrollContent.addView(topGroup, tparams);

			topBar = new RelativeLayout(context);
			topBar.setId(Utils.generateViewId());
			LayoutParams aparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
			aparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Added to this layout, not to scrollContent, so the bar stays pinned while the banner
			// scrolls beneath it.
			addView(topBar, aparams);

			ImageButton BackBtn = new ImageButton(getContext());
			backButton = BackBtn;
			BackBtn.setOnClickListener(this);
			BackBtn.setButtonImage(R.drawable.hongbao_back_normal, R.drawable.hongbao_back_press);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			aparams.addRule(RelativeLayout.CENTER_VERTICAL);
			topBar.addView(BackBtn, aparams);

			ImageButton AboutBtn = new ImageButton(context);
			aboutButton = AboutBtn;
			AboutBtn.setOnClickListener(this);
			AboutBtn.setButtonImage(R.drawable.hongbao_about_normal, R.drawable.hongbao_about_press);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			aparams.addRule(RelativeLayout.CENTER_VERTICAL);
			topBar.addView(aboutButton, aparams);

			TextView Title = new TextView(context);
			Title.setTextColor(Color.WHITE);
			Title.setText("红包讨教");
			Title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			topBar.addView(Title, aparams);

			View bannerImage = new View(context);
			banner = bannerImage;
			bannerImage.setVisibility(View.VISIBLE);
			bannerImage.setBackgroundResource(R.drawable.hongbao_tie);
			aparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(350));
			aparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topGroup.addView(bannerImage, aparams);

			View bottomCircle = new View(context);

			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(Color.WHITE);
			// Radius 65 is half of the 130 square, which turns the white background into a full
			// circle framing the avatar.
			drawable.setCornerRadius(Utils.getRealPixel2(65));
			bottomCircle.setBackground(drawable);
			aparams = new LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(130));
			aparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			aparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			topGroup.addView(bottomCircle, aparams);

			RoundedImageView icon = new RoundedImageView(context);
			icon.setOval(true);
			avatar = icon;
			// A 119 square lifted 5 from the bottom inside the 130 circle: in the top group the
			// circle spans 280 to 410 and the avatar 286 to 405, leaving a white ring 5 to 6
			// scaled px wide.
			aparams = new LayoutParams(Utils.getRealPixel2(119), Utils.getRealPixel2(119));
			aparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			aparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			aparams.bottomMargin = Utils.getRealPixel2(5);
			topGroup.addView(icon, aparams);

			TextView name = new TextView(context);
			userName = name;
			name.setTextColor(0xfffead20);
			name.setId(Utils.generateViewId());
			name.setIncludeFontPadding(false);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rparams.addRule(RelativeLayout.BELOW, topGroup.getId());
			rparams.topMargin = Utils.getRealPixel2(21);
			scrollContent.addView(name, rparams);

			LinearLayout priceGroup = new LinearLayout(context);
			priceRow = priceGroup;
			priceGroup.setId(Utils.generateViewId());
			rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparams.topMargin = Utils.getRealPixel2(32);
			rparams.addRule(RelativeLayout.BELOW, name.getId());
			rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			scrollContent.addView(priceGroup, rparams);

			TextView rmb = new TextView(context);
			rmb.setText("￥");
			rmb.setIncludeFontPadding(false);
			rmb.getPaint().setFakeBoldText(true);
			rmb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			rmb.setTextColor(0xfff54d28);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.gravity = Gravity.BOTTOM;
			lparams.bottomMargin = Utils.getRealPixel2(3);
			priceGroup.addView(rmb, lparams);

			TextView price = new TextView(context);
			priceText = price;
			price.setIncludeFontPadding(false);
			price.getPaint().setFakeBoldText(true);
			price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
			price.setTextColor(0xfff54d28);
			lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.gravity = Gravity.CENTER;
			lparams.leftMargin = Utils.getRealPixel2(4);
			priceGroup.addView(price, lparams);

			TextView title = new TextView(context);
			titleText = title;
			title.setId(Utils.generateViewId());
			title.setTextColor(0xff333333);
			title.setIncludeFontPadding(false);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparams.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(42), Utils.getRealPixel2(30), 0);
			rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rparams.addRule(RelativeLayout.BELOW, priceGroup.getId());
			scrollContent.addView(title, rparams);

			View maskView = new View(context);
			mask = maskView;
			maskView.setId(Utils.generateViewId());
			maskView.setBackgroundResource(R.drawable.hongbao_mask);
			// A 270-high mask across the bottom, added before the hint and button so they draw on
			// top of it.
			rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(270));
			rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(maskView, rparams);

			// The two gradients differ only in alpha, 0xff versus 0xcc, about 80 percent; radius
			// 45 is half of the button's 90 height, which rounds the ends fully.
			GradientDrawable pressed = new GradientDrawable();
			pressed.setDither(true);
			pressed.setOrientation(Orientation.LEFT_RIGHT);
			pressed.setColors(new int[] { 0xffff9920, 0xfffa4f45 });
			pressed.setCornerRadius(Utils.getRealPixel2(45));

			GradientDrawable normal = new GradientDrawable();
			normal.setDither(true);
			normal.setOrientation(Orientation.LEFT_RIGHT);
			normal.setColors(new int[] { 0xccff9920, 0xccfa4f45 });
			normal.setCornerRadius(Utils.getRealPixel2(45));

			// Anchored 22 above the bottom; the open button is then placed above this hint with
			// another 22 gap.
			TextView hint = new TextView(context);
			statusHint = hint;
			hint.setId(Utils.generateViewId());
			hint.setTextColor(0xffaaaaaa);
			hint.setGravity(Gravity.CENTER_HORIZONTAL);
			hint.setIncludeFontPadding(false);
			hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rparams.bottomMargin = Utils.getRealPixel2(22);
			addView(hint, rparams);

			Button button = new Button(context);
			openButton = button;
			button.setIncludeFontPadding(false);
			button.setId(Utils.generateViewId());
			button.setGravity(Gravity.CENTER_HORIZONTAL);
			button.setOnClickListener(this);
			button.setTextColor(Color.WHITE);
			button.setText("拆红包");
			// Gravity is horizontal only, so the 28 top padding sets where the label sits in the
			// 90-high button.
			button.setPadding(0, Utils.getRealPixel2(28), 0, 0);
			button.setBackground(Utils.newSelector(pressed, normal));
			rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
			rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rparams.addRule(RelativeLayout.ABOVE, hint.getId());
			rparams.setMargins(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), Utils.getRealPixel2(22));

			addView(button, rparams);
		}

		public void setAudioPlayListener(AudioPlayListener l) {
			audioListener = l;
		}

		/**
		 * Fills the views from the data; send_user must be non-null, which showDetail checks
		 * before creating this view. Status "7" counts as expired, so the hint shows the server's
		 * status text and the open button is removed; any other status shows a fixed hint about
		 * answering within 48 hours.
		 */
		public void bind(ConsultDetailData data) {
			titleText.setText(data.title);
			priceText.setText(data.price);
			consultId = data.consult_id;
			senderUid = data.send_user.user_id;
			userName.setText(data.send_user.user_name);
			expired = "7".equals(data.status);
			statusHint.setText(expired ? data.status_str : "提交回答即可领红包, 48小时未回复则红包将过期退款");
			if (expired)
				openButton.setVisibility(View.GONE);

			// With a media URL the text title is hidden and an AudioItem takes its place under the
			// price row, wired to the page's play listener.
			if (!TextUtils.isEmpty(data.media_url)) {
				titleText.setVisibility(View.GONE);
				audio = new AudioItem(getContext());
				audio.setId(Utils.generateViewId());
				audio.setAudioUrl(data.media_url);
				audio.setDuration(data.media_duration);
				audio.setAudioPlayListener(audioListener);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(50), Utils.getRealPixel2(30), 0);
				params.addRule(RelativeLayout.BELOW, priceRow.getId());
				scrollContent.addView(audio, params);
			}

			// Rich content gets a 1 px divider below the audio item when there is one, otherwise
			// below the title, which is visible in that case.
			if (!TextUtils.isEmpty(data.content)) {
				View deliver = new View(getContext());
				deliver.setId(Utils.generateViewId());
				deliver.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
				params.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(40), Utils.getRealPixel2(30), 0);
				params.addRule(RelativeLayout.BELOW, audio == null ? titleText.getId() : audio.getId());
				scrollContent.addView(deliver, params);

				content = new RichTextView(getContext());
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(30), Utils.getRealPixel2(30), 0);
				params.addRule(RelativeLayout.BELOW, deliver.getId());
				scrollContent.addView(content, params);
				content.setUBBString(data.content);
				// Returning true consumes long presses on the rich text, so no other long-press
				// handling runs for it.
				content.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
			}

			// The avatar is fetched at 100 scaled px; a null bitmap leaves the avatar empty.
			new DnImg().dnImg(data.send_user.user_icon, Utils.getRealPixel2(100), new OnDnImgListener() {

				@Override
				public void onProgress(String ImgUrl, int curLen, int totalLen) {
				}

				@Override
				public void onFinish(String ImgUrl, String localPath, Bitmap bitmap) {
					if (bitmap != null) {
						avatar.setImageBitmap(bitmap);
					}
				}
			});

			// After 30 ms the banner's drawing cache is cropped to its top 98 scaled px at full
			// width and set as the top bar's background, so the fixed bar matches the top of the
			// banner artwork. Any exception, such as a null cache when the banner has not been
			// drawn yet, is swallowed and the bar keeps no background.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						banner.setDrawingCacheEnabled(true);
						Bitmap bitmap = banner.getDrawingCache();
						BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Utils.getRealPixel2(98)));
						topBar.setBackground(drawable);
					} catch (Exception e) {
					}
				}
			}, 30);
		}

		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == openButton) {
				// Only a user other than the sender, on a consultation that is not expired, gets
				// the reply page; for anyone else the tap does nothing.
				if (!Configure.getLoginUid().equals(senderUid) && !expired) {
					// The reply page is set up as page type 2 for this consultation, targeting the
					// sender, with a submit label on its OK button.
					CreateOrReplyPage replyPage = new CreateOrReplyPage(getContext());
					replyPage.setTargetId(senderUid);
					replyPage.setConsultId(consultId);
					replyPage.setOkBtnText("提交");
					replyPage.setPageType(2);
					// When the reply page closes, the hosting HongBaoPage is closed too without
					// animation, reached through audioListener since this view keeps no other
					// reference to it.
					replyPage.setOnCloseListener(new OnCloseListener() {

						@Override
						public void close() {
							if (audioListener != null && audioListener instanceof HongBaoPage)
								Main.getInstance().closePopupPageNoAnim((HongBaoPage) audioListener);
						}
					});
					Main.getInstance().popupPage(replyPage, true);
				}
			} else if (v == aboutButton) {
				Main.getInstance().openLink("http://topic.example/?topic_id=2389&hide_top_bar=1");
			}
		}
	}

	/**
	 * Read-only screen: banner, avatar, name, price, the question in a collapsible block, then
	 * either the reply for status "8" or a no-answer picture with a status hint. Unlike the open
	 * view it has no bottom overlay, so the scroll content needs only 50 of bottom padding.
	 */
	private static class HongBaoDetailView extends RelativeLayout implements OnClickListener {

		private RelativeLayout scrollContent;
		private RoundedImageView avatar;
		private TextView userName;
		private TextView priceText;
		private TextView titleText;
		private ExpandableContentView contentBlock;
		private TextView replyTitle;
		private RichTextView replyContent;
		private View divider;
		private View banner;
		private ImageButton backButton;
		private ImageButton aboutButton;
		private RelativeLayout topBar;
		/**
		 * Created only when the reply has a media URL; the reply's content divider anchors below
		 * it if so, otherwise below replyTitle.
		 */
		private AudioItem replyAudio;
		private AudioPlayListener audioListener;

		public HongBaoDetailView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			ScrollView mainScrollView = new ScrollView(context);
			mainScrollView.setVerticalScrollBarEnabled(false);
			addView(mainScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			scrollContent = new RelativeLayout(context);
			scrollContent.setPadding(0, 0, 0, Utils.getRealPixel2(50));
			mainScrollView.addView(scrollContent, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			topBar = new RelativeLayout(context);
			topBar.setId(Utils.generateViewId());
			LayoutParams aparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
			aparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(topBar, aparams);

			backButton = new ImageButton(getContext());
			backButton.setOnClickListener(this);
			backButton.setButtonImage(R.drawable.hongbao_back_normal, R.drawable.hongbao_back_press);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			aparams.addRule(RelativeLayout.CENTER_VERTICAL);
			topBar.addView(backButton, aparams);

			aboutButton = new ImageButton(context);
			aboutButton.setOnClickListener(this);
			aboutButton.setButtonImage(R.drawable.hongbao_about_normal, R.drawable.hongbao_about_press);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			aparams.addRule(RelativeLayout.CENTER_VERTICAL);
			topBar.addView(aboutButton, aparams);

			titleText = new TextView(context);
			titleText.setText("红包讨教");
			titleText.setTextColor(0xffffffff);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			topBar.addView(titleText, aparams);

			RelativeLayout topGroup = new RelativeLayout(context);
			topGroup.setId(Utils.generateViewId());
			LayoutParams tparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(410));
			scrollContent.addView(topGroup, tparams);

			banner = new View(context);
			banner.setVisibility(View.VISIBLE);
			banner.setBackgroundResource(R.drawable.hongbao_tie);
			tparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(350));
			tparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topGroup.addView(banner, tparams);

			View bottomCircle = new View(context);

			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(Color.WHITE);
			drawable.setCornerRadius(Utils.getRealPixel2(65));
			bottomCircle.setBackground(drawable);
			tparams = new LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(130));
			tparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			topGroup.addView(bottomCircle, tparams);

			avatar = new RoundedImageView(context);
			avatar.setOval(true);
			avatar.setVisibility(View.VISIBLE);
			tparams = new LayoutParams(Utils.getRealPixel2(120), Utils.getRealPixel2(120));
			tparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			tparams.bottomMargin = Utils.getRealPixel2(5);
			topGroup.addView(avatar, tparams);

			userName = new TextView(context);
			userName.setTextColor(0xfffead20);
			userName.setId(Utils.generateViewId());
			userName.setIncludeFontPadding(false);
			userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			aparams.addRule(RelativeLayout.BELOW, topGroup.getId());
			aparams.topMargin = Utils.getRealPixel2(21);
			scrollContent.addView(userName, aparams);

			LinearLayout priceGroup = new LinearLayout(context);
			priceGroup.setId(Utils.generateViewId());
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.topMargin = Utils.getRealPixel2(32);
			aparams.addRule(RelativeLayout.BELOW, userName.getId());
			aparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			scrollContent.addView(priceGroup, aparams);

			TextView rmb = new TextView(context);
			rmb.setText("￥");
			rmb.setIncludeFontPadding(false);
			rmb.getPaint().setFakeBoldText(true);
			rmb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			rmb.setTextColor(0xfff54d28);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.gravity = Gravity.BOTTOM;
			lparams.bottomMargin = Utils.getRealPixel2(3);
			priceGroup.addView(rmb, lparams);

			priceText = new TextView(context);
			priceText.setIncludeFontPadding(false);
			priceText.getPaint().setFakeBoldText(true);
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
			priceText.setTextColor(0xfff54d28);
			lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.gravity = Gravity.CENTER;
			lparams.leftMargin = Utils.getRealPixel2(4);
			priceGroup.addView(priceText, lparams);

			// Full width less 30 on each side, directly below the price row; it holds the question
			// title or audio and any question content.
			contentBlock = new ExpandableContentView(context);
			contentBlock.setId(Utils.generateViewId());
			aparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			aparams.setMargins(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
			aparams.addRule(RelativeLayout.BELOW, priceGroup.getId());
			scrollContent.addView(contentBlock, aparams);

			// A grey 20-high band separating question from reply; the reply pieces or the
			// no-answer image anchor below it.
			divider = new View(context);
			divider.setId(Utils.generateViewId());
			divider.setBackgroundColor(0xfff7f9f9);
			aparams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
			aparams.addRule(RelativeLayout.BELOW, contentBlock.getId());
			aparams.topMargin = Utils.getRealPixel2(34);
			scrollContent.addView(divider, aparams);

			// Placeholder for the reply title, removed in bind when there is no answered reply or
			// its title is empty.
			replyTitle = new TextView(context);
			replyTitle.setId(Utils.generateViewId());
			replyTitle.setTextColor(0xff333333);
			replyTitle.setIncludeFontPadding(false);
			replyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			aparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			aparams.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(42), Utils.getRealPixel2(30), 0);
			aparams.addRule(RelativeLayout.BELOW, divider.getId());
			aparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			scrollContent.addView(replyTitle, aparams);
		}

		public void setAudioPlayListener(AudioPlayListener l) {
			audioListener = l;
		}

		/**
		 * send_user must be non-null, as checked in showDetail. Statuses other than "8" replace
		 * the reply area with an image and a hint: "1" gets a waiting message, any other status a
		 * message that the consultation has expired. Status "8" needs data.reply to be non-null
		 * and fills title, audio and content from it, each only when non-empty.
		 */
		public void bind(ConsultDetailData data) {
			priceText.setText(data.price);
			userName.setText(data.send_user.user_name);
			contentBlock.setContent(data.title, data.media_url, data.content, audioListener, data.media_duration);

			if (!"8".equals(data.status)) {
				scrollContent.removeView(replyTitle);
				ImageView noAnswer = new ImageView(getContext());
				noAnswer.setId(Utils.generateViewId());
				noAnswer.setImageResource(R.drawable.framework_no_answer);
				LayoutParams params = new LayoutParams(Utils.getRealPixel2(240), Utils.getRealPixel2(240));
				params.topMargin = Utils.getRealPixel2(50);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.BELOW, divider.getId());
				scrollContent.addView(noAnswer, params);

				TextView hintText = new TextView(getContext());
				hintText.setGravity(Gravity.CENTER);
				hintText.setTextColor(0xffbbbbbb);
				hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				hintText.setText("1".equals(data.status) ? "等待老师回答\n超过48小时未回复红包将过期退款" : "超过48小时无回复，讨教已过期");
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = Utils.getRealPixel2(20);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.BELOW, noAnswer.getId());
				scrollContent.addView(hintText, params);
			} else if ("8".equals(data.status)) {

				if (!TextUtils.isEmpty(data.reply.title)) {
					replyTitle.setText(data.reply.title);
				} else {
					scrollContent.removeView(replyTitle);
				}

				if (!TextUtils.isEmpty(data.reply.media_url)) {
					replyAudio = new AudioItem(getContext());
					replyAudio.setId(Utils.generateViewId());
					replyAudio.setAudioUrl(data.reply.media_url);
					replyAudio.setDuration(data.reply.media_duration);
					replyAudio.setAudioPlayListener(audioListener);

					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(50), Utils.getRealPixel2(30), 0);
					params.addRule(RelativeLayout.BELOW, divider.getId());
					scrollContent.addView(replyAudio, params);
				}

				if (!TextUtils.isEmpty(data.reply.content)) {
					View deliver = new View(getContext());
					deliver.setId(Utils.generateViewId());
					deliver.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
					params.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(40), Utils.getRealPixel2(30), 0);
					// The divider follows the reply audio when present, otherwise the reply title.
					params.addRule(RelativeLayout.BELOW, replyAudio == null ? replyTitle.getId() : replyAudio.getId());
					scrollContent.addView(deliver, params);

					replyContent = new RichTextView(getContext());
					replyContent.setUBBString(data.reply.content);
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(30), Utils.getRealPixel2(30), 0);
					params.addRule(RelativeLayout.BELOW, deliver.getId());
					scrollContent.addView(replyContent, params);
					// Returning true consumes long presses on the reply text.
					replyContent.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return true;
						}
					});
				}
			}

			// Same avatar download as the open view, at 100 scaled px, ignoring a null bitmap.
			new DnImg().dnImg(data.send_user.user_icon, Utils.getRealPixel2(100), new OnDnImgListener() {

				@Override
				public void onProgress(String ImgUrl, int curLen, int totalLen) {
				}

				@Override
				public void onFinish(String ImgUrl, String localPath, Bitmap bitmap) {
					if (bitmap != null) {
						avatar.setImageBitmap(bitmap);
					}
				}
			});

			// Same banner crop as the open view: the top 98 scaled px become the fixed bar's
			// background, and failures leave the bar without one.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						banner.setDrawingCacheEnabled(true);
						Bitmap bitmap = banner.getDrawingCache();
						BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Utils.getRealPixel2(98)));
						topBar.setBackground(drawable);
					} catch (Exception e) {
					}
				}
			}, 30);

		}

		/**
		 * Expandable text view
		 */
		private static class ExpandableContentView extends LinearLayout {

			/**
			 * Vertical column holding the title or an audio item, then optionally a divider and
			 * rich content, and last the toggle row.
			 */
			private TextView titleView;
			private RichTextView richContent;
			private LinearLayout expandLayout;
			private TextView toggleText;
			private ImageView arrowIcon;
			/**
			 * Holds the state the next toggleExpand call applies: true means that call shows
			 * everything, false means it collapses.
			 */
			private boolean expanded = false;
			/**
			 * Cleared by setTitle when the title fits in two lines and there is no rich content;
			 * toggleExpand then does nothing.
			 */
			private boolean expandable = true;
			private AudioItem audioItem;
			/**
			 * Exists only when content was given; it is hidden and shown along with richContent.
			 */
			private View divider;

			public ExpandableContentView(Context context) {
				super(context);
				initViews();
			}

			private void initViews() {
				setOrientation(LinearLayout.VERTICAL);
				setGravity(Gravity.CENTER_HORIZONTAL);

				titleView = new TextView(getContext());
				titleView.setMaxLines(2);
				titleView.setIncludeFontPadding(false);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				titleView.setGravity(Gravity.CENTER_HORIZONTAL);
				titleView.setTextColor(0xff333333);

				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = Utils.getRealPixel2(30);
				addView(titleView, layoutParams);

				expandLayout = new LinearLayout(getContext());
				// Hidden until setTitle's measurement decides that something can be collapsed.
				expandLayout.setVisibility(View.GONE);
				layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.topMargin = Utils.getRealPixel2(26);
				addView(expandLayout, layoutParams);

				toggleText = new TextView(getContext());
				toggleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				toggleText.setTextColor(0xffaaaaaa);
				LinearLayout.LayoutParams hlayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				hlayoutParams.gravity = Gravity.CENTER_VERTICAL;
				expandLayout.addView(toggleText, hlayoutParams);

				arrowIcon = new ImageView(getContext());
				hlayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				hlayoutParams.leftMargin = Utils.getRealPixel2(5);
				hlayoutParams.gravity = Gravity.CENTER_VERTICAL;
				expandLayout.addView(arrowIcon, hlayoutParams);

				expandLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleExpand();
					}
				});
			}

			/**
			 * Applies the state named by expanded and then flips it. Trace: setTitle's first call
			 * runs with expanded false, hiding divider and content, limiting the title to 2 lines
			 * and labelling the row to show all; expanded becomes true, so the next tap shows
			 * everything with the collapse label and sets it back to false.
			 */
			public void toggleExpand() {
				if (expandable) {
					if (divider != null)
						divider.setVisibility(expanded ? View.VISIBLE : View.GONE);
					if (richContent != null)
						richContent.setVisibility(expanded ? View.VISIBLE : View.GONE);
					if (titleView != null)
						titleView.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
					toggleText.setText(expanded ? "收起" : "查看全部");
					arrowIcon.setBackgroundResource(expanded ? R.drawable.usercenter_packup_icon : R.drawable.usercenter_show_icon);
					expanded = !expanded;
				}
			}

			/**
			 * Line count is known only after layout, so the check is posted; the block is
			 * collapsible when the title wraps past two lines or rich content exists. Example: a
			 * one-line title with content still shows the toggle, because the content itself can
			 * be hidden.
			 */
			public void setTitle(String title) {
				titleView.setText(title);
				post(new Runnable() {

					@Override
					public void run() {
						if (titleView.getLineCount() <= 2 && richContent == null) {
							expandLayout.setVisibility(View.GONE);
							expandable = false;
						} else {
							expandLayout.setVisibility(View.VISIBLE);
							expandable = true;
						}
						// Sets the initial collapsed state; when the block is not expandable this
						// call changes nothing.
						toggleExpand();
					}
				});
			}

			/**
			 * With an audio URL the title view is removed and the audio item inserted at index 0.
			 * Content adds the divider at index 1 and the rich text at index 2; in both cases the
			 * children before that are the first item and the toggle row, so the insertions land
			 * between them and the toggle row stays last. setTitle runs last, so its posted check
			 * already sees whether richContent exists.
			 */
			public void setContent(String title, String audioUrl, String content, AudioPlayListener audioListener, String audioDuration) {
				if (!TextUtils.isEmpty(audioUrl)) {
					removeView(titleView);
					audioItem = new AudioItem(getContext());
					audioItem.setAudioUrl(audioUrl);
					audioItem.setDuration(audioDuration);
					audioItem.setAudioPlayListener(audioListener);
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = Utils.getRealPixel2(42);
					addView(audioItem, 0, params);
				}

				if (!TextUtils.isEmpty(content)) {
					divider = new View(getContext());
					divider.setId(Utils.generateViewId());
					divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
					params.topMargin = Utils.getRealPixel2(22);
					addView(divider, 1, params);

					richContent = new RichTextView(getContext());
					richContent.setUBBString(content);
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = Utils.getRealPixel2(22);
					addView(richContent, 2, params);
					// Returning false leaves long presses unconsumed, unlike the rich text in the
					// other views.
					richContent.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return false;
						}
					});
				}
				setTitle(title);
			}
		}

		/**
		 * Back hands off to the Activity's back handling; the about button opens the same help
		 * topic as the open view.
		 */
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == aboutButton) {
				Main.getInstance().openLink("http://topic.example/?topic_id=2389&hide_top_bar=1");
			}
		}
	}
}
