package com.quanotra.SmartEco.Persistence;

/**
 * The one-touch slots: each holds a persisted item (kept in the OneTouch safe) and a caption.
 */
public class PersistedOneTouch {

	private static final String KEY_ITEM = "onetouch.item.";
	private static final String KEY_CAPTION = "onetouch.caption.";
	private static final String KEY_COUNT = "onetouch.count";

	private final BackingEntity mBackingEntity;

	PersistedOneTouch(BackingEntity backingEntity) {
		mBackingEntity = backingEntity;
	}

	/**
	 * @return the number of slots up to the last one used
	 */
	public synchronized int getItemCount() {
		return (int) mBackingEntity.getLongAttribute(KEY_COUNT, 0);
	}

	/**
	 * @return the item in the slot (the caller releases it), or null when the slot is empty
	 */
	public PersistenceSearchResult getItem(int index) {
		String entityID;
		synchronized (this) {
			entityID = mBackingEntity.getAttribute(KEY_ITEM + index);
		}
		return entityID == null ? null : mBackingEntity.getBackingStore().loadSearchResult(entityID);
	}

	/**
	 * @return the caption of the slot, or null
	 */
	public synchronized String getItemCaption(int index) {
		return mBackingEntity.getAttribute(KEY_CAPTION + index);
	}

	/**
	 * Puts the (stored) item with the caption in the slot; a null item empties the slot.
	 */
	public synchronized void storeItemAtIndex(DataStore.Transaction transaction, PersistenceSearchResult item,
			String caption, int index) {
		BackingStore store = mBackingEntity.getBackingStore();
		String oldEntityID = mBackingEntity.getAttribute(KEY_ITEM + index);
		if (oldEntityID != null) {
			store.removeFromSafe(transaction, DataStore.OneTouchSafeName, oldEntityID);
		}
		String entityID = item == null ? null : item.getLocalUUID();
		if (entityID != null) {
			store.addToSafe(transaction, DataStore.OneTouchSafeName, item.getBackingEntity());
		}
		mBackingEntity.setAttribute(KEY_ITEM + index, entityID);
		mBackingEntity.setAttribute(KEY_CAPTION + index, entityID == null ? null : caption);
		int count = 0;
		for (int i = Math.max(getItemCount(), index + 1) - 1; i >= 0; --i) {
			if (mBackingEntity.getAttribute(KEY_ITEM + i) != null) {
				count = i + 1;
				break;
			}
		}
		mBackingEntity.setAttribute(KEY_COUNT, Integer.toString(count));
		mBackingEntity.store(transaction);
	}

	public synchronized void setItemCaption(DataStore.Transaction transaction, int index, String caption) {
		mBackingEntity.setAttribute(KEY_CAPTION + index, caption);
		mBackingEntity.store(transaction);
	}
}
