/*
 * Holds one uploadable or sendable resource (ids, type, privacy, files and links, preview range,
 * local paths, transfer counters and author) and carries it between Android components as a
 * Parcelable. writeToParcel and readFromParcel handle the same fields in one fixed order, so a
 * parcel is read back by position, not by name. The private constructor used by CREATOR simply
 * runs readFromParcel. The class also acts as a Comparator that puts the newest addTime first.
 */
package com.gardenix.mine.resource.upload;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.request.bean.User;
import com.gardenix.utils.MessageStateMonitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ResourceInfo implements Parcelable, Comparator<Object> {
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "voice";
    public static final String PRIVACY_LEVELS_PRIVATE = "private";
    public static final String PRIVACY_LEVELS_PUBLIC = "public";
    public static final String PRIVACY_LEVELS_FANS_VISIBLE = "fans_visible";
	public static final int SEND_TYPE_TRENDS = 1;
	public static final int SEND_TYPE_RESOURCE = 2;
	public static final int SEND_TYPE_MESSAGES = 3;
	public static final int SEND_TYPE_ANSWER = 4;
	public static final int SEND_TYPE_CUSTOMIZE = 5;
    public String resourceId;// 资源id
    /**
     * Defaults to "client" for new instances; readFromParcel replaces it with whatever was
     * written, including null.
     */
    public String receiveType = "client";
    public String receiveId;// 接收者ID
    public String toGroup;// 群发消息组ID
    public String msg_seq;// 消息序列号
    public String serMsgId;// 服务器消息id
    public MessageStateMonitor.ResourceMsgState messageState;
    public String snapshotId;// 资源快照ID
    public String requirementId;
    public long addTime;
    public int sendType;
    /*上传、下载资源相关*/
    public String resourceType;// 资源类型
    public String resourceLevel;// 资源级别
    public String resourceExpire;// 资源有效期
    public String description;// 描述
    public String price;// 资源出售价格
    /**
     * Both lists start empty rather than null, so callers can add to them at once; readFromParcel
     * swaps in fresh lists before filling them.
     */
    public List<String> resourceFiles = new ArrayList<String>();// 资源文件
    public List<String> resourceUrls = new ArrayList<String>();// 资源文件链接
    public String resourceDuration;// 资源时长
    public int	m3u8IsComplete;
    public String albumId;// 相册ID
    public String resourceThumb;// 缩略图
    public String resourceThumbUrl;// 缩略图链接
    public String image;// 封面图片
    public String imageUrl;// 封面图片链接
    public String videoThumb;// 视频资源封面图片
    public String key;
    public String title;
    public String md5Num;
    public String previewRange;
    public String previewStartTime;
    public String previewEndTime;
    public String customizeID;// 定制需求单id
    public String customizeDes;// 定制要求描述
    public boolean isPublic;// 是否公开
    public List<String> srcFiles = new ArrayList<String>();
    
    public long currentLength;

	public long fileLength;

    public String localThumb;
    public String localImage;
    public String localVideo;
    /**
     * Each instance gets an id from MQTTChat at construction; an instance rebuilt from a parcel
     * also gets one here first, then readFromParcel overwrites it with the parceled localId.
     */
    public String localId = MQTTChat.getInstance().buildMsgId();// 发起消息ID，创建时即设定
    //已发消息数量
    public int messageHasSend;
    public int progress;
    //视频方向
    public int rotation;
    // 作者(音频条显示"标题 - 昵称")
    public User user;

    public ResourceInfo() {
    }

    /**
     * Only reached through CREATOR; all state comes from readFromParcel, which runs after the
     * field initializers.
     */
    private ResourceInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read onto the wrong value. Being
     * public, it can also refill an existing instance, overwriting every field it reads.
     */
    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        // Fresh lists so readList appends to empty lists instead of to entries this instance
        // already held.
        resourceFiles = new ArrayList<String>();
        resourceUrls = new ArrayList<String>();
        receiveId = in.readString();
        receiveType = in.readString();
        toGroup = in.readString();
        resourceId = in.readString();
        snapshotId = in.readString();
        msg_seq = in.readString();
        serMsgId = in.readString();
        requirementId = in.readString();
        resourceType = in.readString();
        resourceLevel = in.readString();
        description = in.readString();
        price = in.readString();
        in.readList(resourceFiles, cl);
        in.readList(resourceUrls, cl);
        resourceDuration = in.readString();
        image = in.readString();
        imageUrl = in.readString();
        resourceThumb = in.readString();
        resourceThumbUrl = in.readString();
        key = in.readString();
        resourceExpire = in.readString();
        videoThumb = in.readString();
        albumId = in.readString();
        // Read with the class loader of the state type itself, matching the writeValue call on the
        // write side.
        messageState = (MessageStateMonitor.ResourceMsgState) in.readValue(MessageStateMonitor.ResourceMsgState.class.getClassLoader());
        localThumb = in.readString();
        localImage = in.readString();
        localVideo = in.readString();
        localId = in.readString();
        md5Num = in.readString();
        previewRange = in.readString();
        previewStartTime = in.readString();
        previewEndTime = in.readString();
        title = in.readString();
        addTime = in.readLong();
        customizeID = in.readString();
        customizeDes = in.readString();
        // writeToParcel always writes a one-element array, and readBooleanArray needs the stored
        // length to match the target array, so this array must stay size one.
        boolean[] mBooleans = new boolean[1];
        in.readBooleanArray(mBooleans);
        if (mBooleans != null && mBooleans.length > 0) {
            isPublic = mBooleans[0];
        } else {
            isPublic = false;
        }
        sendType = in.readInt();
        messageHasSend = in.readInt();
        m3u8IsComplete = in.readInt();
        progress = in.readInt();
        rotation = in.readInt();
        currentLength = in.readLong();
        fileLength = in.readLong();
        // Only the author's id and nickname travel in the parcel. A User is rebuilt when either is
        // non-null, so a user with both null comes back as null, and an instance being refilled
        // keeps its previous user in that case.
        String userId = in.readString();
        String nickname = in.readString();
        if (userId != null || nickname != null) {
            user = new User();
            user.user_id = userId;
            user.nickname = nickname;
        }
    }

    /**
     * The string that stands for the resource when it has no local file: its id, from which the
     * detail page loads it.
     */
    public String getResource() {
        return resourceId;
    }

    /**
     * Descending by addTime: lhs 100 and rhs 300 give a positive value, so lhs sorts after rhs. Arguments that
     * are not ResourceInfo compare as equal.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        if (lhs instanceof ResourceInfo && rhs instanceof ResourceInfo) {
            long l = ((ResourceInfo) lhs).addTime;
            long r = ((ResourceInfo) rhs).addTime;
            return r > l ? 1 : (r < l ? -1 : 0);
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract that readFromParcel mirrors; flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(receiveId);
        dest.writeString(receiveType);
        dest.writeString(toGroup);
        dest.writeString(resourceId);
        dest.writeString(snapshotId);
        dest.writeString(msg_seq);
        dest.writeString(serMsgId);
        dest.writeString(requirementId);
        dest.writeString(resourceType);
        dest.writeString(resourceLevel);
        dest.writeString(description);
        dest.writeString(price);
        dest.writeList(resourceFiles);
        dest.writeList(resourceUrls);
        dest.writeString(resourceDuration);
        dest.writeString(image);
        dest.writeString(imageUrl);
        dest.writeString(resourceThumb);
        dest.writeString(resourceThumbUrl);
        dest.writeString(key);
        dest.writeString(resourceExpire);
        dest.writeString(videoThumb);
        dest.writeString(albumId);
        dest.writeValue(messageState);
        dest.writeString(localThumb);
        dest.writeString(localImage);
        dest.writeString(localVideo);
        dest.writeString(localId);
        dest.writeString(md5Num);
        dest.writeString(previewRange);
        dest.writeString(previewStartTime);
        dest.writeString(previewEndTime);
        dest.writeString(title);
        dest.writeLong(addTime);
        dest.writeString(customizeID);
        dest.writeString(customizeDes);
        // The single boolean is wrapped in a one-element array, the shape readFromParcel expects.
        dest.writeBooleanArray(new boolean[]{isPublic});
        dest.writeInt(sendType);
        dest.writeInt(messageHasSend);
        dest.writeInt(m3u8IsComplete);
        dest.writeInt(progress);
        dest.writeInt(rotation);
        dest.writeLong(currentLength);
        dest.writeLong(fileLength);
        // A null user writes two nulls; no other User fields are written.
        dest.writeString(user == null ? null : user.user_id);
        dest.writeString(user == null ? null : user.nickname);
    }

    /**
     * Required by Parcelable: builds instances through the private parcel constructor and
     * allocates arrays for typed collections.
     */
    public static final Parcelable.Creator<ResourceInfo> CREATOR = new Parcelable.Creator<ResourceInfo>() {
        public ResourceInfo createFromParcel(Parcel in) {
            return new ResourceInfo(in);
        }

        public ResourceInfo[] newArray(int size) {
            return new ResourceInfo[size];
        }
    };
}
