/*
 * RecyclerView that drops its adapter whenever it leaves its window, so the adapter and its item
 * views are let go along with the view.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current children; the view holds no adapter
        // afterwards, so a reattached view shows an empty list until one is set again.
        swapAdapter(null, true);
    }
}
