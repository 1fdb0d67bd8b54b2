/*
 * Lays out a caption above a RadioGroup whose buttons each carry a QualityOption tag. The group's
 * change listener finds the checked button and passes its tag on. selectRow checks a row from code
 * and uses the same notify flag pattern as Check.
 */
package com.blogspot.dortetec.surfacewavefree.customize.list_selector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.function.Consumer;

import unnamed.QualityOption;

/**
 * A question above a list of rows, one of them selected. The row the user picks goes to the
 * listener as a QualityOption.
 */
public class ListSelector extends LinearLayout {
    private final TextView askView;
    private final RadioGroup rows;
    private Consumer<Object> onSelectRowListener;
    private boolean notify = true;

    public ListSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        askView = new TextView(context);
        rows = new RadioGroup(context);
        addView(askView);
        addView(rows);
        rows.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is -1 when the group is cleared, so no button is found and nothing is
            // passed.
            RadioButton row = group.findViewById(checkedId);
            if (notify && row != null && onSelectRowListener != null) {
                onSelectRowListener.accept(row.getTag());
            }
        });
    }

    public void setAsk(String ask) {
        askView.setText(ask);
    }

    public void addRow(int id, int stringId) {
        String text = getResources().getString(stringId);
        RadioButton row = new RadioButton(getContext());
        // RadioGroup.check works by view id, so every row needs its own id.
        row.setId(generateViewId());
        row.setText(text);
        // The tag is what the listener receives and what selectRow matches on.
        row.setTag(new QualityOption(id, text));
        rows.addView(row);
    }

    public void setOnSelectRowListener(Consumer<Object> listener) {
        onSelectRowListener = listener;
    }

    /**
     * Selects the row added with id; the listener hears of it only when notify is true.
     */
    public void selectRow(int id, boolean notify) {
        this.notify = notify;
        // Every row is tested. With duplicate ids the last match stays checked, and with no match
        // the selection is unchanged. The cast holds because rows are only added by addRow.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((QualityOption) rows.getChildAt(i).getTag()).id == id) {
                // The change listener runs within this call while notify still holds the caller's
                // value.
                rows.check(rows.getChildAt(i).getId());
            }
        }
        this.notify = true;
    }
}
