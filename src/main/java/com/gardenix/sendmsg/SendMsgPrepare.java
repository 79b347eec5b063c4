/*
 * Gets a ResourceInfo ready to send and writes the outgoing chat messages for it into the local
 * message database. There are three routes: a resource that already has a server id only gets its
 * messages written; a file whose MD5 matches an uploaded history entry is reused; otherwise a
 * worker thread builds thumbnails, encrypts the files and totals their size. Each written message
 * also raises an ADD_MSG event. Results go back through SendMsgPrepareListener, mostly posted to
 * the main thread via mainHandler. The fields pendingResource, prepareListener, coverBitmap and
 * progressDialog are overwritten by each prepare call, so one instance tracks one preparation at a
 * time. sendResource is the separate later step: it checks wifi and cloud space, then queues the
 * resource with ResourceTransferClient.
 */
package com.gardenix.sendmsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import cn.poco.utils.JniUtils;

import com.google.gson.reflect.TypeToken;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.Toast;
import com.gardenix.encrypt.EncryptUtils;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceManageListPage;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.CloudSpaceData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.Result;
import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgPrepare {
	private Context context;
	private SendMsgPrepareListener prepareListener;
	/**
	 * The resource being prepared. It is changed in place (resourceId, md5Num, image, key,
	 * srcFiles, resourceFiles and more), and this same object is handed to onPrepareFinish.
	 */
	private ResourceInfo pendingResource;
	/**
	 * Optional cover supplied by the caller. When set, it is used in place of an extracted video
	 * frame or a decoded image as the thumbnail source.
	 */
	private Bitmap coverBitmap;
	
	/**
	 * Created lazily in sendAfterCloudCheck and dismissed from several failure paths, so it may
	 * still be null when those paths run.
	 */
	private ProgressDialog progressDialog;
	
	public SendMsgPrepare(Context context) {
		this.context = context;
	}
	
	/**
	 * Same as the three-argument prepare with no cover bitmap.
	 */
	public void prepare(ResourceInfo resourceInfo, SendMsgPrepareListener prepareListener){
		prepare(resourceInfo, null, prepareListener);
	}
	
	/**
	 * Stores the arguments in fields, then runs prepareAndSend on the caller's thread. The
	 * listener may therefore be called synchronously (already-uploaded resource, early failure) or
	 * later on the main thread (file route).
	 */
	public void prepare(final ResourceInfo resourceInfo, Bitmap cover, SendMsgPrepareListener prepareListener){
		pendingResource = resourceInfo;
		this.prepareListener = prepareListener;
		coverBitmap = cover;
		
		prepareAndSend();
	}

	/**
	 * Writes the bitmap as a JPEG at quality 95 into a fixed cache directory on the sd card,
	 * creating the directory if needed. A second call with the same fname overwrites the first
	 * file. Returns the path, or null if writing throws.
	 */
	private String saveThumbToCache(Bitmap bitmap, String fname) {
		String filePath;
		String dirPath = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		filePath = dirPath + "/" + fname;
		try {
			FileOutputStream fo = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fo);
			fo.close();
		} catch (Exception e) {
			e.printStackTrace();
			filePath = null;
		}

		return filePath;
	}

	
	private void prepareAndSend() {
		// Missing context or resource: the dialog is dismissed on the main thread while the
		// failure is reported at once on the calling thread.
		if (context == null || pendingResource == null) {
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(progressDialog != null){
						progressDialog.dismiss();
					}
				}
			});
			prepareListener.onException(null, "发布失败");
			return;
		}
		// A non-empty resourceId means nothing has to be uploaded. Only chat messages are written,
		// and onPrepareFinish is then called synchronously.
		if (!TextUtils.isEmpty(pendingResource.resourceId)) { // 资源已经存在服务器上
			// A customize send writes a single message addressed to the whole receiveId string,
			// without splitting it on commas.
			if (ResourceInfo.SEND_TYPE_CUSTOMIZE == pendingResource.sendType && !TextUtils.isEmpty(pendingResource.receiveId)) { // 发布定制到会话页面
				MQTTChatMsg msg = new MQTTChatMsg();
				msg.id = MQTTChat.getInstance().buildMsgId();
				msg.assistId = pendingResource.localId;
				
				msg.msgType = "customize";
				msg.time = System.currentTimeMillis() / 1000;
				msg.price = pendingResource.price;
				msg.type = MQTTChatMsg.TYPE_SEND;
				msg.status = 2;
				if ("group".equals(pendingResource.receiveType)) {
					msg.groupId = pendingResource.receiveId;
					// Group messages take their time from getGroupMsgTime so they sort no earlier
					// than the messages already stored for that group.
					msg.time = getGroupMsgTime(pendingResource.receiveId);
				} else {
					msg.uid = pendingResource.receiveId;
				}
				
				msg.typeState = "1";
				msg.typeDes = "点击查看详情";
				
				msg.content = pendingResource.customizeDes;
				msg.typeId = pendingResource.customizeID;
				msg.msgDst = pendingResource.receiveType;
				
			    MQTTChatMsgDb.getInstance().add(msg, Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));
			    Event.sendEvent(EventId.ADD_MSG, msg);
			} else if (!TextUtils.isEmpty(pendingResource.receiveId)) { // 资源发布到会话
				try {
					// receiveId is a comma-separated list. For example "12,,34" splits into "12",
					// "" and "34"; the empty entry is skipped, so two messages are written.
					String[] receiveIDs = pendingResource.receiveId. split(",");
					if (receiveIDs.length > 0) {
						for (String receiveID : receiveIDs) {
							if(TextUtils.isEmpty(receiveID)){
								continue;
							}
							MQTTChatMsg msg = new MQTTChatMsg();
							msg.id = MQTTChat.getInstance().buildMsgId();
							msg.assistId = pendingResource.localId;
							
							msg.resMsgId = pendingResource.resourceId;
							msg.resType = pendingResource.resourceType;
							// A remote imageUrl wins over the local thumbnail; the history lookup
							// below may still replace this value for file resources.
							msg.thumb = TextUtils.isEmpty(pendingResource.imageUrl) ? pendingResource.localThumb
									: pendingResource.imageUrl;
							msg.resId = pendingResource.resourceId; // 资源ID
							msg.type = MQTTChatMsg.TYPE_SEND;
							msg.msgType = "resource";
							msg.time = System.currentTimeMillis() / 1000;
							if ("group".equals(pendingResource.receiveType)) {
								msg.groupId = receiveID;
								msg.time = getGroupMsgTime(receiveID);
							} else {
								msg.uid = receiveID;
							}
							msg.content = getFirstTextContent(pendingResource.description);
							msg.msgDst = pendingResource.receiveType;
							msg.cardTitle = pendingResource.title;
							msg.status = 2;
							msg.price = pendingResource.price;
							
							// Finds the history entry with the same resourceId to attach local
							// media. Video gets history.localVideo, file uses
							// pendingResource.image as its thumb, and every other type gets
							// history.localImage.
							List<ResourceInfo> ResourceInfoList = ResourceTransferClient.getInstance().getHistoryList();
							if(ResourceInfoList != null){
								ResourceInfo history = null;
								for (ResourceInfo item : ResourceInfoList) {
									if(!TextUtils.isEmpty(item.resourceId) && item.resourceId.equals(pendingResource.resourceId)){
										history = item;
										break;
									}
								}
								if(history != null){
									if("video".equals(pendingResource.resourceType)){
										msg.video = history.localVideo;
									}else if("file".equals(pendingResource.resourceType)){
										msg.thumb = pendingResource.image;
									} else {
										msg.image = history.localImage;
									}
								}
							}
							MQTTChatMsgDb.getInstance().add(msg,
									Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));
							Event.sendEvent(EventId.ADD_MSG, msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (prepareListener != null) {
				prepareListener.onPrepareFinish(pendingResource);
			}
		} else if(pendingResource.resourceFiles != null && pendingResource.resourceFiles.size() > 0){ // 正常流程
			if (prepareListener != null) {
				// onPrepare is called on the caller's thread before the background work starts.
				prepareListener.onPrepare();
			}

			// The blocking work (MD5 hashing, the synchronous ensureResourceLibId request, bitmap
			// decoding and encryption) runs on a new thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// The enclosing branch guarantees at least one file, so the duplicate check is
					// skipped only for an image set of two or more files. Everything else hashes
					// its first file.
					if(!("image".equals(pendingResource.resourceType) && pendingResource.resourceFiles.size() != 0x01)){
						final String md5NumString = MD5Utils.getFileMD5String(pendingResource.resourceFiles.get(0x00));
						PLog.out("******  ==  "+md5NumString);
						pendingResource.md5Num = md5NumString;
						
						boolean isLoading = false;
						
						// An upload already in progress with the same MD5 stops this send. The
						// user is shown the resource management page, and the listener gets no
						// callback on this path.
						List<ResourceInfo> loadingResourceInfos = ResourceTransferClient.getInstance().getUploadList();
						if(loadingResourceInfos != null){
							for (ResourceInfo loadingResourceInfo : loadingResourceInfos) {
								if(!TextUtils.isEmpty(loadingResourceInfo.md5Num) && loadingResourceInfo.md5Num.equals(pendingResource.md5Num)){
									isLoading = true;
									break;
								}
							}
						}
						
						if(isLoading){
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if(progressDialog != null){
										progressDialog.dismiss();
									}
									Toast.makeText(context, "该文件正在上传", 0).show();
									Event.sendEvent(EventId.RESOUCRE_SEND_SETTING_FINISH, "");
									Main.getInstance().popupPage(new ResourceManageListPage(context));
								}
							});
						} else {
							// A history entry with this MD5 is reused only if it has a resourceId
							// and the server confirms it through ensureResourceLibId. In every
							// other case the full preparation runs.
							if (ResourceTransferClient.getInstance().containsInHistroy(md5NumString)) {
								ResourceInfo resourceInfo = ResourceTransferClient.getInstance()
										.getHistroyResource(md5NumString);

								if (resourceInfo == null || TextUtils.isEmpty(resourceInfo.resourceId)) {
									prepareFilesAndSend();
									return;
								}
								boolean isCheckValid = ensureResourceLibId(resourceInfo.resourceId);
								if (isCheckValid) {
									sendFromHistory(md5NumString);
								} else {
									prepareFilesAndSend();
								}
							} else {
								prepareFilesAndSend();
							}
						}
					} else {
						prepareFilesAndSend();
					}
				}
			}).start();
		}
	}

	/**
	 * Only a resource without a server id needs the cloud-space check; the dialog appears on
	 * request state changes and is dismissed when the response arrives.
	 */
	private void sendAfterCloudCheck(final ResourceInfo resourceInfo) {
		if (TextUtils.isEmpty(resourceInfo.resourceId)) {
			RequestUtils.getCloudSpace(new OnResponseListener<CloudSpaceData>() {
				
				@Override
				public void onResponse(CloudSpaceData data, String url, int id) {
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					if (data != null) {
						long totalSpace = data.getTotalSpace();
						long usedSpace = data.getUsedSpace();
						List<ResourceInfo> resources = ResourceTransferClient.getInstance().getUploadList();
						long fileLength = 0;
						fileLength += resourceInfo.fileLength;
						if(resources != null){
							for (ResourceInfo resource : resources) {
								if(TextUtils.isEmpty(resource.resourceId)){
									fileLength += resource.fileLength;
								}
							}
						}
						// Free space must strictly exceed this file plus every queued upload that
						// has no id yet. For example, total 1000 and used 600 leave 400 free: a
						// 150 file plus 200 queued (350) is sent, while 150 plus 250 (400) is
						// refused.
						if (totalSpace - usedSpace > fileLength) {
							sendResourceToTransfer(resourceInfo);
						} else {
							if(resourceInfo != null && resourceInfo.srcFiles != null){
								// Restores the original paths saved in srcFiles, undoing the swap
								// to encrypted paths made in prepareFilesAndSend, so a retry
								// starts from the source files.
								resourceInfo.resourceFiles.clear();
								resourceInfo.resourceFiles.addAll(resourceInfo.srcFiles);
							}
							String msg = "上传失败,您的云储存空间不足";
							// The wording changes when other uploads are also queued, since they
							// count toward the space needed.
							if(resources != null && resources.size() > 0){
								msg = "您的云储存空间不足以上传当前所有私货";
							}
							Toast.makeText(context, msg, 0).show();
						}
					} else { // 网络请求返回null，则认为失败
						if(resourceInfo != null && resourceInfo.srcFiles != null){
							resourceInfo.resourceFiles.clear();
							resourceInfo.resourceFiles.addAll(resourceInfo.srcFiles);
						}
						prepareListener.onException(null, "提交失败,请重试");
					}
				}
				
				@Override
				public void onCacheCallback(CloudSpaceData data) {
					
				}
				
				@Override
				public void onRequestStateChange(RequestContoller.RequestState requestState) {
					// One dialog is reused across requests and shown again on every state change.
					if(progressDialog == null){
						progressDialog = new ProgressDialog(context);
						progressDialog.setCanceledOnTouchOutside(true);
					}
					progressDialog.setMessage("请稍候...");
					progressDialog.show();
				}
			});
		} else { // 资源已经上传
			sendResourceToTransfer(resourceInfo);
		}
	}

	/**
	 * Blocking request, only called from the worker thread. It sends the id as both
	 * resource_lib_id and resource_id and succeeds only when the reply has a non-empty
	 * resource_lib_id, which then replaces pendingResource.resourceId.
	 */
	private boolean ensureResourceLibId(String resource_id) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", Configure.getLoginUid());
			jsonObject.put("location_id", Configure.getLocationId());
			jsonObject.put("resource_lib_id", resource_id);
			jsonObject.put("resource_id", resource_id);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		ResourceData.Resource resource = RequestUtils.request("https://share-api.example/common/get_resource_lib_info.php",
				jsonObject, new TypeToken<Result<ResourceData.Resource>>() {
				}, context);
		boolean ret = resource != null && !TextUtils.isEmpty(resource.resource_lib_id);
		if (ret) {
			pendingResource.resourceId = resource.resource_lib_id;
		}
		return ret;
	}

	/**
	 * Runs on the worker thread. It makes a full and a blurred thumbnail, encrypts every file (or,
	 * for message videos, keeps the source), and swaps resourceFiles to the output paths. Then it
	 * sums their sizes, writes the chat messages and posts onPrepareFinish. An empty file list
	 * returns with no callback.
	 */
	private void prepareFilesAndSend() {
		if (pendingResource.resourceFiles != null && pendingResource.resourceFiles.size() != 0x00) {
			String path = pendingResource.resourceFiles.get(0);
			File file = new File(path);

			if (file.exists()) { // 检查源文件是否存在
				// Takes the text after the last '/', or the whole path when there is no slash or
				// it ends in one. For example "/a/b/clip.mp4" gives "clip.mp4", and "/a/b/" stays
				// "/a/b/".
				String srcFileName = path.substring(path.contains("/") && !path.endsWith("/") ? path.lastIndexOf("/") + 1 : 0x00, path.length());
				// The extension includes the dot, for example ".mp4".
				String fileExt = getFileExtension(srcFileName);

				// Decoded on every call; it is the fallback when no image can be obtained and when
				// blurring returns null.
				Bitmap defaultBmp = BitmapFactory.decodeResource(context.getResources(), (R.drawable.default_image_bg));
				Bitmap image = null;
				
				// sendType 为 3 的视频直接使用源文件，不加密
				boolean skipEncrypt = ResourceInfo.SEND_TYPE_MESSAGES == pendingResource.sendType
						&& "video".equals(pendingResource.resourceType) ? true : false;
				
				// Because this runs before the type check, a cover given for a voice or file
				// resource still produces thumbnails. Without a cover those types keep image null
				// and get no thumbnail.
				if (coverBitmap != null) {
					image = coverBitmap;
				}
				if(!"voice".equals(pendingResource.resourceType) && !"file".equals(pendingResource.resourceType)){
					if(coverBitmap != null){
						image = coverBitmap;
					}else if("video".equals(pendingResource.resourceType)){
						// A RuntimeException from an unreadable video leaves image null, which
						// falls back to the default bitmap below.
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						try {
							mmr.setDataSource(pendingResource.resourceFiles.get(0x00));
							image = mmr.getFrameAtTime();
						} catch (RuntimeException e) {
						} finally {
							// The retriever is released in finally, whether or not frame
							// extraction succeeded.
							try { mmr.release(); } catch (IOException e) { }
						}
					} else {
						// Non-video media are decoded from the first file, passing 0x500 as the
						// size argument.
						image = Utils.decodeFile(pendingResource.resourceFiles.get(0x00), 0x500);
					}
					
					if(image == null){
						image = defaultBmp;
					}
				}
				
				String bmpPath = null;
				if (image != null) {
					Bitmap filterBmp = null;
					int IMAGE_WIDTH = 0x7bc;
					// The scaled copy is what gets saved and blurred; the source bitmap is left as
					// it is.
					filterBmp = Utils.scaleBitmap(image, IMAGE_WIDTH, Bitmap.Config.ARGB_8888, true);
					String srcImg;
					if("video".equals(pendingResource.resourceType) && !TextUtils.isEmpty(fileExt)){
						// For video the extension becomes .jpg, so "clip.mp4" is saved as
						// "thumclip.jpg". String.replace changes every occurrence of the extension
						// text in the name.
						srcImg = srcFileName.replace(fileExt, ".jpg");
					}else {
						srcImg = srcFileName;
					}
					bmpPath = saveThumbToCache(filterBmp, "thum" + srcImg);

					// A blur failure falls back to the default bitmap. The result is scaled to
					// width 150 and saved with a "blur" prefix, then stored as resourceThumb while
					// the full thumbnail path goes to image.
					Bitmap blurBmp = JniUtils.glassBlur(filterBmp, 0x50);
					int WIDTH_BLUR = 150;
					if (null == blurBmp) {
						blurBmp = defaultBmp;
					}
					blurBmp = Utils.scaleBitmap(blurBmp, WIDTH_BLUR);
					String blurBmpPath = saveThumbToCache(blurBmp, "blur" + srcImg);

					pendingResource.image = bmpPath;
					pendingResource.resourceThumb = blurBmpPath;
				}

				try {
					List<String> encryptFileList = new ArrayList<String>();
					// Captured before resourceFiles is swapped below, so this holds the first
					// original, unencrypted path.
					String encryFilePath = pendingResource.resourceFiles.get(0);
					// A key is generated and stored in pendingResource.key even when encryption is
					// skipped.
					byte[] key = EncryptUtils.getKey();
					if (skipEncrypt) {
						encryptFileList.add(pendingResource.resourceFiles.get(0));
						pendingResource.key = new String(key);
					} else {
						for (Iterator<String> iterator = pendingResource.resourceFiles.iterator(); iterator.hasNext();) {
							String fileName = iterator.next();
							// Each file is encrypted separately with the same key, and the
							// returned output path is collected in order.
							encryptFileList.add(EncryptUtils.encrypt(fileName, key, (short) 0, (short) 2));
						}
						pendingResource.key = new String(key);
					}
					
					if(encryptFileList != null && encryptFileList.size() > 0){
						if(pendingResource.srcFiles == null){
							pendingResource.srcFiles = new ArrayList<String>();
						}
						// srcFiles keeps the originals so sendAfterCloudCheck can restore them if
						// the upload is refused.
						pendingResource.srcFiles.clear();
						pendingResource.srcFiles.addAll(pendingResource.resourceFiles);
						pendingResource.resourceFiles = encryptFileList;
						
						// The map makes a repeated path count once, and a missing file adds
						// nothing. For example, [a(100), a, b(50)] gives a fileLength of 150.
						HashMap<String, String> map = new HashMap<String, String>();
						//统计文件总大小
						pendingResource.fileLength = 0;
						for (String filePath : encryptFileList) {
							File f = new File(filePath);
							if(f.exists() && !map.containsKey(filePath)){
								pendingResource.fileLength += f.length();
							}
							if(!map.containsKey(filePath)){
								map.put(filePath, filePath);
							}
						}
						
						
					}else {
						mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(progressDialog != null){
									progressDialog.dismiss();
								}
								if(prepareListener != null){
									prepareListener.onException(null, "文件加密失败");
								}
							}
						});
						return;
					}
					
					String cacheImgUrl = null;
					if(!"voice".equals(pendingResource.resourceType) && !"file".equals(pendingResource.resourceType)){
						// The thumbnail is copied to a temp file with a random name. A failed copy
						// is caught and leaves localThumb null.
						String cacheFileURL = Utils.getSdcardPath() + "/Dowhat/appdata/temp" + File.separator
								+ (int) (Math.random() * 1000) + System.currentTimeMillis() + ".thumb";
						try {
							cacheImgUrl = Utils.copyFileTo(pendingResource.image, cacheFileURL);
						} catch (Exception e) {
							e.printStackTrace();
						}
						pendingResource.localThumb = cacheImgUrl;
					}
					// Same single customize message as in prepareAndSend, written after the files
					// are prepared.
					if (ResourceInfo.SEND_TYPE_CUSTOMIZE == pendingResource.sendType && !TextUtils.isEmpty(pendingResource.receiveId)) {
						MQTTChatMsg msg = new MQTTChatMsg();
						msg.id = MQTTChat.getInstance().buildMsgId();
						msg.assistId = pendingResource.localId;
						msg.msgType = "customize";
						msg.time = System.currentTimeMillis() / 1000;
						msg.price = pendingResource.price;
						msg.type = MQTTChatMsg.TYPE_SEND;
						msg.status = 2;
						if ("group".equals(pendingResource.receiveType)) {
							msg.groupId = pendingResource.receiveId;
							msg.time = getGroupMsgTime(pendingResource.receiveId);
						} else {
							msg.uid = pendingResource.receiveId;
						}
						
						msg.typeState = "1";
						msg.typeDes = "点击查看详情";
						
						msg.content = pendingResource.customizeDes;
						msg.typeId = pendingResource.customizeID;
						msg.msgDst = pendingResource.receiveType;
						
					    MQTTChatMsgDb.getInstance().add(msg, Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));
					    Event.sendEvent(EventId.ADD_MSG, msg);
					} else if (!TextUtils.isEmpty(pendingResource.receiveId)) { // 发布到会话
						try {
							String localImgPath = null;
							String[] receiveIDs = pendingResource.receiveId.split(",");
							if (receiveIDs.length > 0) {
								// The image message uses a temp copy of the scaled thumbnail
								// bmpPath, not the original picture.
								if ("image".equals(pendingResource.resourceType)) { // 图片
									String extInfo = ".img";
									String dstImgPath = Utils.getSdcardPath() + "/Dowhat/appdata/temp" + File.separator
											+ (int) (Math.random() * 1000) + System.currentTimeMillis() + extInfo;
									localImgPath = Utils.copyFileTo(bmpPath, dstImgPath);
								} else if ("voice".equals(pendingResource.resourceType) || "file".equals(pendingResource.resourceType)) { // 语音或文件
									// Voice and file get a thumb only when a cover produced
									// bmpPath; otherwise cacheImgUrl stays null.
									if (bmpPath != null) {
										String imgPath = Utils.getSdcardPath() + "/Dowhat/appdata/temp" + File.separator
												+ (int) (Math.random() * 1000) + System.currentTimeMillis() + ".img";
										cacheImgUrl = Utils.copyFileTo(bmpPath, imgPath);
									}
								}

								for (String receiveID : receiveIDs) {
									if(TextUtils.isEmpty(receiveID)){
										continue;
									}
									MQTTChatMsg msg = new MQTTChatMsg();
									msg.id = MQTTChat.getInstance().buildMsgId();
									msg.assistId = pendingResource.localId;
									
									msg.resType = pendingResource.resourceType;
									msg.type = MQTTChatMsg.TYPE_SEND;
									msg.thumb = cacheImgUrl;
									msg.msgType = "resource";
									msg.time = System.currentTimeMillis() / 1000;
									if ("group".equals(pendingResource.receiveType)) {
										msg.groupId = receiveID;
										msg.time = getGroupMsgTime(receiveID);
									} else {
										msg.uid = receiveID;
									}
									msg.content = getFirstTextContent(pendingResource.description);
									msg.cardTitle = pendingResource.title;
									msg.price = pendingResource.price;

									msg.status = 2;
									msg.msgDst = pendingResource.receiveType;
									// Media by type: image gets the thumbnail copy, video and
									// voice get the first original path, and file gets the first
									// output path from resourceFiles as thumbUrl.
									if("image".equals(pendingResource.resourceType)){
										msg.image = localImgPath;
										pendingResource.localImage = localImgPath;
									} else if("video".equals(pendingResource.resourceType)){
										msg.video = encryFilePath;
										pendingResource.localVideo = encryFilePath;
									}else if("voice".equals(pendingResource.resourceType)){
										msg.sound = encryFilePath;
									} else if("file".equals(pendingResource.resourceType)) {
										msg.thumbUrl = pendingResource.resourceFiles.get(0);
									}
									
									MQTTChatMsgDb.getInstance().add(msg, Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));
									Event.sendEvent(EventId.ADD_MSG, msg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Success is reported on the main thread after all messages are written.
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(prepareListener != null){
								prepareListener.onPrepareFinish(pendingResource);
							}
						}
					});
				} catch (final FileNotFoundException e1) {
					e1.printStackTrace();
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							if(prepareListener != null){
								prepareListener.onException(e1, "文件不存在");
							}
						}
					});
				}
			} else {
				// The first source file is missing on disk.
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						if(prepareListener != null){
							prepareListener.onException(new FileNotFoundException(), "文件不存在");
						}
					}
				});
			}
		}
	}
	
	/**
	 * Handler bound to the main looper; listener, toast and dialog work from any thread is posted
	 * through mainHandler.
	 */
	private static class MainHandler extends Handler{
		public MainHandler(Looper looper) {
			super(looper);
		}
	}
	private MainHandler mainHandler = new MainHandler(Looper.getMainLooper());
	
	/**
	 * Queues the resource with the transfer client first, then on the main thread shows a
	 * publishing toast (not for message sends) and raises RESOUCRE_SEND_SETTING_FINISH.
	 */
	private void sendResourceToTransfer(final ResourceInfo resourceInfo){
		ResourceTransferClient.getInstance().putSendResource(resourceInfo);
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				String msg = null;
				if(ResourceInfo.SEND_TYPE_MESSAGES != resourceInfo.sendType){
					msg = "正在发布";
					Toast.makeText(context, msg, 0).show();
				}
				Event.sendEvent(EventId.RESOUCRE_SEND_SETTING_FINISH, "");
			}
		});
	}
	
	/**
	 * Worker-thread path for a file whose MD5 matches an uploaded history entry. It builds the
	 * local thumbnail and chat messages, copies the server fields from history into
	 * pendingResource, then posts onPrepareFinish. pendingResource.resourceId has already been set
	 * by ensureResourceLibId.
	 */
	private void sendFromHistory(String md5String){
		try {
			if (ResourceInfo.SEND_TYPE_CUSTOMIZE == pendingResource.sendType && !TextUtils.isEmpty(pendingResource.receiveId)) { // 发布定制到会话页面
				MQTTChatMsg msg = new MQTTChatMsg();
				msg.id = MQTTChat.getInstance().buildMsgId();
				msg.assistId = pendingResource.localId;
				
				msg.msgType = "customize";
				msg.time = System.currentTimeMillis() / 1000;
				msg.price = pendingResource.price;
				msg.type = MQTTChatMsg.TYPE_SEND;
				msg.status = 2;
				if ("group".equals(pendingResource.receiveType)) {
					msg.groupId = pendingResource.receiveId;
					msg.time = getGroupMsgTime(pendingResource.receiveId);
				} else {
					msg.uid = pendingResource.receiveId;
				}
				
				msg.typeState = "1";
				msg.typeDes = "点击查看详情";
				
				msg.content = pendingResource.customizeDes;
				msg.typeId = pendingResource.customizeID;
				msg.msgDst = pendingResource.receiveType;
				
			    MQTTChatMsgDb.getInstance().add(msg, Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));
			    Event.sendEvent(EventId.ADD_MSG, msg);
			
			} else if (!TextUtils.isEmpty(pendingResource.receiveId)) { // 发布到会话
				String cacheImgUrl;
				String dstImgUrl;
				// Video thumbnails come from videoThumb; every other type uses its first file, or
				// "" when there are no files.
				String srcImgUrl = ("video".equals(pendingResource.resourceType)) ? pendingResource.videoThumb : (
						(pendingResource.resourceFiles != null && pendingResource.resourceFiles.size() > 0) ? pendingResource.resourceFiles.get(0) : "");
				String srcVideoUrl = pendingResource.resourceFiles != null && pendingResource.resourceFiles.size() > 0 ? pendingResource.resourceFiles.get(0) : "";
				
				// Voice gets no thumbnail.
				if("voice".equals(pendingResource.resourceType)){
					cacheImgUrl = null;
				} else {
					Bitmap defaultBmp;
					defaultBmp = BitmapFactory.decodeResource(context.getResources(), (R.drawable.default_image_bg));
					
					int IMAGE_WIDTH = 400;
					Bitmap bmp = null;
					// Decodes at width 400, falling back to the default bitmap, and saves the
					// result under a random name.
					bmp = Utils.decodeFile(srcImgUrl, IMAGE_WIDTH);
					dstImgUrl = saveThumbToCache(Utils.scaleBitmap(bmp != null ? bmp : defaultBmp, IMAGE_WIDTH),
							(int) (Math.random() * 1000) + System.currentTimeMillis() + ".thumb");
					if("video".equals(pendingResource.resourceType)){
						try {
							// For video, the videoThumb source file is deleted after decoding.
							Utils.delFiles(new String[] {srcImgUrl});
						} catch (IOException e) {
							PLog.out(e.getMessage());
						}
					}
					
					String extInfo = ".thumb";
					String path = Utils.getSdcardPath() + "/Dowhat/appdata/temp" + File.separator
							+ (int) (Math.random() * 1000) + System.currentTimeMillis() + extInfo;
					// The saved thumbnail is copied into the temp directory, and the cache copy is
					// then deleted.
					cacheImgUrl = Utils.copyFileTo(dstImgUrl, path);
					Utils.delFiles(new String[] {dstImgUrl});
				}
				String[] receiveIDs = pendingResource.receiveId.split(",");
				if (receiveIDs.length > 0) {
					String localImgPath = null;
					if ("image".equals(pendingResource.resourceType)) { // 图片
						localImgPath = Utils.getSdcardPath() + "/Dowhat/appdata/temp" + File.separator + (int) (Math.random() * 1000)
								+ System.currentTimeMillis() + ".img";
						localImgPath = Utils.copyFileTo(srcImgUrl, localImgPath);
					}
					
					// Looked up once and used for every receiver. url is the first resourceUrl or
					// "", and resKey is the history key.
					ResourceInfo historyInfo = ResourceTransferClient.getInstance().getHistroyResource(md5String);
					for (String id : receiveIDs) {
						if(TextUtils.isEmpty(id)){
							continue;
						}
						MQTTChatMsg msg = new MQTTChatMsg();
						msg.id = MQTTChat.getInstance().buildMsgId();
						msg.assistId = pendingResource.localId;
						msg.resMsgId = pendingResource.resourceId;
						msg.resType = pendingResource.resourceType;
						msg.thumb = cacheImgUrl;
						pendingResource.localThumb = cacheImgUrl;
						msg.type = MQTTChatMsg.TYPE_SEND;
						msg.msgType = "resource";
						msg.time = System.currentTimeMillis() / 1000;
						if ("group".equals(pendingResource.receiveType)) {
							msg.groupId = id;
							msg.time = getGroupMsgTime(id);
						} else {
							msg.uid = id;
						}
						msg.content = getFirstTextContent(pendingResource.description);
						msg.cardTitle = pendingResource.title;
						msg.price = pendingResource.price;
						msg.url = historyInfo.resourceUrls != null && historyInfo.resourceUrls.size() > 0 ?
								historyInfo.resourceUrls.get(0x00) : "";
						msg.resKey = historyInfo.key;
						msg.resId = pendingResource.resourceId;
						msg.status = 2;
						msg.msgDst = pendingResource.receiveType;
						// Image gets a temp copy of the original file and file gets
						// pendingResource.image. Every other type, voice included, stores the
						// first file path in msg.video.
						if("image".equals(pendingResource.resourceType)){
							msg.image = localImgPath;
						} else if("file".equals(pendingResource.resourceType)){
							msg.thumb = pendingResource.image;
						} else {
							msg.video = srcVideoUrl;
							pendingResource.localVideo = srcVideoUrl;
						}
						
						MQTTChatMsgDb.getInstance().add(msg, Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));
						Event.sendEvent(EventId.ADD_MSG, msg);
					}
				}
			}
		} catch (Exception e) {
			PLog.out(e.getMessage());
		}
		
		// Copies the server-side identity, URLs, thumb URL, key and image URL from the history
		// entry, so the resource can be reused without uploading.
		ResourceInfo resourceInfo = ResourceTransferClient.getInstance().getHistroyResource(md5String);
		pendingResource.resourceId = resourceInfo.resourceId;
		pendingResource.resourceUrls = resourceInfo.resourceUrls;
		pendingResource.resourceThumbUrl = resourceInfo.resourceThumbUrl;
		pendingResource.key = resourceInfo.key;
		pendingResource.imageUrl = resourceInfo.imageUrl;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(prepareListener != null){
					prepareListener.onPrepareFinish(pendingResource);
				}
			}
		});
	}
	
	/**
	 * Public send step. A video with no server id on a non-wifi network first asks the user on the
	 * main thread. Choosing continue runs the cloud-space check; choosing abandon only raises
	 * RESOUCRE_SEND_SETTING_FINISH.
	 */
	public void sendResource(final ResourceInfo resourceInfo){
		if("video".equals(resourceInfo.resourceType) && !Utils.isWifi() && TextUtils.isEmpty(resourceInfo.resourceId)){
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog alertDialog = new AlertDialog(context);
					alertDialog.setMessage("您处于非wifi环境，是否继续？");
					alertDialog.setPositiveButton("继续", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sendAfterCloudCheck(resourceInfo);
						}
					});
					
					alertDialog.setNegativeButton("放弃", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Event.sendEvent(EventId.RESOUCRE_SEND_SETTING_FINISH, "");
						}
					});
					alertDialog.show();
				}
			});
		} else {
			sendAfterCloudCheck(resourceInfo);
		}
	}
	
	/**
	 * Returns the text from the last '.' including the dot, "" when there is no dot, and null for
	 * a null name. For example "a.tar.gz" gives ".gz".
	 */
	private String getFileExtension(String fileName) {
		String fileExt = null;
		if (fileName != null) {
			int idx = fileName.lastIndexOf('.');
			if (idx != -1) {
				fileExt = fileName.substring(idx);
			} else {
				fileExt = "";
			}
		}
		return fileExt;
	}
	
	/**
	 * description is a JSON array of objects. The content of the first object whose type is "text"
	 * is returned. For example [{"type":"image"},{"type":"text","content":"hi"}] gives "hi". Empty
	 * input, invalid JSON, a non-object element or no match all give "".
	 */
	private String getFirstTextContent(String description){
		String content = "";
		if(TextUtils.isEmpty(description)){
			return content;
		}
		try {
			JSONArray jsonArray = new JSONArray(description);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject != null && jsonObject.has("type") && "text".equals(jsonObject.getString("type"))
						&& jsonObject.has("content")) {
					content = jsonObject.getString("content");
					break;
				}
			}
		} catch (Exception e) {
			// 解析失败时返回空字符串
			content = "";
		}
		return content;
	}
	
	/**
	 * Starts from the current time in seconds. Each stored group message later than the running
	 * value moves it to that message's time plus 10, so the result is never earlier than any
	 * stored time. For example, with now 1000 and records 1005 then 1012, the value becomes 1015,
	 * and 1012 does not exceed that.
	 */
	private long getGroupMsgTime(String groupId){
		long time = System.currentTimeMillis() / 1000;
		List<MQTTChatMsg> msgs = MQTTChat.getGroupMsgRecord(
                Utils.getDbDir("group", Configure.getLoginUid()), groupId);
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
            	MQTTChatMsg msg = msgs.get(i);
                if (msg.time > time) {
                	time = msg.time + 10;
                }
            }
        }
        return time;
	}
	
	/**
	 * onPrepare fires before background work, onPrepareFinish delivers the changed resource, and
	 * onException gives a user-facing message with an optional exception.
	 */
	public interface SendMsgPrepareListener {
		void onPrepareFinish(ResourceInfo pendingResource);
		void onPrepare();
		void onException(Exception e, String msg);
	}

}
