/*
 * startElement clears the text buffer and opens a deal or an option, characters collects the
 * element's text, and endElement trims it and either closes the open deal or option or writes the
 * text into one field. mDeal and mOption are the only parse state: a field goes to the open option
 * if there is one, otherwise to the open deal, and elements outside any deal are ignored. A deal
 * reaches the list only when its end tag is seen.
 */
package com.melvera.ORV.PlaceInfo;

import com.melvera.ORV.Util.ISO8601DateParser;
import com.quanotra.SmartEco.Util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SAX handler for one deals document. Each &lt;deal&gt; element becomes a PlaceInfoDeal appended to
 * the list handed in; its child elements fill the fields of the same name (id, type, name, title,
 * description, image_url, currency, start_time, expire_time, url), and each &lt;option&gt; inside
 * it becomes a DealOptionInfo (name, title, price, price_formatted, original_price,
 * original_price_formatted, quantity_limited, remain_count, purchase_url). Times are ISO 8601.
 * A number or time that does not parse leaves the field at its default.
 */
class PlaceInfoDealsXMLHandler extends DefaultHandler {
	private final static String TAG = "PlaceInfoDealsXMLHandler";

	private final List<PlaceInfoDeal> mDealsList;
	/**
	 * Non-null from a deal's start tag to its end tag; fields outside this span are dropped.
	 */
	private PlaceInfoDeal mDeal = null;
	private PlaceInfoDeal.DealOptionInfo mOption = null;
	/**
	 * The parser may call characters several times for one element, so the pieces are joined here
	 * and read at endElement.
	 */
	private final StringBuilder mText = new StringBuilder();

	PlaceInfoDealsXMLHandler(List<PlaceInfoDeal> dealsList) {
		mDealsList = dealsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		final String name = elementName(localName, qName);
		// Cleared at each start tag, so a parent's text before its first child never ends up in
		// the child's value.
		mText.setLength(0);
		if ("deal".equals(name)) {
			mDeal = new PlaceInfoDeal();
			// The option list is made with the deal, so a deal without options has an empty list
			// rather than null.
			mDeal.mDealOptList = new ArrayList<PlaceInfoDeal.DealOptionInfo>();
		} else if ("option".equals(name) && mDeal != null) {
			// Only made while a deal is open; an option outside any deal stays null, and its
			// children are then ignored.
			mOption = mDeal.new DealOptionInfo();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		final String name = elementName(localName, qName);
		// Trimming drops the layout whitespace, for example "\n  25\n" becomes "25" before
		// parseInt sees it.
		final String text = mText.toString().trim();
		mText.setLength(0);
		if ("deal".equals(name)) {
			if (mDeal != null) {
				mDealsList.add(mDeal);
			}
			mDeal = null;
		} else if ("option".equals(name)) {
			if (mDeal != null && mOption != null) {
				mDeal.mDealOptList.add(mOption);
			}
			mOption = null;
		} else if (mOption != null) {
			setOptionField(name, text);
		} else if (mDeal != null) {
			setDealField(name, text);
		}
	}

	private void setDealField(String name, String text) {
		if ("id".equals(name)) {
			mDeal.mID = text;
		} else if ("type".equals(name)) {
			mDeal.mType = text;
		} else if ("name".equals(name)) {
			mDeal.mName = text;
		} else if ("title".equals(name)) {
			mDeal.mTitle = text;
		} else if ("description".equals(name)) {
			mDeal.mDescription = text;
		} else if ("image_url".equals(name)) {
			mDeal.mImageURL = text;
		} else if ("currency".equals(name)) {
			mDeal.mCurrency = text;
		} else if ("start_time".equals(name)) {
			mDeal.mStartTime = parseDate(text);
		} else if ("expire_time".equals(name)) {
			mDeal.mExpireTime = parseDate(text);
		} else if ("url".equals(name)) {
			mDeal.mURL = text;
		}
	}

	private void setOptionField(String name, String text) {
		if ("name".equals(name)) {
			mOption.mName = text;
		} else if ("title".equals(name)) {
			mOption.mTitle = text;
		} else if ("price".equals(name)) {
			// The current value is the fallback, so "12.50" or empty text leaves an earlier price
			// in place.
			mOption.mPrice = parseInt(text, mOption.mPrice);
		} else if ("price_formatted".equals(name)) {
			mOption.mPriceFormatted = text;
		} else if ("original_price".equals(name)) {
			mOption.mOriginalPrice = parseInt(text, mOption.mOriginalPrice);
		} else if ("original_price_formatted".equals(name)) {
			mOption.mOriginalPriceFormatted = text;
		} else if ("quantity_limited".equals(name)) {
			// Only "true", in any case, gives true; "1" or "yes" give false.
			mOption.mIsQuantityLimited = Boolean.parseBoolean(text);
		} else if ("remain_count".equals(name)) {
			mOption.mRemainCount = parseInt(text, mOption.mRemainCount);
		} else if ("purchase_url".equals(name)) {
			mOption.mPurchaseURL = text;
		}
	}

	private static String elementName(String localName, String qName) {
		// A parser without namespace support may pass an empty localName, in which case qName
		// holds the element name.
		return (localName == null || localName.isEmpty()) ? qName : localName;
	}

	private static int parseInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			Logger.e(TAG, "not a number: " + text);
			return defaultValue;
		}
	}

	private static Date parseDate(String text) {
		try {
			return ISO8601DateParser.parse(text);
		} catch (ParseException e) {
			Logger.e(TAG, "not a date: " + text);
			// Unlike parseInt, a bad time gives null, which replaces any value the field had.
			return null;
		}
	}
}
