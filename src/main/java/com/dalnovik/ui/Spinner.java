/*
 * Replaces the platform spinner's popup with an AlertDialog single-choice list. performClick
 * builds the dialog over a SpinnerFixAdapter that wraps the spinner's own adapter, and it passes
 * the spinner as the dialog's click handler. onClick records the previous position, lets the
 * superclass select the entry and dismiss the dialog, and then calls the stored listener.
 * setEmptyView can also insert the empty view into the layout. setOriginalSelection remembers one
 * position apart from the current selection.
 */
package com.dalnovik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Spinner whose entries are picked in a dialog titled with the prompt. Every pick, even of the
 * entry already shown, calls the listener given to setOnClickListener (AdapterView refuses one),
 * after the selection has moved; getLastSelectedItemPosition then gives the entry shown before.
 */
public class Spinner extends android.widget.Spinner {
    /**
     * Held here because setOnClickListener is overridden to store the listener instead of passing
     * it on.
     */
    private View.OnClickListener onClickListener = null;
    /**
     * INVALID_POSITION until the first pick from the dialog.
     */
    private int lastSelectedItemPosition = INVALID_POSITION;
    /**
     * Only setOriginalSelection changes it, so later picks leave it alone.
     */
    private int originalSelection = INVALID_POSITION;

    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getLastSelectedItemPosition() {
        return lastSelectedItemPosition;
    }

    public int getOriginalSelection() {
        return originalSelection;
    }

    /**
     * Called with the position picked in the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read before super.onClick moves the selection. For example, with entry 2 shown and entry
        // 5 picked, lastSelectedItemPosition becomes 2 and the selection becomes 5.
        lastSelectedItemPosition = getSelectedItemPosition();
        // Selects the entry and dismisses the dialog.
        super.onClick(dialog, which);
        // With no listener set, a pick only changes the selection.
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    /**
     * Opens the choice dialog in place of the platform's popup; nothing opens while the list is
     * empty.
     */
    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        boolean handled = false;
        // A null adapter and an empty one both return false, so the click counts as unhandled.
        if (adapter != null && adapter.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            if (getPrompt() != null) {
                builder.setTitle(getPrompt());
            }
            // The current selection is checked in the list, and passing this routes the pick to
            // onClick above.
            builder.setSingleChoiceItems(new SpinnerFixAdapter(adapter), getSelectedItemPosition(), this);
            // The dialog is built again on every click, so any change to the adapter since the
            // last opening shows up.
            builder.show();
            handled = true;
        }
        return handled;
    }

    /**
     * The empty view shows in the spinner's place while the list is empty. One that is not in a
     * layout yet is put just after the spinner, in the same parent.
     */
    @Override
    public void setEmptyView(View emptyView) {
        // Acts only on a non-null view that has no parent yet, and only when the spinner sits in a
        // ViewGroup. A view already in a layout stays where it is.
        if (emptyView != null && emptyView.getParent() == null && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            // Index plus one puts the view right after the spinner, and the later children shift
            // along.
            parent.addView(emptyView, parent.indexOfChild(this) + 1);
        }
        // AdapterView then switches visibility between the spinner and the empty view as the
        // adapter's count changes.
        super.setEmptyView(emptyView);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    /**
     * Selects the position and keeps it, so it can be selected again later.
     */
    public void setOriginalSelection(int position) {
        originalSelection = position;
        setSelection(position);
    }

    /**
     * Shows a SpinnerAdapter as a list: each row is the adapter's drop-down view.
     */
    public static class SpinnerFixAdapter implements ListAdapter {
        /**
         * May be null, and every method then acts as an empty list.
         */
        private SpinnerAdapter adapter;

        public SpinnerFixAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter == null ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter == null ? -1 : adapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row has the same type, matching the count of 1 below, so the list may recycle
            // any row for any position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the drop-down view, so rows take the expanded layout rather than the collapsed
            // one the spinner shows.
            return adapter == null ? null : adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are stable only when the wrapped adapter says so; with no adapter the answer is
            // false.
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // Goes through getCount, so a null adapter also counts as empty.
            return getCount() == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are handed to the wrapped adapter, so its data changes reach the dialog's
            // list.
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (adapter != null) {
                adapter.unregisterDataSetObserver(observer);
            }
        }
    }
}
