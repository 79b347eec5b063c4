package com.gardenix.framework;

/**
 * 程序内事件的id，由Event.sendEvent发送，Event.OnEventListener接收
 */
public enum EventId {
	/** 登录成功 */
	LONGIN_ACTION,
	/** 退出登录 */
	LONGOUT_ACTION,
	/** 关注了用户，参数是用户id */
	FOLLOW_ACTION,
	/** 取消关注用户，参数是用户id */
	UNFOLLOW_ACTION,
	/** 新增了一条聊天消息，参数是MQTTChatMsg */
	ADD_MSG,
	/** 支付完成，参数(可无)是订单号或返回地址 */
	PAY_FINISH,
	/** 订单已创建 */
	ORDER_CREATED,
	/** 资源发送设置完成 */
	RESOUCRE_SEND_SETTING_FINISH,
	/** 笔记作品发送完成 */
	SEND_NOTE_WORKS_FINISH,
	/** 群禁言状态改变，参数是MQTTChatMsg */
	SILENCE_NOTIF,
}
