// Part of the API server stand-in (see ApiServer): the notebooks with their tasks and published
// works (notebook/*).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static server.AccountApi.fail;
import static server.Store.obj;
import static server.Store.s;

class SquareApi {
	static void register(ApiServer a) {
		Store st = a.store;
		Views v = a.views;

		// the notebook requests carry no access_token (RequestUtils): user_id names the viewer
		a.api("/notebook/book_list.php", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject b : r.page(st.t("books"))) list.add(book(st, b, viewer(r)));
			return obj("list", list);
		});

		a.api("/notebook/task_map.php", r -> {
			JsonObject b = st.find("books", "book_id", r.s("book_id"));
			if (b == null) return fail("笔记本不存在");
			List<JsonObject> tasks = st.where("tasks", t -> s(b, "book_id").equals(s(t, "book_id")));
			JsonArray items = new JsonArray();
			JsonArray backgrounds = Store.arr(b, "backgrounds");
			int per = Math.max(1, (int) Store.num(b, "tasks_per_page"));
			for (int i = 0; i < tasks.size(); i += per) {
				JsonArray ts = new JsonArray();
				for (JsonObject t : tasks.subList(i, Math.min(tasks.size(), i + per))) ts.add(task(st, t, viewer(r)));
				items.add(obj("background", backgrounds.size() == 0 ? "" : backgrounds.get((i / per) % backgrounds.size()).getAsString(), "tasks", ts));
			}
			// count: the works handed in to the book's circle (作业圈), shown on its button when any
			int works = st.where("works", w -> s(b, "book_id").equals(s(w, "book_id"))).size();
			return obj("book_id", s(b, "book_id"), "papers_notice", s(b, "papers_notice"), "url", s(b, "url"), "count", works > 0 ? String.valueOf(works) : "", "items", items);
		});

		a.api("/notebook/task_info.php", r -> {
			JsonObject t = st.find("tasks", "task_id", r.s("task_id"));
			if (t == null) return fail("任务不存在");
			boolean done = finished(st, t, viewer(r));
			int n = st.where("works", w -> s(t, "task_id").equals(s(w, "task_id"))).size();
			JsonArray button = new JsonArray();
			button.add(obj("title", done ? "再交一份作业" : "交作业", "type", "1", "redirect", "send_note", "url", Links.handIn(t)));
			JsonObject me = st.user(viewer(r));
			return obj("task_id", s(t, "task_id"), "book_id", s(t, "book_id"), "title", s(t, "title"), "image", s(t, "image"), "content", s(t, "content"),
					"tag", s(t, "tag"), "is_finish", done ? "1" : "0", "button", button,
					"finish_num_arr", obj("first", "已有", "second", String.valueOf(n), "third", "人完成"),
					"medal", done ? obj("title", s(t, "title"), "image", s(t, "medal"), "description", "完成任务「" + s(t, "title") + "」", "gain_num", n,
							"qrcode", "", "qrcode_desc", "", "sina_content", s(t, "title"), "user", v.user(me, viewer(r))) : null);
		});

		a.api("/notebook/task_tag_list.php", r -> {
			JsonObject b = st.find("books", "book_id", r.s("book_id"));
			return obj("book_id", r.s("book_id"), "share_id", r.s("share_id"), "list", b == null ? new JsonArray() : Store.arr(b, "tags"));
		});

		a.api("/notebook/works_publish.php", r -> {
			r.needLogin();
			JsonObject t = st.find("tasks", "task_id", r.s("task_id"));
			JsonObject b = st.find("books", "book_id", r.s("book_id"));
			if (t == null || b == null || !s(b, "book_id").equals(s(t, "book_id"))) return fail("任务不存在");
			if (r.s("content").isEmpty() && r.arr("image").size() == 0) return fail("请填写作业内容");
			st.add("works", "work_id", obj("task_id", s(t, "task_id"), "book_id", s(b, "book_id"), "share_id", r.s("share_id"),
					"user_id", r.myId(), "content", r.s("content"), "image", r.arr("image")));
			JsonArray members = Store.arr(b, "members");
			if (!Store.has(members, r.myId())) members.add(r.myId());
			return obj("message", "作业已发表");
		});
	}

	static String viewer(Req r) {
		return r.me != null ? r.myId() : r.s("user_id");
	}

	static boolean finished(Store st, JsonObject t, String uid) {
		return !uid.isEmpty() && !st.where("works", w -> s(t, "task_id").equals(s(w, "task_id")) && uid.equals(s(w, "user_id"))).isEmpty();
	}

	/** request/bean/TaskInfo */
	static JsonObject task(Store st, JsonObject t, String uid) {
		return obj("task_id", s(t, "task_id"), "book_id", s(t, "book_id"), "title", s(t, "title"), "image", s(t, "image"), "content", s(t, "content"),
				"url", Links.task(t), "is_finish", finished(st, t, uid) ? "1" : "0",
				"finish_num", st.where("works", w -> s(t, "task_id").equals(s(w, "task_id"))).size());
	}

	/** request/bean/NoteBookInfo: rate is the share of its tasks the user finished ("33%", shown on the cover as it is) */
	static JsonObject book(Store st, JsonObject b, String uid) {
		List<JsonObject> tasks = st.where("tasks", t -> s(b, "book_id").equals(s(t, "book_id")));
		int done = 0;
		for (JsonObject t : tasks) if (finished(st, t, uid)) done++;
		int rate = tasks.isEmpty() ? 0 : done * 100 / tasks.size();
		return obj("book_id", s(b, "book_id"), "title", s(b, "title"), "image", s(b, "image"), "description", s(b, "description"), "url", Links.book(b),
				"rate", rate + "%", "rate_str", "已完成" + done + "/" + tasks.size(), "is_bind", Store.has(Store.arr(b, "members"), uid) ? "1" : "0");
	}
}
