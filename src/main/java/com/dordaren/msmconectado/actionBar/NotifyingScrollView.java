/*
 * Scroll view that reports each vertical scroll position to at most one listener and limits
 * vertical overscroll. onScrollChanged forwards the new top offset t only after the superclass has
 * updated the scroll state. setOnScrollChangedListener replaces any earlier listener, and passing
 * null turns reporting off.
 */
package com.dordaren.msmconectado.actionBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NotifyingScrollView extends ScrollView
{
    private int overScrollDistance;

    public interface OnScrollChangedListener
    {
        public void onScrollChanged(int y);
    }

    private OnScrollChangedListener scrollListener;

    public NotifyingScrollView(Context context,
            AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l,
            int t,
            int oldl,
            int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener!=null)
        {
            scrollListener.onScrollChanged(t);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX,
            int deltaY,
            int scrollX,
            int scrollY,
            int scrollRangeX,
            int scrollRangeY,
            int maxOverScrollX,
            int maxOverScrollY,
            boolean isTouchEvent)
    {
        // The caller's vertical overscroll limit is replaced by overScrollDistance. Nothing in
        // this class assigns that field, so it stays 0 and the view cannot overscroll vertically.
        // Horizontal values pass through unchanged.
        return super
                .overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, overScrollDistance, isTouchEvent);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        scrollListener = listener;
    }
}
