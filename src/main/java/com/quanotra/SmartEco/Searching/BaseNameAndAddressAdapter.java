package com.quanotra.SmartEco.Searching;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.List;
import java.util.Map;

/**
 * Shows rows of named places with an address: title, address, distance from the vehicle and POI
 * icon. Subclasses supply the items and their locations, and bind the provider icon fields.
 */
public abstract class BaseNameAndAddressAdapter extends BaseBindingAdapter<INameAndAddress, BaseNameAndAddressAdapter.FieldName> {

    /** The fields of a row. */
    public enum FieldName {
        FIELD_TITLE,
        FIELD_ADDRESS,
        FIELD_DISTANCE,
        FIELD_ICON,
        FIELD_YELP_PROVIDER_ICON,
        FIELD_SQUARES_PROVIDER_ICON,
        FIELD_MENUMANIA_PROVIDER_ICON
    }

    protected final IPOITypeManager mPoiTypeManager;
    protected final IResourceProvider mLocationIconProvider;

    public BaseNameAndAddressAdapter(Context context, IPOITypeManager poiTypeManager,
                                     IResourceProvider locationIconProvider, int rowLayoutId,
                                     Map<FieldName, Integer> fieldViewIdMap) {
        super(context, rowLayoutId, fieldViewIdMap);
        mPoiTypeManager = poiTypeManager;
        mLocationIconProvider = locationIconProvider;
    }

    /**
     * The item's location, or null; the caller releases it.
     */
    protected abstract Location getLocation(Object item);

    /**
     * Binds title, address, distance and icon. An empty address or unknown distance hides its view
     * (GONE); a missing icon keeps its space (INVISIBLE). The provider icon fields are left to
     * subclasses.
     */
    @Override
    protected void bindView(final int position, final View view, final FieldName field, final INameAndAddress item) {
        switch (field) {
            case FIELD_TITLE:
                ((TextView) view).setText(getName(item, null));
                break;

            case FIELD_ADDRESS: {
                final CharSequence address = getAddress(item);
                if (address != null && address.length() != 0) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(address);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            }

            case FIELD_DISTANCE: {
                final String distance = getDistanceFromVehicle(item);
                view.setVisibility(distance != null ? View.VISIBLE : View.GONE);
                ((TextView) view).setText(distance);
                break;
            }

            case FIELD_ICON: {
                final int icon = mLocationIconProvider.getIcon(item.getPOITypeIDs(), SearchResultType.SEARCH_RESULT_POI);
                if (icon != 0) {
                    ((ImageView) view).setImageResource(icon);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * A POI category is named after its POI types; any other item (or an item of unknown type,
     * null) by its own name.
     */
    protected CharSequence getName(final Object item, SearchResultType type) {
        final INameAndAddress nameAndAddress = (INameAndAddress) item;
        if (type == SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
            final String typeName = mPoiTypeManager.getName(nameAndAddress.getPOITypeIDs());
            if (!TextUtils.isEmpty(typeName)) {
                return typeName;
            }
        }
        return nameAndAddress.getName();
    }

    /** The address lines joined by ", ". */
    protected CharSequence getAddress(final Object item) {
        final List<String> lines = ((INameAndAddress) item).getAddressLines();
        return lines == null ? null : TextUtils.join(", ", lines);
    }

    /**
     * The distance from the vehicle's last position to the item, or null when either is unknown.
     */
    private String getDistanceFromVehicle(final Object item) {
        final Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine == null) {
            return null;
        }
        final MovingPos vehicle = engine.getLocationProvider().getMostRecentPos();
        final Location location = getLocation(item);
        if (location == null) {
            return null;
        }
        try {
            if (vehicle == null || vehicle.mGeographicCoord == null) {
                return null;
            }
            return UnitFormat.stringForDistance(Math.round(GeographicDistance.calculateSphericalDistance(vehicle.mGeographicCoord, location.getPosition())));
        } finally {
            location.release();
        }
    }
}
