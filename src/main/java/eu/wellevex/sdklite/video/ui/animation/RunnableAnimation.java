/*
 * Wraps an animation loaded from a resource and ties the view's visibility to it: the view is
 * shown when the animation starts and hidden when it ends. Optional callbacks run after each of
 * these changes.
 */
package eu.wellevex.sdklite.video.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import lombok.Data;

@Data
public class RunnableAnimation implements Animation.AnimationListener {
    private final View view;
    private final Animation animation;
    private Runnable onStart;
    private Runnable onCompletion;

    public RunnableAnimation(View view, int animationRes) {
        this(view, animationRes, null);
    }

    public RunnableAnimation(View view, int animationRes, Runnable onCompletion) {
        this.view = view;
        animation = AnimationUtils.loadAnimation(view.getContext(), animationRes);
        // Registering itself as the listener is what drives the visibility changes and the
        // callbacks below.
        this.animation.setAnimationListener(this);
        this.onCompletion = onCompletion;
    }

    public void start() {
        view.startAnimation(this.animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        this.view.setVisibility(View.VISIBLE);
        if (onStart != null) onStart.run();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The view always ends invisible, so an animation meant to leave the view on screen needs
        // onCompletion to show it again.
        this.view.setVisibility(View.INVISIBLE);
        if (onCompletion != null) onCompletion.run();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
