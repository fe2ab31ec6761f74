package com.tallarix.dancehallsoundeffects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * 
 * This class disconnects the adapter from the recycler view when it is detached from the window.
 * 
 */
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
		// Passing true recycles the current item views as the adapter is dropped, so the adapter's
		// observer no longer ties it to this detached view.
		swapAdapter(null, true);
	}
}
