/*
 * Abstract contact that stores a raw address, its normalized form and a display name in protected
 * fields for subclasses to fill, and returns the first two through the getters it overrides from
 * ContactBase.
 */
package com.briroto.android.lib;

///////////////////////////////////////////////////////////////////////////
// AddressContact  //////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////

/**
 * Contact with address
 */
abstract class AddressContact extends ContactBase
{
    /** {@inheritDoc} */
    @Override
    public String getAddress()
    {
        return address;
    }

    /** {@inheritDoc} */
    @Override
    public String getNormalizedAddress()
    {
        return normalizedAddress;
    }

    //  Raw contact's data;
    protected String address;
    protected String normalizedAddress;
    protected String displayName;
}
