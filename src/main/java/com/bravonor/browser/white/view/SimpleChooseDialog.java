/*
 * A themed dialog that lists string choices as radio rows and reports the picked index to a
 * listener. The layout is inflated in the constructor. setChoices builds one RadioButton per
 * choice with the view id ID_BASE plus its index, and the change listener subtracts ID_BASE to
 * recover the position.
 */
package com.bravonor.browser.white.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.DensityUtil;
import com.bravonor.browser.white.R;

public class SimpleChooseDialog extends Dialog {
    /**
     * Read both when ids are assigned and when they are decoded, so changing it between those
     * points breaks the mapping.
     */
    public static int ID_BASE = 1987;
    private TextView titleView;
    private RadioGroup radioGroup;

    public SimpleChooseDialog(Context context) {
        this(context, R.style.DownloadAppDialog);
    }

    public SimpleChooseDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_simple_choose);
        titleView = (TextView) this.findViewById(R.id.title_dialog_simple_choose);
        radioGroup = (RadioGroup) this.findViewById(R.id.rg_dialog_simple_choose);
    }

    public SimpleChooseDialog hideTitle() {
        findViewById(R.id.rl_title_dialog_simple_choose).setVisibility(View.GONE);
        return this;
    }

    public SimpleChooseDialog setChoices(String[] choices, int index, final OnChooseListener listener) {
        int padding = DensityUtil.dpToPx(getContext(), 5);
        radioGroup.setPadding(padding, padding, padding, padding);
        int hPadding = DensityUtil.dpToPx(getContext(), 10);
        int rowHeight = DensityUtil.dpToPx(getContext(), 50);
        for (int i = 0; i < choices.length; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, rowHeight));
            radioButton.setPadding(hPadding, padding, hPadding, padding);
            radioButton.setTextColor(0xff575757);
            radioButton.setText(choices[i]);
            // A transparent drawable hides the radio circle; the checked state shows only through
            // the background selector.
            radioButton.setButtonDrawable(new ColorDrawable(0));
            radioButton.setBackgroundResource(R.drawable.selector_color_for_check_white_window_bg);
            // An index outside the array leaves every row unchecked. The initial check happens
            // before the listener is attached, so it is not reported.
            if (i == index) radioButton.setChecked(true);
            else radioButton.setChecked(false);
            radioButton.setId(ID_BASE + i);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                BrowserLog.warn("cur password --- > " + checkedId);
                // For example, the third choice has id ID_BASE+2 and yields position 2. The view
                // argument is always null.
                if (listener != null) listener.onChoose(checkedId - ID_BASE, null);
            }
        });
        return this;
    }

    public interface OnChooseListener {
        void onChoose(int position, View view);
    }
}
