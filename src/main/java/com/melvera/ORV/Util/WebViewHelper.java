/*
 * Wraps a WebView taken from an activity layout. The view gets a transparent background, an
 * optional spinner view is hidden whenever a page finishes, and links that carry a host open in an
 * external ACTION_VIEW activity. parseContent turns ${ADP_IMAGE=name} placeholders in a string
 * resource into base64 PNG data URIs of drawables. loadContent wraps HTML body text with a head
 * from resources and loads it.
 */
package com.melvera.ORV.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewHelper
{
    private static final String TAG = "WebViewHelper";
    private WebView mWebView;
    private Activity mActivity;

    public WebViewHelper(final Activity activity, int webViewId, final int spinnerId)
    {
        Assert.assertNotNull(activity);
        mActivity = activity;
        mWebView = (WebView) activity.findViewById(webViewId);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The spinner is looked up again on every page finish. If it is absent from the
                // layout, nothing happens.
                View spinnerView = activity.findViewById(spinnerId);
                if (spinnerView != null)
                {
                    spinnerView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // URLs without a host stay in the WebView; others open in an external viewer
                Uri newUrl = Uri.parse(url);
                // Returning false lets the WebView load host-less URLs itself. Any URL with a host
                // is handed to another app, and true stops the WebView from loading it.
                if (newUrl.getHost() == null || newUrl.getHost().length() == 0)
                    return false;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
        });
    }

    public void loadContent(String content)
    {
        // Wraps the body as "<html> head body </html>", with the head markup taken from a string
        // resource.
        String htmlFormated = format(mActivity.getString(R.string.ID_ORV_HTML_HEAD), content);
        mWebView.loadDataWithBaseURL(null, htmlFormated, "text/html", "UTF-8", null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void enableJavaScript(boolean enabled)
    {
        mWebView.getSettings().setJavaScriptEnabled(enabled);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(enabled);
    }

    public String parseContent(int resId)
    {
        String content = mActivity.getString(resId);
        // The lazy group 2 captures the drawable name up to the first closing brace, so
        // "${ADP_IMAGE=logo}" yields "logo". The matcher keeps scanning the original string, and
        // replace substitutes every copy of the same tag at once.
        Pattern p = Pattern.compile("(\\$\\{ADP_IMAGE=(.*?)\\})");
        Matcher m = p.matcher(content);
        while (m.find())
        {
            String encodedImageTag = getBASE64EncodedImageTag(m.group(2));
            content = content.replace(m.group(), encodedImageTag);
        }
        return content;
    }

    private String getBASE64EncodedImageTag(String imageTag)
    {
        // Resolves the drawable by name in the package given by the ID_PACKAGE_NAME string. A
        // missing resource is logged and replaced by "". A bitmap that fails to decode also yields
        // "", but without a log entry.
        int iId = mActivity.getResources().getIdentifier(imageTag, "drawable", mActivity.getString(R.string.ID_PACKAGE_NAME));
        if (iId != 0)
        {
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), iId);
            if (bm != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] b = baos.toByteArray();
                // Android's Base64.DEFAULT inserts line breaks into the encoded data.
                String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                return "data:image/png;base64," + encodedImage;
            }
        }
        else
            Logger.w(TAG, "Could not find tagged image: " + imageTag);

        return "";
    }

    private String format(String htmlHead, String htmlBody)
    {
        return "<html> " + htmlHead + " " + htmlBody + " </html>";
    }

}
