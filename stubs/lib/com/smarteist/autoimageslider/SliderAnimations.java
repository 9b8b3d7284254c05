/* Stand-in for the AutoImageSlider library (com.smarteist:autoimageslider, not served): only the members the app calls. */
package com.smarteist.autoimageslider;

/** The page transition; this stand-in switches pages without one. */
public enum SliderAnimations { SIMPLETRANSFORMATION, FADETRANSFORMATION, ZOOMOUTTRANSFORMATION }
