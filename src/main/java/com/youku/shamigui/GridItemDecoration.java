package com.youku.shamigui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal gaps between the cells of a GridLayoutManager grid, and along its outer edges when
 * includeEdge. An item spanning the whole row (a header) gets no gap.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;
    private boolean mIncludeEdge;

    public GridItemDecoration(Context context, boolean includeEdge) {
        mSpace = (int) (4 * context.getResources().getDisplayMetrics().density + 0.5f);
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spans = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        if (lp.getSpanSize() == spans) {
            return;
        }
        int column = lp.getSpanIndex();
        if (mIncludeEdge) {
            outRect.set(mSpace - column * mSpace / spans, 0, (column + 1) * mSpace / spans, mSpace);
        } else {
            outRect.set(column * mSpace / spans, 0, mSpace - (column + 1) * mSpace / spans, mSpace);
        }
    }
}
