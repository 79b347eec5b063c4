/*
 * Builds a profile editor under a top bar: a tappable avatar area and two titled text fields in a
 * scroll view. Data arrives from setInfo, from cache and server replies to loadMineData, and from
 * the avatar picker; info holds what was loaded and iconUrl holds the current avatar. On save, the
 * trimmed fields and iconUrl go to the server. On success, Configure and info are updated, the
 * RefreshListener is called and the page closes itself as a popup. onClose sets closed, which
 * background avatar loads check, and removes both listeners from RequestUtils.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.photopicker.DownloadHelper;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.edit.ImageUploadHelper;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.UserCenterData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;

/**
 * 编辑自己的资料：头像、昵称、简介。打开时用setInfo传入已有资料(为null时向服务器取)，
 * 换头像先上传(ImageUploadHelper)，点"保存"通过RequestUtils.editMineInfo提交，成功后回调RefreshListener并关闭页面。
 */
public class PersonalEditPage extends BasePage {
	public interface RefreshListener {
		void refresh(UserCenterData data);
	}

	/**
	 * Character limits enforced by LengthFilter while typing: a 13th nickname character is
	 * rejected.
	 */
	private static final int NICKNAME_MAX = 12;
	private static final int INTRO_MAX = 100;

	private ImageButton backButton;
	private TextView saveButton;
	private RelativeLayout avatarLayout;
	private RoundedImageView avatarView;
	private EditText nicknameEdit;
	private EditText introEdit;
	private ProgressDialog progressDialog;

	/**
	 * Data last shown by setInfo, or null until then; the load callbacks use null to tell that
	 * nothing is displayed yet.
	 */
	private UserCenterData info;
	/**
	 * Avatar url that save submits. The picker replaces it, and loadAvatar compares against it to
	 * drop stale downloads.
	 */
	private String iconUrl;
	private RefreshListener refreshListener;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onClose; background avatar results check it before touching views.
	 */
	private boolean closed;

	public PersonalEditPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(getResources().getColor(R.color.app_bg_color));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(context);
		titleText.setText("编辑资料");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleText.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleText, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		saveButton = new TextView(context);
		saveButton.setGravity(Gravity.CENTER);
		saveButton.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
		saveButton.setText("保存");
		saveButton.setTextColor(0xfffebf27);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		saveButton.setOnClickListener(clickListener);
		topBar.addView(saveButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The scroll view fills the space below the top bar's generated id.
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		ScrollView scrollView = new ScrollView(context);
		scrollView.setVerticalScrollBarEnabled(false);
		addView(scrollView, lp);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(content, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 头像
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(280));
		avatarLayout = new RelativeLayout(context);
		avatarLayout.setBackgroundColor(0xffffffff);
		// The whole avatar area, not only the image, opens the picker.
		avatarLayout.setOnClickListener(clickListener);
		content.addView(avatarLayout, llp);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(160), Utils.getRealPixel2(160));
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.topMargin = Utils.getRealPixel2(40);
		avatarView = new RoundedImageView(context);
		avatarView.setId(Utils.generateViewId());
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatarView.setOval(true);
		avatarView.setImageResource(R.drawable.head_icon);
		avatarLayout.addView(avatarView, rlp);

		rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(48), Utils.getRealPixel2(48));
		// Pins the camera icon to the avatar's bottom-right corner.
		rlp.addRule(RelativeLayout.ALIGN_RIGHT, avatarView.getId());
		rlp.addRule(RelativeLayout.ALIGN_BOTTOM, avatarView.getId());
		ImageView cameraIcon = new ImageView(context);
		cameraIcon.setImageResource(R.drawable.personedit_upload_headicon);
		avatarLayout.addView(cameraIcon, rlp);

		rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.BELOW, avatarView.getId());
		rlp.topMargin = Utils.getRealPixel2(20);
		TextView avatarTips = new TextView(context);
		avatarTips.setText("点击更换头像");
		avatarTips.setTextColor(0xff999999);
		avatarTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		avatarLayout.addView(avatarTips, rlp);

		// 昵称
		nicknameEdit = new EditText(context);
		nicknameEdit.setSingleLine();
		nicknameEdit.setHint("输入你的昵称");
		nicknameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NICKNAME_MAX)});
		addField(content, "昵称", nicknameEdit);

		// 简介
		introEdit = new EditText(context);
		introEdit.setHint("介绍一下自己吧");
		introEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		introEdit.setMinLines(3);
		introEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(INTRO_MAX)});
		addField(content, "简介", introEdit);
	}

	/**
	 * Wraps an edit field in a white card with a grey title; the edit loses its default background
	 * and gets the shared text style.
	 */
	private void addField(LinearLayout content, String title, EditText edit) {
		Context context = getContext();
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = Utils.getRealPixel2(20);
		LinearLayout field = new LinearLayout(context);
		field.setOrientation(LinearLayout.VERTICAL);
		field.setBackgroundColor(0xffffffff);
		field.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(20), Utils.getRealPixel2(30), Utils.getRealPixel2(20));
		content.addView(field, llp);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(0xff999999);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		field.addView(titleView);

		edit.setBackgroundDrawable(null);
		edit.setPadding(0, Utils.getRealPixel2(16), 0, 0);
		edit.setTextColor(0xff333333);
		edit.setHintTextColor(0xffaaaaaa);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		field.addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 显示已有资料；null时向服务器取自己的资料
	 */
	public void setInfo(UserCenterData data) {
		info = data;
		// With null, the fields stay empty until loadListener gets data and calls setInfo again.
		if (data == null) {
			RequestUtils.loadMineData(loadListener);
			return;
		}
		nicknameEdit.setText(data.nickname);
		// Puts the cursor after the last character of the nickname.
		nicknameEdit.setSelection(nicknameEdit.getText().length());
		introEdit.setText(data.introduce);
		// iconUrl is set before loadAvatar so that its result passes the url check.
		iconUrl = data.user_icon;
		loadAvatar(iconUrl);
	}

	public void setRefreshListener(RefreshListener l) {
		refreshListener = l;
	}

	private void loadAvatar(final String url) {
		// An empty or null url keeps the default head icon.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String file = new DownloadHelper(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache").downloadImageToCache(url);
				// The image is decoded against a size of 160, matching the avatar view; a failed
				// download leaves bitmap null and the view unchanged.
				final Bitmap bitmap = file != null ? Utils.decodeFile(file, Utils.getRealPixel2(160)) : null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 等下载时已换了新头像的，不再用旧图
						if (!closed && bitmap != null && url.equals(iconUrl)) {
							avatarView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back goes through the Activity's back handling rather than closing the page
			// directly.
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == avatarLayout) {
				openHeaderPicker();
			} else if (v == saveButton) {
				save();
			}
		}
	};

	private void openHeaderPicker() {
		ImageUploadHelper uploadHelper = new ImageUploadHelper(getContext());
		uploadHelper.setOnBitmapReturnListener(new ImageUploadHelper.OnBitmapReturnListener() {
			@Override
			public void onReturn(ArrayList<Bitmap> bitmaps, String[] yunUrls, String[] localImages) {
				// Only an uploaded result changes iconUrl. The preview prefers a returned bitmap
				// and falls back to decoding the first local image.
				if (yunUrls != null && yunUrls.length > 0) {
					iconUrl = yunUrls[0];
					if (bitmaps != null && bitmaps.size() > 0) {
						avatarView.setImageBitmap(bitmaps.get(0));
					} else if (localImages != null && localImages.length > 0) {
						avatarView.setImageBitmap(Utils.decodeFile(localImages[0], Utils.getRealPixel2(160)));
					}
				}
			}
		});
		// The picker is shown as a popup above this page before modifyHeader is called on it.
		Main.getInstance().popupPage(uploadHelper);
		uploadHelper.modifyHeader(Utils.getRealPixel2(160), 1, null, null);
	}

	private void save() {
		String nickname = nicknameEdit.getText().toString().trim();
		// A nickname is required after trimming; the intro may be empty.
		if (nickname.length() == 0) {
			Toast.makeText(getContext(), "请输入昵称~", Toast.LENGTH_SHORT).show();
			return;
		}
		String intro = introEdit.getText().toString().trim();
		// iconUrl may still be null if no avatar was loaded or picked.
		RequestUtils.editMineInfo(nickname, intro, iconUrl, null, saveListener);
	}

	private OnResponseListener<UserCenterData> loadListener = new OnResponseListener<UserCenterData>() {
		@Override
		public void onCacheCallback(UserCenterData data) {
			// A cached copy is used only while nothing is shown, and only if it belongs to the
			// logged-in user.
			if (info == null && data != null && Configure.getLoginUid().equals(data.user_id)) {
				setInfo(data);
			}
		}

		@Override
		public void onResponse(UserCenterData data, String error, int code) {
			if (data != null) {
				// Fresh server data replaces what is shown unless the user has already changed
				// something, so typed edits are not overwritten.
				if (info == null || !isEdited()) {
					setInfo(data);
				}
			} else if (info == null) {
				Toast.makeText(getContext(), "获取资料失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
	};

	private boolean isEdited() {
		// Compares the raw field text and iconUrl with info, counting null fields as empty, so a
		// nickname with an added trailing space counts as edited. It is reached only when info is
		// non-null.
		return !nicknameEdit.getText().toString().equals(info.nickname == null ? "" : info.nickname)
				|| !introEdit.getText().toString().equals(info.introduce == null ? "" : info.introduce)
				|| !TextUtils.equals(iconUrl, info.user_icon);
	}

	private OnResponseListener<Common> saveListener = new OnResponseListener<Common>() {
		@Override
		public void onCacheCallback(Common data) {
		}

		@Override
		public void onResponse(Common data, String error, int code) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Success needs a result of "1". Anything else, including a null reply, shows the
			// server message or a default.
			if (data != null && "1".equals(data.result)) {
				String nickname = nicknameEdit.getText().toString().trim();
				String intro = introEdit.getText().toString().trim();
				Configure.setNickname(nickname);
				Configure.setUserIcon(iconUrl);
				// info is null if the page opened without data and no load reply arrived; the
				// listener then receives null.
				if (info != null) {
					info.nickname = nickname;
					info.introduce = intro;
					info.user_icon = iconUrl;
				}
				Toast.makeText(getContext(), data.message != null ? data.message : "保存成功", Toast.LENGTH_SHORT).show();
				if (refreshListener != null) {
					refreshListener.refresh(info);
				}
				// The page closes after the listener so the receiver sees the new data first.
				Main.getInstance().closePopupPage(PersonalEditPage.this);
			} else {
				String message = data != null ? data.message : null;
				Toast.makeText(getContext(), message != null ? message : "保存失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The dialog is created on the first state change and shown for every state except
			// FINISH; onResponse dismisses it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage("正在保存...");
			}
			if (state != RequestContoller.RequestState.FINISH) {
				progressDialog.show();
			}
		}
	};

	@Override
	public void onClose() {
		super.onClose();
		// The page is marked closed so that avatar loads finishing later leave the views alone.
		closed = true;
		RequestUtils.removeOnResponseListener(loadListener);
		RequestUtils.removeOnResponseListener(saveListener);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
