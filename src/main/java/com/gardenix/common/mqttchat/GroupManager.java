/*
 * Keeps a cache of group lists keyed by user id, and turns the logged-in user's list into
 * "group/<id>" topic strings for registered listeners. A cache miss starts an asynchronous fetch
 * through initGroupInfo and returns null at once. The shared response listener stores each
 * successful result under the current login uid and then notifies listeners. A failed fetch
 * schedules another attempt on the main looper. The add and update methods change the cached
 * GroupListData objects in place, and clear drops one user's entry and unregisters the response
 * listener.
 */
package com.gardenix.common.mqttchat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.ResultCode;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.GroupListData.GroupData;
import com.gardenix.xiake.pro.Configure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupManager {
	/**
	 * Declared volatile so that the double-checked locking in getInstance never hands another
	 * thread a partly built instance.
	 */
	private static volatile GroupManager sInstance;
	/**
	 * A plain ArrayList that allows no duplicates, because add and remove both check contains
	 * first; notifyTopics walks it by index.
	 */
	private List<OnGroupDataChangeListener> mListenerList = new ArrayList<OnGroupDataChangeListener>();
	
	/**
	 * Maps a user id to that user's group list. ConcurrentHashMap rejects null keys and null
	 * values, so every uid passed to put must be non-null.
	 */
	private ConcurrentHashMap<String, GroupListData> mGroupMap = new ConcurrentHashMap<String, GroupListData>();
	/**
	 * One listener instance serves every fetch, so clear can hand this same object to
	 * RequestUtils.removeOnResponseListener.
	 */
	private OnResponseListener<GroupListData> mOnResponseListener = new OnResponseListener<GroupListData>() {

		@Override
		public void onCacheCallback(GroupListData responseObject) {
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
		}

		// A non-null resObj takes the success branch when its result is successful or id is
		// 200.
		@Override
		public void onResponse(GroupListData resObj, String error, int id) {
			if(resObj != null && (DataResult.isSuccess(resObj.result)
					|| id == ResultCode.CODE_SUCCESS)){
				// The result is stored under the current login uid, not under the uid that started
				// the request.
				mGroupMap.put(Configure.getLoginUid(), resObj);
				GroupManager.this.notifyTopics(resObj);
			}else{
				// 请求失败，5秒后重试
				Handler handler = new Handler(Looper.getMainLooper());
				// The retry also uses the current login uid, and each further failure schedules
				// one more attempt 5000 ms later.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						initGroupInfo(Configure.getLoginUid());
					}
				}, 5000);
			}
		}
		
	};
	
	private GroupManager(){
		
	}
	
	public interface OnGroupDataChangeListener {
		public void onGroupDataChange(String[] topicsArray, String intiTopic);
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static GroupManager getInstance(){
		if(sInstance == null){
			synchronized (GroupManager.class) {
				if(sInstance == null){
					sInstance = new GroupManager();
				}
			}
		}
		return sInstance;
	}
	
	public void addOnGroupDataChangeListener(OnGroupDataChangeListener listener){
		if(!mListenerList.contains(listener)){
			mListenerList.add(listener);
		}
	}
	
	public void removeOnGroupDataChangeListener(OnGroupDataChangeListener listener){
		if(mListenerList.contains(listener)){
			mListenerList.remove(listener);
		}
	}
	
	/**
	 * 初始化过程
	 * @param uid
	 */
	public void initGroupManager(String uid){
		initGroupInfo(uid);
	}
	
	/**
	 * 在得到群数据或其他
	 * @param uid
	 * @param groupId
	 */
	public void addGroup(String uid, String groupId){
		// A null or empty group id is ignored, and no listener is notified.
		if(TextUtils.isEmpty(groupId)){
			return;
		}
		// For a known uid, the group is appended only if no entry already has that group_id. For
		// example, with [a, b] cached, addGroup(uid, "b") leaves the list unchanged.
		if(mGroupMap.containsKey(uid)){
			GroupListData data = mGroupMap.get(uid);
			if(data.list == null){
				data.list = new ArrayList<GroupListData.GroupData>();
			}
			boolean isExisted = false;
			for(GroupListData.GroupData subData : data.list){
				if(!TextUtils.isEmpty(subData.group_id)
						&& subData.group_id.equals(groupId)){
					isExisted = true;
					break;
				}
			}
			if(!isExisted){
				GroupData subData = new GroupData();
				subData.group_id = groupId;
				data.list.add(subData);
			}
		}else{
			GroupListData data = new GroupListData();
			data.list = new ArrayList<GroupListData.GroupData>();
			GroupData subData = new GroupData();
			subData.group_id = groupId;
			data.list.add(subData);
			mGroupMap.put(uid, data);
		}
		// Listeners are told in both branches, even when nothing was added, but only when uid is
		// the logged-in user.
		if(Configure.getLoginUid().equals(uid)){
			notifyTopics(mGroupMap.get(uid));
		}
	}
	
	/**
	 * Unlike the String overload, this appends without a duplicate check and notifies only when it
	 * creates a new entry for the logged-in user.
	 */
	public void addGroup(String uid, GroupData gd){
		if(mGroupMap.containsKey(uid)){
			GroupListData data = mGroupMap.get(uid);
			if(data.list == null){
				data.list = new ArrayList<GroupListData.GroupData>();
			}
			data.list.add(gd);
		}else{
			GroupListData data = new GroupListData();
			data.list = new ArrayList<GroupListData.GroupData>();
			data.list.add(gd);
			mGroupMap.put(uid, data);
			if(Configure.getLoginUid().equals(uid)){
				notifyTopics(mGroupMap.get(uid));
			}
		}
	}
	
	/**
	 * Returns null rather than an empty array when there is no data or the list is empty;
	 * notifyTopics takes null to mean nothing to announce. Group ids "7" and "9" give {"group/7",
	 * "group/9"}.
	 */
	private String[] getGroupTopic(GroupListData data){
		String[] groupArray = null;
		if(data != null && data.list != null
				&& data.list.size() > 0){
			groupArray = new String[data.list.size()];
			for(int i = 0; i< data.list.size(); i++){
				groupArray[i] = "group/" + data.list.get(i).group_id;
			}
		}
		return groupArray;
	}
	
	/**
	 * On a cache miss this returns null immediately. The fetched topics reach callers only later,
	 * through the listeners.
	 */
	public String[] getGroupTopicByUser(String uid){
		String[] groupArray = null;
		if(mGroupMap.containsKey(uid)){
			groupArray = getGroupTopic(mGroupMap.get(uid));
		}else{
			initGroupInfo(uid);
		}
		return groupArray;
	}
	
	/**
	 * An empty uid sends no request, so no result and no retry follow.
	 */
	private void initGroupInfo(String uid){
		if(!TextUtils.isEmpty(uid)){
			RequestUtils.getGroupListData(uid, mOnResponseListener);
		}
	}
	
	public GroupListData getGroupListData(String uid){
		GroupListData data = null;
		if(mGroupMap.containsKey(uid)){
			data = mGroupMap.get(uid);
		}else{
			initGroupInfo(uid);
		}
		return data;
	}
	
	/**
	 * Searches only the logged-in user's cached list and never starts a fetch. It returns null
	 * when no one is logged in, groupId is empty, or no group matches.
	 */
	public GroupData getGroupData(String groupId){
		GroupData data = null;
		if(!TextUtils.isEmpty(groupId) && Configure.isLogin()){
			if(mGroupMap.containsKey(Configure.getLoginUid())){
				GroupListData gld = mGroupMap.get(Configure.getLoginUid());
				if(gld != null && gld.list != null){
					for (Iterator<GroupData> iterator = gld.list.iterator();
							iterator.hasNext();) {
						GroupData groupData = iterator.next();
						if(groupId.equals(groupData.group_id)){
							data = groupData;
							break;
						}
					}
				}
			}
		}
		return data;
	}

	/**
	 * Sends the cached topics of the logged-in user again; it does nothing when that user has no
	 * cached groups.
	 */
	public void notifyTopics(){
		notifyTopics(mGroupMap.get(Configure.getLoginUid()));
	}
	
	private void notifyTopics(GroupListData data){
		String[] groupArray = getGroupTopic(data);
		if(groupArray != null){
			for(int i = 0; i < mListenerList.size(); i++){
				mListenerList.get(i).onGroupDataChange(groupArray, Configure.getLoginUid());
			}
			
		}
	}
	
	public void clear(String uid){
		if(mGroupMap.containsKey(uid)){
			mGroupMap.remove(uid);
		}
		RequestUtils.removeOnResponseListener(mOnResponseListener);
	}
	
	/**
	 * Replaces the cached group with the same group_id with data, keeping the old members. When
	 * there is no match, data is not added. A null or empty list becomes [data].
	 */
	public void updateGroupData(String uid, GroupData data){
		if(mGroupMap.containsKey(uid)){
			GroupListData glData = mGroupMap.get(uid);
			if(glData != null && glData.list != null && glData.list.size() > 0){
				GroupData delData = null;
				for (Iterator<GroupData> iterator = glData.list.iterator();
						iterator.hasNext();) {
					GroupData gd = iterator.next();
					if(!TextUtils.isEmpty(gd.group_id)
							&& gd.group_id.equals(data.group_id)){
						delData = gd;
						break;
					}
				}
				if(delData != null){
					if(delData.member != null){
						if(data.member == null){
							data.member = delData.member;
						}else{
							// 合并新旧成员，按user_id去重
							Map userMap = new HashMap();
							for(int i = 0; i < data.member.size(); i++){
								if(!userMap.containsKey(data.member.get(i).user_id)){
									userMap.put(data.member.get(i).user_id, data.member.get(i));
								}
							}
							for(int i = 0; i < delData.member.size(); i++){
								if(!userMap.containsKey(delData.member.get(i).user_id)){
									userMap.put(delData.member.get(i).user_id, delData.member.get(i));
								}
							}
							data.member = new ArrayList<>(userMap.values());
						}
					}
					// Removing and then adding moves the updated group to the end of the list.
					glData.list.remove(delData);
					glData.list.add(data);
				}
			}else{
				glData.list = new ArrayList<GroupData>();
				glData.list.add(data);
			}
		}
	}
	
	/**
	 * Acts only when isSlienceStatus accepts the message's state and the uid is cached. It sets
	 * talk_status on every entry with a matching id, but adds the group only when the list is
	 * null.
	 */
	public void updateSilenceState(String uid, MQTTChatMsg msg){
		if(msg != null && GroupData.isSlienceStatus(msg.groupState)
				&& mGroupMap.containsKey(uid)){
			GroupListData glData = mGroupMap.get(uid);
			if(glData.list == null){
				glData.list = new ArrayList<GroupData>();
				GroupData gd = new GroupData();
				gd.group_id = msg.groupId;
				gd.talk_status = msg.groupState;
				glData.list.add(gd);
			}else{
				for(GroupData temp : glData.list){
					if(temp.group_id != null && temp.group_id.equals(msg.groupId)){
						temp.talk_status = msg.groupState;
					}
				}
			}
		}
	}
}
