/*
 * Replaces smiley spellings in message text with inline images. On first construction it builds,
 * under the class lock, a static map from each spelling to its drawable and a single alternation
 * regex. Later instances reuse both. replace4List then scans a span-able copy of the text with
 * that regex and puts a 20dp image over each match. A SmileyParser must be constructed before
 * replace4List is called, because the pattern is only built there.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字里的表情文字换成表情图片。四套写法(默认的"[微笑]"、QQ的"/微笑"、facebook的":)"、iOS的emoji字符)
 * 的第i项都对应同一张图 emoji_(i+1)。
 */
public class SmileyParser {
	/**
	 * Entry i pairs with entry i of every text array, so the arrays only need the same order, not
	 * the same length.
	 */
	private static final int[] SMILEY_RES_IDS = {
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

	/**
	 * Order matters: when two arrays share a spelling, the earlier array's mapping is kept.
	 */
	private static final int[] SMILEY_TEXT_ARRAYS = {
		R.array.default_smiley_texts,
		R.array.default_smiley_texts_qq,
		R.array.default_smiley_texts_facebook,
		R.array.transform_ios
	};

	// 表情文字和图片的对应在进程里只建一次，聊天列表每行都会new一个SmileyParser
	private static HashMap<String, Integer> smileyToRes;
	/**
	 * A non-null pattern marks the shared tables as built, which is why buildPattern assigns it
	 * last.
	 */
	private static Pattern pattern;

	private Context context;

	public SmileyParser(Context context) {
		this.context = context;
		buildPattern(context.getResources());
	}

	/**
	 * Synchronized and static so that parsers constructed concurrently build the tables only once.
	 */
	private static synchronized void buildPattern(Resources res) {
		if (pattern != null) {
			return;
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		ArrayList<String> texts = new ArrayList<String>();
		for (int arrayId : SMILEY_TEXT_ARRAYS) {
			String[] smileys = res.getStringArray(arrayId);
			// Extra spellings past the 50 images are ignored, and a shorter array pairs only the
			// entries it has.
			for (int i = 0; i < smileys.length && i < SMILEY_RES_IDS.length; i++) {
				// A duplicate spelling is skipped, so it is neither remapped nor added to the
				// regex twice.
				if (!map.containsKey(smileys[i])) {
					map.put(smileys[i], SMILEY_RES_IDS[i]);
					texts.add(smileys[i]);
				}
			}
		}
		// 长的写法先匹配，":-)"不会被当成":-"加")"，"</3"不会被当成"<3"
		Collections.sort(texts, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Sorts longest first; Collections.sort is stable, so spellings of equal length
				// keep their array order.
				return rhs.length() - lhs.length();
			}
		});
		StringBuilder regex = new StringBuilder();
		for (String text : texts) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			// Quoting is needed because spellings such as ":)" contain regex metacharacters.
			regex.append(Pattern.quote(text));
		}
		smileyToRes = map;
		pattern = Pattern.compile(regex.toString());
	}

	/**
	 * 返回带表情图片(20dp见方)的文字。text为null时返回空串。
	 */
	public CharSequence replace4List(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		// Converts 20dp to pixels with rounding: at density 1.5, 20 * 1.5 + 0.5 = 30.5, which
		// truncates to 30 px.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		// The matcher runs over the builder itself; setSpan does not change the characters, so the
		// match offsets stay valid.
		Matcher matcher = pattern.matcher(builder);
		while (matcher.find()) {
			// Every match is one of the map's keys, because the regex was built from exactly those
			// keys.
			Integer resId = smileyToRes.get(matcher.group());
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the image span.
			builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// With no matches this is just a copy of the text without spans.
		return builder;
	}
}
