// Part of the API server stand-in (see ApiServer): turns stored records into the shapes the app's
// request/bean classes parse (field names are the JSON keys), as seen by one viewer.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static server.Store.obj;
import static server.Store.s;

class Views {
	final Store st;

	Views(Store st) {
		this.st = st;
	}

	// ---- users ----

	boolean follows(String uid, String target) {
		return !uid.isEmpty() && !st.where("follows", f -> uid.equals(s(f, "user_id")) && target.equals(s(f, "target_id"))).isEmpty();
	}

	int fans(String uid) {
		return st.where("follows", f -> uid.equals(s(f, "target_id"))).size();
	}

	int following(String uid) {
		return st.where("follows", f -> uid.equals(s(f, "user_id"))).size();
	}

	/** request/bean/User */
	JsonObject user(JsonObject u, String viewer) {
		if (u == null) return null;
		String id = s(u, "user_id");
		return obj("user_id", id, "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"), "introduce", s(u, "introduce"),
				"is_follow", follows(viewer, id) ? "1" : "0", "appraise", String.valueOf(appraisals(id).size()),
				"fans", fans(id), "follow", following(id), "user_role", "1".equals(s(u, "is_lecturer")) ? "lecturer" : "user");
	}

	JsonArray users(List<JsonObject> l, String viewer) {
		JsonArray a = new JsonArray();
		for (JsonObject u : l) a.add(user(u, viewer));
		return a;
	}

	/** the rated comments on a user's works */
	List<JsonObject> appraisals(String uid) {
		return st.where("comments", c -> "resource".equals(s(c, "target")) && !s(c, "rating").isEmpty()
				&& uid.equals(s(st.find("resources", "resource_id", s(c, "target_id")), "user_id")));
	}

	// ---- resources ----

	boolean free(JsonObject r) {
		return Store.money(s(r, "price")) <= 0;
	}

	/** a paid order of the viewer for the resource (or for one sent copy of it) */
	JsonObject paidOrder(String viewer, String resourceId) {
		for (JsonObject o : st.t("orders"))
			if (viewer.equals(s(o, "buyer_id")) && "resource".equals(s(o, "order_type")) && resourceId.equals(s(o, "target_id")) && paid(o))
				return o;
		return null;
	}

	static boolean paid(JsonObject order) {
		return "1".equals(s(order, "status")) || "2".equals(s(order, "status"));
	}

	boolean bought(JsonObject r, String viewer, JsonObject snap) {
		if (viewer.equals(s(r, "user_id"))) return true;
		double price = Store.money(snap != null ? s(snap, "price") : s(r, "price"));
		return price <= 0 || (!viewer.isEmpty() && paidOrder(viewer, s(r, "resource_id")) != null);
	}

	/** may the viewer see the resource at all (its level: public, fans_visible, private, as ResourceInfo names them) */
	boolean visible(JsonObject r, String viewer) {
		String owner = s(r, "user_id"), level = s(r, "resource_level");
		if (owner.equals(viewer)) return true;
		if ("private".equals(level)) return paidOrder(viewer, s(r, "resource_id")) != null || received(r, viewer);
		if ("fans_visible".equals(level)) return follows(viewer, owner) || received(r, viewer);
		return true;
	}

	/** sent to the viewer (or to a group the viewer is in) */
	boolean received(JsonObject r, String viewer) {
		String id = s(r, "resource_id");
		for (JsonObject sn : st.t("snapshots"))
			if (id.equals(s(sn, "resource_id")) && sentTo(sn, viewer)) return true;
		return false;
	}

	boolean sentTo(JsonObject sn, String viewer) {
		if (viewer.equals(s(sn, "receive_id"))) return true;
		JsonObject g = st.find("groups", "group_id", s(sn, "receive_id"));
		return g != null && Store.has(Store.arr(g, "members"), viewer);
	}

	/** the sent copy of the resource by that id, when it was sent to the viewer or by the viewer; else null */
	JsonObject snapshot(String snapshotId, String resourceId, String viewer) {
		JsonObject sn = st.find("snapshots", "snapshot_id", snapshotId);
		if (sn == null || viewer.isEmpty() || !resourceId.equals(s(sn, "resource_id"))) return null;
		return viewer.equals(s(sn, "user_id")) || sentTo(sn, viewer) ? sn : null;
	}

	/**
	 * request/bean/ResourceData.Resource; the content urls go to whoever may see the work: the
	 * page plays a work not bought up to its preview end (MediaPlayerView), by is_buy and price
	 */
	JsonObject resource(JsonObject r, String viewer, JsonObject snap) {
		String id = s(r, "resource_id");
		String price = snap != null ? s(snap, "price") : s(r, "price");
		boolean buy = bought(r, viewer, snap);
		JsonObject o = obj("result", "1", "resource_id", id, "resource_lib_id", id, "album_id", s(r, "album_id"), "title", s(r, "title"),
				"description", s(r, "description"), "image", s(r, "image"), "resource_thumb", s(r, "resource_thumb"),
				"resource_type", s(r, "resource_type"), "resource_duration", s(r, "resource_duration"), "file_size", s(r, "file_size"),
				"resource_level", s(r, "resource_level"), "add_time", s(r, "add_time"), "resource_md5", s(r, "resource_md5"),
				"price", Store.money(Store.money(price)), "price_str", priceStr(price), "is_buy", buy ? "1" : "0",
				"to_user_id", s(r, "user_id"), "sell_num", st.where("orders", x -> id.equals(s(x, "target_id")) && paid(x)).size(),
				"appraise", String.valueOf(comments("resource", id).size()),
				"is_appraise", !viewer.isEmpty() && !st.where("comments", c -> "resource".equals(s(c, "target")) && id.equals(s(c, "target_id")) && viewer.equals(s(c, "user_id"))).isEmpty() ? "1" : "0");
		if (buy || visible(r, viewer)) {
			JsonArray urls = Store.arr(r, "resource_urls");
			o.add("resource_urls", urls);
			o.addProperty("resource_url", urls.size() > 0 ? urls.get(0).getAsString() : "");
			o.addProperty("resource_key", s(r, "resource_key"));
		}
		o.addProperty("preview_start", s(snap != null ? snap : r, "preview_start"));
		o.addProperty("preview_end", s(snap != null ? snap : r, "preview_end"));
		if (snap != null) {
			o.addProperty("snapshot_id", s(snap, "snapshot_id"));
			o.addProperty("resource_expire", s(snap, "resource_expire"));
			o.addProperty("msg_id", s(snap, "msg_id"));
			o.addProperty("peer_seq", s(snap, "peer_seq"));
		}
		JsonObject order = viewer.isEmpty() ? null : paidOrder(viewer, id);
		if (order != null) o.addProperty("order_id", s(order, "order_id"));
		return o;
	}

	JsonArray resources(List<JsonObject> l, String viewer) {
		JsonArray a = new JsonArray();
		for (JsonObject r : l) a.add(resource(r, viewer, null));
		return a;
	}

	static String priceStr(String price) {
		double p = Store.money(price);
		return p > 0 ? "￥" + Store.money(p) : "免费";
	}

	// ---- comments ----

	List<JsonObject> comments(String target, String id) {
		return Store.newest(st.where("comments", c -> target.equals(s(c, "target")) && id.equals(s(c, "target_id"))));
	}

	/** request/bean/CommentListData.Comment */
	JsonObject comment(JsonObject c) {
		JsonObject u = st.user(s(c, "user_id"));
		return obj("comment_id", s(c, "comment_id"), "order_id", s(c, "order_id"), "content", s(c, "content"), "add_time", s(c, "add_time"),
				"user_id", s(c, "user_id"), "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"), "rating", s(c, "rating"));
	}

	JsonArray commentList(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject c : l) a.add(comment(c));
		return a;
	}

	// ---- feeds (trends) ----

	JsonObject share(String type, String id, String title, String content, String img) {
		return obj("type", type, "detail_id", id, "title", title, "content", content, "img", img,
				"url", s(st.config, "share_url") + "?type=" + type + "&id=" + id, "sina_content", title);
	}

	/** request/bean/HomeListData.TradeItem */
	JsonObject feed(JsonObject f, String viewer) {
		String id = s(f, "feed_id");
		JsonArray urls = Store.arr(f, "resource_urls");
		JsonArray likes = Store.arr(f, "likes");
		JsonObject o = obj("result", "1", "feed_id", id, "resource_id", s(f, "resource_id"), "content", s(f, "content"), "title", s(f, "title"), "resource_type", s(f, "resource_type"),
				"image", s(f, "image"), "resource_thumb", s(f, "resource_thumb"), "resource_url", urls.size() > 0 ? urls.get(0).getAsString() : "",
				"resource_urls", urls, "resource_num", urls.size(), "resource_duration", s(f, "resource_duration"), "file_size", s(f, "file_size"),
				"resource_key", s(f, "resource_key"), "add_time", s(f, "add_time"), "is_like", Store.has(likes, viewer) ? "1" : "0",
				"like", likes.size(), "is_buy", "1", "price", "0", "price_str", "免费",
				"user", user(st.user(s(f, "user_id")), viewer), "comment", commentList(head(comments("feed", id), 3)),
				"share", share("feed", id, s(f, "title"), s(f, "content"), s(f, "image")));
		return o;
	}

	JsonArray feeds(List<JsonObject> l, String viewer) {
		JsonArray a = new JsonArray();
		for (JsonObject f : l) a.add(feed(f, viewer));
		return a;
	}

	/** a feed is shown to others when public, and to the author always */
	boolean feedVisible(JsonObject f, String viewer) {
		return !"0".equals(s(f, "is_public")) || viewer.equals(s(f, "user_id"));
	}

	static <T> List<T> head(List<T> l, int n) {
		return l.size() <= n ? l : l.subList(0, n);
	}

	// ---- meetings and groups ----

	boolean joined(JsonObject m, String viewer) {
		return !viewer.isEmpty() && (viewer.equals(s(m, "user_id")) || Store.has(Store.arr(m, "joined"), viewer));
	}

	/** request/bean/MettingInfoData */
	JsonObject meeting(JsonObject m, String viewer, boolean detail) {
		String id = s(m, "share_id");
		JsonArray joinedIds = Store.arr(m, "joined");
		boolean join = joined(m, viewer);
		double price = Store.money(s(m, "price"));
		int max = (int) Store.num(m, "max_num");
		boolean full = max > 0 && joinedIds.size() >= max;
		String live = s(m, "live_status");
		JsonObject o = obj("result", "1", "share_id", id, "combo_id", s(m, "combo_id"), "title", s(m, "title"), "content", s(m, "content"),
				"description", s(m, "description"), "image", s(m, "image"), "address", s(m, "address"), "start_time", s(m, "start_time"),
				"show_time", s(m, "start_time"), "show_type", s(m, "show_type"), "join_num", joinedIds.size(), "price", Store.money(price),
				"price_str", priceStr(s(m, "price")), "group_id", join ? s(m, "group_id") : "", "is_join", join ? "1" : "0",
				"is_full", full ? "1" : "0", "is_series", Store.arr(m, "series").size() > 0 ? "1" : "0", "is_combo_buy", "0", "is_separable_buy", "1",
				"live_status", live, "live_status_str", liveStr(live), "live_show_str", liveStr(live), "live_num", s(m, "live_num"),
				"tags", Store.arr(m, "tags"), "user", user(st.user(s(m, "user_id")), viewer),
				"share", share("meeting", id, s(m, "title"), s(m, "content"), s(m, "image")));
		o.get("share").getAsJsonObject().addProperty("lecturer_nickname", s(st.user(s(m, "user_id")), "nickname"));
		o.get("share").getAsJsonObject().addProperty("start_time", s(m, "start_time"));
		// url: the meeting's page in the app; redirect: where a joined viewer goes (the classroom), else the page
		String url = Links.meeting(m), redirect = join ? Links.room(st, m) : url;
		o.addProperty("url", url);
		o.addProperty("redirect", redirect);
		String title = join ? "进入课堂" : full ? "已满员" : "2".equals(live) ? "已结束" : price > 0 ? "立即购买" : "免费报名";
		boolean open = join || (!full && !"2".equals(live));
		// button.redirect: where the button leads; empty when signing up is closed (full or ended)
		o.add("button", obj("title", title, "type", open ? "1" : "0", "redirect", open ? redirect : "", "default_color", "#fffebf27", "press_color", "#fffed268"));
		if (detail) {
			JsonArray cases = new JsonArray();
			for (JsonElement e : joinedIds) if (cases.size() < 10) cases.add(user(st.user(e.getAsString()), viewer));
			o.add("join_case", cases);
			JsonArray series = new JsonArray();
			for (JsonElement e : Store.arr(m, "series")) {
				JsonObject sm = st.find("meetings", "share_id", e.getAsString());
				if (sm != null) series.add(meeting(sm, viewer, false));
			}
			o.add("series", series);
			JsonArray rel = new JsonArray();
			for (JsonObject other : st.where("meetings", x -> !id.equals(s(x, "share_id")) && s(m, "user_id").equals(s(x, "user_id"))))
				if (rel.size() < 3) rel.add(meeting(other, viewer, false));
			o.add("correlation", rel);
		}
		return o;
	}

	static String liveStr(String live) {
		return "1".equals(live) ? "直播中" : "2".equals(live) ? "已结束" : "未开始";
	}

	JsonArray meetings(List<JsonObject> l, String viewer) {
		JsonArray a = new JsonArray();
		for (JsonObject m : l) a.add(meeting(m, viewer, false));
		return a;
	}

	static String role(JsonObject g, String uid) {
		if (uid.equals(s(g, "owner"))) return "admin";
		if (Store.has(Store.arr(g, "managers"), uid)) return "manager";
		if (Store.has(Store.arr(g, "members"), uid)) return "member";
		return "guest";
	}

	JsonObject member(JsonObject g, String uid, String viewer) {
		JsonObject u = user(st.user(uid), viewer);
		if (u != null) u.addProperty("user_role", role(g, uid));
		return u;
	}

	/** request/bean/GroupListData.GroupData */
	JsonObject group(JsonObject g, String viewer) {
		JsonObject m = st.find("meetings", "share_id", s(g, "share_id"));
		String live = m == null ? "" : s(m, "live_status");
		String talk = "2".equals(live) || "1".equals(s(g, "closed")) ? "silence_all_on" : "silence_on".equals(s(g, "silence")) ? "silence_on" : "silence_off";
		JsonArray managers = new JsonArray();
		for (JsonElement e : Store.arr(g, "managers")) managers.add(member(g, e.getAsString(), viewer));
		JsonObject o = obj("result", "1", "group_id", s(g, "group_id"), "barrage_group_id", s(g, "barrage_group_id"), "title", s(g, "title"),
				"identity", role(g, viewer), "user_role", role(g, viewer), "talk_status", talk, "user", member(g, s(g, "owner"), viewer),
				"manager", managers);
		if (g.has("notice")) o.add("notice", g.get("notice"));
		if (m != null) {
			o.add("meeting", obj("share_id", s(m, "share_id"), "live_status", live, "live_status_str", liveStr(live), "live_num", s(m, "live_num"),
					"join_num", Store.arr(m, "joined").size(), "start_time", s(m, "start_time"), "time_remain", remain(m)));
		}
		return o;
	}

	static String remain(JsonObject m) {
		long left = Store.num(m, "start_ts") - Store.now();
		return String.valueOf(Math.max(0, left));
	}
}
