package com.melvera.ORV;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvera.ORV.Settings.SettingsHeadLessFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to provide external navigation
 */
public class NavigationManager
{
  /**
   * A weak reference keeps this manager from holding the activity alive. It starts empty, so
   * hasContext() is false until a context is given.
   */
  WeakReference<Context> mContext = new WeakReference<Context>(null);

  NavigationAppListener mNavListener = null;

  ArrayList<ApplicationInfo> mList = null;
  NavigateIntentBuilder mNavigateIntentBuilder = null;

  /**
   * Constructor for the NavigationManager
   */
  public NavigationManager(Context context)
  {
    if (context != null)
    {
      mContext = new WeakReference<Context>(context);
    }
  }

  /**
   * Called to set the navigation event listener to the specified listener defined in the
   * NavigationAppListener interface.
   */
  public void setNavListener(NavigationAppListener listener)
  {
    mNavListener = listener;
  }

  /**
   * Builds the list of navigation apps installed on the device
   * 
   * @return false if there is no context or the context is not an activity
   */
  public boolean populateNavList()
  {
      // Returns false with no context, and also when the context is not an Activity.
      boolean res = hasContext();
      if(res)
      {
      FragmentManager frManager = null;
      try {
        frManager = ((Activity)mContext.get()).getFragmentManager();
      }
      catch (ClassCastException ex)
      {
        res = false;
        Log.d("NavMan", "Context should be activity.");
      }

      if(frManager != null)
      {
        // The headless settings fragment is found by the tag "SETTINGS" and reused across calls
        // rather than added twice.
        Fragment fragment = frManager.findFragmentByTag("SETTINGS");
        Bundle args;

        if(fragment == null)
        {
          args = new Bundle();
        }
        else
        {
          args = fragment.getArguments();
        }
        args.putInt("SETTINGS", 0x49);

        if (fragment == null)
        {
          // A failure while adding is ignored. The listener is still set to the fragment and the
          // scan still runs.
          try
          {
            fragment = new SettingsHeadLessFragment();
            fragment.setArguments(args);
            frManager.beginTransaction().add(fragment, "SETTINGS").commit();
          }
          catch (Exception ex)
          {
          }
        }
        else
        {
          ((SettingsHeadLessFragment) fragment).executeNavigation();
        }
        // The fragment must implement NavigationAppListener, or this cast throws.
        setNavListener((NavigationAppListener) fragment);
        // Package names from the resource array are the candidates. The scan against installed
        // apps runs off the UI thread.
        new Navigation().execute(mContext.get().getResources().getStringArray(R.array.settings_map_navigation_values));
      }
      }
      return res;
  }

  public ArrayList<ApplicationInfo> getNavAppList()
  {
    return mList;
  }

  /**
   * Clears the context by setting the context variable to a null value
   */
  public void clearContext()
  {
    mContext = new WeakReference<Context>(null);
  }

  /**
   * Determines if the context variable has been set with a non-null value
   * 
   * @return true if a context is held
   */
  public boolean hasContext()
  {
    return mContext.get() != null;
  }

  /**
   * Called to initiate a navigation request to the app with the specified package name. If navigation
   * is initiated, sends a local broadcast which informs the application
   * that navigation has started
   * 
   * @return boolean that says whether the navigation request was successful
   */
  public boolean navigateTo(String packageName, double latitude, double longitude)
  {
    boolean ret = hasContext();
    if(ret)
    {
      // Built lazily with the context held at the first call, then kept for the life of this
      // manager.
      if (mNavigateIntentBuilder == null)
      {
        mNavigateIntentBuilder = new NavigateIntentBuilder(mContext.get());
      }
      Intent btnIntent = mNavigateIntentBuilder.create(packageName, latitude, longitude);
      if (btnIntent != null)
      {
        mContext.get().startActivity(btnIntent);
        // The "start" broadcast is sent only after an activity was launched, so listeners never
        // hear it for a null intent.
        Intent mIntent = new Intent("ACTION_EXTERNAL_NAVIGATION");
        mIntent.putExtra("method", "start");
        LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(mIntent);
        ret = true;
      }
      else
      {
        ret = false;
      }
    }
    return ret;
  }

  /**
   * A static method for initiating external navigation that doesn't require instantiating a
   * NavigationManager first
   * @return true if navigation startup was successful
   */
  public static boolean navigateTo(Context cntx, String packageName, double latitude, double longitude)
  {
    boolean ret = false;
    if(cntx != null)
    {
      // A new builder is made on every call, because there is no instance to cache it in.
      Intent btnIntent = new NavigateIntentBuilder(cntx).create(packageName, latitude, longitude);
      if (btnIntent != null)
      {
        cntx.startActivity(btnIntent);
        Intent mIntent = new Intent("ACTION_EXTERNAL_NAVIGATION");
        mIntent.putExtra("method", "start");
        LocalBroadcastManager.getInstance(cntx).sendBroadcast(mIntent);
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Called to stop the ongoing navigation. Sends a local broadcast to
   * notify that navigation has stopped
   */
  public void stopNavigation()
  {
    Intent mIntent = new Intent("ACTION_EXTERNAL_NAVIGATION");
    mIntent.putExtra("method", "stop");
    if (hasContext())
    {
      LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(mIntent);
    }
  }

  /**
   * A static method for stopping external navigation without having to instantiate a NavigationManager
   * first.
   */
  public static void stopNavigation(Context cntx)
  {
    Intent mIntent = new Intent("ACTION_EXTERNAL_NAVIGATION");
    mIntent.putExtra("method", "stop");
    LocalBroadcastManager.getInstance(cntx).sendBroadcast(mIntent);
  }

  /**
   * Async task for navigation application populating
   */
  class Navigation extends AsyncTask<String, Void, ArrayList<ApplicationInfo>>
  {
    /**
     * Keeps only installed apps that have a launch intent and whose package is among the
     * candidates, sorted by app name. A package that throws is logged and skipped.
     */
    private ArrayList<ApplicationInfo> checkForLaunchIntent(List<String> resolvedApp, Context contex)
    {
      ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
      PackageManager pm = contex.getPackageManager();
      List<ApplicationInfo> listInstalled = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      for(ApplicationInfo item : listInstalled)
      {
        try
        {
          if(pm.getLaunchIntentForPackage(item.packageName) != null)
          {
            if(resolvedApp.contains(item.packageName))
            {
              applist.add(item);
            }
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
      }

      Collections.sort(applist, new SettingsHeadLessFragment.AppNameComparator(contex));
      return applist;
    }


    @Override
    protected ArrayList<ApplicationInfo> doInBackground(String... params)
    {
      List<String> appList = new ArrayList<String>(Arrays.asList(params));
      return checkForLaunchIntent(appList, mContext.get());
    }

    @Override
    protected void onPostExecute(ArrayList<ApplicationInfo> applicationInfos)
    {
      super.onPostExecute(applicationInfos);
      // Runs on the UI thread. Afterwards the context is cleared, so later calls on this instance
      // report no context.
      mList = applicationInfos;
      mNavListener.listReadyNotification(applicationInfos);
      clearContext();
    }
  }

  /**
   * Interface for sending messages to the class implementing it when the list of navigation applications
   * is built (the listReadyNotification method)
   */
  public interface NavigationAppListener
  {
    public void listReadyNotification(ArrayList<ApplicationInfo> list);
  }
}
