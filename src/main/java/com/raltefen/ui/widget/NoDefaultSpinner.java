/*
 * Wraps a spinner so that setting an adapter leaves nothing selected. setAdapter wraps the
 * caller's adapter in HintAdapter, then clears both the next and the current selected position
 * through IcsAdapterView's non-public setters, found by reflection. HintAdapter forwards every
 * adapter call and answers position -1 with a view showing the prompt as a hint. It also applies
 * standardFont, when set, to each view it returns.
 */
package com.raltefen.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.lang.reflect.Method;

/**
 * A spinner that selects nothing until the user picks an entry. While nothing is selected it
 * shows its prompt as a hint in the closed spinner.
 */
public class NoDefaultSpinner extends IcsSpinner {

    /**
     * Null keeps each row's own typeface; once set, it is applied to both closed and drop-down
     * views.
     */
    protected Typeface standardFont = null;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStandardFont(Typeface standardFont) {
        this.standardFont = standardFont;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HintAdapter(adapter));
        // The base spinner selects the first entry of a new adapter; undo that.
        setPositionInt("setNextSelectedPositionInt", IcsAdapterView.INVALID_POSITION);
        // Both the next and the current position go to INVALID_POSITION, which is -1, the value
        // that HintAdapter's negative-position branches handle.
        setPositionInt("setSelectedPositionInt", IcsAdapterView.INVALID_POSITION);
    }

    private void setPositionInt(String name, int position) {
        try {
            // getDeclaredMethod searches IcsAdapterView itself, not its superclasses, and
            // setAccessible opens a non-public method to the call. Any reflective failure surfaces
            // as IllegalStateException rather than a silently selected first entry.
            Method method = IcsAdapterView.class.getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            method.invoke(this, position);
        } catch (Exception e) {
            throw new IllegalStateException("Spinner cannot clear its selection", e);
        }
    }

    /**
     * Hands every call to the caller's adapter; the closed spinner asks for position -1 while
     * nothing is selected and gets the hint.
     */
    private class HintAdapter implements SpinnerAdapter {
        private final SpinnerAdapter mAdapter;

        HintAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (position < 0) {
                // Borrows row 0's view with a null convertView so a recycled row view is never
                // rewritten into the hint. This needs the adapter to have at least one entry and
                // to return TextViews.
                view = (TextView) mAdapter.getView(0, null, parent);
                view.setText("");
                view.setHint(getPrompt());
            } else {
                view = (TextView) mAdapter.getView(position, convertView, parent);
            }
            if (standardFont != null) {
                view.setTypeface(standardFont);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = mAdapter.getDropDownView(position, convertView, parent);
            if (standardFont != null && view instanceof TextView) {
                ((TextView) view).setTypeface(standardFont);
            }
            return view;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Position -1 has no item, so getItem gives null and getItemId gives -1 rather than
            // passing a negative index to the caller's adapter.
            return position < 0 ? null : mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position < 0 ? -1 : mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE keeps the hint view out of view recycling, so it is not reused
            // for a real entry.
            return position < 0 ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
