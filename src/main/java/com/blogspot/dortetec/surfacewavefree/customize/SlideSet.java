/*
 * Builds a caption and a SeekBar in a vertical column. Progress counts from zero, so every value
 * shown or reported is min plus progress, and showResult rewrites the caption after each change.
 * Only slides by the user reach the listener, while setResult and setRange just update the view.
 */
package com.blogspot.dortetec.surfacewavefree.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * A question above a slider. A slide by the user hands the listener the chosen value, an Integer
 * within the range, 1 to 100 unless setRange says otherwise.
 */
public class SlideSet extends LinearLayout {
    private final TextView askView;
    private final SeekBar seekBar;
    private String ask = "";
    private int min = 1;
    private Consumer<Object> onResultListener;

    public SlideSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        askView = new TextView(context);
        seekBar = new SeekBar(context);
        addView(askView);
        addView(seekBar);
        // Progress 0 to 99 with min 1 gives the default values 1 to 100.
        seekBar.setMax(99);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showResult();
                // A setProgress call from code reports fromUser as false, so only real slides
                // reach the listener.
                if (fromUser && onResultListener != null) {
                    onResultListener.accept(min + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // This runs before any setAsk, so the caption starts as ": 1".
        showResult();
    }

    private void showResult() {
        askView.setText(ask + ": " + (min + seekBar.getProgress()));
    }

    public void setAsk(String ask) {
        this.ask = ask;
        showResult();
    }

    public void setRange(int min, int max) {
        this.min = min;
        // For example, setRange(5, 20) gives progress 0 to 15 and values 5 to 20.
        seekBar.setMax(max - min);
        showResult();
    }

    public void setOnResultListener(Consumer<Object> listener) {
        onResultListener = listener;
    }

    /**
     * Shows value without handing it to the listener.
     */
    public void setResult(int value) {
        // ProgressBar clamps progress to its range, so a value below min shows min. showResult
        // runs again because no change event comes when the progress is unchanged.
        seekBar.setProgress(value - min);
        showResult();
    }
}
