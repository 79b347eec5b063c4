/*
 * Stores recent search terms in three categories and serialises them with org.json. toJson writes
 * only the non-empty lists, under the keys meeting, user and creation. It returns null when all
 * three are null or empty.
 */
package com.gardenix.request.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory {
    public List<String> meeting;
    public List<String> user;
    public List<String> creation;


    /**
     * 转成jsonarray,list不能为空
     */
    public JSONArray listToJsonArray(List<String> list) {
        // Keeps list order and writes duplicates as they are.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }

    public String toJson() {
        String str = null;
        JSONObject jsonObject = new JSONObject();
        try {
            if (meeting != null && !meeting.isEmpty()) {
                jsonObject.put("meeting", listToJsonArray(meeting));
            }
            if (user != null && !user.isEmpty()) {
                jsonObject.put("user", listToJsonArray(user));
            }

            if (creation != null && !creation.isEmpty()) {
                jsonObject.put("creation", listToJsonArray(creation));
            }

            // Example: meeting = ["a"] with the others null gives {"meeting":["a"]}; if every list
            // is empty, length stays 0 and the result is null rather than "{}".
            if (jsonObject.length() > 0) {
                str = jsonObject.toString();
            }

        } catch (JSONException e) {
            // On JSONException the trace is printed and str stays null.
            e.printStackTrace();
        }
        return str;
    }
}
