// Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Jumps at once; no animation.
     */
    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.requestLayout();
    }

    public int setZoom(int zoomLevel) {
        mMapView.mZoomLevel = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mMapView.requestLayout();
        return mMapView.mZoomLevel;
    }
}
