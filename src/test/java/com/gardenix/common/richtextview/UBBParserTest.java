/*
 * Tests UBBParser: parse returns whether it succeeded, and getRichObjects gives one RichObject per
 * styled run or image. The first test covers nested bold and italic, color, a newline, a sized
 * image, align with a link, size, and an unknown or unpaired tag kept as literal text. The second
 * covers the JSON array form, whose text content is itself parsed as markup. It also covers empty
 * input, which returns false and leaves no objects.
 */
package com.gardenix.common.richtextview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UBBParserTest {

	@Test
	public void markupBecomesStyledTextAndImageObjects() {
		UBBParser parser = new UBBParser();
		assertTrue(parser.parse("开头[b]粗[i]斜[/i][/b][color=#ff0000]红[/color]\n[img=200,100]http://img.example/a.jpg[/img]"
				+ "[align=center][url=http://x.example]链接[/url][/align][size=20]大[/size][foo]不认识[/b]"));
		ArrayList<RichObject> objs = parser.getRichObjects();
		// The nine runs are 开头, 粗, 斜, 红, the newline, the image, 链接, 大, and the literal tail.
		assertEquals(9, objs.size());

		assertEquals("开头", objs.get(0).string);
		assertFalse(objs.get(0).bold);
		assertEquals("粗", objs.get(1).string);
		assertTrue(objs.get(1).bold);
		assertFalse(objs.get(1).italic);
		assertTrue(objs.get(2).bold && objs.get(2).italic);
		// #ff0000 becomes the ARGB int 0xffff0000, with full alpha added.
		assertEquals(0xffff0000, objs.get(3).color);
		assertEquals("\n", objs.get(4).string);

		RichObject image = objs.get(5);
		assertEquals(1, image.type);
		assertEquals("http://img.example/a.jpg", image.string);
		assertEquals(200, image.imgW);
		assertEquals(100, image.imgH);

		assertEquals("链接", objs.get(6).string);
		assertEquals("http://x.example", objs.get(6).link);
		assertEquals(2, objs.get(6).align);
		assertEquals(20, objs.get(7).size);
		assertEquals(1, objs.get(7).align);
		// 不认识的、不成对的标记按原文显示
		assertEquals("[foo]不认识[/b]", objs.get(8).string);
		assertEquals(0, objs.get(8).type);
	}

	@Test
	public void postJsonIsReadBack() {
		UBBParser parser = new UBBParser();
		assertTrue(parser.parse("[{\"type\":\"text\",\"content\":\"你好[b]呀[/b]\"},{\"type\":\"image\",\"content\":\"http://img.example/b.jpg\"}]"));
		ArrayList<RichObject> objs = parser.getRichObjects();
		// The text item's markup splits into two runs, and the image item adds a third object.
		assertEquals(3, objs.size());
		assertEquals("你好", objs.get(0).string);
		assertTrue(objs.get(1).bold);
		assertEquals(1, objs.get(2).type);
		assertEquals("http://img.example/b.jpg", objs.get(2).string);

		// An empty string fails and also empties the list, so results from the previous parse are
		// not kept.
		assertFalse(parser.parse(""));
		assertEquals(0, parser.getRichObjects().size());
	}
}
