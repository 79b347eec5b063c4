/*
 * Shows a paged list of frozen records below a top bar and a balance strip, and lets the user
 * unfreeze an entry. Requests go out through RequestUtils to listListener. Its callback fills the
 * balance strip, appends rows to frozenList and switches between the list and the StatusTips
 * overlay. loadedCount is the offset shared by loadData, refreshData and that callback. Tapping a
 * row's button either opens an UnfreezeConfirmPage or sends the unfreeze request at once;
 * selectedFrozen carries the chosen record from the row to clickListener and operateListener, and
 * a successful unfreeze calls refreshData to reload from offset zero.
 */
package com.gardenix.reward;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ForzenListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ForzenListPage extends BasePage{
	private int backgroundColor = 0xfff7f7f9;
	private TextView titleView;
	private ImageView backButton;
	private ListView listView;
	private FrozenListAdapter adapter;

	private StatusTips statusTips;
	
	
	private LinearLayout balanceLayout;

	
	/**
	 * Offset of the next page to request, counted as rows received since the last reset; zero
	 * means the next non-empty response replaces frozenList instead of appending to it.
	 */
	private int loadedCount = 0;
	/**
	 * Rows requested per load-more call, and also the threshold for treating a response as the
	 * last page.
	 */
	private int pageSize = 20;

	/**
	 * Horizontal padding of each row, read in a field initializer, which runs after the super
	 * constructor so getContext() is already available.
	 */
	int pageMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
	
	private PullToRefreshLayout refreshLayout;
	
	int dividerColor = 0xffebebeb;
	
	/**
	 * Backing data for FrozenListAdapter, which reads it directly by position; only listListener
	 * clears it or appends to it.
	 */
	private List<ForzenListData.Forzen> frozenList = new ArrayList<ForzenListData.Forzen>();

	public ForzenListPage(Context context) {
		super(context);
		
		// initViews ends with loadData, so the first request starts as soon as the page is
		// constructed.
		initViews();
	}
	
	private void initViews() {
		setBackgroundColor(backgroundColor);
		
		RelativeLayout.LayoutParams rl;
		
		rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topbar = new TopBar(getContext());
		topbar.setId(Utils.generateViewId());
		addView(topbar, rl);

		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		topbar.addView(titleView, rl);

		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(clickListener);
		backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		topbar.addView(backButton, rl);

		
		// Fixed-height strip under the top bar that starts empty and is rebuilt from each response
		// that carries balance data.
		balanceLayout = new LinearLayout(getContext());
		balanceLayout.setBackgroundColor(Color.WHITE);
		balanceLayout.setId(Utils.generateViewId());
		rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(180));
		rl.addRule(RelativeLayout.BELOW, topbar.getId());
		addView(balanceLayout, rl);
		
		
		adapter = new FrozenListAdapter();
		
		refreshLayout = new PullToRefreshLayout(getContext());
		refreshLayout.setRefreshMode(2);
		// Pulling down calls refreshData and pulling up calls loadData through refreshListener.
		refreshLayout.setOnRefreshListener(refreshListener);
		rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list area is placed below the balance strip by id, which is why balanceLayout gets a
		// generated id above.
		rl.addRule(RelativeLayout.BELOW, balanceLayout.getId());
		addView(refreshLayout, rl);
		
		listView = new ListView(getContext());
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(Utils.getRealPixel2(0));
		listView.setCacheColorHint(0);
		listView.setScrollBarColor(0);
		GradientDrawable gd = new GradientDrawable();
		listView.setSelector(gd);
		gd.setColor(Color.TRANSPARENT);
		
		rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, rl);

		// A header holding a 20-unit empty view puts a gap between the balance strip and the first
		// row.
		RelativeLayout headViewParent = new RelativeLayout(getContext());

		View tmp = new View(getContext());
		rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Utils.getRealPixel2(20));
		headViewParent.addView(tmp, rl);

		listView.addHeaderView(headViewParent);

		listView.setAdapter(adapter);
		
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(GONE);
		// Retry requests again from the current loadedCount offset.
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				loadData();
			}
		});
		// While frozenList is empty, the tips replace the list and the balance strip: showing the
		// tips hides both, hiding them shows both again; once rows exist, the layout is left
		// alone.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean visible) {
				if(frozenList == null || frozenList.size() == 0) {
					refreshLayout.setVisibility(visible ? GONE : VISIBLE);
					balanceLayout.setVisibility(visible ? GONE : VISIBLE);
				}
			}
		});
		addView(statusTips, rl);
		
		loadData();
	}
	
	/**
	 * Shared by the back button and the confirm page's two buttons, which it tells apart by
	 * identity; cancelButton and confirmButton stay null until an UnfreezeConfirmPage is built,
	 * and each new page replaces them.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
			// Cancel drops the chosen record before closing the confirm page.
			if(v == cancelButton) {
				selectedFrozen = null;
				((Activity)getContext()).onBackPressed();
			}
			// Confirm sends the unfreeze request for the record stored by the row's button and
			// closes the confirm page; operateListener handles the result and clears
			// selectedFrozen.
			if(v == confirmButton ) {
				if(selectedFrozen != null) {
					showProgress("\u6b63\u5728\u89e3\u51bb...");
					RequestUtils.tradeUnfrozenOperate(selectedFrozen.frozen_id, selectedFrozen.trade_type, operateListener);
					((Activity)getContext()).onBackPressed();
				}
			}
		}
	};
	
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		@Override
		public void onSlidingFinish() {
			// Rebinds the visible rows once the pull animation settles.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onRefresh() {
			refreshData();
		}

		@Override
		public void onLoadMore() {
			loadData();
		}
	};
	
	
	/**
	 * Maps frozenList to FrozenItemView rows; getItem and getItemId carry no data, so only the
	 * position is used.
	 */
	private class FrozenListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return frozenList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Reuses a recycled row when one is given, so bindData must overwrite every field it
			// shows.
			if(convertView == null) {
				v = new FrozenItemView(getContext());
			} else {
				v = convertView;
			}
			if(v instanceof FrozenItemView) {
				FrozenItemView frozenItemView = ((FrozenItemView) v);
				frozenItemView.bindData(frozenList.get(position));
				
				// Only the final row hides its divider. With 3 records, positions 0 and 1 show it
				// and position 2 does not. Both branches set it because rows are reused at other
				// positions.
				if(position == getCount() - 1) {
					frozenItemView.dividerView.setVisibility(View.GONE);
				} else {
					frozenItemView.dividerView.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
		
	}
	
	
	
	/**
	 * Row with a round type icon, title, time and price text, and a rounded action button on the
	 * right; it keeps the bound record so its button knows what to act on.
	 */
	class FrozenItemView extends RelativeLayout {

		private RoundedImageView coverImage;
		private TextView actionButton;
		private TextView titleView;
		private TextView priceView;
		private TextView timeView;
		
		private View dividerView;
		
		private ForzenListData.Forzen frozen;

		public FrozenItemView(Context context) {
			super(context);
			
			buildLayout();
		}
		
		private void buildLayout() {
			setBackgroundColor(Color.WHITE);
			// No bottom padding here; the info column adds its own, so the divider sits on the
			// row's bottom edge.
			setPadding(pageMargin, Utils.getRealPixel2(25), pageMargin, 0);
			
			LayoutParams lp;
			
			coverImage = new RoundedImageView(getContext());
			coverImage.setId(Utils.generateViewId());
			coverImage.setOval(true);
			coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverImage.setImageResource(R.drawable.default_image_bg);
			lp = new LayoutParams(Utils.getRealPixel2(90), Utils.getRealPixel2(90));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(coverImage, lp);
			
			actionButton = new TextView(getContext());
			actionButton.setId(Utils.generateViewId());
			actionButton.setText("\u89e3\u51bb");
			actionButton.setGravity(Gravity.CENTER);
			actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			actionButton.setOnClickListener(actionClickListener);
			
			lp = new LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(60));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(actionButton, lp);
			setButtonStyle(false);
			
			LinearLayout infoLayout = new LinearLayout(getContext());
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(40), Utils.getRealPixel2(25));
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The info column sits between the icon and the button, so a long title is cut with an
			// ellipsis instead of running under the button.
			lp.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
			lp.addRule(RelativeLayout.LEFT_OF, actionButton.getId());
			addView(infoLayout, lp);
			
			titleView = new TextView(getContext());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleView.setTextColor(0xff333333);
			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			infoLayout.addView(titleView, llp);
			
			timeView = new TextView(getContext());
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			timeView.setTextColor(0xff999999);
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(5);
			infoLayout.addView(timeView, llp);
			
			priceView = new TextView(getContext());
			priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			priceView.setTextColor(0xfffe9920);
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(8);
			infoLayout.addView(priceView, llp);
			
			dividerView = new View(getContext());
			dividerView.setBackgroundColor(dividerColor);
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(dividerView, lp);
		}
		
		/**
		 * With true, the button gets a pressed-state selector and matching text colours; with
		 * false, it shows one static light outline and light text.
		 */
		private void setButtonStyle(Boolean frozen) {
			GradientDrawable gradientDrawable1 = new GradientDrawable();
			gradientDrawable1.setCornerRadius(180);
			gradientDrawable1.setStroke(Utils.getRealPixel2(1), 0xff999999);
			
			GradientDrawable gradientDrawable2 = new GradientDrawable();
			gradientDrawable2.setCornerRadius(180);
			gradientDrawable2.setStroke(Utils.getRealPixel2(1), 0xffcccccc);
			
			if(frozen) {
				actionButton.setTextColor(Utils.createColorStateList(0xff999999, 0xffcccccc));
				actionButton.setBackgroundDrawable(Utils.newSelector(gradientDrawable1, gradientDrawable2));
			} else {
				actionButton.setTextColor(0xffcccccc);
				actionButton.setBackgroundDrawable(gradientDrawable2);
			}
			
		}
		
		/**
		 * A null record clears all three texts; otherwise each null field becomes empty text, so
		 * values from a reused row don't show through. The button style follows frozenAble().
		 */
		public void bindData(ForzenListData.Forzen fozen) {
			this.frozen = fozen;
			if(fozen == null) {
				titleView.setText("");
				timeView.setText("");
				priceView.setText("");
				coverImage.setBackgroundResource(R.drawable.default_image_bg);
			}else {
				if(fozen.title != null) {
					titleView.setText(fozen.title);
				} else {
					titleView.setText("");
				}
				if(fozen.add_time != null) {
					timeView.setText(fozen.add_time);
				} else {
					timeView.setText("");
				}
				if(fozen.price != null) {
					priceView.setText(fozen.price);
				} else {
					priceView.setText("");
				}

				setButtonStyle(fozen.frozenAble());
				
				// Only the two listed trade types get their own icon; any other non-null type uses
				// the default image.
				if(fozen.trade_type != null) {
					if(fozen.trade_type.equals("custom")) {//定制
						coverImage.setImageResource(R.drawable.frozen_customize);
					}else if(fozen.trade_type.equals("requirement")){//悬赏帖
						coverImage.setImageResource(R.drawable.frozen_reward);
					}else{
						coverImage.setImageResource(R.drawable.default_image_bg);
					}
				}
			}
		}
		
		/**
		 * A record with frozenAble() true goes through the confirm page. Otherwise, a non-blank
		 * reason is shown in an alert and nothing is sent. With no reason, the unfreeze request
		 * goes out directly with a progress dialog and no confirmation.
		 */
		private OnClickListener actionClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == actionButton && frozen != null) {
					if(frozen.frozenAble()) {//直接弹窗提示
						// Stored on the page so clickListener can read it when the confirm button
						// is pressed.
						selectedFrozen = frozen;
						UnfreezeConfirmPage confirmPage = new UnfreezeConfirmPage(getContext());
						Main.getInstance().popupPage(confirmPage);
					} else {
						if(frozen.reason != null && !frozen.reason.trim().isEmpty()) {
							showAlert(frozen.reason);
						} else {
							showProgress("\u8bf7\u7a0d\u5019...");
							selectedFrozen = frozen;
							RequestUtils.tradeUnfrozenOperate(selectedFrozen.frozen_id, selectedFrozen.trade_type, operateListener);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Record waiting to be unfrozen: set by a row's button, read by the confirm button, and
	 * cleared on cancel and by operateListener after any response.
	 */
	private ForzenListData.Forzen selectedFrozen;
	
	
	
	private TextView cancelButton;
	private TextView confirmButton;
	
	/**
	 * Overlay popped up through Main with a dimmed backdrop and a centred card holding the message
	 * and the cancel and confirm buttons; it closes through the activity's back handling.
	 */
	class UnfreezeConfirmPage extends BasePage {
		
		public UnfreezeConfirmPage(Context context) {
			super(context);
			buildLayout();
		}
		
		private void buildLayout() {
			setBackgroundColor(0x99000000);
			
			// Tapping the dimmed area outside the card closes the page.
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity)getContext()).onBackPressed();
				}
			});
			
			GradientDrawable gd = new GradientDrawable();
			gd.setCornerRadius(12);
			gd.setColor(Color.WHITE);
			
			LinearLayout root = new LinearLayout(getContext());
			root.setOrientation(LinearLayout.VERTICAL);

			root.setBackground(gd);
			root.setGravity(Gravity.CENTER_HORIZONTAL);
			// On Android, setOnClickListener makes the card clickable even with a null listener.
			// Taps on the card are then consumed and don't reach the backdrop's close handler.
			root.setOnClickListener(null);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.setMargins(Utils.getRealPixel2(90), 0, Utils.getRealPixel2(90), 0);
			addView(root, lp);
			
			TextView tv;
			LinearLayout.LayoutParams llp;
			
			tv = new TextView(getContext());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tv.setTextColor(0xff333333);
			tv.setText("\u4f60\u6b63\u5728\u8fdb\u884c\u89e3\u51bb\u64cd\u4f5c");
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(55);
			root.addView(tv, llp);
			
			tv = new TextView(getContext());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setTextColor(0xff666666);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText("\u89e3\u51bb\u540e\u4efb\u52a1\u5c06\u81ea\u52a8\u5173\u95ed\uff0c\u51bb\u7ed3\u7684\n\u91d1\u5e01\u91ca\u653e\u56de\u53ef\u7528\u4f59\u989d");
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin =  Utils.getRealPixel2(20);
			root.addView(tv, llp);
			
			//===分割线
			View divider = new View(getContext());
			divider.setBackgroundColor(dividerColor);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			llp.topMargin = Utils.getRealPixel2(55);
			root.addView(divider, llp);
			
			LinearLayout buttonLayout = new LinearLayout(getContext());
			root.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			GradientDrawable gdn1 = new GradientDrawable();
			gdn1.setCornerRadius(12);
			gdn1.setColor(Color.WHITE);
			
			GradientDrawable gdp1 = new GradientDrawable();
			// Corner pairs run top-left, top-right, bottom-right, bottom-left, so this pressed
			// shape rounds only the bottom-left corner to fit the left-hand cancel button; gdp2
			// rounds only the bottom-right corner for the confirm button.
			gdp1.setCornerRadii(new float[] {0, 0, 0, 0, 0, 0, 12, 12  });
			gdp1.setColor(0xfff6f6f9);
			
			GradientDrawable gdp2 = new GradientDrawable();
			gdp2.setCornerRadii(new float[] {0, 0, 0, 0, 12, 12, 0, 0  });
			gdp2.setColor(0xfff6f6f9);
			
			cancelButton = new TextView(getContext());
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			cancelButton.setTextColor(0xff333333);
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setBackgroundDrawable(Utils.newSelector(gdn1, gdp1));
			cancelButton.setText("\u53d6\u6d88");
			// Both buttons use the page's shared clickListener, which tells them apart by the
			// cancelButton and confirmButton fields.
			cancelButton.setOnClickListener(clickListener);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
			llp.weight = 1;
			buttonLayout.addView(cancelButton, llp);
			
			divider = new View(getContext());
			divider.setBackgroundColor(dividerColor);
			buttonLayout.addView(divider, new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(90)));
			
			confirmButton = new TextView(getContext());
			confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			confirmButton.setTextColor(0xff333333);
			confirmButton.setGravity(Gravity.CENTER);
			confirmButton.setBackgroundDrawable(Utils.newSelector(gdn1, gdp2));
			confirmButton.setText("\u786e\u8ba4\u89e3\u51bb");
			confirmButton.setOnClickListener(clickListener);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
			llp.weight = 1;
			buttonLayout.addView(confirmButton, llp);
		}
	}
	
	/**
	 * One column of the balance strip, with a value above a caption, centred in its share of the
	 * width.
	 */
	class BalanceItemView extends RelativeLayout {
		private TextView valueView;
		private TextView captionView;
		
		public BalanceItemView(Context context) {
			super(context);
			buildLayout();
		}

		private void buildLayout() {
			setBackgroundColor(Color.WHITE);
			
			LayoutParams lp;
			
			LinearLayout root = new LinearLayout(getContext());
			root.setOrientation(LinearLayout.VERTICAL);
			root.setGravity(Gravity.CENTER_HORIZONTAL);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(root, lp);
			
			valueView = new TextView(getContext());
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
			valueView.setTextColor(0xfffe9920);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			root.addView(valueView, llp);
			
			captionView = new TextView(getContext());
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			captionView.setTextColor(0xffaaaaaa);
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(10);
			root.addView(captionView, llp);
		}
		
		public void setValue(String value) {
			valueView.setText(value);
		}
		
		public void setCaption(String caption) {
			captionView.setText(caption);
		}

	}
	
	private ProgressDialog progressDialog;
	
	/**
	 * Handles every list response, both for load-more, which appends, and for refresh, where
	 * loadedCount is zero and the list is replaced.
	 */
	private OnResponseListener<ForzenListData> listListener = new OnResponseListener<ForzenListData>() {
		
		@Override
		public void onResponse(ForzenListData data, String info, int status) {
			// Every response first hides the tips and shows the list; the branches below show the
			// tips again when there is nothing to display.
			statusTips.hide();
			refreshLayout.setBottomEnable(true);
			refreshLayout.setVisibility(View.VISIBLE);
			if(data != null) {
				if(data.title != null) {
					titleView.setText(data.title);
				}
				// The strip is rebuilt on each response that carries balance data. Items get equal
				// weight and a divider goes only between neighbours, so 3 items give 3 columns and
				// 2 dividers.
				if(data.balance != null) {
					balanceLayout.removeAllViews();
					LinearLayout.LayoutParams llp;
					for (int i = 0; i < data.balance.size(); i++) {
						BalanceItemView itemView = new BalanceItemView(getContext());
						itemView.setValue(data.balance.get(i).value);
						itemView.setCaption(data.balance.get(i).title);
						llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						llp.weight = 1;
						balanceLayout.addView(itemView, llp);
						
						if(i != data.balance.size() - 1) {
							View divider = new View(getContext());
							divider.setBackgroundColor(dividerColor);
							llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(80));
							llp.gravity = Gravity.CENTER_VERTICAL;
							balanceLayout.addView(divider, llp);
						}
					}
				}
				if(data.list != null && data.list.size() != 0) {
					// A zero offset marks a first load or a refresh, so old rows are dropped
					// before the new ones are added.
					if(loadedCount == 0) {
						frozenList.clear();
						refreshLayout.setBottomEnable(true);
					}
					frozenList.addAll(data.list);
					loadedCount += data.list.size();
					// A page shorter than pageSize is taken as the last one: 12 rows against 20
					// calls setBottomEnable(false), while a full page of 20 leaves it enabled.
					if(data.list.size() < pageSize) {
						refreshLayout.setBottomEnable(false);
					}
				}else{
					refreshLayout.setBottomEnable(false);
					// A null list, or no rows on a first load, shows the empty state with the
					// server message if given. An empty page after earlier rows only shows a toast
					// and keeps the list.
					if(data.list == null || (data.list != null && data.list.size() == 0 && loadedCount == 0)) {
						frozenList.clear();
						refreshLayout.setVisibility(GONE);
						if(data.message != null && !data.message.isEmpty()) { // 提示信息
							statusTips.showNoContent(data.message);
						} else {
							statusTips.showNoContent("\u6682\u65e0\u51bb\u7ed3\u8bb0\u5f55");
						}
					} else {
						Toast.makeText(getContext(), "\u5df2\u5168\u90e8\u52a0\u8f7d", 0).show();
					}
				}
			
				// Ends the pull or load-more animation in both branches.
				refreshLayout.onRefreshFinish();
			} else {
				// A failed request shows the failure tip only when nothing is on screen; otherwise
				// the existing rows stay.
				if(frozenList.size() == 0) {
					statusTips.showAccessFail();
				}
				refreshLayout.onRefreshFinish();
			}
		}

		@Override
		public void onCacheCallback(ForzenListData data) {
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The loading tip appears only while the list is empty, so a pull refresh or load-more
			// keeps the current rows visible.
			if(state != RequestContoller.RequestState.FINISH && frozenList.size() == 0) {
				statusTips.showLoading();
			}
		}
	};
	
	OnResponseListener<Common> operateListener = new OnResponseListener<Common>() {
		
		@Override
		public void onResponse(Common data, String info, int status) {
			// The progress dialog is closed for every response, including a null one, and
			// selectedFrozen is cleared in every case as well.
			hideProgress();
			if(data != null) {
				if(DataResult.isSuccess(data.result)) {
					Toast toast = Toast.makeText(getContext(), data.message , 0);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					// On success, the list is reloaded from the start so that the unfrozen record
					// and the balances are fetched again.
					refreshData();
				} else {
					showAlert(data.message);
				}
			}
			selectedFrozen = null;
		}

		@Override
		public void onCacheCallback(Common data) {
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
	};
	
	/**
	 * A null message shows nothing; the dialog only offers a button that dismisses it.
	 */
	private void showAlert(String info) {
		if (info != null) {
			final AlertDialog dialog = new AlertDialog(getContext());
			dialog.setMessage(info);
			dialog.setNegativeButton("\u53d6\u6d88", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * One ProgressDialog is created on first use and reused after that; a null message keeps the
	 * previous text.
	 */
	private void showProgress(String info) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
		}
		if (info != null) {
			progressDialog.setMessage(info);
		}
		progressDialog.show();
	}
	
	/**
	 * Reloads everything shown so far in one request from offset zero: with 45 rows loaded it asks
	 * for 45, with 10 it asks for pageSize, 20. Resetting loadedCount before the call makes
	 * listListener replace frozenList instead of appending.
	 */
	private void refreshData() {
		int count = (loadedCount > pageSize) ? loadedCount : pageSize;
		loadedCount = 0;
		RequestUtils.getForzenList(loadedCount, count, listListener);
	}
	
	/**
	 * Requests the next page from loadedCount; listListener advances the offset when rows arrive.
	 */
	public void loadData() {
		RequestUtils.getForzenList(loadedCount, pageSize, listListener);
	}
	
	@Override
	public void onClose() {
		// Unregisters both response listeners before the base class closes the page.
		RequestUtils.removeOnResponseListener(listListener);
		RequestUtils.removeOnResponseListener(operateListener);
		super.onClose();
	}
}
