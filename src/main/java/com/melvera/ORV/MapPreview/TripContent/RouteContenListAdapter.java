/*
 * Feeds a trip-content list in which row 0 is a summary header and every later row is an ordinary
 * item. changeList() copies the items and the total length into the adapter. bindView() fills
 * individual fields of ordinary rows through BaseBindingAdapter, while updateView() builds the
 * header itself from the first list item. The header's dirt distance and its distance to the first
 * item are recomputed on each header update from track and waypoint data, and the distance needs
 * the public m_firstItem to be set by the caller.
 */
package com.melvera.ORV.MapPreview.TripContent;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RouteContenListAdapter extends BaseBindingAdapter<TripContentItemInfo, TripFieldName> {
	/**
	 * Route length passed to changeList(), shown in the header through getTotalLength().
	 */
	private double						m_dTotalLength		= 0;
	private final ArrayList<TripContentItemInfo>	mList1				= new ArrayList<TripContentItemInfo>();
	/**
	 * Set by callers; calculateDistanceTo() measures from the current location to this item and
	 * yields empty strings while it is null.
	 */
	public TripContentItemInfo			m_firstItem			= null;
	/**
	 * Sum of on-trail track lengths, written by calculateDirtMiles() and read right after it by
	 * the header.
	 */
	private double m_dDirtMeters;
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_MAX_COUNT = 2;
	private Context m_context;
	
	@Override
	public int getItemViewType(int nPosition)
	{
		// Position 0 uses the header view type and every other position the item type; isEnabled()
		// also makes the header unselectable.
		return nPosition == 0 ? TYPE_HEADER : TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return TYPE_MAX_COUNT;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return position == 0 ? false : true;
	}

	public RouteContenListAdapter(Context context,int layoutId,Map<TripFieldName,Integer> fieldMap) {
		super(context, layoutId, fieldMap);
		m_context = context;
		addLayout(R.layout.route_header_item);
		addLayout(R.layout.orv_trip_content_item);
	}

	public void changeList(
			List<TripContentItemInfo> inList,double dTotalLength) {
		m_dTotalLength = dTotalLength;
		// getList() hands out this internal list. If a caller passes that same list back, clearing
		// it first would empty the source before addAll(), so the copy is skipped and only the
		// length and the notification apply. A null list leaves the adapter empty.
		if (mList1 != inList) {
			mList1.clear();
			if (inList!=null) {
				mList1.addAll(inList);
			}
		}
		notifyDataSetChanged();
	}
	
	ArrayList<TripContentItemInfo> getList() {
		return mList1;
	}

	@Override
	public int getCount() {
		return mList1.size();
	}

	@Override
	public TripContentItemInfo getItem(int position) {
		// Out-of-range positions fall back to the first item; for example, -1 and size() both
		// return item 0.
		int i = ((position<0) || (position>=mList1.size())) ? 0 : position;
		
		return mList1.get(i);
	}

	@Override
	public long getItemId(int position) {
		if ((position>=0) && (position>=mList1.size())) {
		
		}
		return position;
	}

	
	@Override // extend BaseBindingAdapter.bindView() for listing different Items of different types
	protected void bindView(int position,View v, TripFieldName field, TripContentItemInfo item) {
		item.getType();

		switch(field) {
		case FIELD_TITLE:
			TextView textView = (TextView)v;
			textView.setText(item.getName());
			break;
		case FIELD_TYPE:
			v.setVisibility(View.VISIBLE);
		    // Tracks and waypoints get a skin icon chosen by mnemonic and POI flag; any other type
		    // has its image cleared so the view shows no icon.
		    switch (item.getType()) {
		      case TRACK:
		      case WAYPOINT:
		            int mnemonic = item.getMnemonic();
		            boolean isPOI = item.getIsPoi();
		            
		            ORVImageView imageView = (ORVImageView)v;
		            imageView.setImageFromSkin(mnemonic, isPOI);
		            break;
		    default:
		    	ImageView imageView1 = (ImageView)v;
		        imageView1.setImageBitmap(null);
		      break;
		    }
			break;
		case FIELD_CHECKBOX:
			v.setVisibility(View.GONE);
			break;
		
		case FIELD_NEXT:
			v.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override 
	protected void updateView(int position, View v) {
		// Ordinary rows go through the base binding, and any exception it throws is caught and
		// discarded.
		if (position > 0)
		{
			try {
				super.updateView(position, v);
			} catch (Exception e) {	e.getMessage(); }
			return;
		} else{ //UpdateViewHeader
			// The header is filled directly from views of the header layout, using the first list
			// item's name and date.
			v.findViewById(R.id.difficulty_left_spacer).setVisibility(View.GONE);
    		
    		v.findViewById(R.id.descriptionGroup_2).setVisibility(View.GONE);
    		
    		v.findViewById(R.id.ratingGroup).setVisibility(View.GONE);
			

			//txtObjectName
			TextView txtObjectNameId = (TextView) v.findViewById(R.id.txtObjectName);
			txtObjectNameId.setText(mList1.get(0).getName());
			
			//objectImageView
			ImageView imageViewId = (ImageView) v.findViewById(R.id.objectImageView);
			imageViewId.setImageResource(R.drawable.i_route);// set object icon
			
			// When a date is present, the info text is hidden and the centre field also takes the
			// left and right weights. Weights 1, 1, 1 become 0, 3, 0, so the readable date spans
			// the whole row.
			if ((mList1.get(0).GetIsoDate() != null) && (!mList1.get(0).GetIsoDate().isEmpty()))
			{
				TextView textId = (TextView) v.findViewById(R.id.txtObjectInformation); // date is shown in the center field instead
				textId.setVisibility(View.GONE); 

				TextView txtObjectInformationLeftId = (TextView) v.findViewById(R.id.txtObjectInformationLeft); 
				TextView txtObjectInformationRightId = (TextView) v.findViewById(R.id.txtObjectInformationRight); 
				TextView txtObjectInformationCenterId = (TextView) v.findViewById(R.id.txtObjectInformationCenter);
				
				
				LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) txtObjectInformationLeftId.getLayoutParams();
				LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) txtObjectInformationRightId.getLayoutParams();
				LinearLayout.LayoutParams paramsCenter = (LinearLayout.LayoutParams) txtObjectInformationCenterId.getLayoutParams();
				paramsCenter.weight += paramsLeft.weight + paramsRight.weight;
				txtObjectInformationCenterId.setLayoutParams(paramsCenter);
				paramsLeft.weight = 0;
				txtObjectInformationLeftId.setLayoutParams(paramsLeft);
				paramsRight.weight = 0;
				txtObjectInformationRightId.setLayoutParams(paramsRight);
				txtObjectInformationCenterId.setText(DateTimeUtils.IsoDateToReadableDate(mList1.get(0).GetIsoDate()));
				txtObjectInformationCenterId.setVisibility(View.VISIBLE);
			}
				
			// calculateDirtMiles() refreshes m_dDirtMeters before it is formatted; with no
			// on-trail track length the whole dirt group is hidden.
			if (calculateDirtMiles()) {
				String[] temp_arr1 = UIUtils.getDirtyMilesStrings((float) m_dDirtMeters, m_context);
				//txtDirtValue
				TextView txtDirtMilesId = (TextView) v.findViewById(R.id.txtDirtMiles);
				txtDirtMilesId.setText(temp_arr1[0]);
				//txtDirtUnits
				TextView txtDirtMilesUnitsId = (TextView) v.findViewById(R.id.txtDirtMilesUnits);
				txtDirtMilesUnitsId.setText(temp_arr1[1]);
			} else {
				v.findViewById(R.id.descriptionGroup_1).setVisibility(View.GONE);
			}
			// Each helper returns a value and a unit as two strings, which go into the matching
			// value and units views.
			String[] temp_arr = calculateDistanceTo();
			//txtDistanceToValue
			TextView txtDistanceToValueId = (TextView) v.findViewById(R.id.txtDistanceToValue);
			txtDistanceToValueId.setText(temp_arr[0]);
			//txtDistanceToUnits
			TextView txtDistanceToUnitsId = (TextView) v.findViewById(R.id.txtDistanceToUnits);
			txtDistanceToUnitsId.setText(temp_arr[1]);
			
			temp_arr = getTotalLength();
			//txtTotalLength
			TextView txtTotalLEngthValueValueId = (TextView) v.findViewById(R.id.txtTotalLength);
			txtTotalLEngthValueValueId.setText(temp_arr[0]);
			//txtTotalLengthUnits
			TextView txtTotalLengthUnitsId = (TextView) v.findViewById(R.id.txtTotalLengthUnits);
			txtTotalLengthUnitsId.setText(temp_arr[1]);		
		}
	}
	
	String[] getTotalLength() {
		// Formats m_dTotalLength, narrowed to float, into value and unit strings for the header.
		return UIUtils.getMilesStrings((float) m_dTotalLength, m_context, true);
	}
	
	String[] calculateDistanceTo() {
		String[] arrDistanceTo = {"", ""};
		
		GeographicCoord currentLocation =UIUtils.getCurrentLoaction();
		// Returns two empty strings when m_firstItem is unset, no location is known, the item is
		// neither a waypoint nor a track, or the lookup fails.
		if (m_firstItem == null || currentLocation == null) return arrDistanceTo;
		
		double[] distAndBearing = null;				
		if (m_firstItem.getType() == TripContentItemInfo.Type.WAYPOINT) {
			Waypoint waypoint = new Waypoint();
			if (WaypointDataProvider.GetObjectById(m_firstItem.getID(), waypoint)) {
				if (waypoint != null)
					distAndBearing = waypoint.GetDistAndBearing(currentLocation.getLatitude(), currentLocation.getLongitude());
			}
		} else if (m_firstItem.getType() == TripContentItemInfo.Type.TRACK) {
			Track track = new Track();
			if (TrackDataProvider.GetObjectById(m_firstItem.getID(), track)) {
				if (track != null)
					distAndBearing = track.GetDistAndBearing(currentLocation.getLatitude(), currentLocation.getLongitude());
			}
		} else {
			return arrDistanceTo;
		}
		
		if (distAndBearing != null) {
			// Element 0 of GetDistAndBearing is rounded and formatted in metric when the engine's
			// units are metric.
			arrDistanceTo =  UIUtils.getDistanceStrings(Math.round(distAndBearing[0] ), Engine.Units.UNITS_METRIC == EngineManager.getEngineManager().getEngine().getUnits() ? true : false);
		}
		return arrDistanceTo;
	}
	
	boolean calculateDirtMiles() {
		// Reset before summing, since this runs on every header update and would otherwise add the
		// same tracks again.
		m_dDirtMeters = 0;
		
		for (int i = 0; i < mList1.size(); i++) {
			TripContentItemInfo item_info = mList1.get(i);
			
			if (item_info.getType() == TripContentItemInfo.Type.TRACK) {
				Track track = new Track();
				if (TrackDataProvider.GetObjectById(item_info.getID(), track)) {
					// Only tracks whose Type2 value is RouteOnTrail count toward the dirt
					// distance. For example, two such tracks of 1200 m and 800 m give 2000 m,
					// while waypoints and other tracks add nothing.
					if ((track.FindValue("Type2")).equals("RouteOnTrail")) {
					if (track != null)
						m_dDirtMeters += track.GetLength();
					}
				}
			}
		}
		return (m_dDirtMeters == 0) ? false : true;
	}	
}
