/*
 * Turns rich text into a flat list of RichObject segments, read either from a JSON array of typed
 * segments or from UBB-style bracket markup. parse picks the format, then parseJSON and parseUBB
 * fill richObjects. parseUBB walks the text one character at a time, gathering plain text in
 * textBuffer and calling handleTag at each bracketed span. Opening a style tag pushes it onto
 * openTags and closing it removes it. Every tag change first calls flushText, so the gathered text
 * becomes one segment styled by the tags open at that moment; images are added directly as type-1
 * segments.
 */
package com.gardenix.common.richtextview;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把图文内容解析成RichObject列表，供RichTextView/RichEditView显示。支持两种写法：
 * <ul>
 * <li>UBB标记：[b] [i] [u] [s] [color=#ff0000] [bgcolor=#ffff00] [size=16] [url=链接]文字[/url] [url]链接[/url]
 * [img]图片url[/img] [img=宽,高]图片url[/img] [align=center|right|left] [center]，未知或不成对的标记按原文显示；</li>
 * <li>提交给服务器的JSON数组(Utils.getUBBPostJson的格式)：[{"type":"text","content":"UBB文字"},{"type":"image","content":"url","width":w,"height":h}]，
 * 文字段的content再按UBB标记解析。</li>
 * </ul>
 */
public class UBBParser {
	/**
	 * Replaced by a new list on each parse, so a list obtained earlier from getRichObjects is not
	 * changed by later parses.
	 */
	private ArrayList<RichObject> richObjects = new ArrayList<RichObject>();

	// 当前打开的标记，按打开顺序
	private ArrayList<Tag> openTags = new ArrayList<Tag>();
	private StringBuilder textBuffer = new StringBuilder();

	private static class Tag {
		String name;
		String value;

		Tag(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * 每次解析都替换上一次的结果。text为空时返回false(结果为空列表)。
	 */
	public boolean parse(String text) {
		// Reset before the empty check, so empty input leaves an empty result rather than the
		// previous one.
		richObjects = new ArrayList<RichObject>();
		if (text == null || text.length() == 0) {
			return false;
		}
		String trimmed = text.trim();
		// Only bracket-wrapped text can be the JSON form. Text that fails to parse, or that has a
		// non-object or type-less element, falls back to UBB. An empty array "[]" passes
		// isPostJson and gives an empty list while returning true.
		if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
			JSONArray array = null;
			try {
				array = new JSONArray(trimmed);
			} catch (Exception e) {
			}
			if (array != null && isPostJson(array)) {
				parseJSON(array);
				return true;
			}
		}
		// The untrimmed text is parsed, so leading and trailing spaces stay in the first and last
		// segments.
		parseUBB(text);
		return true;
	}

	public ArrayList<RichObject> getRichObjects() {
		return richObjects;
	}

	private boolean isPostJson(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null || !obj.has("type")) {
				return false;
			}
		}
		return true;
	}

	private void parseJSON(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			String content = obj.optString("content", "");
			// Any type other than "image", not only "text", is parsed as UBB markup.
			if ("image".equals(obj.optString("type"))) {
				RichObject image = new RichObject();
				image.type = 1;
				image.string = content;
				image.imgW = obj.optInt("width", 0);
				image.imgH = obj.optInt("height", 0);
				richObjects.add(image);
			} else {
				// Each text element starts with no open tags, so a style opened in one element
				// does not carry into the next.
				parseUBB(content);
			}
		}
	}

	private void parseUBB(String text) {
		openTags.clear();
		textBuffer.setLength(0);
		int len = text.length();
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			if (c == '[') {
				int end = text.indexOf(']', i);
				// A '[' with no ']' after it, or with nothing between them as in "[]", stays
				// literal text.
				if (end > i + 1) {
					int next = handleTag(text, i, end);
					// On -1 only the '[' is kept as text and scanning resumes right after it, so
					// the rest of an unknown tag also shows as text.
					if (next > i) {
						i = next;
						continue;
					}
				}
			}
			textBuffer.append(c);
			i++;
		}
		// Tags still open at the end style the trailing text, e.g. "[b]x" gives a bold x.
		flushText();
		openTags.clear();
	}

	/**
	 * 处理text中start..end(']'的位置)的标记，返回处理后继续解析的位置；不认识的标记返回-1，按原文处理。
	 */
	private int handleTag(String text, int start, int end) {
		String tag = text.substring(start + 1, end);
		if (tag.startsWith("/")) {
			String name = tag.substring(1).trim().toLowerCase(Locale.ENGLISH);
			// Searches from the innermost tag outward and removes only the match, so
			// "[b][i]x[/b]y" makes x bold italic and y italic only.
			for (int k = openTags.size() - 1; k >= 0; k--) {
				if (openTags.get(k).name.equals(name)) {
					// Flushing before removal gives the buffered text the style being closed.
					flushText();
					openTags.remove(k);
					return end + 1;
				}
			}
			return -1;
		}

		String name = tag;
		String value = null;
		int eq = tag.indexOf('=');
		if (eq >= 0) {
			name = tag.substring(0, eq);
			value = tag.substring(eq + 1).trim();
			// Matching quotes around the value are dropped, e.g. color="#ff0000" becomes #ff0000.
			if (value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
				value = value.substring(1, value.length() - 1);
			}
		}
		name = name.trim().toLowerCase(Locale.ENGLISH);

		if (name.equals("b") || name.equals("i") || name.equals("u") || name.equals("s") || name.equals("strike")) {
			if (value != null) {
				return -1;
			}
			flushText();
			openTags.add(new Tag(name, null));
			return end + 1;
		}
		if (name.equals("color") || name.equals("bgcolor") || name.equals("backcolor")) {
			// Colors and sizes are checked when opened, so flushText's later parseColor and
			// parseSize calls get valid values.
			if (value == null || parseColor(value) == null) {
				return -1;
			}
			flushText();
			openTags.add(new Tag(name, value));
			return end + 1;
		}
		if (name.equals("size")) {
			if (value == null || parseSize(value) <= 0) {
				return -1;
			}
			flushText();
			openTags.add(new Tag(name, value));
			return end + 1;
		}
		if (name.equals("align")) {
			if (value == null) {
				return -1;
			}
			flushText();
			openTags.add(new Tag(name, value.toLowerCase(Locale.ENGLISH)));
			return end + 1;
		}
		if (name.equals("center") || name.equals("left") || name.equals("right")) {
			if (value != null) {
				return -1;
			}
			flushText();
			openTags.add(new Tag(name, null));
			return end + 1;
		}
		if (name.equals("url")) {
			if (value != null && value.length() > 0) {
				flushText();
				openTags.add(new Tag(name, value));
				return end + 1;
			}
			// [url]链接[/url]：链接即文字
			int close = indexOfIgnoreCase(text, "[/url]", end + 1);
			if (close < 0) {
				return -1;
			}
			// The enclosed text is not scanned for markup. It becomes one segment whose text is
			// the link and whose link is that text trimmed, and the url tag is open only around
			// that flush.
			flushText();
			String link = text.substring(end + 1, close);
			textBuffer.append(link);
			openTags.add(new Tag(name, link.trim()));
			flushText();
			openTags.remove(openTags.size() - 1);
			return close + "[/url]".length();
		}
		if (name.equals("img")) {
			// The image is a segment of its own: style tags do not apply to it, only the current
			// alignment.
			int close = indexOfIgnoreCase(text, "[/img]", end + 1);
			if (close < 0) {
				return -1;
			}
			flushText();
			RichObject image = new RichObject();
			image.type = 1;
			image.align = currentAlign();
			image.string = text.substring(end + 1, close).trim();
			if (value != null) {
				// "[img=120,80]" gives 120 by 80. A value without exactly one comma leaves both at
				// 0, and a non-number resets both to 0.
				String[] wh = value.split(",");
				if (wh.length == 2) {
					try {
						image.imgW = Integer.parseInt(wh[0].trim());
						image.imgH = Integer.parseInt(wh[1].trim());
					} catch (NumberFormatException e) {
						image.imgW = 0;
						image.imgH = 0;
					}
				}
			}
			richObjects.add(image);
			return close + "[/img]".length();
		}
		return -1;
	}

	/**
	 * 把缓存的文字按当前打开的标记生成一个文字对象
	 */
	private void flushText() {
		if (textBuffer.length() == 0) {
			return;
		}
		RichObject obj = new RichObject();
		obj.type = 0;
		obj.string = textBuffer.toString();
		obj.align = currentAlign();
		// Tags apply in opening order, so for color, size and url the innermost wins:
		// "[color=#ff0000][color=#0000ff]x" gives blue.
		for (int k = 0; k < openTags.size(); k++) {
			Tag tag = openTags.get(k);
			if (tag.name.equals("b")) {
				obj.bold = true;
			} else if (tag.name.equals("i")) {
				obj.italic = true;
			} else if (tag.name.equals("u")) {
				obj.underLine = true;
			} else if (tag.name.equals("s") || tag.name.equals("strike")) {
				obj.strikeOut = true;
			} else if (tag.name.equals("color")) {
				obj.color = parseColor(tag.value);
			} else if (tag.name.equals("bgcolor") || tag.name.equals("backcolor")) {
				obj.bgClr = parseColor(tag.value);
			} else if (tag.name.equals("size")) {
				obj.size = parseSize(tag.value);
			} else if (tag.name.equals("url")) {
				obj.link = tag.value;
			}
		}
		richObjects.add(obj);
		textBuffer.setLength(0);
	}

	/**
	 * 最后打开的对齐标记说了算，没有时居左(1)
	 */
	private int currentAlign() {
		// An align value other than center or right, such as "justify", counts as left.
		for (int k = openTags.size() - 1; k >= 0; k--) {
			Tag tag = openTags.get(k);
			String align = null;
			if (tag.name.equals("align")) {
				align = tag.value;
			} else if (tag.name.equals("center") || tag.name.equals("left") || tag.name.equals("right")) {
				align = tag.name;
			}
			if (align != null) {
				if (align.equals("center")) {
					return 2;
				} else if (align.equals("right")) {
					return 3;
				}
				return 1;
			}
		}
		return 1;
	}

	private Integer parseColor(String value) {
		try {
			return Color.parseColor(value);
		} catch (Exception e) {
			return null;
		}
	}

	private int parseSize(String value) {
		try {
			// "16px" and "12pt" both reduce to the number; anything else that is not an integer
			// gives 0, which opening a size tag rejects.
			return Integer.parseInt(value.replace("px", "").replace("pt", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int indexOfIgnoreCase(String text, String str, int from) {
		for (int k = from; k + str.length() <= text.length(); k++) {
			if (text.regionMatches(true, k, str, 0, str.length())) {
				return k;
			}
		}
		return -1;
	}
}
