/*
 * Builds RIPPLE_COUNT full-size ring views at the back of the frame, all filled with one shared
 * paint, plus one AnimatorSet that grows each ring to SCALE while fading it out and repeats
 * forever. Nothing here starts, stops or shows the rings.
 */
package com.zenvera.gspathfinder.customview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Rings that grow and fade behind the Cat_Phone info card while a command is held. The caller shows
 * the rings, starts animatorSet and keeps animationRunning; each ring starts a third of a cycle
 * after the one before.
 */
public class RippleBackground extends FrameLayout {
    public static final int RIPPLE_COUNT = 3;
    public static final int DURATION = 1500;
    public static final float SCALE = 1.6f;

    public boolean animationRunning = false;
    public AnimatorSet animatorSet;
    public ArrayList<RippleView> rippleViewList = new ArrayList<>();
    public Paint paint;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FFDD00"));

        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView rippleView = new RippleView(context);
            rippleView.setVisibility(View.INVISIBLE);
            // Index 0 puts each ring beneath every view already in the frame, so later rings sit
            // under earlier ones and any child views stay on top.
            addView(rippleView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rippleViewList.add(rippleView);
            // With 3 rings and 1500 ms this gives delays of 0, 500 and 1000 ms.
            long delay = (long) i * DURATION / RIPPLE_COUNT;
            animators.add(ripple(ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, SCALE), delay));
            animators.add(ripple(ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, SCALE), delay));
            animators.add(ripple(ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f), delay));
        }
        animatorSet = new AnimatorSet();
        // The set hands its interpolator to every animator in it, so each cycle eases in and out.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(animators);
    }

    public static ObjectAnimator ripple(ObjectAnimator animator, long delay) {
        // Repeating forever means the set never finishes by itself; the start delay applies only
        // before the first run, and since every cycle is DURATION long the gaps between rings
        // hold.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(DURATION);
        return animator;
    }

    /**
     * Only reports the flag the caller keeps; nothing in this class sets it.
     */
    public boolean isAnimating() {
        return animationRunning;
    }

    /**
     * One ring: a filled circle as large as the view allows.
     */
    public class RippleView extends View {
        public RippleView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Half the shorter side, so the circle fits the view; at scale 1.0 it touches the
            // nearer edges.
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
