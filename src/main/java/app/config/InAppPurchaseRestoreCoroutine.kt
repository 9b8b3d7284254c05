package app.config

import com.amazon.device.iap.PurchasingService

/**
 * Requests purchase updates from the PurchasingService with reset set to true.
 */
private val inAppPurchaseRestoreCoroutine: suspend () -> Unit = {
    PurchasingService.getPurchaseUpdates(true)
}
