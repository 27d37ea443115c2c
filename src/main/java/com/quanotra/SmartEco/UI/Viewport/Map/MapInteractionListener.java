package com.quanotra.SmartEco.UI.Viewport.Map;

import android.view.MotionEvent;

import java.util.List;

/**
 * Callbacks for user touches on the map. Coordinates are screen positions.
 */
public interface MapInteractionListener {
        //called on Map short press
        void onPress(float screenX, float screenY);

        //called on Map long press
        void onLongPress(float screenX, float screenY);

        //called on Car Icon press
        void onCarIconPress();

        //called with the MapIcon object
        //when user press on the icon directly
        void onMapIconPress(MapIcon mapIcon);

        //called on Map objects short press
        void onMapObjectsPress(int[] waypoint_ids, int[] track_ids, List<String> trailids, List<String> trailuuids);

        /**
         * Receives the raw MotionEvent of a map touch.
         */
        void onTouchMotionEvent(MotionEvent motionEvent);
}
