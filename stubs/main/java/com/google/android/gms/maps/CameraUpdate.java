// Stand-in for the Google Maps library's CameraUpdate (no registry serves that library): a change of the camera,
// computed from the camera position it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	CameraUpdate() {
	}

	abstract CameraPosition apply(CameraPosition current);
}
