/*
 * Overlay shown while a voice message is recorded: a translucent 300-unit rounded box centred in
 * this layout, holding either an amplitude icon or a large countdown text above a one-line hint.
 * The public setters choose the mode. setAmplitudeLevelTips maps a level to one of six icons, or
 * to a cancel icon while the gesture is in cancel position. setTimeTips switches to the countdown
 * text unless cancelling.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class RecordVoiceTips extends RelativeLayout {
    private RelativeLayout container;
    private ImageView imageView;
    private TextView timeTextView;
    private TextView hintTextView;

    public RecordVoiceTips(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        GradientDrawable container_dw = new GradientDrawable();
        container_dw.setCornerRadius(Utils.getRealPixel2(10));
        // Dark fill with partial alpha, so whatever lies behind stays faintly visible.
        container_dw.setColor(0x7d111111);

        //父布局实例化
        RelativeLayout.LayoutParams lps = new LayoutParams(Utils.getRealPixel2(300), Utils.getRealPixel2(300));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        container = new RelativeLayout(context);
        container.setBackgroundDrawable(container_dw);
        addView(container, lps);

        //录音波动图标
        lps = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
        // The icon and the countdown share the upper area, and only one of them is visible at a
        // time.
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lps.topMargin = Utils.getRealPixel2(60);
        imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.chatpage_record_sound_bg_0);
        container.addView(imageView, lps);

        //倒计时view
        lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lps.topMargin = Utils.getRealPixel2(30);
        timeTextView = new TextView(context);
        timeTextView.setTextColor(0xffffffff);
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 75);
        TextPaint tp = timeTextView.getPaint();
        tp.setFakeBoldText(true);
        // Hidden at first, so icon mode is the initial state.
        timeTextView.setVisibility(View.GONE);
        container.addView(timeTextView, lps);

        //底部文字提示
        lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.bottomMargin = Utils.getRealPixel2(30);
        hintTextView = new TextView(context);
        hintTextView.setTextColor(0xffffffff);
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Default hint, the same text used in every non-cancel case.
        hintTextView.setText("手指上滑，取消发送");
        container.addView(hintTextView, lps);
    }

    /**
     * Countdown mode hides the icon and shows the given time text and hint.
     */
    private void showTimeTips(String time, String hint){
        timeTextView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        timeTextView.setText(time);
        hintTextView.setText(hint);
    }

    /**
     * Icon mode, the inverse of showTimeTips.
     */
    private void showAmplitudeLevel(int imageId, String hint){
        timeTextView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(imageId);
        hintTextView.setText(hint);
    }

    /**
     * Maps the level to an icon: 0 gives bg_0, 1 gives bg_01, 2-3 give bg_02, 4-5 give bg_03, 6-7
     * give bg_04, and 8 or more gives bg_05. Negative values give bg_01. With isCancel the level
     * is ignored and the cancel icon and release hint are used.
     */
    public void setAmplitudeLevelTips(int amplitudeLevel, boolean isCancel){
        int imageId = R.drawable.chatpage_record_sound_bg_0;
        // The hint depends only on isCancel.
        String hint = isCancel ? "松开手指，取消发送" : "手指上滑，取消发送";
        if(isCancel){
            imageId = R.drawable.chatpage_record_sound_cancel;
        }else {
            switch (amplitudeLevel) {
                case 0: {
                    imageId = R.drawable.chatpage_record_sound_bg_0;
                }
                break;

                case 1:{
                    imageId = R.drawable.chatpage_record_sound_bg_01;
                }
                break;

                case 2:
                case 3:{
                    imageId = R.drawable.chatpage_record_sound_bg_02;
                }
                break;

                case 4:
                case 5:{
                    imageId = R.drawable.chatpage_record_sound_bg_03;
                }
                break;

                case 6:
                case 7:{
                    imageId = R.drawable.chatpage_record_sound_bg_04;
                }
                break;

                case 8:
                case 9:
                case 10:{
                    imageId = R.drawable.chatpage_record_sound_bg_05;
                }
                break;
                default:
                    // Reached only for levels above 10 or below 0.
                    if(amplitudeLevel > 10)
                        imageId = R.drawable.chatpage_record_sound_bg_05;
                    else
                        imageId = R.drawable.chatpage_record_sound_bg_01;
                    break;
            }
        }
        showAmplitudeLevel(imageId, hint);
    }

    public void setTimeTips(String timeTips, boolean isCancel){
        if(isCancel){
            // Cancelling overrides the countdown. The view goes back to icon mode with the cancel
            // icon, and timeTips is ignored.
            setAmplitudeLevelTips(0, isCancel);
        }else{
            showTimeTips(timeTips, "手指上滑，取消发送");
        }
    }
}
