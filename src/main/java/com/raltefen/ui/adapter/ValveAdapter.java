/*
 * List adapter that shows valves as two-line rows of manufacturer and model number. Items are
 * appended in order into a SparseArray keyed by their index, and curPosition counts them, so the
 * keys run from 0 to getCount() minus 1 until clear resets both. getView inflates a row only when
 * no recycled view is given and applies the optional typefaces at that moment. It stores the row's
 * text views in an ItemViewHolder tag so they can be reused.
 */
package com.raltefen.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltefen.model.Valve;

public class ValveAdapter extends BaseAdapter {

  protected final String TAG = ValveAdapter.class.getSimpleName();

  protected static final int ITEM_VIEW = 0;

  /**
   * Number of items added since the last clear; it also serves as the next key.
   */
  private int curPosition = 0;

  private LayoutInflater mInflater;

  protected int listLayout = 0;

  protected Typeface modelNumberTypeFace = null;

  protected Typeface manufactureTypeFace = null;

  protected SparseArray<Valve> mData;

  protected Context mContext;

  public ValveAdapter(Context context, int listLayout) {
    this.listLayout = listLayout;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mData = new SparseArray<Valve>();
    mContext = context;
  }

  public void addItem(final Valve item) {
    // The key is the current count. For example, adding two valves to an empty adapter stores them
    // under 0 and 1 and leaves the count at 2.
    mData.put(getCount(), item);
    curPosition++;
  }

  @Override
  public int getCount() {
    return curPosition;
  }

  public void clear() {
    mData.clear();
    curPosition = 0;
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(final int position, View convertView, final ViewGroup parent) {

    int viewType = getItemViewType(position);
    ItemViewHolder vH = null;

    if (convertView == null) {
      switch (viewType) {
        case ITEM_VIEW:
          // The layout must contain TextViews with android.R.id.text1 and text2. Typefaces set
          // later reach only rows inflated after the change.
          convertView = mInflater.inflate(listLayout, parent, false);
          vH = new ItemViewHolder();
          vH.manufactureName = (TextView) convertView.findViewById(android.R.id.text1);
          vH.modelNumber = (TextView) convertView.findViewById(android.R.id.text2);
          if (manufactureTypeFace != null) vH.manufactureName.setTypeface(manufactureTypeFace);
          if (modelNumberTypeFace != null) vH.modelNumber.setTypeface(modelNumberTypeFace);
          convertView.setTag(vH);
          break;
      }
    }

    switch (viewType) {
      case ITEM_VIEW:
        final Valve mItem = (Valve) getItem(position);
        // A recycled row carries its holder as its tag, so the views are not looked up again.
        if (vH == null) vH = (ItemViewHolder) convertView.getTag();
        vH.manufactureName.setText(mItem.getManufacture());
        vH.modelNumber.setText(mItem.getModelNumber());
        break;
    }

    return convertView;
  }

  public Object getItem(final int position) {
    return mData.get(position);
  }

  public int getItemViewType(int position) {
    return ITEM_VIEW;
  }

  public boolean areAllItemsEnabled() {
    return true;
  }

  public static class ItemViewHolder {
    public TextView manufactureName;
    public TextView modelNumber;
  }

  public Typeface getModelNumberTypeFace() {
    return modelNumberTypeFace;
  }

  public void setModelNumberTypeFace(Typeface modelNumberTypeFace) {
    this.modelNumberTypeFace = modelNumberTypeFace;
  }

  public Typeface getManufactureTypeFace() {
    return manufactureTypeFace;
  }

  public void setManufactureTypeFace(Typeface manufactureTypeFace) {
    this.manufactureTypeFace = manufactureTypeFace;
  }

  public int getListLayout() {
    return listLayout;
  }

  public void setListLayout(int listLayout) {
    this.listLayout = listLayout;
  }
}
