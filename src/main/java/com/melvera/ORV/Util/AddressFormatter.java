package com.melvera.ORV.Util;

import com.quanotra.EML.INameAndAddress;

/**
 * Class for formatting INameAndAddress instances.
 * 
 * @deprecated
 */
@Deprecated
public class AddressFormatter {

	// To construct the address line, we use an INameAndAddress instance
	// cached by the c'tor.
	private INameAndAddress mNameAndAddress;

	// The delimiter to use between address components if a component is not
	// already followed by a delimiter.
	private String mDelimiter;

	// Every time we are asked for the combined (complete) address line we first
	// check if it is "cached" and reuse if it is.  It is built lazily by
	// getCombinedLine().
	private String mCombinedLine;

	// getCombinedLine() also determines the length of the first component of
	// the address line to be used for returning the "title" of such an address
	// line.  Zero will be the default but we can use this information to
	// substring out the first component from the combined line itself.
	private int mFirstLength;

	// We cache the first component of the combined address line.
	private String mFirstInCombined;

	// We cache the title derived from the first component of the combined
	// address line.
	private String mCachedTitle;

	// An address line consisting of the individual components of an
	// INameAndAddress instance separated by a delimiter, which is output
	// anytime a non-blank component is seen.  This is returned by
	// getResult().
	private static class AddressStringBuilder {
		// An internal buffer for the string being built.
		private StringBuilder mBuffer;
		// The INameAndAddress instance containing the destination to be
		// formatted.
		private INameAndAddress mNameAndAddress;
		// The delimiter we use unless the clients requests otherwise.
		private String mDelimiter;
		// The length of the first component of the address.
		private int mFirstLength;
		// The count of the components we are able to add to our line.
		private int mAddedComponentCount;

		// Creates and initializes an instance to append destination component
		// strings to.
		AddressStringBuilder(INameAndAddress nameAndAddress,
						 	 String defaultDelimiter)   {
			mBuffer = new StringBuilder();
			mNameAndAddress = nameAndAddress;
			mFirstLength = 0;
			mAddedComponentCount = 0;
			mDelimiter = defaultDelimiter;
		}

		/**
		 * \brief method to build an address line component by component
		 *
		 * The "naked" name of a destination is typically not useful in telling
		 * the user the location from that name.  We want to retrieve the
		 * various address components as well as we can and string them
		 * together as the destination itself tells us.
		 *
		 * @param componentType the type of address component to retrieve
		 * @return              true if a non-empty component was appended
		 */
		boolean appendComponent(INameAndAddress.AddressComponentType componentType) {
			boolean addedComponent = false;
			String componentString = mNameAndAddress.getAddressComponent(componentType);
			if (componentString != null && componentString.length() != 0) {
				// The delimiter goes only between components; null or empty components are skipped
				// along with their delimiter.
				if (mBuffer.length() > 0) {
					mBuffer.append(mDelimiter);
				}
				mBuffer.append(componentString);
				addedComponent = true;
				mAddedComponentCount++;
				// Only the first counted component sets mFirstLength. Example: "Cafe" then "1 Main
				// St" gives "Cafe, 1 Main St" with mFirstLength 4.
				switch (mAddedComponentCount) {
					case 1:
						mFirstLength = mBuffer.length();
					break;
				}
			}
			return addedComponent;
		}

		/**
		 * \brief like appendComponent but separate new component with a specified delimiter
		 * <p>
		 * The delimiter is only written if the buffer already holds text.  The
		 * component does not count as a separate component; while only one
		 * component has been added, it extends the first component.
		 * @param componentType the type of address component to retrieve
		 * @param delimiter     the string to use to separate it from the previous component
		 * @return              true if successful
		 * </p>
		 */
		boolean appendExtraComponent(INameAndAddress.AddressComponentType componentType, String delimiter) {
			boolean addedComponent = false;
			String componentString = mNameAndAddress.getAddressComponent(componentType);
			if (componentString != null && componentString.length() != 0) {
				if (mBuffer.length() > 0) {
					mBuffer.append(delimiter);
				}
				mBuffer.append(componentString);
				addedComponent = true;
				// Extra components are not counted, so after exactly one component they extend the
				// first part. Example: "12" then " " + "Main" gives "12 Main", mFirstLength 7.
				// With no counted component yet, mFirstLength stays 0.
				switch (mAddedComponentCount) {
					case 1:
						mFirstLength = mBuffer.length();
					break;
					}
			}
			return addedComponent;
		}

		/**
		 * \brief to retrieve a built up address string
		 */
		public String getResult() {
			return mBuffer.toString();
		}

		/**
		 * \brief to retrieve the length of the first part of a built up address string
		 */
		public int getFirstLength() {
			return mFirstLength;
		}
	}   // class AddressStringBuilder

	/**
	 * \brief Creates a formatter for the given destination name and address.
	 */
	public AddressFormatter(INameAndAddress nameAndAddress) {
		mNameAndAddress = nameAndAddress;
		mDelimiter = ", ";
	}

	/**
	 * \brief to get the combined address line as a string
	 *
	 * @return a single line of text representing the destination name and
	 * address
	 */
	public String getCombinedLine() {
		// Built once and cached; later changes to the INameAndAddress are not reflected.
		if (mCombinedLine == null) {
			if (mNameAndAddress != null) {
				// Only builder produces the line; name and streetPiece exist just to compare the
				// name with the street part.
				AddressStringBuilder builder = new AddressStringBuilder
					(mNameAndAddress, mDelimiter);

				AddressStringBuilder name = new AddressStringBuilder
					(mNameAndAddress, mDelimiter);

				AddressStringBuilder streetPiece = new AddressStringBuilder
					(mNameAndAddress, mDelimiter);

				boolean proceed = true;
				name.appendComponent(INameAndAddress.AddressComponentType
									 .ADDRESS_COMPONENT_NAME);

				// Street part fallback order: the combined number-and-street; else house number +
				// " " + street; else street + " / " + crossed street, e.g. "Main / Oak".
				if (streetPiece.appendComponent(INameAndAddress.AddressComponentType
												.ADDRESS_COMPONENT_NUMBER_AND_STREET) == false)
					if (streetPiece.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER))
						streetPiece.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET, " ");
					else
					{
						streetPiece.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET);
						streetPiece.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, " / ");
					}

				String nameStr = name.getResult();
				String streetStr = streetPiece.getResult();

				// Skip the name when it only repeats the street part
				if (nameStr != null && streetStr != null
					&& nameStr.equals(streetStr) == true) {
					proceed = false;
				}

				if (proceed == true) {
					builder.appendComponent(INameAndAddress.AddressComponentType
										 .ADDRESS_COMPONENT_NAME);
				}

				// This must follow the same sequence as streetPiece, or the comparison above no
				// longer matches what is written.
				if (builder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET) == false)
					if (builder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER))
						builder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET, " ");
					else
					{
						builder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET);
						builder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, " / ");
					}

				builder.appendComponent(INameAndAddress.AddressComponentType
									 .ADDRESS_COMPONENT_SETTLEMENT);

				builder.appendComponent(INameAndAddress.AddressComponentType
									 .ADDRESS_COMPONENT_CITY);

				// State and zip join with a space, e.g. "ST 12345"; a zip alone gets the normal
				// delimiter.
				if (builder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STATE))
					builder.appendExtraComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP, " ");
				else
					builder.appendComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP);

				mCombinedLine = builder.getResult();

				// If the name was skipped, the first part and title come from the street part.
				mFirstLength = builder.getFirstLength();
			} else {
				// With no INameAndAddress the line is empty and the length is 0, so getTitle falls
				// back to its literal.
				mCombinedLine = new String();
				mFirstLength = 0;
			}
		}
		return mCombinedLine;
	}

    /**
     * \brief to get the first component of the combined address line
     * <p>
     * We first get the full address line.  The length of its first
     * component is stored in a member of this class for a convenient
     * substring operation here.
     * </p>
     *
     * @return     first component of destination string
     */
    private String getFirstInCombined() {
		if (mFirstInCombined == null) {
			String combinedLine = getCombinedLine();
			// mFirstLength comes from the same buffer as the line, so it never exceeds the line's
			// length.
			mFirstInCombined = combinedLine.substring(0, mFirstLength);
		}
		return mFirstInCombined;
	}

    /**
     * \brief to get a string to use to represent the title of the destination
     * <p>
     * The title is the first component of the combined address line.  If
     * that is blank, a literal is used instead.
     * </p>
     *
     * @return          string representing the title of a destination
     */
	public String getTitle() {
		if (mCachedTitle == null) {
			mCachedTitle = new String();
			if (mNameAndAddress != null) {
				mCachedTitle = getFirstInCombined();
			}
			// An empty first component, including one that was only an extra component, makes the
			// title fall back to the literal.
			if (mCachedTitle.length() == 0) {
				mCachedTitle = new String("Unknown location");
			}
		}
		return mCachedTitle;
 	}

}
