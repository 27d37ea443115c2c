package com.quanotra.SmartEco;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry holding at most one object per class, so that objects set up on one thread
 * (e.g. the QuareRex resources) can be found from others.
 */
public final class SingletonObjectRegistry {

    /**
     * How long getObjectWait waits for an object that is not registered yet.
     */
    private static final long WAIT_TIMEOUT_MS = 10000;

    private static final SingletonObjectRegistry sInstance = new SingletonObjectRegistry();

    private final Map<Class<?>, Object> mObjects = new HashMap<Class<?>, Object>();

    private SingletonObjectRegistry() {
    }

    public static SingletonObjectRegistry getInstance() {
        return sInstance;
    }

    /**
     * Registers the object under its own class, replacing any object registered there before, and
     * wakes the callers waiting for it.
     */
    public synchronized void registerObject(Object object) {
        mObjects.put(object.getClass(), object);
        notifyAll();
    }

    public synchronized void unregisterObject(Class<?> objectClass) {
        mObjects.remove(objectClass);
    }

    /**
     * @return the object registered under the class, or null
     */
    public synchronized <T> T getObject(Class<T> objectClass) {
        return objectClass.cast(mObjects.get(objectClass));
    }

    /**
     * Waits up to WAIT_TIMEOUT_MS for an object of the class to be registered.
     * 
     * @return the object, or null when none was registered in time or the wait was interrupted
     */
    public synchronized <T> T getObjectWait(Class<T> objectClass) {
        long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        T object = getObject(objectClass);
        while (object == null) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            object = getObject(objectClass);
        }
        return object;
    }
}
