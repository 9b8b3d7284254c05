/*
 * Supplies a fixed set of placeholder rows, each inflated from the skeleton loading layout, with
 * nothing bound to them.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  override fun getItemCount(): Int {
    return numberOfSkeletonItemsToFillPage
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    //No op
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // attachToRoot is false because the RecyclerView attaches the row view itself.
    val view : View = LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_list_skeleton_loading,
        parent,
        false)
    return SkeletonVH(view)
  }

  class SkeletonVH(itemView: View) : RecyclerView.ViewHolder(itemView)

  companion object {
    /**
     * The count stays the same whatever the screen height.
     */
    const val numberOfSkeletonItemsToFillPage = 10
  }
}
