package com.quanotra.SmartEco.Util;

import android.content.Context;

/**
 * Looks up resources of the application by name, for names that come with data (content
 * templates, data points) rather than from code.
 */
public final class DynamicResourceProvider {

	/**
	 * The resource types that can be looked up.
	 */
	public enum ResourceType {
		Drawable("drawable");

		private final String mTypeName;

		ResourceType(String typeName) {
			mTypeName = typeName;
		}
	}

	private DynamicResourceProvider() {
	}

	/**
	 * @return the id of the application's resource of the type with the name, or 0 when there is
	 *         none
	 */
	public static int getResourceIDByName(Context context, ResourceType type, String name) {
		return context.getResources().getIdentifier(name, type.mTypeName, context.getPackageName());
	}
}
