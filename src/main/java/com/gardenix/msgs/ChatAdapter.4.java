package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.home.UserCenterPage;
import com.gardenix.request.bean.User;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

/**
 * Base adapter for chat rows. The row views below bind an MQTTChatMsg and hand playback, sending,
 * lookups and menus to methods of the enclosing adapter.
 */
public abstract class ChatAdapter extends BaseAdapter {
	private Context context;
	private final String chatKey;
	public enum MessageState {
        NORMAL,
        SEND_FAIL,
        LOAD_FAIL,
        SENDING,
        LOADING;
    }
	
	/**
	 * Row contract for the adapter. A row is its own click and long-click listener, so getItemInfo
	 * must return the message bound last.
	 */
	public interface BaseAction extends View.OnClickListener, View.OnLongClickListener {
		public void setIcon(Bitmap bitmap);
		public void dispalyTime(boolean display);
		public void setMessageState(MessageState state);
		public void setMqttChatMsg(MQTTChatMsg msg);
		public MQTTChatMsg getItemInfo();
    }
	
	/**
	 * Voice controls for a row. updateSoundLength takes whole seconds and shows them with a
	 * trailing double quote, so 12 reads as 12".
	 */
	public interface SoundAction {
        public void play();
        public void stop();
        public void updateSoundLength(int second);
    }
	
	/**
	 * Card row with a title line, description, divider and either text content or a voice bar. It
	 * has no send-status indicator.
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
			
			// The divider is one raw pixel high, not scaled through getRealPixel2, so it stays
			// hairline on every density.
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
			// The length label is anchored to the icon. The icon is therefore hidden with
			// INVISIBLE during playback, not GONE, so the label does not jump left.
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
		 * Rows are recycled, so every view touched here must be set on every branch. Otherwise the
		 * previous message's state would show through.
		 */
		@Override
		public void setMqttChatMsg(MQTTChatMsg msg) {
			// Stored before the null check so getItemInfo and the click handlers see null after a
			// null bind, and the clicks then do nothing.
			currentMsg = msg;
			if (msg == null) {
				return;
			}
			
			int resId = getChatItemBalloom(msg);
			// -1 means no specific balloon. The card balloon is used instead, with the second icon
			// set and dark length text.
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
			// Type 1 messages are shown under the logged-in user's id. All others use the sender's
			// uid.
			String uid = msg.type == 1 ? Configure.getLoginUid() : msg.uid;
			User user = null;
			setUserId(uid, "" + msg.msgSeq);
			
			// cardText1 wins as the title. Otherwise the nickname for cardTitle is used. If that
			// lookup returns null, the title text is left as it was.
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
				
			// Made visible before parsing, because a recycled row may have hidden it. Any failure,
			// such as null, empty or non-numeric input, hides it again.
			try {
				timeView3.setVisibility(View.VISIBLE);
				// cardText2 holds seconds, and formatTime takes milliseconds. For example,
				// "1500000000" becomes 1500000000000.
				long time = Long.parseLong(msg.cardText2);
				timeView3.setText(formatTime(time * 1000));
			} catch (Exception e) {
				timeView3.setVisibility(View.GONE);
			}
			
			// A voice message replaces the text content with the voice bar.
			if (!TextUtils.isEmpty(msg.sound)) {
				soundLayout.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			} else {
				soundLayout.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
			
			// Restores the animation for a recycled row whose sound is still the one playing, and
			// stops it otherwise.
			if (!TextUtils.isEmpty(msg.sound)) {
    			if (isPlayingSound(msg)) {
    				play();
    			} else {
    				stop();
    			}
    			
                // A sound still given as an http address is not local yet, so a fetch is started
                // from soundUrl.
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
            // The animation resources set on soundAnimView must be animation lists. Any other
            // drawable fails this cast.
            AnimationDrawable anim = (AnimationDrawable) soundAnimView.getDrawable();
            anim.start();
        }
		
		@Override
        public void updateSoundLength(int second) {
            soundLengthView.setText(second + "\"");
        }
		
		@Override
        public void stop() {
            // Visibility is only swapped when a drawable exists. With none, the icon state is left
            // untouched.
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
    		
    		// A tap only acts on voice messages. A tap on the playing one stops it.
    		if (!TextUtils.isEmpty(currentMsg.sound)) {
    			if (isPlayingSound(currentMsg)) {
        			stopPlaySound(true);
        			stop();
        		} else {
        			// Stops whatever else is playing before trying this one, so only one sound
        			// runs at a time.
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
    	    // Returning true consumes the long press, so the click handler does not also fire.
    	    showPopupWindow(v, currentMsg);
    		return true;
    	}
	}
	
	/**
	 * Blank transparent view, usable as row padding.
	 */
	private class SpacerView extends View {
		public SpacerView(Context context) {
			super(context);
			
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	// Round user portrait; a click opens the user's page unless the adapter handles it
	private class AvatarView extends RoundedImageView {
		private String userId;
		
		public AvatarView(Context context) {
			super(context);
			initView(context);
		}
		
		private void initView(Context context) {
			setScaleType(ImageView.ScaleType.CENTER_CROP);
			setCornerRadius(Utils.getRealPixel2(10));
			setBorderWidth(1.0f);
			setBorderColor(0);
			setMutateBackground(true);
			setOval(true);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty ids are ignored. onClickUserIcon returning true means the adapter
					// handled the tap, and the user page is then not opened.
					if (!TextUtils.isEmpty(userId) && !onClickUserIcon(v, userId)) {
						UserCenterPage page = new UserCenterPage(AvatarView.this.getContext());
						page.setUserInfo(userId);
						Main.getInstance().popupPage(page, true);
					}
				}
			});
		}
		
		public void setUserId2(String uid) {
			userId = uid;
		}
	}
	
	/**
	 * Same card layout as ReplyRightMessage, plus a send-status indicator beside the balloon that
	 * offers resend on failure.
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
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Placed right of the balloon and aligned to its bottom edge, so it follows the
			// balloon's height.
			rlp.addRule(RelativeLayout.ALIGN_BOTTOM, balloonLayout.getId());
			rlp.bottomMargin = Utils.getRealPixel2(15);
			rlp.addRule(RelativeLayout.RIGHT_OF, balloonLayout.getId());
			sendStatusView = new ProgressIndicator(context);
			sendStatusView.hide();
			addView(sendStatusView, rlp);
			
			// The indicator switches to sending at once, before sendMsg is called with the message
			// bound at tap time.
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
		 * Only SEND_FAIL offers resend and only SENDING shows progress. NORMAL, LOADING and
		 * LOAD_FAIL all hide the indicator.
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
		
		/**
		 * Mirrors ReplyRightMessage.setMqttChatMsg. Every view is reset on every bind because rows
		 * are recycled.
		 */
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
				// No specific balloon was found, so the card balloon is used with the second icon
				// set and dark length text.
				balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
				soundAnimView.setImageResource(R.drawable.chat_sound_anim_l2);
				soundIconView.setImageResource(R.drawable.chat_sound_ptt_action_l2_3);
				soundLengthView.setTextColor(0xFF333333);
			}
			
			setTime(msg.time);
			// Type 1 messages are shown under the logged-in user's id. All others use the sender's
			// uid.
			String uid = msg.type == 1 ? Configure.getLoginUid() : msg.uid;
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
				// cardText2 holds seconds, and formatTime takes milliseconds. A failed parse hides
				// the time.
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
    			
    			// In this row, LOADING hides the status indicator while the http sound is fetched.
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
            // The drawable on soundAnimView must be an animation list. Any other drawable fails
            // this cast.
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
    			// A tap on the playing sound stops it. Otherwise other sounds are stopped first,
    			// then this one plays or is loaded again when it is not an http address.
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
}
