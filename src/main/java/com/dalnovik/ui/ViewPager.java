/*
 * Support ViewPager that expects a TabsAdapter, adding lookup of tabs by name and leaving touches
 * on a tab's horizontal scroll row to that row instead of paging.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dalnovik.common.TabsAdapter;

public class ViewPager extends android.support.v4.view.ViewPager {
    public ViewPager(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Requires a TabsAdapter; maps the current page index to its tab name.
     */
    public String getCurrentTabName() {
        TabsAdapter tabsAdapter = (TabsAdapter) getAdapter();
        return tabsAdapter.getTabName(getCurrentItem());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        TabsAdapter tabsAdapter = (TabsAdapter) getAdapter();
        boolean returnValue = true;
        // Touches inside the tab's horizontal scroll area are left to that scroll view
        if (tabsAdapter != null && tabsAdapter.hasHorizontalScroll(getCurrentItem())) {
            returnValue = false;
            int[] location = new int[2];
            int height;
            // The row is found in the pager's own hierarchy and must be a LinearLayout. With the
            // row at window y 300 and 100 high, a touch at raw y 350 is not intercepted, while one
            // at 420 goes to the default paging check.
            LinearLayout horizontalScroll = (LinearLayout) findViewById(tabsAdapter
                    .getHorizontaScrollID(getCurrentItem()));
            horizontalScroll.getLocationInWindow(location);
            height = horizontalScroll.getMeasuredHeight();
            if (event.getRawY() < location[1] || event.getRawY() > (location[1] + height)) {
                returnValue = true;
            }
        }
        if (returnValue) {
            returnValue = super.onInterceptTouchEvent(event);
        }
        return returnValue;
    }

    /**
     * Maps the name to a page index through the adapter, then selects that page.
     */
    public void setCurrentItem(String tabName) {
        TabsAdapter tabsAdapter = (TabsAdapter) getAdapter();
        setCurrentItem(tabsAdapter.getTab(tabName));
    }
}
