// Stand-in for the Google Maps add-on's ItemizedOverlay: a list of items, of which a tap near one
// reaches onTap(index).
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    /**
     * How near, in pixels, a tap must fall to an item's point to reach it.
     */
    static final int HIT_RADIUS = 24;

    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.toPixels(point);
        int nearest = -1;
        // Hit by a fixed 24-pixel radius; the add-on tests each item's marker bounds.
        double best = HIT_RADIUS;
        for (int i = 0; i < mItems.size(); i++) {
            Point p = mapView.toPixels(mItems.get(i).getPoint());
            double d = Math.hypot(p.x - tap.x, p.y - tap.y);
            if (d <= best) {
                best = d;
                nearest = i;
            }
        }
        return nearest >= 0 && onTap(nearest);
    }
}
