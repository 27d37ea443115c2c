package com.solrelio.weblink.sdk;

import android.content.Context;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the WebLink head-unit SDK's entry point WEBLINK (another maker's SDK, not built
 * here; this project's own WebLink files are com.solrelio.weblink.core and sdk.webview in
 * src/main/java). Only the members the app calls. No head unit is attached to this machine, so no
 * client ever connects: isConnectedToClient() is false and registered listeners are never called.
 */
public final class WEBLINK {

    public interface IConnectionListener {
        void onClientConnected();

        void onClientDisconnected();
    }

    public static final WEBLINK instance = new WEBLINK();

    private final Set<IConnectionListener> mListeners = new LinkedHashSet<IConnectionListener>();
    private int mUiMode;

    private WEBLINK() {
    }

    public void init(Context context) {
    }

    public synchronized int getUiMode() {
        return mUiMode;
    }

    public synchronized void setUiMode(int uiMode) {
        mUiMode = uiMode;
    }

    public boolean isConnectedToClient() {
        return false;
    }

    /**
     * Asks the head unit to bring this app forward; with no head unit there is no one to ask.
     */
    public void requestActivation() {
    }

    /**
     * Asks the head unit to show its home app; with no head unit there is no one to ask.
     */
    public void activateHomeApp() {
    }

    public synchronized void registerConnectionListener(IConnectionListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unregisterConnectionListener(IConnectionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Shows the head unit's keyboard for the view; only called while a client is connected.
     */
    public void showKeyboard(View view) {
    }

    public void hideKeyboard() {
    }
}
