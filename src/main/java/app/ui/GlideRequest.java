/*
 * A request type parameterised by the class of its result, created by GlideRequests.a and returned
 * by that class's other overrides. Every method apart from the constructor calls the superclass
 * version and casts the result back to GlideRequest<TranscodeType>, so a chain of calls keeps this
 * type. No fields are added; all state stays in the superclass.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.j_2;

public class GlideRequest<TranscodeType> extends j_2<TranscodeType> {
  public GlideRequest(com.bumptech.glide.c_2 glide,
                      com.bumptech.glide.k_2 requestManager,
                      Class<TranscodeType> transcodeClass, Context context) {
    // The four arguments go to the superclass unchanged; GlideRequests.a passes its inherited f
    // and g fields, with itself as the second argument.
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public GlideRequest<TranscodeType> y0(z2.h_2<TranscodeType> transitionOptions) {
    // Generic types are erased, so at run time this cast checks only the raw GlideRequest class. A
    // mismatched TranscodeType would not fail here, and the compiler reports the cast as
    // unchecked.
    return (GlideRequest<TranscodeType>) super.y0(transitionOptions);
  }

  @Override
  public GlideRequest<TranscodeType> b(z2.a_2<?> requestOptions) {
    return (GlideRequest<TranscodeType>) super.b(requestOptions);
  }

  @Override
  public GlideRequest<TranscodeType> h() {
    return (GlideRequest<TranscodeType>) super.h();
  }

  @Override
  public GlideRequest<TranscodeType> clone() {
    // Returns GlideRequest<TranscodeType>, so a copied request can be chained like the original.
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  public GlideRequest<TranscodeType> l(
      Class<?> resourceClass) {
    return (GlideRequest<TranscodeType>) super.l(resourceClass);
  }

  @Override
  public GlideRequest<TranscodeType> m(
      j2.j_2 strategy) {
    return (GlideRequest<TranscodeType>) super.m(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> p() {
    return (GlideRequest<TranscodeType>) super.p();
  }

  @Override
  public GlideRequest<TranscodeType> q(
      q2.m_2 transformation) {
    return (GlideRequest<TranscodeType>) super.q(transformation);
  }

  @Override
  public GlideRequest<TranscodeType> L0(z2.h_2<TranscodeType> transitionOptions) {
    // Like y0, takes options typed to TranscodeType, so the compiler rejects options for another
    // result type.
    return (GlideRequest<TranscodeType>) super.L0(transitionOptions);
  }

  @Override
  public GlideRequest<TranscodeType> M0(
      Uri resourceUri) {
    return (GlideRequest<TranscodeType>) super.M0(resourceUri);
  }

  @Override
  public GlideRequest<TranscodeType> N0(
      Integer resourceId) {
    return (GlideRequest<TranscodeType>) super.N0(resourceId);
  }

  @Override
  public GlideRequest<TranscodeType> O0(
      Object model) {
    // O0 takes any Object, while M0, N0 and P0 take a Uri, an Integer and a String. Each has its
    // own name, so the name the caller uses picks the method, not overload resolution.
    return (GlideRequest<TranscodeType>) super.O0(model);
  }

  @Override
  public GlideRequest<TranscodeType> P0(
      String model) {
    return (GlideRequest<TranscodeType>) super.P0(model);
  }

  @Override
  public GlideRequest<TranscodeType> b0() {
    return (GlideRequest<TranscodeType>) super.b0();
  }

  @Override
  public GlideRequest<TranscodeType> c0() {
    return (GlideRequest<TranscodeType>) super.c0();
  }

  @Override
  public GlideRequest<TranscodeType> d0() {
    return (GlideRequest<TranscodeType>) super.d0();
  }

  @Override
  public GlideRequest<TranscodeType> f0() {
    return (GlideRequest<TranscodeType>) super.f0();
  }

  @Override
  public GlideRequest<TranscodeType> i0(int width, int height) {
    return (GlideRequest<TranscodeType>) super.i0(width, height);
  }

  @Override
  public GlideRequest<TranscodeType> j0(
      int drawableRes) {
    return (GlideRequest<TranscodeType>) super.j0(drawableRes);
  }

  @Override
  public GlideRequest<TranscodeType> k0(
      com.bumptech.glide.h_2 priority) {
    return (GlideRequest<TranscodeType>) super.k0(priority);
  }

  @Override
  public <Y> GlideRequest<TranscodeType> p0(h2.h_2<Y> option, Y value) {
    // Y ties the option's type to the value's type; this is checked at compile time only.
    return (GlideRequest<TranscodeType>) super.p0(option, value);
  }

  @Override
  public GlideRequest<TranscodeType> q0(h2.f_2 key) {
    return (GlideRequest<TranscodeType>) super.q0(key);
  }

  @Override
  public GlideRequest<TranscodeType> r0(float sizeMultiplier) {
    return (GlideRequest<TranscodeType>) super.r0(sizeMultiplier);
  }

  @Override
  public GlideRequest<TranscodeType> s0(boolean skipMemoryCache) {
    return (GlideRequest<TranscodeType>) super.s0(skipMemoryCache);
  }

  @Override
  public GlideRequest<TranscodeType> t0(
      h2.m_2<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.t0(transformation);
  }

  @Override
  public GlideRequest<TranscodeType> x0(boolean isTransitionEnabled) {
    return (GlideRequest<TranscodeType>) super.x0(isTransitionEnabled);
  }
}
