// Part of the API server stand-in (see ApiServer): people and what they post: profiles, follows
// and fans, trends (feeds), appraisals, learning state, chat history, recommendations and
// user/keyword search (user/*, common/homepage_user|trends|interest,
// service/search_user, service/search_hotspot).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.AccountApi.fail;
import static server.Store.obj;
import static server.Store.s;

class SocialApi {
	static void register(ApiServer a) {
		Store st = a.store;
		Views v = a.views;

		a.api("/user/user_index.php", r -> {
			String target = r.s("buyer_id");
			JsonObject u = target.isEmpty() ? r.needLogin() : st.user(target);
			if (u == null) return fail("用户不存在");
			String uid = s(u, "user_id");
			List<JsonObject> rated = v.appraisals(uid);
			double sum = 0;
			for (JsonObject c : rated) sum += Store.money(s(c, "rating"));
			JsonObject o = obj("user_id", uid, "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"), "point", s(u, "point"),
					"introduce", s(u, "introduce"), "add_time", s(u, "add_time"), "is_follow", v.follows(r.myId(), uid) ? "1" : "0",
					"is_lecturer", "1".equals(s(u, "is_lecturer")) ? "1" : "0",
					"is_manager", st.where("groups", g -> Store.has(Store.arr(g, "managers"), uid) || uid.equals(s(g, "owner"))).isEmpty() ? "0" : "1",
					"is_auditing", "0", "trends", obj("fans", v.fans(uid), "follow", v.following(uid)),
					"appraise", obj("title", "综合评分", "value", rated.isEmpty() ? "0.0" : String.format("%.1f", sum / rated.size()),
							"rule", s(st.config.getAsJsonObject("links"), "appraise_rule")));
			if (uid.equals(r.myId())) {
				o.addProperty("balance", s(u, "balance"));
				o.addProperty("coins", s(u, "coins"));
				o.addProperty("charge", s(u, "charge"));
				o.addProperty("trade_num", rated.size() + "条评价，共" + st.where("orders", x -> uid.equals(s(x, "seller_id")) && Views.paid(x)).size() + "笔交易");
				for (String k : new String[] {"wallet_url", "recharge", "customer_service", "lecturer_apply", "invite_newbie", "meeting_apply"})
					o.addProperty(k, s(st.config.getAsJsonObject("links"), k));
			}
			return o;
		});

		a.api("/user/user_profile_edit.php", r -> {
			JsonObject me = r.needLogin();
			if (r.str("nickname") != null && r.s("nickname").isEmpty()) return fail("昵称不能为空");
			for (String k : new String[] {"nickname", "introduce", "user_icon", "charge"}) if (r.str(k) != null) me.addProperty(k, r.s(k));
			return obj("message", "保存成功");
		});

		a.api("/user/user_list.php", r -> {
			JsonArray list = new JsonArray();
			for (String id : r.ids("user_list")) {
				JsonObject u = st.user(id);
				if (u != null) list.add(obj("user_id", id, "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"), "point", s(u, "point"),
						"introduce", s(u, "introduce"), "add_time", s(u, "add_time"), "is_lecturer", "1".equals(s(u, "is_lecturer")) ? "1" : "0"));
			}
			return obj("list", list);
		});

		a.api("/user/follow_operate.php", r -> {
			r.needLogin();
			boolean follow = "follow".equals(r.s("operate"));
			int n = 0;
			for (String t : r.ids("target_id")) {
				if (t.equals(r.myId()) || st.user(t) == null) continue;
				st.t("follows").removeIf(f -> r.myId().equals(s(f, "user_id")) && t.equals(s(f, "target_id")));
				if (follow) st.add("follows", "follow_id", obj("user_id", r.myId(), "target_id", t));
				n++;
			}
			return n == 0 ? fail(follow ? "不能关注该用户" : "操作失败") : obj("message", follow ? "已关注" : "已取消关注");
		});

		a.api("/user/follow_list.php", r -> {
			String owner = r.s("target_id").isEmpty() ? r.needLogin().get("user_id").getAsString() : r.s("target_id");
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject f : Store.newest(st.where("follows", f -> owner.equals(s(f, "user_id"))))) l.add(st.user(s(f, "target_id")));
			return obj("list", v.users(r.page(l), r.myId()));
		});

		a.api("/user/fans_list.php", r -> {
			String owner = r.s("target_id").isEmpty() ? r.needLogin().get("user_id").getAsString() : r.s("target_id");
			return obj("list", v.users(r.page(fans(st, owner)), r.myId()));
		});

		a.api("/user/fans_search.php", r -> {
			r.needLogin();
			String k = r.s("keywords");
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject u : fans(st, r.myId())) if (!k.isEmpty() && (s(u, "nickname").contains(k) || s(u, "user_id").equals(k))) l.add(u);
			return obj("list", v.users(r.page(l), r.myId()));
		});

		// ---- trends (feeds) ----

		a.api("/user/trends_add.php", r -> {
			r.needLogin();
			JsonArray urls = r.arr("resource_url");
			if (r.s("content").isEmpty() && urls.size() == 0) return fail("动态内容不能为空");
			JsonObject f = st.add("feeds", "feed_id", obj("user_id", r.myId(), "content", r.s("content"), "title", r.s("title"),
					"resource_type", r.s("resource_type"), "resource_urls", urls, "resource_thumb", r.s("resource_thumb"), "image", r.s("image"),
					"resource_key", r.s("resource_key"), "file_size", r.s("file_size"), "resource_duration", r.s("resource_duration"),
					"is_public", "0".equals(r.s("is_public")) ? "0" : "1", "likes", new JsonArray()));
			JsonObject o = v.feed(f, r.myId());
			o.addProperty("message", "发布成功");
			return o;
		});

		a.api("/user/appraise_list.php", r -> {
			String owner = r.s("buyer_id").isEmpty() ? r.myId() : r.s("buyer_id");
			JsonArray list = new JsonArray();
			for (JsonObject c : r.page(Store.newest(v.appraisals(owner)))) {
				JsonObject u = st.user(s(c, "user_id"));
				JsonObject res = st.find("resources", "resource_id", s(c, "target_id"));
				list.add(obj("review_id", s(c, "comment_id"), "rating", s(c, "rating"), "order_id", s(c, "order_id"), "add_time", s(c, "add_time"),
						"content", s(c, "content"), "user_id", s(c, "user_id"), "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"),
						"resource", res == null ? null : v.resource(res, r.myId(), null)));
			}
			return obj("title", "评价", "list", list);
		});

		a.api("/user/learning_state.php", r -> {
			JsonObject u = r.s("target_id").isEmpty() ? r.needLogin() : st.user(r.s("target_id"));
			if (u == null) return fail("用户不存在");
			String uid = s(u, "user_id");
			List<JsonObject> joined = st.where("meetings", m -> Store.has(Store.arr(m, "joined"), uid));
			int meetings = joined.size();
			int tasks = st.where("works", w -> uid.equals(s(w, "user_id"))).size();
			java.util.Set<String> lecturers = new java.util.HashSet<>();
			for (JsonObject m : joined) lecturers.add(s(m, "user_id"));
			int bought = st.where("orders", o -> uid.equals(s(o, "buyer_id")) && "resource".equals(s(o, "order_type")) && Views.paid(o)).size();
			// the four cells of the learning page: tasks, lecturers met, courses, works bought
			JsonArray info = new JsonArray();
			info.add(obj("title", "完成任务", "value", tasks));
			info.add(obj("title", "遇见讲师", "value", lecturers.size()));
			info.add(obj("title", "参加课程", "value", meetings));
			info.add(obj("title", "购买私货", "value", bought));
			return obj("user_icon", s(u, "user_icon"), "state_info", info,
					"description", obj("first", s(u, "nickname"), "second", "已参加" + meetings + "节课", "third", "完成" + tasks + "个任务"),
					"share", v.share("learning", uid, s(u, "nickname") + "的学习状态", "已参加" + meetings + "节课", s(u, "user_icon")));
		});

		// ---- chat history (the messages the messaging part and this server stored) ----

		a.api("/user/message_history_list.php", r -> {
			r.needLogin();
			Map<String, JsonObject> last = new LinkedHashMap<>();
			for (JsonObject m : st.t("messages")) {
				if ("group".equals(s(m, "to"))) continue;
				String peer = peerOf(m, r.myId());
				if (peer != null && !cleared(st, r.myId(), peer, m)) last.put(peer, m);
			}
			List<JsonObject> l = new ArrayList<>(last.values());
			Collections.reverse(l);
			return obj("list", strings(r.page(l)));
		});

		a.api("/user/message_history.php", r -> {
			r.needLogin();
			String peer = r.s("receiver_id");
			return obj("list", strings(window(r, st.where("messages", m -> !"group".equals(s(m, "to")) && peer.equals(peerOf(m, r.myId()))
					&& !cleared(st, r.myId(), peer, m)))));
		});

		a.api("/user/meeting_group_history.php", r -> {
			r.needLogin();
			// a meeting group or its barrage group
			JsonObject g = st.find("groups", "group_id", r.s("group_id")) != null ? st.find("groups", "group_id", r.s("group_id")) : st.find("groups", "barrage_group_id", r.s("group_id"));
			if (g == null || Views.role(g, r.myId()).equals("guest")) return fail("你不在该群组中");
			return obj("list", strings(window(r, st.where("messages", m -> "group".equals(s(m, "to")) && r.s("group_id").equals(s(m, "peer")) && !"group_state".equals(s(m, "type"))
					&& !"1".equals(s(m, "revoked"))))));
		});

		a.api("/user/history_operate.php", r -> {
			r.needLogin();
			if (!"removechat".equals(r.s("operate"))) return fail("未知操作");
			st.t("cleared").removeIf(c -> r.myId().equals(s(c, "user_id")) && r.s("target_id").equals(s(c, "peer")));
			st.add("cleared", "clear_id", obj("user_id", r.myId(), "peer", r.s("target_id"), "before", Store.now()));
			return obj("message", "已清除");
		});

		// ---- recommendations and search ----

		a.api("/common/homepage_user.php", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject t : r.page(types(st))) {
				List<JsonObject> us = st.where("users", u -> s(t, "type_id").equals(s(u, "type_id")));
				list.add(obj("title", s(t, "title"), "type_id", s(t, "type_id"), "list", v.users(Views.head(us, 6), r.myId())));
			}
			return obj("list", list);
		});

		a.api("/user/user_type_recommend.php", r -> {
			String type = r.s("type_id");
			JsonObject t = null;
			for (JsonObject x : types(st)) if (type.equals(s(x, "type_id"))) t = x;
			List<JsonObject> us = st.where("users", u -> type.isEmpty() ? !s(u, "type_id").isEmpty() : type.equals(s(u, "type_id")));
			us.sort((x, y) -> v.fans(s(y, "user_id")) - v.fans(s(x, "user_id")));
			return obj("title", t == null ? "推荐顽主" : s(t, "title"), "list", v.users(r.page(us), r.myId()));
		});

		a.api("/common/homepage_trends.php", r -> {
			List<JsonObject> l = Store.newest(st.where("feeds", f -> !"0".equals(s(f, "is_public"))));
			l.sort((x, y) -> Store.arr(y, "likes").size() - Store.arr(x, "likes").size());
			return obj("list", v.feeds(r.page(l), r.myId()));
		});

		a.api("/common/homepage_interest.php", r -> {
			r.needLogin();
			return obj("list", v.feeds(r.page(Store.newest(st.where("feeds", f -> v.follows(r.myId(), s(f, "user_id")) && v.feedVisible(f, r.myId())))), r.myId()));
		});

		a.api("/service/search_user.php", r -> {
			String k = r.s("keywords");
			logSearch(st, "user", k);
			JsonArray list = new JsonArray();
			for (JsonObject u : r.page(st.where("users", u -> !k.isEmpty() && (s(u, "nickname").contains(k) || s(u, "user_id").equals(k)))))
				list.add(obj("user_id", s(u, "user_id"), "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"), "introduce", s(u, "introduce"),
						"is_follow", v.follows(r.myId(), s(u, "user_id")) ? "1" : "0"));
			return obj("list", list);
		});

		a.api("/service/search_hotspot.php", r -> obj("meeting", hot(st, "meeting"), "user", hot(st, "user"), "creation", hot(st, "creation")));
	}

	static List<JsonObject> fans(Store st, String owner) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject f : Store.newest(st.where("follows", f -> owner.equals(s(f, "target_id"))))) l.add(st.user(s(f, "user_id")));
		return l;
	}

	static List<JsonObject> types(Store st) {
		List<JsonObject> l = new ArrayList<>();
		if (st.config.has("user_types")) for (JsonElement e : st.config.getAsJsonArray("user_types")) l.add(e.getAsJsonObject());
		return l;
	}

	/** the other side of a one-to-one message, or null when the user is not in it */
	static String peerOf(JsonObject m, String uid) {
		if (uid.equals(s(m, "sender"))) return s(m, "peer");
		if (uid.equals(s(m, "peer"))) return s(m, "sender");
		return null;
	}

	static boolean cleared(Store st, String uid, String peer, JsonObject m) {
		for (JsonObject c : st.t("cleared"))
			if (uid.equals(s(c, "user_id")) && peer.equals(s(c, "peer")) && Store.num(m, "time") <= Store.num(c, "before")) return true;
		return false;
	}

	/** messages between start_time and end_time (seconds or milliseconds), paged; is_forward "1" pages back from the end */
	static List<JsonObject> window(Req r, List<JsonObject> l) {
		long start = sec(r.s("start_time")), end = sec(r.s("end_time"));
		List<JsonObject> in = new ArrayList<>();
		for (JsonObject m : l) {
			long t = Store.num(m, "time");
			if (t >= start && (end == 0 || t <= end)) in.add(m);
		}
		in.sort((x, y) -> Long.compare(Store.num(x, "time"), Store.num(y, "time")));
		if ("1".equals(r.s("is_forward"))) {
			Collections.reverse(in);
			List<JsonObject> p = r.page(in);
			Collections.reverse(p);
			return p;
		}
		return r.page(in);
	}

	static long sec(String v) {
		long n = (long) Store.money(v);
		return n > 100000000000L ? n / 1000 : n;
	}

	static JsonArray strings(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject m : l) a.add(m.toString());
		return a;
	}

	static void logSearch(Store st, String kind, String word) {
		if (!word.isEmpty()) st.add("searches", "search_id", obj("kind", kind, "word", word));
	}

	/** the most searched words of a kind, then the configured ones */
	static JsonArray hot(Store st, String kind) {
		Map<String, Integer> n = new LinkedHashMap<>();
		for (JsonObject x : st.where("searches", x -> kind.equals(s(x, "kind")))) n.merge(s(x, "word"), 1, Integer::sum);
		List<String> words = new ArrayList<>(n.keySet());
		words.sort((x, y) -> n.get(y) - n.get(x));
		JsonObject cfg = st.config.getAsJsonObject("hot_words");
		if (cfg != null && cfg.has(kind)) for (JsonElement e : cfg.getAsJsonArray(kind)) if (!words.contains(e.getAsString())) words.add(e.getAsString());
		JsonArray a = new JsonArray();
		for (String w : Views.head(words, 10)) a.add(obj("name", w));
		return a;
	}
}
