/*
 * Shrinks a button while it is pressed and restores it on release. Each animation starts from the
 * current scale, so a quick tap blends the two.
 */
package com.blogspot.dortetec.surfacewavefree.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shrinks a little while it is pressed.
 */
public class AnimatedButton extends Button {
    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        float scale = pressed ? 0.92f : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(100);
    }
}
