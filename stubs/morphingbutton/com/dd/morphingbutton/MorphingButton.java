// Stand-in for the morphing-button library's MorphingButton (com.dd.morphingbutton): morph(Params)
// applies colour, pressed colour, corner radius, size and text at once, with no animation.
package com.dd.morphingbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

public class MorphingButton extends Button {

    /** What to morph to. Anything left unset (colour, size, text) keeps the button's current value. */
    public static class Params {
        private Integer color, colorPressed, width, height;
        private int duration, cornerRadius;
        private String text;

        private Params() { }

        public static Params create() { return new Params(); }

        public Params color(int color) { this.color = color; return this; }

        public Params colorPressed(int colorPressed) { this.colorPressed = colorPressed; return this; }

        /** Recorded only: the stand-in always applies a morph at once. */
        public Params duration(int duration) { this.duration = duration; return this; }

        /** Layout width in px, or a ViewGroup.LayoutParams constant such as MATCH_PARENT. */
        public Params width(int width) { this.width = width; return this; }

        public Params height(int height) { this.height = height; return this; }

        public Params text(String text) { this.text = text; return this; }

        /** Corner radius in px of the background; 0 (the default) gives square corners. */
        public Params cornerRadius(int cornerRadius) { this.cornerRadius = cornerRadius; return this; }
    }

    private int mColor, mColorPressed;
    private boolean mColorSet;

    public MorphingButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void morph(Params params) {
        if (params.color != null) {
            mColor = params.color;
            mColorPressed = params.colorPressed != null ? params.colorPressed : params.color;
            mColorSet = true;
        } else if (params.colorPressed != null) {
            mColorPressed = params.colorPressed;
        }
        if (mColorSet) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, shape(mColorPressed, params.cornerRadius));
            background.addState(new int[]{}, shape(mColor, params.cornerRadius));
            setBackground(background);
        }
        if (params.width != null || params.height != null) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp == null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (params.width != null) lp.width = params.width;
            if (params.height != null) lp.height = params.height;
            setLayoutParams(lp);
        }
        if (params.text != null) setText(params.text);
    }

    private static GradientDrawable shape(int color, int cornerRadius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(cornerRadius);
        return d;
    }
}
