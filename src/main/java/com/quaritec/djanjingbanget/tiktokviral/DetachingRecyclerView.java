/*
 * A RecyclerView that lets go of its adapter whenever it leaves a window. The three constructors
 * pass straight through to RecyclerView, for views built in code or from layouts.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        
        //Force detach adapter
        this.swapAdapter(null, true);
    }
}
