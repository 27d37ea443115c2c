/*
 * Translates the per-type difficulty bytes edited in the grid into the text values stored under
 * fixed keys on waypoints and tracks, and parses that text back into bytes. Each byte array is
 * indexed by DifValueType ordinal, and sKeys is indexed the same way, so the enum order and the
 * key order must stay aligned. The setters format each byte through getDifficultyByValue, and the
 * getters parse each string through getDifficultyByString. Both dispatch by type to a lookup list,
 * the dirt bit set, or the packed terrain byte whose layout TerrainCompoundView defines. The
 * season is stored separately under the key that follows ROLL's.
 */
package com.melvera.ORV.DifficlutyGrid;

import com.melvera.ORV.Util.SearchResultUtils;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Searching.ISearchResult;

import java.util.ArrayList;

// Converts difficulty values to and from the key values stored on waypoints and tracks.
public class DifficultyItemsConverter {

    /**
     * Key names in DifValueType ordinal order; the season methods read the entry at
     * ROLL.ordinal()+1.
     */
    private static String[] sKeys = {"WD", "LO", "DIRT", "T_MUD", "T_SAND", "T_SNOW", "T_ROCK", "T_WATER", "PITCH", "ROLL", "SEASON"};

    private final static String DIVIDER = ";";
    private final static String AVOIDABLE  = "A";
    private final static String UNAVOIDABLE  = "U";
    private final static String TERRAIN_NO = "--";
    private final static String AVOIDABLE_NO = "N";

    /**
     * Lookup lists give 1-based codes, where the code is the list position plus one, so 0 stays
     * free for "not set": "Some" is 2 and "10-20" is 2.
     */
    private final ArrayList<String> mWDLOArr = new ArrayList<String>(3);
    private final ArrayList<String> mTerrain = new ArrayList<String>(3);
    private final ArrayList<String> mPitchRoll = new ArrayList<String>(3);
    private final ArrayList<String> mSeason = new ArrayList<String>(4);
    private final ArrayList<String> mDirt = new ArrayList<String>(4);

    public DifficultyItemsConverter(){
        mWDLOArr.add("No");
        mWDLOArr.add("Some");
        mWDLOArr.add("Must");

        mTerrain.add("0-6");
        mTerrain.add("6-12");
        mTerrain.add("12+");

        mPitchRoll.add("20-30");
        mPitchRoll.add("10-20");
        mPitchRoll.add("0-10");

        mSeason.add("Winter");
        mSeason.add("Spring");
        mSeason.add("Summer");
        mSeason.add("Fall");

        mDirt.add("Solid");
        mDirt.add("Loose");
        mDirt.add("Rutted");
    }

    /**
     * Returns 0 for text that is not in the list, including an empty value, because indexOf gives
     * -1; "Must" gives 3.
     */
    private byte getValueBasedOnString(String value, ArrayList<String> paterns){

        return (byte)(paterns.indexOf(value)+1);
    }

    /**
     * Expects a 1-based code from 1 to the list size; 0 or a larger code falls outside the list.
     */
    private String getValueBasedOnByte(byte value, ArrayList<String> paterns){
        return paterns.get(value-1);
    }

    /**
     * Builds the dirt text from the bits: bit 0 is Solid, bit 1 Loose and bit 2 Rutted, and every
     * name except Rutted is followed by the divider. So 5 gives "Solid;Rutted" and 3 gives
     * "Solid;Loose;".
     */
    private String getDirt(byte value){
        String ret = "";
        byte c = 3;
        for (byte i = 0; i<c; ++i) {
            if ((((1 << i) & value)) > 0) {
                ret += mDirt.get(i);
                if (i != 2) ret += DIVIDER;
            }
        }

        return ret;
    }

    /**
     * Reverses the dirt text by substring search, setting bit i when the i-th dirt name appears
     * anywhere in it; "Solid;Loose;" gives 3 and empty text gives 0.
     */
    private byte getDirt (String value){
        byte ret = 0;
        byte c = 3;
        for (byte i = 0; i<c; ++i) {
            if (value.indexOf(mDirt.get(i))>=0) {
                ret |= (1 << i);
            }
        }
        return ret;
    }

    /**
     * Formats the packed terrain byte as depth text followed by one avoidance letter, or "" when
     * the enabled bit is clear. Depth 0 becomes "--"; avoidance 0 becomes "N", 1 becomes "A", and
     * 2 or 3 becomes "U". For example, 13 (enabled, depth 2, avoidance 1) gives "6-12A".
     */
    private String getTerrain(byte value){
        String ret = "";

        if (TerrainCompoundView.isDepthEnable(value)){
            byte depth = TerrainCompoundView.getDepth(value);
            byte avoidable = TerrainCompoundView.getAvoidable(value);

            if (depth > 0){
                ret += getValueBasedOnByte(TerrainCompoundView.getDepth(value), mTerrain);
            }else{
                ret += TERRAIN_NO;
            }

            if (avoidable > 0){
                ret += TerrainCompoundView.getAvoidable(value) == 1 ? AVOIDABLE : UNAVOIDABLE;
            }else
                ret += AVOIDABLE_NO;
        }
        return ret;
    }

    /**
     * Any non-empty text sets the enabled bit, and the text minus its last letter is looked up as
     * the depth, so "--" gives depth 0. Avoidance stays 0 when the text contains "N"; otherwise it
     * is 1 when "A" appears after the first character and 2 when it does not. "6-12A" gives 13
     * again.
     */
    private byte getTerrain(String value){
        byte retVal = 0;

        if (!value.isEmpty()){
            retVal = TerrainCompoundView.setIsDepthEnable(true, retVal);
            retVal = TerrainCompoundView.setDepth(getValueBasedOnString(value.substring(0, value.length()-1), mTerrain), retVal);

            if (value.indexOf(AVOIDABLE_NO) < 0) {
                retVal = TerrainCompoundView.setAvoidable((byte) (value.indexOf(AVOIDABLE) > 0 ? 1 : 2), retVal);
            }
        }

        return retVal;
    }

    /**
     * Types not listed in the switch give "", so the setters store nothing for them.
     */
    private String getDifficultyByValue(byte value, DifficultyGridFragment.DifValueType type){
        String retValue = "";

        switch (type){
            case WD:
            case LO:
                retValue = getValueBasedOnByte(value, mWDLOArr);
                break;
            case PITCH:
            case ROLL:
                retValue = getValueBasedOnByte(value, mPitchRoll);
                break;
            case DIRT:
                retValue = getDirt(value);
                break;
            case TER_MUD:
            case TER_SAND:
            case TER_SNOW:
            case TER_ROCK:
            case TER_WATER:
                retValue = getTerrain(value);
                break;
        }

        return retValue;
    }

    /**
     * Types not listed in the switch give 0.
     */
    private byte getDifficultyByString(String value, DifficultyGridFragment.DifValueType type){
        byte retValue = 0;

        switch (type){
            case WD:
            case LO:
                retValue = getValueBasedOnString(value, mWDLOArr);
                break;
            case PITCH:
            case ROLL:
                retValue = getValueBasedOnString(value, mPitchRoll);
                break;
            case DIRT:
                retValue = getDirt(value);
                break;
            case TER_MUD:
            case TER_SAND:
            case TER_SNOW:
            case TER_ROCK:
            case TER_WATER:
                retValue = getTerrain(value);
                break;
        }

        return retValue;
    }

    /**
     * For each type, a positive byte is formatted and written unless it formats to "". A zero
     * clears the key to "" only for terrain types and dirt, so a zeroed WD, LO, pitch or roll
     * keeps its stored text, and negative bytes are skipped. values needs at least one entry per
     * DifValueType.
     */
    public void setWaypointDifficulty(Waypoint wp, byte [] values){
        for (DifficultyGridFragment.DifValueType type: DifficultyGridFragment.DifValueType.values()){
            byte value = values[type.ordinal()];

            if (value > 0){
                String valueS = getDifficultyByValue(value, type);
                if (valueS != null && !valueS.isEmpty())
                    wp.SetKeyValue(sKeys[type.ordinal()], valueS);
            } else if (value == 0) {
                if (DifficultyGridFragment.isTerrainType(type) || type == DifficultyGridFragment.DifValueType.DIRT){
                    wp.SetKeyValue(sKeys[type.ordinal()], "");
                }
            }
        }
    }

    /**
     * The result is indexed by DifValueType ordinal, the same layout setWaypointDifficulty takes.
     */
    public byte [] getWaypointDifficulty(Waypoint wp){
        byte [] retVals = new byte[DifficultyGridFragment.DifValueType.values().length];

        for (DifficultyGridFragment.DifValueType type: DifficultyGridFragment.DifValueType.values()){
            retVals[type.ordinal()] = getDifficultyByString(wp.FindValue(sKeys[type.ordinal()]), type);
        }
        return retVals;
    }

    /**
     * Parses the same way as the waypoint variant, using the first value the search result holds
     * for each key.
     */
    public byte [] getWaypointDifficulty(ISearchResult wp){
        byte [] retVals = new byte[DifficultyGridFragment.DifValueType.values().length];

        for (DifficultyGridFragment.DifValueType type: DifficultyGridFragment.DifValueType.values()){
            retVals[type.ordinal()] = getDifficultyByString(SearchResultUtils.getFirstValueForKey(wp, sKeys[type.ordinal()]), type);
        }
        return retVals;
    }

    /**
     * Stores the season name for a 1-based code: 1 is Winter, and so on through 4, Fall.
     */
    public void setWaypointSeason(Waypoint wp, byte value){
        wp.SetKeyValue(sKeys[DifficultyGridFragment.DifValueType.ROLL.ordinal()+1], getValueBasedOnByte(value, mSeason));
    }

    /**
     * Returns 0 when the stored text is not one of the four season names.
     */
    public byte getWaypointSeason(Waypoint wp){
        return getValueBasedOnString(wp.FindValue(sKeys[DifficultyGridFragment.DifValueType.ROLL.ordinal()+1]), mSeason);
    }

    public byte getWaypointSeason(ISearchResult wp){
        return getValueBasedOnString(SearchResultUtils.getFirstValueForKey(wp, sKeys[DifficultyGridFragment.DifValueType.ROLL.ordinal()+1]), mSeason);
    }

    /**
     * Follows the same write rules as setWaypointDifficulty, applied to a track.
     */
    public void setTrailDifficulty(Track track, byte [] values){
        for (DifficultyGridFragment.DifValueType type: DifficultyGridFragment.DifValueType.values()){
            byte value = values[type.ordinal()];

            if (value > 0){
                String valueS = getDifficultyByValue(value, type);
                if (valueS != null && !valueS.isEmpty())
                    track.SetKeyValue(sKeys[type.ordinal()], valueS);
            } else if (value == 0) {
                if (DifficultyGridFragment.isTerrainType(type) || type == DifficultyGridFragment.DifValueType.DIRT){
                    track.SetKeyValue(sKeys[type.ordinal()], "");
                }
            }
        }
    }

    /**
     * The result is indexed by DifValueType ordinal, matching what setTrailDifficulty takes.
     */
    public byte [] getTrailDifficulty(Track track){
        byte [] retVals = new byte[DifficultyGridFragment.DifValueType.values().length];

        for (DifficultyGridFragment.DifValueType type: DifficultyGridFragment.DifValueType.values()){
            retVals[type.ordinal()] = getDifficultyByString(track.FindValue(sKeys[type.ordinal()]), type);
        }
        return retVals;
    }

    public byte [] getTrailDifficulty(ISearchResult result){
        byte [] retVals = new byte[DifficultyGridFragment.DifValueType.values().length];

        for (DifficultyGridFragment.DifValueType type: DifficultyGridFragment.DifValueType.values()){
            retVals[type.ordinal()] = getDifficultyByString(SearchResultUtils.getFirstValueForKey(result, sKeys[type.ordinal()]), type);
        }
        return retVals;
    }
}
