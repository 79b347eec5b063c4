/*
 * Pairs each smiley text from a string resource with a drawable id from a fixed table, and shows
 * the pairs in a ViewPager with a dot row under it. Pages are built only when the pager asks for
 * them. Each page's grid maps a cell position back to an index in the shared emojis list by adding
 * the page's start offset. Page changes recolour the dots.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;

/**
 * 表情面板：表情分页显示，每页3行7格，最后一格是删除键。点表情回调onItemChoose(表情的图和"[微笑]"样的文字)，
 * 点删除键回调onClickDel。
 */
public class EmojiLayout extends LinearLayout {
	public interface OnItemChooseListener {
		void onItemChoose(EmojiInfo emojiInfo);

		void onClickDel();
	}

	private static final int COLUMNS = 7;
	private static final int ROWS = 3;
	/**
	 * 7 * 3 - 1 = 20 emojis per page; cell index 20, the 21st, is the delete key.
	 */
	private static final int PAGE_SIZE = COLUMNS * ROWS - 1;

	/**
	 * The i-th id is paired with the i-th text of default_smiley_texts.
	 */
	private static final int[] EMOJI_RES_IDS = {
		R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03, R.drawable.emoji_04, R.drawable.emoji_05,
		R.drawable.emoji_06, R.drawable.emoji_07, R.drawable.emoji_08, R.drawable.emoji_09, R.drawable.emoji_10,
		R.drawable.emoji_11, R.drawable.emoji_12, R.drawable.emoji_13, R.drawable.emoji_14, R.drawable.emoji_15,
		R.drawable.emoji_16, R.drawable.emoji_17, R.drawable.emoji_18, R.drawable.emoji_19, R.drawable.emoji_20,
		R.drawable.emoji_21, R.drawable.emoji_22, R.drawable.emoji_23, R.drawable.emoji_24, R.drawable.emoji_25,
		R.drawable.emoji_26, R.drawable.emoji_27, R.drawable.emoji_28, R.drawable.emoji_29, R.drawable.emoji_30,
		R.drawable.emoji_31, R.drawable.emoji_32, R.drawable.emoji_33, R.drawable.emoji_34, R.drawable.emoji_35,
		R.drawable.emoji_36, R.drawable.emoji_37, R.drawable.emoji_38, R.drawable.emoji_39, R.drawable.emoji_40,
		R.drawable.emoji_41, R.drawable.emoji_42, R.drawable.emoji_43, R.drawable.emoji_44, R.drawable.emoji_45,
		R.drawable.emoji_46, R.drawable.emoji_47, R.drawable.emoji_48, R.drawable.emoji_49, R.drawable.emoji_50
	};

	private ArrayList<EmojiInfo> emojis = new ArrayList<EmojiInfo>();
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private OnItemChooseListener itemChooseListener;

	public EmojiLayout(Context context) {
		super(context);
		initViews(context);
	}

	public void setOnItemChooseListener(OnItemChooseListener l) {
		itemChooseListener = l;
	}

	private void initViews(Context context) {
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFFAFAFA);

		String[] names = getResources().getStringArray(R.array.default_smiley_texts);
		// The list stops at the shorter of the two arrays: 50 ids and 60 texts give 50 emojis.
		for (int i = 0; i < names.length && i < EMOJI_RES_IDS.length; i++) {
			EmojiInfo info = new EmojiInfo();
			info.resId = EMOJI_RES_IDS[i];
			info.resName = names[i];
			emojis.add(info);
		}

		// Rounds up: 50 emojis give (50 + 19) / 20 = 3 pages holding 20, 20 and 10. With no emojis
		// there are 0 pages and no dots.
		final int pageCount = (emojis.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		// Three rows of 90 scaled pixels, plus 40 more.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90) * ROWS + Utils.getRealPixel2(40));
		viewPager = new ViewPager(context);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageCount;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Works because instantiateItem returns the page view itself as the key object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is rebuilt whenever the pager instantiates it, and destroyItem removes
				// it again.
				View page = buildPage(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		addView(viewPager, lp);

		lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(40));
		dotsLayout = new LinearLayout(context);
		dotsLayout.setGravity(Gravity.CENTER);
		addView(dotsLayout, lp);
		for (int i = 0; i < pageCount; i++) {
			LayoutParams dotLp = new LayoutParams(Utils.getRealPixel2(12), Utils.getRealPixel2(12));
			dotLp.leftMargin = Utils.getRealPixel2(8);
			dotLp.rightMargin = Utils.getRealPixel2(8);
			View dot = new View(context);
			dotsLayout.addView(dot, dotLp);
		}
		// Marks the first page before any swipe happens.
		updateDots(0);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots(position);
			}
		});
	}

	/**
	 * Every dot gets a new oval drawable on each change; the current page's dot is the darker one.
	 */
	private void updateDots(int current) {
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == current ? 0xFF999999 : 0xFFDDDDDD);
			dotsLayout.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	/**
	 * 第page页：该页的表情，不足一页时空着，最后一格是删除键
	 */
	private View buildPage(int page) {
		// Example: page 2 of 50 emojis gives start 40 and count min(20, 10) = 10, so cells 10 to
		// 19 are blank.
		final int start = page * PAGE_SIZE;
		final int count = Math.min(PAGE_SIZE, emojis.size() - start);
		GridView gridView = new GridView(getContext());
		gridView.setNumColumns(COLUMNS);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setSelector(R.color.transparent);
		gridView.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(20), Utils.getRealPixel2(20), 0);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Always 21 cells, so the delete key stays in the last cell even on a short page.
				return PAGE_SIZE + 1;
			}

			@Override
			public Object getItem(int position) {
				return position < count ? emojis.get(start + position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Cells are recycled, and every branch below sets the image, so a reused cell
				// never keeps its old emoji.
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(getContext());
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					int padding = Utils.getRealPixel2(14);
					imageView.setPadding(padding, padding, padding, padding);
					imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));
				}
				if (position == PAGE_SIZE) {
					imageView.setImageResource(R.drawable.emoji_del_btn);
				} else if (position < count) {
					imageView.setImageResource(emojis.get(start + position).resId);
				} else {
					imageView.setImageDrawable(null);
				}
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no listener every click is ignored. Blank cells past count match neither
				// branch and do nothing.
				if (itemChooseListener == null) {
					return;
				}
				if (position == PAGE_SIZE) {
					itemChooseListener.onClickDel();
				} else if (position < count) {
					itemChooseListener.onItemChoose(emojis.get(start + position));
				}
			}
		});
		return gridView;
	}
}
