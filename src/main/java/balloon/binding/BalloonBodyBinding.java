/*
 * Wraps the views of the balloon body layout in one immutable holder. inflate builds the layout
 * and passes the root to bind. bind looks up each required child by ID and either returns a fully
 * populated binding or throws with the first ID it could not find. The root is cast to FrameLayout
 * and stored twice, as rootView and outerView, so both fields refer to the same view.
 */
package balloon.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.viewbinding.ViewBindings;

import com.skydoves.balloon.R;
import com.skydoves.balloon.radius.RadiusLayout;
import com.skydoves.balloon.vectortext.VectorTextView;

public final class BalloonBodyBinding {
  public final FrameLayout rootView;

  public final FrameLayout outerView;

  public final AppCompatImageView arrowView;

  public final RadiusLayout cardView;

  public final FrameLayout contentView;

  public final VectorTextView textView;

  public final FrameLayout wrapperView;

  public BalloonBodyBinding(FrameLayout rootView, FrameLayout outerView,
      AppCompatImageView arrowView, RadiusLayout cardView,
      FrameLayout contentView, VectorTextView textView,
      FrameLayout wrapperView) {
    this.rootView = rootView;
    this.outerView = outerView;
    this.arrowView = arrowView;
    this.cardView = cardView;
    this.contentView = contentView;
    this.textView = textView;
    this.wrapperView = wrapperView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The lookups run in a fixed order: arrow, card, content, text, wrapper. id always holds the ID
   * currently being looked up, so after a break it names the first missing child. Each cast
   * assumes the layout declares that view type; a mismatched type throws ClassCastException rather
   * than the NullPointerException below.
   */
  public static BalloonBodyBinding bind(View rootView) {
    FrameLayout outerView = (FrameLayout) rootView;

    int id;
    missingId: {
      id = R.id.balloon_arrow;
      AppCompatImageView arrowView = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (arrowView == null) {
        break missingId;
      }

      id = R.id.balloon_card;
      RadiusLayout cardView = (RadiusLayout) ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.balloon_content;
      FrameLayout contentView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.balloon_text;
      VectorTextView textView = (VectorTextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.balloon_wrapper;
      FrameLayout wrapperView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (wrapperView == null) {
        break missingId;
      }

      return new BalloonBodyBinding((FrameLayout) rootView, outerView, arrowView, cardView,
          contentView, textView, wrapperView);
    }
    // getResourceName turns the numeric ID into its full resource name, so the exception message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static BalloonBodyBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and then added by hand. The root passed to bind is
    // therefore always the inflated view, never the parent. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.balloon_layout_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
