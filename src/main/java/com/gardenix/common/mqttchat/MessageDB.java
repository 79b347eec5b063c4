/*
 * Stores chat messages in an SQLite table and turns them back into MQTTChatMsg objects, with each
 * column named by one of the FIELD_ constants. openDatabase makes sure the directory exists and,
 * if the database file is missing, seeds it from the bundled "msgs.db" asset. It then passes the
 * full column list to DatabaseHelper.openOrCreateDatabase. msgToValues turns a message into a row
 * for writing, and cursorToMsgs rebuilds messages from query rows, keeping only those the subclass
 * accepts through isAalidMsg. Any column added to the schema must be handled in three places to
 * round-trip: the column list in openDatabase, the column dispatch in cursorToMsgs, and the puts
 * in msgToValues.
 */
package com.gardenix.common.mqttchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.gardenix.utils.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class MessageDB {
    /**
     * Column names shared by the schema builder, the row reader and the row writer, so renaming
     * one changes the SQL column name everywhere at once.
     */
    public static final String FIELD_MSGID = "msgid";
    public static final String FIELD_SER_MSGID = "server_msgid";
    public static final String FIELD_ASSID = "assistid";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_MSGSEQ = "msgseq";
    public static final String FIELD_MSGDST = "msgdst";
    public static final String FIELD_MSGSRC = "msgsrc";
    public static final String FIELD_MSGTYPE = "msgtype";
    public static final String FIELD_UID = "uid";
    public static final String FIELD_GROUPID = "groupid";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_THUMB = "thumb";
    public static final String FIELD_THUMBURL = "thumburl";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_IMAGEURL = "imageurl";
    public static final String FIELD_ORIGI_IMG = "original_image";
    public static final String FIELD_ORIGI_IMGURL = "original_imageurl";
    public static final String FIELD_SOUND = "sound";
    public static final String FIELD_SOUNDURL = "soundurl";
    public static final String FIELD_SOUNDLEN = "soundlen";
    public static final String FIELD_VIDEO = "video";
    public static final String FIELD_VIDEOURL = "videourl";
    public static final String FIELD_URL = "url";
    public static final String FIELD_WIFIURL = "wifiurl";
    public static final String FIELD_LON = "lon";
    public static final String FIELD_LAT = "lat";
    public static final String FIELD_CARDSTYLE = "cardstyle";
    public static final String FIELD_CARDTITLE = "cardtitle";
    public static final String FIELD_CARDTEXT1 = "cardtext1";
    public static final String FIELD_CARDTEXT2 = "cardtext2";
    public static final String FIELD_CARDTEXT3 = "cardtext3";
    public static final String FIELD_RESID = "resid";
    public static final String FIELD_RESMSGID = "resmsgid";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_TYPE_ID = "type_id";
    public static final String FIELD_TYPE_DES = "type_des";
    public static final String FIELD_SYSTEM_MSG_DETAIL = "system_msg_detail";
    public static final String FIELD_DES = "des";
    public static final String FIELD_TYPE_STATE = "type_state";
    public static final String FIELD_RESTYPE = "restype";
    public static final String FIELD_RESKEY = "reskey";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_SOUNDSTATUS = "soundstatus";
    public static final String FIELD_SNAPSHOTID = "snapshotid";

    /**
     * Returns null if path is null, if the directory cannot be created, or if opening throws.
     * Callers must check for null before querying.
     */
    protected static SQLiteDatabase openDatabase(String path, String dbName, String tabelName, Context context) {
        SQLiteDatabase database = null;
        if (path != null) {
            File dir = new File(path);
            // Because of the short-circuit, mkdirs runs only when the directory is missing. A
            // failed mkdirs skips everything below and leaves the result null.
            if (dir.exists() || dir.mkdirs()) {
                try {
                    File file = new File(path + "/" + dbName);
                    // Seeding happens only on the first open, when the file is absent. With a null
                    // context nothing is copied and the helper opens the path directly.
                    if (file.exists() == false && context != null) {
                        try {
                            // Errors while copying the asset are swallowed by the empty catch, so
                            // opening still goes ahead with whatever file is at the path.
                            InputStream is = context.getAssets().open("msgs.db");
                            int byteread = 0;
                            FileOutputStream os = new FileOutputStream(file);
                            // Copies in 10 KB chunks. The loop stops when read returns -1 at end
                            // of stream, or 0.
                            byte[] buffer = new byte[1024 * 10];
                            while ((byteread = is.read(buffer)) > 0) {
                                os.write(buffer, 0, byteread);
                            }
                            is.close();
                            os.close();
                        } catch (Exception e) {
                        }
                    }

                    // Pairs of column name and SQL type, in the same order as the FIELD_
                    // constants. type, msgseq, soundlen, date, status and soundstatus are declared
                    // integer, and all others varchar.
                    ArrayList<Pair<String, String>> columns = new ArrayList<Pair<String, String>>();

                    columns.add(new Pair<String, String>(FIELD_MSGID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_SER_MSGID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_ASSID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_TYPE, "integer"));
                    columns.add(new Pair<String, String>(FIELD_MSGSEQ, "integer"));
                    columns.add(new Pair<String, String>(FIELD_MSGDST, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_MSGSRC, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_MSGTYPE, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_UID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_GROUPID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_CONTENT, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_THUMB, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_THUMBURL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_IMAGE, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_IMAGEURL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_ORIGI_IMG, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_ORIGI_IMGURL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_SOUND, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_SOUNDURL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_SOUNDLEN, "integer"));
                    columns.add(new Pair<String, String>(FIELD_VIDEO, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_VIDEOURL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_URL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_WIFIURL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_LON, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_LAT, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_CARDSTYLE, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_CARDTITLE, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_CARDTEXT1, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_CARDTEXT2, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_CARDTEXT3, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_RESID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_RESMSGID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_PRICE, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_TYPE_ID, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_TYPE_DES, "varchar"));

                    columns.add(new Pair<String, String>(FIELD_SYSTEM_MSG_DETAIL, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_DES, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_TYPE_STATE, "varchar"));

                    columns.add(new Pair<String, String>(FIELD_RESTYPE, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_RESKEY, "varchar"));
                    columns.add(new Pair<String, String>(FIELD_DATE, "integer"));
                    columns.add(new Pair<String, String>(FIELD_STATUS, "integer"));
                    columns.add(new Pair<String, String>(FIELD_SOUNDSTATUS, "integer"));
                    columns.add(new Pair<String, String>(FIELD_SNAPSHOTID, "varchar"));
                    // Uses the same path + "/" + dbName that was checked and seeded above, so the
                    // copied asset is the file that gets opened.
                    database = DatabaseHelper.openOrCreateDatabase(path + "/" + dbName, tabelName, columns);
                } catch (Exception e) {
                    // Any failure is only printed to standard output, and database stays null.
                    System.out.println("" + e.getMessage());
                }
            }
        }
        return database;
    }

    /**
     * Rewinds the cursor to its first row and builds one message per row. Each column is matched
     * by name against the FIELD_ constants, so the cursor may hold any subset of columns in any
     * order. Unknown columns are ignored, and fields with no column keep the MQTTChatMsg defaults.
     * The cursor is not closed here, so the caller still owns it.
     */
    protected ArrayList<MQTTChatMsg> cursorToMsgs(Cursor cursor) {
        ArrayList<MQTTChatMsg> msgs = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        // The column count is read once, because every row of a cursor has the same columns.
        int cnt = cursor.getColumnCount();
        while (cursor.isAfterLast() == false) {
            MQTTChatMsg msg = new MQTTChatMsg();
            // Set before the columns are read, so a query that leaves out soundstatus still yields
            // STATUS_READED.
            msg.soundStatus = MQTTChatMsg.STATUS_READED;
            for (int i = 0; i < cnt; i++) {
                String column = cursor.getColumnName(i);
                if (column.equals(FIELD_MSGID)) {
                    msg.id = cursor.getString(i);
                } else if (column.equals(FIELD_SER_MSGID)) {
                    msg.serMsgId = cursor.getString(i);
                } else if (column.equals(FIELD_ASSID)) {
                    msg.assistId = cursor.getString(i);
                } else if (column.equals(FIELD_TYPE)) {
                    msg.type = cursor.getInt(i);
                } else if (column.equals(FIELD_MSGSEQ)) {
                    // Any negative sequence is collapsed to -1; for example, a stored -5 reads
                    // back as -1 and 7 stays 7.
                    int msgSeq = cursor.getInt(i);
                    if (msgSeq < 0)
                        msgSeq = -1;
                    msg.msgSeq = msgSeq;
                } else if (column.equals(FIELD_MSGDST)) {
                    msg.msgDst = cursor.getString(i);
                } else if (column.equals(FIELD_MSGSRC)) {
                    msg.msgSrc = cursor.getString(i);
                } else if (column.equals(FIELD_MSGTYPE)) {
                    msg.msgType = cursor.getString(i);
                } else if (column.equals(FIELD_UID)) {
                    msg.uid = cursor.getString(i);
                } else if (column.equals(FIELD_GROUPID)) {
                    msg.groupId = cursor.getString(i);
                } else if (column.equals(FIELD_CONTENT)) {
                    msg.content = cursor.getString(i);
                } else if (column.equals(FIELD_THUMB)) {
                    msg.thumb = cursor.getString(i);
                } else if (column.equals(FIELD_THUMBURL)) {
                    msg.thumbUrl = cursor.getString(i);
                } else if (column.equals(FIELD_IMAGE)) {
                    msg.image = cursor.getString(i);
                } else if (column.equals(FIELD_IMAGEURL)) {
                    msg.imageUrl = cursor.getString(i);
                } else if (column.equals(FIELD_ORIGI_IMG)) {
                    msg.orgImage = cursor.getString(i);
                } else if (column.equals(FIELD_ORIGI_IMGURL)) {
                    msg.orgImageUrl = cursor.getString(i);
                } else if (column.equals(FIELD_SOUND)) {
                    msg.sound = cursor.getString(i);
                } else if (column.equals(FIELD_SOUNDURL)) {
                    msg.soundUrl = cursor.getString(i);
                } else if (column.equals(FIELD_SOUNDLEN)) {
                    msg.soundLength = cursor.getInt(i);
                } else if (column.equals(FIELD_VIDEO)) {
                    msg.video = cursor.getString(i);
                } else if (column.equals(FIELD_VIDEOURL)) {
                    msg.videoUrl = cursor.getString(i);
                } else if (column.equals(FIELD_URL)) {
                    msg.url = cursor.getString(i);
                } else if (column.equals(FIELD_WIFIURL)) {
                    msg.wifiUrl = cursor.getString(i);
                } else if (column.equals(FIELD_LON)) {
                    msg.lon = cursor.getString(i);
                } else if (column.equals(FIELD_LAT)) {
                    msg.lat = cursor.getString(i);
                } else if (column.equals(FIELD_CARDSTYLE)) {
                    msg.cardStyle = cursor.getInt(i);
                } else if (column.equals(FIELD_CARDTITLE)) {
                    msg.cardTitle = cursor.getString(i);
                } else if (column.equals(FIELD_CARDTEXT1)) {
                    msg.cardText1 = cursor.getString(i);
                } else if (column.equals(FIELD_CARDTEXT2)) {
                    msg.cardText2 = cursor.getString(i);
                } else if (column.equals(FIELD_CARDTEXT3)) {
                    msg.cardText3 = cursor.getString(i);
                } else if (column.equals(FIELD_RESID)) {
                    msg.resId = cursor.getString(i);
                } else if (column.equals(FIELD_RESMSGID)) {
                    msg.resMsgId = cursor.getString(i);
                } else if (column.equals(FIELD_PRICE)) {
                    msg.price = cursor.getString(i);
                } else if (column.equals(FIELD_TYPE_ID)) {
                    msg.typeId = cursor.getString(i);
                }else if (column.equals(FIELD_TYPE_DES)) {
                    msg.typeDes = cursor.getString(i);
                } else if (column.equals(FIELD_SYSTEM_MSG_DETAIL)) {
                    msg.systemMsgDetail = cursor.getString(i);
                } else if (column.equals(FIELD_DES)) {
                    msg.des = cursor.getString(i);
                } else if (column.equals(FIELD_TYPE_STATE)) {
                    msg.typeState = cursor.getString(i);
                } else if (column.equals(FIELD_RESTYPE)) {
                    msg.resType = cursor.getString(i);
                } else if (column.equals(FIELD_RESKEY)) {
                    msg.resKey = cursor.getString(i);
                } else if (column.equals(FIELD_DATE)) {
                    // Read with getLong rather than getInt, so date values beyond the int range
                    // come back intact; msgToValues writes the same long.
                    msg.time = cursor.getLong(i);
                } else if (column.equals(FIELD_STATUS)) {
                    msg.status = cursor.getInt(i);
                } else if (column.equals(FIELD_SOUNDSTATUS)) {
                    msg.soundStatus = cursor.getInt(i);
                    // A stored 0 is treated the same as STATUS_READED, so writing 0 and writing
                    // STATUS_READED read back alike.
                    if (msg.soundStatus == 0)
                        msg.soundStatus = MQTTChatMsg.STATUS_READED;
                } else if (column.equals(FIELD_SNAPSHOTID)) {
                    msg.snapshotId = cursor.getString(i);
                }
            }
            // Rows the subclass rejects are dropped, but the cursor still advances below, so one
            // bad row does not stop the loop.
            if (isAalidMsg(msg)){
                if(msg != null){
                    msgs.add(msg);
                }
            }
            // Advancing at the end of each pass is what makes isAfterLast eventually true;
            // removing it would loop forever on the first row.
            cursor.moveToNext();
        }
        return msgs;
    }

    /**
     * Hook that subclasses implement to filter rows. It is called once per row with the message
     * already fully filled from that row.
     */
    public abstract boolean isAalidMsg(MQTTChatMsg msg);

    /**
     * Builds a row holding every FIELD_ column, so an insert or update using it sets all of them.
     * String fields that are null are stored as SQL NULL. Returns null when there is nothing to
     * key the row by, and callers must handle that.
     */
    protected ContentValues msgToValues(MQTTChatMsg msg) {
        ContentValues values = null;
        // A message needs a non-empty uid or groupId. For example, uid "" with groupId "g1" yields
        // values, while both empty, or a null msg, yields null.
        if (msg != null && (TextUtils.isEmpty(msg.uid) == false || TextUtils.isEmpty(msg.groupId) == false)) {
            values = new ContentValues();
            values.put(FIELD_MSGID, msg.id);
            values.put(FIELD_SER_MSGID, msg.serMsgId);
            values.put(FIELD_ASSID, msg.assistId);
            values.put(FIELD_TYPE, msg.type);
            // msgSeq is stored as given, including negatives, which cursorToMsgs collapses to -1
            // on read.
            values.put(FIELD_MSGSEQ, msg.msgSeq);
            values.put(FIELD_MSGDST, msg.msgDst);
            values.put(FIELD_MSGSRC, msg.msgSrc);
            values.put(FIELD_MSGTYPE, msg.msgType);
            values.put(FIELD_UID, msg.uid);
            values.put(FIELD_GROUPID, msg.groupId);
            values.put(FIELD_CONTENT, msg.content);
            values.put(FIELD_THUMB, msg.thumb);
            values.put(FIELD_THUMBURL, msg.thumbUrl);
            values.put(FIELD_IMAGE, msg.image);
            values.put(FIELD_IMAGEURL, msg.imageUrl);
            values.put(FIELD_ORIGI_IMG, msg.orgImage);
            values.put(FIELD_ORIGI_IMGURL, msg.orgImageUrl);
            values.put(FIELD_SOUND, msg.sound);
            values.put(FIELD_SOUNDURL, msg.soundUrl);
            values.put(FIELD_SOUNDLEN, msg.soundLength);
            values.put(FIELD_VIDEO, msg.video);
            values.put(FIELD_VIDEOURL, msg.videoUrl);
            values.put(FIELD_URL, msg.url);
            values.put(FIELD_WIFIURL, msg.wifiUrl);
            values.put(FIELD_LON, msg.lon);
            values.put(FIELD_LAT, msg.lat);
            values.put(FIELD_CARDSTYLE, msg.cardStyle);
            values.put(FIELD_CARDTITLE, msg.cardTitle);
            values.put(FIELD_CARDTEXT1, msg.cardText1);
            values.put(FIELD_CARDTEXT2, msg.cardText2);
            values.put(FIELD_CARDTEXT3, msg.cardText3);
            values.put(FIELD_RESID, msg.resId);
            values.put(FIELD_RESMSGID, msg.resMsgId);
            values.put(FIELD_PRICE, msg.price);
            values.put(FIELD_TYPE_ID, msg.typeId);
            values.put(FIELD_TYPE_DES, msg.typeDes);
            values.put(FIELD_SYSTEM_MSG_DETAIL, msg.systemMsgDetail);
            values.put(FIELD_DES, msg.des);
            values.put(FIELD_TYPE_STATE, msg.typeState);
            values.put(FIELD_RESTYPE, msg.resType);
            values.put(FIELD_RESKEY, msg.resKey);
            // The message time goes into the integer date column as a long, matching the getLong
            // on read.
            values.put(FIELD_DATE, msg.time);
            values.put(FIELD_STATUS, msg.status);
            // soundStatus is written unchanged; if it is 0, it reads back as STATUS_READED.
            values.put(FIELD_SOUNDSTATUS, msg.soundStatus);
            values.put(FIELD_SNAPSHOTID, msg.snapshotId);
        }
        return values;
    }
}
