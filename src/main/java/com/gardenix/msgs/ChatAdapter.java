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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base list adapter for chat rows. Subclasses supply the message list plus the image, sound, user
 * and popup callbacks, and this class picks, recycles and binds one row view per message.
 */
public abstract class ChatAdapter extends BaseAdapter {
	/**
	 * Returned for message types with no row layout. Such rows render as an empty SpacerView.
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

	private int iconMargin = Utils.getRealPixel2(24);
	private Context context;
	private int avatarSize = Utils.getRealPixel2(80);
	private int avatarSize2 = Utils.getRealPixel2(10);
	private MQTTChatMsg popupMsg;
	private Bitmap defaultBitmap;
	private final String chatKey = "http";
    private PopupWindow popupWindow;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            // The clicked option view's tag is passed on as the option title. popupMsg is the
            // message captured by the last showPopupOptions call.
            onPopOptionsSelect(popupMsg, v.getTag().toString());
        }
    };

    public static final String TITLE_REPLY = "回复";
    public static final String TITLE_COPY = "复制";
    public static final String TITLE_RECALL = "撤回";

    public ChatAdapter(Context context) {
        this(context, MsgDisplayType.NORMAL);
    }

	public ChatAdapter(Context context, MsgDisplayType type) {
		this.context = context;
        this.mMessageDisplayType = type;

		// The resource is decoded once per adapter and held for the adapter's lifetime.
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
	}
	
	public abstract List<MQTTChatMsg> getChatDataList();	
	//响应图片的点击事件
	public abstract void openImageBrowser(MQTTChatMsg msg);
	//申请播放声音
	public abstract boolean playSound(MQTTChatMsg msg);	
	public abstract void stopPlaySound(boolean update);
	
	//加载图片
	public abstract void loadImage(boolean showNetworkProgress, MQTTChatMsg msg);
    
	public abstract void displaySound(MQTTChatMsg msg, String msgType, boolean playNow);
	public abstract boolean isPlayingSound(MQTTChatMsg msg);
	public abstract void clearOnShowAnimation(String id);	
	
	//根据消息的种类，显示不同的气泡背景
	public abstract int getChatItemBalloom(MQTTChatMsg msg);
	
	public abstract boolean displayTime(String msgId);
	public abstract String[] getPopOptionsOnLongClick(MQTTChatMsg info);
	public abstract boolean onClickUserIcon(View view, String uid);
	public abstract void sendMsg(MQTTChatMsg msg);
	public abstract Bitmap getUserIcon(String uid);
	public abstract User getUserInfo(String uid);
	public abstract Bitmap getMemoryCache(String key);
	
	public abstract boolean isOnload(String msgId);
    public abstract void onPopOptionsSelect(MQTTChatMsg info, String title);
    public abstract HashMap<String, String> getImageProgress();
    
    /**
     * The state pushed to each bound row view by bindMessage.
     */
    public enum MessageState {
        NORMAL,
        SEND_FAIL,
        LOAD_FAIL,
        SENDING,
        LOADING
    }

    /**
     * LEFT_SIDE and RIGHT_SIDE force every message onto one side. NORMAL splits messages by their
     * type field.
     */
    public enum MsgDisplayType {
        NORMAL,
        LEFT_SIDE,
        RIGHT_SIDE
    }

    public MsgDisplayType mMessageDisplayType = MsgDisplayType.NORMAL;

    /**
     * Maps msgType plus the display mode to a MEDIATYPE value. msgType must not be null, since
     * equals is called on it. An unrecognised msgType yields MEDIATYPE_EMPTY and renders as a
     * blank spacer.
     */
    private int getMessageType(MQTTChatMsg chatMsg) {
        int mediaType = MEDIATYPE_EMPTY;
        if(chatMsg.msgType.equals("text")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                // In NORMAL mode, a message with type 2 goes on the left and any other type goes
                // on the right.
                mediaType = chatMsg.type== 2?MEDIATYPE_TEXT_LEFT:MEDIATYPE_TEXT_RIGHT;
            }
        } else if(chatMsg.msgType.equals("sound")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SOUND_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SOUND_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_SOUND_LEFT:MEDIATYPE_SOUND_RIGHT;
            }
        } else if (chatMsg.msgType.equals("reply")) {
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_REPLY_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_REPLY_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type == 2 ? MEDIATYPE_REPLY_LEFT
                        : MEDIATYPE_REPLY_RIGHT;
            }
        } else if(chatMsg.msgType.equals("image")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_IMAGE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_IMAGE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_IMAGE_LEFT:MEDIATYPE_IMAGE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("resource")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_RESOURCE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_RESOURCE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_RESOURCE_LEFT:MEDIATYPE_RESOURCE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("share")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SHARE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_SHARE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_SHARE_LEFT:MEDIATYPE_SHARE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("customize")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CUSTOMIZE_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CUSTOMIZE_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_CUSTOMIZE_LEFT:MEDIATYPE_CUSTOMIZE_RIGHT;
            }
        } else if(chatMsg.msgType.equals("consult")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CONSULT_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_CONSULT_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_CONSULT_LEFT:MEDIATYPE_CONSULT_RIGHT;
            }
        } else if(chatMsg.msgType.equals("notify")){
            if (MsgDisplayType.LEFT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_LEFT;
            } else if (MsgDisplayType.RIGHT_SIDE == mMessageDisplayType) {
                mediaType = MEDIATYPE_TEXT_RIGHT;
            } else if (MsgDisplayType.NORMAL == mMessageDisplayType) {
                mediaType = chatMsg.type== 2?MEDIATYPE_TEXT_LEFT:MEDIATYPE_TEXT_RIGHT;
            }
        } else if(chatMsg.msgType.equals("system_tips")){
            mediaType = MEDIATYPE_SYSTEM_TIPS;
        } else if(chatMsg.msgType.equals("system_msg")){
            mediaType = MEDIATYPE_SYSTEM_MSG;
        } else if (chatMsg.msgType.equals("tips")) {
            mediaType = MEDIATYPE_TIPS;
        }

        return mediaType;
    }

    public MsgDisplayType getMsgDisplayType() {
        return mMessageDisplayType;
    }

    //按长度在屏幕宽度的1/5到1/2之间取宽度，超过10即取最大值
    private int getBubbleWidth(int length) {
        int width = Utils.getRealPixel2(Utils.sRelativeScreenW) / 5;
        int maxWidth = Utils.getRealPixel2(Utils.sRelativeScreenW) / 2;
        if (length >= 2) {
            if (length <= 10) {
                // Worked example, taking getRealPixel2(sRelativeScreenW) as 1000: width starts at
                // 200 and maxWidth is 500. Length 5 gives 200 + 300*4/10 = 320, length 10 gives
                // 470, and length 11 or more gives 500. Lengths of 1 or below stay at 200.
                width += (maxWidth - width) * (length - 1) / 10;
            } else {
                width = maxWidth;
            }
        }
        return width;
    }

    private class TimeTextView extends TextView{
		public TimeTextView(Context context) {
			super(context);
			applyStyle(context);
		}
		
		private void applyStyle(Context context) {
			setGravity(Gravity.CENTER);
			// The view is capped at half the screen width and kept on one line, so long text is
			// cut with an ellipsis at the end.
			setMaxWidth(Utils.getScreenW()/2);
			setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(10), 0);
			setSingleLine();
			setBackgroundResource(0);
			setTextColor(0xffbbbbbb);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			setEllipsize(TextUtils.TruncateAt.END);
		}
		
		public void setTime2(long time) {
			// The argument is in seconds and is converted to milliseconds before formatting.
			setText(formatTime(time*1000));
		}
    }
	
	@SuppressLint("SimpleDateFormat")
	private String formatTime(long time) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between calls. Times within today's date, in the default time zone, show only HH:mm.
        // Other times include the date.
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

	private class SpacerView extends View{

		public SpacerView(Context context) {
			super(context);
			setBackgroundColor(0);
		}
	}
	
	/**
	 * Items are not exposed through the adapter, so callers read getChatDataList() directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return getChatDataList().size();
	}

	/**
	 * BaseAdapter's default getItemViewType returns 0 for every row, so ListView may hand any
	 * recycled row class back as convertView. updateMessageView therefore checks each view with
	 * instanceof and rebuilds it when the class does not match.
	 */
	@Override
	public int getViewTypeCount() {
		return 19;
	}

	/**
	 * A null or empty path gives the generic icon. Otherwise the lower-cased file name is tested
	 * in the order video, audio, doc, zip, picture, and the first match wins.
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
	 * Implemented by the row views that bindMessage drives. Each receives the time flag, message,
	 * icon and state in that order.
	 */
	public interface BaseAction extends View.OnClickListener, View.OnLongClickListener{
		public void dispalyTime(boolean show);
		public MQTTChatMsg getItemInfo();
		public void setIcon(Bitmap bm);
		void setMessageState(MessageState state);

        void setMqttChatMsg(MQTTChatMsg msg);
    }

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
            ConsultLeftMessage child9 = new ConsultLeftMessage(context);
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

        case MEDIATYPE_TIPS:
            SystemTipView systemTipView = new SystemTipView(context);
            systemTipView.dispalyTime(displayTime);
            systemTipView.setMqttChatMsg(msg);
            view = systemTipView;
            break;

		case MEDIATYPE_EMPTY:
			view = new SpacerView(context);
			break;
			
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
		
		// The media type is stored as an Integer tag on the row. All values getMessageType can
		// return have a case here, so view is non-null for them.
		if(view != null) {
			view.setTag(Integer.valueOf(mediaType));
		}
		return view;
	}
    
    private View createPopupOptionsView(String[] OPTIONS) {
        PopupMenuView popupMenu = new PopupMenuView(context);
        popupMenu.setOnClickListener(clickListener);
        popupMenu.setItems(OPTIONS);
        return popupMenu;
    }
    
    private void showPopupOptions(View anchor, MQTTChatMsg info, String[] OPTIONS, int offsetX, int offsetY){
        if(OPTIONS==null)
            return;
        popupMsg = info;
        View contentView = createPopupOptionsView(OPTIONS);
        // Width grows by 110 scaled units per option, so three options give getRealPixel2(330).
        // Height is a fixed getRealPixel2(82).
        PopupWindow popupWindow = new PopupWindow(contentView, 
                         Utils.getRealPixel2(110*OPTIONS.length), 
                         Utils.getRealPixel2(82));
        // Kept in the field so clickListener dismisses the window that is currently shown. The
        // previous instance is no longer referenced.
        this.popupWindow = popupWindow;

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置popupwindow背景为透明
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x00000000);
        popupWindow.setBackgroundDrawable(gd);
        // showAsDropDown places the popup below the anchor's bottom-left corner. Subtracting half
        // the popup width centres it on offsetX, and subtracting the popup and anchor heights
        // lifts it above the anchor. For example, with an anchor 100 high, a popup 82 high and
        // offsetY 0, the y offset is -182.
        popupWindow.showAsDropDown(anchor, offsetX-popupWindow.getWidth()/2, -popupWindow.getHeight()-anchor.getHeight()+offsetY);
    }

    public void showPopupWindow(View anchor, MQTTChatMsg info) {
        int width = anchor.getWidth();
        // Passing half the anchor width centres the popup horizontally on the anchor. Before
        // layout the width is 0, so the popup is centred on the anchor's left edge instead.
        showPopupWindow(anchor, info, width > 0 ? width / 2 : 0, 0);
    }

    public void showPopupWindow(View anchor, MQTTChatMsg info, int offsetX, int offsetY) {
        String[] OPTIONS = getPopOptionsOnLongClick(info);
        // A null or empty option list from the subclass shows no popup.
        if(OPTIONS!=null && OPTIONS.length>0)
            showPopupOptions(anchor, info, OPTIONS,offsetX,offsetY);
    }

	private void bindMessage(BaseAction view, boolean dispalyTime, MQTTChatMsg msg, Bitmap icon) {
		view.dispalyTime(dispalyTime);
		view.setMqttChatMsg(msg);
		view.setIcon(icon);
        // Order matters here: an in-flight send outranks loading, and loading outranks the stored
        // status. Only when neither is active does status 0 mean SEND_FAIL, and any other value
        // means NORMAL.
        MessageState state;
        if(MessageManager.isOnSend(msg.id)){
		    state=MessageState.SENDING;
        }else if(isOnload(msg.id)){
            state=MessageState.LOADING;
        }else{
            state=msg.status == 0 ? MessageState.SEND_FAIL : MessageState.NORMAL;
        }
        view.setMessageState(state);
    }
	
	/**
	 * Resolves the media type, icon and time flag first, then either builds a new row or rebinds
	 * the recycled one.
	 */
	private View updateMessageView(MQTTChatMsg msg, View view) {
		int mediaType = getMessageType(msg);
		// Messages with type 2 show the sender's icon. All others show the logged-in user's icon.
		String uid = msg.type== 2?msg.uid: Configure.getLoginUid();
		Bitmap icon = getUserIcon(uid);
		boolean dispalyTime = displayTime(msg.id);
		if(view == null) {
			view = createMessageView(msg, mediaType, dispalyTime, icon);
		} else {
			// A recycled view is reused only when its class matches the row class for this media
			// type. Otherwise a new view is built, so a view from another media type is never
			// bound with this message.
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
                if(!(view instanceof ConsultLeftMessage)) {
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                    break;
                }
                bindMessage((ConsultLeftMessage)view, dispalyTime, msg, icon);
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

            // The spacer shows no content, so a matching recycled view is kept without rebinding.
            case MEDIATYPE_EMPTY:
                if(!(view instanceof SpacerView))
                    view = createMessageView(msg, mediaType, dispalyTime, icon);
                break;

            // Tips and system-message rows are not BaseAction views, so they get only the time
            // flag and message, with no icon or message state.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MQTTChatMsg msg = getChatDataList().get(position);
		View view = updateMessageView(msg, convertView);
		if(view != null) {
			// Only the last row gets extra bottom space. Every other row is reset to zero padding,
			// because a recycled view may still carry the last row's padding.
			if(position == getChatDataList().size() - 1) {
				view.setPadding(0, 0, 0, Utils.getRealPixel2(70));
			} else {
				view.setPadding(0, 0, 0, 0);
			}
		}

		return view;
	}
}
