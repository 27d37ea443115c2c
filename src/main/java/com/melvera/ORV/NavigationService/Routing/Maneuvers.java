/*
 * Models the items of a route's maneuver list behind one interface, so a destination on the route,
 * an instruction from the guidance engine, or a caller-built maneuver can be shown and compared in
 * the same way. Each maneuver carries an ITimeAndDistanceProvider that computes time and distance
 * on demand. GuidanceInfoTimeAndDistanceProvider reads values for an instruction index from the
 * engine's guidance info, while P2PDistanceProvider measures straight spherical distance from the
 * current location. isEquals decides whether two maneuvers describe the same step, ignoring their
 * time and distance.
 */
package com.melvera.ORV.NavigationService.Routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * Class that contains method to work with maneuvers
 */
public class Maneuvers {

  /**
   * Distances are in meters and times in seconds. The two-argument methods write into holders the
   * caller supplies, and the FromPrevious variants measure the leg since the preceding maneuver
   * instead of the value to this maneuver.
   */
  public static interface ITimeAndDistanceProvider {
    void get(com.quanotra.mutable.MutableLong sec, com.quanotra.mutable.MutableLong meters);
    long getDistance();
    long getTime();
    void getFromPrevious(com.quanotra.mutable.MutableLong sec, com.quanotra.mutable.MutableLong meters);
    long getDistanceFromPrevious();
  }

  public static interface IManeuver {
    GuidanceInstruction.Type getType();

    GuidanceInstruction.Direction getDirection();

    Bitmap getIcon(GuidanceUtility.TurnIconGroup iconGroup,Context ctx);

    String getString();

    GeoPos getPosition();

    GeographicRect getRectangle();

    boolean isGuidance();

    boolean isOSM();

    boolean isOffroad();

    ITimeAndDistanceProvider getTimeAndDistance();

  }

  /**
   * Wraps a route destination and reads its name, position and icon from the destination on each
   * call, so changes to the destination show through. It is never reported as guidance.
   */
  public static class DestinationBasedManeuver implements IManeuver {
    private final ITimeAndDistanceProvider timeAndDistanceProvider;
    private final Destinations.IDestination destination;

    public DestinationBasedManeuver(Destinations.IDestination destination, ITimeAndDistanceProvider timeAndDistanceProvider) {
      this.destination = destination;
      this.timeAndDistanceProvider = timeAndDistanceProvider;
    }

    @Override
    public GuidanceInstruction.Type getType() {
      return GuidanceInstruction.Type.TYPE_DESTINATION;
    }

    @Override
    public GuidanceInstruction.Direction getDirection() {
      return GuidanceInstruction.Direction.DIRECTION_CENTER;
    }

    @Override
    public String getString() {
      return destination.getName();
    }

    @Override
    public GeoPos getPosition() {
      return destination.getPosition();
    }

    @Override
    public GeographicRect getRectangle() {
      GeographicRect rect;
      // Line-type destinations span from their start position to their finish position. Any other
      // origin yields a rectangle built from the single destination point.
      if (destination.getOrigin() == Destinations.EntityOrigin.LINE || destination.getOrigin() == Destinations.EntityOrigin.PATH_LINE) {
        final Destinations.ILinearDestination dest=(Destinations.ILinearDestination)destination;
        GeoPos start = dest.getStartPosition();
        GeoPos finaish = dest.getFinishPosition();
        rect = new GeographicRect(start.lon, start.lat, finaish.lon, finaish.lat);
      } else
        rect = new GeographicRect(destination.getPosition().lat, destination.getPosition().lon);
      return rect;
    }

    @Override
    public Bitmap getIcon(GuidanceUtility.TurnIconGroup iconGroup, Context context) {
      return Destinations.getIcon(destination,iconGroup,context);
    }

    @Override
    public boolean isGuidance() {
      return false;
    }

    @Override
    public ITimeAndDistanceProvider getTimeAndDistance() {
      return timeAndDistanceProvider;
    }

    public Destinations.IDestination getDestination() {
      return destination;
    }

    @Override
    public boolean isOSM() {
      return false;
    }

    @Override
    public boolean isOffroad() {
      // Only LINE origins count as offroad. PATH_LINE destinations are treated as linear in
      // getRectangle but report false here.
      return destination.getOrigin() == Destinations.EntityOrigin.LINE;
    }
  }

  /**
   * Captures type, direction and position from the engine instruction at construction, so later
   * changes to the instruction are not seen. A null instruction throws IllegalArgumentException.
   */
  public static class InstructionBasedManeuver implements IManeuver {
    private final String string;
    private final GuidanceInstruction.Type type;
    private final GuidanceInstruction.Direction direction;
    private final boolean isOSM;
    private final boolean isOffroad;
    private final GeoPos position;
    private final ITimeAndDistanceProvider timeAndDistanceProvider;

    public InstructionBasedManeuver(GuidanceInstruction instruction, ITimeAndDistanceProvider timeAndDistanceProvider, boolean isOffroad) {
      if (instruction == null)
        throw new IllegalArgumentException("");
      type = instruction.getType();
      direction = instruction.getDirection();

      String instructionString = instruction.getInstructionString();
      boolean isOsm = false;
      if (instructionString.indexOf("") != -1) {
        instructionString = instructionString.replaceFirst("", "");
        isOsm=true;
      }
      this.isOffroad = isOffroad;
      this.isOSM = isOsm;
      string = instructionString;
      position = new GeoPos(instruction.getLatLong());
      this.timeAndDistanceProvider = timeAndDistanceProvider;

    }

    @Override
    public GuidanceInstruction.Type getType() {
      return type;
    }

    @Override
    public GuidanceInstruction.Direction getDirection() {
      return direction;
    }

    @Override
    public Bitmap getIcon(GuidanceUtility.TurnIconGroup iconGroup, Context context) {
      // The resource id is chosen from the type, the direction and the requested icon group.
      // Without a context no bitmap can be decoded, so null is returned.
      final int iconId = GuidanceUtility.getInstructionTurnIcon(type, direction, iconGroup);
      if (context != null) {
        return BitmapFactory.decodeResource(context.getResources(), iconId);
      }
      return null;
    }

    @Override
    public String getString() {
      return string;
    }

    @Override
    public GeoPos getPosition() {
      return position;
    }

    @Override
    public GeographicRect getRectangle() {
      return new GeographicRect(position.lat,position.lon);
    }

    @Override
    public ITimeAndDistanceProvider getTimeAndDistance() {
      return timeAndDistanceProvider;
    }

    @Override
    public boolean isGuidance() {
      return true;
    }

    @Override
    public boolean isOSM() {
      return isOSM;
    }

    @Override
    public boolean isOffroad() {
      return isOffroad;
    }

  }

  /**
   * Maneuver whose fields are all given by the caller. Its icon is a drawable resource id that is
   * decoded again on each getIcon call.
   */
  public static class CustomManeuver implements IManeuver {

    private final String string;
    private final GeoPos position;
    private final GuidanceInstruction.Type type;
    private final GuidanceInstruction.Direction direction;
    private final boolean isOSM;
    private final boolean isOffroad;
    private final ITimeAndDistanceProvider timeAndDistanceProvider;
    private final int iconID;

    public CustomManeuver(String string, GeoPos position, boolean isOffroad, int iconID, ITimeAndDistanceProvider timeAndDistanceProvider) {
      // Short form for trail route points: the type is TYPE_TRAIL_ROUTE_MANEUVER, the direction is
      // center and isOSM is false.
      this(GuidanceInstruction.Type.TYPE_TRAIL_ROUTE_MANEUVER, GuidanceInstruction.Direction.DIRECTION_CENTER, string, position, false, isOffroad, iconID,timeAndDistanceProvider);
    }

    public CustomManeuver(GuidanceInstruction.Type type, GuidanceInstruction.Direction direction, String string, GeoPos position, boolean isOSM, boolean isOffroad, int iconID,
        ITimeAndDistanceProvider timeAndDistanceProvider) {
      this.type = type;
      this.direction = direction;
      this.string = string;
      this.position = position;
      this.isOSM = isOSM;
      this.isOffroad = isOffroad;
      this.iconID = iconID;
      this.timeAndDistanceProvider = timeAndDistanceProvider;
      
    }

    @Override
    public GuidanceInstruction.Type getType() {
      return type;
    }

    @Override
    public GuidanceInstruction.Direction getDirection() {
      return direction;
    }

    @Override
    public String getString() {
      return string;
    }

    @Override
    public Bitmap getIcon(GuidanceUtility.TurnIconGroup iconGroup, Context context) {
      return BitmapFactory.decodeResource(context.getResources(), iconID);
    }

    @Override
    public GeoPos getPosition() {
      return position;
    }

    @Override
    public GeographicRect getRectangle() {
      return new GeographicRect(position.lat, position.lon);
    }

    @Override
    public boolean isGuidance() {
      return false;
    }

    @Override
    public boolean isOSM() {
      return isOSM;
    }

    @Override
    public boolean isOffroad() {
      return isOffroad;
    }

    @Override
    public ITimeAndDistanceProvider getTimeAndDistance() {
      return timeAndDistanceProvider;
    }
  }

  /**
   * Reads time and distance for a fixed instruction index from the guidance info. The info is
   * retained here and handed to AutoReleasePool together with this provider.
   */
  public static class GuidanceInfoTimeAndDistanceProvider implements ITimeAndDistanceProvider {
    private final ActiveGuidanceManager.GuidanceInfo info;
    /**
     * Scratch holders reused by every call that returns a single value or needs the previous
     * instruction's figures. Each such call overwrites them.
     */
    private com.quanotra.mutable.MutableLong sec = new com.quanotra.mutable.MutableLong();
    private com.quanotra.mutable.MutableLong meters = new com.quanotra.mutable.MutableLong();
    private final long index;
    private final long prevIndex;

    public GuidanceInfoTimeAndDistanceProvider(ActiveGuidanceManager.GuidanceInfo info, long instructionIndex, long previousInstructionIndex) {
      this.info = info;
      if (info != null) {
        info.retain();
        com.melvera.ORV.NavigationService.Routing.AutoReleasePool.addToAutoRelease(this, info);
      }
      index = instructionIndex;
      prevIndex = previousInstructionIndex;
    }

    public GuidanceInfoTimeAndDistanceProvider(ActiveGuidanceManager.GuidanceInfo info, long instructionIndex) {
      // The previous index defaults to the one just before. For instruction 0 this gives -1, which
      // the FromPrevious methods treat as having no previous instruction.
      this(info, instructionIndex, instructionIndex - 1);
    }

    @Override
    public long getDistance() {
      info.getTimeAndDistanceToInstruction(index, sec, meters);
      return meters.mValue;
    }

    @Override
    public long getTime() {
      info.getTimeAndDistanceToInstruction(index, sec, meters);
      return sec.mValue;
    }

    @Override
    public void get(com.quanotra.mutable.MutableLong timeSeconds, com.quanotra.mutable.MutableLong distanceMeters) {
      // If either holder is null, the call returns without writing to the other.
      if (timeSeconds != null && distanceMeters != null)
        info.getTimeAndDistanceToInstruction(index, timeSeconds, distanceMeters);
    }

    @Override
    public void getFromPrevious(com.quanotra.mutable.MutableLong timeSeconds, com.quanotra.mutable.MutableLong distanceMeters) {
      // The leg length is the distance to this instruction minus the distance to the previous one;
      // for example, 1200 m to index 5 and 800 m to index 4 give 400 m. Only the distance is
      // reduced: timeSeconds keeps the full time to this instruction. The previous instruction's
      // values land in the scratch fields, not in the caller's holders.
      if (timeSeconds != null && distanceMeters != null) {
        info.getTimeAndDistanceToInstruction(index, timeSeconds, distanceMeters);
        // A zero distance, or the lack of a previous instruction, leaves the full value unchanged.
        if (distanceMeters.mValue > 0 && prevIndex > -1L) {
          info.getTimeAndDistanceToInstruction(prevIndex, sec, meters);
          distanceMeters.mValue -= meters.mValue;
        }
      }

    }

    @Override
    public long getDistanceFromPrevious() {
      info.getTimeAndDistanceToInstruction(index, sec, meters);
      long met = meters.mValue;
      // Same subtraction as getFromPrevious, but the result is returned and only the scratch
      // fields are used.
      if (met > 0 && prevIndex > -1) {
        info.getTimeAndDistanceToInstruction(prevIndex, sec, meters);
        met -= meters.mValue;
      }
      return met;
    }
  }

  /**
   * Measures the straight spherical distance from the engine's current location to a fixed point.
   * The distance is recomputed on every call and truncated toward zero to a long. This provider
   * has no notion of travel time or of previous maneuvers.
   */
  public static class P2PDistanceProvider implements ITimeAndDistanceProvider {
    private final com.quanotra.EML.Engine engine;

    private com.quanotra.Common.GeographicCoord pos;

    public P2PDistanceProvider(GeoPos pos) {
      this(pos.toGeographicCoord());
    }

    public P2PDistanceProvider(GeographicCoord pos) {
      this.pos = pos;
      // The engine is fetched once here and used later to look up the current location.
      engine = EngineManager.getEngineManager().getEngine();
    }

    @Override
    public long getDistance() {
      final com.quanotra.Common.GeographicCoord coord = UIUtils.getCurrentLocation(engine);
      return (long) com.quanotra.Common.GeographicDistance.calculateSphericalDistance(coord, pos);
    }

    @Override
    public long getTime() {
      // Always 0, because this provider gives only distance.
      return 0;
    }

    @Override
    public void get(com.quanotra.mutable.MutableLong timeSeconds, com.quanotra.mutable.MutableLong distanceMeters) {
      // timeSeconds is left untouched, and only the distance holder is filled.
      if (distanceMeters != null)
        distanceMeters.mValue = getDistance();

    }

    @Override
    public void getFromPrevious(com.quanotra.mutable.MutableLong timeSeconds, com.quanotra.mutable.MutableLong distanceMeters) {
      get(timeSeconds, distanceMeters);
    }

    /**
     * With no previous point, the leg equals the full distance from the current location.
     */
    @Override
    public long getDistanceFromPrevious() {
      return getDistance();
    }
  }

  /**
   * Two nulls count as equal, and one null against a maneuver does not. Two non-null maneuvers
   * must be of the same concrete class and agree on direction, type, the OSM, offroad and guidance
   * flags, position and text. Time and distance are not compared, so the same step with an updated
   * distance still counts as equal. For example, a CustomManeuver and an InstructionBasedManeuver
   * with identical fields are unequal because their classes differ.
   */
  public boolean isEquals(IManeuver lastInstruction, IManeuver instruction) {
    boolean isEquals = true;
    if (lastInstruction != null || instruction != null) {
      if (lastInstruction != null && instruction != null) {
        if (lastInstruction.getClass() == instruction.getClass()) {
          if (lastInstruction.getDirection() != instruction.getDirection())
            isEquals = false;
          else if (lastInstruction.getType() != instruction.getType())
            isEquals = false;
          else if (lastInstruction.isOSM() != instruction.isOSM())
            isEquals = false;
          else if (lastInstruction.isOffroad() != instruction.isOffroad())
            isEquals = false;
          else if (lastInstruction.isGuidance() != instruction.isGuidance())
            isEquals = false;
          else if (!lastInstruction.getPosition().equals(instruction.getPosition()))
            isEquals = false;
          else if (!lastInstruction.getString().equals(instruction.getString()))
            isEquals = false;
        } else
          isEquals = false;
      } else
        isEquals = false;
    }
    return isEquals;
  }
}
