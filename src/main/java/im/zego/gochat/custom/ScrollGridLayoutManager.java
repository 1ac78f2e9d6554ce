/*
 * Grid layout manager whose vertical scrolling can be switched off at run time with
 * setScrollEnabled; RecyclerView asks canScrollVertically before scrolling, so a false flag blocks
 * vertical drags and flings while layout still works.
 */
package im.zego.gochat.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class ScrollGridLayoutManager extends GridLayoutManager {
    /**
     * Starts true, so the grid scrolls normally until told otherwise.
     */
    private boolean isScrollEnabled = true;

    public ScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public ScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * This signature is the one RecyclerView uses when the manager is named in XML attributes.
     */
    public ScrollGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        //Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
        return super.canScrollVertically() && isScrollEnabled;
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }
}
