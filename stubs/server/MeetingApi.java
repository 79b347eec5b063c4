// Part of the API server stand-in (see ApiServer): share meetings (courses), joining them, and
// their chat groups with roles, silence, blocks and revokes (common/homepage_index,
// service/meeting_*, user/meeting_*list).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.AccountApi.fail;
import static server.Store.obj;
import static server.Store.s;

class MeetingApi {
	static void register(ApiServer a) {
		Store st = a.store;
		Views v = a.views;

		a.api("/common/homepage_index.php", r -> {
			String show = r.s("show_type"), cls = r.s("classify_type"), status = r.s("status_type");
			List<JsonObject> l = Store.newest(st.where("meetings", m -> (all(show) || show.equals(s(m, "show_type")))
					&& (all(cls) || cls.equals(s(m, "classify_type"))) && (all(status) || status.equals(s(m, "live_status")))));
			JsonObject filter = obj("classify_type", cfg(st, "meeting_classify"), "status_type", cfg(st, "meeting_status"));
			return obj("banner", banners(st, "meeting_banners"), "filter", filter, "list", v.meetings(r.page(l), r.myId()));
		});

		a.api("/service/meeting_info.php", r -> {
			JsonObject m = st.find("meetings", "share_id", r.s("share_id"));
			return m == null ? fail("课程不存在") : v.meeting(m, r.myId(), true);
		});

		a.api("/service/meeting_search.php", r -> {
			String k = r.s("keyword"), show = r.s("show_type");
			SocialApi.logSearch(st, "meeting", k);
			List<JsonObject> l = Store.newest(st.where("meetings", m -> !k.isEmpty() && (s(m, "title").contains(k) || s(m, "content").contains(k))
					&& (all(show) || show.equals(s(m, "show_type")))));
			return obj("list", v.meetings(r.page(l), r.myId()));
		});

		a.api("/service/meeting_operate.php", r -> {
			JsonObject me = r.needLogin();
			String uid = r.myId();
			if ("close".equals(r.s("operate"))) {
				JsonObject m = st.find("meetings", "share_id", r.s("share_id"));
				if (m == null) m = st.find("meetings", "group_id", r.s("group_id")); // the group page names the group only
				if (m == null || !uid.equals(s(m, "user_id"))) return fail("只有讲师可以结束课程");
				close(st, m);
				return obj("message", "课程已结束");
			}
			if (!"join".equals(r.s("operate"))) return fail("未知操作");
			List<JsonObject> toPay = new ArrayList<>();
			int joinedNow = 0;
			for (String id : r.ids("share_id")) {
				JsonObject m = st.find("meetings", "share_id", id);
				if (m == null) return fail("课程不存在");
				if (v.joined(m, uid)) continue;
				if ("2".equals(s(m, "live_status"))) return fail("课程已结束");
				int max = (int) Store.num(m, "max_num");
				if (max > 0 && Store.arr(m, "joined").size() >= max) return fail("报名人数已满");
				if (v.free(m)) {
					join(st, m, uid);
					joinedNow++;
				} else {
					toPay.add(m);
				}
			}
			if (toPay.isEmpty()) return joinedNow == 0 ? fail("你已报名") : obj("message", "报名成功");
			double sum = 0;
			StringBuilder ids = new StringBuilder();
			for (JsonObject m : toPay) {
				sum += Store.money(s(m, "price"));
				ids.append(ids.length() == 0 ? "" : ",").append(s(m, "share_id"));
			}
			JsonObject order = TradeApi.newOrder(st, "meeting", uid, s(toPay.get(0), "user_id"), ids.toString(), "", sum, s(toPay.get(0), "title"));
			return obj("message", "请完成支付", "pay_url", TradeApi.payUrl(st, order));
		});

		a.api("/user/meeting_list.php", r -> {
			String owner = r.s("target_id").isEmpty() ? r.myId() : r.s("target_id");
			return obj("list", v.meetings(r.page(Store.newest(st.where("meetings", m -> owner.equals(s(m, "user_id"))))), r.myId()));
		});

		a.api("/user/meeting_join_list.php", r -> {
			String owner = r.s("target_id").isEmpty() ? r.myId() : r.s("target_id");
			boolean trades = "trade_list".equals(r.s("list_type"));
			List<JsonObject> l = Store.newest(st.where("meetings", m -> Store.has(Store.arr(m, "joined"), owner)
					&& (!trades || !paidOrders(st, owner, s(m, "share_id")).isEmpty())));
			JsonArray list = v.meetings(r.page(l), r.myId());
			if (trades) {
				for (JsonElement e : list) {
					JsonObject o = e.getAsJsonObject();
					JsonArray action = new JsonArray();
					action.add(obj("title", "进入课堂", "type", "1", "url", Links.room(st, st.find("meetings", "share_id", s(o, "share_id")))));
					o.add("action", action);
				}
			}
			return obj("list", list);
		});

		a.api("/user/meeting_manager_list.php", r -> {
			r.needLogin();
			return obj("list", v.meetings(r.page(Store.newest(st.where("meetings", m -> {
				JsonObject g = st.find("groups", "group_id", s(m, "group_id"));
				return r.myId().equals(s(m, "user_id")) || g != null && Store.has(Store.arr(g, "managers"), r.myId());
			}))), r.myId()));
		});

		// ---- groups ----

		a.api("/service/meeting_group_list.php", r -> {
			String uid = r.s("user_id");
			JsonArray list = new JsonArray();
			for (JsonObject g : st.where("groups", g -> !Views.role(g, uid).equals("guest"))) list.add(v.group(g, uid));
			return obj("list", list);
		});

		a.api("/service/meeting_group_info.php", r -> {
			JsonObject g = st.find("groups", "group_id", r.s("group_id"));
			return g == null ? fail("群组不存在") : v.group(g, r.myId());
		});

		a.api("/service/meeting_group_members.php", r -> {
			JsonObject g = st.find("groups", "group_id", r.s("group_id"));
			if (g == null) return fail("群组不存在");
			List<String> ids = new ArrayList<>();
			for (JsonElement e : Store.arr(g, "members")) ids.add(e.getAsString());
			JsonArray list = new JsonArray();
			for (String id : r.page(ids)) {
				JsonObject u = v.member(g, id, r.myId());
				if (u != null) list.add(u);
			}
			return obj("list", list);
		});

		a.api("/service/meeting_group_active.php", r -> {
			JsonObject g = st.find("groups", "group_id", r.s("group_id"));
			if (g == null) g = st.find("groups", "share_id", r.s("share_id"));
			return g == null ? fail("群组不存在") : obj("join_num", Store.arr(g, "members").size());
		});

		a.api("/service/meeting_group_operate.php", r -> {
			r.needLogin();
			JsonObject g = st.find("groups", "group_id", r.s("group_id"));
			if (g == null) return fail("群组不存在");
			String role = Views.role(g, r.myId()), op = r.s("operate");
			boolean admin = role.equals("admin"), manage = admin || role.equals("manager");
			switch (op) {
				case "close": {
					if (!admin) return fail("只有群主可以关闭");
					JsonObject m = st.find("meetings", "share_id", s(g, "share_id"));
					if (m != null) close(st, m);
					else g.addProperty("closed", "1");
					return obj("message", "已关闭");
				}
				case "revoke": {
					JsonObject msg = null;
					for (JsonObject x : st.t("messages")) if (r.s("msg_id").equals(s(x, "msg_id")) && s(g, "group_id").equals(s(x, "peer"))) msg = x;
					if (msg == null) return fail("消息不存在");
					if (!manage && !r.myId().equals(s(msg, "sender"))) return fail("没有权限撤回");
					msg.addProperty("revoked", "1");
					st.pushMessage(r.myId(), s(g, "group_id"), true, "withdraw", obj("withdraw_msg_id", s(msg, "msg_id")));
					return obj("message", "已撤回");
				}
				case "silence_on":
				case "silence_off":
					if (!manage) return fail("没有权限");
					g.addProperty("silence", op);
					// the members' apps learn the new talk status from a group_state message
					st.pushMessage(r.myId(), s(g, "group_id"), true, "group_state", obj("group_state", op));
					return obj("message", op.equals("silence_on") ? "已开启禁言" : "已解除禁言");
				case "block":
				case "unblock": {
					if (!manage) return fail("没有权限");
					JsonArray blocked = Store.arr(g, "blocked");
					for (String t : r.ids("target_id")) {
						Store.remove(blocked, t);
						if (op.equals("block") && !Views.role(g, t).equals("admin")) blocked.add(t);
					}
					return obj("message", op.equals("block") ? "已禁言" : "已解除禁言");
				}
			}
			return fail("未知操作");
		});
	}

	static boolean all(String v) {
		return v.isEmpty() || v.equals("all");
	}

	static JsonArray cfg(Store st, String key) {
		return st.config.has(key) ? st.config.getAsJsonArray(key) : new JsonArray();
	}

	/** the config's banners, each with the link of the record it names */
	static JsonArray banners(Store st, String key) {
		JsonArray out = new JsonArray();
		for (JsonElement e : cfg(st, key)) out.add(Links.target(st, e.getAsJsonObject()));
		return out;
	}

	static List<JsonObject> paidOrders(Store st, String uid, String shareId) {
		return st.where("orders", o -> "meeting".equals(s(o, "order_type")) && uid.equals(s(o, "buyer_id")) && Views.paid(o)
				&& java.util.Arrays.asList(s(o, "target_id").split(",")).contains(shareId));
	}

	/** the user joins the meeting and its chat group */
	static void join(Store st, JsonObject m, String uid) {
		JsonArray joined = Store.arr(m, "joined");
		if (!Store.has(joined, uid)) joined.add(uid);
		JsonObject g = st.find("groups", "group_id", s(m, "group_id"));
		if (g != null && !Store.has(Store.arr(g, "members"), uid)) Store.arr(g, "members").add(uid);
	}

	/** the live ends: the group's talk status becomes silence_all_on */
	static void close(Store st, JsonObject m) {
		m.addProperty("live_status", "2");
		JsonObject g = st.find("groups", "group_id", s(m, "group_id"));
		if (g != null) g.addProperty("closed", "1");
	}
}
