/*
 * Lets a pull-to-refresh container take its scroll-up check from a delegate, using the default
 * child check until setViewDelegate is called.
 */
package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class DelegatedSwipeRefreshLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

  private var delegate: ViewDelegate? = null

  // Once a delegate is set, its isReadyForPull answer replaces the base check entirely.
  override fun canChildScrollUp(): Boolean = delegate?.isReadyForPull() ?: super.canChildScrollUp()

  fun setViewDelegate(delegate: ViewDelegate) {
    this.delegate = delegate
  }
}
