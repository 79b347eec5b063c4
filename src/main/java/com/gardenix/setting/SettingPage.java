/*
 * Builds the settings screen: a top bar with a title and back button, and a scrolling column of
 * cards for changing the password, a new-message switch, cache clearing, an optional
 * developer-mode toggle, an about entry and a logout button. One shared click listener routes taps
 * by comparing the clicked view with the stored fields, then opens further pages through Main or
 * shows confirmation dialogs. The cache card's size text arrives asynchronously: the page
 * registers cacheSizeUpdater with StorageMgr before asking it to compute, and onClose unregisters
 * it. The message switch writes the sound and vibration flags into the ConfigInfo loaded at
 * construction and saves it.
 */
package com.gardenix.setting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import com.gardenix.common.login.ResetPasswordPage;
import com.gardenix.common.mqttchat.PushMsgClient;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.StorageMgr;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.ConfigIni;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class SettingPage extends BasePage{
	private ImageView backButton;
	private CardItem msgCard;
	private CardItem passwordCard;
	private CardItem customerServiceCard;
	private CardItem cacheCard;
	private CardItem aboutCard;
	private CardItem debugCard;
	private TextView logoutButton;
	/**
	 * Fetched once in initView; the switch listener writes into and saves this same instance
	 * rather than fetching a fresh one.
	 */
	private ConfigInfo configInfo;
	public SettingPage(Context context) {
		super(context);
		initView();
	}

	/**
	 * Registered with StorageMgr in initView and removed in onClose; when StorageMgr runs it, it
	 * puts StorageMgr's total cache size, formatted by StorageMgr, on the cache card.
	 */
	private Runnable cacheSizeUpdater = new Runnable() {
		
		@Override
		public void run() {
			cacheCard.setMessage(StorageMgr.getInstance().formatFileSize(StorageMgr.getInstance().getCacheSize()));	
		}
	};
	
	/**
	 * Called once from the constructor. The order of group.addView calls fixes the on-screen order
	 * of the cards, and the StorageMgr registration at the end must come before the computation
	 * starts.
	 */
	private void initView(){
        this.configInfo = Configure.getConfigInfo();
        setBackgroundColor(0xffF7F7F9);

        // The bar height comes from an integer resource and is scaled through Utils.getRealPixel2,
        // like every other size on this page.
        LayoutParams bar_layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        bar_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TopBar topBar = new TopBar(getContext());
        // The bar needs an id so the scroll view can be placed BELOW it; without one the list
        // would overlap the bar.
        topBar.setId(Utils.generateViewId());
        TopBar bar = topBar;
        addView(bar, bar_layout_params);

        TextView title = new TextView(getContext());
        title.setText("设置");
        title.setTextColor(0xff333333);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        LayoutParams title_param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title_param.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(title, title_param);

        backButton = new ImageView(getContext());
        backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
        backButton.setOnClickListener(clickListener);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.addView(backButton, lp);

        ScrollView scrollView = new ScrollView(getContext());
        LayoutParams scroll_lay = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scroll_lay.addRule(RelativeLayout.BELOW, bar.getId());
        addView(scrollView, scroll_lay);
        LinearLayout group = new LinearLayout(getContext());
        group.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(group);

        this.passwordCard = new CardItem(getContext());
        passwordCard.setTitle("修改密码");
        passwordCard.setOnClickListener(clickListener);
        LinearLayout.LayoutParams pwdCardLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        pwdCardLp.topMargin = Utils.getRealPixel2(20);
        group.addView(passwordCard, pwdCardLp);
        // The card is shown only for a non-null, non-empty phone number that is not the literal
        // text "null". A number stored as the string "null" therefore hides it just like a missing
        // one.
        if(Configure.getLoginPhoneNum()!= null && !Configure.getLoginPhoneNum().isEmpty() && !Configure.getLoginPhoneNum().equals("null")){
            passwordCard.setVisibility(View.VISIBLE);
        }else{
            passwordCard.setVisibility(View.GONE);
        }
        
        this.msgCard = new CardItem(getContext());
        msgCard.setTitle("新信息通知");
        msgCard.isShowArrow(false);
        msgCard.getSwitchView().setOnSwitchListener(switchListener);
        msgCard.setBackgroundColor(0xFFFFFFFF);
        // The switch starts on if either sound or vibration is enabled. Flipping it then sets both
        // to the same value, so sound on with vibration off shows as on, and one tap turns both
        // off.
        msgCard.isOpenSwitch(configInfo.boolMsgSound || configInfo.boolMsgVibrate);
        LinearLayout.LayoutParams switchViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        group.addView(msgCard, switchViewLp);

        this.cacheCard = new CardItem(getContext());
        cacheCard.setTitle("清除缓存");
        cacheCard.setOnClickListener(clickListener);
        cacheCard.setBtmLinesVisable(View.GONE);
        cacheCard.setMessage("正在计算...");
        LinearLayout.LayoutParams clrCacheCardLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        group.addView(cacheCard, clrCacheCardLp);

        // 测试版显示debug用户按钮
        if(ConfigIni.miniVer != null && (ConfigIni.miniVer.contains("beta") || ConfigIni.miniVer.contains("dev"))){
            LinearLayout.LayoutParams debugCardLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
            debugCardLp.topMargin = Utils.getRealPixel2(20);
            debugCard = new CardItem(getContext());
            // The title reflects the mode now stored, so it reads as the action a tap would take.
            if (Configure.getConfigInfo().boolDebugMode) {
                debugCard.setTitle("关闭开发者模式");
            } else {
                debugCard.setTitle("启用开发者模式");
            }
            debugCard.setOnClickListener(clickListener);
            group.addView(debugCard, debugCardLp);
        }

        this.aboutCard = new CardItem(getContext());
        aboutCard.setTitle("关于" + getResources().getString(R.string.app_name));
        aboutCard.setOnClickListener(clickListener);
        aboutCard.setBtmLinesVisable(View.GONE);
        LinearLayout.LayoutParams aboutCardLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        aboutCardLp.topMargin = Utils.getRealPixel2(20);
        group.addView(aboutCard, aboutCardLp);

        logoutButton = new TextView(getContext());
        logoutButton.setText("退出登录");
        logoutButton.setTextColor(0xfffe4a49);
        logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        logoutButton.setGravity(Gravity.CENTER);
        logoutButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.item_cilck2));
        logoutButton.setOnClickListener(clickListener);
        LinearLayout.LayoutParams logoutButtonLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        logoutButtonLp.topMargin = Utils.getRealPixel2(20);
        group.addView(logoutButton, logoutButtonLp);

        // Registering before startComputeSize means any result that computeSize reports already
        // finds the updater in place.
        StorageMgr.getInstance().addComputeCallback(cacheSizeUpdater);
        startComputeSize();
    }
    /**
     * Asks for confirmation, flips boolDebugMode and saves it, then schedules the app's launcher
     * activity to start one second later and kills the process, so the app comes back up reading
     * the new mode.
     */
    private void showDebugModeDialog(){
        AlertDialog dialog = new AlertDialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        if (Configure.getConfigInfo().boolDebugMode) {
            dialog.setMessage("提示\n确定要关闭开发者模式？");
        } else {
            dialog.setMessage("提示\n确定要开启开发者模式？");
        }
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigInfo cInfo = Configure.getConfigInfo();
                if(!cInfo.boolDebugMode){
                    cInfo.boolDebugMode = true;
                }else{
                    cInfo.boolDebugMode = false;
                }
                Configure.setConfigInfo(cInfo);
                Configure.saveConfig(getContext());
                // The launcher activity is found by querying MAIN/LAUNCHER activities restricted
                // to this app's own package, and the first match is used.
                ApplicationInfo appInfo = getContext().getApplicationInfo();
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveIntent.setPackage(appInfo.packageName);
                PackageManager pManager = getContext().getPackageManager();
                List apps = pManager.queryIntentActivities(resolveIntent, 0);
                ResolveInfo ri = (ResolveInfo) apps.iterator().next();
                if (ri != null) {
                    String packageName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName(packageName, className);
                    intent.setComponent(cn);
                    PendingIntent restartIntent = PendingIntent.getActivity(getContext().getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                    AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    // RTC with now plus 1000 ms fires the restart intent about a second after the
                    // process is killed on the next line.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        // A null listener leaves the cancel button to the dialog's default handling; nothing is
        // changed.
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }
	private void startComputeSize() {
		StorageMgr.getInstance().computeSize();
	}

	/**
	 * Shared by the back button and every card. Each check compares v by identity with a stored
	 * field, so only the view that was actually tapped triggers its action.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == backButton){
				((Activity) getContext()).onBackPressed();
			}if(v == passwordCard){
                ConfigInfo configInfo = Configure.getConfigInfo(false);
				ResetPasswordPage resetPage = new ResetPasswordPage(getContext());
                resetPage.setTitle("修改密码");
                // The reset page is pre-filled with the stored login phone number, the same value
                // that decides whether this card is visible.
                resetPage.setAccount(configInfo.strLoginPhoneNum);
				Main.getInstance().popupPage(resetPage, true);
			}if(v == customerServiceCard){
				Main.getInstance().openLink("http://share.gardenix.com/pages/mine/lxkf.php");
			}if(v == cacheCard){
				StorageMgrPage page = new StorageMgrPage(getContext());
				Main.getInstance().popupPage(page, true);
			}if(v == debugCard){
                showDebugModeDialog();
			}if(v == aboutCard){
                AboutPage aboutPage = new AboutPage(getContext());
				Main.getInstance().popupPage(aboutPage, true);
			}if(v == logoutButton){
				final AlertDialog dialog = new AlertDialog(getContext());
				dialog.setCanceledOnTouchOutside(true);
				dialog.setMessage("是否退出当前账号!");
				dialog.setNegativeButton("取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton("确定", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ConfigInfo configInfo = Configure.getConfigInfo(false);
						// Logout is passed the location id and token read from the stored config
						// at the moment the user confirms.
						Main.getInstance().logout(configInfo.strLocationId, configInfo.strToken);
					}
				});
				dialog.show();
			}
		}
	};
	
	/**
	 * Each flip sets both sound and vibration to match isOn. The flags are
	 * then saved and the push client is told so it picks up the new settings.
	 */
	private SwitchView.OnSwitchListener switchListener = new SwitchView.OnSwitchListener() {

		@Override
		public void onSwitch(SwitchView view, boolean isOn) {
			// Events are acted on only for the message card's switch, the only switch this
			// listener is attached to here.
			if(view == msgCard.getSwitchView()){
				configInfo.boolMsgSound = isOn;
				configInfo.boolMsgVibrate = isOn;
				Configure.setConfigInfo(configInfo);
				Configure.saveConfig(getContext());
				PushMsgClient.getInstance().notifyConfigChanged();
			}
		}
	};
	/**
	 * Unregistering stops StorageMgr from holding and running the updater of a page that is
	 * already closed.
	 */
	@Override
	public void onClose() {
		StorageMgr.getInstance().removeComputeCallback(cacheSizeUpdater);
		super.onClose();
	}	
}
