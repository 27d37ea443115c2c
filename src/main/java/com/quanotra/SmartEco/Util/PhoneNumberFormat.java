package com.quanotra.SmartEco.Util;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Formats phone numbers for display.
 */
public final class PhoneNumberFormat {

	private PhoneNumberFormat() {
	}

	/**
	 * Formats the number the way the default locale's country writes it.
	 * 
	 * @return the formatted number; the number as given when it cannot be formatted; "" for a
	 *         null or empty number
	 */
	public static String stringForPhoneNumber(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return "";
		}
		String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
		return formatted != null ? formatted : phoneNumber;
	}
}
