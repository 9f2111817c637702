// Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud), which no registry here serves:
// a plain dialog with a progress spinner and a label, with only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final Dialog dialog;
    private final TextView label;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        label = new TextView(context);
        layout.addView(label);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * The style is ignored and the spinner always shows, unlike KProgressHUD, which shows the
     * chosen indicator.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        if (dialog.getWindow() != null) dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    /**
     * The maximum is ignored, unlike KProgressHUD, which uses it for a determinate indicator.
     */
    public KProgressHUD setMaxProgress(int maxProgress) {
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public KProgressHUD show() {
        if (!isShowing()) dialog.show();
        return this;
    }

    public void dismiss() {
        if (isShowing()) dialog.dismiss();
    }
}
