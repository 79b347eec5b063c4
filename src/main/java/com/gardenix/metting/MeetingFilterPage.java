/*
 * Builds a dimmed full-screen popup holding a white panel, with one row of pill buttons per filter
 * group and an OK button below. Tapping a pill changes the pending classify or status value and
 * re-highlights its row through updateOptions. OK marks the page as selected, closes it and
 * reports both values; the other ways of closing reach onClose with selected still false and
 * report a cancel. All views are built in the constructor from the given values, so a null filter
 * yields only the OK button.
 */
package com.gardenix.metting;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.FlowLayout;
import com.gardenix.framework.BasePage;
import com.gardenix.metting.MeettingHomePage.OnFilterOptionSelectedListener;
import com.gardenix.request.bean.Filter;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down under the filter button of MeettingHomePage: the classify options and the status
 * options of the meeting list, one of each chosen. "确定" hands the two values to the listener;
 * a tap outside the panel or back closes it as canceled.
 */
public class MeetingFilterPage extends BasePage {
	/**
	 * The option lists to show; null means no sections are built.
	 */
	private Filter filter;
	/**
	 * Pending choices: they start as the caller's values, pill taps change them, and they are
	 * handed out only on OK.
	 */
	private String classify;
	private String status;
	private OnFilterOptionSelectedListener filterListener;
	/**
	 * Becomes true once OK is tapped, which tells onClose not to report a cancel.
	 */
	private boolean selected;

	/**
	 * The pill views of each group, each tagged with its Filter.FilterOption so that a click can
	 * be mapped back to a value.
	 */
	private List<TextView> classifyViews = new ArrayList<TextView>();
	private List<TextView> statusViews = new ArrayList<TextView>();
	private TextView okButton;

	public MeetingFilterPage(Context context, Filter filter, String classify, String status) {
		super(context);
		this.filter = filter;
		this.classify = classify;
		this.status = status;
		initView(context);
	}

	public void setFilterListener(OnFilterOptionSelectedListener listener) {
		filterListener = listener;
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The page itself receives only taps on the dim backdrop, because the clickable panel
			// takes the taps inside it.
			if (v == MeetingFilterPage.this) {
				Main.getInstance().closePopupPage(MeetingFilterPage.this);
			} else if (v == okButton) {
				// Set before closing, so that onClose, if it runs during the close, sees that a
				// choice was made and skips onCanceled.
				selected = true;
				Main.getInstance().closePopupPage(MeetingFilterPage.this);
				if (filterListener != null) {
					filterListener.onSelected(classify, status);
				}
			} else if (classifyViews.contains(v)) {
				// Only the pending value changes here; nothing is reported until OK.
				classify = ((Filter.FilterOption) v.getTag()).value;
				updateOptions(classifyViews, classify);
			} else if (statusViews.contains(v)) {
				status = ((Filter.FilterOption) v.getTag()).value;
				updateOptions(statusViews, status);
			}
		}
	};

	private void initView(Context context) {
		setBackgroundColor(0x99000000);
		setOnClickListener(clickListener);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The triangle is placed 10 scaled units above the bottom of the top bar, so it overlaps
		// the bar's lower edge.
		params.topMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)) - Utils.getRealPixel2(10);
		params.leftMargin = Utils.getRealPixel2(30);
		ImageView triangle = new ImageView(context);
		triangle.setId(Utils.generateViewId());
		triangle.setImageResource(R.drawable.index_filter_triangle);
		addView(triangle, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, triangle.getId());
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xffffffff);
		panel.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(10), Utils.getRealPixel2(30), Utils.getRealPixel2(30));
		// the panel keeps its taps, so only a tap outside it closes the page
		panel.setClickable(true);
		addView(panel, params);

		// Each group is highlighted as soon as it is built, so the starting values show before the
		// first tap.
		if (filter != null) {
			addSection(panel, "分类", filter.classify_type, classifyViews);
			updateOptions(classifyViews, classify);
			addSection(panel, "状态", filter.status_type, statusViews);
			updateOptions(statusViews, status);
		}

		okButton = new TextView(context);
		okButton.setText("确定");
		okButton.setGravity(Gravity.CENTER);
		okButton.setTextColor(0xffffffff);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xfffebf27);
		bg.setCornerRadius(Utils.getRealPixel2(8));
		okButton.setBackgroundDrawable(bg);
		okButton.setOnClickListener(clickListener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		lp.topMargin = Utils.getRealPixel2(40);
		panel.addView(okButton, lp);
	}

	private void addSection(LinearLayout panel, String title, List<Filter.FilterOption> options, List<TextView> views) {
		// An empty group adds neither a title nor pills, and its view list stays empty, so
		// updateOptions then changes nothing.
		if (options == null || options.isEmpty()) {
			return;
		}
		TextView titleView = new TextView(getContext());
		titleView.setText(title);
		titleView.setTextColor(0xff999999);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(30);
		panel.addView(titleView, lp);

		FlowLayout flowLayout = new FlowLayout(getContext());
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(20);
		panel.addView(flowLayout, lp);
		for (Filter.FilterOption option : options) {
			TextView item = new TextView(getContext());
			item.setText(option.name);
			item.setTag(option);
			item.setGravity(Gravity.CENTER);
			item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			item.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
			item.setOnClickListener(clickListener);
			FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
			flp.rightMargin = Utils.getRealPixel2(20);
			flp.bottomMargin = Utils.getRealPixel2(20);
			flowLayout.addView(item, flp);
			views.add(item);
		}
	}

	/**
	 * Marks the option whose value is the chosen one; with no choice yet the first option (the
	 * list's "all") is marked.
	 */
	private void updateOptions(List<TextView> views, String value) {
		// The first pass checks whether any option holds the value, and the second colours the
		// pills. With options x and y and value y, only y is lit. With a null or unknown value the
		// first pill is lit, but the pending value itself stays as it was and is what OK hands
		// out.
		boolean found = false;
		for (TextView v : views) {
			found |= ((Filter.FilterOption) v.getTag()).value != null && ((Filter.FilterOption) v.getTag()).value.equals(value);
		}
		for (int i = 0; i < views.size(); i++) {
			TextView v = views.get(i);
			String optionValue = ((Filter.FilterOption) v.getTag()).value;
			boolean on = found ? optionValue != null && optionValue.equals(value) : i == 0;
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(180);
			bg.setColor(on ? 0xfffebf27 : 0xfff6f6f6);
			v.setBackgroundDrawable(bg);
			v.setTextColor(on ? 0xffffffff : 0xff666666);
		}
	}

	/**
	 * Back is consumed and closes the popup; selected stays false, so onClose reports a cancel.
	 */
	@Override
	public boolean onBack() {
		Main.getInstance().closePopupPage(this);
		return true;
	}

	@Override
	public void onClose() {
		// A cancel is reported for backdrop taps and back alike, since neither of them sets
		// selected.
		if (!selected && filterListener != null) {
			filterListener.onCanceled();
		}
		super.onClose();
	}
}
