package com.quanotra.EML.Outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MutableKeyValuePairs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The text forms in which trails keep their points (key/value data of a location): GeoPos
 * "lat,lon", TrackPoints "pos;pos;..." and TrackStartFinish "mnemonic;pos:mnemonic;pos".
 */
@RunWith(RobolectricTestRunner.class)
// GeographicCoord registers its fields with the native engine when loaded.
@Config(instrumentedPackages = "com.quanotra.Common")
public class TrackTextFormatsTest {

    @Test
    public void geoPosIsWrittenWithFiveDecimalsAndParsedLeniently() {
        assertEquals("52.12346,4.90000", new GeoPos(52.123456, 4.9).writeToString());
        // whitespace is dropped, fields after the second are ignored
        assertEquals(new GeoPos(52.1, 4.9), GeoPos.parce(" 52.1, 4.9 ,7"));
        assertNull(GeoPos.parce("north,4.9"));
    }

    @Test
    public void trackPointsRoundTripAndReversedInput() {
        TrackPoints points = TrackPoints.create().add(new double[] {1, 2, 3, 4, 5}, true);
        // odd length: the last value is dropped; reversed keeps lat before lon within a pair
        assertEquals("3.00000,4.00000;1.00000,2.00000", points.writeToString());
        assertEquals("1.00000,2.00000;3.00000,4.00000", points.writeToStringReversed());
        // the stored order stays
        assertEquals(new GeoPos(3, 4), points.getFirst());
        assertEquals("3.00000,4.00000;1.00000,2.00000", points.writeToString());

        TrackPoints parsed = TrackPoints.parse("3,4; x,y ;1,2");
        assertEquals(2, parsed.size());
        assertEquals(new GeoPos(3, 4), parsed.getFirst());
        assertEquals(new GeoPos(1, 2), parsed.getLast());
        assertNull(TrackPoints.parse("x,y"));
    }

    @Test
    public void startFinishIsWrittenAndParsedBack() {
        String text = TrackStartFinish.create().addStart(1.5, 2.5).addFinish(new GeoPos(3, 4)).get();
        assertEquals("3;1.50000,2.50000:1;3.00000,4.00000", text);

        List<Pair<Integer, GeographicCoord>> entries = TrackStartFinish.parce(text + ":x;1,2:7;bad");
        assertEquals(2, entries.size());
        assertEquals(Integer.valueOf(3), entries.get(0).first);
        assertEquals(2.5, entries.get(0).second.getLongitude(), 0);
        assertEquals(Integer.valueOf(1), entries.get(1).first);
        assertEquals(3.0, entries.get(1).second.getLatitude(), 0);
    }

    @Test
    public void severalValuesForOneKeyAreKeptApart() {
        MutableKeyValuePairs pairs = KeyValue.Writer.create().add("Tags", new String[] {"mud", "rock"}).getPairs();
        assertEquals(2, pairs.numberOfValuesForKey("Tags"));
        assertEquals("mud", pairs.valueForKeyAtIndex("Tags", 0));
        assertEquals("rock", pairs.valueForKeyAtIndex("Tags", 1));
    }
}
