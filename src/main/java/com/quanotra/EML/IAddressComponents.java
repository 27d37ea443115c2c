package com.quanotra.EML;

/**
 * Interface for a set of address components, each held under an
 * {@link INameAndAddress.AddressComponentType}.
 */
public interface IAddressComponents
{
}
