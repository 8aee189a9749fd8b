/*
 * Extends RecyclerView only to drop its adapter each time the view leaves the window; the
 * constructors just forward to RecyclerView's.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Runs after the standard detach; passing null unhooks the current adapter, and true
        // removes and recycles the item views now shown.
        swapAdapter(null, true);
    }
}
