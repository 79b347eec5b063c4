/*
 * Holds one chat message as a flat set of public fields for text, voice, image, video, location,
 * resource, card and group content. String constants name the message types and destinations, and
 * int constants give direction and send or read status. The class is also its own Comparator,
 * ordering two messages by ascending msgSeq and treating any other pair as equal.
 */
package com.gardenix.common.mqttchat;

import java.util.Comparator;

public class MQTTChatMsg implements Comparator<Object> {
	/**
	 * The default type of -1 matches neither constant until a direction is set.
	 */
	public static final int TYPE_SEND=1, TYPE_RECEIVE=2;
	public static final int STATUS_SENDFAIL = 0, STATUS_SENDOK=1, STATUS_READED = 2, STATUS_UNREADED=3;
	/**
	 * Shares the value "withdraw" with MSGTYPE_WITHDRAW, so a bare string comparison cannot tell a
	 * status from a type.
	 */
	public static final String MSG_STATUS_WITHDRAW = "withdraw";
	public static final String MSGTYPE_SYSTEMNOTIFY = "system_notify";
	public static final String MSGTYPE_WITHDRAW = "withdraw";
	
	public static final String MSGTYPE_TEXT = "text";
	public static final String MSGTYPE_LOCATION = "location";
	public static final String MSGTYPE_SOUND = "sound";
	public static final String MSGTYPE_IMAGE = "image";
	public static final String MSGTYPE_VIDEO = "video";
	public static final String MSGTYPE_RESOURCE = "resource";
	public static final String MSGTYPE_REPLY = "reply";
	public static final String MSGTYPE_TIPS = "tips";
	public static final String MSGTYPE_CUSTOM = "custom";
	public static final String MSGTYPE_NOTIFY = "notify";
	public static final String MSGTYPE_SYSTEM = "sysmsg";
	public static final String MSGTYPE_FORCEOFFLINE = "force_offline";
	public static final String MSGTYPE_CONSULT = "consult";
	public static final String MSGTYPE_CARD = "card";
	public static final String MSGTYPE_CUSTOMIZE = "customize";
	// 安卓离线消息类型
	public static final String MSGTYPE_OFFLINEMSG = "android_notify";
	public static final String MSG_TO_CLIENT = "client";
	public static final String MSG_TO_GROUP = "group";
	public static final String MSGTYPE_GROUP_STATE =  "group_state";
	public static final String MSGTYPE_SHARE =  "share";
	public static final String MSGTYPE_SYSTEM_MSG =  "system_msg";
	public static final String MSGTYPE_SYSTEM_TIPS =  "system_tips";
	
	public String id;
	public String uid;
	public int type=-1;
	public long time;
	public String content;
	/**
	 * Defaults to the same value as MSGTYPE_TEXT.
	 */
	public String msgType="text";
	/**
	 * The default of -1 sorts an unsequenced message before any message with a sequence of zero or
	 * more.
	 */
	public int msgSeq=-1;

	/**
	 * A new message starts as sent OK, and its voice part starts as unread.
	 */
	public int status=STATUS_SENDOK;
	public String sound;
	public int soundLength;
	public int soundStatus=STATUS_UNREADED;

	public String lat;
	public String lon;
	public String image;
	public String smallImage;
	public String video;
	
	public String thumbUrl;
	public String imageUrl;
	public String soundUrl;
	public String videoUrl;
	public String url;
	
	public String msgDst; // 消息接收者
	public String msgSrc; // 消息发送者
	public String groupState;
	public String groupId;//组群Id
	public String systemMsgDetail;//系统消息的内容
	
	public String orgImageUrl;
	public String orgImage;
	public String thumb;
	public String snapshotId;
	public String resId;
	
	public String price;
	public String des;
	public String resKey;
	public String typeId;
	public String typeDes;
	public String resType;
	
	public String typeState;
	public String cardText1, cardText2, cardText3;
	public int cardStyle;
	public String cardTitle;
	public String assistId;//辅助消息
	public String resMsgId;
	public String serMsgId;
	public String wifiUrl;
	@Override
	public int compare(Object lhs, Object rhs) {
		if(lhs instanceof MQTTChatMsg && rhs instanceof MQTTChatMsg){
			// The difference gives the order: lhs 5 and rhs 3 return 2, so lhs sorts after rhs.
			return ((MQTTChatMsg) lhs).msgSeq - ((MQTTChatMsg) rhs).msgSeq;
		}
		// Any pair that is not two MQTTChatMsg instances counts as equal, so it keeps its relative
		// position in a stable sort.
		return 0;
	}
	
}
