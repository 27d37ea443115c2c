/*
 * Wraps a list of destinations supplied by the caller as a route. Read-only collection queries go
 * to that list, while add, remove, retain and clear leave it untouched and return false. A cursor
 * lets callers walk the destinations in order with getFirstRoutable and then getNextRoutable, and
 * every element counts as routable here. reverse reorders the list in place and sets the new
 * reversed flag on each element. The static index lookup is also used by TripBasedRoute.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.ILinearDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SimpleRoute implements IRoute {

    public static final int KEY_IT_IS_NOT_ROUTE = -100;
    /**
     * Stored by reference, not copied. reverse reorders it and getList hands out the same list, so
     * the caller that owns it sees every change.
     */
    private final List<IDestination> mList;
    /**
     * Cursor for getNextRoutable. A value of -1 means it sits before the first element, so the
     * first pre-increment lands on index 0.
     */
    private int mnIndex = -1;
    private final String mName;
    private final int mId;
    /**
     * Not final because reverse toggles it.
     */
    private boolean mbIsReversed;

    /**
     * The isReversed argument only records the flag. The list is kept in the order given.
     */
    public SimpleRoute(List<IDestination> list, String name, int id, boolean isReversed) {
        mList = list;
        mName = name;
        mId = id;
        mbIsReversed = isReversed;
    }

    public SimpleRoute(List<IDestination> list, String name, int id) {
        this(list, name, id, false);
    }

    @Override
    public boolean add(IDestination object) {
        return false; // immutable
    }

    @Override
    public boolean addAll(Collection<? extends IDestination> collection) {
        return false; // immutable
    }

    @Override
    public void clear() {
        // immutable
    }

    @Override
    public boolean contains(Object object) {
        return mList.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public Iterator<IDestination> iterator() {
        return mList.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return false;// immutable
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return false;// immutable
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return false;// immutable
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public Object[] toArray() {
        return mList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mList.toArray(array);
    }

    @Override
    public IDestination get(int i) {
        return mList.get(i);
    }

    /**
     * Returns this because the cursor here does not filter elements, so the list already holds
     * only what should be routed.
     */
    @Override
    public IRoute actual() {
        return this;
    }

    @Override
    public IDestination getFirstRoutable() {
        // Resets the cursor so that the next pre-increment starts again at index 0.
        mnIndex = -1;
        return getNextRoutable();
    }

    @Override
    public IDestination getNextRoutable() {
        // With 3 elements, successive calls return indices 0, 1 and 2, then null once the cursor
        // reaches 3. Later calls keep incrementing and keep returning null until getFirstRoutable
        // resets the cursor.
        return (++mnIndex < mList.size()) ? mList.get(mnIndex) : null;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public IDestination getVisible(int level) {
        return Destinations.getNextVisibleDestination(this, level);
    }

    @Override
    public boolean isReversed() {
        return mbIsReversed;
    }

    @Override
    public void reverse() {
        // On an empty list neither the order nor the flag changes.
        if (null != mList && mList.size() > 0) {
            mbIsReversed = !mbIsReversed;
            final int size = mList.size();
            final ListIterator<IDestination> listIt = mList.listIterator();
            final ListIterator<IDestination> listItRev = mList.listIterator(size);
            // Swaps mirrored pairs from both ends. With size 5, i=0 swaps 0 and 4, i=1 swaps 1 and
            // 3, and the loop stops with listIt just before index 2.
            for (int i = 0; i < size/2; ++i) {
                IDestination it1 = listIt.next();
                IDestination it2 = listItRev.previous();

                //set reversed flag
                it1.setReversed(mbIsReversed);
                it2.setReversed(mbIsReversed);

                //reverse data
                listIt.set(it2);
                listItRev.set(it1);
            }

            // for an odd list size the middle element only needs its reversed flag set
            if (size%2 != 0) {
                // After the loop listIt sits just before the middle element, so next() returns
                // that element.
                listIt.next().setReversed(mbIsReversed);
            }
        }
    }

    @Override
    public List<IDestination> getList() {
        return mList;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int findIndexById(int id){
        return getDestinationIndexById(mList, id);
    }

    /**
     * Linear scan that returns the first matching index, or -1 if none match or the list is empty.
     * PATH and TRACK entries are matched through getHaveId, which lets one linear destination
     * answer for an id it holds. Every other type is compared with getId.
     */
    public static int getDestinationIndexById(final List<IDestination> list, int id){
        int realIndex = -1;

        for (int n = 0; n < list.size(); n++) {
            IDestination d = list.get(n);

            if (d.getType() == EntityType.PATH || d.getType() == EntityType.TRACK) {
                // The cast depends on every PATH and TRACK destination implementing
                // ILinearDestination.
                ILinearDestination l = (ILinearDestination) d;
                if (l.getHaveId(id)) {
                    realIndex = n;
                    break;
                }
            } else {
                if (d.getId() == id) {
                    realIndex = n;
                    break;
                }
            }
        }
        return realIndex;
    }
}
