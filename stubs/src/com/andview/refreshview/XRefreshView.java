/*
 * Stand-in for the XRefreshView library, which no registry serves: a layout around one list.
 * A pull down at the top of the list calls onRefresh; scrolling to the last row, with auto
 * load on and the load not complete, calls onLoadMore.
 */
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Only an AbsListView as the first child works in this stub; the real XRefreshView also wraps
 * other content views, such as a RecyclerView.
 */
public class XRefreshView extends LinearLayout {
    private XRefreshViewListener listener;
    private boolean autoLoadMore;
    private boolean loadComplete;
    private boolean loading;
    private boolean refreshing;
    private float downY;

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loading = false;
    }

    public void setLoadComplete(boolean complete) {
        loadComplete = complete;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (autoLoadMore && !loadComplete && !loading && !refreshing && listener != null
                        && total > 0 && first + visible >= total) {
                    loading = true;
                    listener.onLoadMore(true);
                }
            }
        });
    }

    private AbsListView list() {
        return (AbsListView) getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - downY > 0 && atTop()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() - downY > 0 && !refreshing && listener != null) {
            refreshing = true;
            listener.onRefresh();
            listener.onRefresh(true);
        }
        return true;
    }

    private boolean atTop() {
        AbsListView l = list();
        return l.getChildCount() == 0 || (l.getFirstVisiblePosition() == 0 && l.getChildAt(0).getTop() >= 0);
    }

    /**
     * This stub calls only onRefresh and onLoadMore, never onRelease or onHeaderMove, which the
     * real XRefreshView uses to report header dragging and release.
     */
    public interface XRefreshViewListener {
        void onRefresh();

        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);

        void onRelease(float direction);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }
}
