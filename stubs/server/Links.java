// Part of the API server stand-in (see ApiServer): the in-app links the server hands out where the
// app opens a page of its own (xiake/pro/Link reads them: type=inner_app, pid = a page id of
// framework/module/PageLoader, the other parameters go to that page's setParams under these names).
package server;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static server.Store.s;

class Links {
	static final String MEETING_DETAIL = "1330040", MEETING_ROOM = "1330041", TREASURES = "1330042", WORKS_LIST = "1330043",
			RESOURCE_DETAIL = "1330012", USER_CENTER = "1330007", SEND_WORKS = "1330048", TASK_DETAIL = "1330050", TASK_MAP = "1330051";

	/** xiakepro://goto?type=inner_app&pid=..&k=v..; empty values are left out */
	static String app(String pid, String... kv) {
		StringBuilder b = new StringBuilder("xiakepro://goto?type=inner_app&pid=").append(pid);
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null && !kv[i + 1].isEmpty()) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		return b.toString();
	}

	/** MeettingDetailPage */
	static String meeting(JsonObject m) {
		return app(MEETING_DETAIL, "share_id", s(m, "share_id"), "combo_id", s(m, "combo_id"));
	}

	/** the meeting's classroom, its chat group (ChatGroupPage) */
	static String room(Store st, JsonObject m) {
		JsonObject g = st.find("groups", "group_id", s(m, "group_id"));
		return app(MEETING_ROOM, "group_id", s(m, "group_id"), "barrage_group_id", s(g, "barrage_group_id"));
	}

	/** ResourceDetailPage */
	static String resource(String id) {
		return app(RESOURCE_DETAIL, "resource_id", id);
	}

	/** UserCenterPage */
	static String user(String id) {
		return app(USER_CENTER, "userId", id);
	}

	/** a notebook's task map (TaskMapPage) */
	static String book(JsonObject b) {
		return app(TASK_MAP, "book_id", s(b, "book_id"));
	}

	/** a task (NoteTaskDetailPage) */
	static String task(JsonObject t) {
		return app(TASK_DETAIL, "book_id", s(t, "book_id"), "task_id", s(t, "task_id"));
	}

	/** handing in a work for a task (SendNoteWorks), its text starting with the task's tag */
	static String handIn(JsonObject t) {
		return app(SEND_WORKS, "book_id", s(t, "book_id"), "task_id", s(t, "task_id"), "tag", s(t, "tag"));
	}

	/** a banner's or an ad's record with the url of what it names (meeting, work, user), else its own url */
	static JsonObject target(Store st, JsonObject x) {
		JsonObject o = x.deepCopy();
		JsonObject m = st.find("meetings", "share_id", s(x, "share_id"));
		if (m != null) o.addProperty("url", meeting(m));
		else if (!s(x, "resource_id").isEmpty()) o.addProperty("url", resource(s(x, "resource_id")));
		else if (!s(x, "user_id").isEmpty()) o.addProperty("url", user(s(x, "user_id")));
		return o;
	}
}
