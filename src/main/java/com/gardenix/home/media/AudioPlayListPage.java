/*
 * Shows the audio play list as a bottom sheet over a dimmed page. setList fills the shared item
 * list, sizes the list and panel, builds the slide animators and slides the panel up.
 * PlayListAdapter builds rows as PlayListItemView instances, which read the page's currentIndex,
 * playing and paused fields to highlight the current row and show its spectrum. Row taps,
 * setCurrentPosition, remove and AudioListPlayer callbacks change those fields, and each follows
 * with notifyDataSetChanged to redraw. Closing runs the hide animator, whose end closes the popup
 * through Main; the page registers with the player singleton when built and unregisters in
 * onClose.
 */
package com.gardenix.home.media;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.player.AudioListPlayer;
import com.gardenix.ctrls.AudioSpectrumView;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Type is the resource type held in the list; the page is its own click handler and the player's
 * play-list listener.
 */
public class AudioPlayListPage<Type extends ResourceInfo> extends BasePage implements View.OnClickListener,
		AudioListPlayer.OnPlayListListener {

	private final TextView closeButton;
	private final ListView listView;
	private AudioPlayListPage<Type>.PlayListAdapter adapter;
	private final RelativeLayout panel;
	/**
	 * The constructor hands this same list instance to the adapter; setList and remove change it
	 * in place, so the adapter sees every update without being replaced.
	 */
	private List<Type> items;
	/**
	 * Index of the row drawn as current; getView and bind compare it with the adapter position.
	 */
	private int currentIndex;
	/**
	 * Row count used to hide the divider on the last row; setList and remove set it, not the
	 * adapter.
	 */
	private int itemCount;
	private ObjectAnimator showAnimator;
	private ObjectAnimator hideAnimator;
	/**
	 * Together with paused this gives three states: playing, paused (also after completion), and
	 * neither (after onClear); a spectrum can show only when one of them is true.
	 */
	private boolean playing;
	private boolean paused;
	private OnItemSelectedListener itemSelectedListener;
	/**
	 * True while a show or hide animation runs; the click handlers check it so a second hide is
	 * not started mid-animation.
	 */
	private boolean animating = false;
	
	/**
	 * onSelected fires on a row tap after currentIndex is updated; onRemove fires from a row's
	 * close button with that item's resourceId.
	 */
	public interface OnItemSelectedListener<Type extends ResourceInfo>  {
		void onSelected(Type item, int position);
		void onRemove(String resourceId);
	}
	
	private static class SingleLineTextView extends TextView {

		public SingleLineTextView(Context context) {
			super(context);
			setupSingleLine();
		}
		
		private void setupSingleLine() {
			setSingleLine();
		}
		
		public void setEllipsizeEnd() {
			setEllipsize(TextUtils.TruncateAt.END);
		}
		
		public void setMarqueeEllipsis() {
			setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A repeat limit of -1 makes the marquee scroll indefinitely.
			setMarqueeRepeatLimit(-1);
		}

		// Always report focus so the marquee keeps running
		@Override
		public boolean isFocused() {
			return true;
		}
	}
	
	/**
	 * One list row: a close button at the right, a horizontal strip (spectrum, title, artist) left
	 * of it, and a divider under the strip. The adapter recycles instances, so resetState must
	 * undo everything refreshPlayState changes.
	 */
	private class PlayListItemView< T extends ResourceInfo> extends RelativeLayout implements View.OnClickListener {
		private final AudioSpectrumView spectrumView;
		private final SingleLineTextView titleView;
		
		private final ImageButton closeButton;
		private T item;
		private final LinearLayout infoLayout;
		private final TextView artistView;
		private View divider;

		public PlayListItemView(Context context) {
			super(context);
			setPadding(Utils.getRealPixel2(30), 0, 0, 0);
			
			LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			closeButton = new ImageButton(context, R.drawable.play_list_close_normal, R.drawable.play_list_close_press);
			closeButton.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(15), Utils.getRealPixel2(20), Utils.getRealPixel2(15));
			closeButton.setId(Utils.generateViewId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.rightMargin = Utils.getRealPixel2(10);
			addView(closeButton, lp);
		
			infoLayout = new LinearLayout(context);
			infoLayout.setId(Utils.generateViewId());
			infoLayout.setOrientation(LinearLayout.HORIZONTAL);
			lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(99));
			// Keeping the strip left of the close button stops a long title from running under the
			// button.
			lp.addRule(LEFT_OF, closeButton.getId());
			lp.rightMargin = Utils.getRealPixel2(50);
			addView(infoLayout, lp);
			
			divider = new View(context);
			divider.setBackgroundColor(0xffEBEBEB);
			lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			lp.addRule(RelativeLayout.BELOW, infoLayout.getId());
			addView(divider, lp);
			
			spectrumView = new AudioSpectrumView(context);
			// Stays hidden until bind or refreshPlayState finds this row current.
			spectrumView.setVisibility(GONE);
			spectrumView.setSpecColor(0xffFEAD20);
			spectrumView.setColumnAndRange(4, new float[] {1, 0.7f, 0.86f, 0.4f});
			spectrumView.setDelayMillis(120);
			spectrumView.setSpecTopM(0);
			spectrumView.setSpecW(Utils.getRealPixel2(3));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
			llp.gravity = Gravity.CENTER_VERTICAL;
			llp.rightMargin = Utils.getRealPixel2(20);
			infoLayout.addView(spectrumView, llp);
			titleView = new SingleLineTextView(context);
			titleView.setTextColor(0xff333333);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.gravity = Gravity.CENTER_VERTICAL;
			infoLayout.addView(titleView, llp);
			
			
			artistView = new TextView(context);
			artistView.setSingleLine();
			artistView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			artistView.setEllipsize(TextUtils.TruncateAt.END);
			artistView.setTextColor(0xff999999);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.gravity = Gravity.CENTER_VERTICAL;
			infoLayout.addView(artistView, llp);
			this.closeButton.setOnClickListener(this);
		}

		private void setSpectrumActive(boolean active) {
			if (active) {
				spectrumView.setVisibility(VISIBLE);
				spectrumView.stop(paused);
			} else {
				spectrumView.setVisibility(GONE);
			}
		}
		
		/**
		 * Render as playing state.
		 */
		public void refreshPlayState() {
			// For the current row this overrides the choice made in bind: the spectrum shows
			// whenever playing or paused, whatever the resource type.
			spectrumView.setVisibility(playing || paused ? VISIBLE : GONE);
			spectrumView.stop(paused);
			
			// With a user, the nickname is merged into the title so the one marquee line scrolls
			// both, and the separate artist view is hidden; resetState makes it visible again.
			if (null != item && null != item.user) {
				titleView.setText(item.title + " - " + item.user.nickname);
				titleView.setTextColor(0xffFEAD20);
				artistView.setVisibility(GONE);
			} else {
				titleView.setTextColor(0xffFEAD20);
				artistView.setTextColor(0xffFEAD20);
			}
			
			// The highlighted title scrolls when too long; resetState switches back to end
			// ellipsis.
			titleView.setMarqueeEllipsis();
		}

		/**
		 * lastItem hides the bottom divider. The spectrum shows only when position equals
		 * currentIndex, the item's resourceType is "voice", and the page is playing or paused.
		 */
		public void bind(T item, boolean lastItem, int position) {
			this.item = item;
			titleView.setText(item.title);
			divider.setVisibility(lastItem ? View.GONE : View.VISIBLE);
			// An empty nickname leaves the artist text empty rather than a bare separator.
			if (null != item.user && item.user.nickname.length() > 0) {
				artistView.setText(" - " + item.user.nickname);
			} else {
				artistView.setText("");
			}
			boolean active = false;
			if (AudioPlayListPage.this.currentIndex == position
				&& "voice".equals(item.resourceType)
				&& (AudioPlayListPage.this.playing || AudioPlayListPage.this.paused)) {
				active = true;
			}
			setSpectrumActive(active);	
		}
		
		/**
		 * Restores normal colours, the plain title, artist visibility and end ellipsis for a
		 * recycled view last drawn as the current row.
		 */
		public void resetState() {
			spectrumView.setVisibility(GONE);
			titleView.setTextColor(0xff333333);
			artistView.setTextColor(0xff999999);
			
			if (null != item) {
				titleView.setText(item.title);
				artistView.setVisibility(VISIBLE);
			}
			titleView.setEllipsizeEnd();
		}

		@Override
		public void onClick(View v) {
			if (closeButton == v) {
				if (null != itemSelectedListener && null != item) {
					itemSelectedListener.onRemove(item.resourceId);
				}
				// The size is read after onRemove, so a listener that removes the entry through
				// remove can empty the list here and slide the sheet closed.
				if (items.size() < 1) {
					if(!animating)hideAnimator.start();
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class PlayListAdapter extends BaseAdapter {
		private List<Type> items;

		public PlayListAdapter(List<Type> items) {
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Callers get null instead of an exception for -1 or an index past the end.
			if (null == items
				|| items.size() <= position
				|| position == -1) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A new PlayListItemView is built only when the list offers no view to reuse.
			if (null == convertView) {
				final Context context = parent.getContext();
				view = new PlayListItemView<Type>(context);
			} else {
				view = convertView;
			}
			
			if (view instanceof AudioPlayListPage<?>.PlayListItemView<?>) {
				@SuppressWarnings("unchecked")
				PlayListItemView<Type> plv = (PlayListItemView<Type>) view;
				plv.bind(items.get(position), position == itemCount - 1, position);
				// bind runs first so that refreshPlayState or resetState can then override its
				// text, colours and spectrum.
				if (position == AudioPlayListPage.this.currentIndex) {
					plv.refreshPlayState();
				} else {
					plv.resetState();
				}
			}
			
			return view;
		}
		
	}
	
	public AudioPlayListPage(Context context) {
		super(context);
		// Taps on the dimmed area outside the panel reach onClick and close the sheet.
		setOnClickListener(this);
		items = new ArrayList<Type>();
		
		setBackgroundColor(0x99000000);
		
		panel = new RelativeLayout(context);
		// Making the panel clickable swallows taps inside it, and onClick returns early for it, so
		// those taps do not close the sheet.
		panel.setOnClickListener(this);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xffffffff);
		// Top-left and top-right corners are rounded; the bottom two stay square against the
		// screen edge.
		bg.setCornerRadii(new float[] {
			Utils.getRealPixel2(15),Utils.getRealPixel2(15),
			Utils.getRealPixel2(15),Utils.getRealPixel2(15),
			0,0,
			0,0});
		panel.setBackground(bg);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(880));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The negative margin parks the panel below the screen; showAnimator then lifts it with a
		// negative translationY.
		lp.bottomMargin = -Utils.getRealPixel2(900);
		addView(panel, lp);
		
		TextView title = new TextView(context);
		title.setId(Utils.generateViewId());
		title.setTextColor(0xff333333);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		title.setText("播放列表");
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		panel.addView(title, lp);
		
		View diverder = new View(context);
		diverder.setId(Utils.generateViewId());
		diverder.setBackgroundColor(0xffEBEBEB);
		diverder.setId(Utils.generateViewId());
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getRealPixel2(1));
		lp.addRule(RelativeLayout.BELOW, title.getId());
		panel.addView(diverder, lp);
		
		adapter = new PlayListAdapter(items);
		
		listView = new ListView(context);
		listView.setId(Utils.generateViewId());
		listView.setFadingEdgeLength(0);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setSelector(new ColorDrawable(0x00000000));
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(680));
		lp.addRule(RelativeLayout.BELOW, diverder.getId());
		panel.addView(listView, lp);
		
		View diverder2 = new View(context);
		diverder2.setBackgroundColor(0xffEBEBEB);
		diverder2.setId(Utils.generateViewId());
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getRealPixel2(1));
		lp.addRule(RelativeLayout.BELOW, listView.getId());
		panel.addView(diverder2, lp);
		
		closeButton = new TextView(context);
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		closeButton.setTextColor(0xff333333);
		closeButton.setText("关闭");
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getRealPixel2(98));
		lp.addRule(RelativeLayout.BELOW, diverder2.getId());
		panel.addView(closeButton, lp);
		closeButton.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// currentIndex is set before the listener and the redraw, so the tapped row is
				// drawn as current before the player reports a change.
				AudioPlayListPage.this.currentIndex = position;
				if (null != itemSelectedListener) {
					itemSelectedListener.onSelected((ResourceInfo) adapter.getItem(position), position);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		// Paired with removeListener in onClose; player callbacks arrive from construction on.
		AudioListPlayer.getInstance().addListener(this);
	}
	
	private void closePopup() {
		Main.getInstance().closePopupPageNoAnim(AudioPlayListPage.this);
	}
	/**
	 * Both animators move the panel by panelHeight over 300 ms. setList rebuilds them every time
	 * because the height depends on the item count. The end of the hide closes the popup; the end
	 * of the show only clears animating.
	 */
	private void setupAnimators(int panelHeight) {
		showAnimator = ObjectAnimator.ofFloat(panel, "translationY", 0, -panelHeight).setDuration(300);
		hideAnimator = ObjectAnimator.ofFloat(panel, "translationY", -panelHeight,0).setDuration(300);
		showAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
				
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {
				
			}
		});
		hideAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
				closePopup();
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {
				
			}
		});
	}
	
	/**
	 * Does nothing until setList has created the animators.
	 */
	public void closeListPage() {
		if (null != hideAnimator) {
			hideAnimator.start();
		}
	}
	
	@Override
	public void onChanged(ResourceInfo resourceInfo, int position) {
		// A track change marks playback as running at the given position and redraws all rows.
		currentIndex = position;
		playing = true;
		paused = false;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause(ResourceInfo resourceInfo) {
		playing = false;
		paused = true;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Completion is handled like a pause, so the current row keeps its spectrum shown.
	 */
	@Override
	public void onComplete() {
		playing = false;
		paused = true;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClear() {
		// With both flags false, no row shows a spectrum.
		playing = false;
		paused = false;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListChanged() {
		
	}

	@Override
	public void onPlayProgress(long position, long duration) {
		// Progress ticks redraw only on the change into playing, for example after a pause, not on
		// every tick.
		if (!playing) {
			playing = true;
			paused = false;
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The background and the bottom close button both start the hide unless an animation is
		// running; hideAnimator exists only after setList.
		if (v == panel) {
			return;
		}
		
		if (!animating) {
			hideAnimator.start();
		}
		return;
	}

	/**
	 * Below seven items the list area is itemCount × 100 scaled pixels; otherwise it is fixed at
	 * 680, about 6.8 rows, so the list scrolls. For example, three items give 300, and panelHeight
	 * = 300 + 220 = 520.
	 */
	public void setList(List<Type> items) {
		itemCount = items.size();
		int listHeight;
		if (itemCount < 7) {
			listHeight = Utils.getRealPixel2(itemCount * 100);
		} else {
			listHeight = Utils.getRealPixel2(680);
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)listView.getLayoutParams();
		lp.height = listHeight;
		listView.setLayoutParams(lp);
		int panelHeight = listHeight + Utils.getRealPixel2(220);
		lp = (RelativeLayout.LayoutParams)panel.getLayoutParams();
		panel.setLayoutParams(lp);
		setupAnimators(panelHeight);
		
		// The contents are copied into the existing list, not reassigned, because the adapter
		// holds this same instance.
		this.items.clear();
		this.items.addAll(items);
		showAnimator.start();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Out-of-range positions are ignored. The caller passes the new current position, because
	 * removing a row before the current one shifts its index.
	 */
	public void remove(int position, int currentPosition) {
		if (position < 0 || position >= items.size()) {
			return;
		}
		items.remove(position);
		itemCount = items.size();
		this.currentIndex = currentPosition;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Only paused is read back from the player; playing keeps its last value.
	 */
	public void setCurrentPosition(int position) {
		currentIndex = position;
		paused = AudioListPlayer.getInstance().isPaused();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClose() {
		super.onClose();
		AudioListPlayer.getInstance().removeListener(this);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
