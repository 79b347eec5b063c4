/*
 * Queues and runs signed JSON POST requests against a backend, parses the replies with Gson or a
 * JSON2Java object, and keeps the session token current. Callers hand a RequestEntry to the
 * singleton's addRequest, which may first deliver cached data and then queues the entry.
 * startRequest hands queued entries to a cached thread pool while fewer than three are counted as
 * running. Each entry posts its start and finish notices to the main thread, where
 * requestEntryFinish lowers the count and starts the next queued entry. Every reply passes through
 * checkToken, which wipes the login on codes 216 or 217 and refreshes the token on 205. Request
 * and RequestT are one-shot variants that block the caller's thread.
 */
package com.gardenix.request;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardenix.request.bean.Result;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.JSON2Java;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestContoller {
	/**
	 * Double-checked singleton; volatile makes the fully built instance visible to threads that
	 * skip the lock.
	 */
	private static volatile RequestContoller mRequestContoller;
	/**
	 * Lets refreshToken skip the network call when it is already true on entry, for example when
	 * another thread finished a refresh while this one waited for the lock.
	 */
	private volatile boolean refreshSuccess;
	/**
	 * Bound to the main looper, so listener callbacks and count changes posted here run on the UI
	 * thread, one at a time and in post order.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private final int MAX_REQUEST_SIZE = 3;
	/**
	 * Entries handed to the pool and not yet finished; it changes only inside synchronized
	 * methods.
	 */
	private volatile int count = 0;
	private ConcurrentLinkedQueue<RequestEntry<?>> mRequestQueue = new ConcurrentLinkedQueue<RequestEntry<?>>();
	/**
	 * A cached pool adds threads on demand, so the only limit on parallel requests is the count
	 * check in addRequest.
	 */
	private ExecutorService mThreadPool = Executors.newCachedThreadPool();

	private RequestContoller() {

	}

	/**
	 * Reads the reply's code field and acts on it: 200 gives true; 216 or 217 stop the push and
	 * chat services and wipe the saved login; 205 runs a blocking token refresh and returns its
	 * outcome. Empty, non-JSON or code-less replies and any other code give false. The calls in
	 * this file ignore the returned flag.
	 */
	private boolean checkToken(String response, Context context) {
		boolean isSuccess = false;
		if (!TextUtils.isEmpty(response)) {
			JSONObject json;
			try {
				json = new JSONObject(response);
				if (json.has("code")) {
					int code = json.getInt("code");
					switch (code) {
					case ResultCode.CODE_SUCCESS:
						isSuccess = true;
						break;
					case ResultCode.CODE_TOKEN_INVAILD:
					case ResultCode.CODE_ACCESS_TIMOUT:
						// Service shutdown is attempted only when a context is given, and its
						// exceptions are swallowed so the login wipe below still runs.
						if (context != null) {
							if (Main.getInstance() != null) {
								try {
									Main.getInstance().stopPushService();
									Main.getInstance().stopChatMsgMonitor();
								} catch (Exception e) {
								}
							}
						}
						Configure.clearLoginInfo();
						Configure.saveConfig(context);
						break;
					case ResultCode.CODE_TOKEN_INFO_IS_INVALID:
						PLog.out("token 过期,更新token");
						isSuccess = false;
						// Cleared first so that refreshToken performs a network refresh instead of
						// reporting an earlier success.
						refreshSuccess = false;
						isSuccess = refreshToken(context);
						break;
					default:
						isSuccess = false;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	public static RequestContoller getInstance() {
		if (mRequestContoller == null) {
			synchronized (RequestContoller.class) {
				if (mRequestContoller == null) {
					mRequestContoller = new RequestContoller();
				}
			}
		}
		return mRequestContoller;
	}

	/**
	 * Builds the cache key: a copy made by round-tripping through the string form, with limit,
	 * user_id, location_id and access_token removed, so the same query with another limit or user
	 * maps to the same cache entry. The caller's object is left untouched; null input gives null.
	 */
	private static JSONObject getKeyJson(JSONObject paramJson) {
		JSONObject keyJson = null;
		if (paramJson != null) {
			try {
				String json = paramJson.toString();
				keyJson = new JSONObject(json);
				if (keyJson.has("limit"))
					keyJson.remove("limit");
				if (keyJson.has("user_id"))
					keyJson.remove("user_id");
				if (keyJson.has("location_id"))
					keyJson.remove("location_id");
				if (keyJson.has("access_token"))
					keyJson.remove("access_token");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return keyJson;
	}

	/**
	 * Fills user_id, location_id and access_token from Configure unless the caller already set
	 * them, writing into the caller's object, or a new one when null. The result wraps those
	 * parameters with app metadata and a signature. Any exception gives null, and callers then
	 * send no req parameter at all.
	 */
	private static JSONObject getPostJson(JSONObject paramJson, Context context) {
		JSONObject json = new JSONObject();
		try {
			if (paramJson == null)
				paramJson = new JSONObject();
			if (!paramJson.has("user_id"))
				paramJson.put("user_id", Configure.getLoginUid());
			if (!paramJson.has("location_id"))
				paramJson.put("location_id", Configure.getLocationId());
			if (!paramJson.has("access_token"))
				paramJson.put("access_token", Configure.getLoginToken());
			// The signature covers the exact serialized text of paramJson, so nothing may be added
			// to paramJson after this line. Cutting five leading and eight trailing characters
			// from a 32-character digest leaves 19.
			String code = Utils.md5sum("poco_" + paramJson.toString() + "_app");
			String sign_code = code.substring(5, code.length() - 8);

			json.put("version", Utils.getAppVersion(context));
			json.put("os_type", "android");
			json.put("ctime", System.currentTimeMillis());
			json.put("app_name", "yue_share_android");
			json.put("is_enc", 0);
			json.put("sign_code", sign_code);
			json.put("param", paramJson);
		} catch (Exception e) {
			PLog.out(e.getMessage());
			json = null;
		}
		return json;
	}

	/**
	 * Builds the same envelope as getPostJson but posts it itself and returns the raw reply.
	 * Unlike getPostJson, an exception while building leaves the partly filled envelope, which is
	 * still sent.
	 */
	private static String getServiceJson(String url, JSONObject paramJson,
			Context context) {
		JSONObject json = new JSONObject();
		try {
			if (paramJson == null)
				paramJson = new JSONObject();
			if (!paramJson.has("user_id"))
				paramJson.put("user_id", Configure.getLoginUid());
			if (!paramJson.has("location_id"))
				paramJson.put("location_id", Configure.getLocationId());
			if (!paramJson.has("access_token"))
				paramJson.put("access_token", Configure.getLoginToken());
			String code = Utils.md5sum("poco_" + paramJson.toString() + "_app");
			String sign_code = code.substring(5, code.length() - 8);
			json.put("version", Utils.getAppVersion(context));
			json.put("os_type", "android");
			json.put("ctime", System.currentTimeMillis());
			json.put("app_name", "yue_share_android");
			json.put("is_enc", 0);
			json.put("sign_code", sign_code);
			json.put("param", paramJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String para = json.toString();

		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("req", para));
		PLog.out("发送参数    url--" + url + ":" + para);
		HttpExecutor executor = new HttpExecutor();
		String newjsonpara = executor.openUrl2(url, "POST", params, null, null,
				null);

		PLog.out("返回--url " + url + ":" + newjsonpara);
		if (newjsonpara != null) {
			if (newjsonpara.length() > 3409) {
				String long_ =newjsonpara.substring(3409);
				PLog.out(long_);
			}
		}
		return newjsonpara;
	}

	private boolean isCacheUrl(String url) {
		return CacheUrl.getInstance().isCacheUrl(url);
	}

	/**
	 * 维护 token的更新接口
	 */

	public static PageDataInfo.TokenInfo refresh(JSONObject paramJson, Context context) {
		// Posts the parameters to the token endpoint. On code 200 it fills a TokenInfo from the
		// data object's access_token, expire_time and refresh_token; absent fields stay unset.
		// Code 200 without data gives an empty TokenInfo, and empty data gives null. Codes 216 and
		// 217 wipe the login as checkToken does; other codes and parse errors give null.
		PageDataInfo.TokenInfo mTokenInfo = null;
		JSONObject jsonData;
		String url = "https://share-api.example/common/token.php";
		String response = getServiceJson(url, paramJson, context);
		if (!TextUtils.isEmpty(response)) {
			try {
				jsonData = new JSONObject(response);
				if (jsonData.has("code")) {
					int code = jsonData.getInt("code");
					switch (code) {
					case ResultCode.CODE_SUCCESS:
						mTokenInfo = new PageDataInfo.TokenInfo();
						if (jsonData.has("data")) {
							String data = jsonData.getString("data");
							if (TextUtils.isEmpty(data))
								return null;
							JSONObject json = new JSONObject(data);
							if (json.has("access_token")) {
								mTokenInfo.token = json
										.getString("access_token");
							}
							if (json.has("expire_time")) {
								mTokenInfo.tokenExpireIn = json
										.getString("expire_time");
							}
							if (json.has("refresh_token")) {
								mTokenInfo.refreshToken = json
										.getString("refresh_token");
							}
						}
						break;
					case ResultCode.CODE_TOKEN_INVAILD:
					case ResultCode.CODE_ACCESS_TIMOUT:
						if (context != null) {
							if (Main.getInstance() != null) {
								try {
									Main.getInstance().stopPushService();
									Main.getInstance().stopChatMsgMonitor();
								} catch (Exception e) {
								}
							}
						}
						Configure.clearLoginInfo();
						Configure.saveConfig(context);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mTokenInfo = null;
			}

		}
		return mTokenInfo;
	}

	/**
	 * Synchronized so only one refresh runs at a time. It returns true at once when refreshSuccess
	 * is already set. Otherwise it calls refresh only when both the saved token and the login uid
	 * are non-empty. It returns true only if a new, non-empty token came back.
	 */
	private synchronized boolean refreshToken(Context context) {
		boolean isRefreshSuccess = true;
		if (!refreshSuccess) {
			isRefreshSuccess = false;
			ConfigInfo info = Configure.getConfigInfo(false);
			if (info != null) {
				String name, value, nametwo, valuetwo;
				name = "access_token";
				value = info.strToken;
				nametwo = "refresh_token";
				valuetwo = info.strRefreshToken;

				if (!(value == null || value.length() <= 0 || Configure.getLoginUid() == null || Configure
						.getLoginUid().length() <= 0)) {
					PLog.out("更新Token");
					JSONObject paramJson = new JSONObject();
					try {
						paramJson.put("app_name", "yue_share_android");
						paramJson.put(name, value);
						paramJson.put(nametwo, valuetwo);
						paramJson.put("user_id", Configure.getLoginUid());
					} catch (Exception e) {
						e.printStackTrace();
					}
					PageDataInfo.TokenInfo mTokenInfo = refresh(paramJson, context);
					if (mTokenInfo != null && !TextUtils.isEmpty(mTokenInfo.token)) {
						// The config object is updated in place and saved before the broadcast, so
						// listeners that reread the config see the new token.
						ConfigInfo i = Configure.getConfigInfo(false);
						i.strToken = mTokenInfo.token;
						i.strTokenExpireIn = mTokenInfo.tokenExpireIn;
						i.strRefreshToken = mTokenInfo.refreshToken;
						Configure.saveConfig(context);
						Intent intent = new Intent("supe.tokenupdate");
						context.sendBroadcast(intent);
						refreshSuccess = true;
						isRefreshSuccess = true;
					}
				}
			}
		}
		return isRefreshSuccess;
	}

	/**
	 * WAITING is reported when an entry is queued behind full slots, REQUEST when a pool thread
	 * starts it, and FINISH once its reply has arrived.
	 */
	public enum RequestState {
		WAITING, REQUEST, FINISH
	}

	/**
	 * Runs on the main thread through requestStateChanage. The count is floored at zero, then the
	 * next queued entry starts. For example, with three running and two queued, each finish drops
	 * the count to two and starts one queued entry, raising it back to three.
	 */
	private synchronized void requestEntryFinish(RequestEntry<?> entry) {
		count--;
		if (count < 0) {
			count = 0;
		}
		if (entry != null && entry.mOnCallbackListener != null) {
			entry.mOnCallbackListener.onRequestStateChange(RequestState.FINISH);
		}
		startRequest();
	}

	private synchronized void requestEntryStart(RequestEntry<?> entry) {
		if (entry != null && entry.mOnCallbackListener != null) {
			entry.mOnCallbackListener.onRequestStateChange(RequestState.REQUEST);
		}
	}

	/**
	 * Starts only the queue head, so entries run in FIFO order. If the pool rejects the task, the
	 * count is not raised, and the listener gets onResponse with code -1 on the main thread before
	 * the entry is cancelled.
	 */
	private synchronized void startRequest() {
		if (!(mRequestQueue.size() <= 0) && !mThreadPool.isShutdown()) {
			final RequestEntry<?> request = mRequestQueue.poll();
			try {
				mThreadPool.execute(request);
				count++;
			} catch (Exception e) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						request.mOnCallbackListener.onResponse(null, null, -1);
						request.cancel();
					}
				});
			}
		}
	}

	/**
	 * For cacheable URLs with a TypeToken and a listener, cached data is handed over synchronously
	 * on the calling thread, and it is null when nothing is cached. The entry is always queued.
	 * When the slots are full it waits until a finish calls startRequest.
	 */
	public synchronized <T> void addRequest(RequestEntry<T> entry) {
		if (entry != null) {
			if (entry.typeOfT != null && isCacheUrl(entry.mUrl)
					&& entry.mOnCallbackListener != null) {
				entry.mOnCallbackListener.onCacheCallback(getCache(entry.mUrl,
						entry.mParamJson, entry.typeOfT));
			}

			mRequestQueue.offer(entry);
			if (count < MAX_REQUEST_SIZE) {
				startRequest();
			} else {
				if (entry != null && entry.mOnCallbackListener != null) {
					entry.mOnCallbackListener
							.onRequestStateChange(RequestState.WAITING);
				}
			}
		}
	}

	/**
	 * Parses the cached reply with the goal type and returns its data. A corrupt entry is deleted
	 * and null is returned. A non-cacheable URL, a missing entry or empty JSON also give null.
	 */
	public synchronized <T> T getCache(String url, JSONObject paramJson,
			TypeToken<Result<T>> goalType) {
		if (isCacheUrl(url)) {
			JSONObject keyJson = getKeyJson(paramJson);
			RequestCache.CacheEntry entry = RequestCache.getInstance().getCache(url, keyJson);
			if (entry != null) {
				String response = entry.json;
				if (!TextUtils.isEmpty(response)) {
					T t;
					Gson gson = new Gson();
					try {
						Result<T> resulttemp = (Result<T>) gson.fromJson(
								response, goalType.getType());
						t = resulttemp.data;
						return t;
					} catch (Exception e) {
						RequestCache.getInstance().deleteCache(entry);
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Cancelling suppresses any later callbacks but does not stop a network call already running.
	 * The return value is true only if the entry was still waiting in the queue.
	 */
	public boolean removeRequest(RequestEntry<?> entry) {
		boolean result = false;
		if (entry != null) {
			entry.cancel();

			result = mRequestQueue.remove(entry);

		}
		return result;
	}

	/**
	 * datajson is the stripped key from getKeyJson, so the entry matches what getCache later looks
	 * up. Empty replies and non-cacheable URLs are not stored.
	 */
	public synchronized void saveCache(String url, JSONObject datajson,
			String response) {

		if (!TextUtils.isEmpty(response) && isCacheUrl(url)) {
			RequestCache.getInstance().saveCache(url, response, datajson);
		}
	}

	/**
	 * Drops waiting entries only. Running entries continue, and the dropped entries' listeners are
	 * not told.
	 */
	public void stopAll() {
		mRequestQueue.clear();
	}

	/**
	 * Blocking variant with no queue or main-thread delivery. The context is held softly and is
	 * used for the envelope and the token check.
	 */
	public static class Request<T> {
		private T json2Java;
		private String mUrl;
		private JSONObject mParamJson;
		private SoftReference<Context> refrence;
		private Result<T> result;
		public TypeToken<Result<T>> typeOfT;

		public Request(String url, JSONObject paramJson,
				TypeToken<Result<T>> typeOfT) {
			this.mUrl = url;
			this.mParamJson = paramJson;
			this.typeOfT = typeOfT;
		}

		public Request(String url, JSONObject paramJson, T json2java) {
			this.mUrl = url;
			this.mParamJson = paramJson;
			this.json2Java = json2java;
		}

		/**
		 * getPostJson writes the user fields into mParamJson itself, so repeated calls reuse the
		 * values filled in on the first call.
		 */
		private String request(Context context) {
			String response = null;
			if (mUrl != null) {
				refrence = new SoftReference<Context>(context);
				JSONObject json = getPostJson(mParamJson, refrence.get());
				ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
				if (json != null) {
					String str_json = json.toString();
					params.add(new Pair<String, String>("req", str_json));
					PLog.out("发送参数    url--" + mUrl + ":" + str_json);
				}
				HttpExecutor executor = new HttpExecutor();
				response = executor.openUrl2(mUrl, "POST", params, null, null,
						null);
				PLog.out("返回--url " + mUrl + ":" + response);
			}
			return response;
		}

		/**
		 * checkToken runs first, so a 205 reply blocks here while the token refreshes; the data of
		 * that failed reply is still parsed and returned. Any exception gives null.
		 */
		private T callBack(String response) {
			T t = null;
			try {
				RequestContoller.getInstance().checkToken(response,
						refrence.get());
				Gson gson = new Gson();

				if (typeOfT != null) {
					result = (Result<T>) gson
							.fromJson(response, typeOfT.getType());
					if (result == null) {
						t = null;
					} else {
						t = result.data;
					}

				} else {
					// Parses into the caller's JSON2Java object in place and returns that same
					// object.
					if (json2Java != null && json2Java instanceof JSON2Java) {
						((JSON2Java) json2Java).parseJSON(response);
						t = json2Java;
					}
				}

			} catch (Exception e) {
			}
			return t;
		}

		/**
		 * Blocks the calling thread for the whole round trip.
		 */
		public T requst(Context context) {
			return callBack(request(context));
		}

	}

	/**
	 * Plain GET with no envelope or signature. The body is mapped straight onto the class, and any
	 * failure gives null.
	 */
	public static class RequestT<T> {
		private String mUrl;
		private Class<T> classzz;

		public RequestT(String url, Class<T> classz) {
			this.mUrl = url;
			this.classzz = classz;
		}

		private String request(Context context) {
			String response = null;
			if (mUrl != null) {
				HttpExecutor executor = new HttpExecutor();
				response = executor.openUrl2(mUrl, "GET", null, null, null,
						null);
				PLog.out("返回--url " + mUrl + ":" + response);
			}
			return response;
		}

		private T callBack(String response) {
			T t = null;
			try {
				Gson gson = new Gson();
				t = gson.fromJson(response, classzz);
			} catch (Exception e) {
			}
			return t;
		}

		public T requst(Context context) {
			return callBack(request(context));
		}
	}

	/**
	 * Queued unit of work that runs on a pool thread; its state changes and final onResponse are
	 * posted to the main thread.
	 */
	public static class RequestEntry<T> implements Runnable {
		private String mUrl;
		private JSONObject mParamJson;
		private T json2Java;
		public OnResponseListener<T> mOnCallbackListener;
		public TypeToken<Result<T>> typeOfT;
		/**
		 * Written by cancel from any thread and read on the pool thread and in the posted
		 * runnables, hence volatile.
		 */
		private volatile boolean mCancel;
		private Result<T> result;
		/**
		 * Stays -1 unless the JSON2Java path reads the code field from the reply.
		 */
		private int jsonCode = ResultCode.CODE_ANALYZE_DATA_ERROR;
		/**
		 * Creation time; callBack pads delivery until the page animation duration has elapsed
		 * since then.
		 */
		private long addTime = 0;

		public RequestEntry(String url, JSONObject paramJson,
				OnResponseListener<T> onResponseListener,
				TypeToken<Result<T>> goalType) {
			this.mUrl = url;
			this.mParamJson = paramJson;
			this.mOnCallbackListener = onResponseListener;
			this.typeOfT = goalType;
			this.addTime = System.currentTimeMillis();
		}

		public RequestEntry(String url, JSONObject paramJson,
				OnResponseListener<T> onResponseListener, T json2java) {
			this.mUrl = url;
			this.mParamJson = paramJson;
			this.mOnCallbackListener = onResponseListener;
			this.json2Java = json2java;
			this.addTime = System.currentTimeMillis();
		}

		private String request() {
			String response = null;
			if (mUrl != null) {
				JSONObject json = getPostJson(mParamJson,
						Configure.getApplicationContext());
				ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
				if (json != null) {
					String str_json = json.toString();
					params.add(new Pair<String, String>("req", str_json));
					PLog.out("发送参数 url--" + mUrl + ":" + str_json);
				}
				HttpExecutor executor = new HttpExecutor();
				response = executor.openUrl2(mUrl, "POST", params, null, null,
						null);
				PLog.out("返回--url " + mUrl + ":" + response);
			}
			return response;
		}

		/**
		 * Order: the raw reply goes to the listener, then the token is checked, which may block on
		 * a refresh. FINISH is posted before parsing, so the slot frees early and the listener
		 * sees FINISH before onResponse, since both go through the same handler. Then comes
		 * parsing, caching when data is present, the animation delay, and finally onResponse.
		 */
		private void callBack(String response) {
			if (mOnCallbackListener != null) {
				mOnCallbackListener.setJsonSrc(response);
			}
			getInstance().checkToken(response,
					Configure.getApplicationContext());
			requestStateChanage(false);
			try {
				Gson gson = new Gson();
				if (typeOfT != null) {
					result = gson.fromJson(response, typeOfT.getType());
					// When Gson maps the reply to null, this throws and the catch block posts the
					// error callback.
					if (result.data != null) {
						getInstance().saveCache(mUrl,
								getKeyJson(mParamJson), response);
					}
				} else {
					if (json2Java != null && json2Java instanceof JSON2Java) {
						jsonCode = new JSONObject(response).optInt("code",
								ResultCode.CODE_ANALYZE_DATA_ERROR);
						((JSON2Java) json2Java).parseJSON(response);
					}
				}
				int used = (int) (System.currentTimeMillis() - addTime);
				// 防止界面与动画重叠时，
				if (used < Utils.getPageAnimationDuration()) {
					// Example with a 300 ms animation: a reply after 120 ms sleeps 180 ms; one
					// after 280 ms would sleep 20 ms, raised to 50; one after 300 ms or more does
					// not sleep.
					long sleep = Utils.getPageAnimationDuration() - used;
					sleep = sleep < 50 ? 50 : sleep;
					Thread.sleep(sleep);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Cancellation is checked at delivery time, so a removal after the reply
						// arrived still suppresses the callback.
						if (mOnCallbackListener != null && !mCancel) {
							if (json2Java != null) {
								mOnCallbackListener.onResponse(json2Java, null,
										jsonCode);
							} else {
								if (result == null) {
									mOnCallbackListener.onResponse(null, null,
											ResultCode.CODE_ANALYZE_DATA_ERROR);
								} else {
									mOnCallbackListener.onResponse(result.data,
											result.message, result.code);
								}
							}
						}
					}
				});
			} catch (Exception e) {
				PLog.out(e.getMessage());
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!mCancel && mOnCallbackListener != null) {
							mOnCallbackListener.onResponse(null, null,
									ResultCode.CODE_ANALYZE_DATA_ERROR);
						}
					}
				});
			}
			// On the JSON2Java path result stays null, so this ping runs after every such reply.
			if (result == null || result.data == null) {
				Utils.ping(Configure.getApplicationContext());
			}
		}

		/**
		 * Posting moves the start and finish handling onto the main thread, where they run under
		 * the controller's lock.
		 */
		private void requestStateChanage(final boolean isStart) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (isStart) {
						getInstance().requestEntryStart(RequestEntry.this);
					} else {
						getInstance().requestEntryFinish(RequestEntry.this);
					}
				}
			});
		}

		/**
		 * Clearing the listener stops all callbacks, but the entry stays in the queue and a
		 * running network call continues.
		 */
		public void cancel() {
			mCancel = true;
			mOnCallbackListener = null;
		}

		@Override
		public void run() {
			requestStateChanage(true);
			if (mCancel) {
				requestStateChanage(false);
				return;
			}
			callBack(request());
		}
	}

	/**
	 * Non-static inner class, so creating one needs a RequestContoller instance.
	 */
	public abstract class RequestAbstract {
		public abstract void getListener(OnResponseListener<?> response);
	}

}
