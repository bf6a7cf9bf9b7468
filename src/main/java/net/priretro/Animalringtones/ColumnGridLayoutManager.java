/*
 * Sets a grid's column count from the RecyclerView's width. On wide screens it picks the count
 * whose column width is closest to the screen width divided by the initial span count. The count
 * is computed on attach. If the view has no width yet, a one-shot global layout listener
 * recomputes it after layout. The view is held through a weak reference that is cleared on detach.
 */
package net.priretro.Animalringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int
		spanCount;
	protected final int
		initialSpanCount;
	protected WeakReference<RecyclerView>
		recyclerRef = new WeakReference<>(null);

	protected final class ColumnLayoutListener

		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView
			recyclerView;
		
		public ColumnLayoutListener(RecyclerView view)
		{
			this.recyclerView = view;
		}
		
		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself first so that it runs once. Releases before Jelly Bean
			// only have the older method name.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} 
			else 
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(initialSpanCount));
		}
	}
	
	/**
	 * The loop tries initial to initial+8 columns and stops as soon as the difference grows, so
	 * the result is never below the initial count. For example, a screen of 1200 with initial 4
	 * gives a target of 300. A view of 1500 then gives 375 (diff 75), 300 (diff 0) and 250 (diff
	 * 50, stop), so the result is 5.
	 */
	protected final int computeSpanCount(int initialSpanCount)
	{
		final int
			MAX_COLUMN_COUNT = 9;
		final RecyclerView
			view = recyclerRef.get(); 
		int
			result = initialSpanCount;
		
		if(view == null)
		{
			return result;
		}
		
		// width is not known yet: compute again after layout
		if(view.getWidth() == 0)
		{
			// If the width is still 0 after layout, the listener's recomputation adds another
			// listener.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));

			return result;
		}
		final Context
			context = view.getContext();
		
		if(ScreenUtils.isWideScreen(context))
		{
			final int
				width = view.getWidth(),
				approximateColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
			int
				diff = Integer.MAX_VALUE,
				oldDiff = Integer.MAX_VALUE,
				columnCount = initialSpanCount;
			
			for(int i = 0; i < MAX_COLUMN_COUNT; i++)
			{
				columnCount = initialSpanCount + i;
				diff = Math.abs(width / columnCount - approximateColumnWidth);
	
				if(diff < oldDiff)
				{
					oldDiff = diff;
					result = columnCount;
				}
				else if(diff > oldDiff)
				{
					break;
				}
			}
		}
		
		return result;
	}
	
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		initialSpanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// A weak reference lets the view be collected even though the manager still refers to it.
		recyclerRef = new WeakReference<>(view);
		
		 setSpanCount(computeSpanCount(initialSpanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// With the reference cleared, computeSpanCount returns the initial count unchanged.
		recyclerRef = new WeakReference<>(null);
	}
	
	@Override
	public void setSpanCount(int newSpanCount)
	{
		super.setSpanCount(newSpanCount);
		// Mirrors the superclass count. Recomputations start from initialSpanCount.
		spanCount = newSpanCount;
	}
}
