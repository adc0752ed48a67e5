// Stand-in for the Google Maps library's BitmapDescriptorFactory (no registry serves that library): makes a
// marker image from a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
