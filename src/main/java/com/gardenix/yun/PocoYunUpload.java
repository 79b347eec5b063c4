/*
 * Uploads one file by multipart HTTP POST, using a file name, access key and token obtained from
 * UploadTokenHelper for the file's extension and type. It returns the token's file URL when the
 * service replies with code "0". postFileToPoco fetches the token and checks the reply,
 * postFilesToService builds the signed request and sends it, and postUserIcon applies this to
 * avatar uploads.
 */
package com.gardenix.yun;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.gardenix.common.mqttchat.ProtocolFormatUtils;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.HttpExecutor.HttpProgressListener;
import com.gardenix.utils.HttpExecutor.PostFile;
import com.gardenix.utils.PLog;
import com.gardenix.yun.UploadTokenHelper.UploadInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PocoYunUpload {
	public static final String UPLOAD_USER_ICON_URL = "https://upload.media-host.example/files/upload";
	public static final String UPLOAD_USER_ICON_URL_WIFI = "https://upload-wifi.media-host.example/files/upload";
	
	/**
	 * JSONObject.toString escapes '/' as '\/'. Removing every backslash gives a/b instead of a\/b,
	 * and this form is both signed and sent.
	 */
	private static String removeBackslashes(String str){  
		return str.replaceAll("\\\\", "");
	}
	
	public static String postFileToPoco(String serviceUrl, String type, String path, Context context, HttpProgressListener listener){
		String url = null;
		// The extension is the text after the last dot. A path with no dot passes the whole path,
		// since lastIndexOf returns -1 and substring starts at 0.
		UploadInfo info = UploadTokenHelper.getUploadInfo(context, 1, path.substring(path.lastIndexOf(".")+1,path.length()),type);
		// Without an access_key or file_name no upload is tried, and null is returned.
		if(info != null && !TextUtils.isEmpty(info.access.access_key) && !TextUtils.isEmpty(info.access.file_name)){
			PostFile file = new PostFile();
			file.name = info.access.file_name;
			file.file = path;
			file.fileName = info.access.file_name;
			file.fileContentType = "multipart/form-data";
			String result = postFilesToService(serviceUrl, info, file, listener);
			PLog.out("result:"+result);
			// An empty reply, a parse error or any code other than "0" leaves url null.
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject resultObj = new JSONObject(result);
					if(resultObj != null &&  resultObj.has("code")){
						String code = resultObj.getString("code");
						if(!TextUtils.isEmpty(code)){
							if("0".equals(code)){
								// The URL comes from the token info, not from the reply.
								url = info.access.file_url;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return url;
	}
	
	public static String postFilesToService(String serviceUrl, UploadInfo uploadInfo, PostFile file, HttpProgressListener listener) {
		ArrayList<PostFile> files = new ArrayList<PostFile>();
		files.add(file);
		
		ArrayList<Pair<String, String>> argArr = new ArrayList<Pair<String,String>>();
		// The credentials go as query parameters, while the body carries the signed JSON in the
		// "data" form field.
		String url = serviceUrl+"?identify="+uploadInfo.access.identify+"&expire="+uploadInfo.access.expire_in+
				"&access_key="+uploadInfo.access.access_key+"&access_token="+uploadInfo.access.access_token;

		// Seconds since the epoch. The same value goes into both the payload and the signature.
		long time = System.currentTimeMillis()/1000;
		JSONObject data = new JSONObject();
		try {
			JSONObject object = new JSONObject();
			object.put("key", file.fileName);
			data.put("time", time);
			// The signature covers the time and the params object, serialized with backslashes
			// removed, to match the payload sent below.
			data.put("sign", ProtocolFormatUtils.getPocoUploadSHA1Str(time, removeBackslashes(object.toString())));
			data.put("params", object);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		argArr.add(new Pair<String, String>("data", removeBackslashes(data.toString())));
		
		HttpExecutor httpExecutor = new HttpExecutor();
		return httpExecutor.openUrl2(url, "POST", argArr, files, null, listener);
	}
	
	public static String postUserIcon(String path, Context context, HttpProgressListener listener){
		return postFileToPoco(UPLOAD_USER_ICON_URL, UploadTokenHelper.TOKEN_TYPE_AVATAR, path, context, listener);
	}
}
