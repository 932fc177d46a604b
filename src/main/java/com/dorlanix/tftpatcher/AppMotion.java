/*
 * Provides view animations shared by the screens: a press-and-release scale, a short fade-in on
 * selection, and animated expand or collapse of a view's height. The running animator for each
 * view is stored in weak-keyed maps, so a new call can cancel the one in flight without those maps
 * keeping views alive. Expand and collapse change the view instantly instead of animating when the
 * parent is not laid out or animators are turned off.
 */
package com.dorlanix.tftpatcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.WeakHashMap;

final class AppMotion {
    /**
     * Maps each view to its running expand or collapse animation and that animation's direction;
     * expansions is read to reverse a toggle that is still in progress.
     */
    private static final WeakHashMap<View, Expansion> expansions = new WeakHashMap<>();
    private static final WeakHashMap<View, ValueAnimator> selections = new WeakHashMap<>();

    private AppMotion() {}

    static void pressFeedback(View view) {
        StateListAnimator animator = new StateListAnimator();
        // When pressed and enabled, the view scales to 0.97 over 85ms; the empty state set matches
        // every other state and scales it back to 1 over 180ms. Because the first matching state
        // is used, the pressed entry must come first.
        animator.addState(new int[]{
                android.R.attr.state_pressed,
                android.R.attr.state_enabled
        }, scale(view, 0.97f, 85));
        animator.addState(new int[0], scale(view, 1f, 180));
        view.setStateListAnimator(animator);
    }

    private static AnimatorSet scale(View view, float target, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, target),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, target));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator(1.7f));
        return set;
    }

    static void selectionFeedback(View view) {
        // This skips the fade on views not yet laid out and when the system has animations turned
        // off, leaving alpha untouched.
        if (!view.isLaidOut() || !ValueAnimator.areAnimatorsEnabled()) return;
        ValueAnimator previous = selections.remove(view);
        if (previous != null) previous.cancel();
        final ValueAnimator animator = ValueAnimator.ofFloat(0.65f, 1f);
        animator.setDuration(180);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(value ->
                view.setAlpha((Float) value.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ignored) {
                // The entry is removed only if it still belongs to this animator, so a newer fade
                // on the same view stays tracked; alpha is forced to 1 on end, including after a
                // cancel.
                if (selections.get(view) == animator) selections.remove(view);
                view.setAlpha(1f);
            }
        });
        selections.put(view, animator);
        animator.start();
    }

    static boolean toggleExpansion(View view) {
        final Expansion previous = expansions.get(view);
        // A running animation is reversed; otherwise the view expands if it is currently not
        // visible. For example, toggling during a collapse turns it into an expand.
        final boolean expand = previous == null
                ? view.getVisibility() != View.VISIBLE
                : !previous.expand;
        // Starting from the current height and alpha lets a reversal continue smoothly from where
        // the previous animation stopped; a hidden view starts at 0.
        final int startHeight = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        final float startAlpha = view.getVisibility() == View.VISIBLE ? view.getAlpha() : 0f;
        // The cancelled animator's end callback still sees itself in the map, removes its entry
        // and returns early, so it doesn't overwrite this new run.
        if (previous != null) previous.animation.cancel();

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) return expand;

        final View parent = view.getParent() instanceof View
                ? (View) view.getParent() : null;
        // Instant path: set the final visibility, restore WRAP_CONTENT and full alpha with no
        // animation.
        if (parent == null || !parent.isLaidOut() || !ValueAnimator.areAnimatorsEnabled()) {
            view.setVisibility(expand ? View.VISIBLE : View.GONE);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);
            view.setAlpha(1f);
            return expand;
        }

        // The natural height is measured at the parent's inner width minus the view's side
        // margins, with unbounded height; for example, a 1080px parent with 48px padding on each
        // side and no margins gives 984px.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) layoutParams;
            width -= margins.leftMargin + margins.rightMargin;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = expand ? view.getMeasuredHeight() : 0;
        // The view stays visible during a collapse and is hidden only when the animation ends.
        view.setVisibility(View.VISIBLE);
        layoutParams.height = startHeight;
        view.setLayoutParams(layoutParams);
        view.setAlpha(startAlpha);

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        final Expansion current = new Expansion(animator, expand);
        expansions.put(view, current);
        animator.setDuration(expand ? 240 : 190);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(value -> {
            float fraction = (Float) value.getAnimatedValue();
            // Height is interpolated linearly in the animated fraction; for example, start 0,
            // target 300 and fraction 0.5 give 150.
            layoutParams.height = Math.round(startHeight
                    + (targetHeight - startHeight) * fraction);
            view.setLayoutParams(layoutParams);
            float endAlpha = expand ? 1f : 0f;
            view.setAlpha(startAlpha + (endAlpha - startAlpha) * fraction);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator ignored) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator ignored) {
                // A run that was replaced by a newer toggle does nothing; a cancelled run leaves
                // the final state to its replacement.
                if (expansions.get(view) != current) return;
                expansions.remove(view);
                if (canceled) return;
                view.setVisibility(expand ? View.VISIBLE : View.GONE);
                // Restoring WRAP_CONTENT after the animation lets the view resize normally when
                // its content changes later.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(layoutParams);
                view.setAlpha(1f);
            }
        });
        animator.start();
        return expand;
    }

    /**
     * Pairs an in-flight animator with its direction so the next toggle can cancel it and reverse
     * it.
     */
    private static final class Expansion {
        final ValueAnimator animation;
        final boolean expand;

        Expansion(ValueAnimator animation, boolean expand) {
            this.animation = animation;
            this.expand = expand;
        }
    }
}
