package com.quanotra.SmartEco.Location;

/**
 * Creates the location source of one type.
 */
interface ILocationSourceCreator {

	LocationSourceType getType();

	LocationSource create();
}
