/*
 * Horizontal scroll view that records, in a private state field, whether it rests at the start or
 * at the right end of its content, but only while a listener is set.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView 
{
    public static final int SCROLLVIEW_SCROLL_STATE_TOP_IDLE = 1;
    public static final int SCROLLVIEW_SCROLL_STATE_BOTTOM_IDLE = 2;
    public interface ScrollListener
    {
    }
    private int scrollState = SCROLLVIEW_SCROLL_STATE_TOP_IDLE;
    private ScrollListener scrollListener;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
         // distance between the right edge of the content and the visible area
         int rightDiff = getChildAt(getChildCount() - 1).getWidth() - (getWidth() + getScrollX());

          // rightDiff is zero at the right end; for example, a child 1000 wide in a 400-wide view
          // scrolled to 600 gives 1000 - (400 + 600) = 0. The state changes only when it differs
          // from the current one and a listener is registered. The view expects at least one
          // child.
          if (l == 0 && t == 0 && scrollState != SCROLLVIEW_SCROLL_STATE_TOP_IDLE && scrollListener != null)
        {
             scrollState = SCROLLVIEW_SCROLL_STATE_TOP_IDLE;
         }else
         if (rightDiff == 0 && scrollState != SCROLLVIEW_SCROLL_STATE_BOTTOM_IDLE && scrollListener != null)
        {
             scrollState = SCROLLVIEW_SCROLL_STATE_BOTTOM_IDLE;
         }
    }

    public void setOnScrollListener(ScrollListener listener)
    {
        scrollListener = listener;
    }
}
