/*
 * Declares dotted name constants that all share one two-segment prefix, then either a function or
 * an info segment, then a final name. As static final String literals they are compile-time
 * constants, so other classes copy the values in when compiled and must be recompiled after a
 * value changes.
 */
package com.gardenix.common.webview;

public class WebJSFunction {
	public static final String HANDLERNAME_EVENTTJ = "poco.yuepai.function.eventtongji";
	public static final String HANDLERNAME_MODULETJ = "poco.yuepai.function.moduletongji";

	public static final String HANDLERNAME_DEVICEINFO = "poco.yuepai.info.device"; // 设备信息
	/**
	 * Sits beside the device entry under the info segment rather than function.
	 */
	public static final String HANDLERNAME_APPINFO = "poco.yuepai.info.app"; 
 	public static final String HANDLERNAME_SETBRIGHTNESS = "poco.yuepai.function.setscreenbrightness"; // 设置亮度
 	public static final String HANDLERNAME_RESETBRIGHTNESS = "poco.yuepai.function.resetscreenbrightness"; // 重设亮度

 	/**
 	 * Login names mix both segments: LOGIN, BINDACCOUNT and LOGOUT use function while LOGININFO
 	 * uses info, and the final parts do not follow the identifiers (LOGIN ends in openloginpage).
 	 */
 	public static final String HANDLERNAME_LOGIN = "poco.yuepai.function.openloginpage"; // 登录
  	public static final String HANDLERNAME_LOGININFO = "poco.yuepai.info.login";
  	public static final String HANDLERNAME_BINDACCOUNT = "poco.yuepai.function.bind_account";
 	public static final String HANDLERNAME_LOGOUT = "poco.yuepai.function.logout";

	/**
	 * CLOSE and BACK are separate names; neither shares its final segment with any other entry.
	 */
	public static final String HANDLERNAME_CLOSE = "poco.yuepai.function.close";
	public static final String HANDLERNAME_BACK = "poco.yuepai.function.back";

	public static final String HANDLERNAME_OPENLINK = "poco.yuepai.function.openlink"; // 打开链接
	public static final String HANDLERNAME_CALLPHONE = "poco.yuepai.function.callphone"; // 打电话
	/**
	 * The identifier is CHOOSECITY but the final segment is selectcity; string comparisons see
	 * only the value.
	 */
	public static final String HANDLERNAME_CHOOSECITY = "poco.yuepai.function.selectcity"; // 选城市
	public static final String HANDLERNAME_CAMERA = "poco.yuepai.function.camera"; // 调用相机
	/**
	 * Its value ends in show_album_imgs, which, like bind_account, uses underscores in the final
	 * segment.
	 */
	public static final String HANDLERNAME_IMAGEBROWSER = "poco.yuepai.function.show_album_imgs"; // 图片浏览

	public static final String HANDLERNAME_CHAT = "poco.yuepai.function.chat"; // 聊天
	public static final String HANDLERNAME_OPENCHATLIST = "poco.yuepai.function.openchatlist"; // 聊天列表
	public static final String HANDLERNAME_CHATINFO = "poco.yuepai.info.chat";

	/**
	 * The scan and show names share everything up to their last four letters, so only a
	 * whole-string comparison separates them.
	 */
	public static final String HANDLERNAME_QRCODESCAN = "poco.yuepai.function.qrcodescan"; // 扫描二维码
	public static final String HANDLERNAME_QRCODESHOW = "poco.yuepai.function.qrcodeshow"; // 展示二维码
	public static final String HANDLERNAME_CLEARCACHE = "poco.yuepai.function.clearcache"; // 清除缓存
	public static final String HANDLERNAME_WORKPUBLISH = "poco.yuepai.function.workpublish";

	public static final String HANDLERNAME_DEBUG = "poco.yuepai.function.debug";
	public static final String HANDLERNAME_SHOWTOPBAR = "poco.yuepai.function.showtopbar"; // 显示top bar
	public static final String HANDLERNAME_SHOWBOTTOMBAR = "poco.yuepai.function.showbottombar"; // 显示bottom bar
	public static final String HANDLERNAME_SHARECARD  = "poco.yuepai.function.sharecard"; // 分享卡片
	public static final String HANDLERNAME_SHAREURL  = "poco.yuepai.function.shareurl"; // 分享url
 
 
	/**
	 * SETSETTING and GETSETTING both end in setting and differ only in the function versus info
	 * segment.
	 */
	public static final String HANDLERNAME_SETSETTING  = "poco.yuepai.function.setting";
	public static final String HANDLERNAME_GETSETTING  = "poco.yuepai.info.setting";
	
	/**
	 * MACHINECODE and NETSTATUS (below) are info names; every other entry from here down uses
	 * function.
	 */
	public static final String HANDLERNAME_MACHINECODE  = "poco.yuepai.info.machinecode";
	public static final String HANDLERNAME_CLOSELOADING  = "poco.yuepai.function.closeloading";
	public static final String HANDLERNAME_UPLOADPIC  = "poco.yuepai.function.uploadpic";
	/**
	 * The final segment pay is a prefix of payby and payfinish, and payfinish is a suffix of
	 * ttpayfinish, so these four are told apart only by comparing whole strings.
	 */
	public static final String HANDLERNAME_PAY  = "poco.yuepai.function.pay"; // 支付
	public static final String HANDLERNAME_SWITCHTOPAGE  = "poco.yuepai.function.switchtopage"; // 切换页面
	public static final String HANDLERNAME_GETGPS  = "poco.yuepai.function.getgps"; // 获取gps
	public static final String HANDLERNAME_PAYFINISH  = "poco.yuepai.function.payfinish"; // 支付结束
	public static final String HANDLERNAME_NETSTATUS = "poco.yuepai.info.netstatus";
	public static final String HANDLERNAME_PAYBY = "poco.yuepai.function.payby";
	public static final String HANDLERNAME_ORDERCREATED = "poco.yuepai.function.ordercreated";
	/**
	 * The value ends in notifypageready, not pageready.
	 */
	public static final String HANDLERNAME_PAGEREADY = "poco.yuepai.function.notifypageready";
	public static final String HANDLERNAME_TTPAYFINISH = "poco.yuepai.function.ttpayfinish";
}
