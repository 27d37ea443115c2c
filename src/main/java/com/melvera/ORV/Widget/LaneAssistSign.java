/*
 * Renders a navigation sign as a vertical layout inflated from a layout resource: up to two route
 * shields, an exit number, up to three route texts and one arrow image per lane. A translucent
 * colour is drawn over all of it while the sign is inactive. Callers pass a Sign to setup, which
 * fills each part in turn from the sign's shields, elements and lane count. The lane arrows are
 * rebuilt only when the lane count differs from the cached count, so repeated calls with the same
 * count keep the existing arrow views. Shield types are mapped to a drawable and a text colour
 * resource by two static switches.
 */
package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.quanotra.EML.Navigation.Shield;
import com.quanotra.EML.Navigation.Sign;
import com.quanotra.SmartEco.UI.AutoResizeTextView;
import com.quanotra.SmartEco.Util.Assert;

public class LaneAssistSign extends LinearLayout {

    // We'll only ever show a maximum of 3 routes at any given time
    private static final int MAX_ROUTE_NUMBER = 3;

    /**
     * Set by setup to the inverse of its isActive argument; dispatchDraw reads it on each draw
     * pass to decide whether to paint mDimColour over the children.
     */
    private boolean mIsDimmed;

    // Cached drawable used to represent an arrow.
    private Drawable mArrowDrawable;

    /**
     * Colour value resolved once in the constructor; because it is painted with SRC_OVER, its
     * alpha decides how much of the sign shows through.
     */
    private int mDimColour;

    // Cached number of lanes
    private int mNumLanes;

    /**
     * Caches the arrow drawable and dim colour before inflating, then inflates the widget layout
     * with attachToRoot true so the inflated views are added under this view and the later
     * findViewById calls in the setup helpers can reach them.
     */
    @SuppressLint("NewApi")
    public LaneAssistSign(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every arrow ImageView created in setupArrows is given this one Drawable instance rather
        // than a fresh one per lane.
        mArrowDrawable = getResources().getDrawable(R.drawable.adp_laneassist_arrow_icon);
        mDimColour = getResources().getColor(R.color.laneassist_widget_dim_colour);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_laneassistsign_widget, this, true);
    }

    /**
     * Chains to the three-argument constructor with defStyle 0, so resource caching and inflation
     * happen in one place for every way the view is created.
     */
    public LaneAssistSign(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaneAssistSign(Context context) {
        this(context, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dim colour lands on top of them; painting it before this
        // call would leave it underneath the shields, text and arrows.
        super.dispatchDraw(canvas);

        if (mIsDimmed) {
            canvas.drawColor(mDimColour, PorterDuff.Mode.SRC_OVER);
        }
    }

    /**
     * Fills the shields, exit number, routes and lane arrows from the given sign; each helper
     * touches only its own views, and the dim flag set last affects only what dispatchDraw paints
     * on the next draw.
     */
    public void setup(Sign sign, boolean isActive) {
        setupShields(sign);
        setupExitView(sign);
        setupRoutes(sign);
        setupArrows(sign.getNumLanes());
        mIsDimmed = !isActive;
    }

    /**
     * Picks the two shields with the lowest mPriority values in one pass, a lower number meaning a
     * more important shield. Example: priorities 5, 2, 7 in that order give first = 5; then 2
     * beats 5, so second becomes 5 and first becomes 2; then 7 beats neither, so the result is
     * first 2, second 5.
     */
    private void setupShields(Sign sign) {
        View firstShieldView = findViewById(R.id.firstShield);
        View secondShieldView = findViewById(R.id.secondShield);

        Shield firstShield = null;
        Shield secondShield = null;
        short shieldsCount = sign.getNumShields();
        for (short index = 0; index < shieldsCount; index++) {
            Shield shield = sign.getShield(index);
            // The strict comparison keeps the earlier shield on a tie, so a later shield with the
            // same priority can only compete for the second slot.
            if (firstShield == null || shield.mPriority < firstShield.mPriority) {
                // The previous best shield becomes the second best
                secondShield = firstShield;
                firstShield = shield;
            } else if (secondShield == null || shield.mPriority < secondShield.mPriority) {
                secondShield = shield;
            }
        }

        // Insert shield data into view and make visible
        if (firstShield != null) {
            addShieldView(firstShieldView, firstShield, true);
            firstShieldView.setVisibility(View.VISIBLE);
        } else {
            // With no shields both containers are hidden, and with one shield only the second is
            // hidden; GONE also removes the space the container would take in the layout.
            firstShieldView.setVisibility(View.GONE);
        }

        if (secondShield != null) {
            addShieldView(secondShieldView, secondShield, false);
            secondShieldView.setVisibility(View.VISIBLE);
        } else {
            secondShieldView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the icon, number and direction views inside the given container by ids that differ
     * between the first and second slot, so isFirst must match the container that is passed in.
     */
    private void addShieldView(View layout, Shield shield, boolean isFirst) {
        ImageView shieldIcon = (ImageView) layout.findViewById(isFirst ? R.id.firstShieldIcon : R.id.secondShieldIcon);
        shieldIcon.setImageResource(getShieldIconResource(shield.mShieldType));

        TextView shieldNumber = (TextView) layout.findViewById(isFirst ? R.id.firstShieldNumber : R.id.secondShieldNumber);
        // getShieldTextColor returns a colour resource id, which must be resolved to a colour
        // value here before it can be applied to the text.
        shieldNumber.setTextColor(getResources().getColor(getShieldTextColor(shield.mShieldType)));
        shieldNumber.setText(shield.mNumber);

        TextView shieldDirection = (TextView) layout.findViewById(isFirst ? R.id.firstShieldDirection : R.id.secondShieldDirection);
        shieldDirection.setText(shield.mSuffix);

    }


    /**
     * Shows the text of the first element typed TYPE_EXIT_NUMBER; the break means any later exit
     * elements are ignored. When none is found the view keeps the previous sign's text but is set
     * to GONE, so nothing of it shows.
     */
    private void setupExitView(Sign sign) {
        TextView textView = (TextView) findViewById(R.id.exitView);

        // Display the exit number if found in sign
        boolean hasExit = false;
        short elementsCount = sign.getNumElements();
        for (short index = 0; index < elementsCount; index++) {
            Sign.Element element = sign.getElement(index);
            if (element.mType == Sign.Element.Type.TYPE_EXIT_NUMBER) {
                textView.setText(element.mText);
                hasExit = true;
                break;
            }
        }

        // If no exit number found ensure text is hidden
        textView.setVisibility(hasExit ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the texts of up to MAX_ROUTE_NUMBER toward or branch elements in element order, one
     * per line; only when there are none does it show the text of the first toward-route or
     * branch-route element. Example: elements TOWARD "A", EXIT "12", BRANCH "B", TOWARD "C",
     * TOWARD "D" give "A\nB\nC", and "D" is never read because the counter has reached 3.
     */
    private void setupRoutes(Sign sign) {
        AutoResizeTextView textView = (AutoResizeTextView) findViewById(R.id.routesView);

        int routeCounter = 0;
        String routes = "";

        // First look for any TYPE_TOWARD or TYPE_BRANCH elements and display
        // them all
        short elementsCount = sign.getNumElements();
        // The second condition ends the scan as soon as three routes are collected, so elements
        // after that point are not examined.
        for (short index = 0; index < elementsCount && routeCounter < MAX_ROUTE_NUMBER; index++) {
            Sign.Element element = sign.getElement(index);
            if (element.mType == Sign.Element.Type.TYPE_TOWARD || element.mType == Sign.Element.Type.TYPE_BRANCH) {
                // A newline goes before every route except the first, so the joined text has no
                // leading or trailing line break.
                routes += routes.isEmpty() ? "" : "\n";
                routes += element.mText;
                routeCounter++;
            }
        }

        if (routeCounter <= 0) {
            // If no TYPE_TOWARD or TYPE_BRANCH elements found then fall back to
            // first TYPE_TOWARD_ROUTE or TYPE_BRANCH_ROUTE element found
            for (short index = 0; index < elementsCount; index++) {
                Sign.Element element = sign.getElement(index);
                if (element.mType == Sign.Element.Type.TYPE_TOWARD_ROUTE || element.mType == Sign.Element.Type.TYPE_BRANCH_ROUTE) {
                    // Only one fallback route is shown, and the method returns at once so the
                    // clearing below is skipped.
                    textView.setText(element.mText);
                    return;
                }
            }
            // No routes on this sign: the previous sign's routes are cleared
            textView.setText("");
        } else {
            // There was a TYPE_TOWARD or TYPE_BRANCH element so display them
            // all
            textView.setText(routes);
        }
    }

    /**
     * Rebuilds the arrow row only when the lane count differs from the cached one. mNumLanes
     * starts at 0, so a first call with 0 lanes adds nothing, and a repeat of the same count keeps
     * the views already present. A count of 0 or less after a different count clears the row, and
     * that count is cached.
     */
    private void setupArrows(int numLanes) {
        if (mNumLanes != numLanes) {
            LinearLayout arrowsLayout = (LinearLayout) findViewById(R.id.arrowsLayout);
            arrowsLayout.removeAllViews();

            for (int i = 0; i < numLanes; i++) {
                ImageView arrow = new ImageView(getContext());
                arrow.setImageDrawable(mArrowDrawable);
                // Width 0 with weight 1 on every arrow makes the lanes share the row width
                // equally; with 4 lanes each arrow gets a quarter of it.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                        1);
                arrowsLayout.addView(arrow, layoutParams);
            }
            // The count is cached only after the row has been rebuilt, so the comparison above
            // always reflects the arrow views actually in the layout.
            mNumLanes = numLanes;
        }
    }

    /**
     * Gets the resource id of the icon to use for a particular shield type.
     * 
     * @param type
     *            The type of the shield.
     * @return The resource id of the icon to use for a particular shield type.
     */
    private static int getShieldIconResource(Shield.Type type) {
        int resourceId;
        // Each listed shield type maps to its own drawable id; a null type makes this switch throw
        // NullPointerException before any case is chosen.
        switch (type) {
        case SHIELD_US_INTERSTATE:
            resourceId = R.drawable.adp_laneassist_shield_us_interstate_icon;
            break;
        case SHIELD_AB_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ab_state_icon;
            break;
        case SHIELD_AK_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ak_state_icon;
            break;
        case SHIELD_AL_STATE:
            resourceId = R.drawable.adp_laneassist_shield_al_state_icon;
            break;
        case SHIELD_AR_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ar_state_icon;
            break;
        case SHIELD_AZ_STATE:
            resourceId = R.drawable.adp_laneassist_shield_az_state_icon;
            break;
        case SHIELD_BC_STATE:
            resourceId = R.drawable.adp_laneassist_shield_bc_state_icon;
            break;
        case SHIELD_BC_YELLOWHEADSOUTH:
            resourceId = R.drawable.adp_laneassist_shield_bc_yellowheadsouth_icon;
            break;
        case SHIELD_CA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ca_state_icon;
            break;
        case SHIELD_CAN_INTERSTATE:
            resourceId = R.drawable.adp_laneassist_shield_can_interstate_icon;
            break;
        case SHIELD_CAN_YELLOWHEAD:
            resourceId = R.drawable.adp_laneassist_shield_can_yellowhead_icon;
            break;
        case SHIELD_CO_STATE:
            resourceId = R.drawable.adp_laneassist_shield_co_state_icon;
            break;
        case SHIELD_CT_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ct_state_icon;
            break;
        case SHIELD_DC_STATE:
            resourceId = R.drawable.adp_laneassist_shield_dc_state_icon;
            break;
        case SHIELD_DE_STATE:
            resourceId = R.drawable.adp_laneassist_shield_de_state_icon;
            break;
        case SHIELD_FL_STATE:
            resourceId = R.drawable.adp_laneassist_shield_fl_state_icon;
            break;
        case SHIELD_GA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ga_state_icon;
            break;
        case SHIELD_HI_STATE:
            resourceId = R.drawable.adp_laneassist_shield_hi_state_icon;
            break;
        case SHIELD_IA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ia_state_icon;
            break;
        case SHIELD_ID_STATE:
            resourceId = R.drawable.adp_laneassist_shield_id_state_icon;
            break;
        case SHIELD_IL_STATE:
            resourceId = R.drawable.adp_laneassist_shield_il_state_icon;
            break;
        case SHIELD_IN_STATE:
            resourceId = R.drawable.adp_laneassist_shield_in_state_icon;
            break;
        case SHIELD_KS_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ks_state_icon;
            break;
        case SHIELD_KY_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ky_state_icon;
            break;
        case SHIELD_LA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_la_state_icon;
            break;
        case SHIELD_MA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ma_state_icon;
            break;
        case SHIELD_MB_STATE:
            resourceId = R.drawable.adp_laneassist_shield_mb_state_icon;
            break;
        case SHIELD_MD_STATE:
            resourceId = R.drawable.adp_laneassist_shield_md_state_icon;
            break;
        case SHIELD_ME_STATE:
            resourceId = R.drawable.adp_laneassist_shield_me_state_icon;
            break;
        case SHIELD_MI_STATE:
            resourceId = R.drawable.adp_laneassist_shield_mi_state_icon;
            break;
        case SHIELD_MN_STATE:
            resourceId = R.drawable.adp_laneassist_shield_mn_state_icon;
            break;
        case SHIELD_MO_STATE:
            resourceId = R.drawable.adp_laneassist_shield_mo_state_icon;
            break;
        case SHIELD_MS_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ms_state_icon;
            break;
        case SHIELD_MT_STATE:
            resourceId = R.drawable.adp_laneassist_shield_mt_state_icon;
            break;
        case SHIELD_NB_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nb_state_icon;
            break;
        case SHIELD_NC_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nc_state_icon;
            break;
        case SHIELD_ND_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nd_state_icon;
            break;
        case SHIELD_NE_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ne_state_icon;
            break;
        case SHIELD_NH_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nh_state_icon;
            break;
        case SHIELD_NJ_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nj_state_icon;
            break;
        case SHIELD_NL_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nl_state_icon;
            break;
        case SHIELD_NM_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nm_state_icon;
            break;
        case SHIELD_NS_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ns_state_icon;
            break;
        case SHIELD_NV_STATE:
            resourceId = R.drawable.adp_laneassist_shield_nv_state_icon;
            break;
        case SHIELD_NY_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ny_state_icon;
            break;
        case SHIELD_OH_STATE:
            resourceId = R.drawable.adp_laneassist_shield_oh_state_icon;
            break;
        case SHIELD_OK_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ok_state_icon;
            break;
        case SHIELD_ON_STATE:
            resourceId = R.drawable.adp_laneassist_shield_on_state_icon;
            break;
        case SHIELD_OR_STATE:
            resourceId = R.drawable.adp_laneassist_shield_or_state_icon;
            break;
        case SHIELD_PA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_pa_state_icon;
            break;
        case SHIELD_PE_STATE:
            resourceId = R.drawable.adp_laneassist_shield_pe_state_icon;
            break;
        case SHIELD_PR_STATE:
            resourceId = R.drawable.adp_laneassist_shield_pr_state_icon;
            break;
        case SHIELD_QC_AUTOROUTE:
            resourceId = R.drawable.adp_laneassist_shield_qc_autoroute_icon;
            break;
        case SHIELD_QC_STATE:
            resourceId = R.drawable.adp_laneassist_shield_qc_state_icon;
            break;
        case SHIELD_RI_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ri_state_icon;
            break;
        case SHIELD_SC_STATE:
            resourceId = R.drawable.adp_laneassist_shield_sc_state_icon;
            break;
        case SHIELD_SD_STATE:
            resourceId = R.drawable.adp_laneassist_shield_sd_state_icon;
            break;
        case SHIELD_SK_STATE:
            resourceId = R.drawable.adp_laneassist_shield_sk_state_icon;
            break;
        case SHIELD_TN_STATE:
            resourceId = R.drawable.adp_laneassist_shield_tn_state_icon;
            break;
        case SHIELD_TRANSCANADA:
            resourceId = R.drawable.adp_laneassist_shield_transcanada_icon;
            break;
        case SHIELD_TX_STATE:
            resourceId = R.drawable.adp_laneassist_shield_tx_state_icon;
            break;
        case SHIELD_UT_STATE:
            resourceId = R.drawable.adp_laneassist_shield_ut_state_icon;
            break;
        case SHIELD_VA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_va_state_icon;
            break;
        case SHIELD_VT_STATE:
            resourceId = R.drawable.adp_laneassist_shield_vt_state_icon;
            break;
        case SHIELD_WA_STATE:
            resourceId = R.drawable.adp_laneassist_shield_wa_state_icon;
            break;
        case SHIELD_WI_STATE:
            resourceId = R.drawable.adp_laneassist_shield_wi_state_icon;
            break;
        case SHIELD_WV_STATE:
            resourceId = R.drawable.adp_laneassist_shield_wv_state_icon;
            break;
        case SHIELD_WY_STATE:
            resourceId = R.drawable.adp_laneassist_shield_wy_state_icon;
            break;
        case SHIELD_AUS_NATIONAL_ROAD:
            resourceId = R.drawable.adp_laneassist_shield_aus_national_road_icon;
            break;
        case SHIELD_AUS_STATE_ROAD:
            resourceId = R.drawable.adp_laneassist_shield_aus_state_road_icon;
            break;
        case SHIELD_AUS_METROROAD:
            resourceId = R.drawable.adp_laneassist_shield_aus_metroroad_icon;
            break;
        case SHIELD_AUS_TOURIST_DRIVE:
            resourceId = R.drawable.adp_laneassist_shield_aus_tourist_drive_icon;
            break;
        case SHIELD_AUS_NATIONAL_HWY:
            resourceId = R.drawable.adp_laneassist_shield_aus_national_hwy_icon;
            break;
        case SHIELD_AUS_STATE_ROAD_NETWORK:
            resourceId = R.drawable.adp_laneassist_shield_aus_state_road_network_icon;
            break;
        case SHIELD_NZ_STATE_ROUTE:
            resourceId = R.drawable.adp_laneassist_shield_nz_state_route_icon;
            break;
        case SHIELD_NZ_URBAN_ROUTE:
            resourceId = R.drawable.adp_laneassist_shield_nz_urban_route_icon;
            break;
        default:
            // An unlisted type is reported through Assert.fail and, if that call returns, yields 0
            // rather than a drawable id.
            Assert.fail("Shield icon not found for type " + type);
            resourceId = 0;
            break;
        }
        return resourceId;
    }

    /**
     * Gets the resource id of the color to use for shield's text.
     * 
     * @param type
     *            The type of the shield.
     * @return The resource id of the color to use for shield's text.
     */
    private static int getShieldTextColor(Shield.Type type) {
        int colorId;
        // The listed types fall through together to white text; every other type, including any
        // unlisted type that has no icon above, gets black.
        switch (type) {
        case SHIELD_US_INTERSTATE:
        case SHIELD_CA_STATE:
        case SHIELD_ID_STATE:
        case SHIELD_LA_STATE:
        case SHIELD_MN_STATE:
        case SHIELD_NS_STATE:
        case SHIELD_PR_STATE:
        case SHIELD_QC_AUTOROUTE:
        case SHIELD_QC_STATE:
        case SHIELD_SK_STATE:
        case SHIELD_AUS_STATE_ROAD:
        case SHIELD_AUS_TOURIST_DRIVE:
        case SHIELD_AUS_NATIONAL_HWY:
        case SHIELD_AUS_STATE_ROAD_NETWORK:
        case SHIELD_NZ_STATE_ROUTE:
            // Both results are platform colour resources from android.R, so they can be resolved
            // through getResources().getColor like the app's own colours.
            colorId = android.R.color.white;
            break;
        default:
            colorId = android.R.color.black;
            break;
        }
        return colorId;
    }
}
