package com.zz.sdk.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/** HorizontalScrollView that reports its scroll position and range to a listener. */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    /** Receives the horizontal offset and the largest possible offset. */
    public interface ScrollListener {
        void onScroll(int scrollX, int scrollRange);
    }

    private ScrollListener scrollListener;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener told about every scroll while the content is wider than the view. */
    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = computeHorizontalScrollRange() - getWidth();
        if (scrollListener != null && range > 0) {
            scrollListener.onScroll(l, range);
        }
    }
}
