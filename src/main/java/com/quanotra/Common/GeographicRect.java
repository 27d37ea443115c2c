package com.quanotra.Common;

/*
 * GeographicRect 简单类型
 * 提供坐标矩形工作
 *
 */
public class GeographicRect {
	
	/*
	 * 副本自己
	 */
	public GeographicRect clone() {
		// Argument order is long-min, lat-min, long-max, lat-max, which matches the four-value
		// constructor.
		return new GeographicRect(mLongMin, mLatMin, mLongMax, mLatMax); 
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// The bounds are combined with multiplier 31 over doubleToLongBits, the same bit patterns
		// that equals compares.
		temp = Double.doubleToLongBits(mLatMax);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLatMin);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLongMax);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLongMin);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/*
	 * 当前类是否和参数的目标是相同的
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeographicRect other = (GeographicRect) obj;
		// This is a bitwise comparison, so NaN equals NaN but 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(mLatMax) != Double
				.doubleToLongBits(other.mLatMax))
			return false;
		if (Double.doubleToLongBits(mLatMin) != Double
				.doubleToLongBits(other.mLatMin))
			return false;
		if (Double.doubleToLongBits(mLongMax) != Double
				.doubleToLongBits(other.mLongMax))
			return false;
		if (Double.doubleToLongBits(mLongMin) != Double
				.doubleToLongBits(other.mLongMin))
			return false;
		return true;
	}

	/*
	 * 构造函数
	 * Construct an empty GeographicRect
	 */
	public GeographicRect() {
		// A new rect starts inverted, with minimums at 1000 and maximums at -1000, so the first
		// expand call sets all four bounds.
		reset();
	}

	/*
	 * 以给定的坐标参数构造一个矩形
	 * Construct a GeographicRect centred on the given point, which has zero area.
	 */
	public GeographicRect (double pointLat, double pointLong) {
		// Parameters here are latitude then longitude, the reverse of the four-value constructor's
		// order.
		mLongMin = pointLong;
		mLatMin  = pointLat;
		mLongMax = pointLong;
		mLatMax  = pointLat;
	}

	public GeographicRect (GeographicCoord point) {
		set(point);
	}
	/*
	 * Construct a GeographicRect with the specified extents.
	 */
	public GeographicRect (double longMin, double latMin, double longMax, double latMax) {
		mLongMin = longMin;
		mLatMin  = latMin;
		mLongMax = longMax;
		mLatMax  = latMax;
	}

	/*
	 * 拷贝构造函数
	 * Copy constructor
	 */
	public GeographicRect(GeographicRect rect) {
		mLongMin = rect.getLongMin();
		mLatMin  = rect.getLatMin();
		mLongMax = rect.getLongMax();
		mLatMax  = rect.getLatMax();
	}

	/*
	 * 重新用默认值初始化当前矩形
	 */
	public void reset () {
		// Min above max marks the rect as empty. isValid() returns false for it because mLatMin
		// 1000 exceeds mLatMax -1000.
		mLongMin = 1000;
		mLatMin  = 1000;
		mLongMax = -1000;
		mLatMax = -1000;
	}
	
	/*
	 * 获取X最小值
	 * Get the lowest longitude.
	 */
	public double getLongMin() {
		return mLongMin;
	}
	
	/*
	 * 获取y的最小值
	 * Get the lowest latitude.
	 */
	public double getLatMin() {
		return mLatMin;
	}
	
	/*
	 * 获取X的最大值
	 * Get the highest longitude.
	 */
	public double getLongMax() {
		return mLongMax;
	}
	
	/*
	 * 获取Y的最大值
	 * Get the highest latitude.
	 */
	public double getLatMax() {
		return mLatMax;
	}
	
	/*
	 * 设置矩形 为 一个点
	 */
	public void set(GeographicCoord point){
		mLongMin = point.getLongitude();
		mLatMin  = point.getLatitude();
		mLongMax = point.getLongitude();
		mLatMax  = point.getLatitude();
	}
	
	/*
	 * 设置最小X
	 * Set the lowest longitude.
	 */
	public void setLongMin(double newVal) {
		mLongMin = newVal;
	}
	
	/*
	 * 设置最小的Y
	 * Set the lowest latitude.
	 */
	public void setLatMin(double newVal) {
		mLatMin = newVal;
	}
	
	/*
	 * 设置最大的X
	 * Set the highest longitude.
	 */
	public void setLongMax(double newVal) {
		mLongMax = newVal;
	}
	
	/*
	 * 设置最大的Y
	 * Set the highest latitude.
	 */
	public void setLatMax(double newVal) {
		mLatMax = newVal;
	}
	
	/*
	 * 把一个点放进到 现有的矩形
	 * 如果点在外面，矩形就会扩展来容纳它。
	 * 如果点在里面，什么都没有发生。
	 * Expand the rectangle the include the specified point.
	 * If the point is outside the rectangle, the rectangle is expanded to contain it.
	 * If it is inside then nothings happens.
	 */
	public void expandToIncludeCoord(GeographicCoord coord) {
		// Each bound is tested on its own, so on a reset rect the first coordinate becomes both
		// the min and the max on each axis.
		if (coord.getLongitude() < mLongMin) mLongMin = coord.getLongitude();
		if (coord.getLongitude() > mLongMax) mLongMax = coord.getLongitude();
		if (coord.getLatitude()  < mLatMin)  mLatMin  = coord.getLatitude();
		if (coord.getLatitude()  > mLatMax)  mLatMax  = coord.getLatitude();
	}
	
	/*
	 * 展开当前矩形，把参数的rect 包括在内.
	 * 如果rect已被完全包含在内，什么都没有发生
	 *
	 * Expand the rectangle to include the specified rectangle. If the rect
	 * is already completely contained within this rectangle then
	 * nothings happens.
	 */
	public void expandToIncludeRect(GeographicRect rect) {
		// Expanding by a reset rect changes nothing, because its inverted bounds never pass these
		// tests.
		if (rect.mLongMin < mLongMin) mLongMin = rect.mLongMin;
		if (rect.mLongMax > mLongMax) mLongMax = rect.mLongMax;
		if (rect.mLatMin < mLatMin) mLatMin = rect.mLatMin;
		if (rect.mLatMax > mLatMax) mLatMax = rect.mLatMax;
	}
	
	/*
	 * 把矩形转换成格式化，可读的字符串
	 * Obtain a text representation of the rectangle
	 */
	public String toString() {
		// Each pair prints latitude first, e.g. ([10.00000, 20.00000][11.00000, 21.00000]).
		return String.format ("([%.5f, %.5f][%.5f, %.5f])", mLatMin, mLongMin, mLatMax, mLongMax);
	}
	
	/*
	 * 获取矩形的中心
	 * Get the centre point of this rectangle.
	 */
	public GeographicCoord getCentre() {
		// This is an arithmetic midpoint with no wrap, so longitudes 170 and -170 give 0.
		return new GeographicCoord ((mLatMin + mLatMax) / 2, (mLongMin + mLongMax) / 2);
	}
	
	/*
	 * 确保矩形是有效的。也就是说，纬度、经度在在范围内，
	 * 最小纬度不高于最大纬度。
	 * 返回一个布尔值，指示是否矩形是有效的;true表示有效的and可以使用安全
	 * Check that the rectange is valid. That is, the latitude and longitude
	 * are all within range, and the minimum latitude is not greater than the maximum.
	 * 
	 * @return A boolean indicating if the rect is valid; true indicates that it is valid and is safe to use
	 */
	public boolean isValid() {
		// The longitude min and max are range-checked but not compared to each other. Only the
		// latitudes must satisfy min <= max.
		return    (mLongMin >= -180.0)
			   && (mLongMax <=  180.0)
			   && (mLatMin  >=  -90.0)
			   && (mLatMax  <=   90.0)
			   && (mLatMin  <=   mLatMax);
		
	}

	/*
	 * 默认的EPSlion
	 */
	private static final double DEFAULT_EPS = 0.00001;
	/*
	 * 内部经度和纬度的XY值
	 */
	private double mLongMin;
	private double mLatMin;
	private double mLongMax;
	private double mLatMax;

	/* Native code */
	private static native void initIDs();

	/*
	 * 初始化类
	 */
	static {
		// Native IDs are registered once when the class loads.
		initIDs();
	}
}
