// Stand-in for the Google Maps add-on's OverlayItem: a titled point with a marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        // Title and snippet dropped.
        mPoint = point;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
