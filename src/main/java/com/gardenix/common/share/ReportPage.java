/*
 * Builds the report screen in code: a top bar with a back button and title, then a scroll area
 * holding the reason list, a description box and the submit button. setReportParams stores the
 * type and id and starts loading reasons. The response fills reasonLayout with one tappable row
 * per reason, or turns reasonTips into a retry entry. Tapping a row records selectedReason and
 * marks only that row. submit requires a chosen reason, then hands off to the listener or sends
 * the report itself, with submitting blocking repeat sends until the answer arrives.
 */
package com.gardenix.common.share;

import android.app.Activity;
import android.content.Context;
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

import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ReportReasonData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Report (or, for a trade, complaint) page. The reasons come from the server for the report type;
 * the user picks one, may add a description and submits. Without an OnReportClickListener the page
 * sends the report itself and closes once the server accepts it; with one, the listener gets the
 * chosen reason and description and does the sending (the page stays open for it).
 */
public class ReportPage extends BasePage {
	public static final String TYPE_USER = "user";
	public static final String TYPE_TRADE = "trade";

	/**
	 * Stays null until setReportParams is called.
	 */
	private String type;
	private String detailId;
	/**
	 * Null until a row is tapped, and reset to null whenever the reasons are reloaded.
	 */
	private String selectedReason;
	private OnReportClickListener reportClickListener;

	private TextView titleText;
	private LinearLayout reasonLayout;
	private TextView reasonTips;
	private EditText descriptionEdit;
	private TextView submitButton;
	/**
	 * Holds only the reason rows, kept apart so setReasons can remove them while reasonTips stays
	 * in reasonLayout.
	 */
	private List<TextView> reasonViews = new ArrayList<TextView>();
	/**
	 * Set while the page's own report request is pending; the listener path never sets it.
	 */
	private boolean submitting;

	public interface OnReportClickListener {
		/**
		 * @param reason the chosen reason
		 * @param description what the user wrote, may be empty
		 */
		void onReportClick(String reason, String description);
	}

	public ReportPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(getResources().getColor(R.color.app_bg_color));
		setClickable(true);

		RelativeLayout topBar = new RelativeLayout(context);
		// The bar needs an id so the scroll view can be placed BELOW it.
		topBar.setId(Utils.generateViewId());
		topBar.setBackgroundColor(0xffffffff);
		addView(topBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ImageView backButton = new ImageView(context);
		backButton.setScaleType(ImageView.ScaleType.CENTER);
		backButton.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
		backButton.setImageResource(R.drawable.framework_back_btn_normal);
		// Back goes through the activity's back handling, the same route taken after a successful
		// report.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		});
		topBar.addView(backButton, rlp);

		rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		titleText.setTextColor(0xff333333);
		titleText.setText("举报");
		topBar.addView(titleText, rlp);

		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.BELOW, topBar.getId());
		ScrollView scrollView = new ScrollView(context);
		addView(scrollView, rlp);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(content, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView reasonTitle = new TextView(context);
		reasonTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		reasonTitle.setTextColor(0xff999999);
		reasonTitle.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(25), Utils.getRealPixel2(30), Utils.getRealPixel2(15));
		reasonTitle.setText("请选择原因");
		content.addView(reasonTitle, llp);

		reasonLayout = new LinearLayout(context);
		reasonLayout.setOrientation(LinearLayout.VERTICAL);
		reasonLayout.setBackgroundColor(0xffffffff);
		content.addView(reasonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Loading text, and the retry entry when the reasons could not be loaded.
		reasonTips = new TextView(context);
		reasonTips.setGravity(Gravity.CENTER);
		reasonTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		reasonTips.setTextColor(0xff999999);
		reasonTips.setPadding(0, Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30));
		// The tips stay clickable even while loading, so a tap then starts another request.
		reasonTips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadReasons();
			}
		});
		reasonLayout.addView(reasonTips, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(220));
		llp.topMargin = Utils.getRealPixel2(25);
		descriptionEdit = new EditText(context);
		descriptionEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		descriptionEdit.setBackgroundColor(0xffffffff);
		descriptionEdit.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(20), Utils.getRealPixel2(30), Utils.getRealPixel2(20));
		descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		descriptionEdit.setTextColor(0xff333333);
		descriptionEdit.setHint("补充说明（选填）");
		content.addView(descriptionEdit, llp);

		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		llp.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(50), Utils.getRealPixel2(30), Utils.getRealPixel2(50));
		submitButton = new TextView(context);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		submitButton.setTextColor(0xffffffff);
		submitButton.setBackgroundColor(0xfffead20);
		submitButton.setText("提交");
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		content.addView(submitButton, llp);
	}

	/**
	 * @param type what is reported: "user", "trade"...; it selects the server's reason list
	 * @param detailId id of the reported user, order...
	 */
	public void setReportParams(String type, String detailId) {
		this.type = type;
		this.detailId = detailId;
		// Any type other than trade, including user, gets the report title.
		titleText.setText(TYPE_TRADE.equals(type) ? "投诉" : "举报");
		// Each call reloads the reasons, so calling it again with another type replaces the list.
		loadReasons();
	}

	public void setOnReportClickListener(OnReportClickListener listener) {
		reportClickListener = listener;
	}

	private void loadReasons() {
		reasonTips.setText("正在加载...");
		reasonTips.setVisibility(View.VISIBLE);
		// The type chooses which reason list the server returns; the answer arrives in
		// reasonListener.
		RequestUtils.getReportReason(type, reasonListener);
	}

	private void setReasons(List<String> reasons) {
		// Old rows are removed before new ones are added, so a retry does not duplicate the list,
		// and the previous choice is cleared with them.
		for (TextView v : reasonViews) {
			reasonLayout.removeView(v);
		}
		reasonViews.clear();
		selectedReason = null;
		for (final String reason : reasons) {
			final TextView item = new TextView(getContext());
			item.setGravity(Gravity.CENTER_VERTICAL);
			item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			item.setTextColor(0xff333333);
			item.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
			item.setText(reason);
			// The tag keeps the bare reason so selectReason can add and remove the check mark. A
			// chosen "abc" row reads "✓ abc" and goes back to "abc" when another row is picked.
			item.setTag(reason);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectReason(item, reason);
				}
			});
			reasonLayout.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));
			reasonViews.add(item);
		}
	}

	private void selectReason(TextView item, String reason) {
		selectedReason = reason;
		for (TextView v : reasonViews) {
			// Identity comparison marks exactly the tapped row; every other row is reset.
			boolean selected = v == item;
			v.setSelected(selected);
			v.setTextColor(selected ? 0xfffead20 : 0xff333333);
			v.setText(selected ? "✓ " + v.getTag() : (String) v.getTag());
		}
	}

	private void submit() {
		// The reason check runs before the listener branch, so the listener is only ever called
		// with a chosen reason.
		if (TextUtils.isEmpty(selectedReason)) {
			Toast.makeText(getContext(), "请选择原因", Toast.LENGTH_SHORT).show();
			return;
		}
		// Trimmed, so a description of only spaces arrives as an empty string.
		String description = descriptionEdit.getText().toString().trim();
		// With a listener, the page neither sends, closes nor blocks repeat taps; each tap calls
		// the listener again.
		if (reportClickListener != null) {
			reportClickListener.onReportClick(selectedReason, description);
			return;
		}
		if (submitting) {
			return;
		}
		submitting = true;
		submitButton.setText("正在提交...");
		RequestUtils.report(detailId, type, selectedReason, description, reportListener);
	}

	private OnResponseListener<ReportReasonData> reasonListener = new OnResponseListener<ReportReasonData>() {
		@Override
		public void onCacheCallback(ReportReasonData result) {
		}

		@Override
		public void onResponse(ReportReasonData result, String errorString, int code) {
			// An empty or missing list counts as failure. The tips then become the retry entry,
			// and any rows shown before stay.
			if (result != null && result.list != null && result.list.size() > 0) {
				reasonTips.setVisibility(View.GONE);
				setReasons(result.list);
			} else {
				reasonTips.setText("加载失败，点击重试");
			}
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
		}
	};

	private OnResponseListener<Common> reportListener = new OnResponseListener<Common>() {
		@Override
		public void onCacheCallback(Common result) {
		}

		@Override
		public void onResponse(Common result, String errorString, int code) {
			// Reset before the result is checked, so a failed send can be retried with another
			// tap.
			submitting = false;
			submitButton.setText("提交");
			// Both toasts prefer the server's message and fall back to a fixed text when it sends
			// none.
			if (result != null && DataResult.isSuccess(result.result)) {
				Toast.makeText(getContext(), TextUtils.isEmpty(result.message) ? "提交成功" : result.message, Toast.LENGTH_SHORT).show();
				((Activity) getContext()).onBackPressed();
			} else {
				String msg = result != null && !TextUtils.isEmpty(result.message) ? result.message : "提交失败，请稍后再试";
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
		}
	};

	@Override
	public void onClose() {
		// Both listeners are detached from RequestUtils before the base page closes.
		RequestUtils.removeOnResponseListener(reasonListener);
		RequestUtils.removeOnResponseListener(reportListener);
		super.onClose();
	}
}
