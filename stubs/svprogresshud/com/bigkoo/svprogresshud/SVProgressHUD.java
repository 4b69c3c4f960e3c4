// Stand-in for SVProgressHUD (com.bigkoo:svprogresshud): a plain overlay (FrameLayout with a
// centred dark box holding a spinner and an optional status TextView) added over the activity's
// android.R.id.content. isShowing and getStatus are the read-back surface for tests.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
    private final Context mContext;
    private FrameLayout mOverlay;
    private TextView mStatusView;

    public SVProgressHUD(Context context) { mContext = context; }

    /** Shows the HUD, keeping the status text it already has. */
    public void show() {
        ViewGroup content = contentView();
        if (content == null) return;
        if (mOverlay == null) build();
        if (mOverlay.getParent() != content) {
            if (mOverlay.getParent() != null) ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
            content.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Shows the HUD with the given status text, or updates the text if already showing. */
    public void showWithStatus(String status) {
        show();
        if (mStatusView == null) return;
        mStatusView.setText(status);
        mStatusView.setVisibility(status == null || status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void dismiss() {
        if (mOverlay != null && mOverlay.getParent() != null) ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
    }

    public boolean isShowing() { return mOverlay != null && mOverlay.getParent() != null; }

    /** The status text last shown, or null when shown without one or never shown. */
    public String getStatus() {
        if (mStatusView == null || mStatusView.getVisibility() != View.VISIBLE) return null;
        return mStatusView.getText().toString();
    }

    private ViewGroup contentView() {
        Context c = mContext;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        if (!(c instanceof Activity)) return null;
        View v = ((Activity) c).findViewById(android.R.id.content);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private void build() {
        float dp = mContext.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);
        mOverlay = new FrameLayout(mContext);
        mOverlay.setClickable(true); // swallow touches to what is beneath while showing
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * dp);
        box.setBackground(bg);
        box.addView(new ProgressBar(mContext));
        mStatusView = new TextView(mContext);
        mStatusView.setTextColor(Color.WHITE);
        mStatusView.setGravity(Gravity.CENTER);
        mStatusView.setPadding(0, pad / 2, 0, 0);
        box.addView(mStatusView);
        mOverlay.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
