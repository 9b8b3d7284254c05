/*
 * Saves one view state into a Bundle under a key built from the class id, and restores it,
 * returning null when nothing usable is stored.
 */
package app.mvi

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

internal class BundleViewStateSaver<S : Any>(classId: String) :
  ViewStateSaver<S> {

  private val bundleKey = "MVI_SAVED_STATE_" + classId

  override fun saveState(bundle: Bundle, viewState: S) {
    // Parcelable wins when a state implements both interfaces; any other type throws
    // IllegalStateException.
    when (viewState) {
      is Parcelable -> bundle.putParcelable(bundleKey, viewState)
      is Serializable -> bundle.putSerializable(bundleKey, viewState)
      else -> error("put() called with a non Serializable ViewState")
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun restoreState(bundle: Bundle): S? {
    val savedState = bundle.get(bundleKey)
    return if (savedState is Parcelable || savedState is Serializable) savedState as S else null
  }
}
