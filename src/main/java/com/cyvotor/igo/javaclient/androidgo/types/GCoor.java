package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * A geographic coordinate in degrees, as the engine hands it over.
 */
public final class GCoor {
	public final double latitude;
	public final double longitude;

	public GCoor(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** A coordinate is valid inside -90..90 latitude and -180..180 longitude; NaN is not. */
	public boolean isValid() {
		return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
