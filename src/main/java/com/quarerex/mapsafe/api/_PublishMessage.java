/*
 * Builds a publication message as a system item. create inserts a row with a new UUID and the
 * publication object type under the system items URI. It then wraps the returned row id in a
 * message object and attaches text attributes: the referenced item's entity id, the channel and
 * one attribute per recipient.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A message published to a channel and to a list of recepients.  
 *
 */
class _PublishMessage extends Item {
	
	@Override
	protected Uri getBaseContentUri() {
		// Messages are stored and queried under the system items URI, not the base Item URI.
		return _PrivateContract.SystemItems.CONTENT_URI;
	}
    protected static String OBJECT_TYPE = "quarerex.com:publication";

	private static final String MESSAGE_ITEM_ID_KEY = "item";
	private static final String MESSAGE_PUBLISH_CHANNEL = "channel";

	
	private static final String MESSAGE_RECEPIENT_KEY = "to";


	public _PublishMessage(Mapsafe mapsafe, long id, String entityId,
			String title, String description, long created) {
		super(mapsafe, id, entityId, title, description, created);
	}
		
	protected static _PublishMessage create(Mapsafe mapsafe, String name, String description, String itemEntityID, byte[] content, String contentType, String channel, String[] recepients){
		String entityId = _Utils.generateUUID();
		// The creation time is passed only to the in-memory object and is never put into the
		// inserted values.
		long created=System.currentTimeMillis();
		ContentValues contentValues = new ContentValues(3);
		contentValues.put("name", name);
		contentValues.put("description", description);		
		contentValues.put("entity_id", entityId);
		contentValues.put("object_type", OBJECT_TYPE);

		Uri uri = mapsafe.insert(_PrivateContract.SystemItems.CONTENT_URI, contentValues);
		// parseId takes the trailing number of the returned URI; for example, a URI ending in
		// systemItems/42 yields 42.
		long id = ContentUris.parseId(uri);		
		_PublishMessage msg=new _PublishMessage(mapsafe,id,entityId,name,description, created);	
	
		msg.createAttribute(MESSAGE_ITEM_ID_KEY, "Message Object ID", itemEntityID, Attribute.AttributeType.text);
		msg.createAttribute( MESSAGE_PUBLISH_CHANNEL, "Publish Channel", channel, Attribute.AttributeType.text);
		// A null recipient array produces only the item and channel attributes. Each recipient
		// gets its own attribute under the same key "to", so three recipients add three "to"
		// attributes.
		if (recepients!= null) {
			for (String recepient: recepients) {
				msg.createAttribute(MESSAGE_RECEPIENT_KEY,"Publish Recepient", recepient, Attribute.AttributeType.text );
			}
		}
		
		return msg;		
	}
	
	

}
