/*
 * Shows a full-screen slideshow of image resources that the user advances by swiping or tapping,
 * then fades the page out and runs a completion callback. setImageResources must be called first:
 * it stores the array, resets currentIndex to 0 and draws the first dots, and showNext and
 * showPrevious index into that array. The touch listener on mainImage turns gestures into showNext
 * or showPrevious calls. Each of those snapshots the current picture for slideImage's cross slide,
 * swaps the image and recolours the dots through updateDots. Stepping past the last image calls
 * fadeOutAndFinish, which fades the whole page and then runs completeListener.
 */
package com.gardenix.xiake.pro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;

public class IntroPage extends BasePage {
    private ImageView mainImage;
    private ImageView transitionImage;
    private int[] images;
    private int currentIndex = 0;
    private boolean animationEnabled = true;
    private int touchStartX; // 触摸开始时的X坐标
    private boolean isDragging; // 是否正在拖动
    private Runnable completeListener;
    private LinearLayout dotsContainer;
    private boolean dotsVisible = true; // 控制指示点是否显示，默认显示

    /**
     * A horizontal drag of more than 20 pixels steps once: down at 500 and move to 470 gives dx
     * -30 and shows the next image, while moving to 530 shows the previous one. A touch that lifts
     * without crossing 20 pixels either way still has isDragging set and counts as a tap that
     * advances. Returning false leaves the event to mainImage's own handling.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getX();

            if (action == MotionEvent.ACTION_DOWN) {
                isDragging = true;
                touchStartX = x;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (isDragging) {
                    int dx = x - touchStartX;
                    if (dx > 20) {
                        showPrevious();
                        isDragging = false; // 每次滑动只触发一次
                    } else if (dx < -20) {
                        isDragging = false; // 每次滑动只触发一次
                        showNext();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (isDragging) {
                    showNext();
                }
            }
            return false;
        }
    };

    public IntroPage(Context context) {
        super(context);
        initViews(context);
    }

    private void showNext() {
        if (currentIndex >= images.length) {
            return;
        }
        currentIndex++;
        // With 3 images, going from index 2 to 3 triggers the fade. Later calls do nothing until
        // setImageResources restarts the slideshow.
        if (currentIndex >= 0 && currentIndex < images.length) {
            // The snapshot is taken before the new resource is set, so transitionImage holds the
            // old picture while mainImage slides in with the new one.
            slideImage(true);
            mainImage.setImageResource(images[currentIndex]);
            updateDots(currentIndex);
        } else {
            // 最后一张图片之后，淡出并通知完成
            fadeOutAndFinish();
        }
    }

    /**
     * Keeps one dot per image, rebuilding the row only when the count changes, and colours the dot
     * at position yellow and the rest grey. It does nothing while dots are turned off, and a
     * single image gets no dots.
     */
    private void updateDots(int position) {

        if (!dotsVisible) {
            return;
        }

        if (images.length <= 1) {
            dotsContainer.removeAllViews();
            return;
        }

        // 初始化指示点数量
        if (dotsContainer.getChildCount() != images.length) {
            dotsContainer.removeAllViews();
            for (int i = 0; i < images.length; i++) {
                // A 16x16 dot with the corner radius of 16 set below comes out fully round, with
                // 10 of spacing before every dot but the first.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getRealPixel2(16), Utils.getRealPixel2(16));
                if (i > 0) {
                    params.leftMargin = Utils.getRealPixel2(10);
                }

                params.gravity = Gravity.CENTER_VERTICAL;
                ImageView dot = new ImageView(getContext());
                dotsContainer.addView(dot, params);
            }
        }

        // 设置指示点颜色
        int count = dotsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setCornerRadius(Utils.getRealPixel2(16));
            ImageView dot = (ImageView) dotsContainer.getChildAt(i);
            if (i == position) {
                dotBg.setColor(0xFFFEBF27);
            } else {
                dotBg.setColor(0xFF888888);
            }
            dot.setBackgroundDrawable(dotBg);
        }

        // On the last image the dots fade out and are then taken out of layout; with 3 images that
        // happens at position 2.
        if (position == images.length - 1) {
            // 最后一张显示动画
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            dotsContainer.startAnimation(animation);

            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dotsContainer.setVisibility(GONE);
                }
            });
        } else {
            // Going back from the last image has to clear the fade, whose fillAfter would
            // otherwise keep the dots transparent, and undo the GONE set when that fade ended.
            dotsContainer.clearAnimation();
            dotsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The addView order sets the stacking: transitionImage at the bottom, mainImage over it, and
     * the dots on top.
     */
    private void initViews(Context context) {
        // 创建过场图片ImageView
        LayoutParams transitionLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        transitionImage = new ImageView(context);
        addView(transitionImage, transitionLayoutParams);
        // Hidden except while a slide from slideImage is running.
        transitionImage.setVisibility(View.GONE);

        // 创建主图片ImageView
        LayoutParams mainLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainImage = new ImageView(context);
        addView(mainImage, mainLayoutParams);
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainImage.setOnTouchListener(touchListener);
        // Being clickable makes mainImage consume ACTION_DOWN even though the touch listener
        // returns false, and that keeps the MOVE and UP events of the gesture coming to the
        // listener.
        mainImage.setClickable(true);

        // 创建指示点容器
        LayoutParams dotsLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dotsLayoutParams.bottomMargin = Utils.getRealPixel2(150);
        dotsLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        dotsLayoutParams.addRule(CENTER_HORIZONTAL);

        dotsContainer = new LinearLayout(context);
        dotsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(dotsContainer, dotsLayoutParams);
    }

    /**
     * Cross slide: a bitmap copy of mainImage as it looks now goes into transitionImage, and both
     * views move one width over 300 ms. For next at width 1080, the copy moves from 0 to -1080
     * while mainImage comes in from 1080 to 0; previous mirrors the signs. When animation is off
     * or mainImage has not been laid out yet, it returns early and the image just changes in
     * place.
     */
    private void slideImage(boolean isNext) {
        if (!animationEnabled) {
            return;
        }

        // 获取当前显示图片的快照
        int width = mainImage.getWidth();
        int height = mainImage.getHeight();

        if (width <= 0 || height <= 0)
            return;

        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        mainImage.draw(canvas);

        // 设置过场图片
        transitionImage.setImageBitmap(snapshot);
        transitionImage.setVisibility(View.VISIBLE);

        // 计算动画参数
        int direction = isNext ? 1 : -1;
        int distance = width * direction;

        // 过场动画
        AnimationSet transitionAnim = new AnimationSet(false);
        TranslateAnimation transitionTranslate = new TranslateAnimation(0, -distance, 0, 0);
        transitionTranslate.setDuration(300);
        // Without fill, both views return to their own positions when the slide ends.
        transitionTranslate.setFillAfter(false);
        transitionTranslate.setFillBefore(false);
        transitionTranslate.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
        transitionAnim.addAnimation(transitionTranslate);
        transitionImage.startAnimation(transitionAnim);

        // 主图片动画
        AnimationSet mainAnim = new AnimationSet(false);
        TranslateAnimation mainTranslate = new TranslateAnimation(distance, 0, 0, 0);
        mainTranslate.setDuration(300);
        mainTranslate.setFillAfter(false);
        mainTranslate.setFillBefore(false);
        mainTranslate.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));

        mainAnim.addAnimation(mainTranslate);

        mainAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The snapshot is hidden once mainImage has arrived, and both animations are
                // cleared so no transform is left for the next slide.
                transitionImage.setVisibility(View.GONE);
                mainImage.clearAnimation();
                transitionImage.clearAnimation();
            }
        });

        mainImage.startAnimation(mainAnim);
    }

    /**
     * Fades the whole page, not just the image, and fillAfter keeps it invisible while
     * completeListener runs; that callback is the only signal callers get that the slideshow is
     * over.
     */
    private void fadeOutAndFinish() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        startAnimation(fadeOut);

        fadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (completeListener != null) {
                    completeListener.run();
                }
            }
        });
    }

    private void showPrevious() {
        // Does nothing on the first image or once the page has started fading out.
        if (currentIndex > 0 && currentIndex < images.length) {
            currentIndex--;
            if (currentIndex >= 0 && currentIndex < images.length) {
                // As in showNext, the snapshot comes before the image swap.
                slideImage(false);
                mainImage.setImageResource(images[currentIndex]);
                updateDots(currentIndex);
            }
        }
    }

    public void setScaleType(ScaleType scaleType) {
        mainImage.setScaleType(scaleType);
    }

    /**
     * Turning dots off also makes updateDots leave them alone. Turning them back on shows the
     * container, but the colours refresh only at the next image change.
     */
    public void showDots(boolean show) {
        dotsVisible = show;
        dotsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false here, as do the activity-result and key hooks below.
     */
    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public void onRestore() {}

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * A null or empty array is ignored and the current slideshow is kept. Otherwise the slideshow
     * restarts at the first image with fresh dots, which is also what lets showNext step again
     * after the slideshow has run past its end.
     */
    public void setImageResources(int[] imageResIds) {
        if (imageResIds == null || imageResIds.length <= 0)
            return;

        currentIndex = 0;
        this.images = imageResIds;
        mainImage.setImageResource(images[currentIndex]);
        updateDots(currentIndex);
    }

    /**
     * With animation off, slideImage returns at once and images change without sliding; the final
     * page fade still runs.
     */
    public void setAnimation(boolean enable) {
        this.animationEnabled = enable;
    }

    /**
     * Runs when the fade after the last image ends; when it is null, nothing is called.
     */
    public void setCompleteListener(Runnable listener) {
        this.completeListener = listener;
    }
}
