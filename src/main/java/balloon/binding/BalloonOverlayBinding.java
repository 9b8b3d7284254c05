/*
 * Binds the overlay layout, whose root view is itself the anchor overlay. bind only null-checks
 * and casts the root, then stores the same view as both rootView and overlayView. inflate builds
 * the layout, optionally adds it to the parent, then binds it.
 */
package balloon.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.skydoves.balloon.R;
import com.skydoves.balloon.overlay.BalloonAnchorOverlayView;

public final class BalloonOverlayBinding {
  public final BalloonAnchorOverlayView rootView;

  public final BalloonAnchorOverlayView overlayView;

  public BalloonOverlayBinding(BalloonAnchorOverlayView rootView,
      BalloonAnchorOverlayView overlayView) {
    this.rootView = rootView;
    this.overlayView = overlayView;
  }

  public BalloonAnchorOverlayView getRoot() {
    return rootView;
  }

  public static BalloonOverlayBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    BalloonAnchorOverlayView anchorView = (BalloonAnchorOverlayView) rootView;
    return new BalloonOverlayBinding((BalloonAnchorOverlayView) rootView, anchorView);
  }

  public static BalloonOverlayBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // As with the body binding, attachment is done by addView after an unattached inflate, so bind
    // always receives the inflated root.
    View root = inflater.inflate(R.layout.balloon_layout_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
