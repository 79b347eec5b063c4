/*
 * Caches one chat access token for the whole process as a JSON string holding access_token,
 * expire, identify and access_key. getToken reuses it only if it is still before the early-expiry
 * threshold and its identify matches. Otherwise it requests a new token and stores the result,
 * even null. updateToken clears the cache so the next call fetches again.
 */
package com.gardenix.common.mqttchat;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Result;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class IMTokenHelper {
	private static String sIMToken = null;
	private class IMTokenInfo{
		public String access_token;
		public String identify;
		public String access_key;
		public long expire_in;
	}
	
	private class IMToken{
		public IMTokenInfo access;
	}
	
	public static void checkIMTokenAvailable(Context ctx, String identify){
		boolean access = false;
		boolean notExpired = false;
		if(sIMToken != null){
			try {
				JSONObject json = new JSONObject(sIMToken);
				if(json.has("expire")){
					long expire = json.getLong("expire");
					// Both values are in seconds, so an expire of 10000 is reused only while cur
					// is below 9400.
					long cur = Calendar.getInstance().getTimeInMillis()/1000;
					// 提前10分钟视为过期
					if(cur < (expire - 600)){
						notExpired = true;
					}
				}
				if(notExpired && json.has("identify")){
					String localIdentify = json.getString("identify");
					access = identify.equals(localIdentify);
				}
			} catch (JSONException e) {
				// If parsing fails after the expiry check has passed, the token is kept without
				// checking identify.
				access = notExpired;
				e.printStackTrace();
			}
		}
		
		if(!access){
			sIMToken = getIMToken(ctx);
		}
	}
	
	private static String getIMToken(Context ctx){
		
		String token = null;
		JSONObject json = new JSONObject();
		IMToken result = RequestUtils.request("https://share-api.example/common/get_chat_access.php", json, new TypeToken<Result<IMToken>>(){}, ctx);
		if(result != null && result.access != null){
			IMTokenInfo imtoken = result.access;
			try {
				json = new JSONObject();
				json.put("access_token", imtoken.access_token);
				json.put("expire", imtoken.expire_in);
				json.put("identify", imtoken.identify);
				json.put("access_key", imtoken.access_key);
				// Any exception leaves token null, so the cache becomes null and the next getToken
				// fetches again.
				token = json.toString();
			} catch (Exception e) {
			}
		}
		
		
		return token;
	}
	
	public static String getToken(Context ctx, String identify){
		checkIMTokenAvailable(ctx, identify);
		return sIMToken;
	}
	
	public static void updateToken(){
		sIMToken = null;
	}
	
}
