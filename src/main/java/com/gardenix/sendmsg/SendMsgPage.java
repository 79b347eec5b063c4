/*
 * Runs the send flow for one captured resource. The open methods show the camera page in a chosen
 * mode. cameraListener turns each capture result into a ResourceInfo. openResourcePreviewPage then
 * routes it through preview, price and setting pages according to its sendType. A set price ends
 * in SendMsgPrepare, which shows a progress dialog and calls sendResource once preparation
 * finishes. instance, sendType, customizeId and closeAfter are static and shared by every page of
 * this class, so setSendType, setToUserId and setCustomizeId must run before a capture result
 * arrives.
 */
package com.gardenix.sendmsg;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Toast;

import com.gardenix.camera.CameraPage;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.framework.IPage;
import com.gardenix.framework.PageLayout;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.Reflect;
import com.gardenix.xiake.pro.Main;

public class SendMsgPage extends PageLayout {

	/**
	 * Set by the most recently constructed page in register and cleared in onClose; the nested
	 * price and setting callbacks pop their pages through getInstance().
	 */
	private static SendMsgPage instance;
	/**
	 * sendType and customizeId are only read when openPhotoSettingPage builds a new ResourceInfo;
	 * onClose resets both, but closeAfter keeps its last value across pages.
	 */
	private static int sendType = 0;
	private static String customizeId = null;
	private static boolean closeAfter;
	/**
	 * Type string from the last capture callback ("image", "video", "voice" or "file"), used by
	 * backToPage to reopen the matching capture mode.
	 */
	private String resourceType;
	private String toUserId;
	private ResourceInfo resourceInfo;
	/**
	 * Most recently created SendMsgPrepare; prepareListener calls sendResource on it once
	 * preparation completes.
	 */
	private SendMsgPrepare prepareTask;

	private ProgressDialog progressDialog;

    public SendMsgPage(Context context) {
        super(context);
        register(context);
    }

    public SendMsgPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        register(context);
    }

    public SendMsgPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        register(context);
    }

    /**
     * Every constructor calls this, so the newest page becomes instance and its event listener is
     * added; onClose removes the listener again.
     */
    private void register(Context context){
    	instance = this;
    	Event.addListener(eventListener);
	}

	/**
	 * One progress dialog is created lazily and reused. It is shown while preparing and dismissed
	 * on failure or finish, and only a finish hands the prepared info to the task.
	 */
	private SendMsgPrepare.SendMsgPrepareListener prepareListener = new SendMsgPrepare.SendMsgPrepareListener() {

		@Override
		public void onPrepare() {
			if(progressDialog == null){
				progressDialog = new ProgressDialog(getContext());
			}
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
		}

		@Override
		public void onException(Exception e, String msg) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			// Concatenating with an empty string turns a null msg into the text "null" instead of
			// passing null to the toast.
			Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPrepareFinish(ResourceInfo resourceInfo) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			if(prepareTask != null){
				prepareTask.sendResource(resourceInfo);
			}
		}
	};

	public static SendMsgPage getInstance() {
        return instance;
    }

    @Override
    protected IPage backToPage(int page_id, Object[] params) {
        // Returning to page id 2 reopens the capture page in the mode of the last resourceType,
        // with the stored closeAfter. Any other id or type just keeps the current page.
        if (page_id == 2) {
        	if ("video".equals(resourceType)) {
        		openCameraRecordPage(closeAfter);
        	} else if ("image".equals(resourceType)) {
        		openCameraPage(closeAfter);
        	} else if ("voice".equals(resourceType)) {
        		openAideoPage(closeAfter);
        	} else if ("file".equals(resourceType)) {
        		openFile(closeAfter);
        	}
        }
        return currentPage;
    }

    @Override
    protected IPage createPage(int page_id) {
        return PageLoader.loadPage(page_id, getContext());
    }

    @Override
    public Object callMethod(String methodName, Object... args) {
        // Lets other pages invoke this page's public methods by name through Reflect.callMethod,
        // for example "openCameraPage".
        return Reflect.callMethod(this, methodName, args);
    }

    @Override
    public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
    	// Returning false leaves every key event unconsumed, here and in onActivityKeyUp.
    	return false;
    }

    @Override
    public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
    	return false;
    }

    @Override
    public void onClose() {
        super.onClose();
        Event.removeListener(eventListener);
        instance = null;
        sendType = 0;
        customizeId = null;
        if(progressDialog != null){
			progressDialog.dismiss();
		}
    }

    @Override
    public void onRestore() {
    	
    }

    private Event.OnEventListener eventListener = new Event.OnEventListener() {

        @Override
        public void onEvent(EventId event_id, Object[] params) {
        	// Once the send settings report completion, this whole page is closed as a popup.
        	if (event_id == EventId.RESOUCRE_SEND_SETTING_FINISH) {
        		Main.getInstance().closePopupPage(SendMsgPage.this);
        	}
        }
    };

    /**
     * Each capture result becomes a path array plus a type string; single-file results are wrapped
     * in one-element arrays, and the stored toUserId is passed along.
     */
    private CameraPage.OnCameraCompleteListener cameraListener = new CameraPage.OnCameraCompleteListener() {

        @Override
        public void onPicture(String[] files) {
            openPhotoSettingPage(files, "image", toUserId);
        }

        @Override
        public void onVideo(String file) {
			openPhotoSettingPage(new String[] {file}, "video", toUserId);
        }

        @Override
        public void onAudio(String file) {
        	openPhotoSettingPage(new String[] {file}, "voice", toUserId);
        }

		@Override
		public void onFile(String file) {
			openPhotoSettingPage(new String[] {file}, "file", toUserId);
		}
    };

    public void openAideoPage() {
    	openAideoPage(true);
    }

	/**
	 * Stores closeAfter, activates the camera page and attaches cameraListener before switching it
	 * to audio mode; the no-argument overload passes true.
	 */
	public void openAideoPage(boolean close_after) {
    	closeAfter = close_after;
		IPage page = setActivePage(PageLoader.PAGE_CAMERA, null);
        if (page != null) {
            page.callMethod("setOnCameraCompleteListener", cameraListener);
            page.callMethod("setMode", CameraPage.MODE_AUDIO);
        }
    }

    public void openCameraPage() {
    	openCameraPage(true);
    }

	/**
	 * Unlike the other open methods, no setMode call is made, so the camera page keeps whatever
	 * mode it starts in.
	 */
	public void openCameraPage(boolean close_after) {
    	closeAfter = close_after;
        IPage page = setActivePage(PageLoader.PAGE_CAMERA, null);
        if (page != null) {
            page.callMethod("setOnCameraCompleteListener", cameraListener);
        }
    }

	public void openCameraRecordPage() {
    	openCameraRecordPage(true);
    }

	public void openCameraRecordPage(boolean close_after) {
    	closeAfter = close_after;
        IPage page = setActivePage(PageLoader.PAGE_CAMERA, null);
        if (page != null) {
            page.callMethod("setOnCameraCompleteListener", cameraListener);
            page.callMethod("setMode", CameraPage.MODE_VIDEO);
        }
    }

    public void openFile(boolean close_after) {
        closeAfter = close_after;
        IPage page = setActivePage(PageLoader.PAGE_CAMERA, null);
        if (page != null) {
            page.callMethod("setOnCameraCompleteListener", cameraListener);
            page.callMethod("setMode", CameraPage.MODE_FILE);
        }
    }
    
    public void setResourceInfo(ResourceInfo info){
    	this.resourceInfo = info;
    }
    
    /**
     * A ResourceInfo that already exists, from setResourceInfo or an earlier capture, is reused
     * and keeps its receiver and send type. Only a new one takes toUserId and the static sendType
     * and customizeId. The file list is always replaced by paths.
     */
    public void openPhotoSettingPage(String[] paths, String type, String toUserId) {

    	resourceType = type;
    	if (resourceInfo == null) {
    		resourceInfo = new ResourceInfo();
    		resourceInfo.receiveId = toUserId;
			resourceInfo.sendType = sendType;
			if (TextUtils.isEmpty(resourceInfo.customizeID)) {
				resourceInfo.customizeID = customizeId;
			}
    	}
    	resourceInfo.resourceFiles.clear();
    	for (String path : paths) {
    		resourceInfo.resourceFiles.add(path);
    	}
    	
		resourceInfo.resourceType = type;
		openResourcePreviewPage(resourceInfo);
	}

	/**
	 * MESSAGES with a resourceId goes straight to the price page. Otherwise RESOURCE and MESSAGES
	 * show a preview, then a price popup whose button reads "发送" for MESSAGES and "发布" otherwise.
	 * CUSTOMIZE and ANSWER show the same preview and popup with "发送". Any other sendType opens
	 * nothing.
	 */
	public void openResourcePreviewPage(final ResourceInfo resourceInfo) {
		this.resourceInfo =resourceInfo;
    	if(ResourceInfo.SEND_TYPE_MESSAGES==this.resourceInfo.sendType){
			this.resourceInfo.resourceLevel="private";
		}

    	if (ResourceInfo.SEND_TYPE_RESOURCE == this.resourceInfo.sendType || ResourceInfo.SEND_TYPE_MESSAGES == this.resourceInfo.sendType) {
    		if(ResourceInfo.SEND_TYPE_MESSAGES == this.resourceInfo.sendType && !TextUtils.isEmpty(this.resourceInfo.resourceId)){
    			// Parsing is lenient: an empty or unparsable price leaves 0, so "12.5" gives 12.5f
    			// and "abc" gives 0f.
    			float price = 0f;
    			try {
					if(!TextUtils.isEmpty(this.resourceInfo.price)){
						price = Float.parseFloat(this.resourceInfo.price);
					}
				} catch (Exception e) {
				}
    			IPage page = setActivePage(PageLoader.PAGE_PRICE_SETTING, null);
    			page.callMethod("setPrice",price);
    			if(!TextUtils.isEmpty(this.resourceInfo.resourceId)){
    				page.callMethod("setButtonText", ResourceInfo.SEND_TYPE_MESSAGES == this.resourceInfo.sendType ? "发送" : "发布");
    			}
    			page.callMethod("setOnPriceSettingListener",new PriceSettingPage.OnPriceSettingListener() {
    				@Override
    				public void onSetting(float price) {
    					// The chosen price is stored back as text, so 3f becomes "3.0", before a
    					// fresh SendMsgPrepare starts.
    					SendMsgPage.this.resourceInfo.price = String.valueOf(price);
    					prepareTask = new SendMsgPrepare(getContext());
    					prepareTask.prepare(SendMsgPage.this.resourceInfo, prepareListener);
    				}
    			});
    			return;
    		}

        	IPage page = setActivePage(PageLoader.PAGE_RESOURCE_PREVIEW, null);
            if (page != null) {
                page.callMethod("setResource", this.resourceInfo);
                page.callMethod("setFinishCallback", new Runnable() {
                    @Override
                    public void run() {
                    	if (SendMsgPage.this.resourceInfo != null) {
                        	PriceSettingPage pricePage = new PriceSettingPage(getContext());
      	          			pricePage.setResource(SendMsgPage.this.resourceInfo);
      	          		if(!TextUtils.isEmpty(SendMsgPage.this.resourceInfo.resourceId)){
      	          			pricePage.setButtonText(ResourceInfo.SEND_TYPE_MESSAGES == SendMsgPage.this.resourceInfo.sendType ? "发送" : "发布");
      	          		}
      	          			popupPage(pricePage, true);
      	          			pricePage.setOnPriceSettingListener(new PriceSettingPage.OnPriceSettingListener() {
      	          				@Override
      	          				public void onSetting(float price) {
									SendMsgPage.this.resourceInfo.price = String.valueOf(price);
										// With a resourceId the resource is prepared and sent at
										// once; without one the user continues to
										// SendMsgSettingPage, popped on the static instance.
										if(!TextUtils.isEmpty(SendMsgPage.this.resourceInfo.resourceId)){
											prepareTask = new SendMsgPrepare(getContext());
											prepareTask.prepare(SendMsgPage.this.resourceInfo, prepareListener);
										}else{
											SendMsgSettingPage settingPage = new SendMsgSettingPage(getContext());
											settingPage.setResourceInfo(SendMsgPage.this.resourceInfo);
											SendMsgPage.getInstance().popupPage(settingPage, true);
										}
      	          				}
      	          			});
                    	}
                    }
                });
            }
    	} else if(ResourceInfo.SEND_TYPE_CUSTOMIZE == this.resourceInfo.sendType || ResourceInfo.SEND_TYPE_ANSWER == this.resourceInfo.sendType){
			IPage page = setActivePage(PageLoader.PAGE_RESOURCE_PREVIEW, null);
			if (page != null) {
				page.callMethod("setResource", this.resourceInfo);
				page.callMethod("setFinishCallback", new Runnable() {
					@Override
					public void run() {
						if (SendMsgPage.this.resourceInfo != null) {
							PriceSettingPage pricePage = new PriceSettingPage(getContext());
							pricePage.setResource(SendMsgPage.this.resourceInfo);
							if(!TextUtils.isEmpty(SendMsgPage.this.resourceInfo.resourceId)){
								pricePage.setButtonText("发送");
							}
							popupPage(pricePage, true);
							pricePage.setOnPriceSettingListener(new PriceSettingPage.OnPriceSettingListener() {
								@Override
								public void onSetting(float price) {
									SendMsgPage.this.resourceInfo.price = String.valueOf(price);

									if(!TextUtils.isEmpty(SendMsgPage.this.resourceInfo.resourceId)){
										prepareTask = new SendMsgPrepare(getContext());
										prepareTask.prepare(SendMsgPage.this.resourceInfo, prepareListener);
									}else{
										SendMsgSettingPage settingPage = new SendMsgSettingPage(getContext());
										settingPage.setResourceInfo(SendMsgPage.this.resourceInfo);
										SendMsgPage.getInstance().popupPage(settingPage, true);
									}
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Static, so it applies to whichever page builds the next new ResourceInfo until onClose
	 * resets it to 0.
	 */
	public void setSendType(int type) {
		sendType = type;
	}

	public void setToUserId(String userId) {
		toUserId = userId;
	}

	public void setCustomizeId(String customizeId) {
		SendMsgPage.customizeId = customizeId;
	}
}
