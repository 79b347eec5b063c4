package com.gardenix.msgs;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.home.UserCenterPage;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

/**
 * Abstract base for chat rows. Text and voice messages each have a left and a right row view, and
 * every row view implements BaseAction so the adapter can bind a message and its state the same
 * way. Left rows pick the avatar id from msg.type, so they can show the user's own messages (type
 * 1) as well as others'.
 */
public abstract class ChatAdapter extends BaseAdapter {
	private Context context;
	private View.OnClickListener clickListener;
	
	private int avatarSize;
	private int iconMargin;
	private int itemPadding;

	private final String chatKey;
	private PopupWindow popupWindow;
	
	private class TimeTextView extends TextView {
		public TimeTextView(Context context) {
			super(context);
			
			applyStyle(context);
		}
		
		/**
		 * The time label is single-line and at most half the screen wide, so a long label ends in
		 * an ellipsis instead of wrapping.
		 */
		private void applyStyle(Context context) {
			setGravity(Gravity.CENTER);
			setMaxWidth(Utils.getScreenW() / 2);
			setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(10), 0);
			setSingleLine();
			setBackgroundResource(0);
			setTextColor(0xffBBBBBB);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			setEllipsize(TruncateAt.END);
		}
		
		/**
		 * The argument is scaled by 1000 before formatting, e.g. 90 reaches formatTime as 90000.
		 */
		public void setTime2(long time)	{
			setText(formatTime(time * 1000));
		}
	}
	
	/**
	 * Contract every row view keeps. setMqttChatMsg may be called again on a recycled view, so it
	 * must reset everything it sets.
	 */
	public static interface BaseAction extends OnClickListener, OnLongClickListener {
		public void setIcon(Bitmap bitmap);
		public void dispalyTime(boolean display);
		public MQTTChatMsg getItemInfo();
		public void setMessageState(MessageState state);
		public void setMqttChatMsg(MQTTChatMsg msg);
	}
	
	private class SpacerView extends View {
		public SpacerView(Context context) {
			super(context);
			setBackgroundColor(0x00000000);
		}
	}
	
	private class AvatarView extends RoundedImageView {
		private String userId;
		
		public AvatarView(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context) {
			setScaleType(ScaleType.CENTER_CROP);
			setCornerRadius(Utils.getRealPixel2(10));
			setBorderWidth(1f);
			setBorderColor(0);
			setMutateBackground(true);
			setOval(true);
			
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Without a user id a tap does nothing. onClickUserIcon returning true means
					// the tap was handled, and the user center page is not opened.
					if (!TextUtils.isEmpty(userId)) {
						if (!onClickUserIcon(v, userId)) {
							UserCenterPage page = new UserCenterPage(getContext());
							page.setUserInfo(userId);
							Main.getInstance().popupPage(page, true);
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
	 * Extra contract for voice rows. play and stop only switch the icon animation; the audio
	 * itself is started and stopped through playSound and stopPlaySound.
	 */
	public static interface SoundAction {
		public void updateSoundLength(int length);
		public void play();
		public void stop();
	}
	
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
			// Links are highlighted but not clickable by themselves. A tap reaches onClick, which
			// opens only the first URL found.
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
					if (chatMsg.type == 1) {
						sendMsg(chatMsg);
					}
				}
			});
			
			// Returning false lets the event go on to the click and long-click handlers. The
			// coordinates, relative to contentText, are recorded first so onLongClick can place
			// the popup where the finger is.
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
			// With several links only urls[0] is opened. Text without links, or an empty URL,
			// makes a tap do nothing.
			URLSpan[] urls = contentText.getUrls();
			if (urls != null && urls.length > 0) {
				String url = urls[0].getURL();
				if (!TextUtils.isEmpty(url)) {
					Main.getInstance().openLink(url);
				}
			}
		}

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
		 * LOADING and LOAD_FAIL fall through to hide for text rows; only voice rows show loading.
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

		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			this.chatMsg = msg;
			
			if (msg != null) {
				// -1 means no custom balloon, so the default left balloon is restored. This
				// matters when a recycled view last showed a custom one.
				int balloom = getChatItemBalloom(msg);
				if (balloom != -1) {
					contentText.setBackgroundResource(balloom);
				} else {
					contentText.setBackgroundResource(R.drawable.chat_l_balloom);
				}
				// Padding is set after the background because setting a background drawable that
				// has its own padding replaces the view's padding.
				contentText.setPadding(Utils.getRealPixel2(37), Utils.getRealPixel2(20), Utils.getRealPixel2(25), Utils.getRealPixel2(20));
				
				setTime(msg.time);
				// Type 1 is the user's own message, so the avatar shows the logged-in user;
				// otherwise it shows the sender's uid.
				String userId = msg.type == 1 ? Configure.getLoginUid() : msg.uid;
				setUserId(userId, "" + msg.msgSeq);
				contentText.setText(new SmileyParser(getContext()).replace4List(msg.content));
			}
		}
	}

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
				// Mirror of the left padding: the wider 37 side is on the right, where the
				// balloon's pointer is.
				contentText.setPadding(Utils.getRealPixel2(25), Utils.getRealPixel2(20), Utils.getRealPixel2(37), Utils.getRealPixel2(20));
				
				setTime(msg.time);
				contentText.setText(new SmileyParser(getContext())
						.replace4List(msg.content));
			}
		}
	}
	
	/**
	 * LOADING and LOAD_FAIL describe fetching a voice message's sound; the SENDING states describe
	 * outgoing messages.
	 */
	public static enum MessageState {NORMAL, SEND_FAIL, LOAD_FAIL, SENDING, LOADING};
	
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
		
		/**
		 * Layout: soundLayout holds the balloon, then the unread dot to its right, then the status
		 * indicator to the right of the dot. pttIcon and animIcon sit at the same spot, and
		 * play/stop swap them.
		 */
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
					if (chatMsg.type == 1) {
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

		@Override
		public void onClick(View v) {
			// A tap on the sound that is playing stops it. Otherwise any other sound is stopped
			// first, then this one starts. If it can't start and sound is not an http address,
			// displaySound is called with soundUrl.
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
		 * Unlike text rows, LOADING shows the spinner and LOAD_FAIL shows the resend button.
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

		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			this.chatMsg = msg;
			
			if (msg != null) {
				// Every branch sets the background, both icons and the text color, so a recycled
				// view never keeps the previous message's colors.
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
				String userId = msg.type == 1 ? Configure.getLoginUid() : msg.uid;
				setUserId(userId, "" + msg.msgSeq);
				updateSoundLength(msg.soundLength);
				// the unread dot is hidden for played sounds and for own messages
				unreadDot.setVisibility(msg.soundStatus == 2 || msg.type == 1 ? View.GONE : View.VISIBLE);
				// The animation follows the global playing state, so a row scrolled back into view
				// shows the right icon. A sound value starting with "http" is treated as remote:
				// the row shows LOADING and asks displaySound to fetch it.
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
		 * The balloon width comes from computeSpacing(length). The label adds a double quote, e.g.
		 * 12 shows as 12". The cast holds because the balloon was added with RelativeLayout
		 * params.
		 */
		@Override
		public void updateSoundLength(int length) {
			LayoutParams params = (LayoutParams) balloonLayout.getLayoutParams();
			params.width = computeSpacing(length);
			balloonLayout.setLayoutParams(params);
			durationText.setText(length + "\"");
		}

		/**
		 * Playing counts as heard, so the unread dot is hidden at once. pttIcon becomes INVISIBLE,
		 * not GONE, because durationText is placed RIGHT_OF it and must keep its position.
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
			// The null check guards only the drawable; stop on a row that is not animating just
			// resets the icons.
			if (d != null) {
				d.stop();
				pttIcon.setVisibility(View.VISIBLE);
				animIcon.setVisibility(View.GONE);
			}
		}
	}
	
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
			// durationText is placed LEFT_OF pttIcon, which is why play only makes pttIcon
			// INVISIBLE.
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
		 * LOADING and LOAD_FAIL fall through to hide here, so the LOADING set in setMqttChatMsg
		 * shows no indicator on right voice rows.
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
				// Unlike the left row, play/stop runs even when sound is empty.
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

		/**
		 * No unread dot exists on right rows, so play only swaps the icons.
		 */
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
}
