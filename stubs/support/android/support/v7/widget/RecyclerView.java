/*
 * Stand-in for the old support library's RecyclerView (com.android.support:recyclerview-v7, which
 * no registry here serves). The floating action button library names it for attaching the button
 * to a scrolling list, so a JVM cannot load the button without it; the app lists with androidx's
 * RecyclerView and never attaches the button, so this one only passes its scrolls on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private OnScrollListener scrollListener;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Lays out nothing, unlike the library's RecyclerView, which positions its children through
     * its layout manager.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, left - oldLeft, top - oldTop);
        }
    }

    /**
     * This stub never calls onScrollStateChanged, unlike the library's RecyclerView.
     */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
