/* Stand-in for the AutoImageSlider library (com.smarteist:autoimageslider, not served): only the members the app calls. */
package com.smarteist.autoimageslider.IndicatorView.animation.type;

/** The page indicator's animation; this stand-in draws no indicator. */
public enum IndicatorAnimationType { NONE, COLOR, SCALE, WORM, SLIDE, FILL, THIN_WORM, DROP, SWAP, SCALE_DOWN }
