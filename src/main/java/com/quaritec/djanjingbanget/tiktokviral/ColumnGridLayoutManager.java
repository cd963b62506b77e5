package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count to the width of the attached RecyclerView. spanCount mirrors the last
 * value passed to setSpanCount().
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    // Remember the recyclerView the manager is installed in.
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * On tablets, tries up to nine span counts starting at the desired one and returns the
     * one whose column width comes closest to the screen width divided by the desired span
     * count. Otherwise the desired span count is returned.
     */
    protected final int computeSpanCount(int desiredSpanCount) {
        RecyclerView view = recyclerViewRef.get();

        // Abort if we're not installed.
        if (view == null)
            return desiredSpanCount;

        // If width is still zero, reschedule the computation for later.
        if (view.getWidth() == 0) {
            // Before the first layout the width is 0, so the count is computed again once layout
            // completes.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalculator(view));
            return desiredSpanCount;
        }

        Context context = view.getContext();
        if(ScreenUtils.isTablet(context)) {
            int windowWidth = view.getWidth();
            // desiredSpanCount must be positive, or this divides by zero.
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / desiredSpanCount;
            int minimumSpread = Integer.MAX_VALUE,
                candidateCount = 9,
                bestSpanCount = desiredSpanCount,
                lastDeviation = Integer.MAX_VALUE;

            // Example: screen 1200 and desired 3 give a target of 400. A view 2000 wide gives
            // deviations 266, 100, 0, 67 for 3 to 6 columns. The search stops at 6 and returns 5.
            for (int step = 0; step < candidateCount; step++) {
                int columns = desiredSpanCount + step;
                int columnWidth = windowWidth / columns;
                int deviation = Math.abs(columnWidth - targetColumnWidth);

                if (deviation < minimumSpread) {
                    bestSpanCount = columns;
                    minimumSpread = deviation;
                } else if (deviation > lastDeviation) {
                    // the deviation is growing again, so stop searching
                    break;
                }

                lastDeviation = deviation;
            }
            return bestSpanCount;
        }
        // use the requested spanCount
        return desiredSpanCount;
    }

    /*
     * Remember the RecyclerView in a WeakReference when attached to it.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing, because computeSpanCount() returns the desired count unchanged
        // when no view is attached.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    /*
     * Clear the reference to the RecyclerView when detached.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // From here on computeSpanCount() leaves counts unchanged until the manager is attached
        // again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Forwards the span count to the superclass and remembers it.
     *
     * @param spanCount
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * This class acts as a delayed span count recalculation when insufficient size data was
     * available using {@link ColumnGridLayoutManager#computeSpanCount(int)}. It is registered as
     * a tree observer on the RecyclerView to listen for layout completion.
     */
    protected final class SpanRecalculator implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanRecalculator(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove this listener, so that it runs only once.
            // removeOnGlobalLayoutListener() exists only from API 16; older versions have only the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recompute the span count, knowing more about the layout now.
            GridLayoutManager gridLayout = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the RecyclerView's layout manager is a GridLayoutManager. If the width is
            // still 0, computeSpanCount() registers another recalculator.
            gridLayout.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
