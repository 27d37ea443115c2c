package com.quanotra.SmartEco.LocalDataPoint;

/**
 * The area the search providers look for places in: a ring ("doughnut") around the vehicle,
 * limited to a sector around the heading while driving. The ring and the sector depend on the
 * speed: below the slow speed the slow values apply, above the fast speed the fast ones, and in
 * between they are interpolated. A stationary vehicle searches the whole circle.
 *
 * A new search starts once the vehicle has moved the research distance (interpolated the same way)
 * from the last search centre, or has turned by more than the heading tolerance.
 */
public final class DoughnutSearchParameters
{
	private final float mInnerRadiusSlow;
	private final float mOuterRadiusSlow;
	private final float mHeadingTolerance;
	private final float mInnerRadiusFast;
	private final float mOuterRadiusFast;
	private final float mSectorAngleSlow;
	private final float mSectorAngleFast;
	private final float mSectorAngleStationary;
	private final float mSlowSpeed;
	private final float mResearchDistanceSlow;
	private final float mResearchDistanceFast;
	private final float mFastSpeed;
	private final int mMaxResults;
	private final int mAlongRouteMaxDistance;
	private final int mAlongRouteMaxResults;

	/**
	 * Distances are in metres, angles in degrees, speeds in metres per second.
	 *
	 * @param maxResults the most places a search returns, 0 for no limit
	 * @param alongRouteMaxDistance the farthest a place may lie from the route in an along-route
	 *        search, 0 for the engine's default
	 * @param alongRouteMaxResults the most places an along-route search returns, 0 for the
	 *        engine's default
	 */
	public DoughnutSearchParameters(float innerRadiusSlow, float outerRadiusSlow, float headingTolerance,
			float innerRadiusFast, float outerRadiusFast, float sectorAngleSlow, float sectorAngleFast,
			float sectorAngleStationary, float slowSpeed, float researchDistanceSlow, float researchDistanceFast,
			float fastSpeed, int maxResults, int alongRouteMaxDistance, int alongRouteMaxResults)
	{
		mInnerRadiusSlow = innerRadiusSlow;
		mOuterRadiusSlow = outerRadiusSlow;
		mHeadingTolerance = headingTolerance;
		mInnerRadiusFast = innerRadiusFast;
		mOuterRadiusFast = outerRadiusFast;
		mSectorAngleSlow = sectorAngleSlow;
		mSectorAngleFast = sectorAngleFast;
		mSectorAngleStationary = sectorAngleStationary;
		mSlowSpeed = slowSpeed;
		mResearchDistanceSlow = researchDistanceSlow;
		mResearchDistanceFast = researchDistanceFast;
		mFastSpeed = fastSpeed;
		mMaxResults = maxResults;
		mAlongRouteMaxDistance = alongRouteMaxDistance;
		mAlongRouteMaxResults = alongRouteMaxResults;
	}

	public float getInnerRadius(float speed)
	{
		return interpolate(speed, mInnerRadiusSlow, mInnerRadiusFast);
	}

	public float getOuterRadius(float speed)
	{
		return interpolate(speed, mOuterRadiusSlow, mOuterRadiusFast);
	}

	/** The full angle of the sector around the heading. */
	public float getSectorAngle(float speed)
	{
		return speed <= 0 ? mSectorAngleStationary : interpolate(speed, mSectorAngleSlow, mSectorAngleFast);
	}

	public float getResearchDistance(float speed)
	{
		return interpolate(speed, mResearchDistanceSlow, mResearchDistanceFast);
	}

	public float getHeadingTolerance()
	{
		return mHeadingTolerance;
	}

	public int getMaxResults()
	{
		return mMaxResults;
	}

	public int getAlongRouteMaxDistance()
	{
		return mAlongRouteMaxDistance;
	}

	public int getAlongRouteMaxResults()
	{
		return mAlongRouteMaxResults;
	}

	/**
	 * The slow value up to the slow speed, the fast value from the fast speed, linear in between.
	 */
	private float interpolate(float speed, float slowValue, float fastValue)
	{
		if (speed <= mSlowSpeed || mFastSpeed <= mSlowSpeed)
		{
			return slowValue;
		}
		if (speed >= mFastSpeed)
		{
			return fastValue;
		}
		return slowValue + (fastValue - slowValue) * (speed - mSlowSpeed) / (mFastSpeed - mSlowSpeed);
	}
}
