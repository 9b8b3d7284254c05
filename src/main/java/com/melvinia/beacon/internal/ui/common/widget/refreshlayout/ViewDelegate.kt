package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

/** Says whether DelegatedSwipeRefreshLayout's content is ready for a pull to refresh. */
internal interface ViewDelegate {
  fun isReadyForPull(): Boolean
}
