/*
 * Extends the platform array adapter so that every row view gets shared click and long-click
 * listeners, and so that a callback runs when the last row is requested. The constructor stores
 * the layout id, which is inflated for new rows.
 */
package com.dalnovik.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T>
{
	/*
	 * Methods
	 */
	public ArrayAdapter(Context context, int layout)
	{
		super(context, layout);
		this.context = context;
		this.layout = layout;
		this.onClickListener = null;
		this.onLongClickListener = null;
		this.onReachEnds = null;
	}
	
	@Override
	public View getView(int position, View element, ViewGroup parent)
	{
		// A recycled view is reused as it is; otherwise the layout is inflated without a parent.
		// No item data is bound to the view here.
		if (element == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			element = inflater.inflate(this.layout, null);
		}
		if (this.onLongClickListener != null)
			element.setOnLongClickListener(this.onLongClickListener);
		if (this.onClickListener != null)
			element.setOnClickListener(this.onClickListener);
		// Fires each time the last position is drawn. With 20 items it fires when position 19 is
		// shown, so it can run more than once for the same list.
		if ((this.onReachEnds != null) && (position == (this.getCount() - 1)))
			this.onReachEnds.onReachEnds();
		
		return element;
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}
	
	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener)
	{
		this.onLongClickListener = onLongClickListener;
	}
	
	public void setOnReachEnds(OnReachEnds onReachEnds)
	{
		this.onReachEnds = onReachEnds;
	}
	
	/*
	 * External
	 */
	public interface OnReachEnds
	{
		public void onReachEnds();
	}
	
	/*
	 * Attributes
	 */
	private Context context;
	private int layout;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	private OnReachEnds onReachEnds;
}
