/*
 * Stores six address strings from the constructor and returns each unchanged from its GAddress
 * getter, with no checks, so nulls come back as given.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;

class AddressImpl implements GAddress {
	/**
	 * Set only in the constructor, so each getter returns the same value for the object's
	 * lifetime.
	 */
	private String line1, line2, city, state, zip, country;

	public AddressImpl(String line1, String line2, String city, String state, String zip, String country) {
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.country = country;
	}

	@Override
	public String getLine1() {
		return this.line1;
	}

	@Override
	public String getLine2() {
		return this.line2;
	}

	@Override
	public String getCity() {
		return this.city;
	}

	@Override
	public String getState() {
		return this.state;
	}

	@Override
	public String getZip() {
		return this.zip;
	}

	@Override
	public String getCountry() {
		return this.country;
	}
}
