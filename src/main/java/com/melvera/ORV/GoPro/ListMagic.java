/*
 * Generic linear search over lists of Wi-Fi scan results or saved configurations, with Checker
 * implementations supplying the match test. findInList returns the first item the checker accepts.
 * It returns null when nothing matches or when the list or checker is null. The SSID checkers
 * match whether or not either side wraps the name in double quotes, while the BSSID checkers need
 * exact equality.
 */
package com.melvera.ORV.GoPro;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.io.Serializable;
import java.util.List;

public final class ListMagic
{

	public static <V, C> V findInList(List<V> list, Checker<V, C> checker, C findBy)
	{
		V result = null;

		if (list != null && checker != null)
		{
			for (V item : list)
			{
				if (checker.check(item, findBy))
				{
					result = item;
					break;
				}
			}
		}

		return result;
	}

	public interface Checker<V, C> extends Serializable
	{
		public boolean check(V item, C findBy);
	}

	public static class SRDumper implements Checker<ScanResult, String>
	{

		@Override
		public boolean check(ScanResult item, String findBy)
		{
			// Logs each item and always returns false, so findInList with it visits and logs the
			// whole list and then returns null.
			Log.d("SRDump", "------------------------------------------------");
			if (item != null)
			{
				Log.d("SRDump", "SSID: " + item.SSID);
				Log.d("SRDump", "BSSID: " + item.BSSID);
			}
			else
			{
				Log.d("SRDump", "null");
			}
			return false;
		}

	}

	public static class BSSIDChecker implements Checker<WifiConfiguration, String>
	{

		@Override
		public boolean check(WifiConfiguration item, String findBy)
		{
			return ((item != null) && (findBy != null) && (item.BSSID != null) && item.BSSID.equals(findBy));
		}

	}

	public static class SSIDChecker implements Checker<WifiConfiguration, String>
	{

		@Override
		public boolean check(WifiConfiguration item, String findBy)
		{
			// With findBy "Cam" and item.SSID "\"Cam\"", the third test matches; a null on either
			// side never matches.
			return ((item != null) && (findBy != null) && (item.SSID != null) && (item.SSID.equals(findBy) || findBy.equals("\"" + item.SSID + "\"") || item.SSID.equals("\"" + findBy + "\"")));
		}

	}

	public static class SRBSSIDChecker implements Checker<ScanResult, String>
	{

		@Override
		public boolean check(ScanResult item, String findBy)
		{
			return ((item != null) && (findBy != null) && (item.BSSID != null) && item.BSSID.equals(findBy));
		}

	}

	public static class SRSSIDChecker implements Checker<ScanResult, String>
	{

		@Override
		public boolean check(ScanResult item, String findBy)
		{
			return ((item != null) && (findBy != null) && (item.SSID != null) && (item.SSID.equals(findBy) || findBy.equals("\"" + item.SSID + "\"") || item.SSID.equals("\"" + findBy + "\"")));
		}

	}

}
