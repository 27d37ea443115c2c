/*
 * Binds search result destinations to row views, one field key at a time, reading each row from a
 * list that callers fill through getList. A title comes from a per-position list of highlighted
 * keyword strings when one exists, and from the destination name otherwise. Distance appears only
 * after setPosition has supplied a current location. Dirt-length fields and their block are hidden
 * for destinations whose origin is a point, and type icons come from a bitmap cache keyed by
 * mnemonic.
 */
package com.melvera.ORV.Searching.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.DelayedLoadList.MapAndDetails.FieldName;
import com.melvera.ORV.Journal.TTWListItem.ItemType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityOrigin;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.RatingView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirstSearchListAdapter extends BaseBindingAdapter<IDestination, FieldName> {
	/**
	 * Backing list for the rows. getList returns this same instance, so items that callers add
	 * show up in getCount and getItem.
	 */
	private ArrayList<IDestination> mList; 
	private BitmapFromSkinCache mBitmapCache;
	/**
	 * Current location used by setDistance. It stays null until setPosition is called, and while
	 * it is null every distance field stays invisible.
	 */
	private GeographicCoord mPosition;
	/**
	 * Highlighted titles indexed by row position, parallel to mList. Rows past its end fall back
	 * to the plain name.
	 */
	private List< SpannableString > mKeywordMatchList;

	public FirstSearchListAdapter(Context context, int layoutId, Map<FieldName, Integer> config) {
		super(context, layoutId, config);
		
		mList = new ArrayList<IDestination>();
		mBitmapCache = new BitmapFromSkinCache();
		mPosition = null;
		mKeywordMatchList = new ArrayList< SpannableString >();
	}
	
	public void setPosition(GeographicCoord position) {
		mPosition = position;
	}

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public IDestination getItem(int position) {
    	// An out-of-range position gives null rather than throwing.
    	return (position >= 0 && position < mList.size()) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

	/**
	 * Maps a journal item type to a drawable. Trail and trip-trail share one icon, and any other
	 * type gives 0, meaning no resource.
	 */
	public static int getTypeIconId(ItemType type) {
		switch (type) {
		case TRIP_TYPE:
			return R.drawable.i_wp_trip_w;
        case TRAIL_TYPE:
            return R.drawable.i_wp_trail_w;
        case TRIP_TRAIL_TYPE:
            return R.drawable.i_wp_trail_w;
        default:
            return 0;
		}
	}
	
    @Override
    protected void bindView(int position, View v, FieldName key, IDestination dest) {
        switch (key) {
        case FIELD_TYPE:
            ((ImageView)v).setImageBitmap(getTypeIcon(dest));
            break;
        case FIELD_TITLE: {
        	SpannableString matchedString = getKeywordMatchString(position);
        	if(matchedString != null) {
        		((TextView)v).setText(matchedString);
        	}
        	else
                ((TextView)v).setText(dest.getName());
            break;
        }
        case FIELD_DIFFICULTY:
            // Difficulty counts from 1 while image levels start at 0, so difficulty 3 selects
            // level 2. A difficulty of 0 or less gives -1 or lower, and the view is removed from
            // the layout.
            int difficulty = dest.getDifficulty() - 1;
            if (difficulty > -1) {
                ((ImageView)v).setImageLevel(difficulty);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            break;
        case FIELD_RATING:
            int rating = dest.getRating();
            // A zero rating hides the stars but, unlike difficulty, keeps their space by using
            // INVISIBLE.
            if (rating != 0) {
                v.setVisibility(View.VISIBLE);
                ((RatingView)v).setRating(rating);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
            break;
        case FIELD_DIRT_LENGTH_DATA:
            // The first string of the converted dirt length goes in this field and the second in
            // the unit field. The conversion is done separately for each of the two fields.
            if (!isPoint(dest)) {
                String[] distUnits = UIUtils.getDirtyMilesStrings((float)dest.getDirtMeters(), v.getContext());
                setTextOrHideIfNull(v, distUnits[0]);
            } else {
                invis(v);
            }
            break;
        case FIELD_DIRT_LENGTH_UNIT:
            if (!isPoint(dest)) {
                String[] distUnits = UIUtils.getDirtyMilesStrings((float)dest.getDirtMeters(), v.getContext());
                setTextOrHideIfNull(v, distUnits[1]);
            } else {
                invis(v);
            }
            break;
        case FIELD_DISTANCE:
        	// Distance is measured from the position given to setPosition to the destination's own
        	// position.
        	setDistance((TextView) v, dest.getPosition().toGeographicCoord() );
            break;
        case BLOCK_DIRT_MILES_INFO:
            if (!isPoint(dest)) {
                vis(v);
            } else {
                v.setVisibility(View.GONE);
            }
            break;
        case FIELD_AUTHOR:
            // Address-type destinations and null or empty authors hide the author line.
            if (!Destinations.isAddressType(dest) && dest.getAuthor() != null &&
                    dest.getAuthor().length() > 0) {
                vis(v);
                ((TextView)v).setText(dest.getAuthor());
            } else {
                invis(v);
            }
            break;
        default:
            break;
        }
    }

    private boolean isPoint(IDestination dest) {
        return dest.getOrigin() == EntityOrigin.POINT;
    }

    public Bitmap getTypeIcon(IDestination item) {
        // The cache key is the mnemonic plus whether the destination is a point of interest.
        return mBitmapCache.get(item.getMnemonic(), item.getType() == EntityType.POI);
    }

    /**
     * A null text makes the view invisible without touching its text. A non-TextView throws inside
     * the try, so its visibility stays unchanged.
     */
    private static void setTextOrHideIfNull(View view, String text) {
        try {
            if(text != null)
                ((TextView)view).setText(text);
            view.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
        } catch (ClassCastException cce) {
            // ignore
        } catch (NullPointerException npe) {
            // ignore
        }
    }

    private static void invis(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    private static void vis(View v) {
        v.setVisibility(View.VISIBLE);
    }
    
    public List<IDestination> getList() {
    	return mList;
    }
    
    private SpannableString getKeywordMatchString(int position) {
    	// Positions at or past the end of the match list return null, so the caller shows the
    	// plain name.
    	if( !mKeywordMatchList.isEmpty() &&	position < mKeywordMatchList.size() )
    			return mKeywordMatchList.get(position);
    	return null;
    }
    
    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * affect it. A null list just clears it.
     */
    public void setKeywordMachList(List<SpannableString> list) {
    	mKeywordMatchList.clear();
    	if( list != null )
    		mKeywordMatchList.addAll(list);
    }
    
    public void resetKeywordMachList() {
    	mKeywordMatchList.clear();
    }
    public void setDistance(TextView v, GeographicCoord position) {
        if (mPosition == null || position == null) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
            // The spherical distance is truncated to a whole number before formatting.
            long distance = (long)GeographicDistance.calculateSphericalDistance(mPosition,
            		position);
            String[] distanceStrings = UIUtils.getDistanceStrings(distance, true);
            // The two formatted parts are joined with one space, value first.
            v.setText(distanceStrings[0] + " " +
                    distanceStrings[1]);
        }
    }
}
