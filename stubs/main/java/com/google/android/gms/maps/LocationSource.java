// Stand-in for the Google Maps library's LocationSource (no registry serves that library): only the listener
// type the app declares a field of.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
