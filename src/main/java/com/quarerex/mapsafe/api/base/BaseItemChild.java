package com.quarerex.mapsafe.api.base;

import com.quarerex.mapsafe.api.Item;

/**
 * abstract base class for Item's children inner classes that keep Item properties info
 * 
 */
public abstract class BaseItemChild {
    
    /**
     * Stays null until a subclass assigns it, so getParentItem returns null before then.
     */
    protected Item parentItem = null;
    
    /**
     * get reference to parent item
     * @return parent Item instance
     */
    public Item getParentItem() {
        return this.parentItem;
    }
    
}
