/*
 * Sends signed POST requests to the service and decodes the JSON replies into login, message and
 * token objects. Every request goes through getServiceJson. It fills in default user, location and
 * token parameters, wraps them in an envelope with a digest sign, posts it as the "req" form field
 * and passes the reply to checkResult. checkResult acts on the reply's top-level code: it
 * refreshes the token and resends, waits and resends with the stored token, or clears the local
 * login state. Refresh state is kept in two static fields shared by all threads: refreshingToken,
 * set once a refresh reply carries a new access token, and refreshTimes, which counts the waits
 * taken since then.
 */
package com.gardenix.request;

import android.text.TextUtils;
import android.util.Pair;

import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceUtils {
	private static final String URL_REFRESH_TOKEN_HTTPS = "https://api.service.example/common/token.php";
	private static final String URL_LOGOUT = "https://api.service.example/common/logout.php";
	private static final String URL_RESET_PWD_HTTPS = "https://api.service.example/common/reset.php";

    /**
     * Caps how many 205 replies get a 3-second wait and a resend while a refresh is marked as
     * done.
     */
    private static final int MAX_REFRESH_TIMES = 3;

    /**
     * Shared by all callers; refreshTokenAndRetry and the retry counter updates run under the class lock.
     */
    private static volatile boolean 	refreshingToken = false;
    /**
     * Counts those waits; it is reset to 0 together with refreshingToken.
     */
    private static volatile int      refreshTimes = 0;
	
	/**
	 * Returns null for null or empty input, and when a success reply has no "data". Any other
	 * input yields a LoginInfo, which keeps its default fields when the top-level code is missing
	 * or is not CODE_SUCCESS, or when parsing fails part way.
	 */
	public static PageDataInfo.LoginInfo decodeLoginResult(String sLoginResult) {
		PageDataInfo.LoginInfo loginInfo = null;
		if(!TextUtils.isEmpty(sLoginResult)) {
			loginInfo = new PageDataInfo.LoginInfo();
			try {
				JSONObject resultJs = new JSONObject(sLoginResult);
				if(resultJs.has("code")) {
					int resultCode = resultJs.getInt("code");
					if(resultCode == ResultCode.CODE_SUCCESS) {
						if(!resultJs.has("data")) {
							return null;
						}
						// getString returns a nested object as its JSON text, so "data" can arrive
						// either as an object or as a quoted JSON string; in both cases it is
						// parsed again.
						String loginData = resultJs.getString("data");
						if(!TextUtils.isEmpty(loginData)) {
							JSONObject js = new JSONObject(loginData);
							if(js.has("msg")) {
								loginInfo.msg = js.getString("msg");
							}
							if(js.has("code")) {
								loginInfo.code = js.getInt("code"); //1成功
							}
							// Token and profile fields are read only when the inner code is 1; any
							// other inner code leaves just msg and code set.
							if(loginInfo.code == 1) {
								if(js.has("app_access_token")) {
									loginInfo.token = js.getString("app_access_token");
								}
								if(js.has("app_expire_time")) {
									loginInfo.tokenExp = js.getString("app_expire_time");
								}
								
								if(js.has("refresh_token")) {
									loginInfo.refreshToken = js.getString("refresh_token");
								}
								if(js.has("user_id")) {
									loginInfo.userId = js.getString("user_id");
								}
								if(js.has("nickname")) {
									loginInfo.nickname = js.getString("nickname");
								}
								if(js.has("location_id")) {
									loginInfo.locationId = js.getString("location_id");
								}
								if(js.has("role")) {
									loginInfo.role = js.getString("role");
								}
								if(js.has("user_icon")) {
									loginInfo.icon = js.getString("user_icon");
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loginInfo;
	}
	
	/**
	 * Handles the envelope the same way as decodeLoginResult. It returns null for empty input or
	 * for a success reply without data; otherwise it returns a ResultMessage, which stays at its
	 * defaults on other codes or on parse errors.
	 */
	public static PageDataInfo.ResultMessage decodeResultMessage(String sResult) {
		PageDataInfo.ResultMessage message = null;
		if(!TextUtils.isEmpty(sResult)) {
			message = new PageDataInfo.ResultMessage();
			try {
				JSONObject resultJs = new JSONObject(sResult);
				if(resultJs.has("code")) {
					int resultCode = resultJs.getInt("code");
					if(resultCode == ResultCode.CODE_SUCCESS) {
						if(!resultJs.has("data")) {
							return null;
						}
						String dataInfo = resultJs.getString("data");
						if(!TextUtils.isEmpty(dataInfo)) {
							JSONObject js = new JSONObject(dataInfo);
							// The inner text may be under msg or message, and the code under code
							// or result; when both keys are present the first one wins.
							if(js.has("msg")) {
								message.msg = js.getString("msg");
							} else if(js.has("message")) {
								message.msg = js.getString("message");
							}
							if(js.has("code")) {
								message.code = js.getInt("code");
							} else if(js.has("result")) {
								message.code = js.getInt("result");
							}
							if(js.has("url")) {
								message.mLink = Link.parseUrl(js.getString("url"));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;
	}

    /**
     * Returns null when the reply is not JSON, has no top-level code, carries 216 or 217, or when
     * any step throws, including an interrupted sleep. Otherwise it returns the reply, or for a
     * 205 the result of the resent request. param is never null here because getServiceJson
     * substitutes an empty object first.
     */
    private static String checkResult(String result, String url, JSONObject param) {
        String json = null;
        if(!TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJs = new JSONObject(result);
                if(resultJs.has("code")) {
                    int code = resultJs.getInt("code");
                    switch (code) {
                        case 205:
                            PLog.out("robin", "token 过期");
                            // a 205 from the refresh call itself is returned as is
                            if(URL_REFRESH_TOKEN_HTTPS.equals(url)) {
                                break;
                            }
                            // With no refresh marked as done, this caller refreshes the token
                            // itself. refreshTokenAndRetry holds the class lock, so concurrent
                            // callers queue behind it.
                            if(!refreshingToken) {
                                PLog.out("robin", "更新token");
                                result = refreshTokenAndRetry(url, param);
                            } else if(refreshTimes < MAX_REFRESH_TIMES) {
                                PLog.out("robin", "等待重试");
                                // A refresh is already marked as done, so this caller does not
                                // refresh again. It waits 3 seconds and resends with whatever
                                // token is stored at that point.
                                int times;
                                synchronized (ServiceUtils.class) {
                                    // Incrementing under the class lock gives each waiting caller
                                    // its own count; for example, the first three callers see 1, 2
                                    // and 3.
                                    times = ++refreshTimes;
                                }
                                Thread.sleep(3000);
                                // On the last allowed wait the flag and the counter are cleared,
                                // so the next 205 refreshes again.
                                if(times == MAX_REFRESH_TIMES) {
                                    synchronized (ServiceUtils.class) {
                                        refreshingToken = false;
                                        refreshTimes = 0;
                                    }
                                    PLog.out("robin", "重置refreshingToken");
                                }
                                // The stored token overwrites the stale value that getServiceJson
                                // put into param, and the resend is signed again with it.
                                param.put("access_token", Configure.getLoginToken());
                                // The resend passes through checkResult again, so another 205 can
                                // lead to another wait or to a fresh refresh.
                                result = getServiceJson(url, param);
                            }
                            // once retries are used up the server's response is returned as is
                            break;
                        // Codes 216 and 217 end the local session: push and chat monitoring stop,
                        // login data is cleared, the config is saved, and the caller gets null.
                        case 216:
                        case 217:
                            result = null;
                            Main.getInstance().stopPushService();
                            Main.getInstance().stopChatMsgMonitor();
                            Configure.clearLoginInfo();
                            Configure.saveConfig(Main.getInstance().getContext());
                            break;
                    }
                } else {
                    // A reply without a top-level code is treated as a failure and yields null.
                    result = null;
                }
                json = result;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Returns null when the HTTP call yields null; otherwise it returns checkResult's verdict.
     * Keys already present in param take precedence over the defaults, and the caller's param
     * object is modified in place.
     */
    private static String getServiceJson(String url, JSONObject param) {
        String result = null;
        JSONObject jsonRequest = new JSONObject();
        try {
            if(param == null) {
                param = new JSONObject();
            }
            if(!param.has("user_id")) {
                param.put("user_id", Configure.getLoginUid());
            }
            if(!param.has("location_id")) {
                param.put("location_id", Configure.getLocationId());
            }
            if(!param.has("access_token")) {
                param.put("access_token", Configure.getLoginToken());
            }

            // The sign is computed after the defaults are added, so the digest covers the final
            // parameter text. For a 32-character digest, substring(5, 24) keeps 19 characters.
            String temp = Utils.md5sum("YOUR_SIGN_PREFIX"+param.toString()+"YOUR_SIGN_SUFFIX");
            String sign = temp.substring(5, temp.length() - 8);
            jsonRequest.put("version", Utils.getAppVersionNoSuffix(Main.getInstance().getContext()));
            jsonRequest.put("os_type", "android");
            // ctime is in milliseconds, unlike the seconds used for the expire check in
            // refreshTokenAndRetry.
            jsonRequest.put("ctime", System.currentTimeMillis());
            jsonRequest.put("app_name", "YOUR_APP_NAME");
            jsonRequest.put("is_enc", 0);
            jsonRequest.put("sign_code", sign);
            jsonRequest.put("param", param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonStr = jsonRequest.toString();
        ArrayList<Pair<String, String>> postData = new ArrayList<>();
        // The whole envelope travels as a single form field named req.
        postData.add(new Pair<>("req", jsonStr));

        PLog.out("robin", "发送参数    url--" + url + ":" + jsonStr);
        HttpExecutor executor = new HttpExecutor();
        result = executor.openUrl2(url, "POST", postData, null, null, null);
        PLog.out("robin", "返回--url " + url + ":" + result);
        // For replies longer than 3409 characters, the rest of the reply is logged on a second
        // line.
        if (result != null && result.length() > 3409) {
            PLog.out("robin", result.substring(3409));
        }
        result = result == null ? null : checkResult(result, url, param);
        return result;
    }
	
	/**
	 * Returns true whenever checkResult returns a reply, which includes replies carrying any code
	 * other than 216 or 217.
	 */
	public static boolean logout(JSONObject param) {
		String result = getServiceJson(URL_LOGOUT, param);
		return result != null;
	}
	
	/**
	 * Only a top-level code of 200 yields a TokenInfo. It is empty when data is absent; the method
	 * returns null when data is empty or cannot be parsed. Because the call goes through
	 * getServiceJson, a 205 from this URL is returned as is instead of starting another refresh.
	 */
	public static PageDataInfo.TokenInfo refreshToken(JSONObject param) {
		PageDataInfo.TokenInfo tokenInfo = null;
		
		String result = getServiceJson(URL_REFRESH_TOKEN_HTTPS, param);
		
		if(!TextUtils.isEmpty(result)) {
			try {
				JSONObject resultJs = new JSONObject(result);
				if(resultJs.has("code")) {
					int resultCode = resultJs.getInt("code");
					if(resultCode == 200) {
						tokenInfo = new PageDataInfo.TokenInfo();
						if(!resultJs.has("data")) {
							return tokenInfo;
						}
						String dataInfo = resultJs.getString("data");
						if(TextUtils.isEmpty(dataInfo)) {
							return null;
						}
						JSONObject js = new JSONObject(dataInfo);
						if(js.has("access_token")) {
                            // Marks a refresh as done, so later 205 replies in checkResult wait
                            // and resend instead of refreshing again. The flag stays set until the
                            // wait that brings the counter to MAX_REFRESH_TIMES clears it.
                            refreshingToken = true;
							tokenInfo.token = js.getString("access_token");
						}
						if(js.has("expire_time")) {
							tokenInfo.tokenExpireIn = js.getString("expire_time");
						}
						
						if(js.has("refresh_token")) {
							tokenInfo.refreshToken = js.getString("refresh_token");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return tokenInfo;
	}

    /**
     * Synchronized on the class, which is the same lock checkResult uses for the counter. Returns
     * null when no config is stored, the expire time is not numeric, the token or login uid is
     * empty, or the refresh yields no token. Otherwise it returns the result of the resent
     * request.
     */
    public synchronized static String refreshTokenAndRetry(String url, JSONObject param) {
        ConfigInfo info = Configure.getConfigInfo(false);
        if(info == null) {
            return null;
        }

        String token = info.strToken;
        String refreshToken = info.strRefreshToken;
        String mTokenExpirein = info.strTokenExpireIn;

        // without a known expire time the token is treated as expired
        boolean expire = true;
        // Expire times are compared in seconds. A stored 1000 with a curTime of 999 counts as
        // still valid; with a curTime of 1001 it counts as expired.
        Long curTime = System.currentTimeMillis() / 1000;
        PLog.out("robin", "更新mTokenExpirein:" + mTokenExpirein + "--curTime:" + curTime);
        Long expirein = 0L;
        if(mTokenExpirein != null && mTokenExpirein.length() > 0) {
            try {
                expirein = Long.valueOf(mTokenExpirein);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }

            if(expirein >= curTime) {
                expire = false;
            }
        }
        // A caller that queued behind another refresh finds the token still valid and the flag
        // set. It resends with the stored token instead of refreshing a second time.
        if(!expire && refreshingToken) {
            if(param != null) {
                try {
                    param.put("access_token", Configure.getConfigInfo(false).strToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return getServiceJson(url, param);
        }

        if(token != null && token.length() > 0) {
            if (Configure.getLoginUid() != null && Configure.getLoginUid().length() > 0) {
                PLog.out("robin", "更新Token");
                // getServiceJson adds only location_id to these keys, because user_id and
                // access_token are already present; the refresh request is therefore signed with
                // the old token.
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("app_name", "YOUR_APP_NAME");
                    jsonParam.put("access_token", token);
                    jsonParam.put("refresh_token", refreshToken);
                    jsonParam.put("user_id", Configure.getLoginUid());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PageDataInfo.TokenInfo tokenInfo = ServiceUtils.refreshToken(jsonParam);
                if(tokenInfo != null && !TextUtils.isEmpty(tokenInfo.token)) {
                    // The config is re-read, updated in place and saved, so the valid-token path
                    // above and later requests use the new token.
                    info = Configure.getConfigInfo(false);
                    info.strToken = tokenInfo.token;
                    info.strTokenExpireIn = tokenInfo.tokenExpireIn;
                    info.strRefreshToken = tokenInfo.refreshToken;
                    Configure.saveConfig(Main.getInstance().getContext());

                    if(param != null) {
                        try {
                            param.put("access_token", tokenInfo.token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return getServiceJson(url, param);
                }
            }
        }
        return null;
    }
	
	/**
	 * The reset reply is decoded with the login decoder, so the result carries token and profile
	 * fields only when the inner code is 1.
	 */
	public static PageDataInfo.LoginInfo resetPWD(JSONObject param) {
		return decodeLoginResult(getServiceJson(URL_RESET_PWD_HTTPS, param));
	}
}
