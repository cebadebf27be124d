/*
 * RecyclerView that drops its adapter whenever it is detached from a window, and offers the three
 * usual view constructors.
 */
package com.mivorio.dev710560.app830307;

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

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Passing true to swapAdapter also removes and recycles the views the old adapter had
		// created.
		super.onDetachedFromWindow();

		// Detach from the adapter.
		swapAdapter(null, true);
	}
}
