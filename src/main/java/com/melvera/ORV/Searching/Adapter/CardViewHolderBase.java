/*
 * Base holder for one item slot of a card: item is the slot's view, and clear empties it.
 */
package com.melvera.ORV.Searching.Adapter;

import android.view.View;

public abstract class CardViewHolderBase {

	public View item;

	public abstract void clear();

	public int position;
}
