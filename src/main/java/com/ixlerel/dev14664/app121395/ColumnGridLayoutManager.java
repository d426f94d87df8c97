/*
 * A GridLayoutManager that, on tablets, replaces the requested column count with one whose column
 * width stays close to screen width divided by that count. When attached, it recomputes from the
 * stored count; if the RecyclerView has not been measured yet, a one-shot global layout listener
 * runs the computation later. On other devices the count is left as given.
 */
package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the last value passed to setSpanCount, computed ones included, so a later attach
     * starts from the previously computed count.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; cleared on detach so
     * computeSpanCount falls back to the value it is given.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from origSpanCount upward and keeps the one whose column width is closest to
     * the target. With a 1200 px screen and origSpanCount 3, the target is 400; with a 2000 px
     * recycler the penalties are 266, 100, 0, then 67, which is rising, so the result is 5.
     */
    protected final int computeSpanCount(final int origSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return origSpanCount;
        }
        // Width 0 means the view has not been laid out yet, so the listener redoes the computation
        // after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return origSpanCount;
        }

        final Context context = recyclerView.getContext();
        int minPenalty = Integer.MAX_VALUE;
        int penalty;
        int lastPenalty = Integer.MAX_VALUE;
        int bestSpanCount = origSpanCount;
        int columnWidthInPx = 0;
        int recyclerWidth = recyclerView.getWidth();
        if (ThemeUtils.isTablet(context)) {
            // try the original span count and the next eight larger ones
            int maxSuggestedSpanCount = origSpanCount + 9;

            // The target comes from the screen width, not the recycler width, and origSpanCount
            // must be positive here.
            columnWidthInPx = ThemeUtils.getScreenWidth(context) / origSpanCount;

            for (int suggestedSpanCount = origSpanCount;
                 suggestedSpanCount < maxSuggestedSpanCount;
                 suggestedSpanCount++) {
                final int columnWidth = (recyclerWidth / suggestedSpanCount);
                penalty = Math.abs(columnWidth - columnWidthInPx);
                if (penalty < minPenalty) {
                    minPenalty = penalty;
                    bestSpanCount = suggestedSpanCount;
                } else {
                    // Stops once the penalty starts rising. With a 1000 px recycler and a target
                    // of 400, count 3 gives 67 and count 4 gives 150, so 3 is kept.
                    if (penalty > lastPenalty) {
                        break; // exit at first maximum!
                    }
                }
                lastPenalty = penalty;
            }
        }
        return bestSpanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; before Jelly Bean the
            // removal method had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Reads the manager currently set on the view and recomputes from the outer instance's
            // stored span count.
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

}
