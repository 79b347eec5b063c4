/*
 * Shows a tappable warning bar with an icon, a fixed message and an arrow while NetworkMonitor
 * reports no network, and hides it otherwise; a tap opens the system Settings screen. initViews
 * sets the starting visibility from NetworkMonitor's current type. The same listener is registered
 * with the monitor on attach and removed on detach, so the bar follows network changes only while
 * it is in a window.
 */
package com.gardenix.ctrls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.framework.NetworkMonitor;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class NetworkMonitorBar extends RelativeLayout {
    public NetworkMonitorBar(Context context) {
        super(context);
        initViews(context);
    }
    
    public NetworkMonitorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NetworkMonitorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The two listener fields are initialized before any constructor body runs, so initViews can
     * use them even though they are declared below it.
     */
    private void initViews(Context context) {
        setBackgroundResource(R.drawable.chatlist_lose_connet_bg);
        setOnClickListener(settingsClickListener);
        LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoParams.addRule(CENTER_VERTICAL);
        logoParams.addRule(ALIGN_PARENT_LEFT);
        logoParams.leftMargin = Utils.getRealPixel2(20);
        
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.chatlist_lose_connet_icon);
        logo.setId(Utils.generateViewId());
        addView(logo, logoParams);
        
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(CENTER_VERTICAL);
        // The message is placed to the right of the logo by id, which is why the logo gets a
        // generated id.
        textParams.addRule(RIGHT_OF, logo.getId());
        textParams.leftMargin = Utils.getRealPixel2(20);
        
        TextView text = new TextView(context);
        // setTextSize(float) takes the value in sp.
        text.setTextSize(14f);
        text.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        text.setText("当前网络不可用，请检查网络设置。");
        addView(text, textParams);
        
        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(CENTER_VERTICAL);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.rightMargin = Utils.getRealPixel2(30);
        
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.chatlist_lose_connet_right);
        addView(arrow, arrowParams);
        
        // Called directly once so the bar starts in the right state instead of waiting for the
        // first change event.
        networkChangeListener.onNetworkChanged(NetworkMonitor.getInstance().getType());
    }
    
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Requires the view's context to be an Activity, because the context is cast to
            // Activity before the settings screen is started.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            ((Activity)getContext()).startActivity(intent);
        }
    };
    
    private NetworkMonitor.NetworkListener networkChangeListener = new NetworkMonitor.NetworkListener() {
    
        @Override
        public void onNetworkChanged(int curNetworkType) {
            // -1: no network available
            if (curNetworkType == -1) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    };
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach pairs each add with the remove in onDetachedFromWindow, so
        // repeated attach and detach cycles leave one registration at most.
        NetworkMonitor.getInstance().addNetworkListener(networkChangeListener);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NetworkMonitor.getInstance().removeNetworkListener(networkChangeListener);
    }
}
