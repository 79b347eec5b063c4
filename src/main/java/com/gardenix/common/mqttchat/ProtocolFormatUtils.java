/*
 * Builds request signatures as lowercase hex SHA-1 over an endpoint path, the exact JSON body
 * text, a request id or message time, and the suffix "bodyauth". Each getXxxSHA1Str method only
 * differs in the path and in where the body comes from. getSenderSHA1Str rebuilds a chat message's
 * body by hand, field by field, so the hashed text has to match, character for character, the body
 * actually sent. Any change to key order, escaping or wrapping there changes the signature.
 * getSHA1 does the hashing for all of them.
 */
package com.gardenix.common.mqttchat;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolFormatUtils {
    /**
     * Hashes path + json.toString() + requestId + "bodyauth". For example, an empty JSON object
     * with id 42 hashes "imcore/client/setUserInfo{}42bodyauth".
     */
    public static String getSetBaseInfoSHA1Str(JSONObject json, long requestId) {
        StringBuilder sinfo = new StringBuilder();
        sinfo.append("imcore/client/setUserInfo");
        sinfo.append(json.toString());
        sinfo.append(requestId);
        sinfo.append("bodyauth");
        return getSHA1(sinfo.toString());
    }

    /**
     * The body string is hashed as given, so it must be the identical text that goes on the wire.
     */
    public static String getPocoUploadSHA1Str(long requestId, String body) {
        StringBuilder sinfo = new StringBuilder();
        sinfo.append("object_store/poco/upload");
        sinfo.append(body);
        sinfo.append(requestId);
        sinfo.append("bodyauth");
        return getSHA1(sinfo.toString());
    }

    /**
     * The body is fixed to "{}", so the matching request must send an empty JSON object for the
     * hash to agree.
     */
    public static String getGetUploadTokenSHA1Str(long requestId) {
        StringBuilder sinfo = new StringBuilder();
        sinfo.append("object_store/alioss/getUploadToken");
        sinfo.append("{}");
        sinfo.append(requestId);
        sinfo.append("bodyauth");
        return getSHA1(sinfo.toString());
    }

    /**
     * Uses msg.time where the other builders use a request id, and the caller's uid as "sender".
     * msg.msgType must be non-null, because it is compared with equals before anything else.
     */
    public static String getSenderSHA1Str(MQTTChatMsg msg, String uid) {

        String itemStr = "";
        // Text messages return from inside this branch. Their items value is the JSONObject text
        // itself, with no extra braces.
        if (msg.msgType.equals("text")) {
            itemStr = "";
            JSONObject j = new JSONObject();
            try {
                j.put("txt_content", msg.content);
                itemStr += j.toString();
                // JSONObject.toString escapes "/" as "\/", so it is turned back into "/". For
                // example, content "a/b" gives {"txt_content":"a/b"}.
                itemStr = itemStr.replace("\\/", "/");
                // text items are already a JSON object, so they are not wrapped in extra braces
                StringBuilder textInfo = new StringBuilder();
                textInfo.append("imcore/imcore/sender");
                textInfo.append("{\"from\":\"");
                textInfo.append(msg.msgSrc);
                textInfo.append("\",\"items\":");
                textInfo.append(itemStr);
                textInfo.append(",\"peer\":\"");
                textInfo.append(msg.uid);
                textInfo.append("\",\"sender\":\"");
                textInfo.append(uid);
                textInfo.append("\",\"to\":\"");
                textInfo.append(msg.msgDst);
                textInfo.append("\",\"type\":\"");
                textInfo.append(msg.msgType);
                textInfo.append("\"}");
                textInfo.append(msg.time);
                textInfo.append("bodyauth");
                return getSHA1(textInfo.toString());
            } catch (JSONException e) {
                itemStr += "\"txt_content\":\"" + msg.content + "\"";
            }
        }
        if (msg.msgType.equals("image")) {
            itemStr = "";
            // Values are concatenated without JSON escaping, and a null URL becomes the text
            // "null". The optional original-image key is added only when non-empty.
            itemStr += "\"img_thumb\":\"" + msg.thumbUrl + "\",";
            itemStr += "\"img_url\":\"" + msg.imageUrl + "\"";
            if (!TextUtils.isEmpty(msg.orgImageUrl)) {
                itemStr += ",\"img_original_url\":\"" + msg.orgImageUrl + "\"";
            }
        }
        if (msg.msgType.equals("sound")) {
            itemStr = "";
            itemStr += "\"sound_url\":\"" + msg.soundUrl + "\"";
        }
        if (msg.msgType.equals("video")) {
            itemStr = "";
            itemStr += "\"video_url\":\"" + msg.videoUrl + "\"";
        }
        // The type key inside items stays "share", while the outer type below is rewritten to
        // "custom".
        if ("share".equals(msg.msgType)) {
            itemStr = "";
            try {
                JSONObject json = new JSONObject();
                json.put("share_content", msg.content);
                json.put("share_thumb", msg.thumbUrl);
                json.put("share_title", msg.cardTitle);
                json.put("share_url", msg.url);
                json.put("type", "share");
                // put with a null value removes the key, so, like the sent items, the signed
                // text leaves that field out.
                if (json.has("share_content")) itemStr += "\"share_content\":\"" + json.get("share_content") + "\",";
                if (json.has("share_thumb")) itemStr += "\"share_thumb\":\"" + json.get("share_thumb") + "\",";
                if (json.has("share_title")) itemStr += "\"share_title\":\"" + json.get("share_title") + "\",";
                if (json.has("share_url")) itemStr += "\"share_url\":\"" + json.get("share_url") + "\",";
                // type is always last and carries no trailing comma, so the closing brace follows
                // it directly.
                itemStr += "\"type\":\"" + json.get("type") + "\"";
            } catch (Exception e) {
            }

        }
        // The reply card reuses message fields: cardText1 is ask_user, cardTitle is ask_user_id,
        // cardText3 is reply_title, and cardText2 is ask_time. Keys whose value is null are left
        // out.
        if (msg.msgType.equals("reply")) {
            itemStr = "";
            JSONObject json = new JSONObject();
            try {
                json.put("ask_user", msg.cardText1);
                json.put("ask_user_id", msg.cardTitle);
                json.put("reply_title", msg.cardText3);
                json.put("reply_content", msg.content);
                json.put("ask_time", msg.cardText2);
                json.put("sound_url", msg.soundUrl);
                json.put("type", "reply");
                if (json.has("ask_user")) itemStr += "\"ask_user\":\"" + json.get("ask_user") + "\",";
                if (json.has("ask_user_id")) itemStr += "\"ask_user_id\":\"" + json.get("ask_user_id") + "\",";
                if (json.has("reply_title")) itemStr += "\"reply_title\":\"" + json.get("reply_title") + "\",";
                if (json.has("reply_content")) itemStr += "\"reply_content\":\"" + json.get("reply_content") + "\",";
                if (json.has("ask_time")) itemStr += "\"ask_time\":\"" + json.get("ask_time") + "\",";
                if (json.has("sound_url")) itemStr += "\"sound_url\":\"" + json.get("sound_url") + "\",";
                itemStr += "\"type\":\"" + json.get("type") + "\"";
            } catch (Exception e) {
            }
        }

        // Every type except text reaches here with its items wrapped in braces. A type matching
        // none of the branches hashes "items":{}.
        StringBuilder sinfo = new StringBuilder();
        String msgType = msg.msgType;
        if("share".equals(msg.msgType)){
            msgType = "custom";
        }
        sinfo.append("imcore/imcore/sender");
        sinfo.append("{\"from\":\"");
        sinfo.append(msg.msgSrc);
        sinfo.append("\",\"items\":{");
        sinfo.append(itemStr);
        sinfo.append("},\"peer\":\"");
        sinfo.append(msg.uid);
        sinfo.append("\",\"sender\":\"");
        sinfo.append(uid);
        sinfo.append("\",\"to\":\"");
        sinfo.append(msg.msgDst);
        sinfo.append("\",\"type\":\"");
        sinfo.append(msgType);
        sinfo.append("\"}");
        // The message time takes the place of the request id before the suffix.
        sinfo.append(msg.time);
        sinfo.append("bodyauth");
        return getSHA1(sinfo.toString());
    }

    public static String getLogoutSHA1Str(JSONObject json, long requestId) {
        StringBuilder sinfo = new StringBuilder();
        sinfo.append("imcore/client/logout");
        sinfo.append(json.toString());
        sinfo.append(requestId);
        sinfo.append("bodyauth");
        return getSHA1(sinfo.toString());
    }

    /**
     * Returns 40 lowercase hex characters, two per digest byte, or "" if SHA-1 is unavailable.
     * getBytes uses the platform default charset.
     */
    public static String getSHA1(String str) {
        String sha1 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a signed byte to 0..255, so byte -1 gives "ff" rather
                // than "ffffffff".
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                // Pads single-digit values, so byte 0x0A becomes "0a" and every byte takes exactly
                // two characters.
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            sha1 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;

    }
}
