package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

/**
 * One field of a content template: binds a piece of the data to its view.
 *
 * @param <T> the type of the data
 */
public interface IField<T> {
	/**
	 * @return whether the field has something to show for the data
	 */
	boolean bindView(T data, View view);
}
