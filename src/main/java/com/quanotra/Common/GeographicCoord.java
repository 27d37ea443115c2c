/*
 * Holds a latitude/longitude pair that can be changed through setters, compared by value, and sent
 * through an Android Parcel. CREATOR rebuilds instances through the private Parcel constructor,
 * which reads the fields in the order writeToParcel wrote them.
 */
package com.quanotra.Common;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * 简单类型
 * 提供地理坐标功能
 */
public class GeographicCoord implements Parcelable{
	/*
	 * 构造函数
	 */
	public GeographicCoord()
	{
		mLatitude = 0.0;
		mLatitude = 0.0;
	}
	/*
	 * 构造函数，以纬度、经度值初始化类
	 */
	public GeographicCoord(double latitude, double longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;
	}
	/*
	 * 复制类
	 */
	public GeographicCoord clone()
	{
		return new GeographicCoord(mLatitude, mLongitude);
	}
	
	/*
	 * 当前类是否和 obj 类内容一致
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GeographicCoord == false)
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}
		GeographicCoord rhs = (GeographicCoord) obj;
		// Plain == comparison: -0.0 matches 0.0, and a NaN field never matches.
		return mLatitude == rhs.mLatitude &&
	       mLongitude == rhs.mLongitude;
	}

	@Override
	public int hashCode() {
		long temp;
		// Adding 0.0 turns -0.0 into 0.0, so values that equals treats as equal also hash alike.
		// The two bit patterns are XORed, then the high and low halves are folded into an int.
		temp = Double.doubleToRawLongBits(mLatitude + 0.0);
	    temp ^= Double.doubleToRawLongBits(mLongitude + 0.0);
	    return (int) (temp ^ (temp >>> 32));
	}
	/*
	 * 获取纬度
	 */
	public double getLatitude() {
		return mLatitude;
	}
	/*
	 * 设置纬度
	 */
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}
	/*
	 * 获得经度
	 */
	public double getLongitude() {
		return mLongitude;
	}
	/*
	 * 设置经度
	 */
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
	/*
	 * 转换成字符串
	 */
	public String toString () {
		// Five decimals per value, latitude first, for example [51.50000, -0.12000].
		return String.format ("[%.5f, %.5f]", mLatitude, mLongitude);
	}
	
	/*
	 * 内部变量
	 */
	private double mLatitude;
	private double mLongitude;

    /* Implementation of the Parcelable interface */
    public static final Parcelable.Creator<GeographicCoord> CREATOR
            = new Parcelable.Creator<GeographicCoord>() {
        public GeographicCoord createFromParcel(Parcel in) {
            return new GeographicCoord(in);
        }

        public GeographicCoord[] newArray(int size) {
            return new GeographicCoord[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    	// Latitude goes before longitude, and the Parcel constructor reads them back in that
    	// order.
    	out.writeDouble(mLatitude);
    	out.writeDouble(mLongitude);
    }

    private GeographicCoord(Parcel in) {
    	mLatitude = in.readDouble();
    	mLongitude = in.readDouble();
    }

    /* Native code */
    private static native void initIDs();
    
    static {
    	initIDs();
    }
}
