package com.cyvotor.igo.javaclient.address;

/**
 * One postal address of a contact, as the engine reads it: street, city, zip, state, country.
 */
public class StructuredAddress {
	public final String street;
	public final String city;
	public final String zip;
	public final String state;
	public final String country;

	public StructuredAddress(String country, String region, String city, String street, String postcode) {
		this.country = country;
		this.state = region;
		this.city = city;
		this.street = street;
		this.zip = postcode;
	}
}
