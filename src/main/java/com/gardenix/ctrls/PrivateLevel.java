/*
 * Lets the user choose a public or a private visibility level from a two-row vertical list. Each
 * row is a LevelOption with an icon, title, description, check icon and bottom divider. A shared
 * click listener checks the tapped row, unchecks the other and records "public" or "private" in
 * selectedLevel. setSelectedLevel applies the same choice from code.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class PrivateLevel extends LinearLayout{
	/**
	 * The three arrays are parallel: index 0 describes the public row and index 1 the private row.
	 */
	private int[] levelIcons = {R.drawable.privacy_levels_public, R.drawable.privacy_levels_private};
	private String[] levelTitles = {"公开", "私密"};
	private String[] levelDescs = {"用户将可以在您的个人主页看到", "可在私聊或分享会群聊中发送您的私密私货"};
	private LevelOption publicOption, privateOption;
	private String selectedLevel;
	
	public PrivateLevel(Context context) {
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(122));
		publicOption = new LevelOption(context, levelIcons[0], levelTitles[0], levelDescs[0]);
		// optionClickListener is a field initializer, so it is already set when the constructor
		// reaches initViews.
		publicOption.setOnClickListener(this.optionClickListener);
		// The public row starts checked, but selectedLevel stays null until a click or a
		// setSelectedLevel call.
		publicOption.setSelected(true);
		this.addView(publicOption, lp);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(122));
		privateOption = new LevelOption(context, levelIcons[1], levelTitles[1], levelDescs[1]);
		privateOption.setOnClickListener(this.optionClickListener);
		// The private row is the last one, so it shows no divider below it.
		privateOption.setDividerVisible(false);
		this.addView(privateOption, lp);
		
	}
	
	public String getSelectedLevel() {
		return selectedLevel;
	}
	
	public void setSelectedLevel(String level) {
		// Null or empty input is ignored. Any string other than "public" or "private" is stored
		// without changing which row is checked.
		if (!TextUtils.isEmpty(level)) {
			selectedLevel = level;
			if (level.equals("public")) {
				publicOption.setSelected(true);
				privateOption.setSelected(false);
			} else if (level.equals("private")) {
				publicOption.setSelected(false);
				privateOption.setSelected(true);
			}
		}
	}
	
	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Rows are told apart by identity, comparing the clicked view with the two stored
			// options.
			if (v == publicOption) {
				publicOption.setSelected(true);
				privateOption.setSelected(false);
				selectedLevel = "public";
			} else if (v == privateOption) {
				publicOption.setSelected(false);
				privateOption.setSelected(true);
				selectedLevel = "private";
			}
		}
	};
	
	/**
	 * One selectable row; only the check icon on the right shows whether it is selected.
	 */
	private class LevelOption extends RelativeLayout {
		private int iconRes;
		private String title;
		private String description;
		private ImageView checkIcon;
		private View divider;
		
		public LevelOption(Context context, int iconRes, String title, String description) {
			super(context);
			this.iconRes = iconRes;
			this.title = title;
			this.description = description;	
			initViews(context);
		}
		
		@SuppressWarnings("deprecation")
		private void initViews(Context context) {
			this.setBackground(Utils.newSelector(context, R.color.white, R.color.chat_item_cilck));	
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin = Utils.getRealPixel2(30);
			ImageView iconView = new ImageView(context);
			iconView.setScaleType(ScaleType.CENTER_CROP);
			iconView.setImageResource(this.iconRes);
			// The icon needs an id so that RIGHT_OF can place the text column to its right.
			iconView.setId(Utils.generateViewId());
			this.addView(iconView, lp);
			
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
			lp.leftMargin = Utils.getRealPixel2(28);
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			this.addView(textLayout, lp);
			
			LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			tv.setTextColor(0xff333333);
			tv.setText(title);
			textLayout.addView(tv, textLP);
			
			textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textLP.topMargin = Utils.getRealPixel2(6);
			tv = new TextView(context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tv.setTextColor(0xffaaaaaa);
			tv.setText(description);
			textLayout.addView(tv, textLP);
			
			lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(28), Utils.getRealPixel2(28));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = Utils.getRealPixel2(30);
			checkIcon = new ImageView(context);
			checkIcon.setScaleType(ScaleType.CENTER_CROP);
			checkIcon.setImageResource(R.drawable.chatpage_report_sel);
			// Hidden until setSelected(true) is called.
			checkIcon.setVisibility(View.GONE);
			this.addView(checkIcon, lp);
			
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The divider starts at the same 30-pixel scaled inset as the icon.
			lp.leftMargin = Utils.getRealPixel2(30);
			divider = new View(context);
			divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			this.addView(divider, lp);
		}
		
		public void setDividerMargins(int leftMargin, int rightMargin) {
			// Edits the divider's existing params and sets them back, so the new margins are
			// applied in the next layout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
			lp.leftMargin = leftMargin;
			lp.rightMargin = rightMargin;
			divider.setLayoutParams(lp);
		}
		
		public void setDividerVisible(boolean visible) {
			if (visible) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void setSelected(boolean selected) {
			// Does not call super, so the view's own selected state stays unchanged; only the
			// check icon's visibility shows the choice.
			if (selected) {
				checkIcon.setVisibility(View.VISIBLE);
			} else {
				checkIcon.setVisibility(View.GONE);
			}
		}
	}
}
