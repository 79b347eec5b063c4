// Part of the API server stand-in (see ApiServer): the square (bounties and their answers, the
// recommended people) and the notebooks with their tasks and published works (search/*, notebook/*).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.AccountApi.fail;
import static server.Store.obj;
import static server.Store.s;

class SquareApi {
	static final long BOUNTY_DAYS = 7;

	static void register(ApiServer a) {
		Store st = a.store;
		Views v = a.views;

		a.api("/search/search_index.php", r -> {
			JsonArray items = new JsonArray();
			for (JsonObject b : Views.head(open(st, Store.newest(st.t("bounties"))), 3)) items.add(bountyItem(st, b));
			return obj("recommend", obj("title", "推荐达人", "more", "更多", "items", v.users(Views.head(powerful(st, v), 6), r.myId())),
					"bounty", obj("title", "悬赏令", "more", "更多", "items", items));
		});

		a.api("/search/powerful_man.php", r -> obj("title", "推荐达人", "list", v.users(r.page(powerful(st, v)), r.myId())));

		a.api("/search/bounty_publish.php", r -> {
			r.needLogin();
			if (r.s("title").isEmpty()) return fail("请填写悬赏标题");
			double reward = Store.money(r.s("reward"));
			if (reward <= 0) return fail("请设置悬赏金额");
			JsonObject b = st.add("bounties", "requirement_id", obj("user_id", r.myId(), "title", r.s("title"), "content", r.s("content"),
					"image", r.arr("image"), "reward", Store.money(reward), "bounty_type", "private".equals(r.s("bounty_type")) ? "private" : "public",
					"status", "0", "funding", new JsonArray()));
			b.addProperty("expire_ts", Store.num(b, "add_ts") + BOUNTY_DAYS * 86400);
			return bountyInfo(st, v, b, r.myId());
		});

		a.api("/search/bounty_edit.php", r -> {
			r.needLogin();
			JsonObject b = st.find("bounties", "requirement_id", r.s("requirement_id"));
			if (b == null || !r.myId().equals(s(b, "user_id"))) return fail("悬赏令不存在");
			if (!"0".equals(status(b))) return fail("悬赏令已结束");
			if (r.str("title") != null) b.addProperty("title", r.s("title"));
			if (r.str("content") != null) b.addProperty("content", r.s("content"));
			if (r.str("image") != null) b.add("image", r.arr("image"));
			return obj("message", "已保存");
		});

		a.api("/search/bounty_operate.php", r -> {
			r.needLogin();
			JsonObject b = st.find("bounties", "requirement_id", r.s("requirement_id"));
			if (b == null || !r.myId().equals(s(b, "user_id"))) return fail("悬赏令不存在");
			if (!"close".equals(r.s("operate"))) return fail("未知操作");
			if (!"0".equals(status(b))) return fail("悬赏令已结束");
			b.addProperty("status", "7");
			return obj("message", "已关闭");
		});

		// adding money to a bounty is a purchase: an unpaid order that only a payment settles
		a.api("/search/bounty_funding_add.php", r -> {
			r.needLogin();
			JsonObject b = st.find("bounties", "requirement_id", r.s("requirement_id"));
			if (b == null || !"0".equals(status(b))) return fail("悬赏令已结束");
			double price = Store.money(r.s("price"));
			if (price <= 0) return fail("请输入金额");
			JsonObject order = TradeApi.newOrder(st, "funding", r.myId(), s(b, "user_id"), s(b, "requirement_id"), "", price, s(b, "title"));
			return obj("message", "请完成支付", "order_id", s(order, "order_id"), "order_sn", s(order, "order_sn"), "pay_url", TradeApi.payUrl(st, order));
		});

		a.api("/search/bounty_info.php", r -> {
			JsonObject b = st.find("bounties", "requirement_id", r.s("requirement_id"));
			return b == null || !visible(b, r.myId()) ? fail("悬赏令不存在") : bountyInfo(st, v, b, r.myId());
		});

		a.api("/search/bounty_list.php", r -> {
			String owner = r.s("target_id").isEmpty() ? r.myId() : r.s("target_id");
			JsonArray list = new JsonArray();
			for (JsonObject b : r.page(Store.newest(st.where("bounties", b -> owner.equals(s(b, "user_id")) && visible(b, r.myId())))))
				list.add(bountyItem(st, b));
			return obj("title", "悬赏令", "list", list, "filter", filter());
		});

		a.api("/search/bounty_index.php", r -> {
			String type = r.s("bounty_type"), order = r.s("order_by");
			List<JsonObject> l = Store.newest(st.where("bounties", b -> visible(b, r.myId()) && (type.isEmpty() || type.equals("all") || type.equals(s(b, "bounty_type")))));
			if ("reward".equals(order)) l.sort((x, y) -> Double.compare(total(y), total(x)));
			JsonArray list = new JsonArray();
			for (JsonObject b : r.page(l)) list.add(bountyItem(st, b));
			return obj("title", "悬赏令", "list", list, "filter", filter());
		});

		a.api("/search/bounty_answer_attend.php", r -> {
			r.needLogin();
			JsonObject b = st.find("bounties", "requirement_id", r.s("requirement_id"));
			if (b == null || !"0".equals(status(b))) return fail("悬赏令已结束");
			if (r.myId().equals(s(b, "user_id"))) return fail("不能回答自己的悬赏令");
			JsonObject res = st.find("resources", "resource_id", r.s("resource_id"));
			if (res == null || !r.myId().equals(s(res, "user_id"))) {
				JsonObject al = ContentApi.defaultAlbum(st, r.myId(), r.s("resource_type"));
				res = ContentApi.newResource(st, r, r.myId(), s(al, "album_id"), r.s("price"));
				if (res == null) return obj("result", ContentApi.DataResultCodes.SPACE, "message", "云储存空间不足");
			}
			st.add("answers", "answer_id", obj("requirement_id", s(b, "requirement_id"), "user_id", r.myId(), "resource_id", s(res, "resource_id"),
					"title", r.s("title"), "content", r.s("description"), "is_accept", "0", "likes", new JsonArray()));
			return obj("message", "回答已提交");
		});

		a.api("/search/bounty_answer_list.php", r -> {
			JsonObject b = st.find("bounties", "requirement_id", r.s("requirement_id"));
			if (b == null || !visible(b, r.myId())) return fail("悬赏令不存在");
			JsonArray list = new JsonArray();
			for (JsonObject an : r.page(Store.newest(st.where("answers", x -> s(b, "requirement_id").equals(s(x, "requirement_id"))))))
				list.add(answerItem(st, v, an, r.myId()));
			return obj("list", list);
		});

		a.api("/search/bounty_answer_operate.php", r -> {
			r.needLogin();
			JsonObject an = st.find("answers", "answer_id", r.s("answer_id"));
			JsonObject b = an == null ? null : st.find("bounties", "requirement_id", s(an, "requirement_id"));
			if (b == null) return fail("回答不存在");
			switch (r.s("operate")) {
				case "like": {
					JsonArray likes = Store.arr(an, "likes");
					boolean liked = Store.has(likes, r.myId());
					if (liked) Store.remove(likes, r.myId());
					else likes.add(r.myId());
					return obj("message", liked ? "已取消赞" : "已赞");
				}
				case "delete":
					if (!r.myId().equals(s(an, "user_id")) || "1".equals(s(an, "is_accept"))) return fail("不能删除该回答");
					st.t("answers").remove(an);
					return obj("message", "已删除");
				case "setbest":
					if (!r.myId().equals(s(b, "user_id"))) return fail("只有发布人可以采纳");
					if (!"0".equals(status(b))) return fail("悬赏令已结束");
					an.addProperty("is_accept", "1");
					b.addProperty("status", "8");
					b.addProperty("best_answer", s(an, "answer_id"));
					return obj("message", "已采纳");
			}
			return fail("未知操作");
		});

		a.api("/search/answer_list.php", r -> {
			String owner = r.s("target_id").isEmpty() ? r.myId() : r.s("target_id");
			JsonArray list = new JsonArray();
			for (JsonObject an : r.page(Store.newest(st.where("answers", x -> owner.equals(s(x, "user_id")))))) {
				JsonObject b = st.find("bounties", "requirement_id", s(an, "requirement_id"));
				if (b == null) continue;
				list.add(obj("requirement_id", s(b, "requirement_id"), "title", s(b, "title"), "content", s(b, "content"), "reward", s(b, "reward"),
						"funding", Store.money(total(b) - Store.money(s(b, "reward"))), "expire", Store.time(Store.num(b, "expire_ts")),
						"status", status(b), "add_time", s(an, "add_time"), "answer", s(an, "content"), "is_close", "0".equals(status(b)) ? "0" : "1",
						"bounty_type", s(b, "bounty_type")));
			}
			return obj("title", "回答", "list", list);
		});

		a.api("/search/answer_info.php", r -> {
			JsonObject an = st.find("answers", "answer_id", r.s("answer_id"));
			JsonObject b = an == null ? null : st.find("bounties", "requirement_id", s(an, "requirement_id"));
			if (b == null || !visible(b, r.myId())) return fail("回答不存在");
			JsonObject res = st.find("resources", "resource_id", s(an, "resource_id"));
			JsonObject rv = res == null ? new JsonObject() : v.resource(res, r.myId(), null);
			JsonArray likes = Store.arr(an, "likes");
			return obj("requirement_id", s(b, "requirement_id"), "title", s(b, "title"), "headline", s(an, "title"), "add_time", s(an, "add_time"),
					"user_id", s(an, "user_id"), "user", v.user(st.user(s(an, "user_id")), r.myId()), "answer", s(an, "content"),
					"is_like", Store.has(likes, r.myId()) ? "1" : "0", "total_like", likes.size(), "resource_key", s(rv, "resource_key"),
					"resource_type", s(rv, "resource_type"), "image", s(rv, "image"), "resource_url", s(rv, "resource_url"),
					"share", v.share("answer", s(an, "answer_id"), s(b, "title"), s(an, "content"), s(rv, "image")));
		});

		a.api("/search/answer_appraise.php", r -> {
			List<JsonObject> l = v.comments("answer", r.s("answer_id"));
			return obj("total", l.size(), "list", v.commentList(r.page(l)));
		});

		a.api("/search/answer_appraise_add.php", r -> {
			r.needLogin();
			if (st.find("answers", "answer_id", r.s("answer_id")) == null) return fail("回答不存在");
			if (r.s("content").isEmpty()) return fail("评论内容不能为空");
			st.add("comments", "comment_id", obj("target", "answer", "target_id", r.s("answer_id"), "user_id", r.myId(), "content", r.s("content")));
			return obj("message", "评论成功");
		});

		// ---- notebooks ----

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

	/** a running bounty ends at its expiry ("6") */
	static String status(JsonObject b) {
		if ("0".equals(s(b, "status")) && Store.num(b, "expire_ts") > 0 && Store.num(b, "expire_ts") < Store.now()) b.addProperty("status", "6");
		return s(b, "status");
	}

	static List<JsonObject> open(Store st, List<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject b : l) if ("0".equals(status(b)) && "public".equals(s(b, "bounty_type"))) out.add(b);
		return out;
	}

	/** private bounties are seen by their publisher only */
	static boolean visible(JsonObject b, String viewer) {
		return "public".equals(s(b, "bounty_type")) || viewer.equals(s(b, "user_id"));
	}

	static double total(JsonObject b) {
		double sum = Store.money(s(b, "reward"));
		for (JsonElement f : Store.arr(b, "funding")) sum += Store.money(s(f.getAsJsonObject(), "price"));
		return sum;
	}

	static JsonObject filter() {
		JsonArray types = new JsonArray(), order = new JsonArray();
		types.add(obj("title", "全部", "value", "all"));
		types.add(obj("title", "公开", "value", "public"));
		order.add(obj("title", "最新", "value", "time"));
		order.add(obj("title", "金额最高", "value", "reward"));
		return obj("bounty_type", types, "order_by", order);
	}

	/** lecturers first, then by fans */
	static List<JsonObject> powerful(Store st, Views v) {
		List<JsonObject> l = new ArrayList<>(st.t("users"));
		l.sort((x, y) -> {
			int c = s(y, "is_lecturer").compareTo(s(x, "is_lecturer"));
			return c != 0 ? c : v.fans(s(y, "user_id")) - v.fans(s(x, "user_id"));
		});
		return l;
	}

	/** request/bean/SquareData.Bounty.BountyItem */
	static JsonObject bountyItem(Store st, JsonObject b) {
		JsonObject u = st.user(s(b, "user_id"));
		String status = status(b);
		int answers = st.where("answers", x -> s(b, "requirement_id").equals(s(x, "requirement_id"))).size();
		double funding = total(b) - Store.money(s(b, "reward"));
		return obj("requirement_id", s(b, "requirement_id"), "user_id", s(b, "user_id"), "user_icon", s(u, "user_icon"), "title", s(b, "title"),
				"description", s(b, "content"), "image", Store.arr(b, "image"), "reward", Store.money(total(b)), "reward_head", "悬赏",
				"funding", Store.money(funding), "subhead", s(u, "nickname"), "expire", Store.time(Store.num(b, "expire_ts")), "add_time", s(b, "add_time"),
				"status", status, "bounty_type", s(b, "bounty_type"), "is_close", "0".equals(status) ? "0" : "1", "answer", answers > 0 ? "1" : "0",
				"answer_num", answers);
	}

	/** request/bean/BountyInfo */
	static JsonObject bountyInfo(Store st, Views v, JsonObject b, String viewer) {
		String id = s(b, "requirement_id"), status = status(b);
		int answers = st.where("answers", x -> id.equals(s(x, "requirement_id"))).size();
		boolean answered = !st.where("answers", x -> id.equals(s(x, "requirement_id")) && viewer.equals(s(x, "user_id"))).isEmpty();
		return obj("requirement_id", id, "title", s(b, "title"), "headline", s(b, "title"), "description", s(b, "content"), "image", Store.arr(b, "image"),
				"reward", Store.money(total(b)), "reward_str", Views.priceStr(Store.money(total(b))), "add_time", s(b, "add_time"), "status", status,
				"expire", Store.time(Store.num(b, "expire_ts")), "is_answer", answered ? "1" : "0", "answer_num", answers,
				"is_closeable", viewer.equals(s(b, "user_id")) && "0".equals(status) ? "1" : "0", "bounty_type", s(b, "bounty_type"),
				"bounty_type_str", "private".equals(s(b, "bounty_type")) ? "私密" : "公开", "user", v.user(st.user(s(b, "user_id")), viewer),
				"share", v.share("bounty", id, s(b, "title"), s(b, "content"), ""));
	}

	/** request/bean/BountyAnswerData.BontyAnswerItem */
	static JsonObject answerItem(Store st, Views v, JsonObject an, String viewer) {
		JsonObject u = st.user(s(an, "user_id"));
		JsonObject res = st.find("resources", "resource_id", s(an, "resource_id"));
		JsonArray likes = Store.arr(an, "likes");
		return obj("answer_id", s(an, "answer_id"), "requirement_id", s(an, "requirement_id"), "title", s(an, "title"), "content", s(an, "content"),
				"user_id", s(an, "user_id"), "user_icon", s(u, "user_icon"), "nickname", s(u, "nickname"), "add_time", s(an, "add_time"),
				"resource_id", s(res, "resource_id"), "resource_type", s(res, "resource_type"), "resource_duration", s(res, "resource_duration"),
				"image", s(res, "image"), "file_size", s(res, "file_size"), "is_accept", s(an, "is_accept"), "status", s(an, "is_accept"),
				"like", likes.size(), "is_like", Store.has(likes, viewer) ? "1" : "0", "comments", v.comments("answer", s(an, "answer_id")).size(),
				"share", v.share("answer", s(an, "answer_id"), s(an, "title"), s(an, "content"), s(res, "image")));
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
