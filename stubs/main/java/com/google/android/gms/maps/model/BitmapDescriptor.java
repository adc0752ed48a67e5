// Stand-in for the Google Maps library's BitmapDescriptor (no registry serves that library): names the image
// resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
