/*
 * Static helpers used across the app. They convert design-sheet sizes to screen pixels and build
 * pressed-state drawables and colour lists. They read version, device and storage info, classify
 * file names by extension, and check the network and warn the user. They also handle the soft
 * keyboard, format durations and sizes, map a price slider both ways, and turn rich text into UBB
 * JSON. Others copy and delete files and decode, rotate, scale and save bitmaps. Screen size,
 * density and an application Context are static state set by init; the pixel helpers fall back to
 * system metrics before init, while getImei and isWifi() return empty or false until init has run.
 */
package com.gardenix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.gardenix.common.imageloader.DnImg;
import com.gardenix.common.richtextview.RichObject;
import com.gardenix.common.richtextview.UBBParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具：屏幕尺寸与按设计稿换算像素、选择器与颜色、应用版本、SD卡路径与空间、数据库目录、文件类型、
 * 网络状态、输入法、图片解码缩放与旋转、UBB内容、价格与进度换算等。
 * 界面按720像素宽的设计稿布局：getRealPixel2(x) = x * 屏幕宽 / 720。
 */
public class Utils {

	/**
	 * 屏幕宽(设计稿单位)，getRealPixel2(sRelativeScreenW) 即屏幕宽的像素数。
	 */
	public static int sRelativeScreenW = 720;
	/**
	 * 屏幕密度(dp到px的倍数)，init 时取得。
	 */
	public static float sDensity = 1.0f;

	/**
	 * Width is the short side and height the long side, so values do not swap on rotation; a width
	 * of 0 means no metrics have been read yet.
	 */
	private static int sScreenW = 0;
	private static int sScreenH = 0;
	private static Context sContext;
	private static Handler sMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Time in milliseconds of the last no-network toast from ping, used to space those toasts at
	 * least 3 seconds apart.
	 */
	private static long sLastPingToast = 0;

	/**
	 * 记下屏幕尺寸、密度和应用的 Context。竖屏布局：宽取短边，高取长边。
	 */
	public static void init(Activity activity) {
		// Storing the application context keeps the static field from holding this activity.
		sContext = activity.getApplicationContext();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		setMetrics(dm);
	}

	private static void setMetrics(DisplayMetrics dm) {
		sScreenW = Math.min(dm.widthPixels, dm.heightPixels);
		sScreenH = Math.max(dm.widthPixels, dm.heightPixels);
		sDensity = dm.density;
	}

	private static void checkMetrics() {
		// init 之前用系统的显示参数
		if (sScreenW <= 0) {
			// Only the width is tested, and once set it is not read again until the next init, so
			// later rotations do not change the values.
			setMetrics(Resources.getSystem().getDisplayMetrics());
		}
	}

	public static int getScreenW() {
		checkMetrics();
		return sScreenW;
	}

	public static int getScreenH() {
		checkMetrics();
		return sScreenH;
	}

	private static int scale(int size, int screen, int design) {
		// Multiplies in float before truncating: on a 1080-wide screen getRealPixel2(100) is 150,
		// and getRealPixel2(1) is 1.5, which becomes 1.
		int ret = (int) ((float) size * screen / design);
		// 不为0的尺寸至少1像素，免得细线消失
		if (ret == 0 && size != 0) {
			// On a 480-wide screen getRealPixel2(1) is 0.66, which truncates to 0 and is raised to
			// 1; a negative size gives -1.
			ret = size > 0 ? 1 : -1;
		}
		return ret;
	}

	/**
	 * 按480像素宽的设计稿换算。
	 */
	public static int getRealPixel(int size) {
		return scale(size, getScreenW(), 480);
	}

	/**
	 * 按720像素宽的设计稿换算。
	 */
	public static int getRealPixel2(int size) {
		return scale(size, getScreenW(), 720);
	}

	/**
	 * 按1280像素高的设计稿换算。
	 */
	public static int getRealPixel_h(int size) {
		return scale(size, getScreenH(), 1280);
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/**
	 * 与 framework 中 PageLayout 的页面切换动画时长相同(毫秒)。
	 */
	public static int getPageAnimationDuration() {
		return 300;
	}

	/**
	 * 按下时显示 press，其余显示 normal。
	 */
	public static StateListDrawable newSelector(Drawable normal, Drawable press) {
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first matching state set, and the empty set matches
		// everything, so the pressed entry must be added first.
		drawable.addState(new int[]{android.R.attr.state_pressed}, press);
		drawable.addState(new int[]{}, normal);
		return drawable;
	}

	public static StateListDrawable newSelector(Context context, Drawable normal, Drawable press) {
		return newSelector(normal, press);
	}

	public static StateListDrawable newSelector(Context context, int normalRes, int pressRes) {
		Resources res = context.getResources();
		return newSelector(res.getDrawable(normalRes), res.getDrawable(pressRes));
	}

	/**
	 * 按下时用 pressed 色，其余用 normal 色。
	 */
	public static ColorStateList createColorStateList(int normal, int pressed) {
		int[][] states = new int[][]{{android.R.attr.state_pressed}, {}};
		// Colours line up with states by index: pressed first, then the catch-all.
		return new ColorStateList(states, new int[]{pressed, normal});
	}

	/**
	 * 不可用时 unable 色，按下时 pressed 色，选中或获得焦点时 focused 色，其余 normal 色。
	 */
	public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
		int[][] states = new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed},
				{android.R.attr.state_selected}, {android.R.attr.state_focused}, {}};
		// The first match wins, so a disabled view shows unable even while pressed; selected and
		// focused share the focused colour.
		return new ColorStateList(states, new int[]{unable, pressed, focused, focused, normal});
	}

	public static GradientDrawable getGradientDrawable(int color, float radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	/**
	 * "#rrggbb"、"#aarrggbb"、"rrggbb" 或 "0x..." 形式的颜色；解析不了返回 defaultColor。
	 */
	public static int parserColor(String color, int defaultColor) {
		if (color == null) {
			return defaultColor;
		}
		String c = color.trim();
		// Both "0xff0000" and " ff0000 " become "#ff0000" before parsing, and any parse error
		// returns defaultColor.
		if (c.startsWith("0x") || c.startsWith("0X")) {
			c = "#" + c.substring(2);
		} else if (!c.startsWith("#")) {
			c = "#" + c;
		}
		try {
			return Color.parseColor(c);
		} catch (Exception e) {
			return defaultColor;
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 版本号去掉数字和点之后的后缀，如 "2.3.1beta" 得 "2.3.1"。
	 */
	public static String getAppVersionNoSuffix(Context context) {
		String version = getAppVersion(context);
		// versionName can be null, so null is checked here as well as the empty string on failure.
		if (version == null) {
			return "";
		}
		int i = 0;
		// Stops at the first character that is neither a digit nor a dot, so a version that starts
		// with a letter, such as "v2.0", gives "".
		while (i < version.length() && (Character.isDigit(version.charAt(i)) || version.charAt(i) == '.')) {
			i++;
		}
		return version.substring(0, i);
	}

	/**
	 * 设备号；读不到(没有权限或新系统不给)时用 ANDROID_ID。
	 */
	public static String getImei() {
		String imei = null;
		if (sContext != null) {
			try {
				TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Exceptions here, such as a missing phone-state permission, are swallowed so that
				// the ANDROID_ID fallback still runs.
				imei = tm.getDeviceId();
			} catch (Exception e) {
			}
			if (imei == null || imei.length() == 0) {
				try {
					imei = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
				}
			}
		}
		// Never null: the result is "" if init has not run or both sources fail.
		return imei == null ? "" : imei;
	}

	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * SD卡可用字节数，读不到时为0。
	 */
	public static long getSdcardAvaiableSize() {
		try {
			StatFs fs = new StatFs(getSdcardPath());
			return fs.getAvailableBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 用户单聊记录数据库所在目录。
	 */
	public static String buildDbDir(String uid) {
		return getSdcardPath() + "/Dowhat/appdata/user/" + uid;
	}

	/**
	 * 用户群聊记录数据库所在目录。
	 */
	public static String buildGroupDbDir(String uid) {
		return buildDbDir(uid) + "/group";
	}

	/**
	 * type 为 "group" 时是群聊目录，否则是单聊目录。
	 */
	public static String getDbDir(String type, String uid) {
		return "group".equals(type) ? buildGroupDbDir(uid) : buildDbDir(uid);
	}

	private static String getExt(String name) {
		if (name == null) {
			return "";
		}
		// The URL query is stripped first, so "a/b.JPG?x=1" gives "jpg".
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		int dot = name.lastIndexOf('.');
		// A dot before the last slash belongs to a folder name, so "dir.v2/file" has no extension.
		if (dot < 0 || dot < name.lastIndexOf('/')) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	private static boolean extIn(String name, String... exts) {
		String ext = getExt(name);
		for (String e : exts) {
			// The extension is lowercased before comparing, so every list must be lowercase; a
			// name with no extension matches nothing.
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPicture(String name) {
		return extIn(name, "jpg", "jpeg", "png", "gif", "bmp", "webp");
	}

	public static boolean isVideo(String name) {
		return extIn(name, "mp4", "3gp", "mov", "avi", "mkv", "flv", "wmv", "rmvb", "rm", "mpg", "mpeg", "m4v", "ts", "m3u8", "webm");
	}

	public static boolean isAudio(String name) {
		return extIn(name, "mp3", "wav", "aac", "amr", "m4a", "ogg", "wma", "flac", "spx", "ape", "mid");
	}

	public static boolean isDoc(String name) {
		return extIn(name, "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps", "rtf");
	}

	public static boolean isZip(String name) {
		return extIn(name, "zip", "rar", "7z", "tar", "gz", "bz2");
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and callers read that as
		// offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the active network's type is checked, so the result is true only when that network
		// is connected Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 用 init 时记下的 Context 判断。
	 */
	public static boolean isWifi() {
		return isWifi(sContext);
	}

	public static boolean isMobile(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 检查网络；没有网络时提示用户(任意线程可调，提示最多3秒一次)。返回是否有网络。
	 */
	public static boolean ping(final Context context) {
		boolean ok = hasNetwork(context);
		// No toast is shown for a null context, and the 3-second spacing is shared by all callers.
		if (!ok && context != null) {
			long now = System.currentTimeMillis();
			if (now - sLastPingToast > 3000) {
				sLastPingToast = now;
				msgBox(context, "网络连接不可用，请检查网络设置");
			}
		}
		return ok;
	}

	/**
	 * 弹出短提示；不在主线程时转到主线程。
	 */
	public static void msgBox(final Context context, final String msg) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		};
		// A toast is shown from the main looper. Off that thread the runnable is posted, so the
		// toast appears after this method returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			sMainHandler.post(r);
		}
	}

	public static void hideInput(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view, the decor view's window token still identifies the activity
		// window.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showInput(EditText editText) {
		// Focus is requested first so the input method attaches to this field.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * 不为 null 且不全是空白。
	 */
	public static boolean isValidString(String str) {
		return str != null && str.trim().length() > 0;
	}

	public static String md5sum(String str) {
		return MD5Utils.md5sum(str);
	}

	/**
	 * 毫秒数格式化为 "分:秒"，如 65000 得 "01:05"；一小时以上为 "时:分:秒"。
	 */
	public static String durationFormat(long ms) {
		if (ms < 0) {
			ms = 0;
		}
		// For example, 3725000 ms gives s=3725, h=1, m=2 and s=5, printed as "1:02:05"; the hour
		// is not zero-padded.
		long s = ms / 1000;
		long h = s / 3600;
		long m = s / 60 % 60;
		s = s % 60;
		if (h > 0) {
			return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.ENGLISH, "%02d:%02d", m, s);
	}

	public static String durationFormat(int ms) {
		return durationFormat((long) ms);
	}

	/**
	 * 字节数显示为 "B"、"K"、"M"、"G"，如 1536 得 "1.5K"。
	 */
	public static String getFileSizeStr(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = {"K", "M", "G", "T"};
		double s = size;
		int u = -1;
		// 1536 divides once to 1.5 with u=0, giving "1.5K". 1048576 divides twice to 1.0 with u=1,
		// and the trailing ".0" is dropped, giving "1M".
		do {
			s /= 1024;
			u++;
		} while (s >= 1024 && u < units.length - 1);
		String num = String.format(Locale.ENGLISH, "%.1f", s);
		if (num.endsWith(".0")) {
			num = num.substring(0, num.length() - 2);
		}
		return num + units[u];
	}

	/**
	 * size 为字节数的字符串；解析不了按0。
	 */
	public static String getFileSizeStr(String size) {
		long len = 0;
		try {
			// Null or non-numeric input throws inside the try and leaves len at 0, giving "0B".
			len = Long.parseLong(size.trim());
		} catch (Exception e) {
		}
		return getFileSizeStr(len);
	}

	// 价格进度条分三段：0~0.5 对应 0~100 元，0.5~0.8 对应 100~1000 元，0.8~1 对应 1000~10000 元
	private static final float[] PRICE_PERCENTS = {0f, 0.5f, 0.8f, 1f};
	/**
	 * Both arrays must keep the same length and increase. convertPrice and priceToProgress
	 * interpolate linearly between entries at the same index, which makes them inverses apart from
	 * rounding.
	 */
	private static final float[] PRICE_VALUES = {0f, 100f, 1000f, 10000f};

	/**
	 * 进度(0~1)换算成价格。round 为 true 时取整到元，100元以上取整到10元，1000元以上取整到100元。
	 */
	public static float convertPrice(float percent, boolean round) {
		if (percent <= 0) {
			return 0;
		}
		if (percent >= 1) {
			return PRICE_VALUES[PRICE_VALUES.length - 1];
		}
		float price = 0;
		for (int i = 1; i < PRICE_PERCENTS.length; i++) {
			if (percent <= PRICE_PERCENTS[i]) {
				// For example, percent 0.65 falls in segment i=2: r = (0.65-0.5)/(0.8-0.5) = 0.5,
				// and price = 100 + 0.5*900 = 550.
				float r = (percent - PRICE_PERCENTS[i - 1]) / (PRICE_PERCENTS[i] - PRICE_PERCENTS[i - 1]);
				price = PRICE_VALUES[i - 1] + r * (PRICE_VALUES[i] - PRICE_VALUES[i - 1]);
				break;
			}
		}
		if (round) {
			// With round, 550 uses step 10 and stays 550, 1234 uses step 100 and becomes 1200, and
			// 57.6 uses step 1 and becomes 58. Without round, the price keeps two decimals.
			float step = price >= 1000 ? 100 : (price >= 100 ? 10 : 1);
			price = Math.round(price / step) * step;
		} else {
			price = Math.round(price * 100) / 100f;
		}
		return price;
	}

	/**
	 * convertPrice 的反算：价格换算成 0~max 的进度。
	 */
	public static int priceToProgress(float price, int max) {
		if (price <= 0) {
			return 0;
		}
		float percent = 1;
		for (int i = 1; i < PRICE_VALUES.length; i++) {
			if (price <= PRICE_VALUES[i]) {
				// For example, price 550 with max 100 gives i=2, r = 450/900 = 0.5, percent = 0.5
				// + 0.5*0.3 = 0.65, and the result is 65. Prices above 10000 keep percent 1 and
				// return max.
				float r = (price - PRICE_VALUES[i - 1]) / (PRICE_VALUES[i] - PRICE_VALUES[i - 1]);
				percent = PRICE_PERCENTS[i - 1] + r * (PRICE_PERCENTS[i] - PRICE_PERCENTS[i - 1]);
				break;
			}
		}
		return Math.round(percent * max);
	}

	/**
	 * 图文内容转成提交给服务器的JSON数组：文字为 {"type":"text","content":UBB文字}，图片为
	 * {"type":"image","content":url,"width":w,"height":h}；UBBParser 能解析回来。
	 */
	public static JSONArray getUBBPostJson(List<RichObject> richObjects) {
		JSONArray array = new JSONArray();
		if (richObjects == null) {
			return array;
		}
		for (RichObject obj : richObjects) {
			try {
				JSONObject item = new JSONObject();
				// Only type 1 is written as an image, and every other type is written as text. The
				// string is preferred as content, and localImg is used when string is null.
				if (obj.type == 1) {
					item.put("type", "image");
					item.put("content", obj.string != null ? obj.string : obj.localImg);
					item.put("width", obj.imgW);
					item.put("height", obj.imgH);
				} else {
					item.put("type", "text");
					item.put("content", toUBB(obj));
				}
				array.put(item);
			} catch (Exception e) {
			}
		}
		return array;
	}

	private static String colorText(int color) {
		// Fully opaque colours drop the alpha, so 0xffff0000 gives "#ff0000", while 0x80ff0000
		// keeps eight digits as "#80ff0000".
		if ((color & 0xff000000) == 0xff000000) {
			return String.format("#%06x", color & 0xffffff);
		}
		return String.format("#%08x", color);
	}

	private static String toUBB(RichObject obj) {
		String text = obj.string == null ? "" : obj.string;
		// A fresh RichObject supplies the default size and colours, and only attributes that
		// differ from it are written as tags.
		RichObject def = new RichObject();
		StringBuilder open = new StringBuilder();
		StringBuilder close = new StringBuilder();
		// align 2 writes center and 3 writes right; other values add no align tag.
		if (obj.align == 2 || obj.align == 3) {
			open.append("[align=").append(obj.align == 2 ? "center" : "right").append(']');
			// Each closing tag is inserted at the front, so tags close in reverse order and nest
			// properly; bold plus italic gives "[b][i]text[/i][/b]".
			close.insert(0, "[/align]");
		}
		// A size of 0 or below is left out even when it differs from the default.
		if (obj.size != def.size && obj.size > 0) {
			open.append("[size=").append(obj.size).append(']');
			close.insert(0, "[/size]");
		}
		if (obj.color != def.color) {
			open.append("[color=").append(colorText(obj.color)).append(']');
			close.insert(0, "[/color]");
		}
		if (obj.bgClr != def.bgClr) {
			open.append("[bgcolor=").append(colorText(obj.bgClr)).append(']');
			close.insert(0, "[/bgcolor]");
		}
		if (obj.bold) {
			open.append("[b]");
			close.insert(0, "[/b]");
		}
		if (obj.italic) {
			open.append("[i]");
			close.insert(0, "[/i]");
		}
		if (obj.underLine) {
			open.append("[u]");
			close.insert(0, "[/u]");
		}
		if (obj.strikeOut) {
			open.append("[s]");
			close.insert(0, "[/s]");
		}
		if (obj.link != null && obj.link.length() > 0) {
			open.append("[url=").append(obj.link).append(']');
			close.insert(0, "[/url]");
		}
		return open + text + close;
	}

	/**
	 * 第一段不是空白的文字；没有时返回 null。
	 */
	public static String getUBBFirstString(List<RichObject> richObjects) {
		if (richObjects != null) {
			for (RichObject obj : richObjects) {
				// Only type 0 entries are text; image entries are skipped even when their string
				// holds a url.
				if (obj.type == 0 && isValidString(obj.string)) {
					return obj.string;
				}
			}
		}
		return null;
	}

	/**
	 * ubb 为UBB文字或 getUBBPostJson 的JSON。
	 */
	public static String getUBBFirstString(String ubb) {
		UBBParser parser = new UBBParser();
		parser.parse(ubb);
		// Parses into rich objects first and then applies the same search as the list version.
		return getUBBFirstString(parser.getRichObjects());
	}

	public static byte[] getBytesFromInputStream(InputStream in) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			// Reads to the end of the stream in 8 KB chunks without closing it, and any read error
			// returns null.
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 复制文件，返回目标路径；失败返回 null。
	 */
	public static String copyFileTo(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File dstFile = new File(dst);
			File parent = dstFile.getParentFile();
			// Missing parent folders are created first; an existing dst is overwritten from the
			// start.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = new FileInputStream(src);
			out = new FileOutputStream(dstFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return dst;
		} catch (Exception e) {
			return null;
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 删除文件；目录连同其内容一起删。
	 */
	public static void delFiles(String[] paths) throws IOException {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			if (path != null) {
				// Null entries are skipped. The first failure ends the loop with an IOException,
				// leaving later paths untouched.
				delete(new File(path));
			}
		}
	}

	private static void delete(File file) throws IOException {
		// Children are removed first because a folder must be empty to delete. listFiles is null
		// for plain files, so those go straight to delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A failed delete counts as an error only if the file still exists, so a path that is
		// already gone passes.
		if (!file.delete() && file.exists()) {
			throw new IOException("cannot delete " + file);
		}
	}

	/**
	 * 通知媒体库扫描文件，使其出现在相册中。
	 */
	public static void fileScan(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	/**
	 * 可按内存放得下的输出图片最长边：用最大内存的1/4存放一张ARGB_8888正方形图，最多4096。
	 */
	public static int getMaxOutputPhotoSize() {
		// For example, a 256 MB heap limit gives a quarter of 67108864 bytes, which is 16777216
		// pixels at 4 bytes each; the square root, 4096, is the side.
		long bytes = Runtime.getRuntime().maxMemory() / 4;
		int size = (int) Math.sqrt(bytes / 4);
		return size > 4096 ? 4096 : size;
	}

	/**
	 * JPEG 的 EXIF 旋转角度(0/90/180/270)，读不到为0。
	 */
	public static int getJpgRotation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations are mapped; mirrored or transposed orientations fall
			// through to 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * 把旋转角度写进 JPEG 的 EXIF。
	 */
	public static void setJpgRotation(String path, int rotation) {
		int orientation;
		// The angle is normalised to 0..359 first, so -90 becomes 270 and 450 becomes 90. Any
		// angle that is not 90, 180 or 270 after this is written as normal.
		switch ((rotation % 360 + 360) % 360) {
			case 90:
				orientation = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				orientation = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				orientation = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			default:
				orientation = ExifInterface.ORIENTATION_NORMAL;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			// saveAttributes rewrites the file in place, and errors, including a file that is not
			// a JPEG, are ignored.
			exif.saveAttributes();
		} catch (Exception e) {
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int rotation) {
		// With no rotation the same bitmap is returned. Otherwise a new filtered bitmap is
		// created, and the input is left as it is.
		if (bitmap == null || rotation % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(rotation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * 解码图片文件，最长边不超过 size，并按 EXIF 转正。
	 */
	public static Bitmap decodeFile(String path, int size) {
		return decodeFile(path, size, null);
	}

	/**
	 * 同上，按 config 解码；config 为 null 时 PNG 用 ARGB_8888，其它用 RGB_565。
	 */
	public static Bitmap decodeFile(String path, int size, Bitmap.Config config) {
		if (path == null) {
			return null;
		}
		try {
			Bitmap bitmap = DnImg.decodeSampledFile(path, size, size, config);
			// The rotation comes from the file's EXIF and is applied after sampled decoding.
			// Throwable is caught, so running out of memory also yields null.
			return rotate(bitmap, getJpgRotation(path));
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * 解码图片资源，缩放到最长边为 size。
	 */
	public static Bitmap decodeResource(Resources res, int resId, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight and allocates no pixels.
		BitmapFactory.decodeResource(res, resId, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		// For example, a 2000-pixel image with size 300 exceeds 600, so inSampleSize = 2000/300/2
		// = 3, and the decoder may round this down to a power of two. An image no larger than
		// twice size is decoded whole.
		opts.inSampleSize = size > 0 && longer > size * 2 ? longer / size / 2 : 1;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
		// A size of 0 or below returns the decoded bitmap unscaled; otherwise it is scaled to fit
		// size as ARGB_8888.
		if (bitmap == null || size <= 0) {
			return bitmap;
		}
		return DnImg.scaleBitmapToFit(bitmap, size, Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * 缩小到最长边不超过 size；已经不大于 size 的原样返回。
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		// getConfig can be null, and ARGB_8888 is used in that case.
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		return DnImg.scaleBitmapToFit(bitmap, size, config, true);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int size, Bitmap.Config config, boolean skipIfSmaller) {
		return DnImg.scaleBitmapToFit(bitmap, size, config, skipIfSmaller);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
		return DnImg.scaleBitmap(bitmap, width, height, config);
	}

	/**
	 * 把图片存成缓存目录下的临时 JPEG，返回路径；失败返回 null。
	 */
	public static String saveTempImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File dir = new File(getSdcardPath() + "/Dowhat/appdata/cache");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The file name is built from the current time in milliseconds under the page-cache folder
		// that StorageMgr counts.
		String path = dir.getAbsolutePath() + "/temp" + System.currentTimeMillis() + ".jpg";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// Writes JPEG at quality 90, and a false return from compress gives null.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
				return null;
			}
			return path;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}
}
