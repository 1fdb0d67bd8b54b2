/*
 * A CheckBox whose change listener passes each new state to one Consumer, except when the caller
 * sets the state with notify off.
 */
package com.blogspot.dortetec.surfacewavefree.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import java.util.function.Consumer;

/**
 * A check box that hands its new state, a Boolean, to its listener.
 */
public class Check extends CheckBox {
    private Consumer<Object> onCheckListener;
    private boolean notify = true;

    public Check(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((button, checked) -> {
            if (notify && onCheckListener != null) {
                onCheckListener.accept(checked);
            }
        });
    }

    public void setOnCheckListener(Consumer<Object> listener) {
        onCheckListener = listener;
    }

    /**
     * Shows value; the listener hears of it only when notify is true.
     */
    public void setChecked(boolean value, boolean notify) {
        // The framework calls the change listener inside setChecked, so the flag covers exactly
        // that call. It is reset to true afterwards, and no call comes when value equals the
        // current state.
        this.notify = notify;
        setChecked(value);
        this.notify = true;
    }
}
