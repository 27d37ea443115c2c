/*
 * Loads purchase definitions (product id, price, url) from the pnd_purchases XML resource, caches
 * them in a map keyed by product id, and hands callers the subset they ask for. On the first
 * request, while the cache is empty, a PNDPurchaseConfigReader runs on a new thread, fills the
 * shared cache and calls back from that thread. Later requests filter the cached map at once on
 * the caller's thread. getPriceList and getURLList then reduce a product map to one attribute per
 * product.
 */
package com.melvera.ORV.Subscriptions;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.Assert;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PNDPurchaseHelper
{
    /**
     * Cache shared by the reader thread, which fills it, and getPNDPurchaseAttrebutes, which reads
     * it; empty means "not loaded yet". A later purchase element with the same productid replaces
     * the earlier entry.
     */
    private final Map<String, PNDPurchaseInfo> mPNDPurchaseParams = new HashMap<String, PNDPurchaseInfo>();
    /**
     * Held weakly so the helper does not keep the Context alive; the reader dereferences it only
     * when its thread runs.
     */
    private final WeakReference<Context> context;

    public PNDPurchaseHelper(Context context)
    {
        if (context == null)
            throw new RuntimeException("context must be not null");
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Gets either the product map or a ResultCode; on the first load it is called on the reader
     * thread, and afterwards on the caller's thread.
     */
    public interface GetPNDProductParametrListAdapter
    {
        public void onResult (Map<String, PNDPurchaseInfo> list);
        public void onError(ResultCode code);
    }

    public static class PNDPurchaseInfo
    {
        public final String productid;
        public final String price;
        public final String url;

        /**
         * Nulls are first turned into "" and then rejected, so a missing or empty attribute throws
         * IllegalArgumentException and every instance holds three non-empty strings.
         */
        public PNDPurchaseInfo(String productid, String price, String url)
        {
            this.productid = productid == null ? "" : productid;
            this.price = price == null ? "" : price;
            this.url = url == null ? "" : url;
            if (this.productid.isEmpty())
                throw new IllegalArgumentException("\"productid\" must be not empty");
            if (this.price.isEmpty())
                throw new IllegalArgumentException("\"price\" must be not empty");
            if (this.url.isEmpty())
                throw new IllegalArgumentException("\"url\" must be not empty");
        }
    }

    /**
     * PURCHASE is the XML element name; the other three are its attribute names and also the
     * selectors getAttributeList accepts. contains checks only those three, not PURCHASE.
     */
    public static class PNDPurchaseResource
    {
        public static final String PURCHASE   = "purchase";
        public static final String PRODUCT_ID = "productid";
        public static final String PRICE      = "price";
        public static final String URL        = "url";

        public static boolean contains(String str) {
            boolean contains = false;
            if (PRODUCT_ID.equals(str)) {
                contains = true;
            }
            else if (PRICE.equals(str)) {
                contains = true;
            }
            else if (URL.equals(str)) {
                contains = true;
            }
            return contains;
        }
    }

    public enum ResultCode
    {
        Success,
        ParsingError,
        ReadingError,
        GeneralError
    }

    

    /**
     * Example: cache {a, b, c} and productList [c, a, x] give {c, a} in that order; x is dropped
     * because it is not defined.
     */
    public void getPNDPurchaseAttrebutes (final ArrayList<String> productList, final GetPNDProductParametrListAdapter adapter)
    {
        Assert.assertNotNull(adapter);
        if (this.mPNDPurchaseParams == null || mPNDPurchaseParams.size() == 0)
        {
            Thread trh = new Thread (new PNDPurchaseConfigReader (new GetPNDProductParametrListAdapter()
            {
                @Override
                public void onError (final ResultCode error)
                {
                    adapter.onError(error);
                }
                @Override
                public void onResult (final Map<String, PNDPurchaseInfo> productParamList)
                {
                    adapter.onResult(filter(productList, productParamList));
                }
            }));
            trh.start();
        }
        else
        {
            // Cache already loaded: the result is delivered synchronously, before this method
            // returns.
            adapter.onResult(filter(productList, mPNDPurchaseParams));
        }
    }
    
    public Map<String, String> getPriceList(Map<String, PNDPurchaseInfo> productParamList)
    {
        return getAttributeList(PNDPurchaseResource.PRICE, productParamList);
    }
    
    public Map<String, String> getURLList(Map<String, PNDPurchaseInfo> productParamList)
    {
        return getAttributeList(PNDPurchaseResource.URL, productParamList);    
    }

    /**
     * Builds a LinkedHashMap with the input's keys in the input's order. Example: {a -> (a, 1.99,
     * u1)} with PRICE gives {a -> 1.99}. An unknown attribute or a null or empty map gives an
     * empty map.
     */
    private Map<String, String> getAttributeList(String attribute, Map<String, PNDPurchaseInfo> productParamList)
    {
        final Map<String, String> list = new LinkedHashMap<String, String>();
        if (PNDPurchaseResource.contains(attribute) && productParamList != null && productParamList.size() > 0)
        {
            for (Map.Entry<String, PNDPurchaseInfo> product : productParamList.entrySet())
            {
                if (PNDPurchaseResource.PRODUCT_ID.equals(attribute))
                    list.put (product.getKey(), product.getValue().productid);
                else if (PNDPurchaseResource.PRICE.equals(attribute))
                    list.put (product.getKey(), product.getValue().price);
                else if (PNDPurchaseResource.URL.equals(attribute))
                    list.put (product.getKey(), product.getValue().url);
            }
        }
        return list;
    }


    /**
     * The order follows productList, ids missing from productParamList are skipped, and a
     * duplicate id in productList yields one entry. Null or empty input on either side gives an
     * empty map.
     */
    private  Map<String, PNDPurchaseInfo> filter(ArrayList<String> productList, Map<String, PNDPurchaseInfo> productParamList)
    {
        final Map<String, PNDPurchaseInfo> filteredList = new LinkedHashMap<String, PNDPurchaseInfo>();
        if (productList != null && productList.size() > 0 && productParamList != null && productParamList.size() > 0)
        {
            for (String product : productList)
            {
                if (productParamList.containsKey(product))
                    filteredList.put(product, productParamList.get(product));
            }
        }
        return filteredList;
    }

    /**
     * Inner (non-static) so it can write the helper's cache and read its context.
     */
    class PNDPurchaseConfigReader implements Runnable
    {
        private final GetPNDProductParametrListAdapter mAdapter;

        PNDPurchaseConfigReader (GetPNDProductParametrListAdapter adapter)
        {
            this.mAdapter = adapter;
        }

        @Override
        public void run ()
        {
            try
            {
                XmlResourceParser parser = context.get().getResources().getXml(R.xml.pnd_purchases);
                // Checks the current event before advancing, so the END_DOCUMENT event ends the
                // loop; only START_TAG events are examined.
                for (;parser.getEventType()!=XmlPullParser.END_DOCUMENT;parser.next())
                {
                    switch (parser.getEventType())
                    {
                        case XmlPullParser.START_TAG:
                            final String tagName = parser.getName();
                            if (PNDPurchaseResource.PURCHASE.equals(tagName))
                            {
                                final String productid = parser.getAttributeValue(null, PNDPurchaseResource.PRODUCT_ID);
                                final String price  = parser.getAttributeValue(null, PNDPurchaseResource.PRICE);
                                final String url     = parser.getAttributeValue(null, PNDPurchaseResource.URL);

                                // If an attribute is missing, the constructor throws
                                // IllegalArgumentException. It is not caught here, so it escapes
                                // run() and neither adapter method is called.
                                final PNDPurchaseInfo pndPurchaseInfo = new PNDPurchaseInfo(productid, price, url);
                                mPNDPurchaseParams.put(productid, pndPurchaseInfo);
                            }
                            break;
                    }
                }
                // Hands over the shared cache map itself; getPNDPurchaseAttrebutes filters it into
                // a new map before the caller sees it.
                this.mAdapter.onResult(mPNDPurchaseParams);
            }
            catch (XmlPullParserException e)
            {
                // Entries put before the parse error stay in the cache, so a later request that
                // finds a non-empty cache filters them without re-reading.
                this.mAdapter.onError(ResultCode.ParsingError);
            }
            catch (IOException e)
            {
                // Read failures end the reader thread with this exception instead of reaching the
                // adapter.
                throw new RuntimeException("reading \"pnd_purchases.xml\" error", e);
            }
        }
    }
}
