/*
 * Checks a remote version endpoint for a newer app build and, depending on the update type the
 * server returns, prompts the user, downloads the APK through a bound service and installs it
 * either as a plugin or through the system installer. checkUpdate starts the service and runs
 * requestUpdateInfo on a worker thread, and a found update is posted to the main thread as
 * handleUpdateFound, which picks a dialog or starts a download. Service calls arrive through
 * handleCall, which reposts each one to the main thread so handleServiceMessage can update the
 * progress dialog, react to a finished download or report an install result. updateType, apkUrl,
 * apkFile and progressDialog are shared across these steps; updateType stays 0 until a check finds
 * an update.
 */
package com.gardenix.services.xiakeappupdate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.gardenix.ctrls.AlertPage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.PluginManager;
import com.gardenix.framework.service.BaseClient;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.AppInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AppUpdateClient extends BaseClient {
	/**
	 * Update types taken from the server's "update" field; ADVISE and FORCE finish through the
	 * system installer, while SILENTADVISE, SILENTFORCE, SILENTWIFI and SILENT finish through
	 * installPlugin.
	 */
	public static final int ADVISE = 1;
	public static final int FORCE = 2;
	public static final int SILENTADVISE = 3;
	public static final int SILENTFORCE = 4;
	public static final int SILENTWIFI = 5;
	public static final int SILENT = 6;
	
	private Context context2;
	private ProgressDialog progressDialog;
	
	private String apkUrl;
	private String apkFile;
	
	/**
	 * 0 means no update has been found; handleDownloadResult ignores results while it is 0 and
	 * showInstallDialog does nothing for it.
	 */
	private int updateType = 0;
	
	/**
	 * Optional; told once per check, on the main thread, whether the request succeeded and whether
	 * it found an update.
	 */
	private OnCheckUpdateListener checkListener;
	
	public interface OnCheckUpdateListener {
		public void onCheckFinish(boolean success, boolean hasUpdate);
	}
	
	public AppUpdateClient(Context context) {
		super(context, AppUpdateService.class);
		context2 = context;
	}
	
	/**
	 * Builds update dir + version without dots + "_" + last URL segment, e.g. version "2.3.1" and
	 * url ".../app.apk" give "<dir>/231_app.apk"; returns null if either argument is null or the
	 * URL has no slash.
	 */
	private String getApkFilePath(String version, String url){
		String filename = null;
		if (url != null && version != null) {
			int lastSlash = url.lastIndexOf('/');
			if (lastSlash != -1) {
				filename = url.substring(lastSlash + 1);
			}
			if (filename != null) {
				filename = getUpdateDir() + "/"
				        + version.replace(".", "") + "_"
				        + filename;
			}
		}
		return filename;
	}
	
	/**
	 * Confirming starts a background download and closes the prompt; declining only closes it, so
	 * a later check offers the update again.
	 */
	private void showAdviseDialog(String detail) {
        final AlertPage dialog = new AlertPage(context2);
        dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, detail, 14, Gravity.LEFT);
        dialog.setPositiveButton("立刻更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context2, "已切换至后台下载，下载完成后将通知你安装", Toast.LENGTH_SHORT).show();
				startDownload(apkUrl, apkFile, Utils.isWifi());
				Main.getInstance().closePopupPage(dialog);
			}
		});
        dialog.setNegativeButton("下次再说",  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.getInstance().closePopupPage(dialog);
			}
		});
        Main.getInstance().popupPage(dialog);
    }

	/**
	 * The only ways out are updating or exiting the app; cancelling the prompt also exits.
	 */
	private void showForceDialog(String detail) {
        final AlertPage dialog = new AlertPage(context2);
        dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, detail, 14, Gravity.LEFT);
        dialog.setPositiveButton("立刻更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload(apkUrl, apkFile, Utils.isWifi());
				Main.getInstance().closePopupPage(dialog);
			}
		});
        dialog.setNegativeButton("退出",  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.getInstance().exit();
			}
		});
        dialog.setOnCancelListener(new AlertPage.OnCancelListener() {
            @Override
            public void onCancel(View v) {
            	Main.getInstance().exit();
            }
        });
        Main.getInstance().popupPage(dialog);
	}
	
    
	/**
	 * Replaces any existing progress dialog; outside touches are ignored, and cancelling it exits
	 * the app after a toast saying the download continues in the background.
	 */
	private void showProgressDialog() {
		if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
		progressDialog = new ProgressDialog(context2);
        progressDialog.setMessage("正在下载更新,已下载0%...");  
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Toast.makeText(context2, context2.getResources().getString(R.string.app_name) + "正在后台下载", Toast.LENGTH_SHORT).show();
				Main.getInstance().exit();
			}
		});
        progressDialog.show(); 
	}
	
	/**
	 * Chooses what to do with a finished APK from updateType: ADVISE asks and opens the system
	 * installer; FORCE asks and exits either way; SILENTADVISE asks only when wifi is false, where
	 * confirming installs with a progress dialog and declining or cancelling still installs
	 * without one; SILENTFORCE installs with a dialog; SILENTWIFI and SILENT install without one;
	 * other values do nothing.
	 */
	private void showInstallDialog(final String file, final boolean wifi) {
		final AlertPage dialog = new AlertPage(context2);
        switch (updateType) {
        case ADVISE:
        	dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, "更新已下载完毕，是否立即安装？", 14, Gravity.LEFT);
        	dialog.setPositiveButton("安装", new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Main.getInstance().closePopupPage(dialog);
        			launchInstaller(file);
        		}
        	});
        	dialog.setNegativeButton("取消",  new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Main.getInstance().closePopupPage(dialog);
        		}
        	});
            Main.getInstance().popupPage(dialog);
            break;
		case FORCE:
			dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, "更新已下载完毕，是否立即安装？", 14, Gravity.LEFT);
            dialog.setPositiveButton("安装", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchInstaller(file);
					// The app is closed right after handing the file to the installer, so a forced
					// update does not continue in the old build.
					Main.getInstance().exit();
				}
			});
            dialog.setNegativeButton("退出",  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Main.getInstance().exit();
				}
			});
            dialog.setOnCancelListener(new AlertPage.OnCancelListener() {
                @Override
                public void onCancel(View v) {
                	Main.getInstance().exit();
                }
            });
            Main.getInstance().popupPage(dialog);
			break;
		case SILENTADVISE:
			if (!wifi) {
				dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, "更新已下载完成，是否立即更新？", 14, Gravity.LEFT);
				dialog.setPositiveButton("立即更新", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.getInstance().closePopupPage(dialog);
						installPlugin(file, true);
					}
				});
				dialog.setNegativeButton("取消",  new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.getInstance().closePopupPage(dialog);
						installPlugin(file, false);
					}
				});
				dialog.setOnCancelListener(new AlertPage.OnCancelListener() {
					@Override
					public void onCancel(View v) {
						Main.getInstance().closePopupPage(dialog);
						installPlugin(file, false);
					}
				});
				Main.getInstance().popupPage(dialog);
			} else {
				installPlugin(file, false);
			}
			break;
		case SILENTFORCE:
			installPlugin(file, true);
			break;
		case SILENTWIFI:
		case SILENT:
			installPlugin(file, false);
			break;
		}
    }
	
	/**
	 * Clears the download notification and optionally shows a progress dialog, then installs
	 * through the service when connected, or directly through PluginManager otherwise; the direct
	 * path reports through the listener, and the service path is handled when an
	 * "onInstallComplete" message reaches handleServiceMessage.
	 */
	private void installPlugin(final String file, final boolean show) {
		AppUpdateNotify.clearNotify(context2);
		if(show){
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(context2);
	        progressDialog.setMessage("正在安装更新...");  
	        progressDialog.setCanceledOnTouchOutside(false);
	        // Cannot be cancelled, so it stays until handleInstallResult dismisses it.
	        progressDialog.setCancelable(false);
	        progressDialog.show();
		}
		
     	if (isServiceConnected()) {
     		Bundle param = new Bundle();
     		param.putString("apkFile", file);
     		param.putBoolean("updateShow", show);
     		callService("installPlugin", param);
     	} else {
     		PluginManager.installPlugin(context2, file, show, new PluginManager.PluginInstallStatusListener() {				
				@Override
				public void onInstallComplete(PluginManager.ErrorInfo errorInfo) {
					handleInstallResult(file, show, errorInfo.errorCode);
				}
			});
     	}
    }
	
	/**
	 * Only the forced types get a blocking progress dialog here; the download runs in the service,
	 * given the URL, target file, wifi flag and update type, and its "setProgress" and
	 * "onFinishDownload" calls are handled in handleServiceMessage.
	 */
	private void startDownload(String apkUrl, String apkFile, boolean updateWithWifi) {
		if (updateType == FORCE || updateType == SILENTFORCE) {
			showProgressDialog();
		}
		Bundle param = new Bundle();
		param.putString("apkUrl", apkUrl);
		param.putString("apkFile", apkFile);
		param.putBoolean("updateWithWifi", updateWithWifi);
		param.putInt("type", updateType);
		callService("downloadApk", param);
	}
	
	/**
	 * Success moves on to showInstallDialog. Failure offers a retry; the other button depends on
	 * type: cancel for ADVISE, exit for FORCE and SILENTFORCE (cancelling exits too), cancel for
	 * SILENTADVISE when the download was not wifi-bound, and no dialog at all for SILENTADVISE on
	 * wifi, SILENTWIFI or SILENT.
	 */
	private void handleDownloadResult(final String apkFile, boolean success, final boolean updateWithWifi) {
		if (updateType == 0) return;
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    	
    	if (success) {
    		showInstallDialog(apkFile, updateWithWifi);
    	} else {
    		AlertPage dialog = new AlertPage(context2);
    		dialog.setText("", "更新下载失败，是否重试？");
	    	dialog.setPositiveButton("重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Main.getInstance().closePopupPage((IPage) v);
					// Qualified with this because the parameter apkFile hides the field; the retry
					// reuses the URL and path stored by handleUpdateFound.
					startDownload(apkUrl, AppUpdateClient.this.apkFile, Utils.isWifi());
				}
			});
	    	switch (updateType) {
	    	case ADVISE:
	    		dialog.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.getInstance().closePopupPage((IPage)v);
					}
				});
		    	Main.getInstance().popupPage(dialog);
	    		break;
	    	case FORCE:
	    	case SILENTFORCE:
	            dialog.setNegativeButton("退出",  new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Main.getInstance().exit();
    				}
    			});
                dialog.setOnCancelListener(new AlertPage.OnCancelListener() {
                    @Override
                    public void onCancel(View v) {
                    	Main.getInstance().exit();
                    }
                });
                Main.getInstance().popupPage(dialog);
	    		break;
	    	case SILENTADVISE:
	    		if (!updateWithWifi) {
	    			dialog.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Main.getInstance().closePopupPage((IPage)v);
						}
					});
	    			Main.getInstance().popupPage(dialog);
	    		}
	    		break;
	    	}
    	}
	}
	
    private String getUpdateDir(){
    	return Utils.getSdcardPath() + "/Dowhat/appdata/update";
    }
    
    /**
     * Valid only if PackageManager can parse the archive and it declares at least one activity;
     * otherwise the file is deleted so handleUpdateFound's exists() check no longer treats it as
     * downloaded.
     */
    private boolean isApkValid(String apkFilePath){
    	PackageManager pm = context2.getPackageManager();  
        PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);  
        if(info == null || info.activities == null || info.activities.length <= 0){  
        	new File(apkFilePath).delete();
        	return false;
        }
        return true;
    }
    
    private void launchInstaller(String filePath) {
    	AppUpdateNotify.clearNotify(context2);
    	if (isApkValid(filePath)) {
            Intent intent = new Intent();
            // The new-task flag is needed because context2 may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(filePath);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context2.startActivity(intent);
    	} else {
    		Toast.makeText(context2, "无效的安装文件！", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Both are synchronous service queries; a null reply counts as false, so handleUpdateFound
     * then proceeds.
     */
    private boolean isInstalling(){
    	Bundle data = callService("isInstalling", null);
    	if(data != null)
    		return data.getBoolean("isInstalling");
    	return false;
    }
    
    private boolean isDownloading(){
    	Bundle data = callService("isDownloading", null);
    	if(data != null)
    		return data.getBoolean("isDownloading");
    	return false;
    }
    
	/**
	 * Always dismisses the progress dialog first. On failure, a silent install, or code 7 in any
	 * case, gets a toast matched to its code; a visible install failing with any other code falls
	 * back to the system installer. Success shows a toast only for visible installs.
	 */
	private void handleInstallResult(final String file, final boolean updateShow, int errorCode) {
		if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
		// error code 0 means success, 7 means already the latest version
		if (errorCode != 0) {
			if (!updateShow || errorCode == 7) {
				if(errorCode == 1){
		    		Toast.makeText(context2, "更新安装失败，手机内部存储空间不足，请清理手机内部存储空间！", Toast.LENGTH_LONG).show();
		    	} else if(errorCode == 3){
		    		Toast.makeText(context2, "更新安装失败，无效的安装文件！", Toast.LENGTH_LONG).show();
		    	} else if(errorCode == 6){
		    		Toast.makeText(context2, "更新安装失败，未安装SD卡！", Toast.LENGTH_LONG).show();
		    	} else if(errorCode == 5){
		    		Toast.makeText(context2, "更新安装失败，SD卡存储空间不足！", Toast.LENGTH_LONG).show();
		    	} else if(errorCode == 7){
		    		Toast.makeText(context2, "更新安装失败，已经是最新版了", Toast.LENGTH_LONG).show();
		    	} else{
		    		Toast.makeText(context2, "更新安装失败！", Toast.LENGTH_LONG).show();
		    	}
			} else {
				Toast.makeText(context2, "自动安装更新失败，请尝试手动安装", Toast.LENGTH_LONG).show();
		    	launchInstaller(file);
			}
		} else {
			if (updateShow) {
				Toast.makeText(context2, "更新安装成功", Toast.LENGTH_LONG).show();
			}
		}
	}
    
	/**
	 * Reposts every service call to the main looper so the handlers can touch dialogs and toasts,
	 * and returns null at once, so the service gets no reply data.
	 */
	@Override
	protected Bundle handleCall(final String functionName, final Bundle param) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handleServiceMessage(functionName, param);
			}
		});
		return null;
	}
	
	/**
	 * A "setProgress" message opens the progress dialog if none is showing, whatever the update
	 * type; an "onInstallComplete" message without apkFile is dropped.
	 */
	private void handleServiceMessage(String functionName, Bundle param) {
		if (functionName != null) {
			if (functionName.equals("setProgress")) {
				if (progressDialog == null) {
					showProgressDialog();
				}
				if (progressDialog != null) {
					int progress = param.getInt("progress");
					progressDialog.setMessage("正在下载更新,已下载 " + progress + "%...");
				}
			} else if (functionName.equals("onFinishDownload")) {
				boolean updateWithWifi = param.getBoolean("updateWithWifi");
				boolean success = param.getBoolean("success");
				String file = param.getString("apkFile");
				handleDownloadResult(file, success, updateWithWifi);
			} else if (functionName.equals("onInstallComplete")) {
				String file = param.getString("apkFile");
				boolean updateShow = param.getBoolean("updateShow");
				int errorCode = param.getInt("errorCode");
				if (file != null) {
					handleInstallResult(file, updateShow, errorCode);
				}
			}
		}
	}
    
	@Override
	protected void onConnected() {
		PLog.out("onServiceConnected");
	}
	  
	@Override
	protected void onDisconnected() {
		PLog.out("onServiceDisconnected");
	}
	
	/**
	 * Does nothing while the service reports an install or download. An APK already at the
	 * expected path goes straight to showInstallDialog; otherwise updateType picks the prompt.
	 * apkUrl and apkFile are stored first because button handlers and retries read the fields.
	 */
	private void handleUpdateFound(String apkUrl, String detail, String version) {
		if (isInstalling() || isDownloading()) {
			PLog.out("hwq", "isInstalling or isDownloading");
			return;
		}
		
		boolean downloaded = false;
		String filePath = getApkFilePath(version, apkUrl);
		if (filePath != null && new File(filePath).exists()) {
			downloaded = true;
		} 
		
		if (detail == null || detail.length() == 0) {
			detail = "发现新版本，是否立即更新？";
		}
		this.apkUrl = apkUrl;
	    this.apkFile = filePath;
	    
	    if (downloaded) {
	    	showInstallDialog(filePath, Utils.isWifi());
    	} else {
	        switch (updateType) {
	        case ADVISE:
	        	showAdviseDialog(detail);
	        	break;
	        case FORCE:
	        	showForceDialog(detail);
	        	break;
	        case SILENTADVISE:
	        	showWifiAdviseDialog(detail);
	        	break;
	        case SILENTFORCE:
	        	showSilentForceDialog(detail);
	        	break;
	        case SILENTWIFI:
	        	// Off wifi nothing happens, leaving the download to a later check.
	        	if (Utils.isWifi()) {
	        		startDownload(this.apkUrl, apkFile, true);
	        	}
	        	break;
	        case SILENT:
	        	startDownload(this.apkUrl, apkFile, Utils.isWifi());
	        	break;
	        }
    	}
	}
	
	/**
	 * On wifi it downloads without asking; otherwise the prompt's download passes updateWithWifi
	 * false, so showInstallDialog asks again before installing.
	 */
	private void showWifiAdviseDialog(String detail) {
		if (!Utils.isWifi()) {
			final AlertPage dialog = new AlertPage(context2);
	        dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, detail, 14, Gravity.LEFT);
	        dialog.setPositiveButton("立刻更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context2, "已切换至后台下载，下载完成后将通知你安装", Toast.LENGTH_SHORT).show();
					startDownload(apkUrl, apkFile, false);
					Main.getInstance().closePopupPage(dialog);
				}
			});
	        dialog.setNegativeButton("下次再说",  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Main.getInstance().closePopupPage(dialog);
				}
			});
	        Main.getInstance().popupPage(dialog);
		} else {
    		startDownload(apkUrl, apkFile, true);
    	}
	}
    
    /**
     * Same choices as the FORCE prompt; startDownload also shows the progress dialog for
     * SILENTFORCE.
     */
    private void showSilentForceDialog(String detail) {
        final AlertPage dialog = new AlertPage(context2);
        dialog.setText("更新提示", 18, Gravity.CENTER_HORIZONTAL, detail, 14, Gravity.LEFT);
        dialog.setPositiveButton("立刻更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload(apkUrl, apkFile, Utils.isWifi());
				Main.getInstance().closePopupPage(dialog);
			}
		});
        dialog.setNegativeButton("退出",  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.getInstance().exit();
			}
		});
        dialog.setOnCancelListener(new AlertPage.OnCancelListener() {
            @Override
            public void onCancel(View v) {
            	Main.getInstance().exit();
            }
        });
        Main.getInstance().popupPage(dialog);
    }
    
    /**
     * Runs on the worker thread from checkUpdate and sends a GET with OS version, app version,
     * wifi flag and login uid. success becomes false on a null or "fail" reply, unparseable JSON,
     * or a result other than "0000". An update counts only when "update" is nonzero and app_url
     * and version are non-empty.
     */
    private void requestUpdateInfo() {
		boolean success = true;
		boolean hasUpdate = false;
		
		final String detail;
		final String appUrl;
		final String version;
		
		HttpExecutor httpExe = new HttpExecutor();
		
		int requestType = Utils.isWifi() ? 1 : 0;
		String url = "https://share.gardenix.com/mobile_app/version/android.php";
	    ArrayList<Pair<String, String> > param = new ArrayList<Pair<String, String> >();
	    param.add(new Pair<String, String>("osver", URLEncoder.encode(Build.VERSION.RELEASE)));
		param.add(new Pair<String, String>("appver", URLEncoder.encode(Utils.getAppVersionNoSuffix(context2))));
		param.add(new Pair<String, String>("iswifi", Utils.isWifi() ? "1" : "0"));
		param.add(new Pair<String, String>("uid", Configure.getLoginUid()));
		String result = httpExe.openUrl(url, "GET", param ,null, null);
    	
		if (result == null || result.equals("fail")) {
			success = false;
		} else {
			try {
				JSONQuery jquery = new JSONQuery(result);
				String code = jquery.getString("result");
				if (code != null && code.equals("0000")) {
					try {
						int update = jquery.getInt("update");
						if (update != 0) {
							version = jquery.getString("version");
							appUrl = jquery.getString("app_url");
							detail = jquery.getString("detail");
							if (appUrl != null && appUrl.length() != 0 && version != null) {
								if (version.length() != 0) {
									hasUpdate = true;
									// The server value becomes updateType as is; a nonzero value
									// outside the type constants still counts as hasUpdate, but
									// handleUpdateFound's switch then does nothing.
									updateType = update;
									AppInfo.hasAppUpdate = true;
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											handleUpdateFound(appUrl, detail,version);
										}
									});
								}
							}
						}
					} catch (Exception e) {
						// a malformed update entry still counts as a successful check
					}
				} else {
					success = false;
				}
			} catch (Exception e) {
				success = false;
			}
		}
		
		// Posted after handleUpdateFound to the same main looper, so the listener runs once that
		// handler has shown its prompt or started its download.
		if (checkListener != null) {
			final boolean finalSuccess = success;
			final boolean finalHasUpdate = hasUpdate;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					checkListener.onCheckFinish(finalSuccess, finalHasUpdate);
				}
			});
		}
    }
    
    /**
     * Starting the service first lets the isInstalling, isDownloading and download calls reach it;
     * the network request runs off the main thread.
     */
    public void checkUpdate() {
    	startService(null);
    	new Thread(new Runnable() {
			@Override
			public void run() {
				requestUpdateInfo();
			}
		}).start();
    }
    
    public void setOnCheckFinishListener(OnCheckUpdateListener listener) {
    	checkListener = listener;
    }
}
