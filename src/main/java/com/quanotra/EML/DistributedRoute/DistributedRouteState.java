package com.quanotra.EML.DistributedRoute;

/**
 * This device's part in the shared route, as reported to IDistributedRouteListener.onStateChange.
 * Values cross into native code by ordinal.
 */
public enum DistributedRouteState
{
    DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING,
    DISTRIBUTED_ROUTE_STATE_INACTIVE,
    DISTRIBUTED_ROUTE_STATE_ACTIVE
};
