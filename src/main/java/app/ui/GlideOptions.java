/*
 * Extends z2.i_2 so that each overridden call in a chain returns GlideOptions instead of the
 * supertype: every override calls the superclass method and casts the result. The class adds no
 * fields of its own, and GlideRequests.q converts other option objects into this type.
 */
package app.ui;

import android.graphics.Bitmap;

import j2.j_2;

public final class GlideOptions extends z2.i_2 {

  @Override
  public GlideOptions b(z2.a_2<?> requestOptions) {
    // The cast throws ClassCastException if the superclass returns an object that is not a
    // GlideOptions.
    return (GlideOptions) super.b(requestOptions);
  }

  @Override
  public GlideOptions f() {
    return (GlideOptions) super.f();
  }

  @Override
  public GlideOptions g() {
    return (GlideOptions) super.g();
  }

  @Override
  public GlideOptions clone() {
    // Declared with a GlideOptions return type, so copies need no cast at call sites.
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions l(Class<?> resourceClass) {
    return (GlideOptions) super.l(resourceClass);
  }

  @Override
  public GlideOptions m(j_2 strategy) {
    // This j_2 is the imported j2.j_2, a different type from the com.bumptech.glide.j_2 that
    // GlideRequest extends.
    return (GlideOptions) super.m(strategy);
  }

  @Override
  public GlideOptions q(q2.m_2 transformation) {
    return (GlideOptions) super.q(transformation);
  }

  @Override
  public GlideOptions r() {
    return (GlideOptions) super.r();
  }

  @Override
  public GlideOptions b0() {
    return (GlideOptions) super.b0();
  }

  @Override
  public GlideOptions c0() {
    return (GlideOptions) super.c0();
  }

  @Override
  public GlideOptions d0() {
    return (GlideOptions) super.d0();
  }

  @Override
  public GlideOptions f0() {
    return (GlideOptions) super.f0();
  }

  @Override
  public GlideOptions i0(int width, int height) {
    return (GlideOptions) super.i0(width, height);
  }

  @Override
  public GlideOptions j0(int drawableRes) {
    return (GlideOptions) super.j0(drawableRes);
  }

  @Override
  public GlideOptions k0(com.bumptech.glide.h_2 priority) {
    return (GlideOptions) super.k0(priority);
  }

  @Override
  public <Y> GlideOptions p0(h2.h_2<Y> option, Y value) {
    // The shared type parameter Y makes the compiler reject a value whose type does not match the
    // option's.
    return (GlideOptions) super.p0(option, value);
  }

  @Override
  public GlideOptions q0(h2.f_2 key) {
    return (GlideOptions) super.q0(key);
  }

  @Override
  public GlideOptions r0(float sizeMultiplier) {
    return (GlideOptions) super.r0(sizeMultiplier);
  }

  @Override
  public GlideOptions s0(boolean skipMemoryCache) {
    return (GlideOptions) super.s0(skipMemoryCache);
  }

  @Override
  public GlideOptions t0(h2.m_2<Bitmap> transformation) {
    return (GlideOptions) super.t0(transformation);
  }

  @Override
  public GlideOptions x0(boolean isTransitionEnabled) {
    return (GlideOptions) super.x0(isTransitionEnabled);
  }
}
