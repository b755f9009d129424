/*
 * Shows map pins from an item list that the ItemizedOverlay base class reads through size and
 * createItem after each populate call. One balloon view per overlay is built lazily on first use,
 * then reused. Showing it first hides the balloons of the other instances on the same map, then
 * removes the view and adds it again at the selected item's point. A tap on a pin and
 * selectBalloonById both lead into showBalloon.
 */
package com.lanvobex.jabrasupreme.overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;

/**
 * The call pins of the map; a tapped or selected pin shows its caller in one balloon.
 */
public class MyItemizedOverlay extends ItemizedOverlay<MyOverlayItem> {
	public static final String CLASS_NAME = "MyItemizedOverlay";

	private ArrayList<MyOverlayItem> mOverlays = new ArrayList<MyOverlayItem>();
	private MapView mMapView;
	private BalloonOverlayView<MyOverlayItem> mBalloonView;
	private MyOverlayItem mSelectedItem;
	private int mBalloonBottomOffset;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
		// populate runs even while the list is empty, so the base class starts from a size of 0.
		populate();
	}

	public void addOverlay(MyOverlayItem item) {
		mOverlays.add(item);
		// Without populate after each add, the new item would be neither drawn nor tappable.
		populate();
	}

	public ArrayList<MyOverlayItem> getOverlayItems() {
		return mOverlays;
	}

	/**
	 * The offset is read only when the balloon is first built, so a later call leaves an existing
	 * balloon unchanged.
	 */
	public void setBalloonBottomOffset(int pixels) {
		mBalloonBottomOffset = pixels;
	}

	@Override
	protected MyOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		AppLog.msg(CLASS_NAME, "Tap on item", index);
		showBalloon(index);
		// Returning true marks the tap as handled.
		return true;
	}

	/**
	 * Opens the balloon of the item whose id is the caller's id.
	 */
	public void selectBalloonById(int callerId) {
		// The first item with a matching id wins; when none matches, the balloons stay as they
		// are.
		for (int i = 0; i < mOverlays.size(); i++) {
			if (mOverlays.get(i).getId() == callerId) {
				showBalloon(i);
				return;
			}
		}
	}

	private void showBalloon(int index) {
		hideOtherBalloons();
		mSelectedItem = mOverlays.get(index);
		if (mBalloonView == null) {
			mBalloonView = new BalloonOverlayView<MyOverlayItem>(mMapView.getContext(), mBalloonBottomOffset);
			mBalloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mSelectedItem is read at click time, so the tap reports the item shown now,
					// not the one present when the view was built.
					mBalloonView.onBalloonTap(mSelectedItem);
				}
			});
		} else {
			// The reused view is removed before it is added again at the new point, so it is never
			// added twice.
			mMapView.removeView(mBalloonView);
		}
		mBalloonView.setData(mSelectedItem);
		mBalloonView.setObjectIndex(index);
		// Visibility is reset because hideActiveBalloon may have set the view to GONE.
		mBalloonView.setVisibility(View.VISIBLE);
		mMapView.addView(mBalloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, mSelectedItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
	}

	public void hideActiveBalloon() {
		if (mBalloonView != null) {
			mBalloonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the balloons of the other call overlays on the same map.
	 */
	public void hideOtherBalloons() {
		for (Overlay o : mMapView.getOverlays()) {
			if (o instanceof MyItemizedOverlay && o != this) {
				((MyItemizedOverlay) o).hideActiveBalloon();
			}
		}
	}
}
