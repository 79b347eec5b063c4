package com.gardenix.common.richtextview;

/**
 * 图文内容的一段。type 0 为文字(string是文字)，1 为图片(string是图片url，localImg是本地图片路径)；
 * align 1 居左、2 居中、3 居右；size 以dp计；imgW/imgH 为图片的显示尺寸(dp)，0 表示未知。
 */
public class RichObject {
	public int type = 0;
	public int align = 1;
	public String string;
	public String localImg;
	public int color = 0xff333333;
	public int bgClr = 0x00000000;
	public int size = 15;
	public boolean bold;
	public boolean italic;
	public boolean underLine;
	public boolean strikeOut;
	public String link;
	public int imgW;
	public int imgH;
}
