/*
 * A GridLayoutManager that, when adaptive columns are enabled, picks a column count from the
 * RecyclerView's width so that each column comes closest to a reference column width, never going
 * below the count given to the constructor. The count is worked out on attach. If the view has no
 * width yet, a one-time global layout listener works it out again after layout. The view is held
 * weakly and cleared on detach.
 */
package com.velnovex.TreasureSongsOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the layout manager does not keep the view alive; it is empty until attach and
     * after detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;
    protected final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    /**
     * Tries counts from minColumnCount up to minColumnCount+8, stopping once the gap starts to
     * grow; on equal gaps the smaller count stays. For example, with a reference width of 1000 and
     * a minimum of 2, the target is 500: a width of 1600 gives 800 (gap 300), then 533 (gap 33),
     * then 400 (gap 100, larger than before, so it stops), and the result is 3.
     */
    protected final int computeSpanCount(int minColumnCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            return minColumnCount;
        } else {
            if (view.getWidth() == 0) {
                // A width of 0 means the view has not been laid out; the minimum is used for now
                // and replaced once layout finishes.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
                return minColumnCount;
            } else {
                Context context = view.getContext();
                if (DisplayUtils.hasAdaptiveColumns(context)) {
                    // pick the column count whose column width is closest to the reference column width
                    int minColumnNumberDiff = Integer.MAX_VALUE;
                    int recyclerViewWidth = view.getWidth();
                    int optStepSize = DisplayUtils.getReferenceWidth(context) / minColumnCount;
                    int previousColumnSizeDiff = Integer.MAX_VALUE, minColumnsNumberDiffColumns = minColumnCount;
                    for (int i = 0; i < 9; i++) {
                        int colNumber = minColumnCount + i;
                        int curStepSize = recyclerViewWidth / colNumber;
                        int colSizeDifference = Math.abs(curStepSize - optStepSize);
                        if (colSizeDifference < minColumnNumberDiff) {
                            minColumnsNumberDiffColumns = colNumber;
                            minColumnNumberDiff = colSizeDifference;
                        } else {
                            if (colSizeDifference > previousColumnSizeDiff) {
                                break;
                            }
                        }
                        previousColumnSizeDiff = colSizeDifference;
                    }
                    return minColumnsNumberDiffColumns;
                } else {
                    return minColumnCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The constructor's minimum is passed, so the column width aimed for stays the same on
        // every attach.
        setSpanCount(computeSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns the minimum until the view is
        // attached again.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView v;

        public SpanCountUpdater(RecyclerView v) {
            this.v = v;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager l = (GridLayoutManager) v.getLayoutManager();
            l.setSpanCount(computeSpanCount(minSpanCount));
        }
    };
}
