/*
 * Keeps four in-memory collections of transfer records and mirrors each one to a JSON file
 * whenever it changes. The four are pending uploads keyed by local id, upload history keyed by
 * md5, part-upload progress keyed by md5, and downloads keyed by their first URL. initConfig must
 * run first: it stores the context and starts a background thread that loads all four files into
 * the maps, and later add, update and delete calls change a map and then rewrite the whole
 * matching file. The upload list lives in the app's private files directory, while the other three
 * live in a per-user folder under the SD card path. All maps are static, so every caller shares
 * them through the single lazily built instance.
 */
package com.gardenix.mine.resource.upload;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardenix.utils.MessageStateMonitor.ResourceMsgState;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.yun.AliYun.PartUploadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceConfig {
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	public static ResourceConfig mUpLoadConfig;
	/**
	 * Held softly, so the context may be cleared; every lookup checks both the reference and its
	 * target and skips the file work when either is null.
	 */
	private static SoftReference<Context> contextRef;
	
	/**
	 * Pending uploads keyed by ResourceInfo.localId.
	 */
	private static ConcurrentHashMap<String, ResourceInfo> uploadResources = new ConcurrentHashMap<String, ResourceInfo>();
	
	/**
	 * Finished uploads keyed by md5Num; records without md5Num are never stored.
	 */
	private static ConcurrentHashMap<String, ResourceInfo> historyResources = new ConcurrentHashMap<String, ResourceInfo>();
	
	/**
	 * Part-upload progress keyed by PartUploadInfo.md5; containsInPartUpload and getPartUploadInfo
	 * take a parameter named path but look it up as this md5 key.
	 */
	private static ConcurrentHashMap<String, PartUploadInfo> partUploadInfos = new ConcurrentHashMap<String, PartUploadInfo>();
	
    /**
     * Downloads keyed by the first entry of resourceUrls, so records without any URL are never
     * stored.
     */
    private static ConcurrentHashMap<String, ResourceInfo> downloadResources = new ConcurrentHashMap<String, ResourceInfo>();
	
	/**
	 * The upload list and history file names are the login uid followed by these suffixes, so each
	 * user has separate files.
	 */
	private static final String uploadListFileSuffix = "_uploadList.json";
	
	private static final String uploadHistoryFileSuffix = "_uploadHistory.info";
	/**
	 * These two names are fixed; only the per-user folder they sit in carries the uid.
	 */
	private static final String partUploadFileName = "PartUpload.info";
	private static final String downloadFileName = "donwload.info";
	
	private ResourceConfig(){	
	}
	
	/**
	 * Returns the raw parsed list, or null when there is no context or no file; an empty or
	 * unreadable file leaves the map as it was, while a non-empty one replaces its whole contents.
	 */
	private synchronized List<ResourceInfo> loadUploadList(){
		List<ResourceInfo> list = null;
		if(contextRef != null){
			Context context = contextRef.get();
			if(context != null){
				File dir = context.getFilesDir();
				File uploadListFile = new File(dir.getAbsolutePath() + File.separator + Configure.getLoginUid() + uploadListFileSuffix);
				if(!uploadListFile.exists()){
					return null;
				}
				list = readResourceList(uploadListFile.getAbsolutePath());
				if(list != null && list.size() > 0){
					uploadResources.clear();
					for(ResourceInfo resourceInfo : list){
						if(null == resourceInfo){
							continue;
						}
						// Removes nulls and duplicates through HashMap keys, e.g. [a, null, a, b]
						// becomes a and b; the rebuilt list follows HashMap iteration order, not
						// the order in the file.
						if(resourceInfo.resourceUrls != null){
							Map<String, String> temp = new HashMap<String, String>();
							for(String url : resourceInfo.resourceUrls){
								if(url != null){
									temp.put(url, url);
								}
							}
							if(temp != null){
								resourceInfo.resourceUrls = new ArrayList<String>();
								Set<Entry<String, String>> set = temp.entrySet();
								for(Entry<String, String> entry : set){
									resourceInfo.resourceUrls.add(entry.getValue());
								}
							}
						}
						
						if(resourceInfo.resourceFiles != null){
							Map<String, String> temp = new HashMap<String, String>();
							for(String url : resourceInfo.resourceFiles){
								if(url != null){
									temp.put(url, url);
								}
							}
							if(temp != null){
								resourceInfo.resourceFiles = new ArrayList<String>();
								Set<Entry<String, String>> set = temp.entrySet();
								for(Entry<String, String> entry : set){
									resourceInfo.resourceFiles.add(entry.getValue());
								}
							}
						}
						// Nothing is running right after a load, so WAITTING and SENDING become
						// PAUSE, FINISH is kept and every other state becomes FAIL.
						if(ResourceMsgState.WAITTING == resourceInfo.messageState || ResourceMsgState.SENDING == resourceInfo.messageState){
							resourceInfo.messageState = ResourceMsgState.PAUSE;
						} else if(ResourceMsgState.FINISH != resourceInfo.messageState){
							resourceInfo.messageState = ResourceMsgState.FAIL;
						}
						// A later record with the same localId replaces an earlier one.
						uploadResources.put(resourceInfo.localId, resourceInfo);
					}
				}
			}
		} else {
			PLog.out("Context is null , must call method initConfig(Context context) when use UpLoadConfig.");
		}
		return list;
	}
	
	/**
	 * Joins all lines without line breaks and parses them as a JSON array; an empty path, an empty
	 * file or any read or parse error gives null, and errors are only printed.
	 */
	private List<ResourceInfo> readResourceList(String path){
		List<ResourceInfo> list = null;
		if(TextUtils.isEmpty(path)){
			return list;
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));  
			StringBuffer buffer = new StringBuffer();
            String line = "";  
            while ((line = br.readLine()) != null){  
            	buffer.append(line);
            }  
            br.close(); 
            
            if(buffer.length() > 0){
            	Gson gson = new Gson();  
    			list = gson.fromJson(buffer.toString(), new TypeToken<List<ResourceInfo>>(){}.getType());
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * The old file is deleted first, so a null or empty list leaves no file, which the loaders
	 * then read as nothing saved; write errors are logged, not thrown.
	 */
	private void saveResourceList(String path,List<ResourceInfo> resources){
		File uploadListFile = new File(path);
		if(uploadListFile.exists()){
			uploadListFile.delete();
		}
		if(resources != null && resources.size()>0){
			Gson gosn= new Gson();
			String str = gosn.toJson(resources);
			try {
				FileOutputStream fos = new FileOutputStream(path);
				try {
					fos.write(str.getBytes());
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				PLog.out("saveConfig  -- "+e.getMessage());
			}
		} 
	}
	
	/**
	 * Saves a snapshot from getUploadList, then hides the state indicator only when both the
	 * upload and download maps are empty.
	 */
	private synchronized void saveUploadList(){
		if(contextRef != null){
			Context context = contextRef.get();
			if(context != null){
				File dir = context.getFilesDir();
				String uploadPath = dir.getAbsolutePath() + File.separator + Configure.getLoginUid() + uploadListFileSuffix;
				saveResourceList(uploadPath, getUploadList());
			}
		} else {
			PLog.out("Context is null , must call method initConfig(Context context) when use UpLoadConfig.");
		}
		if((uploadResources == null || uploadResources.size() == 0) && (downloadResources == null || downloadResources.size() == 0)){
			UploadSendManager.getInstance().setMessageStae(null, ResourceMsgState.HIDE);
		}
		
	}
	
	/**
	 * Builds an id from the current milliseconds, an underscore and a random number from 0 to
	 * 9999, e.g. 123456_42.
	 */
	public static String buildLoacalId(){
		StringBuilder sb = new StringBuilder();
		sb.append(System.currentTimeMillis())
			.append("_")
			.append((int)(10000*Math.random()));
		return sb.toString();
	}
	
	/**
	 * Creates the per-user folder if missing, skips entries with an empty md5, logs any error and
	 * returns the parsed list or null.
	 */
	private synchronized List<PartUploadInfo> loadPartUploadInfos(){
		List<PartUploadInfo> list = null;
		File nomediaFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/user"+File.separator+Configure.getLoginUid()+File.separator);
		if(!nomediaFile.exists()){
			nomediaFile.mkdirs();
		}
		File uploadHistroyFile = new File(nomediaFile.getAbsolutePath() + File.separator + partUploadFileName);
		if(uploadHistroyFile.exists()){
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(uploadHistroyFile.getAbsolutePath())));  
				StringBuffer buffer = new StringBuffer();
	            String line = "";  
				while ((line = br.readLine()) != null){  
					buffer.append(line);
				}
				br.close();
				if(buffer.length() > 0){
					Gson gson = new Gson();
					list = gson.fromJson(buffer.toString(), new TypeToken<List<PartUploadInfo>>(){}.getType());
					if(list != null && list.size() > 0){
						partUploadInfos.clear();
						for(PartUploadInfo partUploadInfo : list){
							if(null == partUploadInfo || TextUtils.isEmpty(partUploadInfo.md5)){
								continue;
							}
							partUploadInfos.put(partUploadInfo.md5, partUploadInfo);
						}
					}
				}
			} catch (Exception e) {
				PLog.out("loadPartUploadInfos  -- "+e.getMessage());
			}
		}
		return list;
	}
	
	/**
	 * Rewrites the whole file from the current map; when the map is empty no file is left.
	 */
	private synchronized void savePartUploadInfos(){
		File nomediaFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/user"+File.separator+Configure.getLoginUid()+File.separator);
		if(!nomediaFile.exists()){
			nomediaFile.mkdirs();
		}
		File uploadHistroyFile = new File(nomediaFile.getAbsolutePath() + File.separator + partUploadFileName);
		if(uploadHistroyFile.exists()){
			uploadHistroyFile.delete();
		}
		List<PartUploadInfo> partUploadInfos = getPartUploadInfoList();
		if(partUploadInfos != null && partUploadInfos.size() > 0){
			Gson gosn= new Gson();
			String str = gosn.toJson(getPartUploadInfoList());
			try {
				FileOutputStream fos = new FileOutputStream(uploadHistroyFile);
				try {
					fos.write(str.getBytes());
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				PLog.out("savePartUploadInfos  -- "+e.getMessage());
			}
		}
	}
	
	/**
	 * Same flow as loadUploadList but from the per-user folder; no state reset, since history
	 * holds only finished uploads.
	 */
	private synchronized List<ResourceInfo> loadHistoryList(){
		List<ResourceInfo> list = null;
		File nomediaFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/user"+File.separator+Configure.getLoginUid()+File.separator);
		if(!nomediaFile.exists()){
			nomediaFile.mkdirs();
		}
		File uploadHistroyFile = new File(nomediaFile.getAbsolutePath() + File.separator + Configure.getLoginUid()+uploadHistoryFileSuffix);
		if(!uploadHistroyFile.exists()){
			return null;
		}
		list = readResourceList(uploadHistroyFile.getAbsolutePath());
		if(list != null && list.size() > 0){
			historyResources.clear();
			for(ResourceInfo resourceInfo : list){
				if(null == resourceInfo || TextUtils.isEmpty(resourceInfo.md5Num)){
					continue;
				}
				
				historyResources.put(resourceInfo.md5Num, resourceInfo);
			}
		}
		return list;
	}
	
	private synchronized void saveHistoryList(){
		File nomediaFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/user"+File.separator+Configure.getLoginUid()+File.separator);
		if(!nomediaFile.exists()){
			nomediaFile.mkdirs();
		}
		String uploadPath = nomediaFile.getAbsolutePath() + File.separator +Configure.getLoginUid()+ uploadHistoryFileSuffix;
		saveResourceList(uploadPath, getHistoryList());
	}
	
	/**
	 * Builds the target path in the download folder from the title (or a fallback), an underscore,
	 * the resourceId and the extension taken from the first URL's last dot. Example: title "song",
	 * id "42", URL ending "a.mp3" gives song_42.mp3; an empty id gives song_.mp3. Returns "" when
	 * there is no URL.
	 */
	public static String getDownloadFile(ResourceInfo info){
		if(info!=null && info.resourceUrls != null && info.resourceUrls.size() != 0){
			String path = Utils.getSdcardPath() + "/Dowhat/download" + File.separator;
			File file = new File(path);
			if(!file.exists()){
				file.mkdirs();
			}
			String ext = info.resourceUrls.get(0).substring(info.resourceUrls.get(0).lastIndexOf("."));
			return path + toFileName((!TextUtils.isEmpty(info.title) ? info.title : "supe_file") + (TextUtils.isEmpty(info.resourceId)? "_" : "_" + info.resourceId) + ext);
		}
		return "";
	}
	
	/**
	 * Turns both slash kinds, the platform separator and NUL into underscores, so a title cannot
	 * add directory levels to the path.
	 */
	private static String toFileName(String name){
		return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_').replace('\0', '_');
	}
	
	/**
	 * Double-checked creation under the class lock, so concurrent first calls build only one
	 * instance.
	 */
	public static ResourceConfig getInstance(){
		if(null == mUpLoadConfig){
			synchronized (ResourceConfig.class) {
				if(null == mUpLoadConfig){
					mUpLoadConfig = new ResourceConfig();
				}
			}
		}
		return mUpLoadConfig;
	}
	
	/**
	 * Skips records without URLs, since they have no key; WAITTING and LOADING become PAUSE,
	 * FINISH is kept and other states become FAIL.
	 */
	private synchronized List<ResourceInfo> loadDownloadList(){
		PLog.out("readDownloadConfig");
		List<ResourceInfo> list = null;
		File nomediaFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/user"+File.separator+Configure.getLoginUid()+File.separator);
		if(!nomediaFile.exists()){
			nomediaFile.mkdirs();
		}
		File uploadHistroyFile = new File(nomediaFile.getAbsolutePath() + File.separator + downloadFileName);
		if (!uploadHistroyFile.exists()) {
			return null;
		}
		list = readResourceList(uploadHistroyFile.getAbsolutePath());
		if (list != null && list.size() > 0) {
			downloadResources.clear();
			for (ResourceInfo resourceInfo : list) {
				if (null == resourceInfo || resourceInfo.resourceUrls == null || resourceInfo.resourceUrls.size() <= 0) {
					continue;
				}
				if(ResourceMsgState.WAITTING == resourceInfo.messageState || ResourceMsgState.LOADING == resourceInfo.messageState){
					resourceInfo.messageState = ResourceMsgState.PAUSE;
				} else if(ResourceMsgState.FINISH != resourceInfo.messageState){
					resourceInfo.messageState = ResourceMsgState.FAIL;
				}
				downloadResources.put(resourceInfo.resourceUrls.get(0), resourceInfo);
			}
		}
		return list;
	}

	
	/**
	 * Same hide check as saveUploadList, run after the download file is rewritten.
	 */
	private synchronized void saveDownloadList(){
		File nomediaFile = new File(Utils.getSdcardPath() + "/Dowhat/appdata/user"+File.separator+Configure.getLoginUid()+File.separator);
		if(!nomediaFile.exists()){
			nomediaFile.mkdirs();
		}
		String uploadPath = nomediaFile.getAbsolutePath() + File.separator + downloadFileName;
		saveResourceList(uploadPath, getDownloadList());
		if((uploadResources == null || uploadResources.size() == 0) && (downloadResources == null || downloadResources.size() == 0)){
			UploadSendManager.getInstance().setMessageStae(null, ResourceMsgState.HIDE);
		}
	}
	
	/** 初始化配置，并在后台线程载入已保存的列表
	 * @param context
	 */
	public static void initConfig(Context context){
		// The context is stored before the thread starts, so the loaders can find it. Loading is
		// asynchronous: reads made right after initConfig may see empty maps until the thread
		// finishes.
		contextRef = new SoftReference<Context>(context);
		new Thread(new Runnable() {
			public void run() {
				ResourceConfig manager = ResourceConfig.getInstance();
		    	manager.loadUploadList();//载入文件中的上传列表
		    	manager.loadHistoryList();//载入文件中的上传历史列表
		    	manager.loadPartUploadInfos();//载入分片上传信息
		    	manager.loadDownloadList();
			}
		}).start();
	}
	
	
	/**
	 * Returns true only when no record was yet stored under the first URL; in both cases the given
	 * info is put under that URL and the file is rewritten.
	 */
	public boolean addDownloadResource(ResourceInfo info){
		boolean isAdd = false;
		if(info != null && info.resourceUrls != null && info.resourceUrls.size() > 0){
			if(downloadResources.containsKey(info.resourceUrls.get(0))){
				downloadResources.remove(info.resourceUrls);
				isAdd = false;
			} else {
				isAdd = true;
			}
			// An existing add time is kept, so adding a record again does not change when it was
			// first added.
			if(info.addTime <= 0){
				info.addTime = System.currentTimeMillis();
			}
			downloadResources.put(info.resourceUrls.get(0), info);
			saveDownloadList();
		} 
		return isAdd;
	}
	
	/**
	 * Inserts or overwrites by md5 and rewrites the part-upload file.
	 */
	public void addPartUploadInfo(PartUploadInfo info){
		if(info != null && !TextUtils.isEmpty(info.md5)){
			partUploadInfos.put(info.md5, info);
			savePartUploadInfos();
		}
	}
	
	/** 添加到历史表
	 * @param info
	 */
	public void addToHistroy(ResourceInfo info){
		// Needs both resourceId and md5Num; the first record per md5Num wins, and later ones are
		// ignored without rewriting the file.
		if(info != null && !TextUtils.isEmpty(info.resourceId) && !TextUtils.isEmpty(info.md5Num)){
			if(!historyResources.containsKey(info.md5Num)){
				historyResources.put(info.md5Num, info);
				saveHistoryList();
			}
		}
	}

	/**
	 * Wraps a single record so it goes through the batch path.
	 */
	public void addUploadResource(ResourceInfo info){
		if(null != info){
			List<ResourceInfo> list = new ArrayList<ResourceInfo>();
			list.add(info);
			addUploadResource(list);
		}
	}
	
	/**
	 * Each record gets an add time if it has none and replaces any record with the same localId;
	 * the file is written once after the whole batch.
	 */
	public void addUploadResource(List<ResourceInfo> infos){
		if(infos != null){
			for(ResourceInfo info : infos){
				if(info.addTime <= 0){
					info.addTime = System.currentTimeMillis();
				}
				if(uploadResources.containsKey(info.localId)){
					uploadResources.remove(info.localId);
				}
				uploadResources.put(info.localId, info);
			}
			saveUploadList();
		}
	}
	
	/**
	 * Empties only the upload and history maps; the files and the part-upload and download maps
	 * are left as they are.
	 */
	public void clear(){
		uploadResources.clear();
		historyResources.clear();
	}
	
	/**
	 * True only when a record exists for the md5 and it carries a non-empty resourceId.
	 */
	public boolean containsInHistroy(String md5){
		if(null == historyResources || !historyResources.containsKey(md5)){
			return false;
		}
		ResourceInfo resourceInfo = historyResources.get(md5);
		if(TextUtils.isEmpty(resourceInfo.resourceId)){
			return false;
		} else {
			return true;
		}
	}
	
	public boolean containsInPartUpload(String path){
		boolean isContains = false;
		if(partUploadInfos != null){
			isContains = partUploadInfos.containsKey(path);
		}
		return isContains;
	}
	
	/**
	 * Rewrites the file only when a record was actually removed.
	 */
	public void deleteDownloadResource(ResourceInfo info){
		if(info != null && info.resourceUrls != null && info.resourceUrls.size() > 0){
			if(downloadResources.containsKey(info.resourceUrls.get(0))){
				downloadResources.remove(info.resourceUrls.get(0));
				saveDownloadList();
			}
		}
	}

	public void deletePartUploadInfo(PartUploadInfo info){
		if(info != null && !TextUtils.isEmpty(info.md5)){
			if(partUploadInfos.containsKey(info.md5)){
				partUploadInfos.remove(info.md5);
				savePartUploadInfos();
			}
		}
	}

	public void deleteUploadResource(ResourceInfo info){
		if(null != info){
			List<ResourceInfo> list = new ArrayList<ResourceInfo>();
			list.add(info);
			deleteUploadResource(list);
		}
	}

	/**
	 * Removes by localId and saves once after the batch, even if nothing was removed.
	 */
	public void deleteUploadResource(List<ResourceInfo> infos){
		if(infos != null){
			for(ResourceInfo info : infos){
				if(uploadResources.containsKey(info.localId)){
					uploadResources.remove(info.localId);
				}
			}
			saveUploadList();
		}
	}

	/**
	 * Returns a new list on each call; changing the list does not change the map, but the records
	 * are the same objects the map holds.
	 */
	public synchronized List<ResourceInfo> getDownloadList(){
		List<ResourceInfo> list = null;
		if(downloadResources != null){
			list = new ArrayList<ResourceInfo>();
			Set<Entry<String, ResourceInfo>> set = downloadResources.entrySet();
			for(Entry<String, ResourceInfo> entry : set){
				list.add(entry.getValue());
			}
		} else {
			list = new ArrayList<ResourceInfo>();
		}
		return list;
	}
	
	public ResourceInfo getDownloadResourceInfo(String url){
		ResourceInfo resourceInfo = null;
		if(downloadResources != null && downloadResources.containsKey(url)){
			resourceInfo = downloadResources.get(url);
		}
		return resourceInfo;
	}

	public synchronized List<ResourceInfo> getHistoryList(){
		List<ResourceInfo> list = null;
		if(historyResources != null){
			list = new ArrayList<ResourceInfo>();
			Set<Entry<String, ResourceInfo>> set = historyResources.entrySet();
			for(Entry<String, ResourceInfo> entry : set){
				list.add(entry.getValue());
			}
		} else {
			list = new ArrayList<ResourceInfo>();
		}
		return list;
	}
	/** 返回历史中的资源信息，如果有的话......
	 * @param md5
	 * @return
	 */
	public ResourceInfo getHistroyResource(String md5){
		return historyResources.get(md5);
	}
	
	/**
	 * Linear scan of the history values; returns the first record whose resourceId matches, or
	 * null.
	 */
	public ResourceInfo getHistroyResourceById(String resourceId){
		if(resourceId != null){
			for(ResourceInfo info : historyResources.values()){
				if(resourceId.equals(info.resourceId)){
					return info;
				}
			}
		}
		return null;
	}
	
	public PartUploadInfo getPartUploadInfo(String path){
		return partUploadInfos.get(path);
	}
	
	public synchronized List<PartUploadInfo> getPartUploadInfoList(){
		List<PartUploadInfo> list = null;
		if(partUploadInfos != null){
			list = new ArrayList<PartUploadInfo>();
			Set<Entry<String, PartUploadInfo>> set = partUploadInfos.entrySet();
			for(Entry<String, PartUploadInfo> entry : set){
				list.add(entry.getValue());
			}
		} else {
			list = new ArrayList<PartUploadInfo>();
		}
		return list;
	}
	
	public ResourceInfo getResource(String id){
		return uploadResources.get(id);
	}
	

	public synchronized List<ResourceInfo> getUploadList(){
		List<ResourceInfo> list = null;
		if(uploadResources != null){
			list = new ArrayList<ResourceInfo>();
			Set<Entry<String, ResourceInfo>> set = uploadResources.entrySet();
			for(Entry<String, ResourceInfo> entry : set){
				list.add(entry.getValue());
			}
		} else {
			list = new ArrayList<ResourceInfo>();
		}
		return list;
	}
	
	/** 探寻指定的id的上传状态（指的是 类型信息Info中的状态信息）
	 * @param id
	 * @return
	 */
	public ResourceMsgState getUploadState(String id){
		// An id not in the upload map reports FINISH, so an item that was removed or never added
		// looks finished to callers.
		ResourceMsgState state = ResourceMsgState.FINISH;
		if(uploadResources != null && uploadResources.containsKey(id)){
			state = uploadResources.get(id).messageState;
		}
		return state;
	}

	public boolean isContainsInDownload(String url){
		boolean isContains = false;
		if(downloadResources != null){
			isContains = downloadResources.containsKey(url);
		}
		return isContains;
	}
	
	public boolean isContainsInUpload(String id){
		boolean isContains = false;
		if(uploadResources != null){
			isContains = uploadResources.containsKey(id);
		}
		return isContains;
	}
	
	/** 更新下载列表里的值
	 * @param info
	 */
	public void updateDownloadResource(ResourceInfo info){
		// Only replaces a record already stored under the first URL; unknown URLs are ignored and
		// nothing is saved, so new downloads must go through addDownloadResource.
		if(info != null && info.resourceUrls != null && info.resourceUrls.size() != 0){
			if(downloadResources.containsKey(info.resourceUrls.get(0))){
				downloadResources.remove(info.resourceUrls.get(0));
				downloadResources.put(info.resourceUrls.get(0), info);
				saveDownloadList();
			} 
		} 
	}
	
	/**
	 * Only replaces an existing md5 entry; use addPartUploadInfo to insert.
	 */
	public void updatePartUploadInfo(PartUploadInfo info){
		if(info != null && !TextUtils.isEmpty(info.md5)){
			if(partUploadInfos.containsKey(info.md5)){
				partUploadInfos.put(info.md5, info);
				savePartUploadInfos();
			}
		}
	}
	
	/** 更新上传列表里的值
	 * @param info
	 */
	public void updateUploadResource(ResourceInfo info){
		// Only replaces an existing localId entry; unknown ids are ignored and no save happens.
		if(info != null && uploadResources.containsKey(info.localId)){
			uploadResources.remove(info.localId);
			uploadResources.put(info.localId, info);
			saveUploadList();
		}
	}
	
}
