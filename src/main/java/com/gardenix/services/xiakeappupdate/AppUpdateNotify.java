/*
 * Posts and clears the status-bar notice for update downloads. Every method uses the same id, so a
 * progress, completion or error notice replaces whichever was shown before, and clearNotify
 * removes it.
 */
package com.gardenix.services.xiakeappupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gardenix.xiake.pro.R;

import java.io.File;

public class AppUpdateNotify {
	private static final int NOTIFY_ID = 1;
	
	public static void clearNotify(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFY_ID);
	}
	/**
	 * Rebuilds a legacy Notification through Notification.Builder, copying icon, ticker and time
	 * and adding title, text and an optional tap intent, then ORs in the original flags so flags
	 * set before the call survive.
	 */
	private static Notification withEventInfo(Context context, Notification notification, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
		Notification built = new Notification.Builder(context)
				.setSmallIcon(notification.icon)
				.setTicker(notification.tickerText)
				.setWhen(notification.when)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.getNotification();
		built.flags |= notification.flags;
		return built;
	}
	/**
	 * Completion notice with no tap action; it disappears when tapped or cleared.
	 */
	public static void notifyComplete(Context context) {
		// 定义Notification的各种属性 
		Notification notification = new Notification(R.drawable.ic_launcher,"更新下载完成",System.currentTimeMillis()); 
		//FLAG_AUTO_CANCEL   该通知能被状态栏的清除按钮给清除掉
		//FLAG_NO_CLEAR      该通知不能被状态栏的清除按钮给清除掉
		//FLAG_ONGOING_EVENT 通知放置在正在运行
		//FLAG_INSISTENT     是否一直进行，比如音乐一直播放，知道用户响应
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// 设置通知的事件消息 
		CharSequence contentTitle ="更新下载完成："; 
		CharSequence contentText = "下次启动将自动更新为新版本"; 
		notification = withEventInfo(context, notification, contentTitle, contentText, null); 
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.notify(NOTIFY_ID, notification);
	}
	/**
	 * Tapping this notice opens the downloaded file in the system package installer.
	 */
	public static void notifyComplete(Context context, String filePayh) {
		
		Uri uri = Uri.fromFile(new File(filePayh));
		
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setDataAndType(uri, "application/vnd.android.package-archive");

		PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent, PendingIntent.FLAG_IMMUTABLE); 

		// 定义Notification的各种属性 
		Notification notification = new Notification(R.drawable.ic_launcher,"更新下载完成",System.currentTimeMillis()); 
		//FLAG_AUTO_CANCEL   该通知能被状态栏的清除按钮给清除掉
		//FLAG_NO_CLEAR      该通知不能被状态栏的清除按钮给清除掉
		//FLAG_ONGOING_EVENT 通知放置在正在运行
		//FLAG_INSISTENT     是否一直进行，比如音乐一直播放，知道用户响应
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// 设置通知的事件消息 
		CharSequence contentTitle ="更新下载完成："; 
		CharSequence contentText = "下载完成,点击安装。"; 
		notification = withEventInfo(context, notification, contentTitle, contentText, contentIntent); 
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.notify(NOTIFY_ID, notification);
	}
	public static void notifyError(Context context, String message) {
		Notification notification = new Notification(R.drawable.ic_launcher, "下载更新失败", System.currentTimeMillis()); 
		CharSequence contentTitle = "下载更新失败："; 
		CharSequence contentText = message;
		notification = withEventInfo(context, notification, contentTitle, contentText, null);
		// Set after rebuilding, so this replaces the builder's flags rather than merging with
		// them.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.notify(NOTIFY_ID, notification);
	}
	public static void notifyProgress(Context context, int rate) {
		Notification notification = new Notification(R.drawable.ic_launcher, "开始下载更新", System.currentTimeMillis()); 
		CharSequence contentTitle = "正在下载更新："; 
		CharSequence contentText = "已下载：" + rate + "%";
		// Set before withEventInfo so the OR carries it into the built notice, which the clear
		// button then leaves in place; each call with a new rate updates that notice.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification = withEventInfo(context, notification, contentTitle, contentText, null);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.notify(NOTIFY_ID, notification);
	}
}
