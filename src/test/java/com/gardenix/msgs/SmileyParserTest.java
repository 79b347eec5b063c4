/*
 * Checks that SmileyParser.replace4List keeps the string's text and puts an ImageSpan with the
 * matching drawable over each known smiley code from the bracket, slash and ASCII sets, leaving
 * unknown bracket text alone.
 */
package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.gardenix.xiake.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

	@Test
	public void smileyTextsOfEverySetBecomeTheirImages() {
		String text = "你好[微笑]/撇嘴 :-) [不是表情]";
		Spanned spanned = (Spanned) new SmileyParser(RuntimeEnvironment.getApplication()).replace4List(text);
		assertEquals(text, spanned.toString());

		ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		// Three spans, because [不是表情] matches no code; the checks below take spans[0..2] in text
		// order.
		assertEquals(3, spans.length);
		assertEquals("[微笑]", text.substring(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])));
		// getCreatedFromResId tells which drawable resource the span's image was built from.
		assertEquals(R.drawable.emoji_01, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
		assertEquals("/撇嘴", text.substring(spanned.getSpanStart(spans[1]), spanned.getSpanEnd(spans[1])));
		assertEquals(R.drawable.emoji_02, shadowOf(spans[1].getDrawable()).getCreatedFromResId());
		// facebook写法":-)"是第41个
		assertEquals(":-)", text.substring(spanned.getSpanStart(spans[2]), spanned.getSpanEnd(spans[2])));
		assertEquals(R.drawable.emoji_41, shadowOf(spans[2].getDrawable()).getCreatedFromResId());
	}
}
