package com.quanotra.SmartEco.ContentTemplate;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration held by one element of a content template. The element's attributes and its
 * child elements holding only text are values, named by attribute or element name; child elements
 * holding elements or attributes of their own are nested configurations. For example
 * {@code <Template Id="a"><Type>Poi</Type><Data><Type>Yelp</Type></Data></Template>} gives the
 * values Id and Type and the nested configuration Data.
 */
public class CommonConfig {

	/** A mandatory value is missing or a value is malformed. */
	public static class ConfigurationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigurationException(String message) {
			super(message);
		}
	}

	private final Map<String, String> mValues = new HashMap<String, String>();
	private final Map<String, CommonConfig> mConfigs = new HashMap<String, CommonConfig>();

	public CommonConfig(Node node) {
		final NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); ++i) {
				final Node attribute = attributes.item(i);
				mValues.put(attribute.getNodeName(), attribute.getNodeValue().trim());
			}
		}
		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (hasElementChildren(child) || ((Element) child).hasAttributes()) {
				mConfigs.put(child.getNodeName(), new CommonConfig(child));
			} else {
				mValues.put(child.getNodeName(), child.getTextContent().trim());
			}
		}
	}

	/** Whether the element holds neither values nor nested configurations. */
	public boolean isEmpty() {
		return mValues.isEmpty() && mConfigs.isEmpty();
	}

	/** The value, or null. */
	public String getString(String key) {
		return mValues.get(key);
	}

	public String getString(String key, String defaultValue) {
		final String value = mValues.get(key);
		return value != null ? value : defaultValue;
	}

	/** The value, which must be there. */
	public String getRequiredString(String key) throws ConfigurationException {
		final String value = mValues.get(key);
		if (value == null || value.isEmpty()) {
			throw new ConfigurationException("Missing configuration value: " + key);
		}
		return value;
	}

	/** True for "true" in any case, false for any other value. */
	public boolean getBoolean(String key, boolean defaultValue) {
		final String value = mValues.get(key);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public int getInt(String key, int defaultValue) throws ConfigurationException {
		final String value = mValues.get(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Not a number: " + key + "=" + value);
		}
	}

	/** The nested configuration, or null. */
	public CommonConfig getConfig(String key) {
		return mConfigs.get(key);
	}

	private static boolean hasElementChildren(Node node) {
		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
