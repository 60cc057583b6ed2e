/*
 * Stand-in for the support library's LinearLayoutManager (see README, "Stand-ins"): a vertical
 * list, its position members handed on to the RecyclerView stand-in's ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (list != null)
            list.setSelection(position);
    }

    /** The first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null)
            return -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight())
                return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }
}
