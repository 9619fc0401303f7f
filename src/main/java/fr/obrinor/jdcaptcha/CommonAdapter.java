/*
 * A SimpleCursorAdapter that remembers one click listener and one long-click listener and attaches
 * them to each row as getView produces it. Every row gets the same listener objects, so a listener
 * tells rows apart by the view it receives.
 */
package fr.obrinor.jdcaptcha;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Cursor adapter of the list screens: each row is inflated from one layout and gets the click and
 * long click listeners set on the adapter. Subclasses fill the row themselves in getView.
 */
public class CommonAdapter extends SimpleCursorAdapter {
	private View.OnClickListener onClickListener = null;
	private View.OnLongClickListener onLongClickListener = null;

	/**
	 * With to null no column is bound to a view; the columns in from must still be in the
	 * cursor, because SimpleCursorAdapter looks them up on every swapCursor.
	 */
	public CommonAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		// An empty array replaces a null to before the superclass sees it.
		super(context, layout, cursor, from, to != null ? to : new int[0], flags);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The listeners are set on every call, recycled rows included, so a listener changed later
		// also reaches rows made earlier.
		View view = super.getView(position, convertView, parent);
		// A listener that was never set is not installed, so the row stays unclickable for it
		// and the list keeps handling that gesture.
		if (onClickListener != null) {
			view.setOnClickListener(onClickListener);
		}
		if (onLongClickListener != null) {
			view.setOnLongClickListener(onLongClickListener);
		}
		return view;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		onLongClickListener = listener;
	}
}
