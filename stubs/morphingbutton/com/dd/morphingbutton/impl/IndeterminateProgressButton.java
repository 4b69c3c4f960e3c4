// Stand-in for the morphing-button library's IndeterminateProgressButton: morphToProgress clears
// the text, applies colour, corner radius and size, and draws a static bar of the four progress
// colours in onDraw until the next morph(Params).
package com.dd.morphingbutton.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dd.morphingbutton.MorphingButton;

public class IndeterminateProgressButton extends MorphingButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mProgressColors;
    private boolean mProgress;

    public IndeterminateProgressButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void morphToProgress(int color, int cornerRadius, int width, int height, int duration,
                                int progressColor1, int progressColor2, int progressColor3, int progressColor4) {
        // The duration is only recorded, so the button jumps to progress at once, while the
        // library animates the change over that duration.
        super.morph(Params.create().duration(duration).cornerRadius(cornerRadius).width(width).height(height)
                .color(color).colorPressed(color).text(""));
        mProgressColors = new int[]{progressColor1, progressColor2, progressColor3, progressColor4};
        mProgress = true;
        invalidate();
    }

    @Override
    public void morph(Params params) {
        mProgress = false;
        super.morph(params);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mProgress || getWidth() == 0) return;
        float segment = getWidth() / 4f, top = getHeight() / 2f - getHeight() / 16f, bottom = getHeight() / 2f + getHeight() / 16f;
        for (int i = 0; i < 4; i++) {
            mPaint.setColor(mProgressColors[i]);
            canvas.drawRect(i * segment, top, (i + 1) * segment, bottom, mPaint);
        }
    }
}
