/*
 * Contract for storing a view state in a Bundle and recovering it.
 */
package app.mvi

import android.os.Bundle

interface ViewStateSaver<S> {
  fun saveState(
    bundle: Bundle,
    viewState: S
  )

  fun restoreState(bundle: Bundle): S?
}
