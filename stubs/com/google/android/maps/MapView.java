// Stand-in for the Google Maps add-on's MapView (a map renderer, not rebuilt): it keeps a centre,
// a zoom level and overlays, places children at points, and turns a tap into Overlay.onTap
// through a plain projection of 256 * 2^zoom pixels for 360 degrees. It draws no map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    static final int MAX_ZOOM = 21;
    static final int TAP_SLOP = 5;

    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoomLevel = 1;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private float mDownX;
    private float mDownY;

    /**
     * The API key is ignored here, while the real MapView needs a valid key to fetch map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    /**
     * Does nothing here, unlike the real MapView, which shows or hides its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return mController;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, mZoomLevel) / 360;
    }

    Point toPixels(GeoPoint point) {
        double ppd = pixelsPerDegree();
        return new Point(
                (int) Math.round(getWidth() / 2 + (point.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6 * ppd),
                (int) Math.round(getHeight() / 2 - (point.getLatitudeE6() - mCenter.getLatitudeE6()) / 1e6 * ppd));
    }

    GeoPoint fromPixels(float x, float y) {
        double ppd = pixelsPerDegree();
        return new GeoPoint(
                (int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2) / ppd * 1e6),
                (int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2) / ppd * 1e6));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - mDownX) < TAP_SLOP && Math.abs(event.getY() - mDownY) < TAP_SLOP) {
            GeoPoint point = fromPixels(event.getX(), event.getY());
            // The topmost overlay, added last, is asked first.
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(point, this)) break;
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                // A child given a point stands with its bottom centre on it.
                Point p = toPixels(((LayoutParams) child.getLayoutParams()).point);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
            }
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;

        /**
         * The alignment is ignored, and onLayout always stands the child by its bottom centre on
         * its point, while the real class honours the alignment given.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
        }
    }
}
