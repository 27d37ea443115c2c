/*
 * Immutable value object pairing a geographic coordinate with a mnemonic, a skin id and a POI
 * flag, read back only through getters.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;

class UGDSObjectHLData {

	private final GeographicCoord coord;
	private final int mnemonic;
	private final boolean isPOI;
	private final int skinId;

	public UGDSObjectHLData(final GeographicCoord coord, final int mnemonic, final boolean isPOI, final int skinId) {
		this.coord = coord;
		this.mnemonic = mnemonic;
		this.isPOI = isPOI;
		this.skinId = skinId;
	}
	
	/**
	 * Shorthand for objects that are not POIs: it delegates with the flag set to false.
	 */
	public UGDSObjectHLData(final GeographicCoord coord, final int mnemonic, final int skinId) {
		this(coord, mnemonic, false, skinId);
	}

	public GeographicCoord getCoord() {
		return coord;
	}

	public int getMnemonic() {
		return mnemonic;
	}

	public boolean isPOI() {
		return isPOI;
	}

	public int getSkinId() {
		return skinId;
	}
}
