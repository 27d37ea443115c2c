/*
 * Builds lazy loaders for tracks, waypoints and trips that keep only a numeric id and fetch the
 * full entity from the matching data provider when createEntity is called. A shared base checks
 * the id once, in its constructor, and rejects a null or negative id with
 * IllegalArgumentException. Each subclass supplies the validity rule and the provider lookup.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

public class DestinationCreator {
  /**
   * Base for creators keyed by an id. isIdValid is called from this constructor before any
   * subclass fields are initialized, so an override must judge the id from its argument alone.
   */
  private static abstract class IDBasedEntityCreator<I, E> implements Destinations.DestinationBase.IEntityCreator<E> {
    protected final I id;

    protected abstract boolean isIdValid(I id);

    @Deprecated
    protected abstract I getIdfromEntity(E entity);

    public IDBasedEntityCreator(I id) {
      if (id == null)
        throw new IllegalArgumentException("Id must not be null");
      if (!isIdValid(id))
        throw new IllegalArgumentException("Id must be valid");
      this.id = id;
    }
  }

  public static class SimpleTrackCreator extends IDBasedEntityCreator<Integer, Track> {

    @Override
    protected boolean isIdValid(Integer id) {
      // Zero is accepted, while -1 makes the base constructor throw.
      return id >= 0;
    }

    @Override
    @Deprecated
    protected Integer getIdfromEntity(Track entity) {
      return entity.GetID();
    }

    public SimpleTrackCreator(Track track) {
      // The track's id is read at once, and the creator keeps no reference to the track itself.
      this(track.GetID());
    }

    public SimpleTrackCreator(int trackId) {
      super(trackId);
    }

    @Override
    public Track createEntity() {
      // The provider fills an empty Track in place. A failed lookup yields null rather than a
      // half-filled object.
      Track obj = new Track();
      if (!TrackDataProvider.GetObjectById(id, obj))
        obj = null;
      return obj;
    }
  }

  public static class SimpleWaypointCreator extends IDBasedEntityCreator<Integer, Waypoint> {
    public SimpleWaypointCreator(Waypoint waypoint) {
      this(waypoint.GetID());
    }

    public SimpleWaypointCreator(int waypointID) {
      super(waypointID);
    }

    @Override
    public Waypoint createEntity() {
      Waypoint obj = new Waypoint();
      if (!WaypointDataProvider.GetObjectById(id, obj))
        obj = null;
      return obj;
    }

    @Override
    protected boolean isIdValid(Integer id) {
      return id >= 0;
    }

    @Override
    @Deprecated
    protected Integer getIdfromEntity(Waypoint entity) {
      return entity.GetID();
    }
  }

  public static class SimpleTripCreator extends IDBasedEntityCreator<Integer, Trip> {

    @Override
    protected boolean isIdValid(Integer id) {
      return id >= 0;
    }

    @Override
    @Deprecated
    protected Integer getIdfromEntity(Trip entity) {
      return entity.GetID();
    }

    public SimpleTripCreator(Trip trip) {
      this(trip.GetID());
    }

    public SimpleTripCreator(int tripId) {
      super(tripId);
    }

    @Override
    public Trip createEntity() {
      Trip obj = new Trip();
      if (!TripDataProvider.GetObjectById(id, obj))
        obj = null;
      return obj;
    }


  }
}
