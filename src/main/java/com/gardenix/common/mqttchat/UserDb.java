package com.gardenix.common.mqttchat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardenix.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class UserDb {
    public static final String DBPATH = "/Dowhat/appdata/user";
    public static final String DBNAME = "users.db";
    public static final String TABLE = "users";

    public static final String FIELD_USERID = "userid";
    public static final String FIELD_USERICON = "usericon";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_USER_ROLE = "role";
    public static final String FIELD_SELLERICON = "sellericon";
    public static final String FIELD_SELLERNAME = "sellername";
    public static final String FIELD_USERINFOURL = "userinfourl";
    public static final String FIELD_USERINFOWIFIURL = "userinfowifiurl";
    public static final String FIELD_GRADE = "grade";
    public static final String FIELD_ADDR = "addr";
    public static final String FIELD_EXTRAS = "extras";

    private static SQLiteDatabase sDatabase;
    private static String sCurrentDir;
    private static UserInfo sLastUser;

    public static ArrayList<UserInfo> sUsers = null;

    public static String stringArrayToString(String[] array) {
        String str = "";
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i > 0)
                    str += ",";

                str += array[i];
            }
        }

        return str;
    }

    public static boolean add(UserInfo user) {
        boolean ret = false;
        if (user == null || user.id == null || user.id.length() == 0) {
            return ret;
        }

        String dir =  Utils.getSdcardPath() + DBPATH+"/"+DBNAME;
        File d = new File(dir);
        if (!d.exists() && !d.mkdirs())
            return ret;

        SQLiteDatabase db = openDatabase(dir);
        if (db != null) {
            try {
                String extrasStr = "";
                if (user.extras.size() > 0)
                    extrasStr = extrasToString(user);

                ContentValues cv = new ContentValues();
                cv.put(FIELD_USERID, user.id);
                cv.put(FIELD_USERNAME, user.name);
                cv.put(FIELD_USER_ROLE, user.role);
                cv.put(FIELD_USERICON, user.icon);
                cv.put(FIELD_USERINFOURL, user.userInfoUrl);
                cv.put(FIELD_USERINFOWIFIURL, user.userInfoWifiUrl);
                cv.put(FIELD_ADDR, user.addr);
                cv.put(FIELD_EXTRAS, extrasStr);

                if (exist(user.id)) {
                    db.update(TABLE, cv, "userid=?", new String[]{user.id});
                } else {
                    db.insert(TABLE, null, cv);
                }

                sUsers = null;
                ret = true;
            } catch (Exception e) {
            }
        }

        return ret;
    }

    public static boolean delete(String userid) {
        boolean ret = false;
        String dir =  Utils.getSdcardPath() + DBPATH+"/"+DBNAME;
        File d = new File(dir);
        if (!d.exists() && !d.mkdirs())
            return ret;

        SQLiteDatabase db = openDatabase(dir);
        if (db != null) {
            try {
                db.delete(TABLE, "userid=?", new String[]{userid});
                sUsers = null;

                ret = true;
            } catch (Exception e) {
            }
        }

        return ret;
    }

    public static boolean clear() {
        boolean ret = false;
        String dir =  Utils.getSdcardPath() + DBPATH+"/"+DBNAME;
        File d = new File(dir);
        if (!d.exists() && !d.mkdirs())
            return ret;

        SQLiteDatabase db = openDatabase(dir);
        if (db != null) {
            try {
                db.delete(TABLE, null, null);
                sUsers = null;
                ret = true;
            } catch (Exception e) {
            }
        }

        return ret;
    }

    public static boolean exist(String uid) {
        boolean ret = false;
        if (uid == null)
            return ret;

        UserInfo[] users = getUsers();
        if (users == null)
            return ret;

        for (int i = 0; i < users.length; i++) {
            if (users[i].id != null && users[i].id.equals(uid)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public static UserInfo getUser(String uid) {
        UserInfo ret = null;

        if (uid == null)
            return ret;

        if (sUsers != null && sLastUser != null && sLastUser.id!=null && sLastUser.id.equals(uid)) {
            return sLastUser;
        }

        UserInfo[] infoList = UserDb.getUsers();
        if (infoList != null) {
            for (int i = 0; i < infoList.length; i++) {
                if (infoList[i].id != null && infoList[i].id.equals(uid)) {
                    sLastUser = infoList[i];
                    return sLastUser;
                }
            }
        }

        return ret;
    }

    public static UserInfo[] getUsers() {
        UserInfo[] ret = null;
        if (sUsers != null) {
            ret = sUsers.toArray(new UserInfo[sUsers.size()]);
            return ret;
        }

        String dir =  Utils.getSdcardPath() + DBPATH+"/"+DBNAME;
        File d = new File(dir);
        if (!d.exists() && !d.mkdirs())
            return ret;

        SQLiteDatabase db = openDatabase(dir);
        if (db != null) {
            try {
                ArrayList<UserInfo> users = new ArrayList<>();
                Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
                cursor.moveToFirst();
                int columnCount = cursor.getColumnCount();
                while (!cursor.isAfterLast()) {
                    UserInfo user = new UserInfo();

                    for (int i = 0; i < columnCount; ++i) {
                        String columnName = cursor.getColumnName(i);
                        if (columnName.equals(FIELD_USERID)) {
                            user.id = cursor.getString(i);
                        } else if (columnName.equals(FIELD_USERICON)) {
                            user.icon = cursor.getString(i);
                        } else if (columnName.equals(FIELD_USERNAME)) {
                            user.name = cursor.getString(i);
                        } else if (columnName.equals(FIELD_USER_ROLE)) {
                            user.role = cursor.getString(i);
                        }else if (columnName.equals(FIELD_USERINFOURL)) {
                            user.userInfoUrl = cursor.getString(i);
                        } else if (columnName.equals(FIELD_USERINFOWIFIURL)) {
                            user.userInfoWifiUrl = cursor.getString(i);
                        } else if (columnName.equals(FIELD_ADDR)) {
                            user.addr = cursor.getString(i);
                        } else if (columnName.equals(FIELD_EXTRAS)) {
                            stringToExtras(user, cursor.getString(i));
                        }
                    }

                    if (user.id != null && user.id.length() > 0) {
                        users.add(user);
                    }

                    cursor.moveToNext();
                }

                cursor.close();

                if (users.size() > 0) {
                    UserInfo[] userList = users.toArray(new UserInfo[users.size()]);
                    ret = userList;
                    sUsers = users;
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }

    // Entries are stored as key&sep1&value&sep2& pairs
    private static String extrasToString(UserInfo user) {
        String str = "";
        if (user.extras.size() > 0) {
            Iterator iter = user.extras.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                if (key != null && value != null) {
                    str += key + "&sep1&";
                    str += value + "&sep2&";
                }
            }
        }

        return str;
    }

    private static void stringToExtras(UserInfo user, String str) {
        if (str != null && str.length() > 0) {
            String[] valueList = str.split("&sep2&");
            if (valueList.length > 0) {
                for (int i = 0; i < valueList.length; i++) {
                    String[] value = valueList[i].split("&sep1&");
                    if (value.length > 1) {
                        user.extras.put(value[0], value[1]);
                    }
                }
            }
        }
    }

    private static SQLiteDatabase openDatabase(String dir) {
        SQLiteDatabase ret = null;

        if (dir == null)
            return ret;

        File d = new File(dir);
        if (!d.exists() && !d.mkdirs())
            return ret;

        if (sCurrentDir != null && sCurrentDir.equals(dir) && sDatabase != null) {
            ret = sDatabase;
            return ret;
        }

        try {
            if (sDatabase != null && sDatabase.isOpen())
                sDatabase.close();

            sDatabase = null;

            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dir+"/"+DBNAME, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(userid varchar)");

            if (db != null) {
                Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
                String[] columnNames = cursor.getColumnNames();
                cursor.close();

                String columnStr = "";
                if (columnNames != null) {
                    for (int i = 0; i < columnNames.length; i++) {
                        columnStr += (columnNames[i]+",");
                    }
                }

                // Add any columns missing from older table versions
                if (!columnStr.contains(FIELD_USERID)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_USERID + " varchar");
                }

                if (!columnStr.contains(FIELD_USERICON)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_USERICON + " varchar");
                }

                if (!columnStr.contains(FIELD_USERNAME)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_USERNAME + " varchar");
                }
                if (!columnStr.contains(FIELD_USER_ROLE)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_USER_ROLE + " varchar");
                }

                if (!columnStr.contains(FIELD_SELLERICON)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_SELLERICON + " varchar");
                }

                if (!columnStr.contains(FIELD_SELLERNAME)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_SELLERNAME + " varchar");
                }

                if (!columnStr.contains(FIELD_USERINFOURL)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_USERINFOURL + " varchar");
                }

                if (!columnStr.contains(FIELD_USERINFOWIFIURL)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_USERINFOWIFIURL + " varchar");
                }

                if (!columnStr.contains(FIELD_GRADE)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_GRADE + " integer");
                }

                if (!columnStr.contains(FIELD_ADDR)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_ADDR + " varchar");
                }

                if (!columnStr.contains(FIELD_EXTRAS)) {
                    db.execSQL("ALTER TABLE " + TABLE + " ADD " + FIELD_EXTRAS + " varchar");
                }

                ret = db;
                sDatabase = db;
                sCurrentDir = dir;
            }
        } catch (Exception e) {
            System.out.println(""+e.getMessage());
        }

        return ret;
    }
}
