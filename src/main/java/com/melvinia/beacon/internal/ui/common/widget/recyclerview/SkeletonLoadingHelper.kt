/*
 * Switches a RecyclerView between SkeletonAdapter placeholders and the real adapter, and replays a
 * layout animation on each switch. show installs the placeholders and hide restores the real
 * adapter.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonLoadingHelper(private val recyclerView: RecyclerView,
                         private val actualAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {

  private val skeletonAdapter = SkeletonAdapter()
  private var firstRun : Boolean = true

  fun hide() {
    recyclerView.run {
      this.adapter = actualAdapter
      // Only the first hide uses the fade-in-from-bottom animation; every later hide uses the
      // plain fade-in.
      val resId = if (firstRun) {
        firstRun = false
        R.anim.hs_beacon_layout_animation_fade_in_from_bottom
      } else {
        R.anim.hs_beacon_layout_animation_fade_in
      }
      this.layoutAnimation =
          AnimationUtils.loadLayoutAnimation(context, resId)
      // Scheduling the animation makes it play on the next layout of the children from the newly
      // set adapter.
      scheduleLayoutAnimation()
    }
  }

  fun show() {
    recyclerView.run {
      this.adapter = skeletonAdapter
      this.layoutAnimation =
          AnimationUtils.loadLayoutAnimation(context, R.anim.hs_beacon_layout_animation_fade_in)
      scheduleLayoutAnimation()
    }
  }
}
