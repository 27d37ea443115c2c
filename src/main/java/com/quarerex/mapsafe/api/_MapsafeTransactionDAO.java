/*
 * Transaction control that a data access object must provide.
 */
package com.quarerex.mapsafe.api;

interface _MapsafeTransactionDAO {

	void startTransaction();

	void commitTransaction();

	void rollbackTransaction();

}
