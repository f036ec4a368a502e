/*
 * Builds its background as a state list of rounded GradientDrawables, one for each state, from the
 * stored colours, radius and border. Every setter stores its value and rebuilds the whole list,
 * which replaces the previous background. setBackgroundColor is redirected to set the normal-state
 * colour instead of a flat background.
 */
package com.zz.sdk.lib.widget.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zz.sdk.R;

/** Flat button whose normal, pressed and disabled backgrounds are plain rounded colours. */
public class FancyButton extends Button {

    /**
     * Used to check whether the layout XML set android:textColor.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int normalColor;
    private int pressedColor;
    private int disabledColor = Color.parseColor("#B7B7B7");
    private int borderColor = Color.TRANSPARENT;
    private int borderWidth;
    private int radius;
    /**
     * Stays false until the constructor has set its defaults. Until then rebuild does nothing, so
     * setters called earlier, including from the superclass constructor, only store their value.
     */
    private boolean ready;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalColor = context.getResources().getColor(R.color.zzsdk_main_visual_color);
        pressedColor = context.getResources().getColor(R.color.zzsdk_main_button_deep_bg_color);
        // Default corners are 4 dp; at density 3 that is 12 pixels.
        radius = Math.round(4 * context.getResources().getDisplayMetrics().density);
        // Text defaults to white only when no textColor attribute was given, so a colour set in
        // XML is kept.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "textColor") == null) {
            setTextColor(Color.WHITE);
        }
        setAllCaps(false);
        ready = true;
        rebuild();
    }

    /** Sets the border width in pixels. */
    public void setBorderWidth(int width) {
        borderWidth = width;
        rebuild();
    }

    /** Sets the background colour shown while disabled. */
    public void setDisabledBackgroundColor(int color) {
        disabledColor = color;
        rebuild();
    }

    /** Sets the background colour shown while pressed. */
    public void setPressedBackgroundColor(int color) {
        pressedColor = color;
        rebuild();
    }

    /** Sets the corner radius in pixels. */
    public void setRadius(int cornerRadius) {
        radius = cornerRadius;
        rebuild();
    }

    /** Sets the border colour. */
    public void setBorderColor(int color) {
        borderColor = color;
        rebuild();
    }

    /** Stores the normal background colour and rebuilds the state backgrounds. */
    @Override
    public void setBackgroundColor(int color) {
        normalColor = color;
        rebuild();
    }

    private void rebuild() {
        if (!ready) {
            return;
        }
        StateListDrawable states = new StateListDrawable();
        // States are matched first to last. Disabled comes before pressed, so a disabled button
        // never shows the pressed colour, and the empty state set catches everything else.
        states.addState(new int[] {-android.R.attr.state_enabled}, shape(disabledColor));
        states.addState(new int[] {android.R.attr.state_pressed}, shape(pressedColor));
        states.addState(new int[0], shape(normalColor));
        setBackground(states);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        // A border is drawn only when its width is positive; setting borderColor alone has no
        // effect.
        if (borderWidth > 0) {
            d.setStroke(borderWidth, borderColor);
        }
        return d;
    }
}
