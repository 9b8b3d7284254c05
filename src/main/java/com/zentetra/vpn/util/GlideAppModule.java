package com.zentetra.vpn.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Declares no members; all behaviour is inherited from AppGlideModule. Glide's annotation processor
 * makes the generated API (GlideApp, GlideRequests) from it.
 */
@GlideModule
public class GlideAppModule extends AppGlideModule {}
