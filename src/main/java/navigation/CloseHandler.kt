package navigation

import android.app.Activity

/** Closes the whole SDK: each screen below finishes too when it gets the close result back. */
class CloseHandler {
    fun close(activity: Activity): Boolean {
        activity.setResult(CLOSE_RESULT)
        activity.finish()
        return true
    }

    companion object {
        const val CLOSE_RESULT = 2001
    }
}
