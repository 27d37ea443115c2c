/*
 * Turns the "deals" values of a key-value location record into deal objects. Each value is a
 * separate XML document parsed with SAX by PlaceInfoDealsXMLHandler, which fills the shared result
 * list. The results of every document are concatenated in order. Each deal carries its own list of
 * purchase options.
 */
package com.melvera.ORV.PlaceInfo;

import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class PlaceInfoDeal {
	private final static String TAG = "PlaceInfoDeal";
	public String mID;
	public String mType;
	public String mName;
	public String mTitle;
	public String mDescription;
	public String mImageURL;
	public String mCurrency;
	public Date mStartTime;
	public Date mExpireTime;
	public String mURL;
	public ArrayList<DealOptionInfo> mDealOptList;
	
	/**
	 * A null record returns null. A record without "deals" returns an empty list. Two values
	 * yielding 2 and 1 deals return a list of 3.
	 */
	public static List<PlaceInfoDeal> parseLocationInfo(IKeyValuePairs loc){
		 if (loc == null) {
	            Logger.e(TAG, "Can't parse null object");
	            return null;
	        }
		 ArrayList<PlaceInfoDeal> dealsList = new ArrayList<PlaceInfoDeal>();		
		 if (loc.doesKeyExist("deals")) {
            long deals_count = loc.numberOfValuesForKey("deals");
            for (long i = 0; i < deals_count; i++) {
                String deals_xml = loc.valueForKeyAtIndex("deals", i);
                List<PlaceInfoDeal> deals = parseDealXML(deals_xml);
                dealsList.addAll(deals);
            }
        }
		 return dealsList;	
	}

	/**
	 * Any parse failure, including a null input, is caught and logged as a stack trace. The list
	 * is still returned holding whatever the handler added before the failure.
	 */
	private static List<PlaceInfoDeal> parseDealXML(String xml_data) {
		List<PlaceInfoDeal> dealsList = new ArrayList<PlaceInfoDeal>();
		try {
			// getBytes() uses the platform default charset, so the XML bytes depend on that
			// encoding.
			ByteArrayInputStream is = new ByteArrayInputStream(xml_data.getBytes());
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// External entities and external DTD loading are turned off before the parser is
			// created.
			setFeatureIfSupported(spf, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(spf, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			PlaceInfoDealsXMLHandler handler = new PlaceInfoDealsXMLHandler(dealsList);
			saxParser.parse(is, handler);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dealsList;
	}

	/**
	 * A factory that rejects a feature only logs it, so parsing continues with the parser's own
	 * defaults.
	 */
	private static void setFeatureIfSupported(SAXParserFactory spf, String name, boolean value) {
		try {
			spf.setFeature(name, value);
		} catch (Exception e) {
			Logger.e(TAG, "XML parser feature not supported: " + name);
		}
	}
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing PlaceInfoDeal.
	 */
	public class DealOptionInfo {
		public String mName;
		public String mTitle;
		public int mPrice;
		public String mPriceFormatted;
		public int mOriginalPrice;
		public String mOriginalPriceFormatted;
		public boolean mIsQuantityLimited;
		public int mRemainCount;
		public String mPurchaseURL;
		/**
		 * The defaults are zero prices, not quantity-limited, and a remaining count of -1.
		 */
		public DealOptionInfo() {
			this.mPrice = 0;
			this.mOriginalPrice = 0;
			mIsQuantityLimited = false;
			this.mRemainCount = -1;
		}

	}
	
}
