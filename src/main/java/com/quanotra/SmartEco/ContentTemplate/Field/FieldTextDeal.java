/*
 * Turns the XML stored under the data wrapper's "deals" key into a one-line deal text shown in a
 * TextView. The inner Deal class parses that XML with a SAX handler, which writes each recognised
 * tag's text straight into Deal's fields; bindView then reads those fields to build the text. A
 * deal counts as valid only when it has a non-empty name or description. Only a valid deal makes
 * the view visible and the bind return true.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FieldTextDeal implements IField<IDataWrapper> {
	public final static String FIELD_ID = "FieldTextDeal";

	/**
	 * The nested handler fills these fields during construction. Any field whose tag is absent, or
	 * appears after the first closing deal tag, stays null.
	 */
	private class Deal {
		private String mID;
		private String mName;
		private String mDescription;
		private Date mStartTime;
		private Date mExpireTime;
		private String mURL;
		private String mImageURL;
		private String mCurrency;
		private boolean mIsValid = false;

		private final class DealXMLHandler extends DefaultHandler {
			private static final String TAG_DEAL = "deal";

			private static final String DEAL_TAG_DESCRIPTION = "description";
			private static final String DEAL_TAG_URL = "url";
			private static final String DEAL_TAG_EXPIRETIME = "exp_time";
			private static final String DEAL_TAG_STARTTIME = "start_time";
			private static final String DEAL_TAG_ID = "id";
			private static final String DEAL_TAG_IMAGEURL = "image_url";
			private static final String DEAL_TAG_CURRENCY = "currency";
			private static final String DEAL_TAG_NAME = "name";

			/**
			 * Holds the text collected since the most recent start tag. It is reset on every start
			 * tag, so a closing tag sees only the text that came after its last child element
			 * began.
			 */
			private String mTagValue;

			public DealXMLHandler() {
				mTagValue = new String();
			}

			// External entities are never loaded.
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty reader makes each external entity expand to no text.
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {

				mTagValue = new String();
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// After the first closing deal tag, mIsValid becomes true and every later tag is
				// skipped, so only the first deal in the XML is read.
				if (qName.equals(TAG_DEAL)) {
					mIsValid = true;
				} else {
					if (!mIsValid) {
						processDealInfoTags(qName);
					}
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// SAX may deliver one element's text in several chunks, so the chunks are appended
				// rather than assigned.
				mTagValue += new String(ch, start, length);
			}

			@Override
			public void endDocument() throws SAXException {
				// This overrides whatever endElement set. Validity is finally decided only by a
				// non-empty description or name, not by having seen a deal tag.
				if ((mDescription != null && !mDescription.isEmpty())
						|| (mName != null && !mName.isEmpty())) {
					mIsValid = true;
				} else {
					mIsValid = false;
				}

			}

			/**
			 * Expects year-month-day hours:minutes:seconds. On any parse failure it logs the text
			 * and returns null, which leaves that time unset.
			 */
			private Date convertStrToDate(String dateStr) {
				Date resultDate = null;
				try {

					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					resultDate = df.parse(dateStr);

				} catch (Exception e) {
					Logger.e(LOG_TAG,
							"Unrecognized data format: " + dateStr);
				}

				return resultDate;
			}

			/**
			 * Strips one pair of surrounding double quotes, e.g. "\"Half off\"" becomes "Half
			 * off". Any other value comes back unchanged.
			 */
			private String trimTagValue(String tagValue) {
				if (tagValue.startsWith("\"") && tagValue.endsWith("\"")) {
					return tagValue
							.substring(1, tagValue.lastIndexOf(34));
				}
				return tagValue;
			}

			/**
			 * Stores the trimmed text in the Deal field matching the tag name; unknown tag names
			 * are ignored.
			 */
			private void processDealInfoTags(String tagName) {
				mTagValue = trimTagValue(mTagValue);
				Assert.assertNotNull(mTagValue);

				if (tagName.equals(DEAL_TAG_ID)) {
					mID = mTagValue;
				} else if (tagName.equals(DEAL_TAG_DESCRIPTION)) {
					mDescription = mTagValue;
				} else if (tagName.equals(DEAL_TAG_NAME)) {
					mName = mTagValue;
				} else if (tagName.equals(DEAL_TAG_URL)) {
					mURL = mTagValue;
				} else if (tagName.equals(DEAL_TAG_IMAGEURL)) {
					mImageURL = mTagValue;
				} else if (tagName.equals(DEAL_TAG_CURRENCY)) {
					mCurrency = mTagValue;
				} else if (tagName.equals(DEAL_TAG_STARTTIME)) {
					mStartTime = convertStrToDate(mTagValue);
				} else if (tagName.equals(DEAL_TAG_EXPIRETIME)) {
					mExpireTime = convertStrToDate(mTagValue);
				}
			}

		}

		private static final String LOG_TAG = "DealParser";

		/**
		 * Parsing happens right here, on bytes in the platform default charset. Any parser error
		 * is logged and swallowed, so a failed parse leaves whatever fields were read before the
		 * failure.
		 */
		public Deal(final String dealXMLData) {
			ByteArrayInputStream is = new ByteArrayInputStream(
					dealXMLData.getBytes());
			try {
				SAXParser saxParser = SAXParserFactory.newInstance()
						.newSAXParser();
				DealXMLHandler xmlHandler = new DealXMLHandler();
				saxParser.parse(is, xmlHandler);
			} catch (Exception e) {
				Logger.e(LOG_TAG, "Error parsing deal");
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		public boolean IsValid() {
			return mIsValid;
		}

		public String getID() {
			return mID;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getName() {
			return mName;
		}

		public String getURL() {
			return mURL;
		}

		public String getImageURL() {
			return mImageURL;
		}

		public String getCurrency() {
			return mCurrency;
		}

		public Date getStartTime() {
			return mStartTime;
		}

		public Date getExpireTime() {
			return mExpireTime;
		}

	}

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		// A missing key, unparsable XML, or a deal without a name or description all fall through
		// to hiding the view and returning false.
		if (data.hasKey("deals")) {
			Deal deal = new Deal(data.getValueForKey("deals"));
			if (deal.IsValid()) {
				// The built text goes through Html.fromHtml, so markup inside the name or
				// description is interpreted rather than shown as is.
				String dealText = "";
				// Example: the name "Coffee" with the description "2 for 1" gives "Coffee - 2 for
				// 1". An empty name gives just the description.
				if (deal.getName() == null || deal.getName().isEmpty()) {
					dealText = deal.getDescription();
				} else {
					dealText = deal.getName();
					if ((deal.getDescription() != null && !deal
							.getDescription().isEmpty())) {
						dealText += " - " + deal.getDescription();
					}

				}
				
				((TextView) view).setText(Html.fromHtml(dealText));
				
				view.setVisibility(View.VISIBLE);
				return true;
			}
		}

		view.setVisibility(View.INVISIBLE);
		return false;
	}

}
