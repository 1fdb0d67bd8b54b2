/*
 * A clickable TextView that puts an icon to the left of its text.
 */
package com.blogspot.dortetec.surfacewavefree.customize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A clickable row of text with an icon on its left, the icon scaled to 48dp.
 */
public class ImageText extends TextView {
    public ImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setIcon(Drawable icon) {
        // The size is in pixels, so density 2.0 gives 96. setCompoundDrawables draws with the
        // bounds it is given, so they must be set first.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        setCompoundDrawables(icon, null, null, null);
    }
}
