package com.gardenix.yun;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.gardenix.request.RequestCommon;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.Result;
import com.gardenix.request.bean.UpLoadAccess;
import com.gardenix.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for an upload token (get_upload_access.php). The call is synchronous, so it runs
 * on the uploader's worker thread. One token covers count object names: the OSS uploads take
 * file_base_name_arr[i] (+ extension) as the object key and file_base_name_url_arr[i] as its url;
 * the HTTP upload service (PocoYunUpload) takes access_key, identify, file_name and file_url.
 */
public class UploadTokenHelper {
	public static final String TOKEN_TYPE_AVATAR = "avatar"; // 头像

	public static class UploadInfo extends Common {
		public Access access;
	}

	/**
	 * The HTTP upload fields of UpLoadAccess plus the OSS temporary credentials.
	 */
	public static class Access extends UpLoadAccess {
		public String access_key_id;
		public String access_key_secret;
		public String security_token;
		public String endpoint;
		public String img_endpoint;
		public String bucket_name;
		public String[] file_base_name_arr;
		public String[] file_base_name_url_arr;
	}

	/**
	 * Token for count files of the OSS upload.
	 */
	public static UploadInfo getUploadInfo(Context context, int count) {
		return getUploadInfo(context, count, null, null);
	}

	/**
	 * @param fileExt extension without the dot ("jpg"), or null
	 * @param type what the file is for (TOKEN_TYPE_AVATAR...), or null
	 * @return null when the server gives no token
	 */
	public static UploadInfo getUploadInfo(Context context, int count, String fileExt, String type) {
		JSONObject param = new JSONObject();
		try {
			param.put("count", count);
			// null values leave the key out
			param.put("file_ext", fileExt);
			param.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UploadInfo info = RequestCommon.request(RequestUtils.URL_UPLOAD_ACCESS, param, new TypeToken<Result<UploadInfo>>() {}, context);
		if (info == null || info.access == null) {
			PLog.out("get upload token failed");
			return null;
		}
		return info;
	}
}
