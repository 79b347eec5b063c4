/*
 * Shows a settings page with the app logo, name and version below a top bar that holds a back
 * button and a title. One click listener serves all three clickable views. Back calls the
 * activity's onBackPressed. Every fourth tap on the logo toggles a saved debug-mode flag and opens
 * a dialog whose only button restarts the app. Every eleventh tap on the title toggles a
 * version-debug flag. The restart schedules the launcher activity one second ahead through
 * AlarmManager and then kills the current process.
 */
package com.gardenix.setting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;

public class AboutPage extends BasePage {
	
	private ImageButton backButton;
	private TextView titleView;
	private ImageView logoView;
	private TextView versionView;
	private TextView nameView;
	private RelativeLayout container;
	
	public AboutPage(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Called once from the constructor; the top bar and logo get generated ids because later views
	 * are placed BELOW them.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xFFFFFFFF);
		
		// The height comes from the topbar_height integer resource and is scaled through
		// Utils.getRealPixel2, like every other size on this page.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		titleView = new TextView(context);
		titleView.setText("关于" + this.getResources().getString(R.string.app_name));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		// The title is clickable only so its taps can be counted toward the version-debug toggle.
		titleView.setOnClickListener(clickListener);
		topBar.addView(titleView, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, lp);
		
		// The logo, name and version sit in one horizontally centered container placed 200 scaled
		// units below the top bar, so they move as a single block.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		lp.topMargin = Utils.getRealPixel2(200);
		container = new RelativeLayout(context);
		addView(container, lp);
		
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(180), Utils.getRealPixel2(180));
		logoView = new ImageView(context);
		logoView.setId(Utils.generateViewId());
		logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		logoView.setBackgroundResource(R.drawable.ic_launcher);
		container.addView(logoView, lp);
		logoView.setOnClickListener(clickListener);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, logoView.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.topMargin = Utils.getRealPixel2(17);
		nameView = new TextView(context);
		nameView.setId(Utils.generateViewId());
		nameView.setTextSize(18);
		nameView.setTextColor(0xFF666666);
		nameView.setText(R.string.app_name);
		container.addView(nameView, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, nameView.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		versionView = new TextView(context);
		versionView.setId(Utils.generateViewId());
		versionView.setTextSize(12);
		versionView.setTextColor(0xFFAAAAAA);
		versionView.setText(Utils.getAppVersion(context));
		container.addView(versionView, lp);
	}
	
	/**
	 * The counters last as long as the page and reset only when a toggle fires; taps need not be
	 * consecutive or quick, and clicks on other views don't clear them.
	 */
	private int logoClickCount = 0;
	private int titleClickCount = 0;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			} else if (v == logoView) {
				++logoClickCount;
				// The fourth tap fires because the test is greater than 3; the count then starts
				// again from zero, so the eighth tap toggles the flag back.
				if (logoClickCount > 3) {
					logoClickCount = 0;
					final ConfigInfo config = Configure.getConfigInfo();
					String message = "";
					
					if (!config.boolDebugMode) {
						message = "已启用开发者模式";
						config.boolDebugMode = true;
					} else {
						message = "已关闭开发者模式";
						config.boolDebugMode = false;
					}
					
					// The changed object is stored and persisted before the dialog appears, so the
					// new flag is already saved when the process is killed.
					Configure.setConfigInfo(config);
					Configure.saveConfig(getContext());
					
					AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setCanceledOnTouchOutside(false);
					// Back and outside taps cannot close the dialog, so the restart button is the
					// only way out.
					alertDialog.setCancelable(false);
					alertDialog.setTitle("提示");
					alertDialog.setMessage(message);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "重启应用", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ApplicationInfo appInfo = getContext().getApplicationInfo();
							Intent main = new Intent(Intent.ACTION_MAIN);
							main.addCategory(Intent.CATEGORY_LAUNCHER);
							main.setPackage(appInfo.packageName);
							// Finds this package's launcher activity so an explicit intent can be
							// built for it.
							ResolveInfo res = getContext().getPackageManager().queryIntentActivities(main, 0).iterator().next();
							
							if (res != null) {
								String className = res.activityInfo.packageName;
								String Name = res.activityInfo.name;
								
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setComponent(new ComponentName(className, Name));
								PendingIntent restartIntent = PendingIntent.getActivity(getContext().getApplicationContext(), 0,
										intent, Intent.FLAG_ACTIVITY_NEW_TASK);
								AlarmManager mgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
								// An RTC alarm one second from now starts the activity after the
								// process is killed on the next line.
								mgr.set(AlarmManager.RTC,  System.currentTimeMillis() + 1000, restartIntent);
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}
					});
					alertDialog.show();
				}
			} else if (v == titleView) {
				++titleClickCount;
				// Fires on the eleventh tap; this path changes the object from
				// getConfigInfo(false) directly, saves it, and shows a short toast without
				// restarting.
				if (titleClickCount > 10) {
					titleClickCount = 0;
					ConfigInfo config = Configure.getConfigInfo(false);
					config.boolDebugAppVer = !config.boolDebugAppVer;
					Configure.saveConfig(getContext());
					
					if (config.boolDebugAppVer) {
						Toast.makeText(getContext(), "已开启版本调试模式", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), "已关闭版本调试模式", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
}
