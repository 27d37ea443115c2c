/*
 * Wraps raw search results as navigation destinations and provides the orderings used to sort
 * mixed destination lists. The static get factory picks a wrapper subclass by result type. Every
 * wrapper passes through the shared base constructor, which retains the result, registers it with
 * AutoReleasePool against the new wrapper and copies its position. Each subclass then reads its
 * type-specific fields once, so later getters only return stored values. The comparators rely only
 * on the IDestination interface and on private helpers for distance, type weight and POI grouping,
 * and all of them except DateComparator sort null items after non-null ones.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import com.melvera.ORV.NavigationService.Routing.AutoReleasePool;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResult;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so callers use get, the trail checks and the nested comparators without
 * creating an instance.
 */
public class SearchDestinations {

    /**
     * Rating reported when a destination has none; SearchTripDestination also folds a -1 rating
     * into this value, so unrated trips tie with each other and rank below any positive rating.
     */
    public static final int NO_RATING = 0;
    /**
     * Difficulty the base class reports for results that carry none; the trip wrapper instead
     * falls back to 0 when its difficulty text does not parse, so both values can appear.
     */
    public static final int NO_DIFFICULTY = -1;

    /**
     * Reads trail status from the wrapped search result itself, so it can only be true for
     * wrappers built by this class; any other IDestination gives false.
     */
    public static boolean isTripTrail(Destinations.IDestination dest) {
        if (dest instanceof SearchResultDestinationBase) {
            final ISearchResult result = ((SearchResultDestinationBase) dest).getEntity();
            if (result != null) {
                return SearchResultUtils.isTripTrail(result);
            }
        }
        return false;
    }

    /**
     * Needs only the type and the icon mnemonic, so it works on any IDestination. It agrees with
     * isTripTrail for trip wrappers because their constructor assigns exactly these two mnemonics
     * to trails and 255 to every other trip.
     */
    public static boolean isTripTrailByMnemonic(Destinations.IDestination dest) {
        // 254: verified trail, 307: unverified trail
        return dest.getType() == Destinations.EntityType.TRIP &&
                (dest.getMnemonic() == 254 || dest.getMnemonic() == 307);
    }

    /**
     * A null result fails with NullPointerException on getType before any wrapper is built, and a
     * type missing from the switch throws IllegalArgumentException, so a non-null return is always
     * one of the five wrappers.
     */
    public static Destinations.IDestination get(SearchResult result) {
        SearchResultDestinationBase destination;
        switch (result.getType()) {
            case SEARCH_RESULT_HOUSE_NUMBER:
                destination = new SearchHouseDestination(result);
                break;
            case SEARCH_RESULT_POI:
                destination = new SearchPOIDestination(result);
                break;
            case SEARCH_RESULT_STREET:
                destination = new SearchStreetDestination(result);
                break;
            case SEARCH_RESULT_TRIP:
                destination = new SearchTripDestination(result);
                break;
            case SEARCH_RESULT_WAYPOINT:
                destination = new SearchWaypointDestination(result);
                break;
            default:
                throw new IllegalArgumentException("Incorrect SearchResult type: " + result.getType().toString());
        }
        return destination;
    }

    /**
     * Holds the retained search result and a copied position and answers the optional fields with
     * neutral defaults: empty date and author, NO_RATING, NO_DIFFICULTY, zero dirt length and a
     * null data field. Subclasses must supply getType, getId and getMnemonic and override only the
     * defaults their result actually carries.
     */
    public static abstract class SearchResultDestinationBase implements Destinations.IDestination {
        private final SearchResult mEntity;
        private final GeoPos mPos;

        public SearchResultDestinationBase(SearchResult result) {
            // The check runs before retain, so a null is rejected before anything reaches the
            // pool.
            if (result == null) {
                throw new NullPointerException("ISearchResult is null");
            }
            mEntity = result;
            // The extra reference taken here is handed to AutoReleasePool together with this
            // wrapper as owner, so the wrapper does not release it itself.
            mEntity.retain();
            AutoReleasePool.addToAutoRelease(this, mEntity);
            // just copy geo coordinate
            mPos = GeoPos.from(SearchResultUtils.getPositionByLocation(mEntity));
        }

        public SearchResult getEntity() {
            return mEntity;
        }

        @Override
        public Destinations.EntityOrigin getOrigin() {
            // Origin is taken from the origin field of whatever getType returns, so a subclass
            // sets its origin just by choosing its type.
            return getType().origin;
        }

        @Override
        public String getName() {
            return mEntity.getName();
        }

        @Override
        public GeoPos getPosition() {
            return mPos;
        }

        /**
         * Reversal is not supported, so setReversed ignores its argument and this always reports
         * false.
         */
        @Override
        public boolean isReversed() {
            return false;
        }

        @Override
        public void setReversed(boolean reversed) {
            //~ reverse not supported
        }

        /**
         * Routing is off by default; only the street and house wrappers override this to true.
         */
        @Override
        public boolean isRoutable() {
            return false;
        }

        @Override
        public boolean isReversible() {
            return false;
        }

        /**
         * An empty string rather than null, so DateComparator places these items after dated ones
         * and FullDateComparator's parse fails, giving a tie.
         */
        @Override
        public String getDate() {
            return "";
        }

        @Override
        public int getRating() {
            return NO_RATING;
        }

        @Override
        public int getDifficulty() {
            return NO_DIFFICULTY;
        }

        @Override
        public double getDirtMeters() {
            return 0;
        }

        @Override
        public String getAuthor() {
            return "";
        }

        /**
         * The id is ignored; the street and house wrappers likewise return the same value for
         * every id.
         */
        @Override
        public Object getDataField(int id) {
            return null;
        }
    }

    /**
     * Trip wrapper: every trip-specific value is read from the result once here and served
     * unchanged by the getters.
     */
    private static class SearchTripDestination extends SearchResultDestinationBase {
        private final int mId;
        private final int mMnemonic;
        private final int mRating;
        private final int mDifficulty;
        private final String mAuthor;
        private final String mDate;
        private final double mDirtLengthMeters;

        public SearchTripDestination(SearchResult result) {
            super(result);

            // The value from getTripDirtMiles is stored as is and returned by getDirtMeters, which
            // LengthNearestComparator uses as its sort key.
            mDirtLengthMeters = SearchResultUtils.getTripDirtMiles(getEntity());

            // Trails get 254 (verified) or 307 (unverified), and other trips get 255.
            // getDestinationWeight turns these into 102, 101 and 100, so verified trails lead
            // TypeNearestComparator.
            if (SearchResultUtils.isTripTrail(getEntity())) {
                if (SearchResultUtils.isTripVerified(getEntity())) {
                    mMnemonic = 254;
                } else {
                    mMnemonic = 307;
                }
            } else {
                mMnemonic = 255;
            }
            mId = SearchResultUtils.getTripId(getEntity());
            int rating = SearchResultUtils.getRating(getEntity());
            // Example: a result with rating -1 stores 0, a result with rating 4 stores 4.
            if (rating == -1)
                rating = NO_RATING;
            mRating = rating;
            // The difficulty text is parsed as an integer, so "3" gives 3. Text that does not
            // parse leaves 0 through the swallowed NumberFormatException, and
            // Integer.valueOf(null) also throws that exception, so a null text gives 0 too.
            String difficulty = SearchResultUtils.getTrailDifficultyString(getEntity(), 1);
            int diff = 0;
            try {
                diff = Integer.valueOf(difficulty);
            } catch (NumberFormatException e) {
                //Ignore error - NumberFormatException
            }
            mDifficulty = diff;
            mAuthor = SearchResultUtils.getAuthor(getEntity());
            mDate = SearchResultUtils.getTripDate(result);
        }

        @Override
        public Destinations.EntityType getType() {
            return Destinations.EntityType.TRIP;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getMnemonic() {
            return mMnemonic;
        }

        @Override
        public String getDate() {
            return mDate;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @Override
        public int getDifficulty() {
            return mDifficulty;
        }

        @Override
        public double getDirtMeters() {
            return mDirtLengthMeters;
        }

        @Override
        public String getAuthor() {
            return mAuthor;
        }

    }

    /**
     * Waypoint wrapper: keeps its own name, id, icon, rating and difficulty taken from the result
     * at construction.
     */
    private static class SearchWaypointDestination extends SearchResultDestinationBase {
        private final int mId;
        private final String mName;
        private final int mMnemonic;
        private final int mRating;
        private final int mDifficulty;

        public SearchWaypointDestination(SearchResult result) {
            super(result);

            mId = SearchResultUtils.getWaypointId(result);
            // A null or empty result name is replaced by the formatted address title, so the
            // waypoint always gets some display text.
            String name = result.getName();
            if (name == null) {
                name = SearchResultUtils.getFormattedAddressTitle(result);
            } else if (name.isEmpty()) {
                name = SearchResultUtils.getFormattedAddressTitle(result);
            }
            mName = name;

            // The icon mnemonic is chosen from the result's list of POI type IDs.
            List<Integer> mnemonics = result.getPOITypeIDs();
            mMnemonic = SearchResultUtils.getPOIMenmonicFromTypeIDs(mnemonics);
            // The rating is kept as returned, without the -1 to NO_RATING mapping the trip wrapper
            // applies, so a -1 here ranks below 0 in the rating comparators.
            mRating = SearchResultUtils.getRating(result);
            // The cast drops any fractional part of the returned difficulty.
            mDifficulty = (int) SearchResultUtils.getDifficulty(result);
        }

        @Override
        public Destinations.EntityType getType() {
            return Destinations.EntityType.WAYPOINT;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getMnemonic() {
            return mMnemonic;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @Override
        public int getDifficulty() {
            return mDifficulty;
        }

    }

    /**
     * POI wrapper, also the parent of the street and house wrappers, which inherit its name
     * fallback and difficulty but override the type, icon, author and data field.
     */
    private static class SearchPOIDestination extends SearchResultDestinationBase {
        private final String mName;
        private final int mMnemonic;
        private final int mDifficulty;

        public SearchPOIDestination(SearchResult result) {
            super(result);
            // Same fallback as the waypoint wrapper: a null or empty name becomes the formatted
            // address title.
            String name = result.getName();
            if (name == null) {
                name = SearchResultUtils.getFormattedAddressTitle(result);
            } else if (name.isEmpty()) {
                name = SearchResultUtils.getFormattedAddressTitle(result);
            }
            mName = name;

            List<Integer> mnemonics = result.getPOITypeIDs();
            mMnemonic = SearchResultUtils.getPOIMenmonicFromTypeIDs(mnemonics);
            mDifficulty = (int) SearchResultUtils.getDifficulty(result);
        }

        @Override
        public Destinations.EntityType getType() {
            return Destinations.EntityType.POI;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getId() {
            // Every POI reports id 0, and so do streets and houses, which inherit this.
            return 0;
        }

        @Override
        public int getMnemonic() {
            return mMnemonic;
        }

        @Override
        public int getDifficulty() {
            return mDifficulty;
        }
    }

    /**
     * Street wrapper: routable, with its display name, author and data field split out of the
     * formatted address.
     */
    private static class SearchStreetDestination extends SearchPOIDestination implements Destinations.IRoutable {
        private final String mFullName;
        private final String mCityState;
        private final String mHouseStreet;


        public SearchStreetDestination(SearchResult result) {
            super(result);

            // The array must have at least three entries. Index 2 is the preferred display name,
            // index 1 is served as the author and index 0 as the data field.
            String[] arr = SearchResultUtils.getFormatedAddress(result);

            mFullName = arr[2];
            mCityState = arr[1];
            mHouseStreet = arr[0];
        }

        @Override
        public Destinations.EntityType getType() {
            return Destinations.EntityType.STREET;
        }

        @Override
        public String getName() {
            // Prefers the full formatted address. When it is null or empty, it falls back to the
            // POI name chain: the result name first, then the address title.
            return mFullName != null && !mFullName.isEmpty() ? mFullName : super.getName();
        }

        @Override
        public boolean isRoutable() {
            return true;
        }

        @Override
        public LocationCreator.ILocationCreator getLocationCreator(LocationResolver locationResolver) {
            return null;
        }

        @Override
        public int getMnemonic() {
            return 311; //Special Icon for Streets
        }

        @Override
        public String getAuthor() {
            // The author slot carries index 1 of the formatted address. SourceNearestComparator
            // never compares it for streets, because pairs in the POI group fall back to distance.
            return mCityState;
        }

        @Override
        public Object getDataField(int id) {
            // The id is ignored; index 0 of the formatted address is returned for every field id.
            return mHouseStreet;
        }
    }

    /**
     * House wrapper: built like the street wrapper, differing only in its HOUSE type.
     */
    private static class SearchHouseDestination extends SearchPOIDestination implements Destinations.IRoutable {
        private final String mFullName;
        private final String mCityState;
        private final String mHouseStreet;

        public SearchHouseDestination(SearchResult result) {
            super(result);

            // Same layout as in the street wrapper: index 2 is the display name, index 1 the
            // author and index 0 the data field, so the array needs at least three entries.
            String[] arr = SearchResultUtils.getFormatedAddress(result);

            mFullName = arr[2];
            mCityState = arr[1];
            mHouseStreet = arr[0];
        }

        @Override
        public Destinations.EntityType getType() {
            return Destinations.EntityType.HOUSE;
        }

        @Override
        public String getName() {
            // Falls back to the inherited POI name when the full formatted address is null or
            // empty.
            return mFullName != null && !mFullName.isEmpty() ? mFullName : super.getName();
        }

        @Override
        public boolean isRoutable() {
            return true;
        }

        @Override
        public LocationCreator.ILocationCreator getLocationCreator(LocationResolver locationResolver) {
            return null;
        }

        @Override
        public int getMnemonic() {
            return 311; //Special Icon for Houses
        }

        @Override
        public String getAuthor() {
            return mCityState;
        }

        @Override
        public Object getDataField(int id) {
            return mHouseStreet;
        }

    }

    /**
     * Measures from the reference position to each item's stored position with
     * UIUtils.calculateDistanceEx and returns -1, 0 or 1 so the nearer item comes first. Only
     * exactly equal distances tie. Both distances are recomputed on every comparison, so a sort
     * calls calculateDistanceEx twice per comparison.
     */
    private static int compareByDistance(GeographicCoord mPosition, Destinations.IDestination item1, Destinations.IDestination item2) {
        int result;
        double distance1 = UIUtils.calculateDistanceEx(mPosition.getLatitude(), mPosition.getLongitude(), item1.getPosition().lat, item1.getPosition().lon);
        double distance2 = UIUtils.calculateDistanceEx(mPosition.getLatitude(), mPosition.getLongitude(), item2.getPosition().lat, item2.getPosition().lon);
        if (distance1 == distance2) {
            result = 0;
        } else if (distance1 < distance2) {
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Higher weight sorts earlier in TypeNearestComparator. Trips score 100 to 102 by mnemonic,
     * TRACK 90, PATH 80 and WAYPOINT 60, while STREET, HOUSE, POI and any other type stay at 0.
     * Example: a verified trail (102) precedes a track (90) however far away it is.
     */
    private static int getDestinationWeight(Destinations.IDestination item) {
        int weight = 0;

        final Destinations.EntityType type = item.getType();
        if (type == Destinations.EntityType.TRIP) {
            if (item.getMnemonic() == 254) {
                weight = 102;
            } else if (item.getMnemonic() == 307) {
                weight = 101;
            } else {
                weight = 100;
            }
        } else if (type == Destinations.EntityType.TRACK) {
            weight = 90;
        } else if (type == Destinations.EntityType.PATH) {
            weight = 80;
        } else if (type == Destinations.EntityType.WAYPOINT) {
            weight = 60;
        } else if (type == Destinations.EntityType.STREET) {
            // Street search
        } else if (type == Destinations.EntityType.HOUSE) {
            // House number search
        } else if (type == Destinations.EntityType.POI) {
            // Destination search POI
        }
        return weight;
    }

    /**
     * Groups the address-like result types together; several comparators use this group to push
     * these results behind all others.
     */
    private static boolean isPoi(final Destinations.EntityType type) {
        return type == Destinations.EntityType.POI || type == Destinations.EntityType.STREET || type == Destinations.EntityType.HOUSE;
    }

    /**
     * Orders by type weight, highest first, and breaks equal weights by distance, nearest first.
     */
    public static class TypeNearestComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public TypeNearestComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            // Because of the && this branch is taken only when both items are null.
            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                int item1weight = SearchDestinations.getDestinationWeight(item1);
                int item2weight = SearchDestinations.getDestinationWeight(item2);

                if (item1weight > item2weight) {
                    result = -1;
                } else if (item1weight >= item2weight) {
                    result = SearchDestinations.compareByDistance(mPosition, item1, item2);
                } else {
                    result = 1;
                }
            }

            return result;
        }
    }

    /**
     * Orders by distance from the given position alone, nearest first, with nulls last.
     */
    public static final class DistanceComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public DistanceComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                //Ignore Compare Type and compare by current position
                result = SearchDestinations.compareByDistance(mPosition, item1, item2);
            }

            return result;
        }
    }

    /**
     * Places every non-POI item before every item in the POI group, then orders within each group
     * by distance. Example: a POI 100 m away sorts after a waypoint 5 km away.
     */
    public static class DistancePOIComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public DistancePOIComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                // Both distances are computed up front even when the types alone decide the
                // result.
                double distance1 = UIUtils.calculateDistanceEx(mPosition.getLatitude(), mPosition.getLongitude(), item1.getPosition().lat, item1.getPosition().lon);
                double distance2 = UIUtils.calculateDistanceEx(mPosition.getLatitude(), mPosition.getLongitude(), item2.getPosition().lat, item2.getPosition().lon);

                final Destinations.EntityType type1 = item1.getType();
                final Destinations.EntityType type2 = item2.getType();

                if (isPoi(type1) && !isPoi(type2)) {
                    result = 1; // prioritize non POI destination
                } else if (isPoi(type2) && !isPoi(type1)) {
                    result = -1; // prioritize non POI destination
                } else if (isPoi(type1) && isPoi(type2)) {
                    // fallback to distance
                    if (distance1 == distance2) {
                        result = 0;
                    } else if (distance1 < distance2) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                } else if (distance1 == distance2) {
                    result = 0;
                } else if (distance1 < distance2) {
                    result = -1;
                } else {
                    result = 1;
                }
            }

            return result;
        }
    }

    /**
     * Places non-POI items first and orders them by difficulty, highest first, so a difficulty of
     * 3 precedes 1 and NO_DIFFICULTY (-1) comes last. POI-group pairs always tie.
     */
    public static class DifficultyComparator implements Comparator<Destinations.IDestination> {
        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                final Destinations.EntityType type1 = item1.getType();
                final Destinations.EntityType type2 = item2.getType();

                if (isPoi(type1) && !isPoi(type2)) {
                    result = 1; //prioritize non-POI descending
                } else if (isPoi(type2) && !isPoi(type1)) {
                    result = -1; //prioritize non-POI ascending
                } else if ((isPoi(type1) && isPoi(type2)) ||
                        item1.getDifficulty() == item2.getDifficulty()) {
                    result = 0; //Keep Current Position
                } else if (item1.getDifficulty() < item2.getDifficulty()) {
                    result = 1; //ascending
                } else {
                    result = -1; //descending
                }
            }

            return result;
        }
    }

    /**
     * No POI grouping applies here. Positive difficulties sort lowest first, with ties broken by
     * distance. Any value of 0 or below sorts after every positive value. Example: 2 before 5, and
     * 3 before 0. Two different non-positive values, such as 0 and -1, tie without a distance
     * check, while equal ones still go by distance.
     */
    public static class DifficultyNearestComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public DifficultyNearestComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else if (item1.getDifficulty() == item2.getDifficulty()) {
                result = SearchDestinations.compareByDistance(mPosition, item1, item2);
            } else if (item1.getDifficulty() <= 0) {
                if (item2.getDifficulty() <= 0) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else if (item2.getDifficulty() <= 0) {
                if (item1.getDifficulty() <= 0) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else if (item1.getDifficulty() < item2.getDifficulty()) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }
    }

    /**
     * Places non-POI items first and orders them by rating, highest first. POI-group pairs and
     * equal ratings tie.
     */
    public static class RatingComparator implements Comparator<Destinations.IDestination> {
        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                final Destinations.EntityType type1 = item1.getType();
                final Destinations.EntityType type2 = item2.getType();

                if (isPoi(type1) && !isPoi(type2)) {
                    result = 1; //prioritize non-POI descending
                } else if (isPoi(type2) && !isPoi(type1)) {
                    result = -1; //prioritize non-POI ascending
                } else if ((isPoi(type1) && isPoi(type2)) ||
                        item1.getRating() == item2.getRating()) {
                    result = 0; //Keep Current Position
                } else if (item1.getRating() < item2.getRating()) {
                    result = 1; //ascending
                } else {
                    result = -1; //descending
                }
            }

            return result;
        }
    }

    /**
     * Highest rating first with no POI grouping; equal ratings are ordered by distance, nearest
     * first.
     */
    public static class RatingNearestComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public RatingNearestComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                if (item1.getRating() == item2.getRating()) {
                    result = SearchDestinations.compareByDistance(mPosition, item1, item2);
                } else if (item1.getRating() < item2.getRating()) {
                    result = 1;
                } else {
                    result = -1;
                }
            }

            return result;
        }
    }

    /**
     * Compares the date strings as text in reverse order, so the newest is first only when the
     * stored format sorts chronologically, such as a zero-padded year-first layout. Null dates
     * sort after non-null ones, and empty dates after non-empty ones. The items themselves are
     * dereferenced without a null check.
     */
    public static class DateComparator implements Comparator<Destinations.IDestination> {

        // Compares the date strings, newest first
        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result = 0;

            String date1 = item1.getDate();
            String date2 = item2.getDate();
            // Both dates null leaves the result at 0.
            if (date2 != null || date1 != null) {
                if (date1 == null) {
                    result = 1;
                } else if (date2 == null) {
                    result = -1;
                } else {
                    if ((date1.length() != 0) || (date2.length() != 0)) { //if both are empty, Keep Current Position
                        if ((date1.length() == 0) && (date2.length() > 0)) { //empty date as smallest
                            result =  1;
                        } else if ((date2.length() == 0) && (date1.length() > 0)) {
                            result = -1;
                        } else {
                            result = date2.compareTo(date1);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Parses both dates with the supplied format and orders them oldest first, the opposite
     * direction to DateComparator's text ordering.
     */
    public static class FullDateComparator implements Comparator<Destinations.IDestination > {

        private final SimpleDateFormat dateFormat;

        public FullDateComparator(SimpleDateFormat dateFormat) {
            // Rejecting a null format here means compare never has to check it.
            if (dateFormat == null) {
                throw new IllegalArgumentException("dateFormat should not be null");
            }

            this.dateFormat = dateFormat;
        }

        // Compares item dates parsed with the given format
        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result = 0;
            
            if (item1 == null && item1 == item2) {
                // Keep Current Position
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                // If either date fails to parse, the pair ties. An item using the base class's
                // empty date therefore ties with everything it is compared against.
                try {
                    Date firstDate = dateFormat.parse(item1.getDate());
                    Date secondDate = dateFormat.parse(item2.getDate());

                    result = firstDate.compareTo(secondDate);
                    
                } catch(ParseException e ) {
                    result = 0;
                }
            }
            return result;
        }
    }

    /**
     * Orders by display name with a Collator for the default locale, obtained on every comparison,
     * so the order follows that locale's collation rules rather than raw character codes.
     */
    public static class NameComparator implements Comparator<Destinations.IDestination> {
        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                //Similar to compareTo method, this method implements a case sensitive comparision of the strings
                result = Collator.getInstance().compare(item1.getName(), item2.getName());
            }

            return result;
        }
    }

    /**
     * Places non-POI items first. Among them, different authors are ordered by String.compareTo,
     * and the same author falls back to distance, nearest first. POI-group pairs go straight to
     * distance.
     */
    public static class SourceNearestComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public SourceNearestComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0; //Keep Current Position
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                // Types decide first, so a POI never reaches the author comparison; its author
                // slot holds address text instead.
                final Destinations.EntityType type1 = item1.getType();
                final Destinations.EntityType type2 = item2.getType();

                if (isPoi(type1) && !isPoi(type2)) {
                    result = 1; //prioritize non-POI descending
                } else if (isPoi(type2) && !isPoi(type1)) {
                    result = -1; //prioritize non-POI ascending
                } else if ((isPoi(type1) && isPoi(type2)) ||
                        item1.getAuthor().equals(item2.getAuthor())) {
                    result = SearchDestinations.compareByDistance(mPosition, item1, item2);
                } else {
                    //Similar to compareTo method, this method implements a case sensitive comparision of the strings
                    result = item1.getAuthor().compareTo(item2.getAuthor());
                }
            }

            return result;
        }
    }

    /**
     * Places non-POI items first and orders them by dirt length, shortest first, breaking equal
     * lengths by distance. POI-group pairs go straight to distance. Example: 1200 before 3000, and
     * two items at 0 are ordered by distance.
     */
    public static class LengthNearestComparator implements Comparator<Destinations.IDestination> {
        private GeographicCoord mPosition;

        public LengthNearestComparator(GeographicCoord position) {
            mPosition = position;
        }

        @Override
        public int compare(Destinations.IDestination item1, Destinations.IDestination item2) {
            int result;

            if ((item1 == null) && (item1 == item2)) {
                result = 0; //Keep Current Position
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                final Destinations.EntityType type1 = item1.getType();
                final Destinations.EntityType type2 = item2.getType();

                if (isPoi(type1) && !isPoi(type2)) {
                    result = 1; //prioritize non-POI descending
                } else if (isPoi(type2) && !isPoi(type1)) {
                    result = -1; //prioritize non-POI ascending
                } else if ((isPoi(type1) && isPoi(type2)) ||
                        Double.compare(item1.getDirtMeters(), item2.getDirtMeters()) == 0) {
                    result = SearchDestinations.compareByDistance(mPosition, item1, item2);
                } else {
                    result = Double.compare(item1.getDirtMeters(), item2.getDirtMeters());
                }
            }

            return result;
        }
    }

}
