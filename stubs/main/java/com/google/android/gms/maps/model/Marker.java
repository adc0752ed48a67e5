// Stand-in for the Google Maps library's Marker (no registry serves that library): a marker kept on a map, with
// its id ("m0", "m1", ... in the order it was added), position, title, snippet, icon and visibility.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final String id;
	private final Collection<Marker> markers;
	private LatLng position;
	private final String title;
	private String snippet;
	private final BitmapDescriptor icon;
	private boolean visible = true;

	/**
	 * Made by the map, which keeps it in markers until remove is called.
	 */
	public Marker(String id, MarkerOptions options, Collection<Marker> markers) {
		this.id = id;
		this.markers = markers;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public String getId() {
		return id;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		markers.remove(this);
	}
}
