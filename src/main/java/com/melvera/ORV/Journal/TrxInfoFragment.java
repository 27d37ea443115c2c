/*
 * Shows the banner currently selected in the application's AdBanner as a full screen. A
 * "reference" banner gets a promo image, promo text and description, and its button opens the
 * banner's redirection address in a browser. Any other banner shows only whole-screen promo text,
 * and its button opens the premium subscription purchase screen unless that is not needed. The
 * banner's flags and optional labels change the top bar text set by TrxInfoActivity. cleanseCode
 * removes a banner marked mandatory from the shared list, both after the browser opens and when
 * the activity goes back.
 */
package com.melvera.ORV.Journal;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Util.OdUtils;

import java.util.HashMap;

public class TrxInfoFragment extends Fragment
{
    /**
     * Reset at the start of onCreateView, so a failed inflate returns null.
     */
    View mParentView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every exception below is logged and not rethrown. The returned view may be null or only partly set up.
        mParentView = null;

        try
        {
            mParentView = inflater.inflate(R.layout.trx_info_fragment, container, false);
            ImageView promoImage = (ImageView)(mParentView.findViewById(R.id.promoImage));
            TextView promoText = (TextView)(mParentView.findViewById(R.id.promoText));
            TextView descriptionText = (TextView)(mParentView.findViewById(R.id.descriptionText));
            Button openBrowserButton = (Button)(mParentView.findViewById(R.id.open_browser_btn));
            TextView promoWholeScreenText = (TextView)(mParentView.findViewById(R.id.promoWholeScreenText));

            final MainApplication mainApplication = (MainApplication) getActivity().getApplication();
            AdBanner.Banner banner = null;
            int nBannerIdx = mainApplication.m_adBanner.getBannerIdx();
            if(nBannerIdx != -1)
                banner = mainApplication.m_adBanner.m_banners.get(nBannerIdx);

            // With no banner selected, every content view is hidden. The button keeps its layout
            // text and gets no click handler.
            if(banner == null)
            {
                promoImage.setVisibility(View.GONE);
                promoText.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                promoWholeScreenText.setVisibility(View.GONE);
            }
            else
            {
                // A banner opened from the wish list has this flag false, so the back button is
                // relabelled for the wish list and the title is cleared.
                if(!banner.m_bIsSettingsTrxInfo)
                {
                    BaseORVActivity baseActivity = (BaseORVActivity)getActivity();
                    BarManager bm = baseActivity.getBarManager();
                    bm.getTopBar();
                    ((BaseORVActivity)getActivity()).getBarManager().getTopBar().changeBackText(getString(R.string.ID_WISH_LIST));
                    ((BaseORVActivity)getActivity()).getBarManager().getTopBar().changeTitle("");
                }

                if (banner.m_strType.equals("reference"))
                {
                    promoImage.setVisibility(View.VISIBLE);
                    promoText.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.VISIBLE);
                    promoWholeScreenText.setVisibility(View.GONE);

                    promoImage.setImageBitmap(banner.m_promoBmp);
                    promoText.setText(banner.m_strPromoText);
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        // In landscape each newline becomes four spaces, so the description runs
                        // as one line. The text size is also set to a fixed dimension converted to
                        // pixels.
                        String strDescription = banner.m_strDescription.replaceAll("\n", "    ");
                        descriptionText.setText(strDescription);
                        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_40_sp));
                    }
                    else
                    {
                        descriptionText.setText(banner.m_strDescription);
                    }
                }
                else
                {
                    promoImage.setVisibility(View.GONE);
                    promoText.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.GONE);
                    promoWholeScreenText.setVisibility(View.VISIBLE);
                    promoWholeScreenText.setText(banner.m_strPromoText);
                }

                openBrowserButton.setText(banner.m_strButtonText);
                // A final copy is needed for the anonymous click listener to capture the banner.
                final AdBanner.Banner banner1 = banner;
                openBrowserButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(banner1.m_strType.equals("reference"))
                        {
                            // With an empty redirection address the button does nothing.
                            if (!"".equals(banner1.m_strRedirectionURL))
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(banner1.m_strRedirectionURL));
                                startActivity(intent);
                                // The mandatory banner is removed and this screen is finished
                                // after the browser is launched, so going back does not return
                                // here.
                                cleanseCode();
                                getActivity().finish();
                            }
                        }
                        else
                        {

                            if(OdUtils.isPND(getActivity()) || mainApplication.getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST))
                            {
                                // On a PND or when already licensed there is nothing to purchase.
                            }
                            else
                                {
                                final HashMap<String, Integer> mapTitels = new HashMap<String, Integer>();
                                mapTitels.put( getString(R.string.ID_PRODUCT_ONE_MONTH_SUBSCRIPTION), R.string.ID_PRODUCT_PREMIUM_ONE_MONTH_SUBSCRIPTION_BUTTON_TEXT);
                                mapTitels.put( getString(R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION), R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION_BUTTON_TEXT);

                                ORVPurchasesActivity.open(
                                    getActivity(),
                                    R.drawable.bg_premium,
                                    getResources().getStringArray(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST),
                                    KEY_PRODUCT_PURCHASE,
                                    getString(R.string.ID_SUBSCRIPTION_PREMIUM_ONE_YEAR),
                                    mapTitels, null );
                            }
                        }
                    }
                });

                // Applied last, so a banner's own back text and title override the wish list
                // labels set above.
                if(banner.m_BackBtnText != null)
                    ((BaseORVActivity)getActivity()).getBarManager().getTopBar().changeBackText(banner.m_BackBtnText);
                if(banner.m_Title != null)
                    ((BaseORVActivity)getActivity()).getBarManager().getTopBar().setTitle(banner.m_Title);
            }
        }
        catch (Exception ex)
        {
            Log.e("TrxInfoFragment", "Failed to set up banner view", ex);
        }

        return mParentView;
    }

    /**
     * Passed to ORVPurchasesActivity.open as the key for the purchase this screen starts.
     */
    public static final int KEY_PRODUCT_PURCHASE = 103;

    /**
     * If the selected banner has m_MandatorySuicide set, it is removed from the shared list by
     * position and the selected index is reset to 0. When the index is -1, nothing is removed, and
     * any exception is ignored.
     */
    public void cleanseCode()
    {
        /** We need to make sure mandatory ads are being removed. */
        try
        {
            MainApplication mainApplication = (MainApplication) getActivity().getApplication();
            AdBanner.Banner banner = null;
            int nBannerIdx = mainApplication.m_adBanner.getBannerIdx();
            if(nBannerIdx != -1)
                banner = mainApplication.m_adBanner.m_banners.get(nBannerIdx);

            if(banner.m_MandatorySuicide)
            {
                mainApplication.m_adBanner.m_banners.remove(nBannerIdx);
                mainApplication.m_adBanner.setBannerIdx(0);
            }
        }
        catch (Exception ex)
        {
        }
    }

}
