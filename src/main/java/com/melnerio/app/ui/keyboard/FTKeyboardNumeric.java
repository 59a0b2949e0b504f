/*
 * A numeric keypad panel that starts hidden and slides and fades in and out with nineoldandroids
 * animations. Its key buttons are found by id in the inflated children, and each gets one shared
 * click handler once a key listener is set. That handler reads the FTKeyboardButton key code and
 * forwards it to the listener. Child views such as the keypad row, the dot key and the unit holder
 * are looked up by id, and the keypad and dot are cached after the first lookup. The listener must
 * be set before any key is clicked, and the child layout must already be present when
 * setKeyPressListener runs.
 */
package com.melnerio.app.ui.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melnerio.app.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class FTKeyboardNumeric extends LinearLayout {

    /**
     * Animation length in milliseconds, shared by the show and hide animations.
     */
    private static final int ANIMATION_DURATION = 100;

    public interface OnKeyboardPressListener {
        public void onKeyPress(int key);
    }

    private OnKeyboardPressListener keyListener;
    private View.OnClickListener clickListener;
    private View dot;
    private View keyPad;

    public FTKeyboardNumeric(Context context) {
        super(context);
        init();
    }

    public FTKeyboardNumeric(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Starts hidden, so isKeyboardVisible is false until showKeyboard runs.
        setVisibility(GONE);
    }

    public FTUnitHolder getUnitHolder() {
        return (FTUnitHolder) findViewById(R.id.keyboard_numeric_unit_holder);
    }

    public boolean isKeyboardVisible() {
        return getVisibility() == VISIBLE;
    }

    public void showKeyboard() {
        showKeyboard(null);
    }

    /**
     * Puts the view one third of its height lower and fully transparent, then animates it up by
     * the same amount to opacity 1. For example, a height of 300 gives an offset of 100 from
     * integer division. If the view has never been laid out, getHeight is 0, so it only fades in.
     */
    public void showKeyboard(Animator.AnimatorListener animListener) {
        ViewHelper.setTranslationY(this, getHeight() / 3);
        ViewHelper.setAlpha(this, 0f);
        setVisibility(VISIBLE);
        ViewPropertyAnimator.animate(this)
                .translationYBy(-(getHeight() / 3))
                .alpha(1f)
                .setDuration(ANIMATION_DURATION)
                .setListener(animListener);
    }

    /**
     * Passes an empty listener because the two-argument form calls its listener without a null
     * check.
     */
    public void hideKeyboard() {
        hideKeyboard(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    public void hideKeyboard(final Animator.AnimatorListener animListener) {
        // When already hidden, it returns before animating, so none of the listener's callbacks
        // fire.
        if (isKeyboardVisible() == false) return;

        // Uses an absolute translationY rather than a relative one, so the end position is one
        // third of the height below the origin whatever the current offset is.
        ViewPropertyAnimator.animate(this)
                .translationY(getHeight() / 3)
                .alpha(0f)
                .setDuration(ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                        animListener.onAnimationStart(arg0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                        animListener.onAnimationRepeat(arg0);
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Visibility switches to GONE only when the animation ends, so the panel
                        // stays drawn while it fades. A cancelled animation leaves it visible.
                        setVisibility(GONE);
                        animListener.onAnimationEnd(arg0);
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                        animListener.onAnimationCancel(arg0);
                    }
                });
    }

    private View getKeyPad() {
        if (keyPad == null) {
            keyPad = findViewById(R.id.linear_layout_keypad);
        }
        return keyPad;
    }

    public void hideKeyPad() {
        getKeyPad().setVisibility(View.GONE);
    }

    public void showKeyPad() {
        getKeyPad().setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the dot key once and caches it, then enables or disables it for clicks.
     */
    public void setEnableDot(boolean enable) {
        if (dot == null)
            dot = findViewById(R.id.keyboard_numeric_dot);
        dot.setEnabled(enable);
    }

    /**
     * Each call rebinds all keys, but they all receive the same cached click handler. That handler
     * reads keyListener at click time, so replacing the listener takes effect immediately.
     */
    public void setKeyPressListener(OnKeyboardPressListener listener) {
        this.keyListener = listener;
        bindKeys();
    }

    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast assumes only FTKeyboardButton views are bound to this handler,
                    // which bindKeys ensures.
                    int keyCode = ((FTKeyboardButton)view).getKeyCode();
                    keyListener.onKeyPress(keyCode);
                }
            };
        }
        return clickListener;
    }

    /**
     * Every child of the three row layouts, and the done view, is cast to FTKeyboardButton. A
     * child of any other type throws ClassCastException, and a missing id throws
     * NullPointerException.
     */
    private void bindKeys() {
        LinearLayout layout;
        FTKeyboardButton button;
        layout = (LinearLayout) findViewById(R.id.keyboard_numeric_row_1);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            button = (FTKeyboardButton) layout.getChildAt(i);
            button.setOnClickListener(getClickListener());
        }
        layout = (LinearLayout) findViewById(R.id.keyboard_numeric_row_2);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            button = (FTKeyboardButton) layout.getChildAt(i);
            button.setOnClickListener(getClickListener());
        }
        layout = (LinearLayout) findViewById(R.id.keyboard_numeric_row_3);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            button = (FTKeyboardButton) layout.getChildAt(i);
            button.setOnClickListener(getClickListener());
        }
        button = (FTKeyboardButton) findViewById(R.id.keyboard_numeric_done);
        button.setOnClickListener(getClickListener());
    }
}
