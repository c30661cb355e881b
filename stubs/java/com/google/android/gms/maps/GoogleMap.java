/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services Maps), which no registry
 * here serves. The app only keeps the instance SupportMapFragment.getMap() returns, so it has no
 * members.
 */
package com.google.android.gms.maps;

public final class GoogleMap {

	GoogleMap() {
	}
}
