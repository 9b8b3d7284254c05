package com.zentetra.vpn.util;

import x2.a_2;

/**
 * Declares no members; all behaviour is inherited from a_2.
 */
public class GlideAppModule extends a_2 {}
