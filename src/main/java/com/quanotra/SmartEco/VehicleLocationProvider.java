package com.quanotra.SmartEco;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.UI.Viewport.Map.IVehicleLocationProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableEnum;

/**
 * The C++ MovingPos class is suitably well set up for performing map matching,
 * but the map needs to know a few extra values to display the vehicle effectively
 * in text or icon form.
 * 
 */
public final class VehicleLocationProvider implements IVehicleLocationProvider
{
    public VehicleLocationProvider(LocationProvider interpolatedPosProvider, GPSLocationListener gpsLocationListener)
    {
        // Both collaborators are required. getCurrent uses one or the other on every call.
        Assert.assertNotNull(interpolatedPosProvider);
        Assert.assertNotNull(gpsLocationListener);
        mLocationProvider = interpolatedPosProvider;
        mLocationListener = gpsLocationListener;
    }
    
    @Override
    public Result getCurrent()
    {
        MutableEnum out = new MutableEnum();
        
        MovingPos pos = mLocationProvider.getInterpolatedPos(out);
        // The interpolated position is used unless it is INVALID_LOCATION. A stale but valid fix
        // is still preferred over raw GPS.
        if (out.mValue != LocationProvider.Validity.INVALID_LOCATION)
        {
            // Heading is converted from degrees to radians, so 90 becomes about 1.5708. The flag
            // is true only for CURRENT_LOCATION.
            return new Result(pos.mGeographicCoord, (float) Math.toRadians(pos.mHeadingDegrees),
                    pos.mAltitudeMetres, out.mValue == LocationProvider.Validity.CURRENT_LOCATION);
        }
        else
        {
            // No valid interpolated position, so fall back to the most recent GPS values.
            return new Result(mLocationListener.getMostRecentPosition(),
                    (float) Math.toRadians(mLocationListener.getMostRecentHeading()),
                    mLocationListener.getMostRecentAltitude(), false);            
        }        
    }
    
    private final LocationProvider mLocationProvider;
    private final GPSLocationListener mLocationListener;

}
