/*
 * Renders a chat conversation in a ListView. Each MQTTChatMsg from the subclass's list is mapped
 * by getMessageType to a MEDIATYPE code, and getView then builds or rebinds a row of the matching
 * inner class through updateMessageView, createMessageView and bindMessage. Every bubble row
 * extends either ChatBaseLayout, with the avatar on the left, or ConsultBaseLayout, with the
 * avatar on the right. Those two frames own the time header, avatar, name and role badge, and they
 * redirect addView into a content container. Data access, sound playback, image loading and option
 * handling are left to abstract methods that a concrete subclass supplies, and rows call back into
 * them on bind, click and long click. A long click opens a PopupWindow of option titles, and the
 * chosen title comes back through onPopOptionsSelect together with the message kept in popupMsg.
 */
package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.request.bean.User;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;
import android.graphics.Color;
import android.text.InputFilter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.home.UserCenterPage;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.xiake.pro.Main;
import android.text.TextUtils.TruncateAt;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardenix.ctrls.HighlightTextView;
import com.gardenix.msgs.consult.HongBaoPage;
import android.graphics.drawable.AnimationDrawable;
import com.gardenix.mine.resource.CustomizeDetailsPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.request.bean.CustomizeData;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.ctrls.LineEdgingButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.lang.reflect.Type;

/**
 * Subclasses implement the abstract data and media hooks below. The adapter keeps only display
 * state: the display mode, the shared placeholder bitmap, and the current popup with its message.
 * It never stores the message list itself; getCount and getView read getChatDataList afresh on
 * every call.
 */
public abstract class ChatAdapter extends BaseAdapter {
	/**
	 * Media-type codes returned by getMessageType and attached to each row as its view tag by
	 * createMessageView. EMPTY marks a msgType that no branch recognises, and it renders as a
	 * blank SpacerView. Each LEFT/RIGHT pair chooses the avatar side and bubble class.
	 * SYSTEM_TIPS, SYSTEM_MSG and TIPS have a single layout each, whatever the display mode.
	 */
	public static final int MEDIATYPE_EMPTY = -1;
	public static final int MEDIATYPE_TEXT_LEFT = 1;
	public static final int MEDIATYPE_TEXT_RIGHT = 2;
	public static final int MEDIATYPE_SOUND_LEFT = 3;
	public static final int MEDIATYPE_SOUND_RIGHT = 4;
	public static final int MEDIATYPE_IMAGE_LEFT = 5;
	public static final int MEDIATYPE_IMAGE_RIGHT = 6;
	public static final int MEDIATYPE_SHARE_LEFT = 7;
	public static final int MEDIATYPE_SHARE_RIGHT = 8;
	public static final int MEDIATYPE_RESOURCE_LEFT = 9;
	public static final int MEDIATYPE_RESOURCE_RIGHT = 10;
	public static final int MEDIATYPE_CUSTOMIZE_LEFT = 11;
	public static final int MEDIATYPE_CUSTOMIZE_RIGHT = 12;
	public static final int MEDIATYPE_CONSULT_LEFT = 13;
	public static final int MEDIATYPE_CONSULT_RIGHT = 14;
	public static final int MEDIATYPE_SYSTEM_TIPS = 15;
    public static final int MEDIATYPE_SYSTEM_MSG = 16;
    public static final int MEDIATYPE_TIPS = 17;
    public static final int MEDIATYPE_REPLY_LEFT = 18;
    public static final int MEDIATYPE_REPLY_RIGHT = 19;

	/**
	 * Gap between the avatar and the row edge, scaled through Utils.getRealPixel2. It is the left
	 * margin in ChatBaseLayout and the right margin in ConsultBaseLayout.
	 */
	private int iconMargin = Utils.getRealPixel2(24);
	private Context context;
	/**
	 * Side length of the square avatar view, used by both base layouts so left and right rows line
	 * up.
	 */
	private int avatarSize = Utils.getRealPixel2(80);
	/**
	 * Used as the margin between the avatar and extraContainer, on the side that faces the bubble,
	 * in both base layouts.
	 */
	private int avatarSize2 = Utils.getRealPixel2(10);
	/**
	 * Message of the popup that is currently open. showPopupOptions sets it before the window
	 * appears and clickListener reads it when an option is tapped. Only the most recent popup's
	 * message is ever reachable, because each new popup overwrites it.
	 */
	private MQTTChatMsg popupMsg;
	/**
	 * Placeholder decoded once in the constructor. Every image, share and resource row shows it
	 * while its real bitmap is missing, still loading, or came back null from a load.
	 */
	private Bitmap defaultBitmap;
	private final String chatKey = "http";
    /**
     * The options window shown most recently. Each showPopupOptions call replaces it, and
     * clickListener dismisses it once an option is tapped.
     */
    private PopupWindow popupWindow;
    /**
     * Shared by every option cell that PopupMenuView.setItems builds. The window is dismissed
     * first. Then the tapped view's tag, which setItems sets to the option title, is handed to the
     * subclass together with popupMsg. A view reaching this listener without a tag would throw on
     * toString, so only tagged option cells may use it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            onPopOptionsSelect(popupMsg, v.getTag().toString());
        }
    };

    /**
     * Option titles a subclass can return from getPopOptionsOnLongClick. The same string comes
     * back as the title argument of onPopOptionsSelect, because the cell's tag is the title
     * itself, so comparisons there can use these constants.
     */
    public static final String TITLE_REPLY = "回复";
    public static final String TITLE_COPY = "复制";
    public static final String TITLE_RECALL = "撤回";

    /**
     * Uses NORMAL display, where the side of each bubble follows whether the message was received
     * or sent.
     */
    public ChatAdapter(Context context) {
        this(context, MsgDisplayType.NORMAL);
    }

	/**
	 * Decodes the placeholder bitmap eagerly, so that every row built later can show it right
	 * away, before its own image arrives.
	 */
	public ChatAdapter(Context context, MsgDisplayType type) {
		this.context = context;
        this.mMessageDisplayType = type;
        this.tag = "ChatAdapter";

		defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
	}
	
	/**
	 * Live message list. getCount, getView and getView's last-row check all read it on each call.
	 * As ListView requires, a change to its size must be followed by notifyDataSetChanged before
	 * the next layout pass.
	 */
	public abstract List<MQTTChatMsg> getChatDataList();	
	//响应图片的点击事件
	public abstract void openImageBrowser(MQTTChatMsg msg);
	//申请播放声音
	public abstract boolean playSound(MQTTChatMsg msg);	
	/**
	 * Rows call this with true when the tapped sound is the one already playing, and with false
	 * just before they try to start a different sound.
	 */
	public abstract void stopPlaySound(boolean update);
	
	//加载图片
	public abstract void loadImage(boolean showNetworkProgress, MQTTChatMsg msg);
    
	/**
	 * Rows call this with msg.soundUrl and false in two cases: when binding a sound whose path
	 * starts with http, and when a tapped local sound could not be started by playSound.
	 */
	public abstract void displaySound(MQTTChatMsg msg, String msgType, boolean playNow);
	/**
	 * Consulted on every bind and every tap, so that a recycled row starts or stops its animation
	 * to match the player's actual state.
	 */
	public abstract boolean isPlayingSound(MQTTChatMsg msg);
	public abstract void clearOnShowAnimation(String id);	
	
	//根据消息的种类，显示不同的气泡背景
	public abstract int getChatItemBalloom(MQTTChatMsg msg);
	
	/**
	 * Asked once per bind in updateMessageView. True shows the time header above the row. False
	 * hides it, and the base layouts then widen the top margin instead.
	 */
	public abstract boolean displayTime(String msgId);
	/**
	 * A null or empty array means the long click opens nothing. Otherwise each title becomes one
	 * cell, and the popup is 110 scaled units wide per title: three titles give
	 * getRealPixel2(330).
	 */
	public abstract String[] getPopOptionsOnLongClick(MQTTChatMsg info);
	/**
	 * Return false to let AvatarView open the user centre page for uid itself. Return true when
	 * the subclass has already handled the tap.
	 */
	public abstract boolean onClickUserIcon(View view, String uid);
	/**
	 * Called by the resend buttons right after they switch their indicator to the sending spinner
	 * or hide it.
	 */
	public abstract void sendMsg(MQTTChatMsg msg);
	/**
	 * Looked up once per bind for the sender: msg.uid for received messages, the logged-in uid
	 * otherwise. The result goes to the row's setIcon.
	 */
	public abstract Bitmap getUserIcon(String uid);
	/**
	 * May return null; the name and role badge are then hidden. It also resolves a reply card's
	 * quoted author from cardTitle and a withdrawer's nickname in SystemTipView.
	 */
	public abstract User getUserInfo(String uid);
	/**
	 * Rows look up keys such as msg.thumb, msg.id and local file paths. A null result makes the
	 * row show defaultBitmap and usually request loadImage.
	 */
	public abstract Bitmap getMemoryCache(String key);
	
	/**
	 * True while an image or sound for msgId is being fetched. bindMessage turns it into LOADING,
	 * unless MessageManager reports the message as still being sent.
	 */
	public abstract boolean isOnload(String msgId);
    public abstract void onPopOptionsSelect(MQTTChatMsg info, String title);
    /**
     * Map from message id to progress text. Image rows show the stored value verbatim through
     * setProgressMsg when they are rebound in the middle of a transfer.
     */
    public abstract HashMap<String, String> getImageProgress();
    
    /**
     * bindMessage only ever produces SENDING, LOADING, SEND_FAIL or NORMAL, checked in that order
     * of priority. Each row maps these states onto its own indicator, and several rows ignore them
     * entirely.
     */
    public enum MessageState {
        NORMAL,
        SEND_FAIL,
        LOAD_FAIL,
        SENDING,
        LOADING
    }

    /**
     * NORMAL chooses left or right from each message's type. LEFT_SIDE and RIGHT_SIDE force every
     * bubble type onto one side. The system and tip types are the same in all three modes.
     */
    public enum MsgDisplayType {
        NORMAL,
        LEFT_SIDE,
        RIGHT_SIDE
    }

    /**
     * Read by getMessageType on every call, so changing it affects only rows bound afterwards.
     * Rows already on screen keep their side until the list rebinds them.
     */
    public MsgDisplayType mMessageDisplayType = MsgDisplayType.NORMAL;
	private int itemPadding;
    private final String tag;
    private int popupWidth;
    private int popupHeight;

    /**
     * Chooses a row type from msgType and the display mode. In NORMAL mode, a TYPE_RECEIVE message
     * goes left and any other type goes right. For example, a sound message of type TYPE_SEND
     * yields MEDIATYPE_SOUND_RIGHT, while the same message under LEFT_SIDE yields
     * MEDIATYPE_SOUND_LEFT. msgType must be non-null, because equals is called on it directly.
     */
    private int getMessageType(MQTTChatMsg chatMsg) {
        int mediaType = MEDIATYPE_EMPTY;
        if(chatMsg.msgType.equals("text")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_TEXT_LEFT:MEDIATYPE_TEXT_RIGHT;
            }
        } else if(chatMsg.msgType.equals("sound")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SOUND_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SOUND_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_SOUND_LEFT:MEDIATYPE_SOUND_RIGHT;
            }
        } else if (chatMsg.msgType.equals("reply")) {
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_REPLY_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_REPLY_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type == MQTTChatMsg.TYPE_RECEIVE ? MEDIATYPE_REPLY_LEFT
                        : MEDIATYPE_REPLY_RIGHT;
            }
        } else if(chatMsg.msgType.equals("image")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_IMAGE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_IMAGE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_IMAGE_LEFT:MEDIATYPE_IMAGE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("resource")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_RESOURCE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_RESOURCE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_RESOURCE_LEFT:MEDIATYPE_RESOURCE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("share")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SHARE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SHARE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_SHARE_LEFT:MEDIATYPE_SHARE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("customize")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CUSTOMIZE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CUSTOMIZE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_CUSTOMIZE_LEFT:MEDIATYPE_CUSTOMIZE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("consult")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CONSULT_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CONSULT_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_CONSULT_LEFT:MEDIATYPE_CONSULT_RIGHT;
            }
        } else if(chatMsg.msgType.equals("notify")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== MQTTChatMsg.TYPE_RECEIVE?MEDIATYPE_TEXT_LEFT:MEDIATYPE_TEXT_RIGHT;
            }
        } else if(chatMsg.msgType.equals("system_tips")){
            mediaType = MEDIATYPE_SYSTEM_TIPS;
        } else if(chatMsg.msgType.equals("system_msg")){
            mediaType = MEDIATYPE_SYSTEM_MSG;
        } else if (chatMsg.msgType.equals("tips")) {
            mediaType = MEDIATYPE_TIPS;
        }

        // A msgType that matches no branch keeps MEDIATYPE_EMPTY, which createMessageView renders
        // as a transparent SpacerView.
        return mediaType;
    }

    public MsgDisplayType getMsgDisplayType() {
        return mMessageDisplayType;
    }

    //按长度在屏幕宽度的1/5到1/2之间取宽度，超过10即取最大值
    private int computeSpacing(int length) {
        int width = Utils.getRealPixel2(Utils.sRelativeScreenW) / 5;
        int maxWidth = Utils.getRealPixel2(Utils.sRelativeScreenW) / 2;
        if (length >= 2) {
            if (length <= 10) {
                // Example with a scaled screen width of 750: the minimum is 150 and the maximum
                // 375. Length 5 gives 150 + 225*4/10 = 240, and length 10 gives 150 + 2025/10 =
                // 352 after integer division. Length 11 jumps straight to 375. Lengths below 2,
                // including 0 and negative values, keep the minimum of 150.
                width += (maxWidth - width) * (length - 1) / 10;
            } else {
                width = maxWidth;
            }
        }
        return width;
    }

    /**
     * Centred grey single-line header used by both base layouts and by the tip and link rows. It
     * ellipsizes at half the screen width.
     */
    private class TimeTextView extends TextView{
		public TimeTextView(Context context) {
			super(context);
			applyStyle(context);
		}
		
		private void applyStyle(Context context) {
			setGravity(Gravity.CENTER);
			setMaxWidth(Utils.getScreenW()/2);
			setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(10), 0);
			setSingleLine();
			setBackgroundResource(0);
			setTextColor(0xffbbbbbb);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			setEllipsize(TextUtils.TruncateAt.END);
		}
		
		/**
		 * Takes seconds, not milliseconds: the value is multiplied by 1000 before formatting, so a
		 * value of 60 is read as one minute after the epoch.
		 */
		public void setTime2(long time) {
			setText(formatTime(time*1000));
		}
    }
	
	/**
	 * Decides whether the date is shown by formatting both the timestamp and the current time as
	 * yyyy.MM.dd in the default time zone and comparing the two strings. The same day gives only
	 * HH:mm; any other day gives yyyy.MM.dd HH:mm. A message from yesterday at 23:59 therefore
	 * still shows its date a minute after midnight.
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatTime(long time) {
        SimpleDateFormat d2 = new SimpleDateFormat("yyyy.MM.dd");
        String d2Str = d2.format(time);
        String d2Str2 = d2.format(System.currentTimeMillis());
        SimpleDateFormat d;
        if(d2Str.equals(d2Str2))
            d = new SimpleDateFormat("HH:mm");
        else
            d = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return d.format(time);
	}

	/**
	 * Blank row used for MEDIATYPE_EMPTY. It draws nothing, and only getView's padding can give it
	 * visible height.
	 */
	private class SpacerView extends View{

		public SpacerView(Context context) {
			super(context);
			setBackgroundColor(0);
		}
	}
	
	/**
	 * Returns null for every position; code that needs the message for a row must read
	 * getChatDataList directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The count always follows the current size of the subclass's list, with no caching in
	 * between.
	 */
	@Override
	public int getCount() {
		return getChatDataList().size();
	}

	/**
	 * Declares 19 view types, but getItemViewType keeps BaseAdapter's default of 0. ListView
	 * therefore recycles rows across all types, and the instanceof checks in updateMessageView
	 * decide whether a recycled view is reused or replaced.
	 */
	@Override
	public int getViewTypeCount() {
		return 19;
	}

	/**
	 * Picks a file icon from the lower-cased file name by asking the Utils checks in order: video,
	 * audio, document, archive, picture. The first check that accepts the name wins. A null or
	 * empty path, or a name that none of them accepts, keeps the generic "other" icon.
	 */
	private int getFileIconRes(String filePath) {
		int iconRes = R.drawable.framework_file_icon_other150;
		if(!TextUtils.isEmpty(filePath)) {
			File f = new File(filePath);
			String name = f.getName().toLowerCase(Locale.getDefault());
			if(Utils.isVideo(name))
				iconRes = R.drawable.framework_file_icon_video150;
			else if(Utils.isAudio(name))
				iconRes = R.drawable.framework_file_icon_audio150;
			else if(Utils.isDoc(name))
				iconRes = R.drawable.framework_file_icon_doc150;
			else if(Utils.isZip(name))
				iconRes = R.drawable.framework_file_icon_zip150;
			else if(Utils.isPicture(name))
				iconRes = R.drawable.framework_file_icon_picture150;
		}

		return iconRes;
	}
	
	/**
	 * Contract every bound chat row implements, so that bindMessage can drive all of them the same
	 * way: show or hide the time, set the message, set the avatar, then set the state. Extending
	 * the two listener interfaces lets a row pass itself as the click and long-click listener of
	 * its inner views.
	 */
	public interface BaseAction extends View.OnClickListener, View.OnLongClickListener{
		public void dispalyTime(boolean show);
		public MQTTChatMsg getItemInfo();
		public void setIcon(Bitmap bm);
		void setMessageState(MessageState state);

        void setMqttChatMsg(MQTTChatMsg msg);
    }

	/**
	 * Builds a new row of the class that matches mediaType and binds it at once. Tip and
	 * system-message rows are bound by hand, without icon or state, because they show neither. The
	 * result is tagged with its media type. A mediaType no case handles leaves the result null.
	 */
	private View createMessageView(MQTTChatMsg msg, int mediaType, boolean displayTime, Bitmap icon) {
		View view = null;
		switch(mediaType) {
        case MEDIATYPE_TEXT_LEFT:
            LeftTextItem item = new LeftTextItem(context);
            bindMessage(item, displayTime, msg, icon);
            view = item;
            break;
        case MEDIATYPE_TEXT_RIGHT:
            RightTextItem rightTextItem = new RightTextItem(context);
            bindMessage(rightTextItem, displayTime, msg, icon);
            view = rightTextItem;
            break;
        case MEDIATYPE_SOUND_LEFT:
        	LeftSoundItem item3 = new LeftSoundItem(context);
            bindMessage(item3, displayTime, msg, icon);
            view = item3;
            break;
        case MEDIATYPE_SOUND_RIGHT:
        	RightSoundItem rightTextItem1 = new RightSoundItem(context);
            bindMessage(rightTextItem1, displayTime, msg, icon);
            view = rightTextItem1;
            break;
        case MEDIATYPE_IMAGE_LEFT:
        	ImageLeftMessage child = new ImageLeftMessage(context);
            bindMessage(child, displayTime, msg, icon);
            view = child;
            break;

        case MEDIATYPE_IMAGE_RIGHT:
        	ImageRightMessage child2 = new ImageRightMessage(context);
            bindMessage(child2, displayTime, msg, icon);
            view = child2;
            break;

        case MEDIATYPE_SHARE_LEFT:
        	TypeLeftShareCard child3 = new TypeLeftShareCard(context);
            bindMessage(child3, displayTime, msg, icon);
            view = child3;
            break;

        case MEDIATYPE_SHARE_RIGHT:
        	TypeRightShareCard child4 = new TypeRightShareCard(context);
            bindMessage(child4, displayTime, msg, icon);
            view = child4;
            break;
            
        case MEDIATYPE_RESOURCE_LEFT:
        	ResourceLeftItem child5 = new ResourceLeftItem(context);
            bindMessage(child5, displayTime, msg, icon);
            view = child5;
            break;

        case MEDIATYPE_RESOURCE_RIGHT:
        	ResourceRightItem child6 = new ResourceRightItem(context);
            bindMessage(child6, displayTime, msg, icon);
            view = child6;
            break;

        case MEDIATYPE_CUSTOMIZE_LEFT:
            TypeLeftCustomize child7 = new TypeLeftCustomize(context);
            bindMessage(child7, displayTime, msg, icon);
            view = child7;
            break;

        case MEDIATYPE_CUSTOMIZE_RIGHT:
        	TypeRightCustomize child8 = new TypeRightCustomize(context);
            bindMessage(child8, displayTime, msg, icon);
            view = child8;
            break;
        case MEDIATYPE_CONSULT_LEFT:
            TypeLeftConsultCard child9 = new TypeLeftConsultCard(context);
            bindMessage(child9, displayTime, msg, icon);
            view = child9;
            break;

        case MEDIATYPE_CONSULT_RIGHT:
        	ConsultCardItem child10 = new ConsultCardItem(context);
            bindMessage(child10, displayTime, msg, icon);
            view = child10;
            break;
		case MEDIATYPE_SYSTEM_TIPS:
		    LeftCardItem2 leftCardItem = new LeftCardItem2(context);
			bindMessage(leftCardItem, displayTime, msg, icon);
			view = leftCardItem;
			break;

        // Tip rows skip bindMessage: they have no avatar and no send state, so only the time flag
        // and the message are applied.
        case MEDIATYPE_TIPS:
            SystemTipView systemTipView = new SystemTipView(context);
            systemTipView.dispalyTime(displayTime);
            systemTipView.setMqttChatMsg(msg);
            view = systemTipView;
            break;

		case MEDIATYPE_EMPTY:
			view = new SpacerView(context);
			break;
			
        // System message cards are bound like tips: the time flag and the message only.
        case MEDIATYPE_SYSTEM_MSG:
            final LinkCardItem linkCardItem = new LinkCardItem(context);
            linkCardItem.dispalyTime(displayTime);
            linkCardItem.setMqttChatMsg(msg);
            view = linkCardItem;
            break;

        case MEDIATYPE_REPLY_LEFT:
        	LeftCardItem leftCardItem1 = new LeftCardItem(context);
        	bindMessage(leftCardItem1, displayTime, msg, icon);
        	view = leftCardItem1;
        	break;
			
        case MEDIATYPE_REPLY_RIGHT:
        	ReplyRightMessage rightTextItem2 = new ReplyRightMessage(context);
            bindMessage(rightTextItem2, displayTime, msg, icon);
            view = rightTextItem2;
        	break;
		}
		
		// The tag records which media type built the view. Within this class, reuse is decided by
		// instanceof checks rather than by reading this tag back.
		if(view != null) {
			view.setTag(Integer.valueOf(mediaType));
		}
		return view;
	}
    
    /**
     * Wraps the titles in a PopupMenuView wired to the shared clickListener, so every cell reports
     * its title through onPopOptionsSelect.
     */
    private View createPopupOptionsView(String[] OPTIONS) {
        PopupMenuView popupMenu = new PopupMenuView(context);
        popupMenu.setOnClickListener(clickListener);
        popupMenu.setItems(OPTIONS);
        return popupMenu;
    }
    
    /**
     * Opens the option window above the anchor. The width is 110 scaled units per option and the
     * height 82. Being focusable and outside-touchable lets a tap outside the window, or the back
     * key, close it without choosing anything.
     */
    private void showPopupOptions(View anchor, MQTTChatMsg info, String[] OPTIONS, int offsetX, int offsetY){
        if(OPTIONS==null)
            return;
        // popupMsg must be stored before the window exists, because clickListener reads it
        // whenever an option is tapped.
        popupMsg = info;
        View contentView = createPopupOptionsView(OPTIONS);
        PopupWindow popupWindow = new PopupWindow(contentView, 
                         Utils.getRealPixel2(110*OPTIONS.length), 
                         Utils.getRealPixel2(82));
        this.popupWindow = popupWindow;

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置popupwindow背景为透明
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x00000000);
        // On older platform versions, a PopupWindow only reacts to outside touches when it has a
        // background drawable. A fully transparent drawable is therefore set rather than none, and
        // the look comes from PopupMenuView itself.
        popupWindow.setBackgroundDrawable(gd);
        // showAsDropDown measures offsets from the anchor's bottom-left corner. Subtracting half
        // the popup width centres the popup on offsetX. Subtracting the popup height and the
        // anchor height lifts its bottom edge to the anchor's top, and offsetY then moves it down
        // by the touch depth. Example: with an anchor 100 high, a popup 82 high and offsetY 30, y
        // = -82 - 100 + 30 = -152, so the popup's bottom sits 30 pixels below the anchor's top, at
        // the finger.
        popupWindow.showAsDropDown(anchor, offsetX-popupWindow.getWidth()/2, -popupWindow.getHeight()-anchor.getHeight()+offsetY);
    }

    /**
     * Centres the popup horizontally over the anchor. An anchor that reports zero width, for
     * example one not yet laid out, gets offset 0, which puts the popup's centre on the anchor's
     * left edge.
     */
    public void showPopupWindow(View anchor, MQTTChatMsg info) {
        int width = anchor.getWidth();
        showPopupWindow(anchor, info, width > 0 ? width / 2 : 0, 0);
    }

    /**
     * Asks the subclass for titles and does nothing when they are null or empty. Message kinds
     * without options therefore ignore long clicks, although the row still returns true and
     * consumes the event.
     */
    public void showPopupWindow(View anchor, MQTTChatMsg info, int offsetX, int offsetY) {
        String[] OPTIONS = getPopOptionsOnLongClick(info);
        if(OPTIONS!=null && OPTIONS.length>0)
            showPopupOptions(anchor, info, OPTIONS,offsetX,offsetY);
    }

	/**
	 * Applies the four BaseAction steps in a fixed order. setMessageState runs last, so it
	 * overrides any state a row set inside setMqttChatMsg, such as the LOADING a sound row sets
	 * for a remote sound. A message that is being sent outranks one that is loading, and only a
	 * stored STATUS_SENDFAIL yields SEND_FAIL.
	 */
	private void bindMessage(BaseAction view, boolean dispalyTime, MQTTChatMsg msg, Bitmap icon) {
		view.dispalyTime(dispalyTime);
		view.setMqttChatMsg(msg);
		view.setIcon(icon);
        MessageState state;
        if(MessageManager.isOnSend(msg.id)){
		    state=MessageState.SENDING;
        }else if(isOnload(msg.id)){
            state=MessageState.LOADING;
        }else{
            state=msg.status == MQTTChatMsg.STATUS_SENDFAIL ? MessageState.SEND_FAIL : MessageState.NORMAL;
        }
        view.setMessageState(state);
    }
	
	/**
	 * Reuses the recycled view only when it already has the class that mediaType needs; otherwise
	 * createMessageView builds a new one and the old view is dropped. The avatar always belongs to
	 * the sender: msg.uid for received messages and the logged-in user for everything else.
	 */
	private View updateMessageView(MQTTChatMsg msg, View view) {
		int mediaType = getMessageType(msg);
		String uid = msg.type== MQTTChatMsg.TYPE_RECEIVE?msg.uid: Configure.getLoginUid();
		Bitmap icon = getUserIcon(uid);
		boolean dispalyTime = displayTime(msg.id);
		if(view == null) {
			view = createMessageView(msg, mediaType, dispalyTime, icon);
		} else {
			// Every case follows the same pattern. On a class mismatch, the early break returns
			// the newly built row, which is already bound. On a match, the existing row is rebound
			// in place through bindMessage.
			switch(mediaType) {
	        case MEDIATYPE_TEXT_LEFT:
	        	if(!(view instanceof LeftTextItem)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((LeftTextItem)view, dispalyTime, msg, icon);
	            break;
	        case MEDIATYPE_TEXT_RIGHT:
	        	if(!(view instanceof RightTextItem)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((RightTextItem)view, dispalyTime, msg, icon);
	            break;
	            
	        case MEDIATYPE_SOUND_LEFT:
	        	if(!(view instanceof LeftSoundItem)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	            bindMessage((LeftSoundItem)view, dispalyTime, msg,icon);
	            break;
	        case MEDIATYPE_SOUND_RIGHT:
	        	if(!(view instanceof RightSoundItem)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((RightSoundItem)view, dispalyTime, msg, icon);
	            break;
	        case MEDIATYPE_IMAGE_LEFT:
	        	if(!(view instanceof ImageLeftMessage)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((ImageLeftMessage)view, dispalyTime, msg, icon);
	            break;

	        case MEDIATYPE_IMAGE_RIGHT:
	        	if(!(view instanceof ImageRightMessage)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((ImageRightMessage)view, dispalyTime, msg, icon);
	            break;

	        case MEDIATYPE_SHARE_LEFT:
	        	if(!(view instanceof TypeLeftShareCard)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((TypeLeftShareCard)view, dispalyTime, msg, icon);
	            break;

	        case MEDIATYPE_SHARE_RIGHT:
	        	if(!(view instanceof TypeRightShareCard)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((TypeRightShareCard)view, dispalyTime, msg, icon);
	            break;
	            
	        case MEDIATYPE_RESOURCE_LEFT:
	        	if(!(view instanceof ResourceLeftItem)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((ResourceLeftItem)view, dispalyTime, msg, icon);
	            break;

	        case MEDIATYPE_RESOURCE_RIGHT:
	        	if(!(view instanceof ResourceRightItem)) {
	        		view = createMessageView(msg, mediaType, dispalyTime, icon);
	        		break;
	        	}
	        	bindMessage((ResourceRightItem)view, dispalyTime, msg, icon);
	            break;

	        case MEDIATYPE_CUSTOMIZE_LEFT:
	            if(!(view instanceof TypeLeftCustomize)) {
	                view = createMessageView(msg, mediaType, dispalyTime, icon);
	                break;
	            }
	            bindMessage((TypeLeftCustomize)view, dispalyTime, msg,icon);
	            break;
	        case MEDIATYPE_CUSTOMIZE_RIGHT:
	            if(!(view instanceof TypeRightCustomize)) {
	                view = createMessageView(msg, mediaType, dispalyTime, icon);
	                break;
	            }
	            bindMessage((TypeRightCustomize)view, dispalyTime, msg, icon);
	            break;

                    
            case MEDIATYPE_CONSULT_LEFT:
                if(!(view instanceof TypeLeftConsultCard)) {
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                    break;
                }
                bindMessage((TypeLeftConsultCard)view, dispalyTime, msg, icon);
                break;
            case MEDIATYPE_CONSULT_RIGHT:
                if(!(view instanceof ConsultCardItem)) {
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                    break;
                }
                bindMessage((ConsultCardItem)view, dispalyTime, msg, icon);
                break;
                
            case MEDIATYPE_SYSTEM_TIPS:
                if(!(view instanceof LeftCardItem2)){
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                    break;
                }
                bindMessage((LeftCardItem2)view, dispalyTime, msg, icon);
                break;

            // A SpacerView has nothing to bind, so a matching recycled one is returned unchanged.
            case MEDIATYPE_EMPTY:
                if(!(view instanceof SpacerView))
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                break;

            // Tip and system rows are rebound by hand, as in createMessageView, with no icon and
            // no state.
            case MEDIATYPE_TIPS:
                if(!(view instanceof SystemTipView)) {
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                    break;
                }
                ((SystemTipView)view).dispalyTime(dispalyTime);
                ((SystemTipView)view).setMqttChatMsg(msg);
            	break;
            	
            case MEDIATYPE_SYSTEM_MSG:
                if(!(view instanceof LinkCardItem)) {
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                    break;
                }
                ((LinkCardItem)view).dispalyTime(dispalyTime);
                ((LinkCardItem)view).setMqttChatMsg(msg);
                break;

            case MEDIATYPE_REPLY_LEFT:
            	if(!(view instanceof LeftCardItem)) {
            		view = createMessageView(msg, mediaType, dispalyTime, icon);
            		break;
            	}
            	bindMessage((LeftCardItem) view, dispalyTime, msg, icon);
            	break;
            	
            case MEDIATYPE_REPLY_RIGHT:
            	if(!(view instanceof ReplyRightMessage)) {
            		view = createMessageView(msg, mediaType, dispalyTime, icon);
            		break;
            	}
            	bindMessage((ReplyRightMessage)view, dispalyTime, msg, icon);
            	break;
			}
		}

		return view;
	}

	/**
	 * Each row comes from updateMessageView, which may discard convertView, so the returned view
	 * is not always the one ListView offered.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MQTTChatMsg msg = getChatDataList().get(position);
		View view = updateMessageView(msg, convertView);
		if(view != null) {
			// Only the final row gets 70 scaled units of bottom padding, which adds space below
			// the last message. Every other row is reset to 0, because a recycled view may have
			// been the last row the previous time it was shown.
			if(position == getChatDataList().size() - 1) {
				view.setPadding(0, 0, 0, Utils.getRealPixel2(70));
			} else {
				view.setPadding(0, 0, 0, 0);
			}
		}

		return view;
	}


    /**
     * Small status holder placed beside a bubble. It stacks a resend icon and an animated progress
     * bar at the same top-left spot, shows at most one of them at a time, and starts out GONE.
     */
    private class ProgressIndicator extends RelativeLayout{
        private MessageProgressBar progressBar;
        private ImageView resendIcon;
        public ProgressIndicator(Context context) {
            super(context);
            initView(context);
            setVisibility(GONE);
        }

        private void initView(Context context) {
            int padding = Utils.getRealPixel2(10);
            setPadding(padding, 0, padding, Utils.getRealPixel2(20));
            RelativeLayout.LayoutParams lp = new LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
            resendIcon = new ImageView(context);
            resendIcon.setBackgroundDrawable(Utils.newSelector(context, R.drawable.resend_icon_failed_default, R.drawable.resend_icon_failed_hover));
            resendIcon.setVisibility(GONE);
            addView(resendIcon, lp);

            lp = new LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
            progressBar = new MessageProgressBar(context);
            progressBar.setVisibility(GONE);
            progressBar.setProgerssAnimation(R.drawable.chat_progressbar_anim);
            addView(progressBar, lp);
        }

        /**
         * Makes the holder visible and swaps in the spinner. hide only sets the outer view GONE,
         * so the show methods must set both children each time.
         */
        public void showSending(){
            setVisibility(VISIBLE);
            resendIcon.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        }

        /**
         * Only the resend icon is clickable, and only while showResend keeps it visible.
         */
        public void setResendListener(OnClickListener listener) {
            resendIcon.setOnClickListener(listener);
        }

        /**
         * Shows the resend icon in place of the spinner, making the holder visible in case hide
         * ran before.
         */
        public void showResend() {
            setVisibility(VISIBLE);
            resendIcon.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }

        /**
         * Leaves the children's visibility as last set; the next showSending or showResend call
         * sets them again.
         */
        public void hide() {
            setVisibility(GONE);
        }
    }

    /**
     * Oval avatar that remembers which user it shows. The click handler reads userId at tap time,
     * so after recycling it always follows the latest setUserId2 call.
     */
    private class AvatarView extends RoundedImageView {
        private String userId;

        public AvatarView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            this.setScaleType(ScaleType.CENTER_CROP);
            this.setCornerRadius(Utils.getRealPixel2(10));
            this.setBorderWidth(1.0F);
            this.setBorderColor(Color.TRANSPARENT);
            this.setMutateBackground(true);
            this.setOval(true);

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty id makes the tap do nothing. Otherwise the subclass gets the first
                    // chance, and only a false return opens a UserCenterPage for that id through
                    // Main.getInstance().popupPage.
                    if (!TextUtils.isEmpty(userId)) {
                        if (!onClickUserIcon(v, userId)) {
                            UserCenterPage userCenterPage = new UserCenterPage(getContext());
                            userCenterPage.setUserInfo(userId);
                            Main.getInstance().popupPage(userCenterPage, true);
                        }
                    }
                }
            });
        }

        public void setUserId2(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Right-side row frame: a time header on top, then a content layout with the avatar pinned
     * right and the name row and extraContainer to its left. Subclasses place their bubble through
     * addView, which ends up in extraContainer. The frame fills in the logged-in user's name and
     * badge when it is built.
     */
    private class ConsultBaseLayout extends RelativeLayout{
        private TimeTextView timeView;
        private RelativeLayout contentLayout;
        private AvatarView avatarView;
        private TextView nameView;
        private RelativeLayout extraContainer;
        private TextView roleView;
        private GradientDrawable roleBackground;

        public ConsultBaseLayout(Context context) {
            super(context);
            initView(context);
        }

        /**
         * Uses super.addView for the header and the content layout. This class's own addView
         * overload forwards children to extraContainer, which is still null at that point.
         */
        private void initView(Context context) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(45));
            lp.addRule(CENTER_HORIZONTAL);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = Utils.getRealPixel2(25);
            timeView = new TimeTextView(context);
            timeView.setId(Utils.generateViewId());
            timeView.setVisibility(View.GONE);
            super.addView(timeView, lp);

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.getRealPixel2(5);
            lp.addRule(BELOW, timeView.getId());
            contentLayout = new RelativeLayout(context);
            contentLayout.setId(Utils.generateViewId());
            super.addView(contentLayout, lp);

            lp = new LayoutParams(avatarSize, avatarSize);
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.rightMargin = iconMargin;
            avatarView = new AvatarView(context);
            avatarView.setId(Utils.generateViewId());
            contentLayout.addView(avatarView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(LEFT_OF, avatarView.getId());
            lp.bottomMargin = Utils.getRealPixel2(5);
            lp.rightMargin = Utils.getRealPixel2(10);

            RelativeLayout nameLayout = new RelativeLayout(context);
            nameLayout.setId(Utils.generateViewId());
            contentLayout.addView(nameLayout, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setTextColor(0xff666666);
            nameView.setSingleLine();
            // LengthFilter also applies to text set from code, so nicknames longer than 15
            // characters are cut short rather than ellipsized.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(15);
            nameView.setFilters(filters);
            nameView.setId(Utils.generateViewId());
            nameLayout.addView(nameView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(26));
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            lp.addRule(RIGHT_OF, nameView.getId());
            roleView = new TextView(context);
            roleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            roleView.setTextColor(0xffffffff);
            roleView.setGravity(Gravity.CENTER_VERTICAL);
            roleView.setPadding(Utils.getRealPixel2(8), 0, Utils.getRealPixel2(8), 0);
            roleView.setId(Utils.generateViewId());
            nameLayout.addView(roleView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.addRule(LEFT_OF, avatarView.getId());
            lp.addRule(BELOW, nameLayout.getId());
            lp.rightMargin = avatarSize2;
            extraContainer = new RelativeLayout(context);
            contentLayout.addView(extraContainer, lp);

            // Right-side rows show the logged-in user's identity from construction on. None of the
            // right-side row classes call setUserId again when they are rebound.
            setUserId(Configure.getLoginUid());
        }

        /**
         * Overloads, rather than overrides, RelativeLayout's addView(View,
         * ViewGroup.LayoutParams). Calls that pass a RelativeLayout.LayoutParams resolve to this
         * method and go into extraContainer, which is what the subclasses rely on. Framework calls
         * with the general parameter type still reach the normal implementation.
         */
        public void addView(View child, LayoutParams params) {
            extraContainer.addView(child, params);
        }

        public void setIconBitmap(Bitmap bitmap) {
            avatarView.setImageBitmap(bitmap);
        }
        public void setIconVisibility(int vis) {
            avatarView.setVisibility(vis);
        }
        public void setTime(long time) {
            timeView.setTime2(time);
        }
        /**
         * Besides toggling the header, it sets the content layout's top margin: 5 scaled units
         * below a visible header, 40 when there is none. Rows keep some vertical spacing either
         * way.
         */
        public void setTimeVisibility(boolean visivility) {
            timeView.setVisibility(visivility ? VISIBLE : GONE);
            LayoutParams lp = (LayoutParams) contentLayout.getLayoutParams();
            lp.topMargin = visivility ? Utils.getRealPixel2(5) : Utils.getRealPixel2(40);
            contentLayout.setLayoutParams(lp);
        }

        /**
         * Fills the name and badge from getUserInfo. The badge is shown only for the admin or
         * manager role constant, each with its own label and fill colour; any other role leaves
         * the badge GONE with a transparent fill. A null user hides both name and badge, but the
         * avatar still receives the id, so a tap on it still works.
         */
        public void setUserId(String userId) {
            avatarView.setUserId2(userId);
            User user = getUserInfo(userId);
            if (user != null) {
                nameView.setText(user.nickname);
                nameView.setVisibility(!TextUtils.isEmpty(user.nickname) ? VISIBLE : GONE);
                roleView.setVisibility((!TextUtils.isEmpty(user.user_role) && (
                        (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role))
                                || (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role)))) ? VISIBLE : GONE);
                roleView.setText(
                        GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role)
                                ? "讲师"
                                : (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? "管理员" : ""));

                // The badge drawable is created once per row and only recoloured on later binds.
                if(roleBackground == null){
                    roleBackground = new GradientDrawable();
                    roleBackground.setCornerRadius(Utils.getRealPixel2(5));

                }
                roleBackground.setColor(GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? 0xff3fd1be :(GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role) ? 0xff6e97fe : Color.TRANSPARENT));
                roleView.setBackground(roleBackground);
            } else {
                nameView.setVisibility(GONE);
                roleView.setVisibility(GONE);
            }
        }
    }

    /**
     * Left-side mirror of ConsultBaseLayout: the avatar sits at the top-left, with the name row
     * and extraContainer to its right. It sets no user when built; each left-side row calls
     * setUserId whenever it is bound.
     */
    private class ChatBaseLayout extends RelativeLayout{
        private TimeTextView timeView;
        private RelativeLayout contentLayout;
        private AvatarView avatarView;
        private TextView nameView;
        private RelativeLayout extraContainer;
        private TextView roleView;
        private GradientDrawable roleBackground;

        public ChatBaseLayout(Context context) {
            super(context);
            initView(context);
        }

        /**
         * Same construction order as the right frame: the header and content layout go through
         * super.addView, because extraContainer only exists at the end of this method.
         */
        private void initView(Context context) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(45));
            lp.addRule(CENTER_HORIZONTAL);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = Utils.getRealPixel2(25);
            timeView = new TimeTextView(context);
            timeView.setId(Utils.generateViewId());
            timeView.setVisibility(View.GONE);
            super.addView(timeView, lp);

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.getRealPixel2(5);
            lp.addRule(BELOW, timeView.getId());
            contentLayout = new RelativeLayout(context);
            contentLayout.setId(Utils.generateViewId());
            super.addView(contentLayout, lp);

            lp = new LayoutParams(avatarSize, avatarSize);
            lp.leftMargin = iconMargin;
            avatarView = new AvatarView(context);
            avatarView.setId(Utils.generateViewId());
            contentLayout.addView(avatarView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RIGHT_OF, avatarView.getId());
            lp.bottomMargin = Utils.getRealPixel2(5);

            RelativeLayout nameLayout = new RelativeLayout(context);
            nameLayout.setId(Utils.generateViewId());
            contentLayout.addView(nameLayout, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setTextColor(0xff666666);
            nameView.setSingleLine();
            // Left-side names are capped at 280 scaled units and end with an ellipsis, where the
            // right frame cuts them at 15 characters.
            nameView.setMaxWidth(Utils.getRealPixel2(280));
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setId(Utils.generateViewId());
            nameLayout.addView(nameView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(26));
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            lp.addRule(RIGHT_OF, nameView.getId());
            roleView = new TextView(context);
            roleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            roleView.setTextColor(0xffffffff);
            roleView.setGravity(Gravity.CENTER_VERTICAL);
            roleView.setPadding(Utils.getRealPixel2(8), 0, Utils.getRealPixel2(8), 0);
            roleView.setId(Utils.generateViewId());
            nameLayout.addView(roleView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.addRule(RIGHT_OF, avatarView.getId());
            lp.addRule(BELOW, nameLayout.getId());
            lp.leftMargin = avatarSize2;
            extraContainer = new RelativeLayout(context);
            contentLayout.addView(extraContainer, lp);
        }

        public void addView(View child, LayoutParams params) {
            extraContainer.addView(child, params);
        }

        public void setIconBitmap(Bitmap bitmap) {
            avatarView.setImageBitmap(bitmap);
        }
        public void setIconVisibility(int vis) {
            avatarView.setVisibility(vis);
        }
        public void setTime(long time) {
            timeView.setTime2(time);
        }
        public void setTimeVisibility(boolean visivility) {
            timeView.setVisibility(visivility ? VISIBLE : GONE);
            LayoutParams lp = (LayoutParams) contentLayout.getLayoutParams();
            lp.topMargin = visivility ? Utils.getRealPixel2(5) : Utils.getRealPixel2(40);
            contentLayout.setLayoutParams(lp);
        }

        /**
         * Same lookup and badge rules as ConsultBaseLayout.setUserId. Callers pass msgSeq as text
         * in the second argument.
         */
        public void setUserId(String userId, String to) {
            avatarView.setUserId2(userId);
            User user = getUserInfo(userId);
            if (user != null) {
                nameView.setText(user.nickname);
                nameView.setVisibility(!TextUtils.isEmpty(user.nickname) ? VISIBLE : GONE);
                roleView.setVisibility((!TextUtils.isEmpty(user.user_role) && (
                        (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role))
                                || (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role)))) ? VISIBLE : GONE);
                roleView.setText(
                        GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role)
                                ? "讲师"
                                : (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? "管理员" : ""));

                if(roleBackground == null){
                    roleBackground = new GradientDrawable();
                    roleBackground.setCornerRadius(Utils.getRealPixel2(5));

                }
                roleBackground.setColor(GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? 0xff3fd1be :(GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role) ? 0xff6e97fe : Color.TRANSPARENT));
                roleView.setBackground(roleBackground);
            } else {
                nameView.setVisibility(GONE);
                roleView.setVisibility(GONE);
            }
        }
    }


    /**
     * Centred grey pill for tip messages. It has no avatar, no state and no click action, which is
     * why setIcon, setMessageState and the listener methods do nothing.
     */
    private class SystemTipView extends RelativeLayout implements BaseAction{
        private MQTTChatMsg mqttChatMsg;
        private TimeTextView timeView;
        private TextView contentView;
        public SystemTipView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xffd8d9dd);
            background.setCornerRadius(Utils.getRealPixel2(25));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(45));
            lp.addRule(CENTER_HORIZONTAL);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = Utils.getRealPixel2(25);
            timeView = new TimeTextView(context);
            timeView.setId(Utils.generateViewId());
            timeView.setVisibility(View.GONE);
            super.addView(timeView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(50));
            lp.topMargin = Utils.getRealPixel2(13);
            lp.addRule(BELOW, timeView.getId());
            lp.addRule(CENTER_HORIZONTAL);
            contentView = new TextView(context);
            contentView.setGravity(Gravity.CENTER_VERTICAL);
            contentView.setBackgroundDrawable(background);
            contentView.setTextColor(0xffffffff);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentView.setMinHeight(Utils.getRealPixel2(50));
            contentView.setPadding(Utils.getRealPixel2(25), 0, Utils.getRealPixel2(25), 0);
            // Caps the pill at the screen width minus 100 scaled units, and setSingleLine keeps
            // even a long notice on one line.
            contentView.setMaxWidth(Utils.getScreenW()-Utils.getRealPixel2(100));
            contentView.setGravity(Gravity.CENTER_VERTICAL);
            contentView.setSingleLine();
            super.addView(contentView, lp);
        }

        @Override
        public void setIcon(Bitmap iconBitmap) {}

        /**
         * The pill sits 13 scaled units below a visible header and 40 below the top when the
         * header is hidden, following the base layouts' spacing.
         */
        @Override
        public void dispalyTime(boolean displayTime) {
            if(displayTime){
                LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
                lp.topMargin = Utils.getRealPixel2(13);
                contentView.setLayoutParams(lp);
            } else {
                LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
                lp.topMargin =Utils.getRealPixel2(40);
                contentView.setLayoutParams(lp);
            }
            timeView.setVisibility(displayTime ? View.VISIBLE : View.GONE);
        }

        /**
         * Only a typeState of withdraw replaces the content. TYPE_SEND, or a sender whose user_id
         * equals the logged-in uid, gets the first-person notice. Anyone else gets their nickname
         * cut to seven characters plus "...", so ABCDEFGHIJ becomes ABCDEFG.... If the sender
         * cannot be looked up, msg.content is shown instead.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            mqttChatMsg = msg;
            if (msg != null) {
                // A withdrawn message is shown as a notice naming who withdrew it
                if (!TextUtils.isEmpty(msg.typeState) && msg.typeState.equals("withdraw")) {
                    if (MQTTChatMsg.TYPE_SEND == msg.type) {
                        contentView.setText("你撤回了一条消息");
                    } else {

                        User user = getUserInfo(msg.uid);
                        if (user != null) {
                            if (user.user_id.equals(Configure.getLoginUid())) {
                                contentView.setText("你撤回了一条消息");
                            } else {
                                String tempName = TextUtils.isEmpty(user.nickname) ? "" : (user.nickname.length() <= 7 ? user.nickname : user.nickname.substring(0, 7) + "...");
                                contentView.setText(tempName + " 撤回了一条消息");
                            }

                        } else {
                            contentView.setText(msg.content);
                        }
                    }
                } else {
                    contentView.setText(msg.content);
                }
                timeView.setTime2(msg.time);
            }
        }

        @Override
        public void setMessageState(MessageState status) {}

        @Override
        public MQTTChatMsg getItemInfo() {
            return mqttChatMsg;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * Right-side consult card: a coloured top block with icon, title and content above a strip
     * with the type description. When typeState is the string 7, the whole card and the avatar are
     * swapped for a centred pill that repeats the content.
     */
    private class ConsultCardItem extends ConsultBaseLayout implements BaseAction {
        private MQTTChatMsg msg;
        private TextView titleView, contentView, typeDesView;
        private LinearLayout consultButtonLayout;
        private HighlightTextView consultButtonText;
        private LinearLayout contentLayout3;
        public ConsultCardItem(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentLayout3 = new LinearLayout(context);
            contentLayout3.setOrientation(LinearLayout.VERTICAL);
            contentLayout3.setOnClickListener(this);
            contentLayout3.setOnLongClickListener(this);
            // This addView call resolves to the base overload, so the card goes into
            // extraContainer next to the avatar.
            addView(contentLayout3, mlp);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            RelativeLayout topLayout = new RelativeLayout(context);
            topLayout.setBackgroundResource(R.drawable.chat_right_consult_top);
            contentLayout3.addView(topLayout, llp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView consultIconView = new ImageView(context);
            consultIconView.setImageResource(R.drawable.chat_consult_icon);
            consultIconView.setId(Utils.generateViewId());
            topLayout.addView(consultIconView, mlp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.RIGHT_OF, consultIconView.getId());
            mlp.leftMargin = Utils.getRealPixel2(16);
            mlp.topMargin = Utils.getRealPixel2(7);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            titleView.setId(Utils.generateViewId());
            titleView.setTextColor(0xffffffff);
            titleView.setSingleLine();
            titleView.setEllipsize(TruncateAt.END);
            topLayout.addView(titleView, mlp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.RIGHT_OF, consultIconView.getId());
            mlp.addRule(RelativeLayout.BELOW, titleView.getId());
            mlp.topMargin = Utils.getRealPixel2(8);
            mlp.leftMargin = Utils.getRealPixel2(16);
            contentView = new TextView(context);
            contentView.setSingleLine();
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            contentView.setTextColor(0xfffafafa);
            contentView.setId(Utils.generateViewId());
            topLayout.addView(contentView, mlp);

            // The bottom strip has a fixed width of 475 and a height of 50 scaled units, matching
            // the width of the top block above it.
            llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(475), Utils.getRealPixel2(50));
            RelativeLayout btmLayout = new RelativeLayout(context);
            btmLayout.setBackgroundResource(R.drawable.chat_right_consult_btm);
            contentLayout3.addView(btmLayout, llp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.CENTER_VERTICAL);
            mlp.leftMargin = Utils.getRealPixel2(15);
            typeDesView = new TextView(context);
            typeDesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            typeDesView.setTextColor(0xffaaaaaa);
            typeDesView.setSingleLine();
            typeDesView.setEllipsize(TruncateAt.END);
            btmLayout.addView(typeDesView, mlp);

            RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            plp.addRule(RelativeLayout.CENTER_IN_PARENT);
            consultButtonLayout = new LinearLayout(context);
            consultButtonLayout.setVisibility(GONE);
            consultButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            consultButtonLayout.setOnClickListener(this);
            // The pill is placed in extraContainer as well; CENTER_IN_PARENT centres it inside
            // that container, not inside the whole row.
            addView(consultButtonLayout, plp);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffd8d9dd);
            gd.setCornerRadius(Utils.getRealPixel2(28));

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            layout.setBackgroundDrawable(gd);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            consultButtonLayout.addView(layout, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            consultButtonText = new HighlightTextView(context);
            consultButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            consultButtonText.setTextColor(0xffffffff);
            consultButtonText.setHighlightText("讨教");
            consultButtonText.setHighlightTextColor(0xffffa530);
            layout.addView(consultButtonText, llp);
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        /**
         * A null message leaves the previous binding in place, including this.msg. The same
         * content text feeds both the card body and the pill, so switching between them needs no
         * extra data.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.msg = msg;
                setTime(msg.time);
                typeDesView.setText(msg.typeDes);
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                consultButtonText.setText(msg.content);
                if (!TextUtils.isEmpty(this.msg.typeState) && "7".equals(this.msg.typeState)) {
                    consultButtonLayout.setVisibility(VISIBLE);
                    contentLayout3.setVisibility(GONE);
                    setIconVisibility(GONE);
                } else {
                    consultButtonLayout.setVisibility(GONE);
                    contentLayout3.setVisibility(VISIBLE);
                    setIconVisibility(VISIBLE);
                }
            }
        }

        @Override
        public void setMessageState(MessageState status) {

        }

        @Override
        public void dispalyTime(boolean visibility) {
            setTimeVisibility(visibility);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        /**
         * Only a non-empty typeId opens a HongBaoPage, which receives that id as its consult id. A
         * tap on either the card or the pill ends up here.
         */
        @Override
        public void onClick(View v) {
            if (msg != null && !TextUtils.isEmpty(msg.typeId))  {
                HongBaoPage hongbaoPage = new HongBaoPage(getContext());
                hongbaoPage.setConsultId(msg.typeId);
                Main.getInstance().popupPage(hongbaoPage, true);
            }
        }

        /**
         * No touch point is recorded for this card, so the popup is centred over the long-clicked
         * view.
         */
        @Override
        public boolean onLongClick(View v) {
            ChatAdapter.this.showPopupWindow(v, msg);
            return true;
        }
    }

    /**
     * Full-width white system-message card: title, content, an optional list of detail lines, and
     * a footer with description and arrow. A tap anywhere on the row opens msg.url.
     */
    private class LinkCardItem extends RelativeLayout implements BaseAction {
        private MQTTChatMsg msg;
        private TextView titleView, contentView, desView;
        private LinearLayout subItemsLayout;
        private TimeTextView timeLabel;

        public LinkCardItem(Context context) {
            super(context);
            buildLayout(context);
            setOnClickListener(this);
        }

        /**
         * Same rule as the adapter's formatTime: a timestamp from today shows HH:mm, any other
         * shows the full date and time. The argument is in milliseconds.
         */
        @SuppressLint("SimpleDateFormat")
        private String formatTime(long time) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd");
            String timeSt1 = sdf1.format(time);
            String dateSt1 = sdf1.format(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            if (timeSt1.equals(dateSt1)) {
                sdf = new SimpleDateFormat("HH:mm");
            }
            return sdf.format(time);
        }

        private void buildLayout(Context context) {
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    Utils.getRealPixel2(45));
            parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
            parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The header sits 70 scaled units down, lower than in the other rows, and the card
            // adds a further 40 below it.
            parms.topMargin = Utils.getRealPixel2(70);

            timeLabel = new TimeTextView(context);
            timeLabel.setId(Utils.generateViewId());
            timeLabel.setVisibility(GONE);
            addView(timeLabel, parms);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffffffff);
            gd.setStroke(1, 0xffe2e2e2);
            gd.setCornerRadius(Utils.getRealPixel2(10));

            parms = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parms.addRule(RelativeLayout.BELOW, timeLabel.getId());
            parms.leftMargin = parms.rightMargin = Utils.getRealPixel2(40);
            parms.topMargin = Utils.getRealPixel2(40);
            LinearLayout mLayout = new LinearLayout(context);
            mLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            mLayout.setPadding(Utils.getRealPixel2(27), Utils.getRealPixel2(25), Utils.getRealPixel2(27), 0);
            mLayout.setBackground(gd);
            addView(mLayout, parms);

            android.widget.LinearLayout.LayoutParams paramsy = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            titleView.setTextColor(0xff333333);
            mLayout.addView(titleView, paramsy);


            paramsy = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsy.topMargin = Utils.getRealPixel2(10);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            contentView.setTextColor(0xff666666);
            mLayout.addView(contentView, paramsy);


            paramsy = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            subItemsLayout = new LinearLayout(context);
            subItemsLayout.setOrientation(LinearLayout.VERTICAL);
            mLayout.addView(subItemsLayout, paramsy);

            paramsy = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,Utils.getRealPixel2(70));
            paramsy.topMargin = Utils.getRealPixel2(25);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            mLayout.addView(bottomLayout, paramsy);

            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.CENTER_VERTICAL);
            desView = new TextView(context);
            desView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            desView.setTextColor(0xff999999);
            desView.setSingleLine();
            desView.setEllipsize(TruncateAt.END);
            bottomLayout.addView(desView, mlp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.CENTER_VERTICAL);
            mlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ImageView arrowView = new ImageView(context);
            arrowView.setImageResource(R.drawable.framework_arrow_right_gray);
            bottomLayout.addView(arrowView, mlp);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            View lineView = new View(context);
            lineView.setBackgroundColor(0xffebebeb);//235
            bottomLayout.addView(lineView, lp);
        }

        @Override
        public void setIcon(Bitmap bitmap) {

        }

        /**
         * A null message leaves the old content and this.msg untouched. The detail list's
         * visibility is set here from whether the string is empty, then refined by bindSubItems
         * from the parsed count.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.msg = msg;
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                desView.setText(msg.des);
                // The long literal makes the product long-valued. If msg.time were an int, int
                // arithmetic would overflow for any value above 2147483 seconds.
                timeLabel.setText(formatTime(this.msg.time*1000l));

                subItemsLayout.setVisibility(TextUtils.isEmpty(this.msg.systemMsgDetail) ? View.GONE : View.VISIBLE);
                bindSubItems(this.msg.systemMsgDetail);
            }
        }

        @Override
        public void setMessageState(MessageState status) {

        }

        /**
         * Only the header is toggled here; the card keeps its fixed 40-unit gap, unlike the rows
         * built on the base layouts.
         */
        @Override
        public void dispalyTime(boolean visibility) {
            timeLabel.setVisibility(visibility ? VISIBLE : GONE);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        /**
         * Only a null url is skipped; any other string, an empty one included, is passed to
         * Main.getInstance().openLink.
         */
        @Override
        public void onClick(View v) {
            if (msg != null && msg.url != null) {
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        /**
         * Parses msg.systemMsgDetail as a JSON array of strings with Gson and shows one TextView
         * per string. It reuses the existing children and hides any extras. msg must be set
         * beforehand, as setMqttChatMsg ensures. Malformed JSON makes fromJson throw, and nothing
         * here catches it.
         */
        private void bindSubItems(String systemMsgDetail) {
            if (!TextUtils.isEmpty(msg.systemMsgDetail)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<String>>(){}.getType();
                List<String> items = gson.fromJson(msg.systemMsgDetail, type);
                if (items != null && items.size() > 0) {
                    subItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    subItemsLayout.setVisibility(View.GONE);
                }
                if (items != null && items.size() > 0) {
                    int itemCount = items.size();
                    int subCount = subItemsLayout.getChildCount();
                    int numContents = itemCount;
                    // numContents becomes the larger of the item count and the current child
                    // count, so the loop visits every item and every existing child.
                    if (numContents > subCount) {
                        numContents = itemCount;
                    } else {
                        numContents = subCount;
                    }
                    for (int i = 0; i < numContents; i++) {
                        // Growing case: existing children are reused first, then new TextViews are
                        // appended. getChildCount is read again on every pass because each append
                        // raises it. Example: three items over one child reuse child 0 and append
                        // two new views.
                        if (numContents > subCount) {
                            if (i < subItemsLayout.getChildCount()) {
                                TextView childText = (TextView) subItemsLayout.getChildAt(i);
                                childText.setText(items.get(i));
                                childText.setVisibility(View.VISIBLE);
                            } else {
                                android.widget.LinearLayout.LayoutParams paramsy = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                paramsy.topMargin = Utils.getRealPixel2(10);
                                TextView tempView = new TextView(getContext());
                                tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                                tempView.setTextColor(0xff666666);
                                tempView.setText(items.get(i));
                                subItemsLayout.addView(tempView, paramsy);
                            }
                        } else {
                            // Shrinking or equal case: children beyond the item count are hidden,
                            // not removed, so a later bind with more items can show them again.
                            // Example: two items over four children fill children 0 and 1 and hide
                            // 2 and 3.
                            TextView childText = (TextView) subItemsLayout.getChildAt(i);
                            if (i < items.size()) {
                                childText.setVisibility(View.VISIBLE);
                                childText.setText(items.get(i));
                            } else {
                                childText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Left-side system-tip card with the sender's avatar and name, a titled balloon, body text and
     * detail lines. A tap on the row opens msg.url.
     */
    private class LeftCardItem2 extends ChatBaseLayout implements BaseAction{
        private TextView titleView, contentView;
        private LinearLayout subItemsLayout;
        private MQTTChatMsg msg;

        public LeftCardItem2(Context context) {
            super(context);
            initView(context);
            setOnClickListener(this);
        }

        private void initView(Context context) {
            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(450), LayoutParams.WRAP_CONTENT);
            LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundResource(R.drawable.chat_l_balloom);
            addView(contentLayout, mlp);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
            llp.leftMargin = Utils.getRealPixel2(23);
            llp.rightMargin = Utils.getRealPixel2(10);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            titleView.setTextColor(0xff333333);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            contentLayout.addView(titleView, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            llp.leftMargin = Utils.getRealPixel2(25);
            llp.rightMargin = Utils.getRealPixel2(25);
            View pView = new View(context);
            pView.setBackgroundColor(0xffebebeb);//235
            contentLayout.addView(pView, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.topMargin = Utils.getRealPixel2(23);
            llp.bottomMargin = Utils.getRealPixel2(15);
            llp.leftMargin = Utils.getRealPixel2(23);
            llp.rightMargin = Utils.getRealPixel2(23);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            contentView.setTextColor(0xff666666);
            contentLayout.addView(contentView, llp);


            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.bottomMargin = Utils.getRealPixel2(25);
            llp.leftMargin = Utils.getRealPixel2(23);
            llp.rightMargin = Utils.getRealPixel2(23);
            subItemsLayout = new LinearLayout(context);
            subItemsLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.addView(subItemsLayout, llp);
        }

        /**
         * Same reuse rules as LinkCardItem.bindSubItems; msg must be assigned first, because the
         * method reads the field directly.
         */
        private void bindSubItems(String systemMsgDetail) {
            if (!TextUtils.isEmpty(msg.systemMsgDetail)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<String>>(){}.getType();
                List<String> items = gson.fromJson(msg.systemMsgDetail, type);
                if (items != null && items.size() > 0) {
                    subItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    subItemsLayout.setVisibility(View.GONE);
                }
                if (items != null && items.size() > 0) {
                    int itemCount = items.size();
                    int subCount = subItemsLayout.getChildCount();
                    int numContents = itemCount;
                    if (numContents > subCount) {
                        numContents = itemCount;
                    } else {
                        numContents = subCount;
                    }
                    for (int i = 0; i < numContents; i++) {
                        if (numContents > subCount) {
                            if (i < subItemsLayout.getChildCount()) {
                                TextView childText = (TextView) subItemsLayout.getChildAt(i);
                                childText.setText(items.get(i));
                                childText.setVisibility(View.VISIBLE);
                            } else {
                                android.widget.LinearLayout.LayoutParams paramsy = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                paramsy.topMargin = Utils.getRealPixel2(10);
                                TextView tempView = new TextView(getContext());
                                tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                                tempView.setTextColor(0xff666666);
                                tempView.setText(items.get(i));
                                subItemsLayout.addView(tempView, paramsy);
                            }
                        } else {
                            TextView childText = (TextView) subItemsLayout.getChildAt(i);
                            if (i < items.size()) {
                                childText.setVisibility(View.VISIBLE);
                                childText.setText(items.get(i));
                            } else {
                                childText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }


        /**
         * The avatar and name follow the sender: the logged-in user for TYPE_SEND and msg.uid
         * otherwise. A null message keeps the previous content.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.msg = msg;
                titleView.setText(this.msg.cardTitle);
                contentView.setText(this.msg.content);
                setTime(this.msg.time);
                String usrid = msg.uid;
                if (MQTTChatMsg.TYPE_SEND == msg.type) {
                    usrid = Configure.getLoginUid();
                }
                setUserId(usrid, msg.msgSeq+"");
                subItemsLayout.setVisibility(TextUtils.isEmpty(this.msg.systemMsgDetail) ? View.GONE : View.VISIBLE);
                bindSubItems(this.msg.systemMsgDetail);
            }
        }

        @Override
        public void setMessageState(MessageState status) {

        }

        @Override
        public void dispalyTime(boolean visibility) {
            setTimeVisibility(visibility);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        /**
         * Only a null url is skipped; any other value goes straight to
         * Main.getInstance().openLink.
         */
        @Override
        public void onClick(View v) {
            if (msg != null && msg.url != null) {
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
	
	/**
	 * Animation hooks for sound rows: play shows the animated icon, stop restores the static one,
	 * and updateSoundLength writes the duration in seconds.
	 */
	public interface SoundAction {
        public void play();
        public void stop();
        public void updateSoundLength(int second);
    }
	
	/**
	 * Reply bubble used for MEDIATYPE_REPLY_RIGHT, built on the left-avatar ChatBaseLayout with a
	 * 475-unit balloon. The balloon holds the quoted author and time, the quoted text, a divider,
	 * and then either the reply text or a sound row. Its binding and playback match LeftCardItem,
	 * but it has no status indicator, so setMessageState changes nothing.
	 */
	private class ReplyRightMessage extends ChatBaseLayout implements BaseAction, SoundAction {
		private LinearLayout balloonLayout;
		private TextView titleView;
    	private TextView timeView3;
		private TextView descView;
		private TextView contentView;
		private RelativeLayout soundLayout;
    	private ImageView soundIconView;
		private ImageView soundAnimView;
    	private TextView soundLengthView;
		private MQTTChatMsg currentMsg;
    	
		public ReplyRightMessage(Context context) {
			super(context);
			initView(context);
		}
		
		private void initView(Context context) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(475), RelativeLayout.LayoutParams.WRAP_CONTENT);
			balloonLayout = new LinearLayout(context);
			balloonLayout.setId(Utils.generateViewId());
			balloonLayout.setOrientation(LinearLayout.VERTICAL);
			balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom);
			balloonLayout.setOnClickListener(this);
			balloonLayout.setOnLongClickListener(this);
			addView(balloonLayout, lp);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(20);
			RelativeLayout titlePanel = new RelativeLayout(context);
			balloonLayout.addView(titlePanel, llp);
			
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.leftMargin = Utils.getRealPixel2(37);
			titleView = new TextView(context);
			titleView.setMaxWidth(Utils.getRealPixel2(300));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			titleView.setTextColor(0xFF6D6540);
			titleView.setSingleLine();
			titleView.setId(Utils.generateViewId());
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titlePanel.addView(titleView, rlp);
			
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.leftMargin = Utils.getRealPixel2(18);
			timeView3 = new TextView(context);
			timeView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			timeView3.setTextColor(0xFF6D6540);
			timeView3.setSingleLine();
			timeView3.setEllipsize(TextUtils.TruncateAt.END);
			titlePanel.addView(timeView3, rlp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(8);
			llp.leftMargin = Utils.getRealPixel2(37);
			llp.rightMargin = Utils.getRealPixel2(37);
			descView = new TextView(context);
			descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			descView.setTextColor(0xFF6D6540);
			balloonLayout.addView(descView, llp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			llp.topMargin = Utils.getRealPixel2(23);
			View sepLine = new View(context);
			sepLine.setBackgroundColor(0xFFF6D35E);
			balloonLayout.addView(sepLine, llp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(23);
			llp.leftMargin = Utils.getRealPixel2(26);
			llp.rightMargin = Utils.getRealPixel2(26);
			llp.bottomMargin = Utils.getRealPixel2(23);
			contentView = new TextView(context);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			contentView.setTextColor(0xff333333);
			balloonLayout.addView(contentView, llp);
			
			// The sound row starts hidden; setMqttChatMsg shows it in place of contentView
			// whenever msg.sound is non-empty.
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
			llp.leftMargin = Utils.getRealPixel2(20);
			soundLayout = new RelativeLayout(context);
			soundLayout.setVisibility(View.GONE);
			balloonLayout.addView(soundLayout, llp);
			
			//soundIcon
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.leftMargin = Utils.getRealPixel2(6);
			
			soundIconView = new ImageView(context);
			soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l_3);
			soundIconView.setId(Utils.generateViewId());
			soundLayout.addView(soundIconView, rlp);

			//soundAnim
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.leftMargin = Utils.getRealPixel2(6);
			
			soundAnimView = new ImageView(context);
			soundAnimView.setImageResource(R.drawable.chat_sound_anim_l);
			soundAnimView.setVisibility(View.GONE);
			soundLayout.addView(soundAnimView, rlp);
			
			//soundLength
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.RIGHT_OF, soundIconView.getId());
			rlp.leftMargin = Utils.getRealPixel2(18);
			soundLengthView = new TextView(context);
			soundLengthView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			soundLengthView.setId(Utils.generateViewId());
			soundLengthView.setTextColor(0xFFD6912C);
			soundLayout.addView(soundLengthView, rlp);
			
		}
		
		@Override
		public void dispalyTime(boolean display) {
			setTimeVisibility(display);
		}
		
		@Override
		public void setIcon(Bitmap bitmap) {
			setIconBitmap(bitmap);
		}
		
		@Override
		public MQTTChatMsg getItemInfo() {
			return currentMsg;
		}
		
		@Override
		public void setMessageState(MessageState state) {
		}
		
		/**
		 * Setting currentMsg before the null check means a null message clears what later taps act
		 * on, while the visible content stays as it was.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			currentMsg = msg;
			if (msg == null) {
				return;
			}
			
			// -1 picks the alternate card balloon together with the alternate sound icons and the
			// dark duration colour. A custom balloon restores the default icon set and the golden
			// duration colour.
			int resId = getChatItemBalloom(msg);
			if (resId != -1) {
				balloonLayout.setBackgroundResource(resId);
				soundAnimView.setImageResource(R.drawable.chat_sound_anim_l);
				soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l_3);
				soundLengthView.setTextColor(0xFFD6912C);
			} else {
				balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
				soundAnimView.setImageResource(R.drawable.chat_sound_anim_l2);
				soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l2_3);
				soundLengthView.setTextColor(0xFF333333);
			}
			
			setTime(msg.time);
			String uid = msg.type == MQTTChatMsg.TYPE_SEND ? Configure.getLoginUid() : msg.uid;
			User user = null;
			setUserId(uid, "" + msg.msgSeq);
			
			// The quoted author is cardText1 when present. Otherwise it is the nickname of the
			// user whose id is stored in cardTitle. If that user is unknown, the title text is
			// left as it was.
			if (!TextUtils.isEmpty(msg.cardText1))
				titleView.setText(msg.cardText1);
			else {
				user = getUserInfo(msg.cardTitle);
				if (user != null)
					titleView.setText(user.nickname);
			}
			
			// cardText3 and content both go through SmileyParser.replace4List before display, with
			// a new parser built for each call.
			descView.setText(new SmileyParser(getContext()).replace4List(msg.cardText3));
			contentView.setText(new SmileyParser(getContext()).replace4List(msg.content));
			updateSoundLength(msg.soundLength);
				
			// cardText2 is read as a time in seconds. Any value Long.parseLong rejects, null
			// included, throws, and the catch hides the time view.
			try {
				timeView3.setVisibility(View.VISIBLE);
				long time = Long.parseLong(msg.cardText2);
				timeView3.setText(formatTime(time * 1000));
			} catch (Exception e) {
				timeView3.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(msg.sound)) {
				soundLayout.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			} else {
				soundLayout.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
			
			// When a sound is attached, the animation follows the player's current state. A path
			// beginning with http asks the subclass to fetch soundUrl through displaySound.
			// bindMessage then replaces the LOADING state set here.
			if (!TextUtils.isEmpty(msg.sound)) {
    			if (isPlayingSound(msg)) {
    				play();
    			} else {
    				stop();
    			}
    			
                if (msg.sound.startsWith("http")) {
    			    setMessageState(MessageState.LOADING);
                    displaySound(msg, msg.soundUrl, false);
                }
    		}
		}
		
		/**
		 * The static icon is made INVISIBLE rather than GONE, so the duration text placed RIGHT_OF
		 * it keeps its position while the animation runs.
		 */
		@Override
		public void play() {
            soundIconView.setVisibility(View.INVISIBLE);
            soundAnimView.setVisibility(View.VISIBLE);
            AnimationDrawable anim = (AnimationDrawable) soundAnimView.getDrawable();
            anim.start();
        }
		
		@Override
        public void updateSoundLength(int second) {
            soundLengthView.setText(second + "\"");
        }
		
		/**
		 * Both play and stop cast the animation image to AnimationDrawable, so that resource must
		 * inflate to one. Only stop tolerates a missing drawable.
		 */
		@Override
        public void stop() {
            AnimationDrawable anim = (AnimationDrawable) soundAnimView.getDrawable();
            if (anim != null) {
            	anim.stop();
                soundIconView.setVisibility(View.VISIBLE);
                soundAnimView.setVisibility(View.GONE);
            }
        }

    	/**
    	 * Toggles playback. A playing sound is stopped with stopPlaySound(true). Otherwise any
    	 * other sound is stopped with false and this one is started. If playSound refuses a local,
    	 * non-http sound, displaySound is asked to prepare it. Messages without a sound ignore
    	 * taps.
    	 */
    	@Override
    	public void onClick(View v) {
    		if (currentMsg == null) {
    			return;
    		}
    		
    		if (!TextUtils.isEmpty(currentMsg.sound)) {
    			if (isPlayingSound(currentMsg)) {
        			stopPlaySound(true);
        			stop();
        		} else {
        			stopPlaySound(false);
        			if (playSound(currentMsg)) {
        			    play();
        			} else if (!TextUtils.isEmpty(currentMsg.sound) && !currentMsg.sound.startsWith("http")) {
        	            displaySound(currentMsg, currentMsg.soundUrl, false);
        	        }
        		}
    		}
    	}
    	
    	/**
    	 * The popup is centred over the balloon, since this row records no touch point.
    	 */
    	@Override
    	public boolean onLongClick(View v) {
    	    showPopupWindow(v, currentMsg);
    		return true;
    	}
	}
	
	/**
	 * Left reply bubble for MEDIATYPE_REPLY_LEFT. It matches ReplyRightMessage in layout and
	 * binding, but adds a ProgressIndicator right of the balloon for send state and resending.
	 */
	private class LeftCardItem extends ChatBaseLayout implements BaseAction, SoundAction {
		private LinearLayout balloonLayout;
		private TextView titleView;
    	private TextView timeView2;
		private TextView descView;
		private TextView contentView;
		private RelativeLayout soundLayout;
    	private ImageView soundIconView;
		private ImageView soundAnimView;
    	private TextView soundLengthView;
		private ProgressIndicator sendStatusView;
		
		private MQTTChatMsg currentMsg;
    	
		public LeftCardItem(Context context) {
			super(context);
			initView(context);
		}
		
		private void initView(Context context) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(475), RelativeLayout.LayoutParams.WRAP_CONTENT);
			balloonLayout = new LinearLayout(context);
			balloonLayout.setId(Utils.generateViewId());
			balloonLayout.setOrientation(LinearLayout.VERTICAL);
			balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom);
			balloonLayout.setOnClickListener(this);
			balloonLayout.setOnLongClickListener(this);
			addView(balloonLayout, lp);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(20);
			RelativeLayout titlePanel = new RelativeLayout(context);
			balloonLayout.addView(titlePanel, llp);
			
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.leftMargin = Utils.getRealPixel2(37);
			titleView = new TextView(context);
			titleView.setMaxWidth(Utils.getRealPixel2(300));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			titleView.setTextColor(0xFF6D6540);
			titleView.setSingleLine();
			titleView.setId(Utils.generateViewId());
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titlePanel.addView(titleView, rlp);
			
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.leftMargin = Utils.getRealPixel2(18);
			timeView2 = new TextView(context);
			timeView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			timeView2.setTextColor(0xFF6D6540);
			timeView2.setSingleLine();
			timeView2.setEllipsize(TextUtils.TruncateAt.END);
			titlePanel.addView(timeView2, rlp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(8);
			llp.leftMargin = Utils.getRealPixel2(37);
			llp.rightMargin = Utils.getRealPixel2(37);
			descView = new TextView(context);
			descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			descView.setTextColor(0xFF6D6540);
			balloonLayout.addView(descView, llp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			llp.topMargin = Utils.getRealPixel2(23);
			View sepLine = new View(context);
			sepLine.setBackgroundColor(0xFFF6D35E);
			balloonLayout.addView(sepLine, llp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(23);
			llp.leftMargin = Utils.getRealPixel2(26);
			llp.rightMargin = Utils.getRealPixel2(26);
			llp.bottomMargin = Utils.getRealPixel2(23);
			contentView = new TextView(context);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			contentView.setTextColor(0xff333333);
			balloonLayout.addView(contentView, llp);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
			llp.leftMargin = Utils.getRealPixel2(20);
			soundLayout = new RelativeLayout(context);
			soundLayout.setVisibility(View.GONE);
			balloonLayout.addView(soundLayout, llp);
			
			//soundIcon
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.leftMargin = Utils.getRealPixel2(6);
			
			soundIconView = new ImageView(context);
			soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l_3);
			soundIconView.setId(Utils.generateViewId());
			soundLayout.addView(soundIconView, rlp);

			//soundAnim
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.leftMargin = Utils.getRealPixel2(6);
			
			soundAnimView = new ImageView(context);
			soundAnimView.setImageResource(R.drawable.chat_sound_anim_l);
			soundAnimView.setVisibility(View.GONE);
			soundLayout.addView(soundAnimView, rlp);
			
			//soundLength
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.RIGHT_OF, soundIconView.getId());
			rlp.leftMargin = Utils.getRealPixel2(18);
			soundLengthView = new TextView(context);
			soundLengthView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			soundLengthView.setId(Utils.generateViewId());
			soundLengthView.setTextColor(0xFFD6912C);
			soundLayout.addView(soundLengthView, rlp);
			
			// Aligned to the balloon's bottom with a 15-unit margin, so the indicator sits beside
			// the bubble's lower corner.
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_BOTTOM, balloonLayout.getId());
			rlp.bottomMargin = Utils.getRealPixel2(15);
			rlp.addRule(RelativeLayout.RIGHT_OF, balloonLayout.getId());
			sendStatusView = new ProgressIndicator(context);
			sendStatusView.hide();
			addView(sendStatusView, rlp);
			
			// Resend shows the spinner at once, then hands the current message to sendMsg. The
			// next bind's state decides what the indicator shows after that.
			sendStatusView.setResendListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendStatusView.showSending();
					sendMsg(currentMsg);
				}
			});
		}
		
		@Override
		public void dispalyTime(boolean display) {
			setTimeVisibility(display);
		}
		
		@Override
		public void setIcon(Bitmap bitmap) {
			setIconBitmap(bitmap);
		}
		
		/**
		 * Only SEND_FAIL shows the resend icon and only SENDING shows the spinner. NORMAL, LOADING
		 * and LOAD_FAIL all hide the indicator.
		 */
		@Override
		public void setMessageState(MessageState state) {
			if (state == MessageState.NORMAL) {
				sendStatusView.hide();
			} else if (state == MessageState.SEND_FAIL) {
				sendStatusView.showResend();
			} else if (state ==  MessageState.SENDING) {
				sendStatusView.showSending();
			} else {
				sendStatusView.hide();
			}
		}
		
		@Override
		public MQTTChatMsg getItemInfo() {
			return currentMsg;
		}
		
		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			currentMsg = msg;
			if (msg == null) {
				return;
			}
			
			int resId = getChatItemBalloom(msg);
			if (resId != -1) {
				balloonLayout.setBackgroundResource(resId);
				soundAnimView.setImageResource(R.drawable.chat_sound_anim_l);
				soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l_3);
				soundLengthView.setTextColor(0xFFD6912C);
			} else {
				balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
				soundAnimView.setImageResource(R.drawable.chat_sound_anim_l2);
				soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l2_3);
				soundLengthView.setTextColor(0xFF333333);
			}
			
			setTime(msg.time);
			String uid = msg.type == MQTTChatMsg.TYPE_SEND ? Configure.getLoginUid() : msg.uid;
			User user = null;
			setUserId(uid, "" + msg.msgSeq);
			
			if (!TextUtils.isEmpty(msg.cardText1))
				titleView.setText(msg.cardText1);
			else {
				user = getUserInfo(msg.cardTitle);
				if (user != null)
					titleView.setText(user.nickname);
			}
			
			descView.setText(new SmileyParser(getContext()).replace4List(msg.cardText3));
			contentView.setText(new SmileyParser(getContext()).replace4List(msg.content));
			updateSoundLength(msg.soundLength);
				
			try {
				timeView2.setVisibility(View.VISIBLE);
				long time = Long.parseLong(msg.cardText2);
				timeView2.setText(formatTime(time * 1000));
			} catch (Exception e) {
				timeView2.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(msg.sound)) {
				soundLayout.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			} else {
				soundLayout.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
			
			if (!TextUtils.isEmpty(msg.sound)) {
    			if (isPlayingSound(msg)) {
    				play();
    			} else {
    				stop();
    			}
    			
    			// For a remote sound, the LOADING set here hides the indicator through
    			// setMessageState, and bindMessage then applies its own state.
    			if (msg.sound.startsWith("http")) {
                    setMessageState(MessageState.LOADING);
                    displaySound(msg, msg.soundUrl, false);
                }
    		}
		}
		
		@Override
		public void play() {
            soundIconView.setVisibility(View.INVISIBLE);
            soundAnimView.setVisibility(View.VISIBLE);
            AnimationDrawable anim = (AnimationDrawable) soundAnimView.getDrawable();
            anim.start();
        }
		
		@Override
        public void updateSoundLength(int second) {
            soundLengthView.setText(second + "\"");
        }

		@Override
        public void stop() {
            AnimationDrawable anim = (AnimationDrawable) soundAnimView.getDrawable();
            if (anim != null) {
            	anim.stop();
                soundIconView.setVisibility(View.VISIBLE);
                soundAnimView.setVisibility(View.GONE);
            }
        }
		
    	@Override
    	public void onClick(View v) {
    		if (currentMsg == null) {
    			return;
    		}
    		
    		if (!TextUtils.isEmpty(currentMsg.sound)) {
    			if (isPlayingSound(currentMsg)) {
        			stopPlaySound(true);
        			stop();
        		} else {
        			stopPlaySound(false);
        			if (playSound(currentMsg)) {
        			    play();
        			} else if (!TextUtils.isEmpty(currentMsg.sound) && !currentMsg.sound.startsWith("http")) {
        			    displaySound(currentMsg, currentMsg.soundUrl, false);
        			}
        		}
    		}
    	}
    	
    	@Override
    	public boolean onLongClick(View v) {
    	    showPopupWindow(v, currentMsg);
    		return true;
    	}
	}

    /**
     * Callbacks a subclass forwards to image-bearing rows. Every implementation that acts on them
     * first compares the message id with the row's own, because a recycled row may now be showing
     * another message.
     */
    public interface ImageAction {
        void onProgress(MQTTChatMsg item, int progress);

        void onProgressFinish(MQTTChatMsg item);

        void onLoadFinish(MQTTChatMsg item, Bitmap bmp);
    }

    /**
     * Left-side consult card with the sender's avatar and name, the counterpart of
     * ConsultCardItem. When typeState is the string 7, the card and avatar likewise give way to
     * the centred pill.
     */
    private class TypeLeftConsultCard extends ChatBaseLayout implements BaseAction {
        private MQTTChatMsg msg;
        private TextView titleView;
        private TextView contentView;
        private TextView typeView;
        private LinearLayout hintLayout;
        private HighlightTextView hintView;
        private LinearLayout cardLayout;

        public TypeLeftConsultCard(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cardLayout = new LinearLayout(context);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setOnClickListener(this);
            cardLayout.setOnLongClickListener(this);
            addView(cardLayout, params);

            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(475), LinearLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout topLayout = new RelativeLayout(context);
            topLayout.setBackgroundResource(R.drawable.chat_left_consult_top);
            cardLayout.addView(topLayout, topParams);

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ImageView consultIcon = new ImageView(context);
            consultIcon.setImageResource(R.drawable.chat_consult_icon);
            consultIcon.setId(Utils.generateViewId());
            topLayout.addView(consultIcon, iconParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RIGHT_OF, consultIcon.getId());
            titleParams.leftMargin = Utils.getRealPixel2(16);
            titleParams.topMargin = Utils.getRealPixel2(7);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setId(Utils.generateViewId());
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            topLayout.addView(titleView, titleParams);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            contentParams.addRule(RIGHT_OF, consultIcon.getId());
            contentParams.addRule(BELOW, titleView.getId());
            contentParams.leftMargin = Utils.getRealPixel2(16);
            contentParams.topMargin = Utils.getRealPixel2(8);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            contentView.setTextColor(0xFFFAFAFA);
            contentView.setId(Utils.generateViewId());
            topLayout.addView(contentView, contentParams);

            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(475),
                    Utils.getRealPixel2(50));
            RelativeLayout bottomLayout = new RelativeLayout(context);
            bottomLayout.setBackgroundResource(R.drawable.chat_left_consult_btm);
            cardLayout.addView(bottomLayout, bottomParams);

            RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            typeParams.addRule(CENTER_VERTICAL);
            typeParams.leftMargin = Utils.getRealPixel2(15);
            typeView = new TextView(context);
            typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            typeView.setTextColor(0xFFAAAAAA);
            typeView.setSingleLine();
            typeView.setEllipsize(TextUtils.TruncateAt.END);
            bottomLayout.addView(typeView, typeParams);

            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            hintParams.addRule(CENTER_IN_PARENT);
            hintLayout = new LinearLayout(context);
            hintLayout.setVisibility(GONE);
            hintLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            hintLayout.setOnClickListener(this);
            addView(hintLayout, hintParams);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFFD8D9DD);
            drawable.setCornerRadius(Utils.getRealPixel2(28));
            LinearLayout.LayoutParams hintBgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            hintBgParams.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout hintBgLayout = new LinearLayout(context);
            hintBgLayout.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            hintBgLayout.setBackgroundDrawable(drawable);
            hintBgLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            hintLayout.addView(hintBgLayout, hintBgParams);

            LinearLayout.LayoutParams hintTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hintTextParams.gravity = Gravity.CENTER_VERTICAL;
            hintView = new HighlightTextView(context);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            hintView.setTextColor(0xFFFFFFFF);
            hintView.setHighlightText("\u8ba8\u6559");
            hintView.setHighlightTextColor(0xFFFFA530);
            hintBgLayout.addView(hintView, hintTextParams);
        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        /**
         * Only a non-empty typeId opens the HongBaoPage, with that id set as its consult id.
         */
        @Override
        public void onClick(View view) {
            if(msg != null && !TextUtils.isEmpty(msg.typeId)){
                HongBaoPage page = new HongBaoPage(getContext());
                page.setConsultId(msg.typeId);
                Main.getInstance().popupPage(page, true);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            showPopupWindow(view, msg);
            return true;
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        /**
         * A null message leaves everything unchanged. The sender is the logged-in user for
         * TYPE_SEND and msg.uid otherwise.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if(msg != null){
                this.msg = msg;
                setTime(msg.time);
                setUserId(MQTTChatMsg.TYPE_SEND == msg.type ? Configure.getLoginUid() : msg.uid, "" + msg.msgSeq);
                typeView.setText(msg.typeDes);
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                hintView.setText(msg.content);
                // state "7": only the centered hint line is shown, without card and avatar
                if(!TextUtils.isEmpty(this.msg.typeState) && "7".equals(this.msg.typeState)){
                    hintLayout.setVisibility(VISIBLE);
                    cardLayout.setVisibility(GONE);
                    setIconVisibility(GONE);
                }else{
                    hintLayout.setVisibility(GONE);
                    cardLayout.setVisibility(VISIBLE);
                    setIconVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Left share card: a 150-unit thumbnail with an optional video badge, a title and a
     * description; a tap opens msg.url. The thumbnail comes from getMemoryCache(msg.thumb), or
     * from loadImage when the cache has nothing, in which case the result arrives in onLoadFinish.
     */
    public class TypeLeftShareCard extends ChatBaseLayout implements BaseAction, ImageAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIcon;

        private TextView titleView;
        private TextView descView;

        private MQTTChatMsg msg;


        public TypeLeftShareCard(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context){

            RelativeLayout.LayoutParams params = new LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            balloonLayout = new RelativeLayout(context);
            balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
            balloonLayout.setOnClickListener(this);
            addView(balloonLayout, params);

            RelativeLayout.LayoutParams thumbNailContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(180));
            RelativeLayout thumbNailContainer = new RelativeLayout(context);
            thumbNailContainer.setId(Utils.generateViewId());
            balloonLayout.addView(thumbNailContainer, thumbNailContainerParams);

            RelativeLayout.LayoutParams thumbParams = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.leftMargin = Utils.getRealPixel2(10);
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);

            thumbNailContainer.addView(thumbView, thumbParams);

            RelativeLayout.LayoutParams videoParams = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoParams.addRule(CENTER_IN_PARENT);
            videoIcon = new ImageView(context);
            videoIcon.setImageResource(R.drawable.chat_resource_video_icon);
            videoIcon.setVisibility(GONE);
            thumbNailContainer.addView(videoIcon, videoParams);

            RelativeLayout.LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            titleParams.addRule(ALIGN_TOP, thumbNailContainer.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleView.setTextColor(0xFF333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);

            RelativeLayout.LayoutParams descParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            descParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            descParams.addRule(ALIGN_BOTTOM, thumbNailContainer.getId());
            descParams.bottomMargin = Utils.getRealPixel2(20);
            descParams.leftMargin = Utils.getRealPixel2(17);
            descView = new TextView(context);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            descView.setTextColor(0xFF999999);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(descView, descParams);

        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        /**
         * The balloon falls back to the left card drawable when getChatItemBalloom returns -1. The
         * video badge appears only when resType is exactly "video".
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            this.msg = msg;
            if(msg != null){
                int balloomResId = getChatItemBalloom(msg);

                if(balloomResId != -1){
                    balloonLayout.setBackgroundResource(balloomResId);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
                }

                setTime(msg.time);

                setUserId(MQTTChatMsg.TYPE_SEND == msg.type ? Configure.getLoginUid() : msg.uid, "" + msg.msgSeq);

                videoIcon.setVisibility("video".equals(msg.resType) ? VISIBLE : GONE);

                titleView.setText(msg.cardTitle);
                descView.setText(msg.content);

                // A cache miss shows the placeholder immediately and requests a background load.
                // The loaded bitmap is applied only through onLoadFinish, and only if the row
                // still shows the same message id.
                Bitmap bitmap = getMemoryCache(msg.thumb);
                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                    loadImage(false, this.msg);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }

            }


        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }


        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        /**
         * A null or empty url makes the tap do nothing.
         */
        @Override
        public void onClick(View view) {
            if(msg != null && !TextUtils.isEmpty(msg.url)){
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View view) {

            showPopupWindow(view, msg);
            return true;
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        /**
         * this.msg must already be set, because its id is read for the comparison. A null bitmap
         * puts the placeholder back.
         */
        @Override
        public void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap) {
            if(msg != null && msg.id.equals(this.msg.id)){
                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }
            }

        }

        @Override
        public void onProgressFinish(MQTTChatMsg sg) {

        }

        @Override
        public void onProgress(MQTTChatMsg msg, int percent) {

        }
    }

    /**
     * Share card on the right, the mirror of TypeLeftShareCard built on ConsultBaseLayout. It
     * uses its own balloon and offsets.
     */
    public class TypeRightShareCard extends ConsultBaseLayout implements BaseAction, ImageAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIcon;

        private TextView titleView;
        private TextView descView;

        private MQTTChatMsg msg;

        public TypeRightShareCard(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context){

            RelativeLayout.LayoutParams params = new LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            balloonLayout = new RelativeLayout(context);
            balloonLayout.setOnClickListener(this);
            balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
            addView(balloonLayout, params);

            // The thumbnail area here is 190 units tall, against 180 on the left card, and the
            // thumbnail sits 20 units in from the edge instead of 10.
            RelativeLayout.LayoutParams thumbNailContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(190));
            RelativeLayout thumbNailContainer = new RelativeLayout(context);
            thumbNailContainer.setId(Utils.generateViewId());
            balloonLayout.addView(thumbNailContainer, thumbNailContainerParams);

            RelativeLayout.LayoutParams thumbParams = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.leftMargin = Utils.getRealPixel2(20);
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);
            thumbNailContainer.addView(thumbView, thumbParams);

            RelativeLayout.LayoutParams videoParams = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoParams.addRule(CENTER_IN_PARENT);
            videoIcon = new ImageView(context);
            videoIcon.setImageResource(R.drawable.chat_resource_video_icon);

            videoIcon.setVisibility(GONE);
            thumbNailContainer.addView(videoIcon, videoParams);

            RelativeLayout.LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            titleParams.addRule(ALIGN_TOP, thumbNailContainer.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleParams.rightMargin = Utils.getRealPixel2(15);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleView.setTextColor(0xFF333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);

            RelativeLayout.LayoutParams descParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            descParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            descParams.addRule(ALIGN_BOTTOM, thumbNailContainer.getId());
            descParams.bottomMargin = Utils.getRealPixel2(20);
            descParams.leftMargin = Utils.getRealPixel2(17);
            descView = new TextView(context);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            descView.setTextColor(0xFF999999);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(descView, descParams);

        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        /**
         * There is no setUserId call, so the name shown is the one ConsultBaseLayout filled in at
         * construction. The thumbnail follows the same cache-or-load rule as the left card.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            this.msg = msg;
            if(msg != null){
                setTime(msg.time);
                int balloomResId = getChatItemBalloom(msg);

                if(balloomResId != -1){
                    balloonLayout.setBackgroundResource(balloomResId);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
                }

                videoIcon.setVisibility("video".equals(msg.resType) ? View.VISIBLE : View.GONE);

                titleView.setText(msg.cardTitle);
                descView.setText(msg.content);

                Bitmap bitmap = getMemoryCache(msg.thumb);
                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                    loadImage(false, this.msg);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }

            }

        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }


        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View view) {
            if(msg != null && !TextUtils.isEmpty(msg.url)){
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            showPopupWindow(view, msg);
            return true;
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap) {
            if(msg != null && msg.id.equals(this.msg.id)){

                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }
            }

        }

        @Override
        public void onProgressFinish(MQTTChatMsg sg) {

        }

        @Override
        public void onProgress(MQTTChatMsg msg, int percent) {

        }
    }
    
    /**
     * Upload callbacks for rows tied to a ResourceTransferClient transfer. Each row checks that
     * the ResourceInfo belongs to its own message before reacting.
     */
    public interface ResourceAction {
        void onResourceStateChange(ResourceInfo info);
        
        void onResourceProgerssChange(ResourceInfo info, int progress);
    }
    
    /**
     * Right-side customisation card with state text, price, a description footer and an arrow,
     * plus an upload indicator to its left. When typeState is the string 13, the card and avatar
     * are replaced by a centred expired notice, which still opens the details when tapped.
     */
    public class TypeRightCustomize extends ConsultBaseLayout implements BaseAction, ResourceAction {
        private MQTTChatMsg chatMsg;
        private TextView priceText;
        private TextView stateText;
        private LinearLayout expiredLayout;
        private TextView descText;
        private LinearLayout cardLayout;
        private ProgressIndicator progressView;

        public TypeRightCustomize(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            // progressView is added first, at the container's bottom, so that cardLp can place the
            // card RIGHT_OF it. Both views end up in extraContainer.
            RelativeLayout.LayoutParams progressViewLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressViewLp.addRule(ALIGN_PARENT_BOTTOM);
            
            progressView = new ProgressIndicator(context);
            progressView.setId(Utils.generateViewId());
            progressView.hide();
            progressView.setOnClickListener(this);
            addView(progressView, progressViewLp);
            cardLp.addRule(RelativeLayout.RIGHT_OF, progressView.getId());
            cardLayout = new LinearLayout(context);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setOnClickListener(this);
            cardLayout.setOnLongClickListener(this);
            cardLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
            addView(cardLayout, cardLp);

            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descLp.leftMargin = Utils.getRealPixel2(20);
            descLp.rightMargin = descLp.leftMargin;
            descLp.topMargin = Utils.getRealPixel2(15);

            stateText = new TextView(context);
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            stateText.setTextColor(0xff333333);
            stateText.setMaxLines(2);
            stateText.setEllipsize(TruncateAt.END);
            cardLayout.addView(stateText, descLp);
            
            LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            priceLp.leftMargin = Utils.getRealPixel2(20);
            priceLp.topMargin = Utils.getRealPixel2(15);
            priceText = new TextView(context);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            priceText.setTextColor(0xffff9920);
            priceText.setId(R.id.chat_right_customize_price);
            cardLayout.addView(priceText, priceLp);

            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lineLp.topMargin = Utils.getRealPixel2(20);
            View line = new View(context);
            line.setBackgroundColor(0xffebebeb);
            cardLayout.addView(line, lineLp);

            LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(70));
            RelativeLayout bottomLayout = new RelativeLayout(context);
            cardLayout.addView(bottomLayout, bottomLp);
            
            RelativeLayout.LayoutParams descLp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            descLp1.addRule(CENTER_VERTICAL);
            descLp1.leftMargin = Utils.getRealPixel2(15);
            descText = new TextView(context);
            descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            descText.setTextColor(0xff999999);
            descText.setSingleLine();
            descText.setEllipsize(TruncateAt.END);
            bottomLayout.addView(descText, descLp1);
            
            RelativeLayout.LayoutParams arrowRightLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowRightLp.addRule(CENTER_VERTICAL);
            arrowRightLp.addRule(ALIGN_PARENT_RIGHT);
            arrowRightLp.rightMargin = Utils.getRealPixel2(25);
            ImageView arrowRight = new ImageView(context);
            arrowRight.setImageResource(R.drawable.framework_arrow_right_gray);
            bottomLayout.addView(arrowRight, arrowRightLp);
            
            RelativeLayout.LayoutParams expiredLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            expiredLp.addRule(CENTER_IN_PARENT);
            expiredLayout = new LinearLayout(context);
            expiredLayout.setVisibility(View.GONE);
            expiredLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            expiredLayout.setOnClickListener(this);
            addView(expiredLayout, expiredLp);
            
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x22000000);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            
            LinearLayout.LayoutParams expiredLp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            expiredLp1.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout expiredLayout1 = new LinearLayout(context);
            expiredLayout1.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            expiredLayout1.setBackgroundColor(0x22000000);
            expiredLayout1.setBackgroundDrawable(gd);
            expiredLayout1.setGravity(Gravity.CENTER_HORIZONTAL); 
            expiredLayout.addView(expiredLayout1, expiredLp1);
            
            LinearLayout.LayoutParams expireTextLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireTextLp.gravity = Gravity.CENTER_VERTICAL;
            TextView expiredText = new TextView(context);
            expiredText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredText.setTextColor(0xffffffff);
            expiredText.setText("你的定制已过期");
            expiredLayout1.addView(expiredText, expireTextLp);
            
            LinearLayout.LayoutParams expireRightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireRightLp.gravity = Gravity.CENTER_VERTICAL;
            expireRightLp.leftMargin = Utils.getRealPixel2(8);
            TextView expiredRightText = new TextView(context);
            expiredRightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredRightText.setTextColor(0xffff9920);
            expiredRightText.setText("点击查看");
            expiredLayout1.addView(expiredRightText, expireRightLp);
            // Resend shows the spinner, looks up the upload registered under assistId and queues
            // it again. If no upload is registered, nothing is queued and the spinner stays until
            // the next bind or state callback.
            progressView.setResendListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressView.showSending();
                    if (null != chatMsg) {
                        ResourceInfo resource = ResourceTransferClient.getInstance().getUploadResource(chatMsg.assistId);
                        if (null != resource) {
                            ResourceTransferClient.getInstance().putSendResource(resource);
                        }
                    }
                }
            });
        }

        /**
         * Opens the customisation details only when typeId is set and no upload for assistId is
         * still running in ResourceTransferClient.
         */
        @Override
        public void onClick(View v) {
            if (chatMsg != null && !TextUtils.isEmpty(chatMsg.typeId) && !ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId)) {
                CustomizeDetailsPage customizeDetails = new CustomizeDetailsPage(getContext());
                customizeDetails.setCustomizeId(chatMsg.typeId);
                Main.getInstance().popupPage(customizeDetails);
            }
        }

        @Override
        public void setIcon(Bitmap bm) {
            setIconBitmap(bm);
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        /**
         * A null message keeps the previous binding. The avatar stays hidden while the expired
         * notice is shown and reappears with the card.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.chatMsg = msg;
                setTime(msg.time);
                descText.setText(msg.typeDes);
                if(!TextUtils.isEmpty(chatMsg.typeState) && "13".equals(chatMsg.typeState)){
            		expiredLayout.setVisibility(VISIBLE);
            		cardLayout.setVisibility(GONE);
            		setIconVisibility(View.GONE);
            	}else{
            		expiredLayout.setVisibility(GONE);
            		cardLayout.setVisibility(VISIBLE);
            		setIconVisibility(View.VISIBLE);
            	}
                // Price text: empty, or the literal string null, shows 0元. A value that already
                // contains 元 is shown unchanged; otherwise 元 is appended, so 99 becomes 99元.
                if (!TextUtils.isEmpty(msg.price) && !msg.price.equals("null")) {
                	if(msg.price.contains("元")){
                		priceText.setText(msg.price);
                	}else{
                		priceText.setText(msg.price+"元");
                	}
                } else {
                    priceText.setText("0元");
                }
                
                // The state prefix comes from CustomizeData.getStateStr. When that gives nothing,
                // the raw state is wrapped in 【】 with any square brackets removed, so [5] becomes
                // 【5】. An empty state, or the string null, gives no prefix at all.
                String customizeStateStr = "";
                if(!TextUtils.isEmpty(msg.typeState) && !msg.typeState.equals("null")){
                	customizeStateStr = CustomizeData.getStateStr(msg.typeState);
                	if(TextUtils.isEmpty(customizeStateStr)){//容错处理
                		customizeStateStr = "【" + msg.typeState.replace("[", "").replace("]", "") + "】" ;
                	}
                }
                stateText.setText(customizeStateStr + msg.content);
                // The indicator follows the ResourceTransferClient upload for assistId only while
                // that upload exists; otherwise it is hidden.
                if (ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId)) {
                    MessageStateMonitor.ResourceMsgState state = ResourceTransferClient.getInstance().getUploadState(chatMsg.assistId);
                    setResourceState(state);
                } else {
                    progressView.hide();
                }
            }
        }
        
        /**
         * FAIL and PAUSE offer resend, SENDING and WAITTING spin, FINISH hides. Any other state is
         * logged and hidden. A null state leaves the indicator as it was.
         */
        private void setResourceState(MessageStateMonitor.ResourceMsgState state) {
            if (state == null) {
                return;
            }
            switch (state) {
            case FAIL:
            case PAUSE:
                progressView.showResend();
                break;
            case FINISH:
                progressView.hide();
                break;
            case SENDING:
            case WAITTING:
                progressView.showSending();
                break;
            default:
                PLog.out("state -----" + state);
                progressView.hide();
                break;
            }
        }

        /**
         * The match here is typeId against customizeID, not assistId, so it works only for cards
         * whose typeId is set.
         */
        @Override
        public void onResourceStateChange(ResourceInfo resource) {
            if (null != resource && null != chatMsg && !TextUtils.isEmpty(chatMsg.typeId) && chatMsg.typeId.equals(resource.customizeID)) {
                setResourceState(resource.messageState);
            }
        }

        @Override
        public void onResourceProgerssChange(ResourceInfo resource, int per) {
        }

        @Override
        public boolean onLongClick(View v) {
            ChatAdapter.this.showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }
    }

    /**
     * Left counterpart of TypeRightCustomize with the sender's avatar and name but no upload
     * indicator. It applies the same price, state-prefix and expired rules, and a tap opens the
     * details whenever typeId is set.
     */
    public class TypeLeftCustomize extends ChatBaseLayout implements BaseAction {
        private MQTTChatMsg chatMsg;
        private TextView priceText;
        private TextView stateText;
        private LinearLayout expiredLayout;
        private TextView descText;
        private LinearLayout cardLayout;

        public TypeLeftCustomize(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);

            cardLayout = new LinearLayout(context);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setOnClickListener(this);
            cardLayout.setOnLongClickListener(this);
            cardLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
            addView(cardLayout, cardLp);

            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descLp.leftMargin = Utils.getRealPixel2(15);
            descLp.rightMargin = descLp.leftMargin;
            descLp.topMargin = Utils.getRealPixel2(10);

            stateText = new TextView(context);
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            stateText.setTextColor(0xff333333);
            stateText.setMaxLines(2);
            stateText.setEllipsize(TruncateAt.END);
            cardLayout.addView(stateText, descLp);
            
            LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            priceLp.leftMargin = Utils.getRealPixel2(15);
            priceLp.topMargin = Utils.getRealPixel2(15);
            priceText = new TextView(context);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            priceText.setTextColor(0xffff9920);
            priceText.setId(R.id.chat_right_customize_price);
            cardLayout.addView(priceText, priceLp);

            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lineLp.topMargin = Utils.getRealPixel2(20);
            View line = new View(context);
            line.setBackgroundColor(0xffebebeb);
            cardLayout.addView(line, lineLp);

            LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(50));
            bottomLp.topMargin = Utils.getRealPixel2(10);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            cardLayout.addView(bottomLayout, bottomLp);
            
            RelativeLayout.LayoutParams descLp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            descLp1.addRule(CENTER_VERTICAL);
            descLp1.leftMargin = Utils.getRealPixel2(15);
            descText = new TextView(context);
            descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            descText.setTextColor(0xff999999);
            descText.setSingleLine();
            descText.setEllipsize(TruncateAt.END);
            bottomLayout.addView(descText, descLp1);
            
            RelativeLayout.LayoutParams arrowRightLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowRightLp.addRule(CENTER_VERTICAL);
            arrowRightLp.addRule(ALIGN_PARENT_RIGHT);
            arrowRightLp.rightMargin = Utils.getRealPixel2(10);
            ImageView arrowRight = new ImageView(context);
            arrowRight.setImageResource(R.drawable.framework_arrow_right_gray);
            bottomLayout.addView(arrowRight, arrowRightLp);
            
            RelativeLayout.LayoutParams expiredLp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            expiredLp1.addRule(CENTER_IN_PARENT);
            expiredLayout = new LinearLayout(context);
            expiredLayout.setVisibility(View.GONE);
            expiredLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            expiredLayout.setOnClickListener(this);
            addView(expiredLayout, expiredLp1);
            
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x22000000);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            
            
            LinearLayout.LayoutParams expiredLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            expiredLp.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout expiredLayou1t = new LinearLayout(context);
            expiredLayou1t.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            expiredLayou1t.setBackgroundColor(0x22000000);
            expiredLayou1t.setBackgroundDrawable(gd);
            expiredLayou1t.setGravity(Gravity.CENTER_HORIZONTAL); 
            expiredLayout.addView(expiredLayou1t, expiredLp);
            
            LinearLayout.LayoutParams expireTextLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireTextLp.gravity = Gravity.CENTER_VERTICAL;
            TextView expiredText = new TextView(context);
            expiredText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredText.setTextColor(0xffffffff);
            expiredText.setText("你的定制已过期");
            expiredLayou1t.addView(expiredText, expireTextLp);
            
            LinearLayout.LayoutParams expireRightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireRightLp.gravity = Gravity.CENTER_VERTICAL;
            expireRightLp.leftMargin = Utils.getRealPixel2(8);
            TextView expiredRightText = new TextView(context);
            expiredRightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredRightText.setTextColor(0xffff9920);
            expiredRightText.setText("点击查看");
            expiredLayou1t.addView(expiredRightText, expireRightLp);
        }

        /**
         * With no upload to check, only a non-empty typeId is needed to open CustomizeDetailsPage.
         */
        @Override
        public void onClick(View v) {
            if (chatMsg != null && !TextUtils.isEmpty(chatMsg.typeId)) {
                CustomizeDetailsPage customizeDetails = new CustomizeDetailsPage(getContext());
                customizeDetails.setCustomizeId(chatMsg.typeId);
                Main.getInstance().popupPage(customizeDetails);
            }
        }

        @Override
        public void setIcon(Bitmap bm) {
            setIconBitmap(bm);
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.chatMsg = msg;
                setTime(msg.time);
                setUserId(msg.type == MQTTChatMsg.TYPE_SEND ? Configure.getLoginUid() : msg.uid, "" + msg.msgSeq);
                descText.setText(msg.typeDes);
                if(!TextUtils.isEmpty(chatMsg.typeState) && "13".equals(chatMsg.typeState)){
            		expiredLayout.setVisibility(VISIBLE);
            		cardLayout.setVisibility(GONE);
            		setIconVisibility(View.GONE);
            	}else{
            		expiredLayout.setVisibility(GONE);
            		cardLayout.setVisibility(VISIBLE);
            		setIconVisibility(View.VISIBLE);
            	}
                if (!TextUtils.isEmpty(msg.price) && !msg.price.equals("null")) {
                	if(msg.price.contains("元")){
                		priceText.setText(msg.price);
                	}else{
                		priceText.setText(msg.price+"元");
                	}
                } else {
                    priceText.setText("0元");
                }
                String customizeStateStr = "";
                if(!TextUtils.isEmpty(msg.typeState) && !msg.typeState.equals("null")){
                	customizeStateStr = CustomizeData.getStateStr(msg.typeState);
                	if(TextUtils.isEmpty(customizeStateStr)){//容错处理
                		customizeStateStr = "【" + msg.typeState.replace("[", "").replace("]", "") + "】" ;
                	}
                }
                stateText.setText(customizeStateStr + msg.content);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ChatAdapter.this.showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }
    }
	
	/**
	 * Left text bubble: a single TextView with the balloon as its background, web links detected
	 * but not followed in place, and a ProgressIndicator to its right.
	 */
	private class LeftTextItem extends ChatBaseLayout implements BaseAction {
		private TextView contentText;
		private ProgressIndicator statusView;
		private MQTTChatMsg chatMsg;
		float touchX, touchY;

		public LeftTextItem(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context) {
			LayoutParams params;
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			contentText = new TextView(context);
			contentText.setId(Utils.generateViewId());
			contentText.setTextColor(0xff333333);
			contentText.setMaxWidth(Utils.getRealPixel2(435));
			contentText.setGravity(Gravity.CENTER_VERTICAL);
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
			contentText.setLineSpacing(Utils.getRealPixel2(5), 1f);
			contentText.setOnClickListener(this);
			// Links are detected whenever text is set. Because linksClickable is false, the
			// TextView does not follow them itself; onClick opens the first detected URL instead.
			contentText.setAutoLinkMask(Linkify.WEB_URLS);
			contentText.setLinksClickable(false);
			contentText.setLinkTextColor(0xff333333);
			contentText.setBackgroundResource(R.drawable.chat_l_balloom);
			addView(contentText, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.RIGHT_OF, contentText.getId());
			statusView = new ProgressIndicator(context);
			statusView.setId(Utils.generateViewId());
			addView(statusView, params);
			statusView.setResendListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					statusView.showSending();
					// only own messages are sent again
					if (chatMsg.type == MQTTChatMsg.TYPE_SEND) {
						sendMsg(chatMsg);
					}
				}
			});
			
			// Records the last touch position inside the bubble and returns false, so the normal
			// click and long-click handling still run. onLongClick uses these coordinates to place
			// the popup at the finger.
			contentText.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touchX = event.getX();
					touchY = event.getY();
					
					return false;
				}
			});
			contentText.setOnLongClickListener(this);
		}

		@Override
		public void dispalyTime(boolean display) {
			setTimeVisibility(display);
		}

		@Override
		public MQTTChatMsg getItemInfo() {
			return chatMsg;
		}

		/**
		 * Tapping text that contains no link does nothing; when there are several links, only the
		 * first one opens.
		 */
		@Override
		public void onClick(View v) {
			URLSpan[] urls = contentText.getUrls();
			if (urls != null && urls.length > 0) {
				String url = urls[0].getURL();
				if (!TextUtils.isEmpty(url)) {
					Main.getInstance().openLink(url);
				}
			}
		}

		/**
		 * The popup anchors to contentText, with the last touch point as offsets, so it appears
		 * centred above where the finger was.
		 */
		@Override
		public boolean onLongClick(View v) {
			PLog.out("***************onLongClick**************" + touchX + "," + touchY);
			showPopupWindow(contentText, chatMsg, (int) touchX, (int) touchY);
			return true;
		}

		@Override
		public void setIcon(Bitmap bitmap) {			
			setIconBitmap(bitmap);
		}

		/**
		 * Only SEND_FAIL shows the resend icon and only SENDING shows the spinner; every other
		 * state hides the indicator.
		 */
		@Override
		public void setMessageState(MessageState state) {
			if (state == MessageState.NORMAL) {
				statusView.hide();
			} else if (state == MessageState.SEND_FAIL) {
				statusView.showResend();
			} else if (state == MessageState.SENDING) {
				statusView.showSending();
			} else {
				statusView.hide();
			}
		}

		/**
		 * A null message clears chatMsg but keeps the visible text. The balloon falls back to the
		 * left drawable when getChatItemBalloom returns -1.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			this.chatMsg = msg;
			
			if (msg != null) {
				int balloom = getChatItemBalloom(msg);
				if (balloom != -1) {
					contentText.setBackgroundResource(balloom);
				} else {
					contentText.setBackgroundResource(R.drawable.chat_l_balloom);
				}
				// Padding is set after the background, because setting a background resource
				// replaces the view's padding with the drawable's own. The larger left padding
				// mirrors the larger right padding in RightTextItem.
				contentText.setPadding(Utils.getRealPixel2(37), Utils.getRealPixel2(20), Utils.getRealPixel2(25), Utils.getRealPixel2(20));
				
				setTime(msg.time);
				String userId = msg.type == MQTTChatMsg.TYPE_SEND ? Configure.getLoginUid() : msg.uid;
				setUserId(userId, "" + msg.msgSeq);
				contentText.setText(new SmileyParser(getContext()).replace4List(msg.content));
			}
		}
	}

	/**
	 * Right text bubble. The status indicator is added first, at the container bottom, and the
	 * text is placed RIGHT_OF it, so the indicator appears to the left of the bubble. Its resend
	 * button sends the message whatever its type.
	 */
	private class RightTextItem extends ConsultBaseLayout implements BaseAction {
		private TextView contentText;
		private ProgressIndicator statusView;
		private MQTTChatMsg chatMsg;
		float touchX, touchY;

		public RightTextItem(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context) {
			LayoutParams params;
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			statusView = new ProgressIndicator(context);
			statusView.setId(Utils.generateViewId());
			addView(statusView, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.RIGHT_OF, statusView.getId());
			contentText = new TextView(context);
			contentText.setTextColor(0xff333333);
			contentText.setMaxWidth(Utils.getRealPixel2(435));
			contentText.setGravity(Gravity.CENTER_VERTICAL);
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
			contentText.setId(Utils.generateViewId());
			contentText.setLineSpacing(Utils.getRealPixel2(5), 1f);
			contentText.setBackgroundResource(R.drawable.chat_r_balloom);
			contentText.setOnClickListener(this);
			contentText.setAutoLinkMask(Linkify.WEB_URLS);
			contentText.setLinkTextColor(0xff333333);
			contentText.setLinksClickable(false);
			addView(contentText, params);
			
			statusView.setResendListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					statusView.showSending();
					sendMsg(chatMsg);
				}
			});
			
			contentText.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touchX = event.getX();
					touchY = event.getY();
					
					return false;
				}
			});
			contentText.setOnLongClickListener(this);
		}

		@Override
		public void dispalyTime(boolean display) {
			setTimeVisibility(display);
		}

		@Override
		public MQTTChatMsg getItemInfo() {
			return chatMsg;
		}

		@Override
		public void onClick(View v) {
			URLSpan[] urls = contentText.getUrls();
			if (urls != null && urls.length > 0) {
				String url = urls[0].getURL();
				if (!TextUtils.isEmpty(url)) {
					Main.getInstance().openLink(url);					
				}
			}
		}

		/**
		 * The anchor is the long-clicked view, which is contentText, since only that view has this
		 * listener.
		 */
		@Override
		public boolean onLongClick(View v) {
			showPopupWindow(v, chatMsg, (int) touchX, (int) touchY);
			return true;
		}

		@Override
		public void setIcon(Bitmap bitmap) {
			setIconBitmap(bitmap);
		}

		@Override
		public void setMessageState(MessageState state) {
			if (state == MessageState.NORMAL) {
				statusView.hide();
			} else if (state == MessageState.SEND_FAIL) {
				statusView.showResend();
			} else if (state == MessageState.SENDING) {
				statusView.showSending();
			} else {
				statusView.hide();
			}
		}

		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			this.chatMsg = msg;
			
			if (msg != null) {
				int balloom = getChatItemBalloom(msg);
				if (balloom != -1) {
					contentText.setBackgroundResource(balloom);
				} else {
					contentText.setBackgroundResource(R.drawable.chat_r_balloom);
				}
				// Set after the background for the same padding reason as in LeftTextItem, with
				// the larger padding on the right.
				contentText.setPadding(Utils.getRealPixel2(25), Utils.getRealPixel2(20), Utils.getRealPixel2(37), Utils.getRealPixel2(20));
				
				setTime(msg.time);
				contentText.setText(new SmileyParser(getContext())
						.replace4List(msg.content));
			}
		}
	}
	
	/**
	 * Left voice bubble. Its width grows with the duration through computeSpacing, and a red
	 * unread dot and a status indicator sit to its right. Taps toggle playback with the same rules
	 * as the reply rows.
	 */
	private class LeftSoundItem extends ChatBaseLayout implements BaseAction, SoundAction {
		private RelativeLayout balloonLayout;
		private TextView durationText;
		private ImageView unreadDot;
		private ProgressIndicator statusView;
		private MQTTChatMsg chatMsg;
		private ImageView pttIcon, animIcon;
		
		public LeftSoundItem(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context) {
			LayoutParams params;
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout soundLayout = new RelativeLayout(context);
			soundLayout.setMinimumWidth(Utils.getRealPixel2(100));
			soundLayout.setId(Utils.generateViewId());
			addView(soundLayout, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			balloonLayout = new RelativeLayout(context);
			balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom);
			balloonLayout.setId(Utils.generateViewId());
			balloonLayout.setOnClickListener(this);
			balloonLayout.setOnLongClickListener(this);
			soundLayout.addView(balloonLayout, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = Utils.getRealPixel2(16);
			pttIcon = new ImageView(context);
			pttIcon.setImageResource(R.drawable.chat_sound_ptt_action_l_3);
			pttIcon.setId(Utils.generateViewId());
			balloonLayout.addView(pttIcon, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = Utils.getRealPixel2(16);
			animIcon = new ImageView(context);
			animIcon.setImageResource(R.drawable.chat_sound_anim_l);
			animIcon.setVisibility(View.GONE);
			balloonLayout.addView(animIcon, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.RIGHT_OF, pttIcon.getId());
			params.leftMargin = Utils.getRealPixel2(18);
			durationText = new TextView(context);
			durationText.setTextSize(15f);
			durationText.setId(Utils.generateViewId());
			durationText.setTextColor(0xFFD6912C);
			balloonLayout.addView(durationText, params);
			
			// The unread dot is a 10-unit square with a 5-unit corner radius, which makes it a red
			// circle just right of the balloon.
			GradientDrawable d = new GradientDrawable();
			d.setCornerRadius(Utils.getRealPixel2(5));
			d.setColor(0xFFFE4949);
			params = new LayoutParams(Utils.getRealPixel2(10), Utils.getRealPixel2(10));
			params.leftMargin = Utils.getRealPixel2(10);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.RIGHT_OF, balloonLayout.getId());
			unreadDot = new ImageView(context);
			unreadDot.setVisibility(View.GONE);
			unreadDot.setId(Utils.generateViewId());
			unreadDot.setBackgroundDrawable(d);
			soundLayout.addView(unreadDot, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = Utils.getRealPixel2(15);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.RIGHT_OF, unreadDot.getId());
			statusView = new ProgressIndicator(context);
			soundLayout.addView(statusView, params);
			statusView.setResendListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					statusView.showSending();
					// only own messages are sent again
					if (chatMsg.type == MQTTChatMsg.TYPE_SEND) {
						sendMsg(chatMsg);
					}
				}
			});
		}

		@Override
		public void dispalyTime(boolean display) {
			setTimeVisibility(display);
		}

		@Override
		public MQTTChatMsg getItemInfo() {
			return chatMsg;
		}

		/**
		 * Taps are ignored without a sound. Otherwise playback toggles as in the reply rows,
		 * including asking displaySound to prepare a local sound that playSound refused.
		 */
		@Override
		public void onClick(View v) {
			if (chatMsg != null && !TextUtils.isEmpty(chatMsg.sound)) {
				if (isPlayingSound(chatMsg)) {
					stopPlaySound(true);
					stop();
				} else {
					stopPlaySound(false);
					if (playSound(chatMsg)) {
						play();
					} else if (!TextUtils.isEmpty(chatMsg.sound) && !chatMsg.sound.startsWith("http")) {
						displaySound(chatMsg, chatMsg.soundUrl, false);						
					}
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			showPopupWindow(v, chatMsg);
			return true;
		}

		@Override
		public void setIcon(Bitmap bitmap) {
			setIconBitmap(bitmap);
		}

		/**
		 * LOADING and SENDING show the spinner, LOAD_FAIL and SEND_FAIL show the resend icon, and
		 * NORMAL hides the indicator.
		 */
		@Override
		public void setMessageState(MessageState state) {
			if (state == MessageState.NORMAL) {
				statusView.hide();
			} else if (state == MessageState.SENDING || state == MessageState.LOADING) {
				statusView.showSending();
			} else if (state == MessageState.LOAD_FAIL || state == MessageState.SEND_FAIL) {
				statusView.showResend();
			} else {
				statusView.hide();
			}
		}

		/**
		 * A custom balloon keeps the default sound icons and golden duration colour; the -1
		 * fallback switches to the alternate icons and dark text. A remote sound is requested
		 * through displaySound, after the animation has been synced.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			this.chatMsg = msg;
			
			if (msg != null) {
				int balloom = getChatItemBalloom(msg);
				if (balloom != -1) {
					balloonLayout.setBackgroundResource(balloom);
					animIcon.setImageResource(R.drawable.chat_sound_anim_l);
					pttIcon.setImageResource(R.drawable.chat_sound_ptt_action_l_3);
					durationText.setTextColor(0xFFD6912C);
				} else {
					balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom);
					animIcon.setImageResource(R.drawable.chat_sound_anim_l2);
					pttIcon.setImageResource(R.drawable.chat_sound_ptt_action_l2_3);
					durationText.setTextColor(0xFF333333);
				}
				
				setTime(msg.time);
				String userId = msg.type == MQTTChatMsg.TYPE_SEND ? Configure.getLoginUid() : msg.uid;
				setUserId(userId, "" + msg.msgSeq);
				updateSoundLength(msg.soundLength);
				// the unread dot is hidden for played sounds and for own messages
				unreadDot.setVisibility(msg.soundStatus == MQTTChatMsg.STATUS_READED || msg.type == MQTTChatMsg.TYPE_SEND ? View.GONE : View.VISIBLE);
				if (!TextUtils.isEmpty(msg.sound)) {
					if (isPlayingSound(msg)) {
						play();
					} else {
						stop();						
					}
					if (msg.sound.startsWith("http")) {
						setMessageState(MessageState.LOADING);
						displaySound(msg, msg.soundUrl, false);						
					}
				}
			}
		}
		
		/**
		 * Resizes the balloon by editing its current layout params, then shows the seconds
		 * followed by a double quote. For example, 5 shows 5" on a 240-unit balloon when the
		 * scaled screen width is 750.
		 */
		@Override
		public void updateSoundLength(int length) {
			LayoutParams params = (LayoutParams) balloonLayout.getLayoutParams();
			params.width = computeSpacing(length);
			balloonLayout.setLayoutParams(params);
			durationText.setText(length + "\"");
		}

		/**
		 * Playing hides the unread dot for this view only; nothing in this method records the
		 * sound as read.
		 */
		@Override
		public void play() {
			unreadDot.setVisibility(View.GONE);
			pttIcon.setVisibility(View.INVISIBLE);
			animIcon.setVisibility(View.VISIBLE);
			((AnimationDrawable) animIcon.getDrawable()).start();
		}

		@Override
		public void stop() {
			AnimationDrawable d = (AnimationDrawable) animIcon.getDrawable();
			if (d != null) {
				d.stop();
				pttIcon.setVisibility(View.VISIBLE);
				animIcon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Right voice bubble: the icons are aligned right, the duration sits LEFT_OF the icon, and the
	 * status indicator sits LEFT_OF the balloon. It has no unread dot, and its taps only play or
	 * stop.
	 */
	private class RightSoundItem extends ConsultBaseLayout implements BaseAction, SoundAction {
		private RelativeLayout balloonLayout;
		private TextView durationText;
		private ProgressIndicator statusView;
		private MQTTChatMsg chatMsg;
		private ImageView pttIcon, animIcon;
		
		public RightSoundItem(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context) {
			LayoutParams params;
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout soundLayout = new RelativeLayout(context);
			soundLayout.setMinimumWidth(Utils.getRealPixel2(100));
			soundLayout.setId(Utils.generateViewId());
			addView(soundLayout, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			balloonLayout = new RelativeLayout(context);
			balloonLayout.setOnClickListener(this);
			balloonLayout.setOnLongClickListener(this);
			balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom);
			balloonLayout.setId(Utils.generateViewId());
			soundLayout.addView(balloonLayout, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = Utils.getRealPixel2(5);
			pttIcon = new ImageView(context);
			pttIcon.setImageResource(R.drawable.chat_sound_ptt_action_r_3);
			pttIcon.setId(Utils.generateViewId());
			balloonLayout.addView(pttIcon, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = Utils.getRealPixel2(5);
			animIcon = new ImageView(context);
			animIcon.setImageResource(R.drawable.chat_sound_anim_r);
			animIcon.setVisibility(View.GONE);
			balloonLayout.addView(animIcon, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.LEFT_OF, pttIcon.getId());
			params.rightMargin = Utils.getRealPixel2(18);
			durationText = new TextView(context);
			durationText.setTextSize(15f);
			durationText.setId(Utils.generateViewId());
			durationText.setTextColor(0xFFD6912C);
			balloonLayout.addView(durationText, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.LEFT_OF, balloonLayout.getId());
			statusView = new ProgressIndicator(context);
			soundLayout.addView(statusView, params);
			statusView.setResendListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					statusView.showSending();
					sendMsg(chatMsg);
				}
			});
		}

		@Override
		public void dispalyTime(boolean display) {
			setTimeVisibility(display);
		}

		@Override
		public MQTTChatMsg getItemInfo() {
			return chatMsg;
		}
		
		/**
		 * Stops the sound if it is playing. Otherwise it stops any other sound and starts the
		 * animation only when playSound accepts this one.
		 */
		@Override
		public void onClick(View v) {
			if (chatMsg != null && chatMsg != null) {
				if (isPlayingSound(chatMsg)) {
					stopPlaySound(true);
					stop();
				} else {
					stopPlaySound(false);
					if (playSound(chatMsg)) {
						play();
					}
				}
			}
		}
		
		@Override
		public boolean onLongClick(View v) {
			showPopupWindow(v, chatMsg);
			return true;
		}
		
		@Override
		public void setIcon(Bitmap bitmap) {
			setIconBitmap(bitmap);
		}

		/**
		 * Only SENDING shows the spinner and only SEND_FAIL shows the resend icon; LOADING and
		 * every other state hide the indicator.
		 */
		@Override
		public void setMessageState(MessageState state) {
			if (state == MessageState.NORMAL) {
				statusView.hide();
			} else if (state == MessageState.SENDING) {
				statusView.showSending();
			} else if (state == MessageState.SEND_FAIL) {
				statusView.showResend();
			} else {
				statusView.hide();
			}
		}

		/**
		 * The animation is synced with isPlayingSound even when msg.sound is empty. Only a
		 * non-empty sound starting with http triggers displaySound.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			this.chatMsg = msg;
			
			if (msg != null) {
				int balloom = getChatItemBalloom(msg);
				if (balloom != -1) {
					balloonLayout.setBackgroundResource(balloom);
				} else {
					balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom);
				}
				
				setTime(msg.time);
				updateSoundLength(msg.soundLength);
				if (isPlayingSound(msg)) {
					play();
				} else {
					stop();			
				}
				if (!TextUtils.isEmpty(msg.sound) && msg.sound.startsWith("http")) {
					setMessageState(MessageState.LOADING);
					displaySound(msg, msg.soundUrl, false);						
				}
			}
		}

		@Override
		public void updateSoundLength(int length) {
			LayoutParams params = (LayoutParams) balloonLayout.getLayoutParams();
			params.width = computeSpacing(length);
			balloonLayout.setLayoutParams(params);
			durationText.setText(length + "\"");
		}

		@Override
		public void play() {
			pttIcon.setVisibility(View.INVISIBLE);
			animIcon.setVisibility(View.VISIBLE);
			((AnimationDrawable) animIcon.getDrawable()).start();
		}

		@Override
		public void stop() {
			AnimationDrawable d = (AnimationDrawable) animIcon.getDrawable();
			if (d != null) {
				d.stop();
				pttIcon.setVisibility(View.VISIBLE);
				animIcon.setVisibility(View.GONE);
			}
		}
	}

    
    
    /**
     * Right resource card with thumbnail, title and content. It tracks its upload through
     * ResourceTransferClient. When the upload finishes, it stores the server's resource and
     * snapshot ids on the message, so that a later tap can open the detail page.
     */
    private class ResourceRightItem extends ConsultBaseLayout implements BaseAction, ImageAction, ResourceAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIconView;
        
        private TextView titleView;
        private TextView contentView;
        private ProgressIndicator progressIndicator;
        private MQTTChatMsg chatMsg;
        
        public ResourceRightItem(Context context) {
            super(context);
            initView(context);
        }
        
        private void initView(Context context) {
            RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
            progressIndicator = new ProgressIndicator(context);
            progressIndicator.setId(Utils.generateViewId());
            progressIndicator.hide();
            this.addView(progressIndicator, progressLayoutParams);
            
            RelativeLayout.LayoutParams balloonParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            balloonParams.addRule(CENTER_VERTICAL);
            balloonParams.addRule(RIGHT_OF, progressIndicator.getId());
            balloonLayout = new RelativeLayout(context);
            balloonLayout.setOnClickListener(this);
            balloonLayout.setOnLongClickListener(this);     
            balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
            this.addView(balloonLayout, balloonParams);
            
            RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(180));
            thumbLayoutParams.leftMargin = Utils.getRealPixel2(15);
            RelativeLayout thumbLayout = new RelativeLayout(context);
            thumbLayout.setId(Utils.generateViewId());
            balloonLayout.addView(thumbLayout, thumbLayoutParams);
            
            RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);
            thumbLayout.addView(thumbView, thumbParams);
            
            RelativeLayout.LayoutParams videoIconParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoIconParams.addRule(CENTER_IN_PARENT);
            videoIconView = new ImageView(context);
            videoIconView.setVisibility(View.GONE);
            videoIconView.setImageResource(R.drawable.chat_resource_video_icon);
            thumbLayout.addView(videoIconView, videoIconParams);
            
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            titleParams.addRule(RIGHT_OF, thumbLayout.getId());
            titleParams.addRule(ALIGN_TOP, thumbLayout.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleParams.rightMargin = Utils.getRealPixel2(15);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setTextColor(0xff333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);
            
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            contentParams.addRule(RIGHT_OF, thumbLayout.getId());
            contentParams.addRule(ALIGN_BOTTOM, thumbLayout.getId());
            contentParams.bottomMargin = Utils.getRealPixel2(20);
            contentParams.leftMargin = Utils.getRealPixel2(17);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentView.setTextColor(0xff999999);
            contentView.setMaxLines(2);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(contentView, contentParams);

            progressIndicator.setResendListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    progressIndicator.showSending();
                    if (chatMsg != null) {
                        ResourceInfo resourceInfo = ResourceTransferClient.getInstance().getUploadResource(chatMsg.assistId);
                        if (resourceInfo != null) {
                            ResourceTransferClient.getInstance().putSendResource(resourceInfo);
                        }
                    }
                }
                
            });
        }
        
        /**
         * FAIL and PAUSE offer resend, FINISH hides, SENDING and WAITTING spin, and any other
         * non-null state hides. A null state leaves the indicator unchanged.
         */
        private void updateProgress(MessageStateMonitor.ResourceMsgState state) {
            if (state != null) {
                if (state == MessageStateMonitor.ResourceMsgState.FAIL || state == MessageStateMonitor.ResourceMsgState.PAUSE) {
                    progressIndicator.showResend();
                } else if (state == MessageStateMonitor.ResourceMsgState.FINISH) {
                    progressIndicator.hide();
                } else if (state == MessageStateMonitor.ResourceMsgState.SENDING || state == MessageStateMonitor.ResourceMsgState.WAITTING) {
                    progressIndicator.showSending();
                } else {
                    progressIndicator.hide();
                }
            }
        }
        
        @Override
        public void dispalyTime(boolean visible) {            
            setTimeVisibility(visible);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }

        /**
         * Requires resMsgId or snapshotId, so a card whose upload has not finished cannot open.
         * PageLoader builds the detail page, and callMethod passes both ids to its setResourceId.
         */
        @Override
        public void onClick(View v) {
            if (chatMsg != null && (!TextUtils.isEmpty(chatMsg.resMsgId) || !TextUtils.isEmpty(chatMsg.snapshotId))) {
                IPage resourcePage = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
                resourcePage.callMethod("setResourceId", chatMsg.resMsgId, chatMsg.snapshotId);
                Main.getInstance().popupPage(resourcePage, true);
            }
        }

        @Override
        public void onLoadFinish(MQTTChatMsg item, Bitmap bmp) {
            if (item != null && item.id.equals(chatMsg.id)) {
                if (bmp != null) {
                    thumbView.setImageBitmap(bmp);
                } else {
                    thumbView.setImageBitmap(defaultBitmap);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void onProgress(MQTTChatMsg item, int progress) {
        }

        @Override
        public void onProgressFinish(MQTTChatMsg item) {
        }

        @Override
        public void onResourceProgerssChange(ResourceInfo info, int progress) {
        }

        /**
         * Matches localId against assistId, so chatMsg must be non-null. On FINISH, the returned
         * ids are written into the message object itself, and later binds and taps see them.
         */
        @Override
        public void onResourceStateChange(ResourceInfo info) {
            if (info != null && info.localId.equals(chatMsg.assistId)) {
                updateProgress(info.messageState);
                if (info.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
                    this.chatMsg.resMsgId = info.resourceId;
                    this.chatMsg.snapshotId = info.snapshotId;
                }
            }
        }

        @Override
        public void setIcon(Bitmap icon) {
            setIconBitmap(icon);
        }

        @Override
        public void setMessageState(MessageState state) {
        }

        /**
         * The indicator is shown only while an upload for assistId exists. The thumbnail then
         * follows the resType rules below.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            this.chatMsg = msg;
            if (msg != null) {
                int bagWrap = getChatItemBalloom(this.chatMsg);
                if(bagWrap !=-1){
                    balloonLayout.setBackgroundResource(bagWrap);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card); 
                }
                setTime(msg.time);
                videoIconView.setVisibility("video".equals(msg.resType) ? View.VISIBLE 
                        : View.GONE);
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);              
                if (ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId)) {
                    updateProgress(ResourceTransferClient.getInstance().getUploadState(chatMsg.assistId));
                } else {
                    progressIndicator.hide();
                }
                
                Bitmap thumbMap = getMemoryCache(msg.thumb);
                // Resources that are neither file nor voice load their thumbnail by msg.thumb,
                // showing the placeholder until then. File and voice resources use thumb, or url
                // when thumb is empty. A cached bitmap for that path wins; otherwise an http path,
                // or a local file that exists, is loaded through loadImage. Anything else gets the
                // voice icon, or getFileIconRes applied to thumbUrl.
                if (!"file".equals(msg.resType) && !"voice".equals(msg.resType)) {
                    thumbView.setImageBitmap(defaultBitmap);
                    if (thumbMap == null) {
                        loadImage(false, chatMsg);
                    } else {
                        thumbView.setImageBitmap(thumbMap);
                    }
                } else {
                    String path;
                    if (TextUtils.isEmpty(msg.thumb)) {
                        path = msg.url;
                    } else {
                        path = msg.thumb;
                    }

                    if (!TextUtils.isEmpty(path) && getMemoryCache(path) != null) {
                        thumbView.setImageBitmap(getMemoryCache(path));
                    } else if (!TextUtils.isEmpty(path)) {
                        if (path.startsWith("http")) {
                            thumbView.setImageBitmap(defaultBitmap);
                            if (thumbMap == null) {
                                loadImage(false, chatMsg);
                            } else {
                                thumbView.setImageBitmap(thumbMap);
                            }
                        } else if (new File(path).exists()) {
                            loadImage(false, chatMsg);
                        } else {
                            thumbView.setImageResource("voice".equals(msg.resType) ? R.drawable.album_voice_defalut_icon
                                    : getFileIconRes(msg.thumbUrl));
                        }
                    } else {
                        thumbView.setImageResource("voice".equals(msg.resType) ? R.drawable.album_voice_defalut_icon
                                : getFileIconRes(msg.thumbUrl));
                    }
                }
            }
        }
    }
    
    /**
     * Left counterpart of ResourceRightItem, with the sender's avatar and name and the indicator
     * to the right of the balloon. Upload state is shown only for messages the current user sent.
     */
    private class ResourceLeftItem extends ChatBaseLayout implements BaseAction, ImageAction, ResourceAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIconView;
        private TextView titleView;
        private TextView contentView;
        private MQTTChatMsg chatMsg;
        private ProgressIndicator progressIndicator;
        
        public ResourceLeftItem(Context context) {
            super(context);
            initView(context);
        }
        
        private void initView(Context context) {
            RelativeLayout.LayoutParams balloonParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            balloonParams.addRule(CENTER_VERTICAL);
            balloonLayout = new RelativeLayout(context);            
            balloonLayout.setOnClickListener(this);
            balloonLayout.setOnLongClickListener(this); 
            balloonLayout.setId(Utils.generateViewId());
            balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
            this.addView(balloonLayout, balloonParams);
            
            RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(180));
            RelativeLayout thumbLayout = new RelativeLayout(context);
            thumbLayoutParams.leftMargin = Utils.getRealPixel2(15);
            thumbLayout.setId(Utils.generateViewId());
            balloonLayout.addView(thumbLayout, thumbLayoutParams);
            
            RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);
            thumbLayout.addView(thumbView, thumbParams);
            
            RelativeLayout.LayoutParams videoIconParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoIconParams.addRule(CENTER_IN_PARENT);
            videoIconView = new ImageView(context);
            videoIconView.setImageResource(R.drawable.chat_resource_video_icon);
            videoIconView.setVisibility(View.GONE);
            thumbLayout.addView(videoIconView, videoIconParams);
            
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            titleParams.addRule(RIGHT_OF, thumbLayout.getId());
            titleParams.addRule(ALIGN_TOP, thumbLayout.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleParams.rightMargin = Utils.getRealPixel2(15);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setTextColor(0xff333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);
            
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            contentParams.addRule(RIGHT_OF, thumbLayout.getId());
            contentParams.addRule(ALIGN_BOTTOM, thumbLayout.getId());
            contentParams.bottomMargin = Utils.getRealPixel2(20);
            contentParams.leftMargin = Utils.getRealPixel2(17);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentView.setTextColor(0xff999999);
            contentView.setMaxLines(2);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(contentView, contentParams);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_BOTTOM, balloonLayout.getId());
            layoutParams.bottomMargin = Utils.getRealPixel2(15);
            layoutParams.addRule(RIGHT_OF, balloonLayout.getId());
            progressIndicator = new ProgressIndicator(context);
            progressIndicator.hide();
            this.addView(progressIndicator, layoutParams);
            progressIndicator.setResendListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    progressIndicator.showSending();
                    if (chatMsg != null) {
                        ResourceInfo resourceInfo = ResourceTransferClient.getInstance().getUploadResource(chatMsg.assistId);
                        if (resourceInfo != null) {
                            ResourceTransferClient.getInstance().putSendResource(resourceInfo);
                        }
                    }
                }
                
            });
        }

        private void updateProgress(MessageStateMonitor.ResourceMsgState state) {
            if (state != null) {
                if (state == MessageStateMonitor.ResourceMsgState.FAIL || state == MessageStateMonitor.ResourceMsgState.PAUSE) {
                    progressIndicator.showResend();
                } else if (state == MessageStateMonitor.ResourceMsgState.FINISH) {
                    progressIndicator.hide();
                } else if (state == MessageStateMonitor.ResourceMsgState.SENDING || state == MessageStateMonitor.ResourceMsgState.WAITTING) {
                    progressIndicator.showSending();
                } else {
                    progressIndicator.hide();
                }
            }
        }
        
        @Override
        public void dispalyTime(boolean visible) {            
            setTimeVisibility(visible);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }

        /**
         * Opens the detail page on every tap, passing whatever resMsgId and snapshotId the message
         * holds; chatMsg must be non-null.
         */
        @Override
        public void onClick(View v) {
            IPage resourcePage = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
            resourcePage.callMethod("setResourceId", chatMsg.resMsgId, chatMsg.snapshotId);
            Main.getInstance().popupPage(resourcePage, true);
        }

        @Override
        public void onLoadFinish(MQTTChatMsg item, Bitmap bmp) {
            if (item != null && item.id.equals(chatMsg.id)) {
                if (bmp != null) {
                    thumbView.setImageBitmap(bmp);
                } else {
                    thumbView.setImageBitmap(defaultBitmap);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void onProgress(MQTTChatMsg item, int progress) {
            if(item != null && item.id.equals(chatMsg.id)) {
            }
        }

        @Override
        public void onProgressFinish(MQTTChatMsg item) {
            if(item != null && item.id.equals(chatMsg.id)) {
            }
        }

        /**
         * Here progress callbacks also carry the transfer state, so both callbacks update the
         * indicator and copy the ids on FINISH.
         */
        @Override
        public void onResourceProgerssChange(ResourceInfo info, int progress) {
            if (info != null && info.localId.equals(chatMsg.assistId)) {
                updateProgress(info.messageState);
                if (info.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
                    this.chatMsg.resMsgId = info.resourceId;
                    this.chatMsg.snapshotId = info.snapshotId;
                }
            }
        }

        @Override
        public void onResourceStateChange(ResourceInfo info) {
            if (info != null && info.localId.equals(chatMsg.assistId)) {
                updateProgress(info.messageState);
                if (info.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
                    this.chatMsg.resMsgId = info.resourceId;
                    this.chatMsg.snapshotId = info.snapshotId;
                }
            }
        }

        @Override
        public void setIcon(Bitmap icon) {
            setIconBitmap(icon);
        }

        @Override
        public void setMessageState(MessageState state) {
        }

        /**
         * The thumbnail placeholder and loadImage follow the same cache-miss rule as the share
         * cards, except for the file-icon case that comes first.
         */
        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            this.chatMsg = msg;
            if (msg != null) {
                int bagWrap = getChatItemBalloom(msg);
                if(bagWrap !=-1){
                    balloonLayout.setBackgroundResource(bagWrap);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card); 
                }
                setTime(msg.time);
                setUserId(MQTTChatMsg.TYPE_SEND == msg.type ? Configure.getLoginUid() : msg.uid, ""+msg.msgSeq);
           
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                videoIconView.setVisibility("video".equals(msg.resType) ? View.VISIBLE 
                        : View.GONE);
                // && binds tighter than ||, so this reads as (file with an empty thumb) or (thumb
                // is the literal string null). Any resource type whose thumb is the string null
                // therefore gets a file icon.
                if ("file".equals(msg.resType) && TextUtils.isEmpty(msg.thumb)||"null".equals(msg.thumb)) {
                    thumbView.setImageResource(getFileIconRes(msg.thumb));
                } else {
                    Bitmap thumbMap = getMemoryCache(msg.thumb);
                    if (thumbMap == null) {
                        // This row's setMessageState does nothing, so the LOADING passed here has
                        // no visible effect.
                        setMessageState(MessageState.LOADING);
                        thumbView.setImageBitmap(defaultBitmap);
                        loadImage(false, msg);
                    } else {
                        thumbView.setImageBitmap(thumbMap);
                    }
                }
                // Upload state is shown only for TYPE_SEND messages with a registered upload;
                // received resources always hide the indicator.
                if (ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId) 
                        && msg.type == MQTTChatMsg.TYPE_SEND) {
                    updateProgress(ResourceTransferClient.getInstance().getUploadState(chatMsg.assistId));
                } else {
                    progressIndicator.hide();
                }
            }
        }
    }
	
	/**
	 * Left image bubble: a 320-unit balloon holding a rounded 312-unit image, a translucent cover
	 * and a centred progress bar shown while loading or sending, and a resend indicator to its
	 * right.
	 */
	private class ImageLeftMessage extends ChatBaseLayout 
	implements 
		BaseAction,
		ImageAction
	{
		private RoundedImageView image;
		private LineEdgingButton cover;
		private RelativeLayout balloon;
		private MessageProgressBar progressBar;
		private MQTTChatMsg msg;
		private ProgressIndicator resendView;

		public ImageLeftMessage(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context){
			{//balloon
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(320), LayoutParams.WRAP_CONTENT);
				params.addRule(CENTER_VERTICAL);
				balloon = new RelativeLayout(context);
				balloon.setId(Utils.generateViewId());
				balloon.setBackgroundResource(R.drawable.chat_l_balloom_other);
				balloon.setOnClickListener(this);
				balloon.setOnLongClickListener(this);
				addView(balloon, params);
			}

			{//image
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(312), Utils.getRealPixel2(312));
				params.addRule(CENTER_VERTICAL);
				image = new RoundedImageView(context);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(defaultBitmap);
				image.setMinimumWidth(Utils.getRealPixel2(312));
				image.setMinimumHeight(Utils.getRealPixel2(312));
				image.setCornerRadius(Utils.getRealPixel2(25));
				image.setBorderWidth(1.0F);
				image.setBorderColor(0);
				image.setMutateBackground(true);
				balloon.addView(image, params);
			}
			
			{//cover
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(312));
				params.addRule(CENTER_VERTICAL);
				cover = new LineEdgingButton(context);
				cover.setMinimumWidth(Utils.getRealPixel2(312));
				cover.setMinimumHeight(Utils.getRealPixel2(312));
				cover.setTextLeftRightPadding(Utils.getRealPixel2(235));
				cover.setRadius(Utils.getRealPixel2(25));
				cover.setInsideColor(0x44000000);
				cover.setVisibility(View.GONE);
				balloon.addView(cover, params);
			}
			

			{//progressbar
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.CENTER_IN_PARENT);
				progressBar = new MessageProgressBar(context);
				progressBar.setProgerssAnimation(R.drawable.progressbar_anim_light);
				progressBar.setVisibility(View.GONE);
				balloon.addView(progressBar, params1);
			}
			
			{//sendfailedview
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(ALIGN_PARENT_BOTTOM);
				params.addRule(RIGHT_OF, balloon.getId());
				resendView = new ProgressIndicator(context);
				resendView.hide();
				addView(resendView, params);
				resendView.setResendListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						resendView.hide();
						sendMsg(msg);
					}
				});
			}
		}
		
		public void dispalyTime(boolean display){
			setTimeVisibility(display);
		}
		
		@Override
		public MQTTChatMsg getItemInfo()
		{
			return msg;
		}

		/**
		 * msg.thumb must be non-null, because a File is built from it. When the thumb is remote or
		 * a local file that exists, nothing is cached under msg.id and a load is under way, a load
		 * with visible progress is requested. The image browser opens in every case.
		 */
		@Override
		public void onClick(View v)
		{
			if (msg != null){
				File f = new File(msg.thumb);
				if (msg.thumb.startsWith("http") || (f != null && f.exists())){
					if (!(getMemoryCache(msg.id) != null)){
						if (isOnload(msg.id))
							loadImage(true, msg);
					}
				}
				openImageBrowser(msg);
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			showPopupWindow(v, msg);
			return true;
		}

		/**
		 * A running load shows the cover together with the last progress text stored in
		 * getImageProgress.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg m)
		{
			msg = m;
			if (m != null){
				int res = getChatItemBalloom(m);
				if(res != -1)
					balloon.setBackgroundResource(res);
				else
					balloon.setBackgroundResource(R.drawable.chat_l_balloom_other);
				setTime(m.time);
				setUserId(MQTTChatMsg.TYPE_SEND == m.type ? Configure.getLoginUid() : m.uid, m.msgSeq + "");
				Bitmap bm = getMemoryCache(m.thumb);
				if (isOnload(m.id)){
					cover.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					if (getImageProgress().containsKey(m.id)){
						progressBar.setProgressMsg(getImageProgress().get(m.id));
					}
				}
				// A cache miss sets LOADING and starts a load. bindMessage's later setMessageState
				// hides the cover again if isOnload is false for this message.
				if (bm == null)
				{
				    setMessageState(MessageState.LOADING);
					image.setImageBitmap(defaultBitmap);
					loadImage(false, msg);
				} else
				{
					image.setImageBitmap(bm);
				}
			
				// An image that is being sent and has recorded progress shows the cover and that
				// progress text as well.
				if (MessageManager.isOnSend(m.id) && getImageProgress().containsKey(m.id)){
					cover.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					if (getImageProgress().containsKey(m.id)){
						progressBar.setProgressMsg(getImageProgress().get(m.id));
					}
				}
			}
		}

		@Override
		public void setIcon(Bitmap bm)
		{
			setIconBitmap(bm);
		}
		
		/**
		 * Only LOADING shows the cover and bar, and only SEND_FAIL shows resend. NORMAL,
		 * LOAD_FAIL, SENDING and anything else hide all three.
		 */
		@Override
		public void setMessageState(MessageState state)
		{
			if (state == MessageState.NORMAL)
			{
				resendView.hide();
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else if (state == MessageState.LOAD_FAIL)
			{
				resendView.hide();
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else if(state == MessageState.LOADING)
			{
				cover.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			} else if (state == MessageState.SEND_FAIL)
			{
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				resendView.showResend();
			} else
			{
				resendView.hide();
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Results for other messages are ignored. A finished load always clears the cover and the
		 * bar, even if the returned bitmap is null.
		 */
		@Override
		public void onLoadFinish(MQTTChatMsg msg, Bitmap bm)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				if (bm != null){
					image.setImageBitmap(bm);
				}else{
					image.setImageBitmap(defaultBitmap);
				}
			}
		}

		/**
		 * Progress arrives as an integer and is shown as a percentage, so 42 shows as 42%.
		 */
		@Override
		public void onProgress(MQTTChatMsg msg, int progress)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				cover.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgressMsg(progress + "%");
			}
		}

		@Override
		public void onProgressFinish(MQTTChatMsg msg)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Right image bubble. The resend indicator is added first and the balloon placed RIGHT_OF it,
	 * so the indicator appears on its left. The cover stays over the image for as long as
	 * MessageManager reports the message as being sent.
	 */
	private class ImageRightMessage extends ConsultBaseLayout 
	implements 
		BaseAction,
		ImageAction
	{
		private RoundedImageView image;
		private LineEdgingButton cover;
		private MessageProgressBar progressBar;
		private RelativeLayout balloon;
		private ProgressIndicator resendView;
		
		private MQTTChatMsg msg;
		public ImageRightMessage(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context){
			{//sendfailedview
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(ALIGN_PARENT_BOTTOM);
				resendView = new ProgressIndicator(context);
				resendView.setId(Utils.generateViewId());
				resendView.hide();
				addView(resendView, params);
				resendView.setResendListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						resendView.hide();
						sendMsg(msg);
					}
				});
			}
			
			{//balloon
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(320), LayoutParams.WRAP_CONTENT);
				params.addRule(CENTER_VERTICAL);
				params.addRule(RIGHT_OF, resendView.getId());
				balloon = new RelativeLayout(context);
				balloon.setBackgroundResource(R.drawable.chat_r_balloom_other);
				balloon.setOnClickListener(this);
				balloon.setOnLongClickListener(this);
				balloon.setId(Utils.generateViewId());
				addView(balloon, params);
			}

			{//image
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(312), Utils.getRealPixel2(312));
				params.addRule(CENTER_VERTICAL);
				image = new RoundedImageView(context);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(defaultBitmap);
				image.setMinimumWidth(Utils.getRealPixel2(312));
				image.setMinimumHeight(Utils.getRealPixel2(312));
				image.setCornerRadius(Utils.getRealPixel2(25));
				image.setBorderWidth(1.0F);
				image.setBorderColor(0);
				image.setMutateBackground(true);
				balloon.addView(image, params);
			}

			{//cover
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(312));
				params.addRule(CENTER_VERTICAL);
				cover = new LineEdgingButton(context);
				cover.setMinimumWidth(Utils.getRealPixel2(312));
				cover.setMinimumHeight(Utils.getRealPixel2(312));
				cover.setTextLeftRightPadding(Utils.getRealPixel2(235));
				cover.setRadius(Utils.getRealPixel2(25));
				cover.setInsideColor(0x44000000);
				cover.setVisibility(View.GONE);
				balloon.addView(cover, params);
			}


			{//progressbar
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.CENTER_IN_PARENT);
				progressBar = new MessageProgressBar(context);
				progressBar.setProgerssAnimation(R.drawable.progressbar_anim_light);
				progressBar.setVisibility(View.GONE);
				balloon.addView(progressBar, params1);
			}
		}
		
		public void dispalyTime(boolean display){
			setTimeVisibility(display);
		}
		
		@Override
		public MQTTChatMsg getItemInfo()
		{
			return msg;
		}

		/**
		 * Same behaviour as the left bubble's tap, except that the cache is checked under
		 * msg.thumb.
		 */
		@Override
		public void onClick(View v)
		{
			if (msg != null){
				File f = new File(msg.thumb);
				if (msg.thumb.startsWith("http") || (f != null && f.exists())){
					if (!(getMemoryCache(msg.thumb) != null)){
						if (isOnload(msg.id))
							loadImage(true, msg);
					}
				}
				openImageBrowser(msg);
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			showPopupWindow(v, msg);
			return true;
		}

		/**
		 * Progress for an image being sent is restored from getImageProgress before the thumbnail
		 * is looked up under msg.thumb.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg m)
		{
			msg = m;
			if (m != null){
				int res = getChatItemBalloom(m);
				if(res != -1)
					balloon.setBackgroundResource(res);
				else
					balloon.setBackgroundResource(R.drawable.chat_r_balloom_other);
				setTime(m.time);
														
				if (MessageManager.isOnSend(m.id) && getImageProgress().containsKey(m.id)){
					cover.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					if (getImageProgress().containsKey(m.id)){
						progressBar.setProgressMsg(getImageProgress().get(m.id));
					}
				}
				
				Bitmap bm = getMemoryCache(m.thumb);
				if (bm == null){
					image.setImageBitmap(defaultBitmap);
					loadImage(false, msg);
				} else {
					image.setImageBitmap(bm);
				}
			}
		}

		@Override
		public void setIcon(Bitmap bm)
		{
			setIconBitmap(bm);		
		}
		

		/**
		 * Handles only NORMAL, SEND_FAIL and SENDING; LOADING and LOAD_FAIL leave the views as
		 * they were. SEND_FAIL keeps the cover over the image but removes the bar.
		 */
		@Override
		public void setMessageState(MessageState state)
		{
			if (state == MessageState.NORMAL)
			{
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				resendView.hide();
			} else if (state == MessageState.SEND_FAIL)
			{
				cover.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				resendView.showResend();
			} else if(state == MessageState.SENDING)
			{
				cover.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				resendView.hide();
			}
		}

		/**
		 * A load that finishes while the message is still being sent leaves the cover and bar to
		 * the send.
		 */
		@Override
		public void onLoadFinish(MQTTChatMsg msg, Bitmap bm)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				if (!MessageManager.isOnSend(this.msg.id))
				{
					progressBar.setVisibility(View.GONE);
					cover.setVisibility(View.GONE);
				}
				if (bm != null){
					image.setImageBitmap(bm);
				}else{
					image.setImageBitmap(defaultBitmap);
				}
			}
		}

		@Override
		public void onProgress(MQTTChatMsg msg, int progress)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				cover.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgressMsg(progress + "%");
			}
		}

		@Override
		public void onProgressFinish(MQTTChatMsg msg)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Dark horizontal strip of option cells with an arrow image below it; a pressed cell turns
	 * grey.
	 */
	private class PopupMenuView extends RelativeLayout
	{
		private LinearLayout itemContainer;
		private ImageView arrow;
		private int bgColor = 0xff272727;
		private int pressColor = 0xff999999;
		private GradientDrawable firstNormal;
		private GradientDrawable firstPressed;
		private GradientDrawable middleNormal;
		private GradientDrawable middlePressed;
		private GradientDrawable lastNormal;
		private GradientDrawable lastPressed;

		public PopupMenuView(Context context)
		{
			super(context);
			initLayout(context);
		}

		private void initLayout(Context context)
		{
			// Corner radius arrays run top-left, top-right, bottom-right, bottom-left, with two
			// values per corner. The first cell therefore rounds its left corners, the last cell
			// its right corners, and middle cells none.
			int c = Utils.getRealPixel2(10);
			middleNormal = new GradientDrawable();
			middleNormal.setColor(bgColor);
			middlePressed = new GradientDrawable();
			middlePressed.setColor(pressColor);
			
			firstNormal = new GradientDrawable();
			firstNormal.setColor(bgColor);
			firstNormal.setCornerRadii(new float[]{c, c, 0, 0, 0, 0, c, c});
			firstPressed = new GradientDrawable();
			firstPressed.setColor(pressColor);
			
			firstPressed.setCornerRadii(new float[]{c, c, 0, 0, 0, 0, c, c});
			
			lastNormal = new GradientDrawable();
			lastNormal.setColor(bgColor);
			lastNormal.setCornerRadii(new float[]{0, 0, c, c, c, c, 0, 0});
			lastPressed = new GradientDrawable();
			lastPressed.setColor(pressColor);
			lastPressed.setCornerRadii(new float[]{0, 0, c, c, c, c, 0, 0});
		
			{//item container
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// A LinearLayout defaults to horizontal, so the options line up side by side with
				// equal weights.
				itemContainer = new LinearLayout(context);
				itemContainer.setId(Utils.generateViewId());
				addView(itemContainer, params);
			}

			{// popup arrow
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(CENTER_HORIZONTAL);
				params1.addRule(BELOW, itemContainer.getId());
				arrow = new ImageView(context);
				arrow.setImageResource(R.drawable.chat_popupwindow_arrows);
				addView(arrow, params1);
			}
		}

		/**
		 * Rebuilds every cell from scratch, tagging each cell with its own title for
		 * clickListener. items must be non-null; showPopupOptions only calls this with a non-empty
		 * array.
		 */
		public void setItems(String[] items)
		{
			itemContainer.removeAllViews();
			for (int i = 0; i < items.length; i++)
			{
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(70));
				lParams.gravity = Gravity.CENTER;
				lParams.weight = 1;
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setSingleLine();
				tv.setText(items[i]);
				tv.setTextColor(0xffffffff);
				tv.setTextSize(14);
				tv.setTag(items[i]);
				itemContainer.addView(tv, lParams);
				tv.setOnClickListener(clickListener);
				// With two or more options, each cell gets the first, middle or last selector, and
				// a one-pixel white divider separates neighbouring cells. A single option instead
				// hides the arrow and gives the whole container the popupwindow_bg drawable.
				if (items.length > 1)
				{
					if (i == 0)
					{
						tv.setBackgroundDrawable(Utils.newSelector(firstNormal, firstPressed));
					} else if (i == items.length - 1)
					{
						tv.setBackgroundDrawable(Utils.newSelector(lastNormal, lastPressed));
					} else
					{
						tv.setBackgroundDrawable(Utils.newSelector(middleNormal, middlePressed));
					}
					
					if (i != items.length - 1)
					{
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, Utils.getRealPixel2(70));
						View l = new View(getContext());
						l.setBackgroundColor(0xffffffff);
						itemContainer.addView(l, params);
					}
				} else
				{
					arrow.setVisibility(View.GONE);
					itemContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupwindow_bg));
				}
			}
			
			// Two options put the arrow 120 scaled units from the left instead of centring it; any
			// other count centres it below the strip. Visibility is not changed here, so a hidden
			// arrow stays hidden.
			if (items != null && items.length == 2)
			{
				RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				l1.addRule(BELOW, itemContainer.getId());
				l1.leftMargin = Utils.getRealPixel2(120);
				arrow.setLayoutParams(l1);
			} else
			{
				RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				l1.addRule(CENTER_HORIZONTAL);
				l1.addRule(BELOW, itemContainer.getId());
				arrow.setLayoutParams(l1);
			}
		}
	}
}
