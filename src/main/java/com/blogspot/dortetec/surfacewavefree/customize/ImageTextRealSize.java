/*
 * Keeps the icon until bind places it above the text at its intrinsic size, skipping the 48dp
 * scaling of ImageText.
 */
package com.blogspot.dortetec.surfacewavefree.customize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * An ImageText whose icon keeps its own size, above the text. The icon is shown once bound.
 */
public class ImageTextRealSize extends ImageText {
    private Drawable icon;

    public ImageTextRealSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void bind() {
        // If setIcon was never called, this clears the compound drawables.
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    public void refresh() {
        // Needed when the icon's size changes after bind.
        requestLayout();
        invalidate();
    }
}
