// Stand-in for the Google Maps library's LatLng (no registry serves that library): an immutable latitude/longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
