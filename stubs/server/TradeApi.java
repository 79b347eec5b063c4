// Part of the API server stand-in (see ApiServer): orders and trades, consults (red-packet
// questions), customizations, frozen income and the payment pages (trade/*,
// service/tailor_*, service/personal_info, user/personal_list, payment.example). Purchases make
// unpaid orders; nothing here marks one paid: only ApiServer.markPaid (a test's call) does.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static server.AccountApi.fail;
import static server.Store.obj;
import static server.Store.s;

class TradeApi {
	static final long CUSTOMIZE_DAYS = 7;

	static void register(ApiServer a) {
		Store st = a.store;
		Views v = a.views;

		a.api("/trade/resource_purchasing.php", r -> {
			JsonObject me = r.needLogin();
			JsonObject res = st.find("resources", "resource_id", r.s("resource_id"));
			JsonObject snap = v.snapshot(r.s("snapshot_id"), r.s("resource_id"), r.myId());
			if (res == null || !(v.visible(res, r.myId()) || snap != null)) return fail("作品不存在或已删除");
			if (r.myId().equals(s(res, "user_id"))) return fail("不能购买自己的作品");
			JsonObject o = v.resource(res, r.myId(), snap);
			o.add("balance", obj("title", "余额", "value", s(me, "balance")));
			if (v.bought(res, r.myId(), snap)) {
				JsonObject paid = v.paidOrder(r.myId(), s(res, "resource_id"));
				o.addProperty("result", "1");
				o.addProperty("message", "已购买");
				if (paid != null) o.addProperty("order_id", s(paid, "order_id"));
				return o;
			}
			double price = Store.money(snap != null ? s(snap, "price") : s(res, "price"));
			JsonObject order = null;
			for (JsonObject x : st.t("orders"))
				if (r.myId().equals(s(x, "buyer_id")) && "0".equals(s(x, "status")) && s(res, "resource_id").equals(s(x, "target_id"))
						&& s(snap, "snapshot_id").equals(s(x, "snapshot_id"))) order = x;
			if (order == null) order = newOrder(st, "resource", r.myId(), s(res, "user_id"), s(res, "resource_id"), s(snap, "snapshot_id"), price, s(res, "title"));
			o.addProperty("result", "2");
			o.addProperty("message", "请完成支付");
			o.addProperty("order_id", s(order, "order_id"));
			return o;
		});

		a.api("/trade/trade_buy_list.php", r -> trades(st, v, r, true));
		a.api("/trade/trade_sell_list.php", r -> trades(st, v, r, false));

		a.api("/trade/trade_operate.php", r -> {
			r.needLogin();
			JsonObject order = st.find("orders", "order_id", r.s("target_id"));
			if (order == null) return fail("订单不存在");
			boolean buyer = r.myId().equals(s(order, "buyer_id")), seller = r.myId().equals(s(order, "seller_id"));
			String status = s(order, "status");
			switch (r.s("operate")) {
				case "complain":
					if (!buyer || !Views.paid(order)) return fail("只能投诉已支付的订单");
					if (order.has("complain")) return fail("该订单已投诉");
					if (r.s("reason").isEmpty()) return fail("请选择投诉原因");
					order.add("complain", obj("reason", r.s("reason"), "content", r.s("description"), "reply", ""));
					return obj("message", "投诉已提交");
				case "unfrozen":
					if (!seller || !"1".equals(s(order, "frozen"))) return fail("没有可解冻的收入");
					if (!frozenable(st, order)) return fail("买家验收后或" + unfreezeDays(st) + "天后才能解冻");
					order.addProperty("frozen", "0");
					JsonObject u = st.user(r.myId());
					u.addProperty("balance", Store.money(Store.money(s(u, "balance")) + Store.money(s(order, "price"))));
					return obj("message", "已解冻");
				case "cancel":
					if (!buyer || !"0".equals(status)) return fail("只能取消未支付的订单");
					st.t("orders").remove(order);
					return obj("message", "订单已取消");
			}
			return fail("未知操作");
		});

		a.api("/trade/trade_frozen_list.php", r -> {
			JsonObject me = r.needLogin();
			List<JsonObject> l = Store.newest(st.where("orders", o -> r.myId().equals(s(o, "seller_id")) && "1".equals(s(o, "frozen"))));
			double sum = 0;
			JsonArray list = new JsonArray();
			for (JsonObject o : l) sum += Store.money(s(o, "price"));
			for (JsonObject o : r.page(l))
				list.add(obj("frozen_id", s(o, "order_id"), "title", s(o, "title"), "price", s(o, "price"), "add_time", s(o, "add_time"),
						"reason", frozenable(st, o) ? "可解冻" : "买家验收后或" + unfreezeDays(st) + "天后可解冻", "frozenable", frozenable(st, o) ? "1" : "0",
						"trade_type", s(o, "order_type"), "user_id", s(o, "buyer_id")));
			JsonArray balance = new JsonArray();
			balance.add(obj("title", "可用余额", "value", s(me, "balance")));
			balance.add(obj("title", "冻结金额", "value", Store.money(sum)));
			return obj("title", "冻结收入", "balance", balance, "list", list);
		});

		// ---- reports (a report of type "trade" is the buyer's complaint about the order) ----

		a.api("/service/feedback_report_reason.php", r -> {
			JsonObject reasons = st.config.getAsJsonObject("report_reasons");
			String type = r.s("type");
			return obj("list", reasons.has(type) ? reasons.get(type) : reasons.get("default"));
		});

		a.api("/service/feedback_report.php", r -> {
			r.needLogin();
			String type = r.s("type"), id = r.s("detail_id");
			if (r.s("reason").isEmpty()) return fail("请选择举报原因");
			if (type.equals("trade")) {
				JsonObject order = st.find("orders", "order_id", id);
				if (order == null || !r.myId().equals(s(order, "buyer_id")) || !Views.paid(order)) return fail("只能投诉已支付的订单");
				if (order.has("complain")) return fail("该订单已投诉");
				order.add("complain", obj("reason", r.s("reason"), "content", r.s("content"), "reply", ""));
			} else if (type.equals("user") && (st.user(id) == null || id.equals(r.myId()))) {
				return fail("用户不存在");
			}
			st.add("reports", "report_id", obj("user_id", r.myId(), "type", type, "detail_id", id, "reason", r.s("reason"), "content", r.s("content")));
			return obj("message", "已提交，我们会尽快处理");
		});

		// ---- consults ----

		a.api("/trade/personal_service.php", r -> {
			r.needLogin();
			JsonObject to = st.user(r.s("target_id"));
			if (to == null || r.myId().equals(r.s("target_id"))) return fail("请选择讨教的人");
			// a voice question comes with media_url and no title
			if (r.s("title").isEmpty() && r.s("media_url").isEmpty()) return fail("请填写问题");
			double price = Store.money(r.s("price"));
			if (price <= 0) return fail("请设置红包金额");
			if (price < Store.money(s(to, "charge"))) return fail("红包金额不能低于" + Store.money(Store.money(s(to, "charge"))) + "元");
			JsonObject c = st.add("consults", "consult_id", obj("send_user_id", r.myId(), "receive_user_id", s(to, "user_id"),
					"title", r.s("title"), "content", richText(r), "price", Store.money(price), "media_url", r.s("media_url"),
					"media_duration", r.s("media_duration"), "status", "0"));
			JsonObject order = newOrder(st, "consult", r.myId(), s(to, "user_id"), s(c, "consult_id"), "", price, r.s("title"));
			c.addProperty("order_id", s(order, "order_id"));
			return obj("consult_id", s(c, "consult_id"), "title", s(c, "title"), "content", s(c, "content"), "price", s(c, "price"),
					"target_id", s(to, "user_id"), "media_url", s(c, "media_url"), "media_duration", s(c, "media_duration"), "pay_url", payUrl(st, order));
		});

		a.api("/trade/personal_reply.php", r -> {
			r.needLogin();
			JsonObject c = st.find("consults", "consult_id", r.s("consult_id"));
			if (c == null || !r.myId().equals(s(c, "receive_user_id"))) return fail("讨教不存在");
			if (!"1".equals(status(st, c))) return fail("该讨教不能回复");
			// a text answer is its title (plus optional rich content), a voice answer its media_url
			if (r.s("title").isEmpty() && richText(r).isEmpty() && r.s("media_url").isEmpty()) return fail("请填写回复");
			c.add("reply", obj("consult_id", s(c, "consult_id"), "title", r.s("title"), "content", richText(r),
					"media_url", r.s("media_url"), "media_duration", r.s("media_duration")));
			c.addProperty("status", "8");
			st.pushMessage(r.myId(), s(c, "send_user_id"), false, "custom", obj("type", "consult", "consult_id", s(c, "consult_id"),
					"price", s(c, "price"), "title", s(c, "title"), "content", r.s("title"), "des", "查看回复"));
			return obj("message", "回复成功");
		});

		a.api("/user/personal_list.php", r -> {
			r.needLogin();
			boolean received = "receive".equals(r.s("personal_type"));
			List<JsonObject> l = Store.newest(st.where("consults", c -> received ? r.myId().equals(s(c, "receive_user_id")) && !"0".equals(s(c, "status"))
					: r.myId().equals(s(c, "send_user_id"))));
			JsonArray list = new JsonArray();
			for (JsonObject c : r.page(l)) {
				JsonObject other = st.user(received ? s(c, "send_user_id") : s(c, "receive_user_id"));
				list.add(obj("consult_id", s(c, "consult_id"), "title", s(c, "title"), "user_id", s(other, "user_id"), "user_name", s(other, "nickname"),
						"add_time", s(c, "add_time"), "price", s(c, "price"), "status", status(st, c), "status_str", consultStr(status(st, c)),
						"send_user", consultUser(st, s(c, "send_user_id")), "receive_user", consultUser(st, s(c, "receive_user_id"))));
			}
			return obj("title", received ? "收到红包讨教" : "我的红包讨教", "rule", s(st.config.getAsJsonObject("links"), "consult_rule"), "list", list);
		});

		a.api("/service/personal_info.php", r -> {
			r.needLogin();
			JsonObject c = st.find("consults", "consult_id", r.s("consult_id"));
			if (c == null || !(r.myId().equals(s(c, "send_user_id")) || r.myId().equals(s(c, "receive_user_id")))) return fail("讨教不存在");
			String status = status(st, c);
			JsonObject o = obj("consult_id", s(c, "consult_id"), "title", s(c, "title"), "content", s(c, "content"), "status", status,
					"status_str", consultStr(status), "status_description", "1".equals(status) ? "等待回复" : "", "price", s(c, "price"),
					"price_str", Views.priceStr(s(c, "price")), "media_url", s(c, "media_url"), "media_duration", s(c, "media_duration"),
					"send_user", consultUser(st, s(c, "send_user_id")), "receive_user", consultUser(st, s(c, "receive_user_id")));
			if (c.has("reply")) o.add("reply", c.get("reply"));
			return o;
		});

		// ---- customizations ----

		a.api("/service/tailor_edit.php", r -> {
			r.needLogin();
			JsonObject to = st.user(r.s("to_user_id"));
			if (to == null || r.myId().equals(r.s("to_user_id"))) return fail("请选择定制的人");
			if (r.s("description").isEmpty()) return fail("请填写定制内容");
			double price = Store.money(r.s("price"));
			if (price <= 0) return fail("请设置定制金额");
			JsonObject c = st.add("tailors", "custom_id", obj("send_user_id", r.myId(), "receive_user_id", s(to, "user_id"),
					"description", r.s("description"), "images", r.s("images"), "price", Store.money(price), "status", "0"));
			c.addProperty("expire_ts", Store.num(c, "add_ts") + CUSTOMIZE_DAYS * 86400);
			st.pushMessage(r.myId(), s(to, "user_id"), false, "custom", obj("type", "customize", "customize_id", s(c, "custom_id"),
					"price", s(c, "price"), "image", s(c, "images"), "title", "私人定制", "content", s(c, "description"), "des", "查看私人定制", "state", ""));
			return tailor(st, c, r.myId());
		});

		a.api("/service/tailor_info.php", r -> {
			r.needLogin();
			JsonObject c = st.find("tailors", "custom_id", r.s("custom_id"));
			if (c == null || !(r.myId().equals(s(c, "send_user_id")) || r.myId().equals(s(c, "receive_user_id")))) return fail("定制不存在");
			return tailor(st, c, r.myId());
		});

		a.api("/service/tailor_list.php", r -> {
			r.needLogin();
			boolean received = "receive".equals(r.s("type"));
			String f = r.s("tailor_status");
			List<JsonObject> l = Store.newest(st.where("tailors", c -> r.myId().equals(s(c, received ? "receive_user_id" : "send_user_id"))
					&& inFilter(tailorStatus(c), f)));
			JsonArray list = new JsonArray();
			for (JsonObject c : r.page(l)) list.add(tailor(st, c, r.myId()));
			return obj("list", list);
		});

		a.api("/service/tailor_operate.php", r -> {
			// the app sends no access_token here (RequestUtils.operateCustomize): user_id names who acts
			String uid = r.me != null ? r.myId() : r.s("user_id");
			JsonObject c = st.find("tailors", "custom_id", r.s("custom_id"));
			if (c == null) return fail("定制不存在");
			if (!"0".equals(tailorStatus(c))) return fail("该定制已不能操作");
			if ("cancel".equals(r.s("operate")) && uid.equals(s(c, "send_user_id"))) c.addProperty("status", "12");
			else if ("reject".equals(r.s("operate")) && uid.equals(s(c, "receive_user_id"))) c.addProperty("status", "11");
			else return fail("没有权限");
			return obj("message", "12".equals(s(c, "status")) ? "已取消" : "已拒绝");
		});

		a.api("/service/tailor_edit_setting.php", r -> {
			JsonObject me = r.needLogin();
			double frozen = 0;
			for (JsonObject o : st.where("orders", o -> r.myId().equals(s(o, "seller_id")) && "1".equals(s(o, "frozen")))) frozen += Store.money(s(o, "price"));
			// balance: the whole yuan a reward or customization (a whole-yuan amount) may take from it
			return obj("user_id", r.myId(), "nickname", s(me, "nickname"), "balance", String.valueOf((long) Math.floor(Store.money(s(me, "balance")))), "balance_str", "余额￥" + s(me, "balance"),
					"unfreeze", Store.money(frozen), "is_auditing", "0", "recharge", s(st.config.getAsJsonObject("links"), "recharge"),
					"description", "定制金额在对方发送作品并由你购买后支付");
		});

		// ---- payment provider pages ----

		a.web("payment.example", "/bank/payment/verify.php", r -> {
			JsonObject order = st.find("orders", "order_sn", r.query.get("payment_no"));
			return obj("status", order == null ? "-1" : "0".equals(s(order, "status")) ? "0" : "1", "payment_no", r.query.get("payment_no"));
		});

		// This pay page only shows the order's title, price and paid state (or, with no order, the
		// work's title and price) and takes no payment, unlike a payment provider's pay page,
		// which collects one; nothing in this handler changes the order, so its status stays "0"
		// until settle runs.
		a.web("payment.example", "/bank/payment/pay.php", r -> {
			JsonObject order = st.find("orders", "order_sn", r.query.get("payment_no"));
			String what;
			if (order != null) what = s(order, "title") + "，" + Views.priceStr(s(order, "price")) + "，" + ("0".equals(s(order, "status")) ? "未支付" : "已支付");
			else {
				JsonObject res = st.find("resources", "resource_id", r.query.get("id"));
				JsonObject snap = st.find("snapshots", "snapshot_id", r.query.get("snapshot_id"));
				what = res == null ? "订单不存在" : s(res, "title") + "，" + Views.priceStr(snap != null ? s(snap, "price") : s(res, "price"));
			}
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body><p>" + esc(what)
					+ "</p><p>此环境没有支付渠道。</p></body></html>";
			return new ApiServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		});
	}

	// ---- orders ----

	static JsonObject newOrder(Store st, String type, String buyer, String seller, String target, String snapshot, double price, String title) {
		JsonObject o = st.add("orders", "order_id", obj("order_type", type, "buyer_id", buyer, "seller_id", seller, "target_id", target,
				"snapshot_id", snapshot, "price", Store.money(price), "title", title, "status", "0"));
		o.addProperty("order_sn", "XK" + s(o, "order_id"));
		return o;
	}

	static String payUrl(Store st, JsonObject order) {
		return s(st.config, "pay_page") + "?payment_no=" + s(order, "order_sn");
	}

	/** the pay page of an item before its order exists (the work detail's pay_url) */
	static String payUrl(Store st, String type, String id, String snapshot) {
		return s(st.config, "pay_page") + "?type=" + type + "&id=" + id + "&snapshot_id=" + snapshot;
	}

	/** an order paid (the payment notice): the buyer gets what was bought, the seller's income is frozen */
	static boolean settle(ApiServer a, String orderIdOrSn) {
		Store st = a.store;
		JsonObject o = st.find("orders", "order_id", orderIdOrSn);
		if (o == null) o = st.find("orders", "order_sn", orderIdOrSn);
		if (o == null || !"0".equals(s(o, "status"))) return false;
		o.addProperty("status", "1");
		o.addProperty("paid_ts", Store.now());
		o.addProperty("frozen", "1");
		String buyer = s(o, "buyer_id");
		switch (s(o, "order_type")) {
			case "meeting":
				for (String id : s(o, "target_id").split(",")) {
					JsonObject m = st.find("meetings", "share_id", id);
					if (m != null) MeetingApi.join(st, m, buyer);
				}
				break;
			case "consult": {
				JsonObject c = st.find("consults", "consult_id", s(o, "target_id"));
				if (c != null) {
					c.addProperty("status", "1");
					c.addProperty("paid_ts", Store.now());
					st.pushMessage(buyer, s(c, "receive_user_id"), false, "custom", obj("type", "consult", "consult_id", s(c, "consult_id"),
							"price", s(c, "price"), "title", s(c, "title"), "content", s(c, "title"), "des", "查看红包讨教"));
				}
				break;
			}
			case "resource": {
				JsonObject snap = st.find("snapshots", "snapshot_id", s(o, "snapshot_id"));
				JsonObject c = snap == null ? null : st.find("tailors", "custom_id", s(snap, "custom_id"));
				if (c != null) c.addProperty("status", "8");
				break;
			}
		}
		return true;
	}

	static long unfreezeDays(Store st) {
		return st.config.has("unfreeze_days") ? st.config.get("unfreeze_days").getAsLong() : 7;
	}

	static boolean frozenable(Store st, JsonObject o) {
		return "2".equals(s(o, "status")) || Store.num(o, "paid_ts") + unfreezeDays(st) * 86400 <= Store.now();
	}

	static String orderStr(JsonObject o) {
		if (o.has("complain")) return "已投诉";
		switch (s(o, "status")) {
			case "0": return "待支付";
			case "1": return "已支付";
			case "2": return "已完成";
			case "3": return "已退款";
		}
		return "";
	}

	static final String[][] ORDER_TYPES = {{"resource", "私货"}, {"meeting", "课程"}, {"consult", "红包讨教"}};

	/** request/bean/TradeData of the user's purchases (buyer) or sales */
	static JsonObject trades(Store st, Views v, Req r, boolean buyer) {
		r.needLogin();
		// the order pages ask without a type: they list 私货 (resource) orders; "all" lists every type
		String type = r.s("order_type").isEmpty() ? "resource" : r.s("order_type"), status = r.s("order_status"), creation = r.s("creation_id");
		boolean byResType = java.util.Arrays.asList(ContentApi.TYPES).contains(status);
		List<JsonObject> l = Store.newest(st.where("orders", o -> {
			if (!r.myId().equals(s(o, buyer ? "buyer_id" : "seller_id"))) return false;
			if (!type.isEmpty() && !type.equals("all") && !type.equals(s(o, "order_type"))) return false;
			if (!creation.isEmpty() && !creation.equals(s(o, "target_id"))) return false;
			if (byResType) return "resource".equals(s(o, "order_type")) && status.equals(s(st.find("resources", "resource_id", s(o, "target_id")), "resource_type"));
			return status.isEmpty() || status.equals("all") || status.equals(s(o, "status"));
		}));
		JsonArray list = new JsonArray();
		for (JsonObject o : r.page(l)) {
			JsonObject other = st.user(s(o, buyer ? "seller_id" : "buyer_id"));
			String typeStr = "";
			for (String[] t : ORDER_TYPES) if (t[0].equals(s(o, "order_type"))) typeStr = t[1];
			JsonArray detail = new JsonArray(), action = new JsonArray();
			detail.add(obj("title", "金额：", "value", Views.priceStr(s(o, "price"))));
			detail.add(obj("title", "下单时间：", "value", s(o, "add_time")));
			if (buyer && Views.paid(o)) {
				if ("resource".equals(s(o, "order_type")) && !"1".equals(s(o, "appraised"))) action.add(obj("title", "评价", "value", "appraise"));
				if (!o.has("complain")) action.add(obj("title", "投诉", "value", "complain"));
			}
			JsonObject info = obj("order_id", s(o, "order_id"), "order_type", s(o, "order_type"), "order_type_str", typeStr,
					"status_str", orderStr(o), "resource_id", s(o, "target_id"), "snapshot_id", s(o, "snapshot_id"),
					"user_id", s(other, "user_id"), "nickname", s(other, "nickname"), "detail", detail, "action", action,
					"complain", o.get("complain"));
			JsonObject res = "resource".equals(s(o, "order_type")) ? st.find("resources", "resource_id", s(o, "target_id")) : null;
			if (res != null) {
				JsonObject rv = v.resource(res, r.myId(), st.find("snapshots", "snapshot_id", s(o, "snapshot_id")));
				info.add("creation", obj("resource_id", s(res, "resource_id"), "title", s(res, "title"), "price", s(o, "price"),
						"price_str", Views.priceStr(s(o, "price")), "cover", s(res, "image"), "file_size", s(res, "file_size"),
						"snapshot_id", s(o, "snapshot_id"), "resource_type", s(res, "resource_type"), "resource_duration", s(res, "resource_duration"),
						"resource_num", Store.arr(res, "resource_urls").size(), "resource_key", s(rv, "resource_key"),
						"resource_urls", rv.has("resource_urls") ? rv.get("resource_urls") : new JsonArray()));
			}
			list.add(info);
		}
		JsonArray statuses = new JsonArray(), types = new JsonArray();
		statuses.add(obj("value", "all", "title", "全部"));
		statuses.add(obj("value", "0", "title", "待支付"));
		statuses.add(obj("value", "1", "title", "已支付"));
		statuses.add(obj("value", "2", "title", "已完成"));
		types.add(obj("value", "all", "title", "全部"));
		for (String[] t : ORDER_TYPES) types.add(obj("value", t[0], "title", t[1]));
		return obj("title", buyer ? "我买到的" : "我卖出的", "filter", obj("order_status", statuses, "order_type", types), "list", list);
	}

	// ---- consults and customizations ----

	/** the rich content the app posts (a JSON array of parts); no parts is no content */
	static String richText(Req r) {
		return r.arr("content").size() == 0 ? "" : r.s("content");
	}

	static long expireDays(Store st) {
		return st.config.has("consult_days") ? st.config.get("consult_days").getAsLong() : 3;
	}

	/** a paid consult with no reply runs out after consult_days; its red packet goes back (order refunded) */
	static String status(Store st, JsonObject c) {
		if ("1".equals(s(c, "status")) && Store.num(c, "paid_ts") + expireDays(st) * 86400 < Store.now()) {
			c.addProperty("status", "7");
			JsonObject o = st.find("orders", "order_id", s(c, "order_id"));
			if (o != null) {
				o.addProperty("status", "3");
				o.addProperty("frozen", "0");
			}
		}
		return s(c, "status");
	}

	static String consultStr(String status) {
		switch (status) {
			case "0": return "待支付";
			case "1": return "待回复";
			case "7": return "已过期";
			case "8": return "已回复";
		}
		return "";
	}

	static JsonObject consultUser(Store st, String uid) {
		JsonObject u = st.user(uid);
		return obj("user_id", uid, "user_name", s(u, "nickname"), "user_icon", s(u, "user_icon"));
	}

	/** a waiting customization runs out CUSTOMIZE_DAYS after it was made */
	static String tailorStatus(JsonObject c) {
		if ("0".equals(s(c, "status")) && Store.num(c, "expire_ts") > 0 && Store.num(c, "expire_ts") < Store.now()) c.addProperty("status", "13");
		return s(c, "status");
	}

	static boolean inFilter(String status, String f) {
		switch (f) {
			case "start": return status.equals("0");
			case "reply": return status.equals("1");
			case "finish": return status.equals("8");
			case "close": return status.equals("7") || status.equals("11") || status.equals("12") || status.equals("13");
		}
		return true;
	}

	static final String[][] TAILOR_STR = {{"0", "等待回复"}, {"1", "已回复"}, {"7", "已关闭"}, {"8", "已完成"}, {"11", "已拒绝"}, {"12", "已取消"}, {"13", "已过期"}};

	/** request/bean/CustomizeData; user_* is the other side */
	static JsonObject tailor(Store st, JsonObject c, String viewer) {
		String status = tailorStatus(c), str = "";
		for (String[] t : TAILOR_STR) if (t[0].equals(status)) str = t[1];
		JsonObject send = st.user(s(c, "send_user_id")), recv = st.user(s(c, "receive_user_id"));
		JsonObject other = viewer.equals(s(c, "send_user_id")) ? recv : send;
		return obj("custom_id", s(c, "custom_id"), "title", "私人定制", "description", s(c, "description"), "price", s(c, "price"),
				"price_str", Views.priceStr(s(c, "price")), "status", status, "status_str", str, "add_time", s(c, "add_time"),
				"expire", Store.time(Store.num(c, "expire_ts")), "images", s(c, "images"), "resource_id", s(c, "resource_id"),
				"snapshot_id", s(c, "snapshot_id"), "user_id", s(other, "user_id"), "user_icon", s(other, "user_icon"), "nickname", s(other, "nickname"),
				"receive_user_id", s(recv, "user_id"), "receive_user_nickname", s(recv, "nickname"),
				"send_user_id", s(send, "user_id"), "send_user_nickname", s(send, "nickname"));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
