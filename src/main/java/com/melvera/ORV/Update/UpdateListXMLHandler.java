/*
 * Parses an XML bucket listing into a ListBucketResult by using android.sax element listeners.
 * parse registers listeners for the root, its MaxKeys and IsTruncated children, and each Contents
 * entry with its five children. While Xml.parse runs, these listeners fill the three shared
 * fields. The whole stream is read into a string first, and parse returns null on any failure.
 */
package com.melvera.ORV.Update;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateListXMLHandler extends DefaultHandler {
	private static final String TAG = "UpdateListXMLHandler";
	/**
	 * Each element below is matched only in this namespace; elements in another namespace or none
	 * fire no listener.
	 */
	private static final String UPDATE_NAMESPACE = "http://s3.amazonaws.com/doc/2006-03-01/";
	
	/**
	 * Shared state written by the listeners during Xml.parse; mContents is the entry currently
	 * being filled.
	 */
	private ListBucketResult mListBucketResult = new ListBucketResult();
	private ContentsList mContentsList = new ContentsList();
	private Contents mContents = new Contents();
	
	/**
	 * Returns the last assigned result: the one built with the handler until parse runs, and
	 * possibly partly filled data after a failed parse.
	 */
	public ListBucketResult getParsedList() {
		return mListBucketResult;
	}
	
	public ListBucketResult parse(InputStream is) {
		RootElement root = new RootElement(UPDATE_NAMESPACE, "ListBucketResult");
		// With requireChild, a root lacking MaxKeys or IsTruncated makes Xml.parse throw; that
		// exception is caught below and parse returns null.
		Element lbrMaxKeys = root.requireChild(UPDATE_NAMESPACE, "MaxKeys");
		Element lbrIsTruncated = root.requireChild(UPDATE_NAMESPACE, "IsTruncated");
		// Contents is optional and may repeat, but every occurrence must hold all five required
		// children.
		Element contentsElement = root.getChild(UPDATE_NAMESPACE, "Contents");
		Element contentsKey = contentsElement.requireChild(UPDATE_NAMESPACE, "Key");
		Element contentsLastModified = contentsElement.requireChild(UPDATE_NAMESPACE, "LastModified");
		Element contentsETag = contentsElement.requireChild(UPDATE_NAMESPACE, "ETag");
		Element contentsSize = contentsElement.requireChild(UPDATE_NAMESPACE, "Size");
		Element contentsStorageClass = contentsElement.requireChild(UPDATE_NAMESPACE, "StorageClass");
		
		root.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// Resetting at the root start keeps a reused handler from mixing entries from an
				// earlier parse.
				mListBucketResult = new ListBucketResult();
				mContentsList = new ContentsList();
			}
		});

		root.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				// The list is attached only when the root closes, so an aborted parse leaves it
				// unattached.
				mListBucketResult.setContentsList(mContentsList);
			}
		});

		lbrMaxKeys.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mListBucketResult.setMaxKeys(body);
			}
		});

		lbrIsTruncated.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mListBucketResult.setIsTruncated(body);
			}
		});
		
		contentsElement.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// A fresh Contents for each entry; the child text listeners fill it and the end
				// listener appends it.
				mContents = new Contents();
			}
		});
		
		contentsElement.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				mContentsList.add(mContents);
			}
		});
		
		contentsKey.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mContents.setKey(body);
			}
		});
		
		contentsLastModified.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mContents.setLastModified(body);
			}
		});
		
		contentsETag.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mContents.setETag(body);
			}
		});
		
		contentsSize.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mContents.setSize(body);
			}
		});
		
		contentsStorageClass.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				mContents.setStorageClass(body);
			}
		});
		
		try {
			// readLine drops line terminators, so lines are joined without separators and text
			// spread over lines runs together; bytes are decoded with the default charset.
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder xmlString = new StringBuilder();
			String line = null;
			while ((line = r.readLine()) != null) {
				xmlString.append(line);
			}
			// The stream is closed on both the success and failure paths.
			is.close();
			Log.i(TAG, "getList length : " + xmlString.length());
			Xml.parse(xmlString.toString(), root.getContentHandler());
			return mListBucketResult;
		} catch (Exception ex) {
			Log.i(TAG, "getList failed due to : " + ex.getMessage());
			try {
				is.close();
			} catch (Exception closeEx) {
				Log.i(TAG, "close failed due to : " + closeEx.getMessage());
			}
			return null;
		}
	}
}
