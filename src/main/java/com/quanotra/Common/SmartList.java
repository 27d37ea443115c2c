package com.quanotra.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * A list of reference-counted items that holds one reference to each item it contains.
 * add() and addAll() retain the items they add; addAllNonRetained() takes over references that the
 * caller already holds. clear() releases every item, and so does the list when its own last
 * reference is released. removeNonReleased() hands the list's reference to the caller, and
 * getNonRetained() and iteration lend an item without adding a reference.
 */
public class SmartList<T extends ReferenceCountable> extends ReferenceCounted implements Iterable<T> {

	public SmartList() {
		mList = new ArrayList<T>();
	}

	/*
	 * Adds the item at the end and retains it.
	 */
	public void add(T item) {
		item.retain();
		mList.add(item);
	}

	/*
	 * Adds every item of the other list at the end, retaining each one.
	 */
	public void addAll(SmartList<? extends T> other) {
		for (T item : other)
			add(item);
	}

	/*
	 * Adds the items at the end and takes over the references the caller holds to them.
	 */
	public void addAllNonRetained(List<? extends T> items) {
		mList.addAll(items);
	}

	/*
	 * The item at the index, without a reference of its own: it stays valid while the list holds it.
	 */
	public T getNonRetained(int index) {
		return mList.get(index);
	}

	/*
	 * Removes the item at the index and hands the list's reference to the caller, who must release it.
	 */
	public T removeNonReleased(int index) {
		return mList.remove(index);
	}

	/*
	 * Removes and releases every item.
	 */
	public void clear() {
		for (T item : mList)
			item.release();
		mList.clear();
	}

	public int size() {
		return mList.size();
	}

	public boolean isEmpty() {
		return mList.isEmpty();
	}

	/*
	 * The items, read-only and without references of their own.
	 */
	public List<T> getRawList() {
		return Collections.unmodifiableList(mList);
	}

	/*
	 * The list's own storage, to reorder it (e.g. sort). Adding or removing items through it
	 * bypasses the reference counting.
	 */
	public List<T> getModifiableRawList() {
		return mList;
	}

	/*
	 * Iterates over the items without retaining them; the iterator cannot remove.
	 */
	@Override
	public Iterator<T> iterator() {
		return getRawList().iterator();
	}

	@Override
	protected void fullyReleased() {
		clear();
	}

	private final List<T> mList;
}
