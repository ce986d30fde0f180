/*
 * Chooses a grid column count. On tablets it picks the count whose column width in the
 * RecyclerView comes closest to the screen width divided by the base count; elsewhere it keeps the
 * base count. The count is computed on attach. If the view has no width yet, a one-shot layout
 * listener recomputes it after the first layout.
 */
package com.syvevel.acv;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The base span count: the first count set through the setSpanCount override, the
     * constructor's. It is passed to computeSpanCount as the default.
     */
    protected int spanCount;

    /**
     * Held weakly and cleared on detach. An empty reference makes computeSpanCount return the
     * default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        int spanCount = computeSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first call records the base, so later computed counts do not become it and
        // every recompute starts from the original.
        if (this.spanCount == 0)
            this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        int spanCount;
        int recyclerWidth = recyclerView.getWidth();

        // Zero width means the view has not been laid out yet.
        if (recyclerWidth == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {
            // Example: screen 1200 px and default 3 give a target of 400. With a recycler of 1600
            // px, 3 gives 533 (diff 133) and 4 gives 400 (diff 0). Then 5 gives 320 (diff 80),
            // which is greater than the previous diff, so the loop stops with 4. At most nine
            // counts are tried, starting at the default, and defaultSpanCount must be above zero.
            int spanCountTestings = 9;
            int minDiff = Integer.MAX_VALUE;
            spanCount = defaultSpanCount;
            int screenWidth = DisplayUtils.getScreenWidth(context);
            final int SPAN_COLUMN_WIDTH = screenWidth / defaultSpanCount;
            int innerPrevDiff = Integer.MAX_VALUE;

            for (int testSpanCount = defaultSpanCount, i = 0; i < spanCountTestings; testSpanCount++, i++) {
                int columnWidth = recyclerWidth / testSpanCount;
                int diff = Math.abs(columnWidth - SPAN_COLUMN_WIDTH);

                if (diff < minDiff) {
                    // Set the span count optimal for width values close to SPAN_COLUMN_WIDTH.
                    minDiff = diff;
                    spanCount = testSpanCount;
                }
                else if (diff > innerPrevDiff) {
                    break;
                }

                innerPrevDiff = diff;
            }
        }
        else {
            spanCount = defaultSpanCount;
        }

        return spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanCountUpdater(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself so the recompute runs only once.
            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)view.getLayoutManager();
            // spanCount here is the outer base count, so the result is computed from the original
            // count, not the current one.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
