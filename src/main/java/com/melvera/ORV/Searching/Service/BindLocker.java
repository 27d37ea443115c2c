package com.melvera.ORV.Searching.Service;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handy utility class to bind to a Service all the bind/unbind/serviceConnection boiler
 * plate so you only need to implement the callbacks you care about.
 * This saves the client from having to type all the call backs when they don't need them.
 * 
 * Inherit this class and implement the callback methods you care about, then call BindLocker.bindToService
 * and unbindFromService to manage the connection.
 * 
 * E.G. class ConnectionManager extends BindLocker<MyServiceBinder, MyService ...
 * 
 *
 * @param <T> The service binder class
 * @param <C> The service class
 */
public class BindLocker<T extends IBinder, C extends Service> {
	
    public T mBinder = null;
    private final Activity mActivity;
    private final Class<C> mServiceClass;

    public BindLocker(Activity activity, Class<C> cls) {
    	mActivity = activity;
    	mServiceClass = cls;
	}

    /**
     * Bind/lock to the service
     */
    public final void bindToService() {
        // The service is created if it is not running, and mBinder stays null until the connection
        // callback arrives.
        mActivity.bindService(new Intent(mActivity, mServiceClass), mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unbind/unlock the service
     */
    public final void unbindFromService() {
        // Android does not call onServiceDisconnected for an explicit unbind, so this hook is a
        // subclass's only notice of it; it is skipped when never connected.
        if (mBinder != null) {
            onServiceDisconnecting(mBinder);
        }
        // Must follow bindToService on this instance, or Android throws IllegalArgumentException.
        mActivity.unbindService(mServiceConnection);
        mBinder = null;
    }
    
    protected void onServiceDisconnecting(T binder) {} // subclass

    protected void onServiceConnected(ComponentName className, T binder) {} // subclass

    protected void onServiceDisconnected(ComponentName className) {} // subclass

    // Connection established
    private final ServiceConnection mServiceConnection =  new ServiceConnection() {
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unchecked: T must match what the service's onBind returns, or the mismatch shows up
            // where the binder is used as T.
            mBinder = (T) service;
            BindLocker.this.onServiceConnected(className, mBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            // The subclass runs before mBinder is cleared.
            BindLocker.this.onServiceDisconnected(className);
            mBinder = null;
        }
    };
}
