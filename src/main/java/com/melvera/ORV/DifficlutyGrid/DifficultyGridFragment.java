/*
 * Drives a difficulty form made of ten value items, a five-button rating group and a season item,
 * all wired in onCreateView. A change to any grid item recomputes mDifficulty from the weighted
 * table and passes it to the difficulty listener, and any change then runs
 * updateCompleteNotification for the complete, rating and season listeners. setGridViewType
 * chooses the visible groups by indexing hideIDs and showIDs with the mode ordinal, and it decides
 * whether grid values are saved or loaded at all. Rating, season and grid values survive
 * recreation as bytes in the saved Bundle. updateCompleteNotification switches on the mode, so a
 * mode must be set before a complete listener is registered or an item changes while one is
 * registered.
 */
package com.melvera.ORV.DifficlutyGrid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DifficultyGridFragment extends Fragment {

    /**
     * Receives mDifficulty after each grid item change; the value is -1 while any non-terrain item
     * is unfilled.
     */
    private DifficultyGridInterfaces mDifficultyNotification;
    private DifficultyGridInterfaces mCompleteNotification;
    private DifficultyGridInterfaces mRatingNotification;
    private DifficultyGridInterfaces mSeasonNotification;
    /**
     * Null until setGridViewType runs; read by updateCompleteNotification, showViews and the grid
     * value getter and setter.
     */
    private DifGridModeDisplay mDiplayMode;

    /**
     * Set to true by difficultyCalculation as soon as it meets a filled item; only that method
     * writes it in this class.
     */
    public boolean m_bHasChangedGridData = false;

    private static final int RATING_ID = R.id.orv_difficulty_grid_item_rating,
            SEASON_ID = R.id.orv_difficulty_grid_item_season;

    private static int DIFFICULTY_ITEMS = 10;
    /**
     * Inclusive upper bounds of the weighted sum for difficulty levels 1, 2 and 3; any sum above
     * DIF_RANGE3 is level 4.
     */
    private static float DIF_RANGE1 = 40.5f,
            DIF_RANGE2 = 81.0f,
            DIF_RANGE3 = 121.5f;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView.
     */
    private static String RATING = "RATING",
            SEASON = "SEASON",
            DIFFICULTY_GRID = "DIFFICULTY_GRID";

    /**
     * One row per DifValueType ordinal: WD and LO rows are indexed by value - 1, DIRT sums the
     * entries whose bit is set, terrain rows are indexed by depth - 1, and PITCH and ROLL rows are
     * multipliers of the running sum.
     */
    private static final float[][] mWeight ={
            { 0, 2, 3 }, { 0, 3, 5 }, { 0, 2, 4 },
            { 2, 5, 8 }, { 2, 5, 8 }, { 2, 5, 8 }, { 2, 5, 8 }, { 2, 5, 8 },
            { 1.5f, 1.25f, 1 }, { 1.5f, 1.25f, 1 } };

    /**
     * Layout IDs in DifValueType order; onCreateView stores item i at difItems[i], so this order
     * must match the enum and the mWeight rows.
     */
    private static final int RIDs[] = {
            R.id.orv_difficulty_grid_item_wd,
            R.id.orv_difficulty_grid_item_lo,
            R.id.orv_difficulty_grid_item_dirt,
            R.id.orv_difficulty_grid_item_ter_mud,
            R.id.orv_difficulty_grid_item_ter_sand,
            R.id.orv_difficulty_grid_item_ter_snow,
            R.id.orv_difficulty_grid_item_ter_rock,
            R.id.orv_difficulty_grid_item_ter_water,
            R.id.orv_difficulty_grid_item_pitch,
            R.id.orv_difficulty_grid_item_roll
    };

    /**
     * Views hidden per mode ordinal: TRAIL hides the season, WP_WATER hides the grid and rating,
     * and later modes have no row so nothing is hidden.
     */
    private static final int hideIDs[][] = {
        { SEASON_ID },
        {
            R.id.orv_difficulty_grid_item_wd,
            R.id.orv_difficulty_grid_item_lo,
            R.id.orv_difficulty_grid_item_dirt,
            R.id.orv_difficulty_grid_item_ter_mud,
            R.id.orv_difficulty_grid_item_ter_sand,
            R.id.orv_difficulty_grid_item_ter_snow,
            R.id.orv_difficulty_grid_item_ter_rock,
            R.id.orv_difficulty_grid_item_ter_water,
            R.id.orv_difficulty_grid_item_pitch_roll,
            RATING_ID
        }
    };

    /**
     * Views shown per mode ordinal: TRAIL shows grid and rating, WP_WATER only the season,
     * WP_OBSTACLE everything; WP_OTHERS has no row.
     */
    private static final int showIDs[][] = {
            {
                    R.id.orv_difficulty_grid_item_wd,
                    R.id.orv_difficulty_grid_item_lo,
                    R.id.orv_difficulty_grid_item_dirt,
                    R.id.orv_difficulty_grid_item_ter_mud,
                    R.id.orv_difficulty_grid_item_ter_sand,
                    R.id.orv_difficulty_grid_item_ter_snow,
                    R.id.orv_difficulty_grid_item_ter_rock,
                    R.id.orv_difficulty_grid_item_ter_water,
                    R.id.orv_difficulty_grid_item_pitch_roll,
                    RATING_ID
            },
            { SEASON_ID },
            {
                    R.id.orv_difficulty_grid_item_wd,
                    R.id.orv_difficulty_grid_item_lo,
                    R.id.orv_difficulty_grid_item_dirt,
                    R.id.orv_difficulty_grid_item_ter_mud,
                    R.id.orv_difficulty_grid_item_ter_sand,
                    R.id.orv_difficulty_grid_item_ter_snow,
                    R.id.orv_difficulty_grid_item_ter_rock,
                    R.id.orv_difficulty_grid_item_ter_water,
                    R.id.orv_difficulty_grid_item_pitch_roll,
                    RATING_ID,
                    SEASON_ID
            }
    };

    /**
     * Ordinals index hideIDs and showIDs, so reordering these constants changes which views each
     * mode shows.
     */
    public enum DifGridModeDisplay {
        TRAIL,
        WP_WATER,
        WP_OBSTACLE,
        WP_OTHERS
    }

    /**
     * Order must match RIDs and the mWeight rows; terrain constants must stay contiguous for
     * isTerrainType, and PITCH and ROLL must come last because difficultyCalculation scales the
     * total built from the earlier items.
     */
    public enum DifValueType {
        WD,
        LO,
        DIRT,
        TER_MUD,
        TER_SAND,
        TER_SNOW,
        TER_ROCK,
        TER_WATER,
        PITCH,
        ROLL
    }

    /**
     * Listener shared by the grid items: it ignores the passed value, recomputes from every item,
     * reports the result and then refreshes completion state.
     */
    private class DifficultyGridInterfacesBase implements DifficultyGridInterfaces {
        @Override
        public void notify(int difficulty_value) {
            difficultyCalculation();
            if (mDifficultyNotification != null) {
                mDifficultyNotification.notify(mDifficulty);
            }
            updateCompleteNotification();
        }
    }

    /**
     * mRating holds the position of the checked button in mRatingIDs, with 0 meaning nothing is
     * checked.
     */
    private int mDifficulty = 0,
        mSeason = 0,
        mRating = 0;


    private CustomViewBasic[] difItems = new CustomViewBasic[DIFFICULTY_ITEMS];
    CustomViewBasic mSeasonItem;
    RadioGroup mRatingItem;

    /**
     * Index 0 holds -1, the ID RadioGroup reports when nothing is checked, so the buttons map to
     * ratings 1 to 5 and a cleared group maps to 0.
     */
    private final ArrayList<Integer> mRatingIDs = new ArrayList<>(Arrays.asList(-1,
            R.id.orv_difficulty_grid_rating1,
            R.id.orv_difficulty_grid_rating2,
            R.id.orv_difficulty_grid_rating3,
            R.id.orv_difficulty_grid_rating4,
            R.id.orv_difficulty_grid_rating5));

    public enum Seasons {
        WINTER,
        SPRING,
        SUMMER,
        FALL;
    }

    private interface ORVDisplayView {
        void display(View view, int id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_difficulty_grid, container, false);
        // Item i is looked up by RIDs[i]; pitch and roll items also refresh their image after the
        // shared recalculation.
        for (int i = 0; i < DIFFICULTY_ITEMS; ++i) {
            difItems[i] = (CustomViewBasic)fragmentView.findViewById(RIDs[i]);
            if (i == DifValueType.PITCH.ordinal()) {
                difItems[i].setChangeNotification(new DifficultyGridInterfacesBase() {
                    @Override
                    public void notify(int value) {
                        super.notify(value);
                        rotateImage(value, R.id.orv_difficulty_grid_item_pitch_image);
                    }
                });
            } else if (i == DifValueType.ROLL.ordinal()) {
                difItems[i].setChangeNotification(new DifficultyGridInterfacesBase() {
                    @Override
                    public void notify(int value) {
                        super.notify(value);
                        rotateImage(value, R.id. orv_difficulty_grid_item_roll_image);
                    }
                });
            }
            else {
                difItems[i].setChangeNotification(new DifficultyGridInterfacesBase());
            }
        }

        mRatingItem = (RadioGroup)fragmentView.findViewById(R.id.orv_difficulty_grid_item_rating);
        mRatingItem.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // indexOf turns the checked button ID into its rating; an ID not in the list gives
                // -1.
                mRating = mRatingIDs.indexOf(id);
                updateCompleteNotification();
            }
        });

        mSeasonItem = (CustomViewBasic)fragmentView.findViewById(R.id.orv_difficulty_grid_item_season);
        mSeasonItem.setChangeNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int value) {
                // Season changes skip the difficulty recalculation and only refresh the
                // completion, rating and season notifications.
                mSeason = value;
                updateCompleteNotification();
            }
        });

        // Restore runs after every listener is installed; getByte yields 0 for a missing key, and
        // a missing grid array makes the restore a no-op. fragmentView is passed because getView()
        // stays null until this method returns.
        if (savedInstanceState != null) {
            setRating(savedInstanceState.getByte(RATING));
            setSeason(savedInstanceState.getByte(SEASON));
            setDiffucltyValuesInternal(savedInstanceState.getByteArray(DIFFICULTY_GRID), fragmentView);
        }
        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByte(RATING, (byte)mRating);
        outState.putByte(SEASON, (byte)mSeason);
        // Null unless the mode is WP_OBSTACLE or TRAIL, so other modes save no grid values.
        outState.putByteArray(DIFFICULTY_GRID, getDifficultyValues());
    }

    public void setNotification(DifficultyGridInterfaces difficultyInterface) {
        mDifficultyNotification = difficultyInterface;
    }

    public void setCompleteNotification(DifficultyGridInterfaces completeInterface) {
        mCompleteNotification = completeInterface;
        // Pushes the current state to the new listener at once.
        updateCompleteNotification();
    }

    public void setRatingNotification(DifficultyGridInterfaces ratingInterface) {
        mRatingNotification = ratingInterface;
    }

    public void setSeasonNotification(DifficultyGridInterfaces seasonInterface) {
        mSeasonNotification = seasonInterface;
    }

    private void rotateImage(int value, int id) {
        rotateImage(value, id, null);
    }

    /**
     * Falls back to getView() when no view is given; a negative value or non-positive ID is
     * ignored and a missing image is skipped. The item value becomes the image level, which
     * selects the matching drawable state.
     */
    private void rotateImage(int value, int id, View view) {
        if (view == null) {
            view = getView();
        }

        if (value >= 0 && id > 0) {
            ImageView v = (ImageView)view.findViewById(id);
            if (v != null) {
                v.setImageLevel(value);
            }
        }
    }

    /**
     * True only for TER_MUD through TER_WATER, which relies on their ordinals being contiguous.
     */
    public static boolean isTerrainType(DifValueType type) {
        return (type.ordinal() >= DifValueType.TER_MUD.ordinal()) &&
                (type.ordinal() <= DifValueType.TER_WATER.ordinal());
    }

    // Calculate difficulty value from the weighted grid items.
    void difficultyCalculation() {
        // WD, LO, DIRT and terrain weights add into tempSum; PITCH and ROLL each add their
        // multiplier times tempSum into sum. Example: tempSum 30 with pitch 1 (1.5) and roll 3 (1)
        // gives 45 + 30 = 75, above 40.5 and at most 81, so level 2.
        float sum = 0;
        float tempSum = 0;

        for (DifValueType i : DifValueType.values()) {
            int value = difItems[i.ordinal()].getValue();

            // An unfilled non-terrain item sets the result to -1 and stops; an unfilled terrain
            // item simply adds nothing.
            if (!difItems[i.ordinal()].isFilled()) {
                if (!isTerrainType(i)) {
                    mDifficulty = -1;
                    return;
                }
                else {
                    continue;
                }
            }
            m_bHasChangedGridData = true;

            switch (i) {
                case WD:
                case LO:
                    // Values 1 to 3 pick a column; for example LO value 3 adds 5.
                    tempSum += mWeight[i.ordinal()][value - 1];
                    break;
                case DIRT:
                    tempSum += getDirtDifValue(value);
                    break;
                case TER_MUD:
                case TER_SAND:
                case TER_SNOW:
                case TER_ROCK:
                case TER_WATER:
                    tempSum += getTerrainValue(i);
                    break;
                case PITCH:
                case ROLL:
                    sum += mWeight[i.ordinal()][value - 1] * tempSum;
                    break;
            }
        }

        // Uses the unscaled total when the multiplied sum is zero.
        if (sum == 0) {
            sum = tempSum;
        }

        // Bounds are inclusive, so a sum of exactly 40.5 is still level 1.
        if (sum <= DIF_RANGE1) {
            mDifficulty = 1;
        } else if (sum <= DIF_RANGE2) {
            mDifficulty = 2;
        } else if (sum <= DIF_RANGE3) {
            mDifficulty = 3;
        } else {
            mDifficulty = 4;
        }
    }

    /**
     * dirt is a bit mask over the three DIRT weights; for example 6 (bits 1 and 2) gives 2 + 4 =
     * 6, bit 0 adds 0 and higher bits are ignored.
     */
    private float getDirtDifValue(int dirt) {
        float retval = 0;

        for (int i = 0; i < 3; ++i) {
            if ((1 << i & dirt) > 0) {
                retval += mWeight[DifValueType.DIRT.ordinal()][i];
            }
        }
        return retval;
    }

    private float getTerrainValue(DifValueType terValueType) {
        TerrainCompoundView terItem = (TerrainCompoundView) difItems[terValueType.ordinal()];
        // Terrain items must be TerrainCompoundView, and depth must be 1 to 3 to index the row;
        // the weight is divided by 3 - avoidable, so depth 2 with avoidable 1 gives 5 / 2 = 2.5.
        return mWeight[terValueType.ordinal()][TerrainCompoundView.getDepth(terItem.getValue()) - 1] /
                (3 - TerrainCompoundView.getAvoidable(terItem.getValue()));
    }

    private void updateCompleteNotification() {
        if (mCompleteNotification != null) {
            // Every listed mode sends 1; the rating and season listeners then fire only for
            // positive values.
            int updateValue = -1;
            switch (mDiplayMode) {
                case WP_OTHERS:
                    updateValue = 1;
                    break;
                case WP_WATER:
                case WP_OBSTACLE:
                case TRAIL:
                    updateValue = 1;
                    break;
            }

            mCompleteNotification.notify(updateValue);

            if (mRating > 0 && mRatingNotification != null) {
                mRatingNotification.notify(mRating);
            }
            if (mSeason > 0 && mSeasonNotification != null) {
                mSeasonNotification.notify(mSeason);
            }
        }
    }


    /**
     * Needs the fragment view to exist; disabled pitch and roll images are drawn at reduced alpha.
     */
    public void setEnableInternal(boolean enable) {
        for (CustomViewBasic items : difItems) {
            items.setEnableInternal(enable);
        }

        enableRating(enable);
        mSeasonItem.setEnableInternal(enable);

        for (int id : new int[]{R.id.orv_difficulty_grid_item_pitch_image, R.id.orv_difficulty_grid_item_roll_image}) {
            ImageView image = (ImageView) getView().findViewById(id);
            DifficultyGridHelper.enableDrawable(image.getDrawable(), enable);
        }
    }

    /**
     * Skips children that are not radio buttons or have no background, and leaves the checked
     * button untouched so the chosen rating keeps its look.
     */
    private void enableRating(boolean enable) {
        for(int i = 0; i < mRatingItem.getChildCount(); ++i) {
            View view = mRatingItem.getChildAt(i);

            if (!(view instanceof RadioButton) ||
                    view.getBackground() == null) {
                continue;
            }

            if (mRatingItem.getCheckedRadioButtonId() != view.getId()) {
                UIUtils.enableDrawable(view.getBackground(), enable);
                view.setEnabled(enable);
            }
        }

        mRatingItem.setEnabled(enable);
    }

    public void setGridViewType(DifGridModeDisplay type) {
        mDiplayMode = type;

        // WP_OTHERS hides the whole fragment view; the other modes show it.
        switch (mDiplayMode) {
            case WP_OTHERS:
                getView().setVisibility(View.GONE);
                break;
            case WP_WATER:
            case WP_OBSTACLE:
            case TRAIL:
                getView().setVisibility(View.VISIBLE);
                break;
        }

        // Hides run before shows; WP_OBSTACLE has no hide row and WP_OTHERS has neither row.
        if (mDiplayMode.ordinal() < hideIDs.length) {
            showViews(new ORVDisplayView() {
                @Override
                public void display(View view, int id) {
                    view.findViewById(id).setVisibility(View.GONE);
                }
            }, hideIDs);
        }

        if (mDiplayMode.ordinal() < showIDs.length) {
            showViews(new ORVDisplayView() {
                @Override
                public void display(View view, int id) {
                    view.findViewById(id).setVisibility(View.VISIBLE);
                }
            }, showIDs);
        }

        updateCompleteNotification();
    }

    public DifGridModeDisplay getGridViewType() {
        return mDiplayMode;
    }

    public void loadRatingData(String rating) {
        // The parsed rating indexes mRatingIDs, so it must be 0 to 5; check fires the rating
        // listener, which already updates mRating.
        int ratingInt = UIUtils.getRaitingFromString(rating);
        mRatingItem.check(mRatingIDs.get(ratingInt));
        mRating = ratingInt;
    }

    private void showViews(ORVDisplayView displayImpl, int viewsIds[][]) {
        if (mDiplayMode.ordinal() < viewsIds.length) {
            for (int id : viewsIds[mDiplayMode.ordinal()]) {
                displayImpl.display(getView(), id);
            }
        }
    }

    /**
     * One byte per DifValueType ordinal in TRAIL and WP_OBSTACLE modes, otherwise null.
     */
    public byte[] getDifficultyValues() {
        byte[] bytes = null;
        if (mDiplayMode == DifGridModeDisplay.WP_OBSTACLE ||
            mDiplayMode == DifGridModeDisplay.TRAIL) {
            bytes = new byte[DIFFICULTY_ITEMS];
            for (DifValueType i : DifValueType.values()) {
                bytes[i.ordinal()] = difItems[i.ordinal()].getValue();
            }
        }
        return bytes;
    }

    public byte getSeason() {
        return (byte) mSeason;
    }

    public byte getRating() {
        return (byte) mRating;
    }

    public int getDifficulty() {
        return mDifficulty;
    }

    /**
     * The array must be no longer than DIFFICULTY_ITEMS. mDifficulty is recomputed directly
     * without calling the difficulty listener, then the pitch and roll images are synced; a null
     * parent means getView() is used.
     */
    private void setDiffucltyValuesInternal(byte[] dataVlue, View parent) {
        if (dataVlue != null) {
            for (int i = 0; i < dataVlue.length; ++i) {
                difItems[i].setValue(dataVlue[i]);
            }

            difficultyCalculation();
            updateCarsView(parent);
        }
    }

    public void setDifficultyValues(byte[] dataVlue) {
        // Ignored outside TRAIL and WP_OBSTACLE modes or for a null array.
        if ((mDiplayMode == DifGridModeDisplay.WP_OBSTACLE ||
                mDiplayMode == DifGridModeDisplay.TRAIL) &&
                dataVlue != null) {
            setDiffucltyValuesInternal(dataVlue, null);
        }
    }

    public void setSeason(byte season) {
        mSeason = season;
        mSeasonItem.setValue(season);
    }

    /**
     * rating must be 0 to 5 because it indexes mRatingIDs; 0 checks -1, which clears the group.
     */
    public void setRating(byte rating) {
        mRating = rating;
        mRatingItem.check(mRatingIDs.get(rating));
    }

    private void updateCarsView(View parent) {
        rotateImage(difItems[DifValueType.PITCH.ordinal()].getValue(), R.id.orv_difficulty_grid_item_pitch_image, parent);
        rotateImage(difItems[DifValueType.ROLL.ordinal()].getValue(), R.id.orv_difficulty_grid_item_roll_image, parent);
    }
}
