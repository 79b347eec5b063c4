/*
 * Integer codes for activity results from webview features; values 5 through 9 go unused before
 * UPPAY.
 */
package com.gardenix.common.webview;

public class WebResultCode {
	public static final int FILECHOOSER_RESULTCODE = 1; // webview选择文件--选文件
	public static final int QRCODESCAN_RESULTCODE = 2; // webview扫描--扫描
	public static final int CAMERA_RESULTCODE = 3; // webview拍照
	public static final int UPLOAD_RESULTCODE = 4;
	
	public static final int UPPAY_RESULTCODE = 10;
}
