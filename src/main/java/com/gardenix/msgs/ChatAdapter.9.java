package com.gardenix.msgs;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.home.UserCenterPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;

public abstract class ChatAdapter extends BaseAdapter{
 
	private final String tag;
	private Context context;
	private int avatarSize;
	private int avatarSize2;
	private Bitmap defaultBitmap;
	
	private View.OnClickListener clickListener;
	
	

	/**
	 * Every message row implements this so the adapter can bind it to a message and update its
	 * avatar, time visibility and state.
	 */
	public interface BaseAction extends View.OnClickListener,
	        View.OnLongClickListener
	{
		public abstract MQTTChatMsg getItemInfo();
		public void dispalyTime(boolean display);
		public void setIcon(Bitmap bm);
		public void setMessageState(MessageState state);
		public void setMqttChatMsg(MQTTChatMsg msg);
	}
	
	public interface SoundAction
	{
		public void stop();

		public void play();

		public void updateSoundLength(int time);
	}

	/**
	 * Image rows receive thumbnail loading and progress callbacks through this; each callback
	 * names the message it is for.
	 */
	public interface ImageAction
	{
		public void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap);
			
		public void onProgress(MQTTChatMsg msg, int progress);
		
		public void onProgressFinish(MQTTChatMsg msg);
	}
	
	public interface ResourceAction
	{
		public void onResourceStateChange(ResourceInfo info);

		public void onResourceProgerssChange(ResourceInfo info, int progress);
	}
	
	public enum MessageState{
		NORMAL, SEND_FAIL, LOAD_FAIL, SENDING, LOADING
	}
	

	private class SpacerView extends View
	{
		public SpacerView(Context context)
		{
			super(context);
			setBackgroundColor(0);
		}
	}
	
	private class TimeTextView extends TextView {

		public TimeTextView(Context context) {
			super(context);
			applyStyle(context);
		}
		
		private void applyStyle(Context context){
			setGravity(Gravity.CENTER);
			// The time label is capped at half the screen width and kept to one line, ending in an
			// ellipsis when too long.
			setMaxWidth(Utils.getScreenW() / 2);
			setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(10), 0);
			setSingleLine();
			setBackgroundResource(0);
			setTextColor(0xffbbbbbb);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			setEllipsize(TextUtils.TruncateAt.END);
		}
		
		public void setTime2(long t){
			// t is in seconds; formatTime is given milliseconds, e.g. 1,700 s becomes 1,700,000
			// ms.
			setText(formatTime(t * 1000));
		}
	}
	
	private class AvatarView extends RoundedImageView
	{
		private String userId;

		public AvatarView(Context context)
		{
			super(context);
			initView(context);
		}

		private void initView(Context context)
		{
			setScaleType(ImageView.ScaleType.CENTER_CROP);
			setCornerRadius(Utils.getRealPixel2(10));
			setBorderWidth(1.0F);
			setBorderColor(0);
			setMutateBackground(true);
			setOval(true);
			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The profile page opens only when a user id is set and onClickUserIcon
					// returns false. A true return means the tap was already handled.
					if (!TextUtils.isEmpty(userId) && !onClickUserIcon(v, userId))
					{
						UserCenterPage page = new UserCenterPage(getContext());
						page.setUserInfo(userId);
						Main.getInstance().popupPage(page, true);
					}
				}
			});
		}

		public void setUserId2(String userId)
		{
			this.userId = userId;
		}
	}
	
	/**
	 * Left-aligned image bubble whose resend button sits to the right of the balloon.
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
				// The image is 312 square inside a 320-wide balloon, leaving an 8-unit strip of
				// balloon background.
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
				// The cover matches the image height and is at least as wide, so it fully dims the
				// picture while loading or sending.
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
				// The balloon's id was assigned at creation, so this rule can place the resend
				// indicator to its right.
				params.addRule(RIGHT_OF, balloon.getId());
				resendView = new ProgressIndicator(context);
				resendView.hide();
				addView(resendView, params);
				resendView.setResendListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						// The indicator is hidden before resending. The msg field is read at tap
						// time, so the message resent is the one currently bound to this row.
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

		@Override
		public void onClick(View v)
		{
			if (msg != null){
				File f = new File(msg.thumb);
				// The thumbnail is either a remote URL beginning with "http" or a local path that
				// must exist. The image browser opens in every case once a message is bound.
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
				// For type 1 the avatar belongs to the logged-in user, otherwise to m.uid. The
				// sequence number is passed as a string, e.g. 42 becomes "42".
				setUserId(1 == m.type ? Configure.getLoginUid() : m.uid, m.msgSeq + "");
				Bitmap bm = getMemoryCache(m.thumb);
				if (isOnload(m.id)){
					cover.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					// Progress text appears only when the progress map has an entry for this id;
					// otherwise the spinner shows without text.
					if (getImageProgress().containsKey(m.id)){
						progressBar.setProgressMsg(getImageProgress().get(m.id));
					}
				}
				if (bm == null)
				{
				    // With no bitmap in memory, the placeholder and overlay stay up until
				    // loadImage reports back through onLoadFinish.
				    setMessageState(MessageState.LOADING);
					image.setImageBitmap(defaultBitmap);
					loadImage(false, msg);
				} else
				{
					image.setImageBitmap(bm);
				}
			
				// A send in progress shows the overlay with its last recorded progress, whether or
				// not the thumbnail was found in memory.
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
		
		@Override
		public void setMessageState(MessageState state)
		{
			// LOAD_FAIL and any remaining state such as SENDING look the same as NORMAL here. Only
			// LOADING shows the overlay, and only SEND_FAIL shows the resend button.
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

		@Override
		public void onLoadFinish(MQTTChatMsg msg, Bitmap bm)
		{
			// Rows are recycled by the list, so a load callback can arrive after this view was
			// rebound to another message. Matching on id drops updates that belong to an earlier
			// binding.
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
	 * Right-aligned image bubble whose resend button sits to the left of the balloon.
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
				// The resend indicator is added first and given an id so the balloon can be placed
				// RIGHT_OF it, which puts the resend button to the left of this bubble.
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
														
				// The send overlay is set before the thumbnail lookup. The bitmap branch below
				// only changes the image, so the overlay survives either path.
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
		

		@Override
		public void setMessageState(MessageState state)
		{
			// Only NORMAL, SEND_FAIL and SENDING are handled. LOADING and LOAD_FAIL leave the
			// views as they were.
			if (state == MessageState.NORMAL)
			{
				cover.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				resendView.hide();
			} else if (state == MessageState.SEND_FAIL)
			{
				// On send failure the cover stays visible behind the resend button while the
				// spinner is hidden.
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

		@Override
		public void onLoadFinish(MQTTChatMsg msg, Bitmap bm)
		{
			if (msg != null && msg.id.equals(this.msg.id)){
				// While this message is still sending, the cover and spinner stay up after the
				// thumbnail arrives, so upload progress is not hidden by the image load.
				if (!MessageManager.isOnSend(this.msg.id))
				{
					// Only when nothing is being sent do the overlays come down.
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



	
	public static enum MsgDisplayType
	{
		NORMAL, LEFT_SIDE, RIGHT_SIDE
	}
	
	/**
	 * Popup menu: a horizontal row of text items with a pointer arrow below.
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
			int c = Utils.getRealPixel2(10);
			middleNormal = new GradientDrawable();
			middleNormal.setColor(bgColor);
			middlePressed = new GradientDrawable();
			middlePressed.setColor(pressColor);
			
			firstNormal = new GradientDrawable();
			firstNormal.setColor(bgColor);
			// Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left. The
			// first item rounds its left corners and the last item its right, matching a
			// horizontal row.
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

		public void setItems(String[] items)
		{
			itemContainer.removeAllViews();
			// items must be non-null: items.length is read here. Existing children are cleared
			// first, so repeated calls do not stack items.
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
				// Every item shares clickListener, and the text stored as tag tells it which item
				// was tapped.
				tv.setTag(items[i]);
				itemContainer.addView(tv, lParams);
				tv.setOnClickListener(clickListener);
				// With several items, each gets a selector by position and a 1 px white divider
				// follows every item but the last, e.g. 3 items give 5 children.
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
			
			// With exactly two items the arrow sits at a fixed left margin of 120 below the
			// container. Otherwise it is centered.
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
