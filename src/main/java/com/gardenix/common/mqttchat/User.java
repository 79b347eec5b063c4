package com.gardenix.common.mqttchat;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Result;
import com.gardenix.request.bean.UserListData;
import com.gardenix.xiake.pro.Main;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public static boolean getUserInfo(UserInfo user, boolean isUpdate) {
        if (user == null) {
            return false;
        }

        UserInfo[] list = new UserInfo[1];
        list[0] = user;
        return getUserInfo(list, isUpdate);
    }

    public static boolean getUserInfo(UserInfo[] infos, boolean isUpdate) {
        if (infos == null || infos.length == 0) {
            return false;
        }

        String[] userList = new String[infos.length];
        for (int i = 0; i < userList.length; i++) {
            userList[i] = infos[i].id;
        }

        UserInfo[] result = getUserInfo(userList, isUpdate);
        if (result != null && result.length > 0) {
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < infos.length; j++) {
                    if (result[i] != null && result[i].id.equals(infos[j].id)) {
                        infos[j].icon = result[i].icon;
                        infos[j].name = result[i].name;
                        infos[j].addr = result[i].addr;
                        infos[j].role = result[i].role;
                        infos[j].userInfoUrl = result[i].userInfoUrl;
                        infos[j].userInfoWifiUrl = result[i].userInfoWifiUrl;
                    }
                }
            }

            return true;
        }

        return false;
    }

    public static UserInfo[] getUserInfo(String[] uids, boolean isUpdate) {
        StringBuffer userList = new StringBuffer();
        if (uids != null && uids.length > 0) {
            for (int i = 0; i < uids.length; i++) {
                userList.append(uids[i]);
                if (i < uids.length-1) {
                    userList.append(",");
                }
            }
        }

        UserInfo[] users = null;
        if (isUpdate) {
            users = updateUserInfo(userList.toString());
        }

        if (users == null && uids != null && uids.length > 0) {
            users = new UserInfo[uids.length];
            for (int i = 0; i < uids.length; i++) {
                users[i] = UserDb.getUser(uids[i]);
            }
        }

        return users;
    }

    public static void setUserInfo(String uid, String userIcon, String userName) {
        UserInfo[] users = getUserInfo(new String[]{uid}, false);
        if (users == null || users.length == 0 || users[0] == null) {
            users = new UserInfo[1];
            UserInfo user = new UserInfo();
            user.id = uid;
            users[0] = user;
        }

        if (users != null && users.length > 0 && users[0] != null) {
            users[0].icon = userIcon;
            users[0].name = userName;
            UserDb.add(users[0]);
        }
    }

    private static UserInfo[] updateUserInfo(String userList) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_list", userList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<UserInfo> users = new ArrayList<UserInfo>();
        UserListData userListData = RequestUtils.request(
                "https://api.service.example/user/user_list.php",
                params,
                new TypeToken<Result<UserListData>>() {}, Main.getInstance().getContext());

        if (userListData != null && userListData.list != null && userListData.list.size() > 0) {
            UserInfo user = null;
            for (UserListData.UserData u : userListData.list) {
                if (u != null && !TextUtils.isEmpty(u.user_id)) {
                    user = UserDb.getUser(u.user_id);
                    if (user == null)
                        user = new UserInfo();
                    users.add(user);

                    user.icon = u.user_icon;
                    user.name = u.nickname;
                    user.role = u.is_lecturer;
                    user.id = u.user_id;

                    if (user.icon != null && user.name != null) {
                        UserDb.add(user);
                    }
                }
            }

            return users.toArray(new UserInfo[users.size()]);
        }

        return null;
    }

    public static UserInfo[] updateUserInfos(ArrayList<String> uids) {
        StringBuffer userList = new StringBuffer();
        if (uids != null && uids.size() > 0) {
            for (int i = 0; i < uids.size(); i++) {
                userList.append(uids.get(i));
                if (i < uids.size() - 1) {
                    userList.append(",");
                }
            }
        }

        return updateUserInfo(userList.toString());
    }
}
