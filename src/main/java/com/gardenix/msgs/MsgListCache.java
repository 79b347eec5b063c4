/*
 * In-memory list of conversation records, one per contact uid, kept in a concurrent map and
 * persisted as JSON in a per-user file under the app files directory. read() replaces the map from
 * the file, treating a file older than seven days as expired. save() snapshots the map on the
 * calling thread and writes it on a new thread. Both methods lock the instance, so a write and a
 * read never interleave. The add, update and remove methods change only the in-memory map until
 * save() is called.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gardenix.common.mqttchat.MQTTChatMsgDb.ChatListInfo;
import com.gardenix.msgs.MsgRecordList.MsgRecord;
import com.gardenix.xiake.pro.Configure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MsgListCache {
	private static final String LIST_FILE_SUFFIX = "_msg_list.json";

	private static MsgListCache instance;
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
	 */
	private long maxAgeMillis = 7 * 24 * 60 * 60 * 1000l; //7 days
	/**
	 * Keyed by uid; adding a record with an existing uid replaces the old one.
	 */
	private ConcurrentHashMap<String, MsgRecord> records = new ConcurrentHashMap<String, MsgRecord>();

	private MsgListCache() {

	}

	public static MsgListCache getInstance() {
		if (instance == null) {
			synchronized (MsgListCache.class) {
				if (instance == null) {
					instance = new MsgListCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Ignored when info.user is null. Time stays 0 when there is no lastMsg.
	 */
	public void add(ChatListInfo info) {
		MsgRecord msgRecord = new MsgRecord();
		if (info.user != null) {
			msgRecord.icon = info.user.icon;
			msgRecord.name = info.user.name;
			msgRecord.uid = info.user.id;
			if (info.lastMsg != null) {
				msgRecord.time = info.lastMsg.time;
			}
			MsgListCache.getInstance().add(msgRecord);
		}
	}

	public void add(MsgRecord msgRecord) {
		if (msgRecord != null && !TextUtils.isEmpty(msgRecord.uid)) {
			records.put(msgRecord.uid, msgRecord);
		}
	}

	public void clear() {
		if (records != null) {
			records.clear();
		}
	}

	public List<MsgRecord> getMapList() {
		return new ArrayList<MsgRecord>(records.values());
	}

	/**
	 * Always clears the map first, so an expired file, a missing login or a parse error each leave
	 * an empty list.
	 */
	public synchronized List<MsgRecord> read(Context context) {
		records.clear();
		if (context != null && Configure.isLogin()) {
			String filePath = context.getFilesDir().getAbsolutePath() + File.separator + Configure.getLoginUid() + LIST_FILE_SUFFIX;
			File file = new File(filePath);
			// For a missing file, lastModified is 0, so the age test passes and the method returns
			// the empty list.
			if (file == null || (System.currentTimeMillis() - file.lastModified()) > maxAgeMillis) { //cache timeout
				if (file != null)
					file.delete();
				return getMapList();
			}
			try {
				StringBuffer readBuffer = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String line = null;
				while ((line = reader.readLine()) != null) {
					readBuffer.append(line);
				}
				reader.close();
				String readMsg = readBuffer.toString();
				if (!TextUtils.isEmpty(readMsg)) {
					MsgRecordList msgList = new Gson().fromJson(readMsg, MsgRecordList.class);
					if (msgList != null && msgList.records != null) {
						// Records with a null or empty uid are skipped, and a later duplicate uid
						// overwrites an earlier one.
						for (MsgRecord record : msgList.records) {
							if (record != null && !TextUtils.isEmpty(record.uid)) {
								records.put(record.uid, record);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any read or parse failure drops records that were loaded in part.
				records.clear();
				e.printStackTrace();
			}
		}
		return getMapList();
	}

	public void remove(MsgRecord msgRecord) {
		if (msgRecord != null) {
			removeByUid(msgRecord.uid);
		}
	}

	public void removeByUid(String uid) {
		if (uid != null && records.containsKey(uid)) {
			records.remove(uid);
		}
	}

	public void save(final Context context) {
		MsgRecordList list = new MsgRecordList();
		list.records = getMapList();
		// Serialized on the caller's thread, so later changes to the map are not part of this
		// write.
		final String json = new Gson().toJson(list);
		if (context != null && Configure.isLogin()) {
			final String filePath = context.getFilesDir().getAbsolutePath() + File.separator + Configure.getLoginUid() + LIST_FILE_SUFFIX;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Takes the same lock as read().
					synchronized (MsgListCache.this) {
						File file = new File(filePath);
						try {
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
							writer.write(json);
							writer.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

		}
	}

	/**
	 * Looks up the record by lastMsg.uid and changes only records that already exist; unknown
	 * contacts are not added.
	 */
	public void update(ChatListInfo info) {
		if (info != null && info.lastMsg != null) {
			if (records.containsKey(info.lastMsg.uid)) {
				MsgRecord record = records.get(info.lastMsg.uid);
				record.time = info.lastMsg.time;
				if (info.user != null) {
					record.name = info.user.name;
					record.icon = info.user.icon;
				}
			}
		}
	}

	/**
	 * Replaces the whole record for its uid, or adds it if the uid is new. Null or empty uids are
	 * not stored.
	 */
	public void update(MsgRecord msgRecord) {
		if (msgRecord != null) {
			if (msgRecord.uid != null && records.containsKey(msgRecord.uid)) {
				records.remove(msgRecord.uid);
			}
			if (msgRecord != null && !TextUtils.isEmpty(msgRecord.uid)) {
				records.put(msgRecord.uid, msgRecord);
			}
		}
	}
}
