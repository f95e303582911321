/*
 * A RecyclerView that drops its adapter once it is detached from the window, so the adapter no
 * longer stays attached to a view that is off screen.
 */
package com.bratania.inc.gema.takbir2018;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true asks RecyclerView to remove and recycle the views it currently holds;
        // nothing in this class attaches an adapter again.
        swapAdapter(null, true);
    }
}
