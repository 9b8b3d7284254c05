/*
 * Extends com.bumptech.glide.k_2 so the requests and options it hands out are this program's
 * GlideRequest and GlideOptions types. The override a creates each GlideRequest, the other
 * overrides cast superclass results to GlideRequest, and q converts options to GlideOptions.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import w2.q_2;

public class GlideRequests extends com.bumptech.glide.k_2 {

  public GlideRequests(
      com.bumptech.glide.c_2 glide,
      w2.l_2 lifecycle,
      q_2 requestManagerTreeNode,
      Context context) {
    super(glide, lifecycle, requestManagerTreeNode, context);
  }

  // Options that are not already GlideOptions are wrapped into GlideOptions first.
  @Override
  public void q(
      z2.i_2 requestOptions) {
    // A null argument fails instanceof and takes the wrapping branch.
    if (requestOptions instanceof GlideOptions) {
      super.q(requestOptions);
    } else {
      // Whatever was passed, super.q receives a GlideOptions: a new one on which b is called with
      // the given options.
      super.q(new GlideOptions().b(requestOptions));
    }
  }

  @Override
  public <ResourceType> GlideRequest<ResourceType> a(
          Class<ResourceType> resourceClass) {
    return new GlideRequest<>(f, this, resourceClass, g);
  }

  @Override
  public GlideRequest<Bitmap> b() {
    // These casts succeed only when the superclass creates its requests through the a override
    // above; otherwise they throw ClassCastException.
    return (GlideRequest<Bitmap>) super.b();
  }

  @Override
  public GlideRequest<Drawable> c() {
    return (GlideRequest<Drawable>) super.c();
  }

  @Override
  public GlideRequest<u2.c_2> d() {
    return (GlideRequest<u2.c_2>) super.d();
  }

  @Override
  public GlideRequest<Drawable> i(Uri resourceUri) {
    return (GlideRequest<Drawable>) super.i(resourceUri);
  }

  @Override
  public GlideRequest<Drawable> j(
          Integer resId) {
    return (GlideRequest<Drawable>) super.j(resId);
  }

  @Override
  public GlideRequest<Drawable> k(Object model) {
    return (GlideRequest<Drawable>) super.k(model);
  }

  @Override
  public GlideRequest<Drawable> l(String string) {
    return (GlideRequest<Drawable>) super.l(string);
  }
}
