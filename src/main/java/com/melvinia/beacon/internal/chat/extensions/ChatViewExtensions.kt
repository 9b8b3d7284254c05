/*
 * Shows an animated vector drawable on an ImageView and restarts it each time it ends, so it loops
 * endlessly.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal fun ImageView.applyLoopingAnimatedVectorDrawable(@DrawableRes avdResId: Int) {
    val avd = AnimatedVectorDrawableCompat.create(context, avdResId)

    // The restart is posted to the view's message queue instead of being called directly in the
    // end callback; if create returns null, no callback is registered and the image is set to
    // null.
    avd?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {

        override fun onAnimationEnd(drawable: Drawable?) {
            post { avd.start() }
        }
    })

    setImageDrawable(avd)
    avd?.start()
}
