/*
 * Builds a page for rating and commenting on the work in a trade record: a top bar with a back
 * button, the work's cover, title and price, a star bar with a score label, a 50-character comment
 * box and a submit button. Callers construct it, then call setInfo, which fills the display and
 * supplies the resource id used on submit. Submit checks the rating and text, shows a progress
 * dialog and sends the comment. The response listener dismisses the dialog, shows the server
 * message and, on success, goes back and notifies any registered OnCommentListener. onClose stops
 * image downloads and unregisters the listener.
 */
package com.gardenix.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.TradeData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.R;

public class CommentPage extends BasePage{

	private EditText commentEdit;
	
	private ImageView backButton, coverImage;
	
	private StarBar starBar;
	
	private TextView submitButton, nameText, priceText, scoreText;
	
	private TradeData.TradeInfo tradeInfo;
	
	private OnCommentListener commentListener;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Pixel padding shared by the cover block, rating row and comment box, scaled from the
	 * page_margin resource; field initialisers run after BasePage's constructor, so getContext()
	 * already has a value here.
	 */
	int margin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
	
	/**
	 * Image loader owned by this page; onClose stops its pending downloads.
	 */
	private DnImg imageLoader = new DnImg();
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			if(v == backButton){
				((Activity)getContext()).onBackPressed();
			}
			if(v == submitButton){
				// starBar.mRating is read directly; a value of zero or below blocks submission
				// with a toast.
				if(starBar.mRating<=0){
					Toast.makeText(getContext(), "请输入你的评价分数", 0).show();
					return;
				}
				// Whitespace-only text counts as empty, but the untrimmed text is what gets sent
				// below.
				if(commentEdit.getText().toString().trim().isEmpty()){
					Toast.makeText(getContext(), "请输入你的评价内容", 0).show();
					return;
				}
				showProgress("请稍后...");
				// Needs tradeInfo and its creation to have been set through setInfo; the rating
				// goes out as its float string, so 4.0 is sent as "4.0".
				RequestUtils.submitWorksComment(commentEdit.getText().toString(), tradeInfo.creation.resource_id, starBar.mRating+"", commentResponseListener);
			}
		}
	};
	
	/**
	 * Unregistered from RequestUtils in onClose.
	 */
	private OnResponseListener<Common> commentResponseListener = new OnResponseListener<Common>() {

		@Override
		public void onResponse(Common object, String error, int id) {
			handleResult(object, error, id);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			
		}

		public void handleCache(Common object) {
			
		}

		// Called from onResponse; the dialog is closed first in every case, and a null object ends
		// with only that, leaving the error string and id unused.
		public void handleResult(Common object, String error, int id) {
			dismissProgress();
			if(object != null){
				Toast.makeText(getContext(), object.message, 0).show();
				// The page backs out before notifying, so the listener runs after back navigation
				// has been requested.
				if(DataResult.isSuccess(object.result)){
					((Activity)getContext()).onBackPressed();
					if(commentListener != null)
						commentListener.OnCommentListener();
				}
			}
		}

		@Override
		public void onCacheCallback(Common object) {
			handleCache(object);
		}
	};
	
	/**
	 * Called after the server reports success for a submitted comment.
	 */
	public interface OnCommentListener{
		public void OnCommentListener();
	}
	
	public void setOnCommentListener(OnCommentListener l){
		commentListener = l;
	}
	
	/**
	 * Builds the whole view tree at once; setInfo must still be called to fill in the work's data.
	 */
	public CommentPage(Context context) {
		super(context);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView(){		
		setBackgroundColor(0xfff7f7f9);
		// The top bar gets a generated id so the body below can be placed BELOW it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar titleBar = new TopBar(getContext());
		titleBar.setId(Utils.generateViewId());
		addView(titleBar, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(getContext());
		title.setText("评论");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		title.setTextColor(getResources().getColor(R.color.page_title_color));
		titleBar.addView(title, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(clickListener);
		backButton.setBackground(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		titleBar.addView(backButton, layoutParams);
		
		LinearLayout body = new LinearLayout(getContext());
		body.setOrientation(LinearLayout.VERTICAL);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		addView(body, layoutParams);
		
		RelativeLayout goodsInfoLayout = new RelativeLayout(getContext());
		goodsInfoLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		goodsInfoLayout.setPadding(margin, margin, margin, margin);
		body.addView(goodsInfoLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		coverImage = new ImageView(getContext());
		coverImage.setBackgroundResource(R.drawable.default_image_bg);
		coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Fixed ids let the name and price views position themselves RIGHT_OF and ALIGN_BOTTOM of
		// the cover inside this RelativeLayout.
		coverImage.setId(R.id.comment_cover);
		layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
		goodsInfoLayout.addView(coverImage, layoutParams);
		
		nameText = new TextView(getContext());
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		nameText.setTextColor(0xff333333);
		nameText.setMaxLines(2);
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		nameText.setId(R.id.comment_name);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(margin, Utils.getRealPixel2(5), 0, 0);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
		goodsInfoLayout.addView(nameText, layoutParams);
		
		priceText = new TextView(getContext());
		priceText.setTextColor(0xfffe9920);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		priceText.setId(R.id.comment_price);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin=Utils.getRealPixel2(5);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverImage.getId());
		layoutParams.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
		// Price sits at the cover's bottom edge, left-aligned with the name text.
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, nameText.getId());
		goodsInfoLayout.addView(priceText, layoutParams);
		
		View v = new View(getContext());
		v.setBackgroundColor(0xffebebeb);
		body.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1)));
		
		RelativeLayout ratingLayout = new RelativeLayout(getContext());
		ratingLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		ratingLayout.setPadding(margin, 0, margin, 0);
		body.addView(ratingLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100)));
		
		TextView ratingTitle = new TextView(getContext());
		ratingTitle.setTextColor(0xff333333);
		ratingTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		ratingTitle.setText("总体评价:");
		ratingTitle.setId(R.id.comment_appraise_title);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		ratingLayout.addView(ratingTitle, layoutParams);
		
		// Five stars, starting value 5, touch enabled; drawStar runs after the width and height
		// setters, drawing 40-pixel stars after scaling.
		starBar = new StarBar(getContext());
		starBar.setMax(5);
		starBar.setRateInit(5f);
		starBar.setTouch(true);
		starBar.setStarW(Utils.getRealPixel2(40));
		starBar.setStarH(Utils.getRealPixel2(40));
		starBar.drawStar();
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, ratingTitle.getId());
		layoutParams.leftMargin=Utils.getRealPixel2(40);
		ratingLayout.addView(starBar, layoutParams);
		// The listener references scoreText, assigned a few lines below; the rating is truncated
		// to an int, so 3.5 shows as "3分".
		starBar.setOnStarChooseListener(new StarBar.OnStarChooseListener() {
			
			@Override
			public void onChoose(float rating) {
				scoreText.setText(((int)rating)+"分");
			}
		});
		
		scoreText = new TextView(getContext());
		scoreText.setTextColor(0xff999999);
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// Starting label matches setRateInit(5f).
		scoreText.setText("5分");
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ratingLayout.addView(scoreText, layoutParams);
		
		commentEdit = new EditText(getContext());
		commentEdit.setTextColor(0xff333333);
		commentEdit.setHintTextColor(0xffaaaaaa);
		commentEdit.setHint("你的评价对Ta更大的鼓励哦~");
		commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		commentEdit.setMinHeight(Utils.getRealPixel2(300));
		commentEdit.setBackgroundDrawable(null);
		commentEdit.setGravity(Gravity.TOP);
		commentEdit.setPadding(margin, margin, margin, margin);
		commentEdit.setBackgroundColor(0xffffffff);
		commentEdit.setMaxEms(50);
		// LengthFilter caps input at 50 characters; setMaxEms only limits the view's width.
		InputFilter[] filters = {new InputFilter.LengthFilter(50)};
		commentEdit.setFilters(filters);
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(300));
		editParams.topMargin=Utils.getRealPixel2(20);
		body.addView(commentEdit, editParams);
		
		GradientDrawable shape_normal =  new GradientDrawable();
		// A corner radius of the full screen width exceeds half the button height, giving fully
		// rounded ends.
		shape_normal.setCornerRadius(Utils.getScreenW());
		shape_normal.setColor(0xfffec026);
		
		GradientDrawable shape_press =  new GradientDrawable();
		shape_press.setCornerRadius(Utils.getScreenW());
		shape_press.setColor(0xfffed268);
		
		submitButton = new TextView(getContext());
		// Normal and pressed shapes differ only in colour, giving touch feedback.
		submitButton.setBackgroundDrawable(Utils.newSelector(shape_normal, shape_press));
		submitButton.setText("提交");
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		submitButton.setTextColor(0xffffffff);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setOnClickListener(clickListener);
		LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		submitParams.setMargins(Utils.getRealPixel2(80), Utils.getRealPixel2(50), Utils.getRealPixel2(80), 0);
		submitParams.gravity = Gravity.CENTER_HORIZONTAL;
		body.addView(submitButton, submitParams);
	}
	
	private void showProgress(String msg){
		// The dialog is created once and its message set only then, so later calls with a
		// different msg keep the first message.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(getContext());
			if (msg != null) {
				progressDialog.setMessage(msg); 
			}
		}
		progressDialog.show();
	}
	
	private void dismissProgress(){
		// No-op when no dialog exists or it is already hidden.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	@Override
	public void onClose() {
		// Stops downloads and unregisters the response listener before BasePage's own close
		// handling.
		imageLoader.stopAll();
		RequestUtils.removeOnResponseListener(commentResponseListener);
		super.onClose();
	}
	
	/**
	 * Stores the trade for use on submit, then fills title, price and cover only when creation is
	 * non-null; null title or price leaves that text unchanged.
	 */
	public void setInfo(final TradeData.TradeInfo info){
		tradeInfo = info;
		if(info.creation != null){
			if(info.creation.title != null)
				nameText.setText(info.creation.title);
			if(info.creation.price_str != null)
				priceText.setText(info.creation.price_str);
			// Only image, video, file and voice types try to load a cover; any other type gets the
			// default background. resource_type must be non-null here.
			if(info.creation.resource_type.equals("image") || info.creation.resource_type.equals("video") || 
					info.creation.resource_type.equals("file") || info.creation.resource_type.equals("voice")){
				if(info.creation.cover != null && !info.creation.cover.isEmpty()){
					// Downloads the cover at 150 pixels after scaling, the same size as the cover
					// ImageView.
					imageLoader.dnImg(info.creation.cover, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
						
						@Override
						public void onFinish(String key, String filepath, Bitmap bitmap) {
							// The key check ignores results for a different URL; a null key is
							// accepted as well.
							if(key == null || key.equals(info.creation.cover))
								coverImage.setImageBitmap(bitmap);
						}
						
						@Override
						public void onProgress(String key, int current, int totle) {
							// While downloading, a placeholder shows: the audio graphic for voice,
							// the generic background otherwise.
							if(info.creation.resource_type.equals("voice"))
								coverImage.setImageResource(R.drawable.order_audio_default_big);
							else
								coverImage.setImageResource(R.drawable.default_image_bg);
						}
					});
				} else {
					// With no cover URL, the same placeholder choice as during download applies.
					if(info.creation.resource_type.equals("voice"))
						coverImage.setImageResource(R.drawable.order_audio_default_big);
					else
						coverImage.setImageResource(R.drawable.default_image_bg);
				}
			} else 
				coverImage.setImageResource(R.drawable.default_image_bg);
		}
	}
}
