/*
 * Keeps a list of recently entered search words for an autocomplete dropdown and saves it across
 * runs. The constructor loads the saved set through Base and fills the adapter with its words.
 * insert adds a word or refreshes its time, trims the set to the newest MAX_LIST_SIZE entries and
 * writes the whole set back. Item equality looks only at the word, so the set holds each word once
 * while its time decides which entries are evicted first.
 */
package com.melvera.ORV.Searching.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ArrayAdapter;

import com.melvera.ORV.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class AutoCompleteAdapter extends ArrayAdapter<String> {
	public static final int MAX_LIST_SIZE = 100;
	/**
	 * Mirrors the adapter's own entries, with one Item per distinct word; it is replaced by the
	 * loaded set in the constructor.
	 */
	private HashSet<Item> mAutoCompleteItems = new HashSet<Item>();
	public final Base base;


	public AutoCompleteAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);
		base = new Base(context);
		mAutoCompleteItems = base.load();
		final ArrayList<String> words = new ArrayList<String>();
		final StringBuilder sb = new StringBuilder();
		for ( final Item item : mAutoCompleteItems ) {
			words.add( item.word );
			if ( sb.length() > 0 ) {
				sb.append( "," );
			}
			sb.append( item.word );
		}
		this.addAll( words );
	}

	public void insert( final String word ) {
		Item item = new Item( word );

		// Only words not already known are added to the adapter, so the dropdown never shows a
		// word twice.
		if ( !mAutoCompleteItems.contains( item ) ) {
			this.add( word );
		}

		// Because equality ignores the time, add alone would keep the old Item and its old time;
		// removing first lets the new Item with the current time take its place.
		mAutoCompleteItems.remove( item );
		mAutoCompleteItems.add( item );
		if ( mAutoCompleteItems.size() > MAX_LIST_SIZE ) {
			Item[] itemArray = new Item[mAutoCompleteItems.size()];
			mAutoCompleteItems.toArray( itemArray );
			// Sorting puts the newest items first, so indexes from MAX_LIST_SIZE onward are the
			// oldest; with 101 items only index 100 is dropped, from both the set and the adapter.
			Arrays.sort( itemArray );
			for ( int i = MAX_LIST_SIZE; i < itemArray.length; ++i ) {
				mAutoCompleteItems.remove( itemArray[i] );
				this.remove( itemArray[i].word );
			}
		}

		// The whole set is written back on every insert, not just the changed entry.
		base.store( mAutoCompleteItems );
		this.notifyDataSetChanged();

	}

	public boolean contains( String word ) {
		return mAutoCompleteItems.contains( new Item( word ) );
	}

	public static class Item implements Serializable, Comparable<Item> {
		private static final long serialVersionUID = -4661992692613006394L;
		public final String word;
		private long mTime;

		public Item( String word ) {
			this( word, System.currentTimeMillis() );
		}

		public Item( String word, long time ) {
			this.word = word;
			this.mTime = time;
		}

		public long getTime() {
			return this.mTime;
		}

		public void setTime( long time ) {
			this.mTime = time;
		}

		/**
		 * The hash is built from the word alone so that it stays consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((word == null) ? 0 : word.hashCode());
			return result;
		}

		@Override
		public boolean equals( Object obj ) {
			if ( this == obj ) {
				return true;
			}
			if ( obj == null ) {
				return false;
			}
			if ( getClass() != obj.getClass() ) {
				return false;
			}
			Item other = (Item)obj;
			if ( word == null ) {
				if ( other.word != null ) {
					return false;
				}
			} else if ( !word.equals( other.word ) ) {
				return false;
			}
			return true;
		}

		// Newest items first
		@Override
		public int compareTo( Item other ) {
			if ( this.mTime < other.mTime ) {
				return 1;
			}
			if ( this.mTime > other.mTime ) {
				return -1;
			}
			return 0;
		}
	}

	public static class Base {

		private final Context context;
		/**
		 * Guards the preference read in load and the preference write in store within this Base
		 * instance.
		 */
		private final Object lock = new Object();
		private final String prefKey;

		public Base( final Context context ) {
			this.context = context;
			this.prefKey = context.getString( R.string.PREF_KEY_AUTOCOMPLETE_LIST );
		}

		@SuppressWarnings( "unchecked" )
		public HashSet<Item> load() {
			HashSet<Item> autoCompleteItems = null;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			synchronized ( lock ) {
				String data = prefs.getString( prefKey, null );
				if ( data != null ) {
					byte[] dataBytes = Base64.decode( data, Base64.DEFAULT );
					ObjectInputStream istream = null;
					try {
						ByteArrayInputStream bstream = new ByteArrayInputStream( dataBytes );
						istream = new ObjectInputStream( bstream );
						autoCompleteItems = (HashSet<Item>)istream.readObject();
					}
					catch ( ClassNotFoundException e ) {
					}
					catch ( IOException e ) {
					}
					finally {
						if ( istream != null ) {
							try {
								istream.close();
							}
							catch ( IOException e ) {
							}
						}
					}
				}
			}
			if ( autoCompleteItems == null ) {
				autoCompleteItems = new HashSet<Item>();
			}
			return autoCompleteItems;
		}

		/**
		 * Serializes the set outside the lock and holds the lock only for the preference edit;
		 * apply writes asynchronously, and an IOException leaves the stored value as it was.
		 */
		public void store( final HashSet<Item> words ) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			ObjectOutputStream ostream = null;
			try {
				ostream = new ObjectOutputStream( bstream );
				ostream.writeObject( words );

				final String data = Base64.encodeToString( bstream.toByteArray(), Base64.DEFAULT );

				synchronized ( lock ) {
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString( prefKey, data );
					editor.apply();
				}
			}
			catch ( IOException e ) {}
			finally {
				if ( ostream != null ) {
					try {
						ostream.close();
					}
					catch ( IOException e ) {}
				}
			}
		}
	}
}
