// Stand-in for the Google Maps add-on's Overlay: a layer of a MapView that may take taps.
package com.google.android.maps;

public abstract class Overlay {
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
