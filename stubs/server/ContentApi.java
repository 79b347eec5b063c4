// Part of the API server stand-in (see ApiServer): works ("creations"/resources), albums, their
// comments and favourites, sending works to chats, the showcase/story/treasure lists and the cloud
// space (albums/*, service/resource_*, service/exhibitor_list, service/search_creations,
// user/favor_list, common/get_space_info, common/get_resource_lib_info).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.AccountApi.fail;
import static server.Store.obj;
import static server.Store.s;

class ContentApi {
	static final String[] TYPES = {"image", "voice", "video", "file"};

	static void register(ApiServer a) {
		Store st = a.store;
		Views v = a.views;

		a.api("/albums/albums_list.php", r -> {
			// the app asks for its own albums (no target_id) without a token: then user_id names them
			String owner = !r.s("target_id").isEmpty() ? r.s("target_id") : !r.myId().isEmpty() ? r.myId() : r.s("user_id");
			boolean all = owner.equals(r.myId()) && "1".equals(r.s("show_private"));
			if (owner.equals(r.myId())) for (String t : TYPES) defaultAlbum(st, owner, t);
			JsonArray list = new JsonArray();
			for (JsonObject al : r.page(st.where("albums", x -> owner.equals(s(x, "user_id"))))) list.add(album(st, v, al, r.myId(), all));
			return obj("list", list);
		});

		a.api("/albums/albums_operate.php", r -> {
			JsonObject me = r.needLogin();
			String op = r.s("operate");
			if (op.equals("add")) {
				String type = r.s("album_type");
				if (r.s("title").isEmpty()) return fail("专辑名称还没填写");
				if (!java.util.Arrays.asList(TYPES).contains(type)) return fail("请选择专辑分类");
				JsonObject al = st.add("albums", "album_id", obj("user_id", r.myId(), "title", r.s("title"), "album_type", type));
				return album(st, v, al, r.myId(), true);
			}
			JsonObject al = st.find("albums", "album_id", r.s("album_id"));
			if (al == null || !r.myId().equals(s(al, "user_id"))) return fail("专辑不存在");
			if (op.equals("edit")) {
				if (r.s("title").isEmpty()) return fail("专辑名称还没填写");
				al.addProperty("title", r.s("title"));
				return obj("message", "已保存");
			}
			if (op.equals("delete")) {
				if ("1".equals(s(al, "is_default"))) return fail("默认专辑不能删除");
				st.t("albums").remove(al);
				JsonObject def = defaultAlbum(st, r.myId(), s(al, "album_type"));
				for (JsonObject res : st.where("resources", x -> s(al, "album_id").equals(s(x, "album_id"))))
					res.addProperty("album_id", s(def, "album_id"));
				return obj("message", "已删除");
			}
			return fail("未知操作");
		});

		a.api("/albums/creations_list.php", r -> {
			JsonObject al = st.find("albums", "album_id", r.s("album_id"));
			String owner = !r.s("target_id").isEmpty() ? r.s("target_id") : al != null ? s(al, "user_id") : r.myId();
			boolean all = owner.equals(r.myId()) && "1".equals(r.s("show_private"));
			// fans-only works are listed to everyone (AlbumPage masks them and asks to follow); their detail needs the follow
			List<JsonObject> l = Store.newest(st.where("resources", x -> owner.equals(s(x, "user_id"))
					&& (al == null || s(al, "album_id").equals(s(x, "album_id"))) && (all || v.visible(x, r.myId()) || "fans_visible".equals(s(x, "resource_level")))));
			// the owner's albums of this album's type, this one first (AlbumPage takes the type from the
			// first and offers the rest as targets to move works to)
			JsonArray albums = new JsonArray();
			if (al != null) albums.add(album(st, v, al, r.myId(), all));
			for (JsonObject x : st.where("albums", x -> owner.equals(s(x, "user_id")) && x != al && (al == null || s(al, "album_type").equals(s(x, "album_type")))))
				albums.add(album(st, v, x, r.myId(), all));
			return obj("is_follow", v.follows(r.myId(), owner) ? "1" : "0", "list", v.resources(r.page(l), r.myId()), "albums", albums);
		});

		a.api("/albums/creations_operate.php", r -> {
			JsonObject me = r.needLogin();
			String op = r.s("operate"), uid = r.myId();
			if (op.equals("delete") || op.equals("move")) {
				// AlbumPage deletes or moves all chosen works in one call: resource_id "id1,id2,..."
				List<JsonObject> chosen = new ArrayList<>();
				for (String id : r.s("resource_id").split(",")) {
					JsonObject x = st.find("resources", "resource_id", id.trim());
					if (x == null || !v.visible(x, uid)) return fail("作品不存在");
					if (!uid.equals(s(x, "user_id"))) return fail(op.equals("delete") ? "只能删除自己的作品" : "专辑不存在");
					chosen.add(x);
				}
				JsonObject al = st.find("albums", "album_id", r.s("album_id"));
				if (op.equals("move") && (al == null || !uid.equals(s(al, "user_id")))) return fail("专辑不存在");
				for (JsonObject x : chosen) {
					if (op.equals("move")) {
						x.addProperty("album_id", s(al, "album_id"));
					} else {
						st.t("resources").remove(x);
						st.t("favors").removeIf(f -> s(x, "resource_id").equals(s(f, "resource_id")));
					}
				}
				return obj("message", op.equals("move") ? "已移动" : "已删除");
			}
			JsonObject res = st.find("resources", "resource_id", r.s("resource_id"));
			if (res == null || !v.visible(res, uid)) return fail("作品不存在");
			boolean mine = uid.equals(s(res, "user_id"));
			switch (op) {
				case "favor":
				case "unfavor":
					st.t("favors").removeIf(f -> uid.equals(s(f, "user_id")) && s(res, "resource_id").equals(s(f, "resource_id")));
					if (op.equals("favor")) st.add("favors", "favor_id", obj("user_id", uid, "resource_id", s(res, "resource_id")));
					return obj("message", op.equals("favor") ? "已收藏" : "已取消收藏");
				case "edit": {
					if (!mine) return fail("只能编辑自己的作品");
					for (String k : new String[] {"title", "price", "image", "resource_level", "resource_thumb", "description"})
						if (r.str(k) != null) res.addProperty(k, r.s(k));
					JsonObject al = st.find("albums", "album_id", r.s("album_id"));
					if (al != null && uid.equals(s(al, "user_id"))) res.addProperty("album_id", s(al, "album_id"));
					return obj("message", "已保存");
				}
				case "appraise": {
					if (mine) return fail("不能点评自己的作品");
					if (r.s("content").isEmpty()) return fail("请填写点评内容");
					JsonObject order = v.paidOrder(uid, s(res, "resource_id"));
					if (!v.free(res) && order == null) return fail("购买后才能点评");
					st.add("comments", "comment_id", obj("target", "resource", "target_id", s(res, "resource_id"), "user_id", uid,
							"content", r.s("content"), "rating", r.s("rating").isEmpty() ? "5" : r.s("rating"), "order_id", s(order, "order_id")));
					// the order's "appraise" action goes once the buyer has appraised the work
					if (order != null) order.addProperty("appraised", "1");
					return obj("message", "点评成功");
				}
			}
			return fail("未知操作");
		});

		a.api("/albums/creations_info.php", r -> {
			JsonObject res = st.find("resources", "resource_id", r.s("resource_id"));
			JsonObject snap = v.snapshot(r.s("snapshot_id"), r.s("resource_id"), r.myId());
			if (res == null || !(v.visible(res, r.myId()) || snap != null)) return fail("作品不存在或已删除");
			JsonObject o = v.resource(res, r.myId(), snap);
			String id = s(res, "resource_id");
			o.add("user", v.user(st.user(s(res, "user_id")), r.myId()));
			o.add("share", v.share("resource", id, s(res, "title"), s(res, "description"), s(res, "image")));
			o.addProperty("like", st.where("favors", f -> id.equals(s(f, "resource_id"))).size());
			o.addProperty("is_favor", st.where("favors", f -> id.equals(s(f, "resource_id")) && r.myId().equals(s(f, "user_id"))).isEmpty() ? "0" : "1");
			o.addProperty("pay_url", TradeApi.payUrl(st, "resource", id, r.s("snapshot_id")));
			return o;
		});

		a.api("/albums/creations_appraise.php", r -> {
			List<JsonObject> l = v.comments("resource", r.s("resource_id"));
			double sum = 0;
			int n = 0;
			for (JsonObject c : l) if (!s(c, "rating").isEmpty()) { sum += Store.money(s(c, "rating")); n++; }
			return obj("total", l.size(), "appraise", n == 0 ? "" : String.format("%.1f", sum / n), "list", v.commentList(r.page(l)));
		});

		a.api("/albums/treasure_list.php", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject u : r.page(st.where("users", u -> "1".equals(s(u, "is_lecturer"))))) list.add(professional(st, v, u, r.myId()));
			return obj("list", list);
		});

		a.api("/albums/story_list.php", r -> obj("title", "听故事", "list", stories(st, v, r.page(stories(st, v, r.myId())), r.myId())));

		a.api("/albums/showcase_index.php", r -> {
			JsonArray pros = new JsonArray();
			for (JsonObject u : Views.head(st.where("users", u -> "1".equals(s(u, "is_lecturer"))), 4)) pros.add(professional(st, v, u, r.myId()));
			// "更多" opens the whole story list (StoryTellingListPage) and the lecturers' treasures (ProfessionalsTreasures)
			return obj("title", "橱窗", "banner", MeetingApi.banners(st, "showcase_banners"),
					"story", obj("title", "听故事", "more", Links.app(Links.WORKS_LIST), "list", stories(st, v, Views.head(stories(st, v, r.myId()), 4), r.myId())),
					"treasure", obj("title", "达人私货", "more", Links.app(Links.TREASURES), "list", pros));
		});

		// the viewer's own library, newest first, of one type ("resource_type")
		a.api("/service/exhibitor_list.php", r -> {
			r.needLogin();
			String type = r.s("resource_type");
			List<JsonObject> l = Store.newest(st.where("resources", x -> r.myId().equals(s(x, "user_id")) && (type.isEmpty() || type.equals(s(x, "resource_type")))));
			return obj("list", v.resources(r.page(l), r.myId()));
		});

		a.api("/common/get_resource_lib_info.php", r -> {
			String id = r.s("resource_lib_id").isEmpty() ? r.s("resource_id") : r.s("resource_lib_id");
			JsonObject res = st.find("resources", "resource_id", id);
			if (res == null || !v.visible(res, r.myId())) return fail("资源不存在");
			return v.resource(res, r.myId(), null);
		});

		a.api("/service/search_creations.php", r -> {
			String k = r.s("keywords");
			SocialApi.logSearch(st, "creation", k);
			List<JsonObject> l = Store.newest(st.where("resources", x -> !"private".equals(s(x, "resource_level")) && v.visible(x, r.myId())
					&& !k.isEmpty() && (s(x, "title").contains(k) || s(x, "description").contains(k))));
			return obj("list", v.resources(r.page(l), r.myId()));
		});

		a.api("/user/favor_list.php", r -> {
			r.needLogin();
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject f : Store.newest(st.where("favors", f -> r.myId().equals(s(f, "user_id"))))) {
				JsonObject res = st.find("resources", "resource_id", s(f, "resource_id"));
				if (res != null && v.visible(res, r.myId())) l.add(res);
			}
			return obj("list", v.resources(r.page(l), r.myId()));
		});

		a.api("/common/get_space_info.php", r -> {
			r.needLogin();
			return obj("total_space", quota(st), "used_space", used(st, r.myId()));
		});

		// a new work sent to a user or group (resource_send), or a library work sent again (resource_send_multiple)
		a.api("/service/resource_send.php", r -> {
			r.needLogin();
			JsonObject custom = null;
			if (!r.s("custom_id").isEmpty()) {
				custom = st.find("tailors", "custom_id", r.s("custom_id"));
				if (custom == null || !r.myId().equals(s(custom, "receive_user_id")) || !"0".equals(TradeApi.tailorStatus(custom)))
					return obj("result", DataResultCodes.CUSTOMIZE_CANCELLED, "message", "定制已取消");
			}
			String type = r.s("resource_type");
			JsonObject al = st.find("albums", "album_id", r.s("album_id"));
			if (al == null || !r.myId().equals(s(al, "user_id"))) al = defaultAlbum(st, r.myId(), type);
			JsonObject res = newResource(st, r, r.myId(), s(al, "album_id"), r.s("price"));
			if (res == null) return obj("result", DataResultCodes.SPACE, "message", "云储存空间不足");
			return send(st, v, r, res, custom);
		});

		a.api("/service/resource_send_multiple.php", r -> {
			r.needLogin();
			JsonObject res = st.find("resources", "resource_id", r.s("resource_id"));
			if (res == null || !r.myId().equals(s(res, "user_id"))) return fail("作品不存在");
			JsonObject custom = null;
			if (!r.s("custom_id").isEmpty()) {
				custom = st.find("tailors", "custom_id", r.s("custom_id"));
				if (custom == null || !r.myId().equals(s(custom, "receive_user_id")) || !"0".equals(TradeApi.tailorStatus(custom)))
					return obj("result", DataResultCodes.CUSTOMIZE_CANCELLED, "message", "定制已取消");
			}
			if (!r.s("resource_level").isEmpty()) res.addProperty("resource_level", r.s("resource_level"));
			return send(st, v, r, res, custom);
		});
	}

	/** codes of request/DataResult the data "result" can carry */
	static class DataResultCodes {
		static final String SPACE = "-10", CUSTOMIZE_CANCELLED = "-20";
	}

	static JsonObject album(Store st, Views v, JsonObject al, String viewer, boolean all) {
		List<JsonObject> res = Store.newest(st.where("resources", x -> s(al, "album_id").equals(s(x, "album_id")) && (all || v.visible(x, viewer))));
		return obj("result", "1", "album_id", s(al, "album_id"), "title", s(al, "title"), "album_type", s(al, "album_type"),
				"cover", res.isEmpty() ? "" : s(res.get(0), "image"), "total", res.size(), "total_str", res.size() + "个私货");
	}

	static JsonObject defaultAlbum(Store st, String uid, String type) {
		for (JsonObject al : st.t("albums"))
			if (uid.equals(s(al, "user_id")) && type.equals(s(al, "album_type")) && "1".equals(s(al, "is_default"))) return al;
		return st.add("albums", "album_id", obj("user_id", uid, "title", "默认专辑", "album_type", type, "is_default", "1"));
	}

	static long quota(Store st) {
		return st.config.has("space_quota") ? st.config.get("space_quota").getAsLong() : 1L << 30;
	}

	static long used(Store st, String uid) {
		long n = 0;
		for (JsonObject x : st.where("resources", x -> uid.equals(s(x, "user_id")))) n += Store.num(x, "file_size");
		return n;
	}

	/** a library work from the request's fields; null when it does not fit the cloud space */
	static JsonObject newResource(Store st, Req r, String uid, String albumId, String price) {
		long size = (long) Store.money(r.s("file_size"));
		if (used(st, uid) + size > quota(st)) return null;
		JsonArray urls = r.arr("resource_url");
		String level = r.s("resource_level").isEmpty() ? "public" : r.s("resource_level");
		return st.add("resources", "resource_id", obj("user_id", uid, "album_id", albumId, "title", r.s("title"),
				"description", r.s("description"), "resource_type", r.s("resource_type"), "image", r.s("image"),
				"resource_thumb", r.s("resource_thumb"), "resource_urls", urls, "resource_key", r.s("resource_key"),
				"price", Store.money(Store.money(price)), "resource_level", level, "file_size", size,
				"resource_duration", r.s("resource_duration"), "resource_md5", r.s("resource_md5"),
				"preview_start", r.s("preview_start"), "preview_end", r.s("preview_end")));
	}

	/** the sent copy (snapshot) of a work and its chat message to the receiving user or group */
	static JsonObject send(Store st, Views v, Req r, JsonObject res, JsonObject custom) {
		String to = custom != null ? s(custom, "send_user_id") : r.s("receive_id");
		boolean group = "group".equals(r.s("receive_type"));
		JsonObject o;
		if (to.isEmpty()) {
			o = v.resource(res, r.myId(), null);
		} else {
			if (group) {
				JsonObject g = st.find("groups", "group_id", to);
				if (g == null || !Store.has(Store.arr(g, "members"), r.myId())) return fail("你不在该群组中");
			} else if (st.user(to) == null) return fail("接收人不存在");
			String price = r.str("price") != null ? r.s("price") : s(res, "price");
			JsonObject snap = st.add("snapshots", "snapshot_id", obj("resource_id", s(res, "resource_id"), "user_id", r.myId(),
					"receive_id", to, "receive_type", group ? "group" : "client", "price", Store.money(Store.money(price)),
					"preview_start", r.s("preview_start"), "preview_end", r.s("preview_end"), "resource_expire", r.s("resource_expire"),
					"custom_id", custom == null ? "" : s(custom, "custom_id")));
			JsonObject msg = st.pushMessage(r.myId(), to, group, "custom", obj("type", "resource", "resource_lib_id", s(res, "resource_id"),
					"resource_id", s(res, "resource_id"), "snapshot_id", s(snap, "snapshot_id"), "price", s(snap, "price"),
					"restype", s(res, "resource_type"), "title", s(res, "title"), "description", s(res, "description"), "img_thumb", s(res, "resource_thumb")));
			snap.addProperty("msg_id", s(msg, "msg_id"));
			snap.addProperty("peer_seq", s(msg, "peer_seq"));
			if (custom != null) {
				custom.addProperty("status", "1");
				custom.addProperty("resource_id", s(res, "resource_id"));
				custom.addProperty("snapshot_id", s(snap, "snapshot_id"));
			}
			o = v.resource(res, r.myId(), snap);
		}
		o.addProperty("result", "1");
		o.addProperty("message", "发送成功");
		return o;
	}

	/** public voice works, newest first */
	static List<JsonObject> stories(Store st, Views v, String viewer) {
		return Store.newest(st.where("resources", x -> "voice".equals(s(x, "resource_type")) && "public".equals(s(x, "resource_level"))));
	}

	/** ShowCaseHomeData.StoryListItem */
	static JsonArray stories(Store st, Views v, List<JsonObject> l, String viewer) {
		JsonArray a = new JsonArray();
		for (JsonObject x : l) {
			JsonObject res = v.resource(x, viewer, null);
			JsonObject u = st.user(s(x, "user_id"));
			res.addProperty("story_id", s(x, "resource_id"));
			res.addProperty("user_id", s(x, "user_id"));
			res.addProperty("nickname", s(u, "nickname"));
			res.addProperty("url", Links.resource(s(x, "resource_id")));
			res.add("user", v.user(u, viewer));
			a.add(res);
		}
		return a;
	}

	/** ProfessionalsListData.Professionals: a lecturer and the works they sell */
	static JsonObject professional(Store st, Views v, JsonObject u, String viewer) {
		JsonArray treasures = new JsonArray();
		for (JsonObject x : Views.head(Store.newest(st.where("resources", x -> s(u, "user_id").equals(s(x, "user_id"))
				&& "public".equals(s(x, "resource_level")) && !v.free(x))), 3)) {
			treasures.add(obj("title", s(x, "title"), "resource_id", s(x, "resource_id"), "resource_type", s(x, "resource_type"),
					"price", s(x, "price"), "price_str", Views.priceStr(s(x, "price")), "image", s(x, "image"),
					"url", Links.resource(s(x, "resource_id"))));
		}
		return obj("user_id", s(u, "user_id"), "nickname", s(u, "nickname"), "user_icon", s(u, "user_icon"), "introduc", s(u, "introduce"),
				"url", Links.user(s(u, "user_id")), "treasure", treasures);
	}
}
