package com.quanotra.EML.Outdoor;

import com.quanotra.AppUtils.ServerURLProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's published data behind PublishedDataProvider (libEML, not in
 * this repository), where the app sets it: a trip's dirt miles go to the LiveDb server (servers.xml's
 * LiveDbServer) for the signed-in user, a record of the user's dirt miles list (<url>dirt_miles)
 * counted into the user's totals (dirt_miles, dirt_miles_record_count), which the sync reads back.
 */
@Implements(PublishedDataProvider.class)
public class ShadowPublishedDataProvider {
    @Implementation
    protected boolean SetTripDirtMiles(String val, String name, double dirtMiles) {
        try {
            int owner = ShadowLiveDb.owner(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LiveDbServer));
            JSONObject user = ShadowLiveDb.get(owner, "user");
            JSONArray list = ShadowLiveDb.list(owner, "dirt_miles", "dirt_miles");
            list.put(new JSONObject().put("id", String.valueOf(list.length() + 1)).put("created_at", UserStore.now())
                    .put("length", dirtMiles).put("trip", val).put("vehicle", name));
            return user != null && ShadowLiveDb.put(owner, "dirt_miles", new JSONObject().put("dirt_miles", list))
                    && ShadowLiveDb.put(owner, "user", user.put("dirt_miles", user.optDouble("dirt_miles", 0) + dirtMiles)
                            .put("dirt_miles_record_count", user.optInt("dirt_miles_record_count") + 1));
        } catch (JSONException e) {
            return false;
        }
    }
}
