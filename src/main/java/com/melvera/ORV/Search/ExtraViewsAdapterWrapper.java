package com.melvera.ORV.Search;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>ExtraViewsAdapterWrapper</code> is class that allows to add some additional views at
 * the beginning of the list without touching original data set
 * <li>NB! extra views take positions 0...M-1, original elements follow them at positions M...M+N-1
 * <p>
 * Example: we want to add views <code>named{ add 1, add 2}</code> to the list
 * <code> {original 0, original 1, original 2} </code> so <code> add 1 </code> will have position<code> 0</code>,
 * <code> add 2 </code> will have position <code> 1</code>, <code> original 0 </code> - <code> 2 </code>,
 * <code> original 1 </code> - <code> 3 </code>, <code> original 2 </code> - <code> 4 </code>
 */
public class ExtraViewsAdapterWrapper implements ListAdapter {
  /**
   * The wrapped adapter is never null; the constructor rejects it.
   */
  private ListAdapter mAdapter;

  /**
   * Held by reference, so adding or removing views in the caller's list changes positions and the
   * count.
   */
  private List<View> mListOfExtraViews;

  private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();

  /**
   * Creates <code>ExtraViewsAdapterWrapper</code> object saving links for
   * original adapter and <code>extraEntries</code>.
   * Note that <code>extraEntries</code> can be empty/null but original <code>adapter</code> shouldn't be null since
   * <code>this</code> class is used to add extra views to original adapter
   *
   * @param adapter adapter to be wrapped. Can't be null
   * @param extraEntries list of views to be added to <code>adapter</code>, can be null/empty
   */
  public ExtraViewsAdapterWrapper(ListAdapter adapter, List<View> extraEntries) {
    if (adapter==null) {
      throw new IllegalArgumentException();
    }
    mAdapter = adapter;
    // A null list is treated as no extra views, so positions map straight onto the wrapped
    // adapter.
    mListOfExtraViews = extraEntries == null? new ArrayList<View>():extraEntries;
  }

  @Override
  public int getCount() {
    return mAdapter.getCount() + mListOfExtraViews.size();
  }

  /**
   * check if current view (index) is one of the extra views
   */
  private boolean isExtraView(int index) {
    // Assumes a non-negative index; any index at or past the extra count belongs to the wrapped
    // adapter.
    return index < mListOfExtraViews.size();
  }

  @Override
  public Object getItem(int index) {
    // Extra views carry no data item.
    return isExtraView(index) ? null : mAdapter.getItem(index - mListOfExtraViews.size());
  }

  @Override
  public long getItemId(int index) {
    // For extra views the ID is just the position, and it may clash with IDs from the wrapped
    // adapter.
    return isExtraView(index) ? index : mAdapter.getItemId(index - mListOfExtraViews.size());
  }

  @Override
  public int getItemViewType(int index) {
    // The ignored type keeps the list from recycling extra views, so each call returns the same
    // View instance.
    return isExtraView(index) ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(index - mListOfExtraViews.size());
  }

  @Override
  public View getView(int index, View convertView, ViewGroup parent) {
    return isExtraView(index) ? mListOfExtraViews.get(index) : mAdapter.getView(index - mListOfExtraViews.size(), convertView, parent);
  }

  @Override
  public int getViewTypeCount() {
    // The ignored type is not counted, so the wrapped adapter's count is enough.
    return mAdapter.getViewTypeCount();
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    mDataSetObservers.add(observer);
    // Observers go to the wrapped adapter, so only its data changes trigger notifications.
    mAdapter.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    mAdapter.unregisterDataSetObserver(observer);
    mDataSetObservers.remove(observer);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return mAdapter.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(int index) {
    return isExtraView(index) ? true : mAdapter.isEnabled(index - mListOfExtraViews.size());
  }
}
