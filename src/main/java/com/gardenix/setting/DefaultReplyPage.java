/*
 * Builds a settings page entirely in code: a title bar, a row with an on/off switch, and a reply
 * panel below it whose visibility follows the switch. The constructor creates every view and then
 * calls setPageInfo, which fills the panel and turns the switch on. The nested SettingItemView
 * hosts a hand-drawn ToggleSwitch. A tap on the switch flips its state, redraws it and calls the
 * page's ToggleListener, which shows or hides the panel. The back button forwards to the hosting
 * Activity, so the page must be built with an Activity context.
 */
package com.gardenix.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class DefaultReplyPage extends BasePage {
	private RelativeLayout titleBar;
	private View titleBackground;
	private ImageButton backButton;
	private TextView titleText;
	private RelativeLayout replyArea;
	private LinearLayout infoLayout;
	private LinearLayout textColumn;
	private TextView contentText;
	private TextView countText;
	private LinearLayout changeLayout;
	private TextView changeText;
	private ImageView goldIcon;
	private ImageView avatarImage;
	private RelativeLayout contentLayout;
	private TextView addReplyText;
	private View divider;
	/**
	 * Its toggle field is used directly from this class, both to attach toggleListener and to set
	 * the starting state.
	 */
	private SettingItemView switchItem;
	
	/**
	 * Shared by the back button and the reply panel, and it tells them apart by reference
	 * identity; any other view given this listener does nothing on click.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				// The cast throws ClassCastException if the page was created with a context that
				// is not an Activity.
				Activity activity = (Activity) getContext();
				activity.onBackPressed();
			} else if(v == replyArea) {
				Toast.makeText(getContext(), "跳哪去", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private ToggleListener toggleListener = new ToggleListener() {
		@Override
		public void onToggle(ToggleSwitch toggle, boolean state) {
			// Only an on state coming from switchItem's own toggle shows the panel; an off state,
			// or a call from any other switch, hides it.
			if(toggle == switchItem.toggle && state) {
				replyArea.setVisibility(View.VISIBLE);
			} else {
				replyArea.setVisibility(View.GONE);
			}
		}
	};
	
	public DefaultReplyPage(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Views are added top to bottom. A child placed with BELOW or RIGHT_OF reads its anchor's id
	 * when the rule is added, so each anchor gets setId(Utils.generateViewId()) before the
	 * dependent params are built.
	 */
	private void initView(Context context) {
		setBackgroundColor(0xffffffff);
		
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Every size and margin goes through Utils.getRealPixel2, so the numbers in this method
		// are that helper's design units, not raw pixels.
		lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		titleBar.setId(Utils.generateViewId());
		addView(titleBar, lp1);
		{
			// The background view has the same height as the bar and is added first, so the title
			// text and back button draw on top of it.
			lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			titleBackground = new View(context);
			titleBackground.setBackgroundResource(R.drawable.framework_topbar_bg);
			titleBar.addView(titleBackground, lp1);
			
			lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			titleText = new TextView(context);
			titleText.setText("新增粉丝自动回复");
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			titleText.setTextColor(getResources().getColor(R.color.page_title_color));
			titleBar.addView(titleText, lp1);
			
			lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			backButton = new ImageButton(context);
			backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
			backButton.setOnClickListener(clickListener);
			titleBar.addView(backButton, lp1);
		}
		
		lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		lp1.addRule(RelativeLayout.BELOW, titleBar.getId());
		switchItem = new SettingItemView(getContext());
		switchItem.setId(Utils.generateViewId());
		switchItem.setTitle("新增粉丝自动回复");
		switchItem.setLineVisibility(View.VISIBLE);
		// Passing false selects switch mode: the toggle becomes visible and the arrow is hidden.
		switchItem.setArrowMode(false);
		switchItem.toggle.setListener(toggleListener);
		switchItem.setBackgroundColor(0xffffffff);
		addView(switchItem, lp1);
		
		lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(169));
		lp1.addRule(RelativeLayout.BELOW, switchItem.getId());
		replyArea = new RelativeLayout(context);
		replyArea.setOnClickListener(clickListener);
		// The panel starts hidden; setPageInfo, called at the end of this method, makes it
		// visible.
		replyArea.setVisibility(View.GONE);
		replyArea.setId(Utils.generateViewId());
		replyArea.setBackgroundColor(0xffffffff);
		addView(replyArea, lp1);
		{
			// This centred prompt is hidden here and again in setPageInfo.
			lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			addReplyText = new TextView(context);
			addReplyText.setCompoundDrawablePadding(Utils.getRealPixel2(20));
			addReplyText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.setting_add_reply), null, null, null);
			addReplyText.setText("添加内容回复");
			addReplyText.setTextColor(0xfffe9920);
			addReplyText.setTextSize(16);
			addReplyText.setVisibility(View.GONE);
			replyArea.addView(addReplyText, lp1);
			
			// A fixed 120 by 120 square, vertically centred, with 24 units on the left and 20
			// between it and the text block.
			lp1 = new LayoutParams(Utils.getRealPixel2(120), Utils.getRealPixel2(120));
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.leftMargin = Utils.getRealPixel2(24);
			lp1.rightMargin = Utils.getRealPixel2(20);
			avatarImage = new ImageView(context);
			avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatarImage.setId(Utils.generateViewId());
			avatarImage.setBackgroundResource(R.drawable.ic_launcher);
			replyArea.addView(avatarImage, lp1);
			
			lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.RIGHT_OF, avatarImage.getId());
			contentLayout = new RelativeLayout(context);
			contentLayout.setId(Utils.generateViewId());
			replyArea.addView(contentLayout, lp1);
			{
				llp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				infoLayout = new LinearLayout(context);
				infoLayout.setOrientation(LinearLayout.HORIZONTAL);
				infoLayout.setPadding(0, Utils.getRealPixel2(24), Utils.getRealPixel2(24), Utils.getRealPixel2(24));
				contentLayout.addView(infoLayout, llp1);
				
				// Zero width with weight 1 lets the text column take all the horizontal space that
				// changeLayout leaves free.
				llp1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				textColumn = new LinearLayout(context);
				textColumn.setOrientation(LinearLayout.VERTICAL);
				infoLayout.addView(textColumn, llp1);
				
				lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				contentText = new TextView(context);
				contentText.setPadding(0, Utils.getRealPixel2(3), 0, 0);
				contentText.setId(Utils.generateViewId());
				// Exactly two lines with an end ellipsis: longer content is cut at the end of the
				// second line, and shorter content still reserves both lines.
				contentText.setLines(2);
				contentText.setEllipsize(TextUtils.TruncateAt.END);
				contentText.setText("");
				contentText.setTextColor(0xff333333);
				contentText.setTextSize(14);
				textColumn.addView(contentText, lp1);
				
				llp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				llp1.gravity = Gravity.CENTER_VERTICAL;
				// A horizontal row under the content text that holds the coin icon and the count.
				LinearLayout column = new LinearLayout(context);
				column.setOrientation(LinearLayout.HORIZONTAL);
				column.setPadding(0, Utils.getRealPixel2(3), 0, 0);
				column.setGravity(Gravity.CENTER_VERTICAL);
				textColumn.addView(column, llp1);
				{
					lp1 = new LayoutParams(Utils.getRealPixel2(24), Utils.getRealPixel2(24));
					goldIcon = new ImageView(context);
					goldIcon.setId(Utils.generateViewId());
					goldIcon.setBackgroundResource(R.drawable.search_gold);
					column.addView(goldIcon, lp1);
					
					lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					countText = new TextView(context);
					countText.setPadding(Utils.getRealPixel2(5), 0, 0, 0);
					countText.setGravity(Gravity.CENTER_VERTICAL);
					countText.setId(Utils.generateViewId());
					countText.setSingleLine();
					countText.setText("");
					countText.setTextColor(0xfffe9920);
					countText.setTextSize(14);
					column.addView(countText, lp1);
				}
				
				llp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				llp1.gravity = Gravity.CENTER_VERTICAL;
				changeLayout = new LinearLayout(context);
				changeLayout.setPadding(Utils.getRealPixel2(10), 0, 0, 0);
				changeLayout.setOrientation(LinearLayout.HORIZONTAL);
				changeLayout.setGravity(Gravity.CENTER_VERTICAL);
				infoLayout.addView(changeLayout, llp1);
				{
					lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					changeText = new TextView(context);
					changeText.setCompoundDrawablePadding(Utils.getRealPixel2(15));
					changeText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.framework_arrows), null);
					changeText.setGravity(Gravity.CENTER_VERTICAL);
					changeText.setText("更换");
					changeText.setTextColor(0xffaaaaaa);
					changeText.setTextSize(14);
					changeLayout.addView(changeText, lp1);
				}
			}
			
			// A one-unit line pinned to the bottom of the 169-unit panel.
			lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			divider = new View(context);
			divider.setBackgroundColor(0xffe2e2e2);
			replyArea.addView(divider, lp1);
		}
		setPageInfo();
	}
	
	/**
	 * Fills the panel and checks the switch. ToggleSwitch.setChecked only stores the flag and
	 * never calls the listener, so the panel's visibility is set here by hand to match the checked
	 * switch.
	 */
	public void setPageInfo() {
		contentText.setText("hello world!!!!!!!!!!!");
		countText.setText(100 + "");
		switchItem.toggle.setChecked(true);
		replyArea.setVisibility(View.VISIBLE);
		addReplyText.setVisibility(View.GONE);
		avatarImage.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Draws a rounded track with a white knob. A click flips the state and reports the new value
	 * to the single listener set through setListener.
	 */
	@SuppressLint("DrawAllocation")
	private class ToggleSwitch extends View {
		public boolean checked = false;
		ToggleListener listener;
		
		public ToggleSwitch(Context context) {
			super(context);
			
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is flipped before invalidate and before the listener runs, so both
					// the redraw and the callback see the new state.
					checked = !checked;
					invalidate();
					if(listener != null) {
						listener.onToggle(ToggleSwitch.this, checked);
					}
				}
			});
		}
		
		public void setListener(ToggleListener listener) {
			this.listener = listener;
		}
		
		/**
		 * Stores the flag only: it triggers no redraw and no listener call, so the new state shows
		 * at the next draw.
		 */
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// This filter turns on anti-aliasing and bitmap filtering for every paint used on this
			// canvas, which smooths the round edges.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			int height = getHeight();
			int width = getWidth();
			// For example, at the 80 by 52 size set in SettingItemView and a helper that returns
			// its argument unchanged: border 2, knob radius 24, corner radius 26. Checked puts the
			// knob centre at x = 80 - 2 - 24 = 54; unchecked puts it at 2 + 24 = 26.
			int bolderWidth = Utils.getRealPixel2(4)/2;
			int circleRadius = Utils.getRealPixel2(48)/2;
			int radius = Utils.getRealPixel2(52)/2;
			int fillColor;
			int x;
			if (checked) {
				fillColor = 0xfffebf27;
				x = width-bolderWidth-circleRadius;
			} else {
				fillColor = 0xfffafafa;
				x=bolderWidth+circleRadius;
			}
			// The track fills the whole view. With a corner radius of half the 52-unit height, the
			// ends are fully round.
			RectF backRound = new RectF(0, 0, width, height);
			Paint paint = new Paint();
			paint.setColor(fillColor);
			canvas.drawRoundRect(backRound, radius, radius, paint);
			// reset clears the fill colour before the one-pixel grey outline stroke, and again
			// before the white knob fill.
			paint.reset();
			paint.setColor(0xffdddddd);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1); 
			canvas.drawRoundRect(backRound, radius, radius, paint);
			paint.reset();
			paint.setColor(0xffffffff);
			// The knob is centred vertically. A radius 2 units smaller than half the height leaves
			// a thin rim of track visible around it.
			canvas.drawCircle(x, height/2, circleRadius, paint);
		}
	}
	
	@SuppressLint("DrawAllocation")
	private class SettingItemView extends RelativeLayout {
		TextView titleText;
		View bottomLine;
		private ToggleSwitch toggle;
		private ImageView arrow;
		
		public SettingItemView(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context) {
			// A selector built from two colour resources gives the row a different background
			// while pressed.
			setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck2));
			
			LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp1.leftMargin = getContext().getResources().getInteger(R.integer.page_margin);
			titleText = new TextView(context);
			titleText.setTextColor(0xff333333);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(titleText, lp1);
			
			lp1 = new LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp1.rightMargin = getContext().getResources().getInteger(R.integer.page_margin);
			arrow = new ImageView(context);
			arrow.setId(Utils.generateViewId());
			arrow.setBackgroundResource(R.drawable.framework_arrows);
			addView(arrow, lp1);
			
			// 80 by 52 units; these sizes are the ones the ToggleSwitch drawing math is built
			// around.
			lp1 = new LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(52));
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp1.rightMargin = getContext().getResources().getInteger(R.integer.page_margin);
			toggle = new ToggleSwitch(context);
			toggle.setId(Utils.generateViewId());
			toggle.setVisibility(View.GONE);
			addView(toggle, lp1);
			
			lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLine = new View(context);
			bottomLine.setVisibility(View.GONE);
			bottomLine.setBackgroundColor(0xffe2e2e2);
			addView(bottomLine, lp1);
		}

		public void setLineVisibility(int visibility) {
			bottomLine.setVisibility(visibility);
		}

		public void setTitle(String title) {
			titleText.setText(title);
		}

		/**
		 * true shows the arrow and hides the toggle; false does the reverse.
		 */
		public void setArrowMode(boolean auto_reply_status) {
			if(auto_reply_status) {
				toggle.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);
			} else {
				toggle.setVisibility(View.VISIBLE);
				arrow.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Edits the bottom line's existing LayoutParams in place without requesting a layout, so
		 * the new margin shows at the next layout pass.
		 */
		public void setLineMargin(int i) {
	    	RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();
	    	layout.leftMargin= i;
	    }
		
		/**
		 * Like ToggleSwitch.setChecked, this neither redraws the switch nor calls its listener.
		 */
		public void setToggleChecked(boolean checked) {
			toggle.setChecked(checked);
		}
		
		public void setTitleColor(int c) {
			titleText.setTextColor(c);
		}
		
		public void setTitleSize(int s) {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			//extend toggle touch area
			if (toggle.getVisibility() == View.VISIBLE) {
				Rect bounds = new Rect(r - toggle.getWidth() - Utils.getRealPixel2(80), 0, r, b);
				setTouchDelegate(new TouchDelegate(bounds, toggle));
			}
		};
	}
	
	/**
	 * Callback from ToggleSwitch with the switch that changed and its new checked state.
	 */
	interface ToggleListener {
		void onToggle(ToggleSwitch toggle, boolean state);
	}
}
