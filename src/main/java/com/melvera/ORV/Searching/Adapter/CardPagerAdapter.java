/*
 * Pager adapter that splits a flat item list into pages, called cards, each with a fixed number of
 * items. Subclasses create, initialise and fill one holder per item slot. The card layout must
 * have exactly itemsPerCard children. Destroyed card views go onto a free stack for
 * instantiateItem to reuse, and each view keeps its holder list as its tag. A click on an item
 * reports that item's index in the whole list.
 */
package com.melvera.ORV.Searching.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract public class CardPagerAdapter<I, H extends CardViewHolderBase> extends PagerAdapter {

	private List<I> mList = new ArrayList<I>();
	private int mnCardsCount = 0;
	private final LayoutInflater mInflater;
	private final int mCardLayoutId;
	private final int mnItemsPerCard;
	private SparseArray<View> mViewsMap = new SparseArray<View>();
	private ArrayList<View> mFreeViews = new ArrayList<View>();
	private OnPageItemClickedListener mClickListener = null;

	public CardPagerAdapter(final Context context, int cardLayoutId, int itemsPerCard) {
		super();
		mInflater = LayoutInflater.from(context);
		mCardLayoutId = cardLayoutId;
		mnItemsPerCard = itemsPerCard;
	}

	public final void setOnPageItemClickedListener(OnPageItemClickedListener listener) {
		mClickListener = listener;
	}

	public final void clearList() {
		this.mList.clear();
		this.mnCardsCount = 0;
		this.notifyDataSetChanged();
	}

	/**
	 * Does not notify the pager, so the caller must call notifyDataSetChanged before the pager
	 * reads getCount.
	 */
	public final void addListQuiet(List<I> list) {
		this.mList.addAll(list);
		// This is a ceiling division: 7 items at 3 per card gives 2 with remainder 1, so 3 cards.
		this.mnCardsCount = this.mList.size() / this.mnItemsPerCard;
		if (this.mList.size() % this.mnItemsPerCard != 0) {
			++this.mnCardsCount;
		}
	}

	public final void addList(List<I> list) {
		this.addListQuiet(list);
		this.notifyDataSetChanged();
	}

	public final List<I> getList() {
		return this.mList;
	}

	@Override
	public int getCount() {
		return this.mnCardsCount;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so each
		// card is bound again to the current list.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	/**
	 * When the card reaches the end of the list, end is clamped to the last index; with 7 items at
	 * 3 per card, position 0 gives (0, 3) and position 2 gives (6, 6).
	 */
	public Pair<Integer, Integer> getVisibleItemsPositionsRange(int position) {
		if (this.mList.size() == 0) {
			return new Pair<Integer, Integer>(0, 0);
		}
		int start = position * this.mnItemsPerCard;
		int end = start + this.mnItemsPerCard;
		if (end >= this.mList.size()) {
			end = this.mList.size() - 1;
		}
		return new Pair<Integer, Integer>(start, end);
	}

	/**
	 * Returns a new list with the card's items, and the last card may be short: position 2 of 7
	 * items at 3 per card yields only item 6. pos must be below getCount or subList throws.
	 */
	public List<I> getItemsListForPosition(int pos) {
		if (this.mList.size() == 0) {
			return new ArrayList<I>();
		}
		int start = pos * this.mnItemsPerCard;
		int end = start + this.mnItemsPerCard;
		if (end >= this.mList.size()) {
			end = this.mList.size();
		}
		List<I> outlist = new ArrayList<I>(this.mnItemsPerCard);
		I obj;
		for (Iterator<I> i = this.mList.subList(start, end).iterator(); i.hasNext(); outlist.add(obj)) {
			obj = i.next();
		}
		return outlist;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		int startItem = position * this.mnItemsPerCard;
		int endItem = startItem + this.mnItemsPerCard;
		int len = this.mList.size();

		// Slots are bound only when the view was not found for this page. Slots past the end of
		// the list lose their click listener and are cleared.
		if (!this.getView(container, position, this.mViewh)) {
			@SuppressWarnings("unchecked")
			List<H> holders = (List<H>)this.mViewh.mRef.getTag();
			for (int index = startItem, i = 0; index < endItem; ++i, ++index) {
				H holder = holders.get(i);
				if (index < len) {
					fillCardItem(holder, this.mList.get(index));
					View v = holder.item;
					v.setOnClickListener(this.mOnItemClickListenerInner);
					// The tag holds the item's index in the whole list, which
					// mOnItemClickListenerInner reads on a click.
					v.setTag(index);
				} else {
					holder.item.setOnClickListener(null);
					holder.clear();
				}
			}
		}
		container.addView(this.mViewh.mRef);
		return this.mViewh.mRef;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Detaches the view from the pager, then hands it to removeView for reuse.
		container.removeView((View)object);
		removeView(position);
	}

	/**
	 * Only a view found in mViewsMap for this page is pushed onto the free stack.
	 */
	private void removeView(int pageIndex) {
		View v = this.mViewsMap.get(pageIndex);
		this.mViewsMap.remove(pageIndex);
		if (v != null) {
			this.mFreeViews.add(v);
		}
	}

	@SuppressWarnings("unused")
	private void removeAllViews() {
		int size = this.mViewsMap.size();
		for (int i = 0; i < size; ++i) {
			View v = this.mViewsMap.valueAt(i);
			if (v != null && !this.mFreeViews.contains(v)) {
				this.mFreeViews.add(v);
			}
		}
		this.mViewsMap.clear();
	}

	// Returns true if a view for this page already exists, false if one was recycled or inflated
	private boolean getView(ViewGroup container, int pageIndex, ReferenceHolder<View> retView) {
		boolean exists = true;
		View v = this.mViewsMap.get(pageIndex);
		if (v == null) {
			exists = false;
			v = getViewFromStackOrInflate(container);
		}
		retView.mRef = v;
		return exists;
	}

	/**
	 * Reuses the most recently freed view, last in first out, with the holders it already carries;
	 * otherwise it inflates a new card and attaches fresh holders as its tag.
	 */
	private View getViewFromStackOrInflate(ViewGroup container) {
		if (this.mFreeViews.isEmpty()) {
			View view = this.mInflater.inflate(this.mCardLayoutId, container, false);

			List<H> holders = new ArrayList<H>(this.mnItemsPerCard);
			initHolders((ViewGroup)view, holders);
			view.setTag(holders);
			return view;
		}
		return mFreeViews.remove(this.mFreeViews.size() - 1);
	}

	/**
	 * Throws IllegalStateException when the card's child count differs from itemsPerCard, because
	 * each child becomes exactly one slot.
	 */
	private void initHolders(ViewGroup card, List<H> retList) {
		retList.clear();
		int count = card.getChildCount();
		if (count != this.mnItemsPerCard) {
			throw new IllegalStateException("Card should contain " + this.mnItemsPerCard + " items");
		}
		H holderObj = null;
		View viewItem = null;
		for (int i = 0; i < count; ++i) {
			holderObj = createHolder();
			viewItem = card.getChildAt(i);
			retList.add(initHolderInner(holderObj, viewItem));
			setItemsBackground(holderObj, viewItem, i);
		}
		holderObj = null;
		viewItem = null;
	}

	/**
	 * Hook with an empty default, called once per slot with the slot index i.
	 */
	protected void setItemsBackground(H holder, View itemView, int i) {
	}

	private H initHolderInner(H holder, View v) {
		holder.item = v;
		initHolder(holder, v);
		return holder;
	}

	protected abstract void fillCardItem(H holder, I item);

	protected abstract void initHolder(H holder, View itemView);

	protected abstract H createHolder();

	public interface OnPageItemClickedListener {
		public void onPageItemClicked(int position);
	}

	private final View.OnClickListener mOnItemClickListenerInner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer pos = (Integer)v.getTag();
			if (pos != null && mClickListener != null) {
				mClickListener.onPageItemClicked(pos);
			}
		}
	};

	/**
	 * A single reused out-parameter through which getView returns the chosen view.
	 */
	private ReferenceHolder<View> mViewh = new ReferenceHolder<View>();

	private static class ReferenceHolder<T> {
		public T mRef;

		public boolean equalsParam(T other) {
			return this.mRef == other;
		}
	}

}
