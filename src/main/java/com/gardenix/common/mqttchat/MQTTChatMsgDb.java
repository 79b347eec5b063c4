/*
 * Stores chat messages in one SQLite table per storage directory and keeps an in-memory,
 * insertion-ordered copy of each directory's messages. Every public method takes a path naming a
 * directory. openCacheDatabase opens a database there through openDatabase with DBNAME and
 * MSGSTABLE, then reuses that handle. getUnReadMsgs fills a CachePair for the path on its first
 * read. Writes change the table and then patch the CachePair, but only if one already exists for
 * the path. Lookups such as exist and getMsgByMsgID scan that cached list, while the paged getMsgs
 * and getGroupMsgs overloads and the count queries go straight to the table.
 */
package com.gardenix.common.mqttchat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the single instance through getInstance. It holds the per-path database handles
 * and message caches, and the private constructor keeps other code from making a second one.
 */
public class MQTTChatMsgDb extends MessageDB {
    /**
     * File name and table name handed to openDatabase for each path; every query in this class
     * targets MSGSTABLE.
     */
    public static final String DBNAME = "msgs.db";
    public static final String MSGSTABLE = "msgs";

    /**
     * Set by getInstance on its first call and returned unchanged afterwards.
     */
    public static MQTTChatMsgDb sMQTTChatMsgDb;

    /**
     * Serialises filling a path's cache in getUnReadMsgs with the batch insert in
     * add(MQTTChatMsg[], String, boolean), so a fill never interleaves with a half-applied batch.
     */
    private Object mCacheLock = new Object();
    /**
     * Per-path message cache, keyed by the same path string used to open the database. A missing
     * entry and an empty CachePair both make the next read reload from the table.
     */
    private ConcurrentHashMap<String, CachePair> sCacheMsgs = new ConcurrentHashMap<String, MQTTChatMsgDb.CachePair>();
    /**
     * Open database handle per path, filled by openCacheDatabase. No method here removes or closes
     * a stored handle, so each path's handle stays open for the instance's lifetime.
     */
    private ConcurrentHashMap<String, SQLiteDatabase> mSQLiteMap = new ConcurrentHashMap<String, SQLiteDatabase>();

    private MQTTChatMsgDb() {
    }

    /**
     * Checks the field before and after taking the class lock. Only the first callers pay for
     * locking, and a caller that waited on the lock reuses the instance the first one created.
     */
    public static MQTTChatMsgDb getInstance() {
        if (sMQTTChatMsgDb == null) {
            synchronized(MQTTChatMsgDb.class) {
                if (sMQTTChatMsgDb == null) {
                    sMQTTChatMsgDb = new MQTTChatMsgDb();
                }
            }
        }
        return sMQTTChatMsgDb;
    }

    /**
     * Returns the cached list for key in insertion order, or null when no CachePair exists or it
     * holds no messages. getCacheMsg builds a fresh list on each call, but the message objects
     * inside are the cached ones, so mutating them changes the cache.
     */
    private List<MQTTChatMsg> getMapCacheMsgs(String key) {
        if (sCacheMsgs.containsKey(key)) {
            CachePair cp = sCacheMsgs.get(key);
            if (cp != null) {
                return cp.getCacheMsg();
            }
        }
        return null;
    }

    /**
     * Despite its name, offset is passed as the row limit of the cache fill. Once a list is cached
     * for key, it is returned whatever offset this call gives, so the first caller fixes the
     * window: getMsgs asks for 5000, getGroupMsgs for 50000 and clearUnRead for 100000 plus its
     * offset. Returns null when the directory cannot be created or the table yields no rows, and
     * then no cache entry is stored.
     */
    private List<MQTTChatMsg> getUnReadMsgs(String key, int offset) {
        if (key != null) {
            File dbdir = new File(key);
            if (dbdir.exists() || dbdir.mkdirs()) {
                if (getMapCacheMsgs(key) != null) {
                    return getMapCacheMsgs(key);
                } else {
                    synchronized (mCacheLock) {
                        // Filled meanwhile by another thread: refilling would drop what was added since.
                        if (getMapCacheMsgs(key) != null) {
                            return getMapCacheMsgs(key);
                        }
                        // Loads the last offset rows of the whole table. With 7000 rows and offset
                        // 5000, getMsgs computes 7000 - 5000 - 0 = 2000 and queries "2000,5000";
                        // with 30 rows the window shrinks to "0,30".
                        final List<MQTTChatMsg> msgs = getMsgs(key, null, 0, offset);
                        if (msgs != null) {
                            setMapCacheMsgs(key, msgs);
                            return msgs;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Synchronised so that two threads asking for a new path open only one handle. A stored handle
     * is returned as is. Otherwise openDatabase from the base class opens one with the current
     * context, and the handle is stored only when non-null. Any exception is printed and turns
     * into null, which every caller treats as failure.
     */
    private synchronized SQLiteDatabase openCacheDatabase(String path) {
        if (path == null) {
            return null;
        }

        File dbdir = new File(path);
        if (dbdir.exists() || dbdir.mkdirs()) {
            if (mSQLiteMap.containsKey(path) && mSQLiteMap.get(path) != null) {
                return mSQLiteMap.get(path);
            } else  {
                try {
                    SQLiteDatabase db = mSQLiteMap.get(path);
                    if (db != null && db.isOpen()) {
                        db.close();
                    }

                    if ((db = openDatabase(path, DBNAME, MSGSTABLE, Main.getInstance().getContext())) != null) {
                        mSQLiteMap.put(path, db);
                        return db;
                    }
                } catch (Exception e) {
                    System.out.println("" + e.getMessage());
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Drops every cached message of groupId for key, keeping the cache in step with the row
     * deletion in deleteByGroupId. Does nothing when key has no cache.
     */
    private void removeMsgCacheByGroupId(String key, String groupId) {
        if (sCacheMsgs.containsKey(key)) {
            CachePair cp = sCacheMsgs.get(key);
            if (cp != null) {
                cp.removeByGriupID(groupId);
            }
        }
    }

    /**
     * Despite its name, id is matched against each cached message's uid, mirroring the uid column
     * delete in deleteByUserId.
     */
    private void removeMsgCacheById(String key, String id) {
        if (sCacheMsgs.containsKey(key)) {
            CachePair cp = sCacheMsgs.get(key);
            if (cp != null) {
                cp.removeByUID(id);
            }
        }
    }

    /**
     * Replaces the cache for key with a fresh CachePair whose indexes restart at 1. Passing null
     * stores an empty pair, which getMapCacheMsgs reports as null, so the next read reloads from
     * the table.
     */
    private void setMapCacheMsgs(String key, final List<MQTTChatMsg> msgs) {
        if (sCacheMsgs.containsKey(key)) {
            sCacheMsgs.remove(key);
        }
        sCacheMsgs.put(key, new CachePair(msgs));
    }

    /**
     * 在 key=path的db文件中添加msg，已存在时更新该记录。
     */
    public boolean add(MQTTChatMsg msg, String path) {
        // A message needs a uid or a groupId to be stored. A null path or message also gives false
        // without touching the table.
        if (path == null || msg == null
                || (TextUtils.isEmpty(msg.uid) && TextUtils.isEmpty(msg.groupId))
                ) {
            return false;
        }

        boolean isok = false;
        File dbdir = new File(path);
        if (dbdir.exists() || dbdir.mkdirs()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                try {
                    ContentValues values = msgToValues(msg);
                    if (values != null) {
                        boolean bySeq = false;
                        // Chooses between update and insert. Group messages are matched on groupId
                        // plus msgSeq, or on id when msgSeq is -1 (through existGroupBySeq); other
                        // messages are matched on id. Both checks scan the cached list, loading it
                        // first if needed, so a message outside that window is treated as new and
                        // inserted.
                        if ("group".equals(msg.msgDst) ? existGroupBySeq(path, msg) : exist(path, msg.id)) {
                            // Mirrors existGroupBySeq: a message with seq -1 was matched by id, so
                            // it is also updated by msgid, otherwise the seq clause would miss the
                            // row.
                            if ("group".equals(msg.msgDst) && msg.msgSeq != -1) {
                                bySeq = true;
                                db.update(MSGSTABLE, values, "msgseq=? AND groupid=?",
                                        new String[]{String.valueOf(msg.msgSeq), msg.groupId});
                            } else {
                                db.update(MSGSTABLE, values, "msgid=?", new String[]{msg.id});
                            }
                        } else {
                            db.insert(MSGSTABLE, null, values);
                        }

                        // Only an existing cache is patched; with none, the next read loads the
                        // row from the table. A seq-matched update replaces the cached entry of
                        // that group and seq in place, while cp.add replaces an entry with the
                        // same id or appends a new one at the end.
                        if (sCacheMsgs.containsKey(path)) {
                            CachePair cp = sCacheMsgs.get(path);
                            if (bySeq) {
                                cp.updateBySeq(msg);
                            } else {
                                cp.add(msg);
                            }
                        }
                        isok = true;
                    }
                } catch (Exception e) {
                	isok = false;
				}
            }
        }
        return isok;
    }

    /**
     * Same as the three-argument form with isFirstPage false, which patches the cache rather than
     * resetting it.
     */
    public boolean add(MQTTChatMsg[] msgs, String path) {
        return add(msgs, path, false);
    }

    /**
     * Inserts every message in one transaction without checking for existing rows, unlike the
     * single-message add. Holding mCacheLock keeps a concurrent cache fill from seeing only part
     * of the batch. When isFirstPage is true, the cache is reset to an empty pair after commit, so
     * the next read reloads the new page from the table. A null or empty array, or a path with no
     * database, returns false.
     */
    public boolean add(MQTTChatMsg[] msgs, String path, final boolean isFirstPage) {
        boolean isok = false;
        if (msgs != null && msgs.length != 0) {
            int size = msgs.length;
            ContentValues values;
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                synchronized(mCacheLock) {
                    db.beginTransaction();
                    try {
                        for (int i = 0; i < size; i++) {
                            values =  msgToValues(msgs[i]);
                            // Messages for which msgToValues gives null are skipped, and the batch
                            // still counts as a success.
                            if (values != null) {
                                db.insert(MSGSTABLE, null, values);
                            }
                        }

                        // The cache is patched inside the transaction, before commit. cp.add
                        // updates entries whose id is already cached and appends the rest.
                        if (sCacheMsgs.containsKey(path)) {
                            CachePair cp = sCacheMsgs.get(path);
                            cp.add(msgs);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        // endTransaction in finally rolls the batch back when anything before
                        // setTransactionSuccessful throws; the exception still propagates to the
                        // caller.
                        db.endTransaction();
                    }

                    if (isFirstPage) {
                        setMapCacheMsgs(path, null);
                    }

                    isok = true;
                }
            }
        }
        return isok;
    }

    /**
     * 清除 key=path对应的db文件中的所有信息
     */
    public boolean clear(String path) {
        // Unlike the writers, this never creates the directory, so a missing one gives false.
        // Removing the cache entry makes the next read query the now empty table, which returns
        // null.
        boolean isok = false;
        if (path != null) {
            File dbdir = new File(path);
            // Table rows and the cached messages for path are both removed.
            if (dbdir.exists() && dbdir.isDirectory()) {
                SQLiteDatabase db = openCacheDatabase(path);
                if (db != null) {
                    try {
                        db.delete(MSGSTABLE, null, null);
                        sCacheMsgs.remove(path);
                        isok = true;
                    } catch (Exception e) {
					}
                }
            }
        }
        return isok;
    }

    public void clearUnRead(String uid, int offset) {
        // uid is used as the database path key here. Every message in that path's cached list is
        // marked read, not only one user's messages, and is then written back by msgid through
        // update. The limit 100000 + offset matters only when no cache exists yet. Because the
        // list holds the cached objects, the cache shows the new status even before update runs.
        final List<MQTTChatMsg> allMsgs = getUnReadMsgs(uid, 100000 + offset);
        if (allMsgs == null) {
            return;
        }
        for (MQTTChatMsg msg : allMsgs) {
            msg.status = MQTTChatMsg.STATUS_READED;
        }
        update(allMsgs, uid);
    }

    /**
     * 删除key=path的db中id=msg.id的信息
     */
    public boolean delete(MQTTChatMsg msg, String path) {
        // Deletes by msgid and removes the entry keyed by msg.id from the cache. A null message or
        // id, or a missing directory, gives false. An id with no row still returns true, since the
        // row count from delete is ignored.
        boolean isok = false;
        if (path == null) {
            return false;
        }
        File dbdir = new File(path);
        if (msg != null && msg.id != null && dbdir.exists() && dbdir.isDirectory()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                try {
                    db.delete(MSGSTABLE, "msgid=?", new String[]{msg.id});

                    if (sCacheMsgs.containsKey(path)) {
                        CachePair cp = sCacheMsgs.get(path);
                        cp.remove(msg);
                    }
                    isok = true;
                } catch (Exception e) {
				}
            }
        }
        return isok;
    }

    /**
     * 删除key=path的db中id=msgId的信息
     */
    public boolean delete(String msgId, String path) {
        // Same as the message form, but keyed by msgId directly.
        boolean isok = false;
        if (path == null || msgId == null) {
            return false;
        }
        File dbdir = new File(path);
        if (msgId != null && dbdir.exists() && dbdir.isDirectory()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                try {
                    db.delete(MSGSTABLE, "msgid=?", new String[]{msgId});
                    if (sCacheMsgs.containsKey(path)) {
                        CachePair cp = sCacheMsgs.get(path);
                        cp.remove(msgId);
                    }
                    isok = true;
                } catch (Exception e) {
                    ;
                }
            }
        }
        return isok;
    }

    /**
     * 删除
     */
    public boolean deleteByGroupId(String groupId, String path) {
        // The result starts true and is cleared on each failure path: a missing directory, no
        // database handle, or an exception from the delete or the cache removal. Removes every row
        // and cached message with that groupid.
        boolean isok = true;
        if (path == null || groupId == null) {
            return false;
        }
        File dbdir = new File(path);
        if (groupId != null && dbdir.exists() && dbdir.isDirectory()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                try {
                    db.delete(MSGSTABLE, "groupid=?", new String[]{groupId});
                    removeMsgCacheByGroupId(path, groupId);
                } catch (Exception e) {
                    isok = false;
                }
            } else {
                isok = false;
            }
        } else {
            isok = false;
        }
        return isok;
    }

    /**
     * 删除聊天记录
     */
    public boolean deleteByUserId(String userId, String path) {
        // Removes every row whose uid column equals userId, plus the cached messages with the same
        // uid. The result flags work as in deleteByGroupId.
        boolean isok = true;
        if (path == null || userId == null) {
            return false;
        }
        File dbdir = new File(path);
        if (userId != null && dbdir.exists() && dbdir.isDirectory()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                try {
                    db.delete(MSGSTABLE, "uid=?", new String[]{userId});
                    removeMsgCacheById(path, userId);
                } catch (Exception e) {
                    isok = false;
                }
            } else {
                isok = false;
            }
        } else {
            isok = false;
        }
        return isok;
    }

    /**
     * 判断key=path的db中是否有id=msgid的信息
     */
    public boolean exist(String path, String msgid) {
        // Scans the cached list for a message whose id equals msgid, loading the list through
        // getMsgs with its 5000-row window if absent. A null msgid skips loading and returns
        // false. Rows outside the cached window are not seen.
        boolean exist = false;
        List<MQTTChatMsg> msgs = null;
        if (!exist && msgid != null && (msgs = getMapCacheMsgs(path)) == null) {
            msgs = getMsgs(path);
        }

        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                if (msgs.get(i).id != null && msgs.get(i).id.equals(msgid)) {
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * 判断消息是否存在
     */
    public boolean existGroupBySeq(String path, MQTTChatMsg msg) {

        // Without a groupId the message cannot be matched by sequence, so it is reported absent.
        if (msg == null || msg.groupId == null) {
            return false;
        }

        // A msgSeq of -1 falls back to the id lookup. add and updateGroupMsgBySeq follow the same
        // rule when they choose their WHERE clause.
        if (msg.msgSeq == -1) {
            return exist(path, msg.id);
        }

        boolean exist = false;
        List<MQTTChatMsg> msgs = getMapCacheMsgs(path);
        if (!exist && (msgs == null)) {
            msgs = getMsgs(path);
        }

        if (msgs != null ) {
            for (int i = 0; i < msgs.size(); i++) {
                // Group and seq must both match: groupId g1 with seq 7 matches neither g1 with seq
                // 8 nor g2 with seq 7.
                if (msgs.get(i).groupId != null && msgs.get(i).groupId.equals(msg.groupId) && msgs.get(i).msgSeq == msg.msgSeq ) {
                    exist = true;
                    break;
                }
            }
        }

        return exist;
    }

    /**
     * With a uid, returns that uid's rows whose msgtype is card; with a null uid the where clause
     * stays null and every row is returned. Reads the table directly, bypassing the cache. Returns
     * null when nothing matches, the database is unavailable or the query fails.
     */
    public MQTTChatMsg[] getCards(String path, String uid) {
        if (path == null) {
            return null;
        }

        File dbdir = new File(path);
        if ((dbdir.exists() || dbdir.mkdirs())) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                try {
                    String where = null;
                    String[] whereArgs = null;
                    if (uid != null) {
                        where = "uid=? AND msgtype=?";
                        whereArgs = new String[]{uid, "card"};
                    }
                    final Cursor cur = db.query(MSGSTABLE, null, where, whereArgs, null, null, null, null);
                    if (cur != null) {
                        ArrayList<MQTTChatMsg> msgs = cursorToMsgs(cur);
                        cur.close();

                        if (msgs.size() > 0) {
                            return msgs.toArray(new MQTTChatMsg[msgs.size()]);
                        }
                    }
                } catch (Exception e) {
					// TODO: handle exception
				}
            }
        }
        return null;
    }

    /**
     * Builds one entry per distinct uid in the table, skipping empty ids and the logged-in user's
     * id. Unread counts and the last message come from the cached list filtered by uid, so the
     * cache's window and order decide them, and the last message is the most recently cached one.
     * Returns null on a missing database or any exception.
     */
    public List<ChatListInfo> getChatList(final String path) {
        SQLiteDatabase chatListdb = openCacheDatabase(path);
        try {
            if (chatListdb != null) {
                List<ChatListInfo> listresult = new ArrayList<ChatListInfo>();
                String sql = "select distinct uid from msgs";
                Cursor curChatList = chatListdb.rawQuery(sql, null);
                if (curChatList != null) {
                    curChatList.moveToFirst();
                    while(!curChatList.isAfterLast()) {
                        ChatListInfo baninfo = new ChatListInfo();
                        baninfo.user = new UserInfo();
                        baninfo.user.id = curChatList.getString(0);
                        User.getUserInfo(baninfo.user, false);
                        // The id checks run after User.getUserInfo, on whatever id the user object
                        // then holds.
                        if (baninfo.user != null && !TextUtils.isEmpty(baninfo.user.id)
                        		&& !baninfo.user.id.equals(Configure.getLoginUid())) {
                            listresult.add(baninfo);
                        }
                        curChatList.moveToNext();
                    }
                    curChatList.close();
                }

                for(int y = 0; y < listresult.size(); y++) {
                    ChatListInfo baninfo = listresult.get(y);
                    final List<MQTTChatMsg> msgs = getMsgs(path, baninfo.user.id);
                    if (msgs != null) {
                        for(int i = 0; i < msgs.size(); i++) {
                            MQTTChatMsg msg = msgs.get(i);
                            // A uid with no cached messages keeps a count of 0 and a null lastMsg,
                            // and sorts last.
                            if (msg.status == MQTTChatMsg.STATUS_UNREADED) {
                                baninfo.unreadMsgCount++;
                            }
                            if (i == (msgs.size() - 1)) {
                                baninfo.lastMsg = msg;
                            }
                        }
                    } else {
                    	listresult.remove(y);
                    	y--;
                    }
                }

                // Orders by lastMsg.time descending: times 200 and 100 compare as -1, which puts
                // 200 first. Entries with a null lastMsg go after all others and tie among
                // themselves.
                Collections.sort(listresult, new Comparator<ChatListInfo>() {
                    @Override
                    public int compare(ChatListInfo arg0, ChatListInfo arg1) {
                        int result = -1;
                        if(arg0.lastMsg != null && arg1.lastMsg != null) {
                            if (arg0.lastMsg.time == arg1.lastMsg.time) {
                                result = 0;
                            } else if (arg0.lastMsg.time < arg1.lastMsg.time) {
                                result = 1;
                            }
                        } else if(arg0.lastMsg == null && arg1.lastMsg == null) {
                            result = 0;
                        } else if(arg0.lastMsg == null) {
                            result = 1;
                        } else if(arg1.lastMsg == null) {
                            result = -1;
                        }
                        return result;
                    }
                });
                return listresult;
            }
        } catch (Exception e) {
			// TODO: handle exception
		}

        return null;
    }

    /**
     * One row of a chat list: the user with that uid (an empty UserInfo for group entries), the
     * newest cached message, and the count of messages with STATUS_UNREADED. Its own compare also
     * sorts newest first but treats any null as a tie; the list methods sort with their own
     * comparators instead.
     */
    public static class ChatListInfo implements Comparator<ChatListInfo> {
        public UserInfo user;
        public MQTTChatMsg lastMsg;
        public int unreadMsgCount = 0;
        public ChatListInfo() {
        }

        @Override
        public int compare(ChatListInfo arg0, ChatListInfo arg1) {
            int result = 0;
            if (arg0 == null || arg1 == null || arg0.lastMsg == null || arg1.lastMsg == null) {
                return result;
            }
            if (arg0.lastMsg.time != arg1.lastMsg.time) {
                result = (arg0.lastMsg.time > arg1.lastMsg.time) ? -1 : 1;
            }
            return result;
        }
    }

    /**
     * Same shape as getChatList, but one entry per distinct non-empty groupid, read from the
     * cached list through the 50000-row getGroupMsgs. Groups with no cached message are left out,
     * so every entry has a lastMsg and the sort only uses its time branch, newest first. Returns
     * null on a missing database or any exception.
     */
    public List<ChatListInfo> getGroupChatList(final String path){
        final SQLiteDatabase chatListdb = openCacheDatabase(path);
        try {
            if(chatListdb != null) {
                List<String> ids = new ArrayList<String>();
                final List<ChatListInfo> listresult = new ArrayList<ChatListInfo>();
                final String sql = "select distinct groupid from msgs";
                final Cursor curChatList = chatListdb.rawQuery(sql, null);
                if (curChatList != null) {
                    curChatList.moveToFirst();
                    while (!curChatList.isAfterLast()) {
                        String id = curChatList.getString(0);
                        if (!TextUtils.isEmpty(id)) {
                            ids.add(id);
                        }
                        curChatList.moveToNext();
                    }
                    curChatList.close();
                }

                for (int y = 0; y < ids.size(); y++) {
                    final List<MQTTChatMsg> msgs = getGroupMsgs(path, ids.get(y));
                    if (msgs != null) {
                        ChatListInfo baninfo = new ChatListInfo();
                        baninfo.user = new UserInfo();
                        for(int i = 0; i < msgs.size(); i++) {
                            MQTTChatMsg msg = msgs.get(i);
                            if (msg.status == MQTTChatMsg.STATUS_UNREADED) {
                                baninfo.unreadMsgCount++;
                            }

                            if (i == (msgs.size() - 1)) {
                                baninfo.lastMsg = msg;
                            }
                        }

                        if (null != baninfo.lastMsg) {
                            listresult.add(baninfo);
                        }
                    } else {
                        listresult.remove(y);
                        y--;
                    }
                }

                Collections.sort(listresult, new Comparator<ChatListInfo>() {
                    @Override
                    public int compare(ChatListInfo arg0, ChatListInfo arg1) {
                        int result = -1;
                        if(arg0.lastMsg != null && arg1.lastMsg != null) {
                            if (arg0.lastMsg.time == arg1.lastMsg.time) {
                                result = 0;
                            } else if (arg0.lastMsg.time < arg1.lastMsg.time) {
                                result = 1;
                            }
                        } else if(arg0.lastMsg == null) {
                            result = 1;
                        } else if(arg1.lastMsg == null) {
                            result = -1;
                        }
                        return result;
                    }
                });
                return listresult;
            }
        } catch(Exception e) {
			// TODO: handle exception
		}

        return null;
    }

    /**
     * Matches msgid against serMsgId, not the local id. It scans the whole cached list, not only
     * group messages, and returns the first match in cache order, or null. msgid must be non-null
     * because equals is called on it.
     */
    public MQTTChatMsg getGroupMsgByMsgID(String msgid, final String path){
        final List<MQTTChatMsg> msgs = getGroupMsgs(path);
        if(msgs != null && msgs.size() > 0) {
            for(MQTTChatMsg msg : msgs) {
                if (msg != null && msgid.equals(msg.serMsgId)) {
                    return msg;
                }
            }
        }
        return null;
    }

    public List<MQTTChatMsg> getGroupMsgs(String key) {
        // Returns the whole cached list for key, not only group messages. 50000 is the row limit,
        // used only when this call is the one that fills the cache.
        return getUnReadMsgs(key, 50000);
    }

    public List<MQTTChatMsg> getGroupMsgs(String key, final String groupId){
        // Filters the cached list by groupId, keeping cache order. Never returns null: the result
        // is an empty list when nothing matches.
        final List<MQTTChatMsg> msgs = getGroupMsgs(key);
        final List<MQTTChatMsg> ms = new ArrayList<MQTTChatMsg>();
        if(msgs != null && msgs.size() > 0) {
            for(MQTTChatMsg msg : msgs) {
                if (msg.groupId != null && msg.groupId.equals(groupId)) {
                    ms.add(msg);
                }
            }
        }
        return ms;
    }

    /**
     * 获取key=path的db文件中，groupid为groupId的分offset从limit条的信息
     */
    public List<MQTTChatMsg> getGroupMsgs(String path, String groupId, int offset, int limit) {
        // Reads a page straight from the table, counting back from the last row; the five-argument
        // getMsgs has the arithmetic.
        return getMsgs(path, "groupid", groupId, offset, limit);
    }

    /**
     * Same serMsgId scan as getGroupMsgByMsgID, but through getMsgs. Both get the whole cached
     * list, so they differ only in the window they request when the cache is still empty.
     */
    public MQTTChatMsg getMsgByMsgID(String msgid, final String path){
        final List<MQTTChatMsg> msgs = getMsgs(path);
        if(msgs != null && msgs.size() > 0) {
            for(MQTTChatMsg msg : msgs) {
                if (msg != null && msgid.equals(msg.serMsgId)) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * 获取key=path的db文件中所有的信息量
     */
    public int getMsgCount(String path) {
        // A null uid makes the count cover every row.
        return getMsgCount(path, null);
    }

    /**
     * 获取key=path的db中与uid对应消息的数量
     */
    public int getMsgCount(String path, String uid) {
        // Queries the table directly with the uid bound as a parameter, ignoring the cache. A null
        // or unopenable path, or any query failure, gives 0.
        final SQLiteDatabase db = openCacheDatabase(path);
        final Cursor cur;
        int c = 0;
        try {
            if (null == db) {
            } else {

                if (uid != null) {
                    cur = db.rawQuery("select count(*) from "+MSGSTABLE+" where uid=?", new String[]{uid});
                } else {
                    cur = db.rawQuery("select count(*) from "+ MSGSTABLE, null);
                }
                if (cur != null) {
                    cur.moveToFirst();
                    c = cur.getInt(0);
                    cur.close();
                }
            }
        } catch (Exception e) {
			// TODO: handle exception
		}

        return c;
    }

    public List<MQTTChatMsg> getMsgs(String path) {
        // Returns the whole cached list for path, filled with up to the last 5000 rows when no
        // cache exists yet; null when the table is empty.
        return getUnReadMsgs(path, 5000);
    }

    public List<MQTTChatMsg> getMsgs(String path, String uid) {
        // Filters that list by uid, keeping cache order. Never returns null.
        List<MQTTChatMsg> msgs = getMsgs(path);
        List<MQTTChatMsg> ms = new ArrayList<MQTTChatMsg>();
        if(msgs != null && msgs.size() > 0) {
            for(MQTTChatMsg msg : msgs) {
                if (msg.uid != null && msg.uid.equals(uid)) {
                    ms.add(msg);
                }
            }
        }
        return ms;
    }

    public List<MQTTChatMsg> getMsgs(String path, String uid, int offset, int limit) {
        // Returns one page of a single uid's rows, read straight from the table.
        return getMsgs(path, "uid", uid, offset, limit);
    }

    /**
     * 获取key=path的db文件中，columnName为value的分offset从limit条的信息
     */
    public List<MQTTChatMsg> getMsgs(String path, String columnName, String value, int offset, int limit){
        // columnName is concatenated into the SQL while value is bound, so columnName must name a
        // real column; a null value disables the filter. Returns null for a null path, a missing
        // database, no matching rows, an empty page or any exception.
        if( path == null) {
            return null;
        }

        File dbdir = new File(path);
        if (dbdir.exists() || dbdir.mkdirs()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null ) {
                try {
                    int c = 0;

                    String where = null;
                    String[] args = null;
                    if (value != null) {
                        where = columnName + "=?";
                        args = new String[]{value};
                    }
                    Cursor cur;
                    if (where != null) {
                        cur = db.rawQuery("select count(*) from "+ MSGSTABLE +" where " + where, args);
                    } else {
                        cur = db.rawQuery("select count(*) from "+ MSGSTABLE, null);
                    }
                    if (cur != null) {
                        cur.moveToFirst();
                        c = cur.getInt(0);
                        cur.close();
                    }

                    if (c == 0) { // if no msgs, return null
                        return null;
                    }

                    // This LIMIT applies when offset is -1 or limit is not positive. A limit of 0
                    // skips the query below, so in practice it serves offset -1 and negative
                    // limits, returning the first 1000 matching rows.
                    String getoffline = "1000";
                    if (offset != -1 && limit > 0 && c > 0) {
                        // offset counts back from the end: skip c - limit - offset rows, then take
                        // limit rows. With 100 rows, limit 20 and offset 0 this gives "80,20", the
                        // last 20 rows; offset 20 gives "60,20".
                        int off = c - limit - offset;
                        // When the page reaches past the start, limit shrinks by the overshoot.
                        // With 30 rows, limit 20 and offset 20, off is -10, giving "0,10"; offset
                        // 40 gives limit -10, which is clamped to 0, and the method returns null.
                        if (off < 0) {
                            limit += off;
                            if (limit < 0) {
                                limit = 0;
                            }
                            off = 0;
                        }
                        getoffline = off + "," + limit;
                    }

                    if (limit != 0) {
                        // No ORDER BY is given, so the page is cut from the order in which the
                        // table query returns its rows.
                        final Cursor curChatList = db.query(MSGSTABLE, null, where, args, null, null, null, getoffline);
                        if (curChatList != null) {
                            final ArrayList<MQTTChatMsg> listresult = cursorToMsgs(curChatList);
                            curChatList.close();

                            if (listresult.size() > 0) {
                                return listresult;
                            }
                        }
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

	/**
	 * A message is valid only if it has a uid or is a group message with a groupId, has a positive
	 * time, has a type MQTTChat supports and, for card messages, has a supported card style. For
	 * example, a message with msgDst group and a groupId but no uid passes the first test, while
	 * one with neither a uid nor msgDst group fails it.
	 */
	@Override
	public boolean isAalidMsg(MQTTChatMsg msg) {
		if(((!"group".equals(msg.msgDst) || TextUtils.isEmpty(msg.groupId)) 
    			&& TextUtils.isEmpty(msg.uid)
    		)
    		|| msg.time <= 0
    		|| !MQTTChat.isSupportedMsgType(msg.msgType)
    		|| (msg != null
    		&& !TextUtils.isEmpty(msg.msgType)
    		&& msg.msgType.equals("card")
    		&& !MQTTChat.isSupportedCardStyle(msg.cardStyle))
    		) {
    		return false;
    	}
    	return true;
	}

    /**
     * 使用list的信息，更新msgs，
     */
    public boolean update(List<MQTTChatMsg> msgs, String path) {
        // Updates rows by msgid only. Messages with no matching row are not inserted, and the
        // cache changes only for ids it already holds. The whole list is written in one
        // transaction, and the cache is patched after commit.
        if (path == null || msgs == null || msgs.size() == 0) {
            return false;
        }

        boolean isok = false;

        File dbdir = new File(path);
        if (dbdir.exists() || dbdir.mkdirs()) {
            SQLiteDatabase db = openCacheDatabase(path);

            if (db != null) {
                db.beginTransaction();
                for (int i = 0, count = msgs.size(); i < count; i++) {
                    MQTTChatMsg msg = msgs.get(i);
                    ContentValues values = msgToValues(msg);
                    if (values != null) {
                        db.update(MSGSTABLE, values, "msgid=?", new String[]{msg.id});
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                if (sCacheMsgs.containsKey(path)) {
                    CachePair cp = sCacheMsgs.get(path);
                    cp.update(msgs);
                }
                isok =  true;
            }
        }
        return isok;
    }

    public boolean update(MQTTChatMsg[] msgs, String path) {
        if (msgs != null) {
            // Copies the array into an ArrayList so that the list form can be used.
            return update(new ArrayList<MQTTChatMsg>(Arrays.asList(msgs)), path);
        } else {
            return false;
        }
    }

    /**
     * 使用list的信息，更新msgs,使用msg是否存在到依据。
     */
    public boolean updateGroupMsgBySeq(List<MQTTChatMsg> msgs, String path) {
        // Upserts each message in one transaction. Messages found by existGroupBySeq against the
        // cached list are updated by groupid and msgSeq, or by msgid when msgSeq is -1; the rest
        // are inserted. The cache is patched only after the loop, so every existence check inside
        // the loop sees the cache as it was before the call.
        if (path == null || msgs == null || msgs.size() == 0) {
            return false;
        }

        boolean isok = false;

        File dbdir = new File(path);
        if (dbdir.exists() || dbdir.mkdirs()) {
            SQLiteDatabase db = openCacheDatabase(path);
            if (db != null) {
                db.beginTransaction();
                for (int i = 0, count = msgs.size(); i < count; i++) {
                    MQTTChatMsg msg = msgs.get(i);
                    ContentValues values = msgToValues(msg);
                    if (existGroupBySeq(path, msg)) {
                        if (values != null) {
                            if (msg.msgSeq == -1) {
                                db.update(MSGSTABLE, values, "msgid=?", new String[]{msg.id});
                            } else {
                                // msgSeq is an int concatenated into the clause, while groupId is
                                // bound.
                                db.update(MSGSTABLE, values, "msgseq=" + msg.msgSeq + " AND groupid=?",
                                        new String[]{msg.groupId});
                            }
                        }
                    } else {
                        db.insert(MSGSTABLE, null, values);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                if (sCacheMsgs.containsKey(path)) {
                    CachePair cp = sCacheMsgs.get(path);
                    // Replaces entries that match on group and seq and appends the others, as in
                    // CachePair.updateBySeq.
                    cp.updateBySeq(msgs);
                }

                isok = true;
            }
        }
        return isok;
    }

    /**
     * Ordered cache of one path's messages. A map from message id to an entry carrying a sequence
     * number gives direct lookups and replacements by id, while getCacheMsg rebuilds insertion
     * order by sorting on that number. Because the map rejects null keys, every cached message
     * needs a non-null id.
     */
    private static class CachePair {
        /**
         * Holds a message and its position number. As a Comparator it orders entries by ascending
         * index, and any pair that is not two entries compares equal.
         */
        private static class CacheEntry implements Comparator<Object> {
            private int index;
            private MQTTChatMsg msg;

            public CacheEntry() {
            }

            public CacheEntry(MQTTChatMsg msg, int index) {
                this.index = index;
                this.msg = msg;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                if (lhs instanceof CacheEntry && rhs instanceof CacheEntry) {
                    CacheEntry l = (CacheEntry) lhs;
                    CacheEntry r = (CacheEntry) rhs;
                    return l.index - r.index;
                }
                return 0;
            }
        }

        public ConcurrentHashMap<String, CacheEntry> msgMap = new ConcurrentHashMap<String, CacheEntry>();
        /**
         * Holds the last position handed out; getIndex pre-increments it, so the first entry gets
         * 1.
         */
        public volatile int index = 0;

        /**
         * When msgs holds duplicate ids, only the later message is kept, with the later index.
         */
        public CachePair(List<MQTTChatMsg> msgs) {
            msgMap.clear();
            if (msgs != null) {
                for (MQTTChatMsg msg : msgs) {
                    msgMap.put(msg.id, new CacheEntry(msg, getIndex()));
                }
            }
        }

        /**
         * Synchronised so that concurrent adds receive distinct indexes.
         */
        private synchronized int getIndex() {
            return ++index;
        }

        /**
         * An id already cached keeps its position and only swaps the message; a new id goes to the
         * end.
         */
        public void add(MQTTChatMsg msg) {
            if (msgMap.containsKey(msg.id)) {
                update(msg);
            } else {
                msgMap.put(msg.id, new CacheEntry(msg, getIndex()));
            }
        }

        public void add(MQTTChatMsg[] msgs) {
            if (msgs != null && msgs.length != 0) {
                for (MQTTChatMsg msg : msgs) {
                    add(msg);
                }
            }
        }

        /**
         * Copies the entries, sorts them by index and returns the messages in insertion order as a
         * new list; null when nothing is cached.
         */
        public List<MQTTChatMsg> getCacheMsg() {
            if (!msgMap.isEmpty()) {
                List<CacheEntry> msgsh = new ArrayList<CacheEntry>();
                for (Map.Entry<String, CacheEntry> entry : msgMap .entrySet()) {
                    msgsh.add(entry.getValue());
                }
                if (msgsh.size() > 0) {
                    Collections.sort(msgsh, new CacheEntry());
                    List<MQTTChatMsg> msgs = new ArrayList<MQTTChatMsg>();
                    for (CacheEntry entry : msgsh) {
                        msgs.add(entry.msg);
                    }
                    return msgs;
                }
            }
            return null;
        }

        public void remove(MQTTChatMsg msg) {
            if(msgMap.containsKey(msg.id)) {
                msgMap.remove(msg.id);
            }
        }

        public void remove(String msgid) {
            if(msgMap.containsKey(msgid)) {
                msgMap.remove(msgid);
            }
        }

        /**
         * A ConcurrentHashMap view allows removal through its iterator while other threads modify
         * the map. An empty groupId removes nothing.
         */
        public void removeByGriupID(String groupId) {
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            Iterator<Map.Entry<String, CacheEntry>> iter = msgMap.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<String, CacheEntry> entry = iter.next();
                if(entry != null) {
                    CacheEntry c = entry.getValue();
                    if(c != null && c.msg != null) {
                        MQTTChatMsg msg = c.msg;
                        if(!TextUtils.isEmpty(msg.groupId) && msg.groupId.equals(groupId)) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        /**
         * Same walk as removeByGriupID, but matching the message uid.
         */
        public void removeByUID(String uid) {
            if (TextUtils.isEmpty(uid)) {
                return;
            }
            Iterator<Map.Entry<String, CacheEntry>> iter = msgMap.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<String, CacheEntry> entry = iter.next();
                if(entry != null) {
                    CacheEntry c = entry.getValue();
                    if(c != null && c.msg != null) {
                        MQTTChatMsg msg = c.msg;
                        if(!TextUtils.isEmpty(msg.uid) && msg.uid.equals(uid)) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        /**
         * Only replaces a message already cached under its id; an unknown id is ignored, just as
         * update on the table inserts no missing rows.
         */
        public void update(MQTTChatMsg msg) {
            if (msgMap.containsKey(msg.id)) {
                msgMap.get(msg.id).msg = msg;
            }
        }

        public void update(List<MQTTChatMsg> msgs) {
            if (msgs != null && msgs.size() != 0) {
                for (MQTTChatMsg msg : msgs) {
                    update(msg);
                }
            }
        }

        /**
         * Finds the first entry with the same groupId and msgSeq and swaps in msg, keeping that
         * entry's map key and position even if msg.id differs. With no match, msg is stored under
         * its id with a fresh index, which replaces any entry already keyed by that id and moves
         * it to the end.
         */
        public void updateBySeq(MQTTChatMsg msg) {
            boolean isUpdate = false;

            Iterator<Map.Entry<String, CacheEntry>> iter = msgMap.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<String, CacheEntry> entry = iter.next();
                if(entry != null) {
                    CacheEntry c = entry.getValue();
                    if(c != null) {
                        MQTTChatMsg msgtmp = c.msg;
                        if(!TextUtils.isEmpty(msgtmp.groupId) &&  msgtmp.groupId.equals(msg.groupId)
                                && msgtmp.msgSeq == msg.msgSeq) {
                            c.msg = msg;
                            isUpdate = true;
                            break;
                        }
                    }
                }
            }

            if(!isUpdate) {
                msgMap.put(msg.id, new CacheEntry(msg, getIndex()));
            }
        }

        /**
         * Applies the single form in list order, so a later message in msgs with the same group
         * and seq overwrites an earlier one.
         */
        public void updateBySeq(List<MQTTChatMsg> msgs) {
            if (msgs != null && msgs.size() != 0) {
                for (MQTTChatMsg msg : msgs) {
                    updateBySeq(msg);
                }
            }
        }
    }
}
