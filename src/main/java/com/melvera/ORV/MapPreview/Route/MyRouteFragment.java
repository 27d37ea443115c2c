/*
 * Shows the active navigation route as a list of destinations and highlights it on the map. The
 * fragment binds to NavigatorService when it attaches; the connection only stores the
 * RouteDataProvider. Once the provider, host activity and map controller all exist, mInitAction
 * creates the highlight, sets up the bars and enables the buttons, and it posts mRunTripInit to
 * load the route. The cancel, pause and reverse buttons stay disabled until a provider is bound.
 * Cancel and reverse go through yes/no dialogs whose answers come back through onClick.
 */
package com.melvera.ORV.MapPreview.Route;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.MapPreview.TripContent.TripFieldName;
import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.NavigationService.RouteDataProvider;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.LazyAction;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicRect;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRouteFragment extends ListFragment implements BaseUserInteractionManager.ORVActivityOnClick{

   public interface MyRouteFragmentListener {
      void onMyRouteFragmentListItemSelected(Destinations.IDestination dest, String title);
      void        onMyRouteFragmentShowOnMap(GeographicCoord centre, GeographicRect rect);
   }

   /**
    * Argument keys read back in onListItemClick, configureControlbars and MyRouteAdapter, so the
    * values written by getBundle must use these same keys.
    */
   private static String BUNDLE_KEY_BACK_TEXT          = "BUNDLE_KEY_BACK_TEXT";
   private static String BUNDLE_KEY_ALLOW_DETAILS      = "BUNDLE_KEY_ALLOW_DETAILS";


   private MyRouteFragmentListener mListener = null;
   private MapController  mMapController     = null;
   private RouteDataProvider mProvider       = null;
   private Destinations.IRoute mRoute        = null;
   /**
    * Bound to the main looper, so mRunTripInit runs on the UI thread whatever thread posts it.
    */
   private Handler   mHandler               = new Handler(Looper.getMainLooper());
   /**
    * Stays null until mInitAction runs, and is set back to null when the service disconnects;
    * setRoute skips map highlighting while it is null.
    */
   private RouteHighlight mHighlight        = null;

   public static Bundle getBundle(String backText, boolean allowDetails) {
      return getBundle(new Bundle(), backText, allowDetails);
   }

   /**
    * Fills a caller-supplied bundle in place and returns that same bundle, so the arguments can be
    * merged with other ones; allowDetails controls both list clicks and the row arrows.
    */
   public static Bundle getBundle(Bundle bundle, String backText, boolean allowDetails) {
      bundle.putString(BUNDLE_KEY_BACK_TEXT, backText);
      bundle.putBoolean(BUNDLE_KEY_ALLOW_DETAILS, allowDetails);
      return bundle;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_my_route, container, false);

      View button = v.findViewById(R.id.buttonCancel);
      // Disabled until update*Status finds a bound provider, so no dialog can be raised before the
      // service exists.
      button.setEnabled(false);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            BarManager bm = getBarManger();
            if (bm != null){
               bm.showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT,-1);
            }
         }
      });

      button = v.findViewById(R.id.buttonPause);
      button.setEnabled(false);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Toggles between pause and resume on the provider, then refreshes the icon so it
            // shows the action the next tap will take.
            if (mProvider != null){
               if(mProvider.isPaused()){
                  mProvider.keepOn();
                  updatePauseStatus();
               }
               else{
                  mProvider.pause();
                  updatePauseStatus();
               }
            }
         }
      });

      button = v.findViewById(R.id.buttonReverse);
      button.setEnabled(false);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            BarManager bm = getBarManger();
            if (bm != null){
               // The dialog id 200 must match the vertId test in onClick, or confirming does
               // nothing.
               bm.showYesNoDialog("Reverse current route?",200,-1);
            }
         }
      });



      return v;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      if (activity != null) {
         if (activity instanceof MyRouteFragmentListener) {
            mListener = (MyRouteFragmentListener) activity;
         }
      }
      // Binding is started here and undone in onDetach; BIND_AUTO_CREATE starts the service if it
      // is not already running.
      activity.bindService(new Intent(activity, NavigatorService.class), mConntextion, Context.BIND_AUTO_CREATE);
   }

   @Override
   public void onStart() {
      super.onStart();
      // Starts the deferred setup; see mInitAction for the conditions it waits on.
      mInitAction.actionDelayed();
   }

   @Override
   public void onDetach() {
      super.onDetach();
      if (mHighlight != null) {
         mHighlight.clear();
      }

      mInitAction.destroy();
      // Drops any pending mRunTripInit so setRoute cannot run after the fragment has detached.
      mHandler.removeCallbacksAndMessages(null);

      destroyControlBars(getBarManger());

      getActivity().unbindService(mConntextion);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      // ListView positions count header views but adapter indices do not, so headers are
      // subtracted; with one header, a tap at position 3 selects adapter item 2.
      position -= getListView().getHeaderViewsCount();
      boolean allowed = true;
      if (getArguments() != null) {
         // Details default to allowed when there are no arguments or the key is absent.
         allowed = getArguments().getBoolean(BUNDLE_KEY_ALLOW_DETAILS, true);
      }
      if (allowed && (mListener != null)) {
         // Assumes setRoute has already set mRoute, because its name is passed as the title.
         mListener.onMyRouteFragmentListItemSelected((Destinations.IDestination) getListAdapter().getItem(position), mRoute.getName());
      }
   }

   private BarManager getBarManger() {
      BarManager result = null;
      Activity activity = getActivity();
      // Returns null when the fragment is detached or the host is not a BaseORVActivity; every
      // caller checks for null.
      if (activity != null && activity instanceof BaseORVActivity) {
         result = ((BaseORVActivity) activity).getBarManager();
      }
      return result;
   }

   @SuppressLint("NewApi")
   private void configureControlbars(BarManager bm) {
      if (bm != null) {
         bm.addStandardTopBar(true);
         ControlBar tb = bm.getTopBar();
         if (getArguments() != null) {
            // Back text defaults to an empty string when the key is missing.
            tb.setBackText(getArguments().getString(BUNDLE_KEY_BACK_TEXT, ""));
         }
         bm.addStandardBottomBar();
         bm.getBottomBar();

      }
   }

   private void destroyControlBars(BarManager bm) {
   }

   private void updatePauseStatus(){
      // Requires the fragment view to exist, which holds after onCreateView; paused shows the play
      // icon and running shows the pause icon.
      View v = getView().findViewById(R.id.buttonPause);
      if (mProvider != null){
         v.setEnabled(true);
         if(mProvider.isPaused()){
            ((ImageView)v).setImageResource(R.drawable.video_play_icon_selector);
         }
         else{
            ((ImageView)v).setImageResource(R.drawable.i_route_pause);
         }
      }
      else{
         v.setEnabled(false);
      }
   }

   private void updateCancelStatus(){
      View v = getView().findViewById(R.id.buttonCancel);
      // Cancel needs an actual route, while reverse only needs a bound provider.
      if (mProvider != null && mProvider.getRoute() != null ){
         v.setEnabled(true);
      }
      else{
         v.setEnabled(false);
      }
   }

   private void updateReverseStatus(){
      View v = getView().findViewById(R.id.buttonReverse);
      if (mProvider != null ){
         v.setEnabled(true);
      }
      else{
         v.setEnabled(false);
      }
   }

   /**
    * Reads the route from the provider instead of the parameter; currentIndex is passed to the
    * highlight.
    */
   private void setRoute(Destinations.IRoute route, int currentIndex) {
      mRoute = mProvider.getRoute();

      if ((mHighlight != null)) {
         mHighlight.highlight(mRoute, currentIndex);
         if (mListener != null) {
            // The map is asked to show the highlight's bounding rectangle, centred on its own
            // centre.
            mListener.onMyRouteFragmentShowOnMap(mHighlight.getRect().getCentre(), mHighlight.getRect());
         }
      }

      createAdapter(mRoute);

      BarManager bm = getBarManger();
      if ((mRoute != null) && (bm != null)) {
         ControlBar tb = bm.getTopBar();
         tb.setTitle(mRoute.getName());
      }
   }

   /**
    * Clears the list and the map overlay; the highlight is only rebuilt the next time mInitAction
    * runs.
    */
   private void removedRoute() {
      setListAdapter(null);
      mRoute = null;
      if (mHighlight != null) {
         mHighlight.clear();
      }
      mHighlight = null;
   }

   private void createAdapter(Destinations.IRoute route) {
      // Maps each TripFieldName to a view id inside orv_route_item; MyRouteAdapter.bindView is
      // then called per mapped field.
      Map<TripFieldName, Integer> mappings = new HashMap<TripFieldName, Integer>();
      mappings.put(TripFieldName.FIELD_TITLE, R.id.track_or_waypoint_name);
      mappings.put(TripFieldName.FIELD_TYPE, R.id.track_or_waypoint_icon);
      mappings.put(TripFieldName.FIELD_NEXT, R.id.next_icon);
      mappings.put(TripFieldName.FIELD_CHECKBOX, R.id.orvTripContentItemCheckBoxContainer);
      mappings.put(TripFieldName.FIELD_DISTANCE, R.id.distance);

      @SuppressLint("InflateParams")
      ListAdapter adapter = new MyRouteAdapter(getActivity(), R.layout.orv_route_item, mappings, Destinations.getVisibleList(route));
      setListAdapter(adapter);
   }

   private Runnable mRunTripInit = new Runnable() {

      @Override
      public void run() {
         setRoute(mProvider.getRoute(), mProvider.getCurrentDestinationIndex());
      }

   };

   /**
    * isReady needs a bound provider, an attached activity and a map fragment with a controller,
    * and caches that controller for run. The cast assumes the host is a BaseORVMapActivity.
    */
   private final LazyAction mInitAction = new LazyAction() {

      @Override
      protected boolean isReady() {
         boolean result = (mProvider != null) && (getActivity() != null);
         if (result) {
            BaseORVMapActivity activtiy = (BaseORVMapActivity) getActivity();
            if (activtiy.getMapFragment() != null) {
               mMapController = activtiy.getMapFragment().getMapController();
               result = (mMapController != null);
            } else {
               result = false;
            }
         }
         return result;
      }

      @Override
      protected void run() {
         mHighlight = new RouteHighlight(mMapController);
         // Posted rather than called directly, so the route is loaded on the main thread after the
         // bars and button states below are set.
         mHandler.post(mRunTripInit);

         configureControlbars(getBarManger());
         updateCancelStatus();
         updatePauseStatus();
         updateReverseStatus();
      }

   };

   private final ServiceConnection mConntextion = new ServiceConnection() {

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // The provider is gone, so the route view is cleared and every button is disabled again.
         mProvider = null;
         removedRoute();
         updateCancelStatus();
         updatePauseStatus();
         updateReverseStatus();
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // Only stores the provider; the UI is filled in by mInitAction once its other conditions
         // hold.
         mProvider = ((NavigatorService.LocalBinder) binder).getRouteData();
      }
   };

   /**
    * Binds one destination per row; distances are measured from the position captured at
    * construction or at the last notifyDataSetChanged, not from a live location.
    */
   public final class   MyRouteAdapter extends BaseBindingAdapter<Destinations.IDestination, TripFieldName> {

      private GeographicCoord mCurrentPos       = UIUtils.getCurrentLoaction();
      private final List<Destinations.IDestination> mList;
      private boolean bShowArrows = true;


      public MyRouteAdapter(Context context, int resource, Map<TripFieldName, Integer> mappings, List<Destinations.IDestination> list) {
         super(context, resource, mappings);
         mList = list;

         if (getArguments() != null) {
            // Row arrows follow the same allow-details flag as clicks, so rows hide their arrow
            // when they cannot be opened.
            bShowArrows = getArguments().getBoolean(BUNDLE_KEY_ALLOW_DETAILS, true);
         }

      }

      @Override
      public int getCount() {
         return mList.size();
      }

      @Override
      public Destinations.IDestination getItem(int position) {
         return mList.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Uses the row position as the id, so ids are not stable if the list changes.
         return position;
      }

      @Override
      public void   notifyDataSetChanged() {
         // Refreshes the reference position before the rows are rebound, so redrawn distances use
         // the current location.
         mCurrentPos = UIUtils.getCurrentLoaction();
         super.notifyDataSetChanged();
      }

      @Override
      protected void bindView(int position, View view, TripFieldName field, Destinations.IDestination item) {
         switch (field) {
            case FIELD_TITLE :
               TextView tv = (TextView) view;
               tv.setText(item.getName());
               break;
            case FIELD_TYPE:
               view.setVisibility(View.VISIBLE);
               switch (item.getType()) {
                  case WAYPOINT:
                     // A WaypointDestination passes its entity's POI flag to the skin lookup; any
                     // other waypoint is treated as a POI, and special and track items are treated
                     // as non-POI.
                     if (item instanceof Destinations.WaypointDestination) {
                        ((ORVImageView)view).setImageFromSkin(item.getMnemonic(),((Destinations.WaypointDestination)item).getEntity().IsPOI());
                     } else {
                        ((ORVImageView) view).setImageFromSkin(item.getMnemonic(), true);
                     }
                     break;
                  case SPECIAL:
                     ((ORVImageView)view).setImageFromSkin(item.getMnemonic(),false);
                     break;
                  case TRACK:
                     ((ORVImageView)view).setImageFromSkin(item.getMnemonic(),false);
                     break;
                  default:
                     ((ImageView) view).setImageBitmap(null);
                     break;
               }
               break;
            case FIELD_NEXT:
               view.setVisibility(bShowArrows ? View.VISIBLE : View.GONE);
               break;
            case FIELD_CHECKBOX:
               // The checkbox container is always hidden in this list.
               view.setVisibility(View.GONE);
               break;
            case FIELD_DISTANCE:
               // The spherical distance is truncated to a whole number, then the first two strings
               // from getDistanceStrings are joined with a space.
               long dist = (long)GeographicDistance.calculateSphericalDistance(mCurrentPos, item.getPosition().toGeographicCoord());
               String sDist[] = UIUtils.getDistanceStrings(dist, true);
               ((TextView)view).setText(sDist[0] + " " + sDist[1]);
               break;

         }
      }
   }

   /**
    * Callback for the yes/no dialogs shown by this fragment.
    *
    * @param horizId id of the clicked dialog button (5172351 confirms)
    * @param vertId  id of the dialog: the cancel route message, or 200 for reversing
    */
   @Override
   public void onClick(int horizId, int vertId) {
      // Both dialogs act only on button id ID_YES_BUTTON_ID. After the request is sent the activity is
      // closed.
      if ((vertId == R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT) && (horizId == BaseUserInteractionManager.ID_YES_BUTTON_ID)) {
         GuidanceAndAlarmNotifier.sendCancelRoute(getActivity());
         getActivity().finish();
      } else if ((vertId == 200) && (horizId == BaseUserInteractionManager.ID_YES_BUTTON_ID)) {
         GuidanceAndAlarmNotifier.sendReverseRoute(getActivity());
         getActivity().finish();
      }
   }

}
