/*
 * Keeps a clear icon in the end compound-drawable slot only while the field is focused and not
 * empty, and re-checks this on every focus change and text change. Lifting a finger over the icon
 * empties the field, and that edit then hides the icon. The other three compound drawables are
 * carried over unchanged each time the slot is refreshed.
 */
package com.zz.sdk.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zz.sdk.R;

/** EditText with a clear icon at its end, shown while it has focus and text. */
public class EditTextWithDel extends EditText {

    private Drawable clearIcon;

    public EditTextWithDel(Context context) {
        super(context);
        // Both constructors call init, so the icon is ready however the view is created.
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** Loads the clear icon and shows or hides it for the current state; safe to call again. */
    public void init() {
        // The icon is loaded only once, so later init calls only refresh whether it shows.
        if (clearIcon == null) {
            clearIcon = getContext().getResources().getDrawable(R.drawable.zzsdk_ic_close);
            // The icon is a 20 dp square; at density 2 it is 40 by 40 pixels.
            int size = Math.round(20 * getResources().getDisplayMetrics().density);
            clearIcon.setBounds(0, 0, size, size);
        }
        updateClearIcon();
    }

    private void updateClearIcon() {
        // Focus and text callbacks may run before init has loaded the icon, for example from the
        // superclass constructor, so a missing icon is tolerated here.
        if (clearIcon == null) {
            return;
        }
        // Indices 0 to 3 are start, top, end and bottom.
        Drawable[] d = getCompoundDrawablesRelative();
        boolean show = hasFocus() && length() > 0;
        setCompoundDrawablesRelative(d[0], d[1], show ? clearIcon : null, d[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only acts while the end slot holds the icon, that is, while the icon is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && clearIcon != null
                && getCompoundDrawablesRelative()[2] == clearIcon) {
            // The hit area is the icon width plus the gap to the text, measured inward from the
            // padded edge.
            int iconWidth = clearIcon.getBounds().width() + getCompoundDrawablePadding();
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // In right-to-left layouts the end slot is on the left. In left-to-right with width
            // 300, right padding 10, icon 40 and gap 8, taps at x of 242 or more clear the field.
            boolean onIcon = rtl
                    ? event.getX() <= getPaddingLeft() + iconWidth
                    : event.getX() >= getWidth() - getPaddingRight() - iconWidth;
            if (onIcon) {
                setText("");
                // The touch is consumed so the superclass does not also handle it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
