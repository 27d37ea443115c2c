/*
 * Stores one update record as a small XML file in the app's external files directory and reads it
 * back. save writes an <update> root with six child elements, read parses them with a pull parser
 * and rebuilds an UpdateInfo, and isUpdate and clearUpdateInfo treat the file's existence as the
 * flag for a pending update. Every method works on the same file path, which is fixed when the
 * instance is built.
 */
package com.melvera.ORV.Update;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UpdateInfoSaver {

	/**
	 * Immutable record of one update; version and size are written as decimal text by save and
	 * parsed back into numbers by read.
	 */
	public static class UpdateInfo {
		private final int mVersion;
		private final String mDate;
		private final String mDetails;
		private final String mCheckSum;
		private final String mUploadPath;
		private final long mSize;
		public UpdateInfo(int version, String date, String details,
				String checkSum, String uploadPath, long size) {
			mVersion = version;
			mDate = date;
			mDetails = details;
			mCheckSum = checkSum;
			mUploadPath = uploadPath;
			mSize = size;
		}
		public int getVersion() {
			return mVersion;
		}
		public String getDate() {
			return mDate;
		}
		public String getDetails() {
			return mDetails;
		}
		public String getCheckSum() {
			return mCheckSum;
		}
		public String getUploadPath() {
			return mUploadPath;
		}
		public long getSize() {
			return mSize;
		}
	}

	private final String PATH;
	private static final String XML_ROOT = "update";
	private static final String XML_VERSION = "version";
	private static final String XML_DATE = "date";
	private static final String XML_DETAILS = "details";
	private static final String XML_CHECKSUM = "checksum";
	private static final String XML_UPLOAD_PATH = "path";
	private static final String XML_SIZE = "size";

	public UpdateInfoSaver(Context context) {
		PATH = context.getExternalFilesDir(null) + "/updateSetting.xml";
	}

	public boolean save(UpdateInfo info) {
		boolean status = true;
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter file = null;
		try {
			// FileWriter without append truncates an existing file, so each save replaces the
			// previous record instead of adding a second root element.
			file = new FileWriter(new File(PATH));
			serializer.setOutput(file);
			serializer.startDocument("UTF-8", true);
			// Read matches the children by name, so the order written here is not required when
			// reading.
			serializer.startTag("", XML_ROOT);
			serializer.startTag("", XML_VERSION);
			serializer.text(String.valueOf(info.getVersion()));
			serializer.endTag("", XML_VERSION);
			serializer.startTag("", XML_DATE);
			serializer.text(info.getDate());
			serializer.endTag("", XML_DATE);
			serializer.startTag("", XML_DETAILS);
			serializer.text(info.getDetails());
			serializer.endTag("", XML_DETAILS);
			serializer.startTag("", XML_CHECKSUM);
			serializer.text(info.getCheckSum());
			serializer.endTag("", XML_CHECKSUM);
			serializer.startTag("", XML_UPLOAD_PATH);
			serializer.text(info.getUploadPath());
			serializer.endTag("", XML_UPLOAD_PATH);
			serializer.startTag("", XML_SIZE);
			serializer.text(String.valueOf(info.getSize()));
			serializer.endTag("", XML_SIZE);
			serializer.endTag("", XML_ROOT);
			serializer.endDocument();
		} catch (IOException e) {
			status = false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
		return status;
	}

	/**
	 * Only checks that the file exists; its content is validated by read.
	 */
	public boolean isUpdate() {
		File xmlfile = new File(PATH);
		return xmlfile.exists();
	}

	public void clearUpdateInfo() {
		File xmlfile = new File(PATH);
		// The result of delete is ignored, so clearing when no file exists is not an error.
		xmlfile.delete();
	}

	public UpdateInfo read() {
		UpdateInfo info = null;
		FileReader file = null;
		String version = null;
		String date = null;
		String details = null;
		String checkSum = null;
		String path = null;
		String size = null;
		boolean failed = false;
		try {
			// A missing file throws FileNotFoundException before file is set, so the finally block
			// does nothing and failed makes read return null.
			file = new FileReader(PATH);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(file);
			// nextTag skips the XML declaration and whitespace; require throws if the first
			// element is not <update>.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, XML_ROOT);
			// readText leaves the parser on each known child's end tag, so for those children the
			// END_TAG that stops this loop is the root's closing tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals(XML_VERSION)) {
					version = readText(parser);
				} else if (parser.getName().equals(XML_DATE)) {
					date = readText(parser);
				} else if (parser.getName().equals(XML_DETAILS)) {
					details = readText(parser);
				} else if (parser.getName().equals(XML_CHECKSUM)) {
					checkSum = readText(parser);
				} else if (parser.getName().equals(XML_UPLOAD_PATH)) {
					path = readText(parser);
				} else if (parser.getName().equals(XML_SIZE)) {
					size = readText(parser);
				}
			}
		} catch (XmlPullParserException e) {
			failed = true;
		} catch (FileNotFoundException e) {
			failed = true;
		} catch (IOException e) {
			failed = true;
		} finally {
			if (file != null) {
				try {
					file.close();
					// An incomplete settings file is discarded
					if (version == null || path == null || size == null) {
						File xmlfile = new File(PATH);
						if (xmlfile.exists()) {
							xmlfile.delete();
						}
						return null;
					}
				} catch (IOException e) {
				}
			}
		}
		// Reached when the required fields were read but an error followed; null is returned and
		// the file is kept.
		if (failed) {
			return null;
		}
		// Text "12" becomes version 12 and "1048576" becomes size 1048576L.
		info = new UpdateInfo(Integer.valueOf(version), date,
				details, checkSum, path, Long.valueOf(size));
		return info;
	}

	/**
	 * For <date>v</date> this returns "v" and moves onto </date>; for an empty <date/> the first
	 * next() is already the end tag, so "" is returned without moving further.
	 */
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

}
