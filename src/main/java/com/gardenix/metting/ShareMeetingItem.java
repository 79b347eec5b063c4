/*
 * Builds one list item for a meeting entry. It has a header row with avatar and nickname, a 16:9
 * cover with a live-status badge, and price and info buttons over a bottom mask, followed by a
 * two-line description and a tag row. setItemInfo fills these views from a MettingInfoData and
 * keeps it in meetingInfo, which the shared click listener later reads to open the entry's url or
 * the user's page. Images go through whichever loader the constructor received: a DnImg, a
 * ListViewImgLoader, or the generic ImageLoader when neither was given. With the first two, the
 * target view's tag holds the expected url, and a callback only applies a bitmap whose url still
 * matches that tag.
 */
package com.gardenix.metting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.ctrls.FlowLayout;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

/**
 * The root is vertical: a white content block, then a 20-unit spacer that shows the root's grey
 * background as a gap between items.
 */
public class ShareMeetingItem extends LinearLayout {
	private ListViewImgLoader listImgLoader;
	private DnImg dnImgLoader;

	private RoundedImageView headImage;
	private TextView nicknameView;
	private RelativeLayout imageContainer;
	private ImageView coverImage;
	private LiveStatusView liveStatusView;
	private LinearLayout infoRow;
	private TextView priceView;
	private TextView descriptionView;
	private FlowLayout tagsLayout;
	private View bottomSpace;

	/**
	 * One listener serves both the whole item and userLayout. A tap anywhere on the item opens
	 * meetingInfo.url when it is non-empty. A tap on the user row opens the user-center page when
	 * personClickable is true; otherwise it falls back to the same url. Each branch does nothing
	 * when the needed value is null or empty.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == ShareMeetingItem.this) {
				if (meetingInfo != null 
						&& meetingInfo.url != null 
						&& !meetingInfo.url.isEmpty()) {
					Main.getInstance().openLink(meetingInfo.url);
				}
			}
			if (v == userLayout) {
				if (personClickable) {
					if (meetingInfo != null 
							&& meetingInfo.user != null 
							&& meetingInfo.user.user_id != null 
							&& !meetingInfo.user.user_id.isEmpty()) {
						IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
						if (page != null) {
							// Any exception from passing the user id or showing the page is caught
							// and printed, so a failure leaves the current screen as it was.
							try {
								page.callMethod("setUserInfo", meetingInfo.user.user_id);
								Main.getInstance().popupPage(page, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					if (meetingInfo != null 
							&& meetingInfo.url != null 
							&& !meetingInfo.url.isEmpty()) {
						Main.getInstance().openLink(meetingInfo.url);
					}
				}
			}
		}
	};

	private LinearLayout userLayout;
	/**
	 * Read only at click time, so canCLickPresonLayout can change it at any point after
	 * construction.
	 */
	private boolean personClickable = true;
	
	/**
	 * The last data bound by setItemInfo. Rebinding compares against it to skip reloading
	 * unchanged images, and the click listener reads it.
	 */
	private MettingInfoData meetingInfo;

	/**
	 * Uses the list loader. loadImg then tags its targets and ignores callbacks for urls that no
	 * longer match.
	 */
	public ShareMeetingItem(Context context, ListViewImgLoader listImgLoader) {
		super(context);
		this.listImgLoader = listImgLoader;
		this.dnImgLoader = null;
		initViews(context);
	}

	/**
	 * Uses a DnImg loader, which loadImg prefers over any other path.
	 */
	public ShareMeetingItem(Context context, DnImg dnImgLoader) {
		super(context);
		this.dnImgLoader = dnImgLoader;
		this.listImgLoader = null;
		initViews(context);
	}

	/**
	 * With no loader, loadImg falls back to ImageLoader and no view tags are set.
	 */
	public ShareMeetingItem(Context context) {
		super(context);
		this.dnImgLoader = null;
		this.listImgLoader = null;
		initViews(context);
	}

	/**
	 * Called once from each constructor. The view tree is fixed here, and setItemInfo only changes
	 * content and visibility.
	 */
	private void initViews(Context context) {
		setOnClickListener(clickListener);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0xfff7f7f9);

		LinearLayout contentLayout = new LinearLayout(getContext());
		contentLayout.setBackgroundColor(0xffffffff);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		userLayout = new LinearLayout(getContext());
		userLayout.setOnClickListener(clickListener);
		// Sets personClickable to true, so every new item starts with the user row opening the
		// user page.
		canCLickPresonLayout(true);
		userLayout.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams userLayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
		contentLayout.addView(userLayout, userLayoutLp);

		headImage = new RoundedImageView(context);
		headImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		headImage.setImageResource(R.drawable.head_icon);
		headImage.setOval(true);
		LinearLayout.LayoutParams headImageLp = new LinearLayout.LayoutParams(Utils.getRealPixel2(48), Utils.getRealPixel2(48));
		headImageLp.leftMargin = Utils.getRealPixel2(24);
		userLayout.addView(headImage, headImageLp);

		nicknameView = new TextView(context);
		nicknameView.setTextColor(0xff333333);
		nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		LinearLayout.LayoutParams nicknameViewLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nicknameViewLp.leftMargin = Utils.getRealPixel2(16);
		userLayout.addView(nicknameView, nicknameViewLp);

		imageContainer = new RelativeLayout(getContext());
		// The cover height comes from the screen width, so it is 16:9 only when the item spans the
		// full screen. For example, 1080 * 9 / 16 = 607 after integer division.
		LinearLayout.LayoutParams contentLayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW() * 9 / 16);
		contentLayout.addView(imageContainer, contentLayoutLp);

		coverImage = new ImageView(context);
		coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams coverImageLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageContainer.addView(coverImage, coverImageLp);

		liveStatusView = new LiveStatusView(getContext());
		RelativeLayout.LayoutParams liveStatusViewLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(50));
		liveStatusViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		liveStatusViewLp.topMargin = Utils.getRealPixel2(24);
		liveStatusViewLp.rightMargin = Utils.getRealPixel2(24);
		imageContainer.addView(liveStatusView, liveStatusViewLp);

		// Holds the bottom-left info buttons over a mask drawable. setItemInfo clears and refills
		// it through addInfoButton on every bind.
		infoRow = new LinearLayout(getContext());
		infoRow.setBackgroundResource(R.drawable.sharemeeting_bottom_mask);
		infoRow.setGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams infoRowLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		infoRowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imageContainer.addView(infoRow, infoRowLp);
		
		// priceView is added to imageContainer after infoRow, and RelativeLayout draws children in
		// the order they were added, so the price text sits above the mask at the bottom right.
		RelativeLayout.LayoutParams priceViewLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		priceViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		priceViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		priceViewLp.rightMargin = Utils.getRealPixel2(26);
		priceViewLp.bottomMargin = Utils.getRealPixel2(15);
		priceView = new TextView(getContext());
		priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		priceView.setTextColor(0xffffffff);
		priceView.getPaint().setFakeBoldText(true);
		imageContainer.addView(priceView, priceViewLp);

		descriptionView = new TextView(getContext());
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		descriptionView.setTextColor(0xff333333);
		descriptionView.setMaxLines(2);
		descriptionView.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams descriptionViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descriptionViewLp.setMargins(Utils.getRealPixel2(24), Utils.getRealPixel2(16), Utils.getRealPixel2(24), 0);
		contentLayout.addView(descriptionView, descriptionViewLp);

		tagsLayout = new FlowLayout(getContext());
		tagsLayout.setSingleLine();
		LinearLayout.LayoutParams tagsLayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tagsLayoutLp.setMargins(Utils.getRealPixel2(24), Utils.getRealPixel2(16), Utils.getRealPixel2(24), 0);
		contentLayout.addView(tagsLayout, tagsLayoutLp);

		// This spacer is inside the white block, so it adds white padding under the tags.
		// bottomSpace below sits outside that block and stays grey.
		View bottomView = new View(getContext());
		contentLayout.addView(bottomView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20)));

		bottomSpace = new View(getContext());
		LinearLayout.LayoutParams bottomSpaceLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
		addView(bottomSpace, bottomSpaceLp);
	}

	/**
	 * The same icon is passed for both button states. The caller chooses the left margin: 24 units
	 * for the first button and 30 for any that follow, which spaces them along the row.
	 */
	private void addInfoButton(String text, int iconId, int left) {
		IconButton btn = new IconButton(getContext());
		btn.isShowIcon(true);
		btn.setButtonImage(iconId, iconId);
		btn.setIconSize(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
		btn.setText(text);
		btn.setTextMarginLeft(Utils.getRealPixel2(10));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		btn.setTextColor(0xffffffff);
		btn.setOrientation(LinearLayout.HORIZONTAL);
		btn.getTextView().setSingleLine();
		btn.getTextView().setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = left;
		lp.bottomMargin = Utils.getRealPixel2(15);
		infoRow.addView(btn, lp);
	}
	
	public void canCLickPresonLayout(boolean clickable){
	     personClickable = clickable;
	}


	/**
	 * Picks one of three loading paths in a fixed order: dnImgLoader if set, else listImgLoader,
	 * else ImageLoader. The default resource is used only by the last path; callers set the
	 * placeholder themselves before calling.
	 */
	public void loadImg(final ImageView imageView, String url, int w, final int defaultResId) {
		if (dnImgLoader != null) {
			dnImgLoader.dnImg(url, w, new DnImg.OnDnImgListener() {
				@Override
				public void onProgress(String url, int total, int cur) {
				}

				@Override
				public void onFinish(String url, String filePath, Bitmap bitmap) {
					// The tag check drops bitmaps that arrive after this view was rebound to
					// another url. This works only because setItemInfo sets the tag before calling
					// loadImg.
					if (bitmap != null && url != null 
							&& imageView.getTag() != null 
							&& imageView.getTag().equals(url)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		} else if (listImgLoader != null) {
			listImgLoader.loadImage(hashCode(), url, w, new DnImg.OnDnImgListener() {
				@Override
				public void onProgress(String url, int total, int cur) {
				}

				@Override
				public void onFinish(String url, String filePath, Bitmap bitmap) {
					if (bitmap != null && url != null 
							&& imageView.getTag() != null 
							&& imageView.getTag().equals(url)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		} else {
			// The fallback path checks no tags and shows defaultResId both while loading and on
			// error, requesting a square of w by w.
			ImageLoader.with(getContext()).load(url)
				.placeholder(defaultResId)
				.error(defaultResId)
				.size(w, w)
				.into(imageView, true);
		}
	}
	
	/**
	 * Passing the same object reference again returns at once. Changes made to that object in
	 * place are therefore not shown until a different object is bound.
	 */
	public void setItemInfo(MettingInfoData info) {
		if (meetingInfo == info)
			return;
		// A null argument resets the avatar, cover, texts, info buttons and tags, and clears
		// meetingInfo. The next non-null bind then reloads both images.
		if (info == null) {
			headImage.setImageResource(R.drawable.head_icon);
			coverImage.setImageResource(R.drawable.default_image_bg);

			nicknameView.setText("");
			descriptionView.setText("");
			infoRow.removeAllViews();
			tagsLayout.removeAllViews();
			tagsLayout.setVisibility(View.GONE);
			meetingInfo = null;
		} else {
			priceView.setText(info.price_str);
			if (info.user != null) {
				if (info.user.user_icon != null && !info.user.user_icon.isEmpty()) {
					if (listImgLoader != null || dnImgLoader != null) {
						// The tag is only needed by the two loaders whose callbacks check it.
						headImage.setTag(info.user.user_icon);
					}
					// The image is reloaded only when the icon url differs from the previous
					// binding; an identical url keeps the bitmap already shown. The placeholder is
					// set first so the previous user's avatar is not visible while the new one
					// loads.
					if (meetingInfo == null || meetingInfo.user == null || meetingInfo.user.user_icon == null || !meetingInfo.user.user_icon.equals(info.user.user_icon)) {
						headImage.setImageResource(R.drawable.head_icon);
						loadImg(headImage, info.user.user_icon, Utils.getRealPixel2(48), R.drawable.head_icon);
					}
				}
				if (info.user.nickname != null) {
					nicknameView.setText(info.user.nickname);
				} else {
					nicknameView.setText("");
				}
			} else {
				// Clearing the tag makes any pending avatar callback for an earlier url fail the
				// tag check.
				headImage.setTag(null);
				headImage.setImageResource(R.drawable.head_icon);
				nicknameView.setText("");
			}

			if (info.image != null) {
				if (listImgLoader != null || dnImgLoader != null) {
					coverImage.setTag(info.image);
				}
				if (meetingInfo == null || meetingInfo.image == null || !meetingInfo.image.equals(info.image)) {
					coverImage.setImageResource(R.drawable.default_image_bg);
					// Same rule as the avatar: the cover reloads only on a changed url, showing
					// the default background while the new image loads.
					loadImg(coverImage, info.image, Utils.getRealPixel2(720), R.drawable.default_image_bg);
				}
			}

			// The badge appears only for a non-empty live_status, which also keeps setStatus from
			// receiving null.
			if (info.live_status != null && !info.live_status.isEmpty()) {
				liveStatusView.setVisibility(View.VISIBLE);
				liveStatusView.setStatus(info.live_status, info.live_status_str);
			} else {
				liveStatusView.setVisibility(View.GONE);
			}

			if (info.description != null) {
				descriptionView.setText(info.description);
			} else {
				descriptionView.setText("");
			}

			// The info row is rebuilt from scratch. The first button's icon depends on the entry:
			// the series icon for a series, the content-count icon when live_status is "2", and
			// the time icon otherwise.
			infoRow.removeAllViews();
			if (info.live_show_str != null && !info.live_show_str.isEmpty()) {
				if (info.isSeries()) {
					addInfoButton(info.live_show_str, R.drawable.sharemeeting_series_icon, Utils.getRealPixel2(24));
				} else if (info.live_status != null && info.live_status.equals("2")) { 
					// 直播已结束
					addInfoButton(info.live_show_str, R.drawable.sharemeeting_contentnum_icon, Utils.getRealPixel2(24));
				} else {
					addInfoButton(info.live_show_str, R.drawable.sharemeeting_time_icon, Utils.getRealPixel2(24));
				}
			}
			// A series shows the join count regardless of show_type. Otherwise, "online" shows the
			// join count and "offline" shows the address. Any other show_type adds no second
			// button, and an address that is only spaces adds none either.
			if (info.isSeries()) { // 不需要显示直播类型
				if (info.join_num != null && !info.join_num.isEmpty()) {
					addInfoButton(info.join_num + "人", R.drawable.sharemeeting_joinnum_icon, Utils.getRealPixel2(30));
				}
			} else {
				if (info.show_type != null && info.show_type.equals("online") && info.join_num != null && !info.join_num.isEmpty()) {
					addInfoButton(info.join_num + "人", R.drawable.sharemeeting_joinnum_icon, Utils.getRealPixel2(30));
				}
				if (info.show_type != null && info.show_type.equals("offline") && info.address != null && !info.address.trim().isEmpty()) {
					addInfoButton(info.address, R.drawable.sharemeeting_adress_icon, Utils.getRealPixel2(30));
				}
			}
			tagsLayout.removeAllViews();
			tagsLayout.setVisibility(View.GONE);
			// The row becomes visible whenever the list is non-empty, even if every entry is null
			// or empty. In that case it shows with no labels.
			if (info.tags != null && info.tags.size() > 0) {
				tagsLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < info.tags.size(); i++) {
					if (info.tags.get(i) != null && !info.tags.get(i).isEmpty()) {
						GradientDrawable gd = new GradientDrawable();
						gd.setColor(0xfff6f6f6);
						gd.setCornerRadius(180);

						FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(48));
						lp.rightMargin = Utils.getRealPixel2(24);

						TextView label = new TextView(getContext());
						label.setText(info.tags.get(i));
						// Unlike the other texts here, this size uses the default scaled-pixel
						// unit rather than dip.
						label.setTextSize(12);
						label.setTag(info.tags.get(i));
						label.setGravity(Gravity.CENTER);
						label.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
						label.setBackgroundDrawable(gd);
						label.setTextColor(0xff999999);
						tagsLayout.addView(label, lp);
					}
				}
			}
			// Stored only at the end, so the image comparisons above still see the previous
			// binding.
			meetingInfo = info;
		}
	}

	/**
	 * A rounded, translucent badge with a small colored dot and a status label. setStatus chooses
	 * the dot and the default label from the status code.
	 */
	private class LiveStatusView extends LinearLayout {
		TextView statusText;
		ImageView statusDot;
		GradientDrawable liveBackground;
		GradientDrawable notStartedBackground;

		public LiveStatusView(Context context) {
			super(context);
			initLayout();
		}

		private void initLayout() {
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);

			// A dark translucent fill with a light stroke keeps the white label readable over any
			// cover image.
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0x40000000);
			bg.setCornerRadius(90);
			bg.setStroke(Utils.getRealPixel2(2), 0x8cffffff);

			setBackground(bg);
			statusDot = new ImageView(getContext());
			LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(Utils.getRealPixel2(8), Utils.getRealPixel2(8));
			addView(statusDot, lp0);

			statusText = new TextView(getContext());
			statusText.setTextColor(0xffffffff);
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin = Utils.getRealPixel2(6);
			addView(statusText, lp1);

			liveBackground = new GradientDrawable();
			liveBackground.setColor(0xffff5959);
			liveBackground.setCornerRadius(360);
			notStartedBackground = new GradientDrawable();
			notStartedBackground.setColor(0xffeeeeee);
			notStartedBackground.setCornerRadius(360);
		}

		/**
		 * status must be non-null. "0" shows the light grey dot, "1" shows the red dot and "2"
		 * hides the dot, and each code substitutes its own default label when text is null or
		 * empty. Any other code leaves the dot as the previous call set it and shows text
		 * unchanged.
		 */
		public void setStatus(String status, String text) {
			if (status.equals("0")) {
				statusDot.setVisibility(View.VISIBLE);
				statusDot.setBackgroundDrawable(notStartedBackground);
				if (text == null || text.isEmpty()) {
					text = "未开始";
				}
			}
			if (status.equals("1")) {
				statusDot.setVisibility(View.VISIBLE);
				statusDot.setBackgroundDrawable(liveBackground);
				if (text == null || text.isEmpty()) {
					text = "直播中";
				}
			}
			if (status.equals("2")) {
				statusDot.setVisibility(View.GONE);
				if (text == null || text.isEmpty()) {
					text = "已结束";
				}
			}
			statusText.setText(text);
		}
	}
}
