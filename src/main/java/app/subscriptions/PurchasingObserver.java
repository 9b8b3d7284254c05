/*
 * Receives the purchasing service's asynchronous replies and turns each one into calls on
 * SubscriptionManager. The manager holds the entitlement flag, the current user's subscription and
 * the receipt database. Product data sets entitlement and is published, and a successful purchase
 * stores its receipt and resyncs. Purchase updates are gathered page by page into pendingReceipts
 * and reconciled with the database after the last page. User data sets or clears the current user.
 * pendingReceipts lives across calls, so receipts from an earlier round stay in the list until
 * clearPendingReceipts runs.
 */
package app.subscriptions;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PurchasingObserver implements PurchasingListener {
    public final SubscriptionManager manager;
    /**
     * Receipts from every page of purchase updates are appended here. Only clearPendingReceipts
     * empties the list.
     */
    public ArrayList<Receipt> pendingReceipts = new ArrayList<>();

    public PurchasingObserver(final SubscriptionManager manager) {
        this.manager = manager;
    }

    /**
     * Clear pending receipts from the observer
     */
    public void clearPendingReceipts() {
        this.pendingReceipts.clear();
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                new StringBuilder().append("onProductDataResponse: RequestStatus (").append(status).append(")");
                new StringBuilder().append("onProductDataResponse: ").append(productDataResponse.getUnavailableSkus().size()).append(" unavailable skus");
                // Order matters here. onProductData sets the flag when either subscription SKU is
                // offered, and onUnavailableSkus then clears it if either is listed unavailable.
                // notifyStatus reports the result, which stays false while no user has been set,
                // and publishing the response sets the flag again if either SKU is present.
                manager.onProductData(productDataResponse.getProductData());
                manager.onUnavailableSkus(productDataResponse.getUnavailableSkus());
                manager.notifyStatus();
                manager.publishProductData(productDataResponse);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                // Any failed product request clears entitlement and reports the new state at once.
                manager.onPurchaseFailed();
                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        new StringBuilder().append("onPurchaseResponse: requestId (").append(requestId).append(") userId (").append(userId).append(") purchaseRequestStatus (").append(status).append(")");

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                new StringBuilder().append("onPurchaseResponse: receipt json:").append(receipt.toJSON());
                // handleReceipt stores and fulfils only subscription receipts. syncSubscriptions
                // reads currentSubscription's user id, so a user must already be set through
                // setUser.
                manager.handleReceipt(purchaseResponse.getRequestId().toString(), receipt, purchaseResponse.getUserData());
                manager.syncSubscriptions();
                break;
            case ALREADY_PURCHASED:
                // An already-owned product needs no new receipt; the stored receipts are simply
                // re-read and republished.
                manager.syncSubscriptions();
                break;
            case INVALID_SKU:
                // The set holds the receipt's SKU when a receipt is present and is empty
                // otherwise. An empty set leaves entitlement unchanged.
                final Set<String> skus = new HashSet<>();
                final Receipt invalidReceipt = purchaseResponse.getReceipt();
                if (invalidReceipt != null) {
                    skus.add(invalidReceipt.getSku());
                }
                manager.onUnavailableSkus(skus);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                final Receipt failedReceipt = purchaseResponse.getReceipt();
                // A missing receipt passes a null SKU, which onSkuFailed accepts because it
                // ignores its argument.
                manager.onSkuFailed(failedReceipt != null ? failedReceipt.getSku() : null);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        new StringBuilder()
          .append("onPurchaseUpdatesResponse: requestId (").append(purchaseUpdatesResponse.getRequestId())
          .append(") purchaseUpdatesResponseStatus (").append(purchaseUpdatesResponse.getRequestStatus())
          .append(") userId (").append(purchaseUpdatesResponse.getUserData().getUserId()).append(")");

        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                new StringBuilder().append("onPurchaseUpdatesResponse response: ").append(purchaseUpdatesResponse.toString());
                // The user is set before the receipts are handled. A user id that differs from the
                // current one replaces the subscription data.
                manager.setUser(purchaseUpdatesResponse.getUserData().getUserId(), purchaseUpdatesResponse.getUserData().getMarketplace());
                // The receipts are appended, not replaced, so after the last page the list holds
                // every page of this round.
                pendingReceipts.addAll(purchaseUpdatesResponse.getReceipts());
                if (purchaseUpdatesResponse.hasMore()) {
                    // more receipts are pending, so request the next page
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    // The stored row count is compared with the gathered receipts. For example, if
                    // 3 rows are stored, 3 receipts arrive and their ids match, the rows are kept.
                    // If 4 receipts arrive, or the ids differ, the table is wiped and rebuilt by
                    // the loop below.
                    final long oldRecordNumber = manager.getStoredRecordCount();

                    new StringBuilder().append("onPurchaseUpdatesResponse: number of existing records:").append(oldRecordNumber);
                    final boolean allRecordGiven = manager.matchReceipts(pendingReceipts);
                    new StringBuilder().append("onPurchaseUpdatesResponse: receipts match by IDs:").append(allRecordGiven);

                    if (oldRecordNumber != pendingReceipts.size() || !allRecordGiven) {
                        new StringBuilder().append("onPurchaseUpdatesResponse allReceiptsReceived size: ").append(pendingReceipts.size());
                        new StringBuilder().append("onPurchaseUpdatesResponse allReceiptsReceived: ").append(pendingReceipts.toString());
                        manager.resetRecords();
                    }
                    // Every receipt is handled again. processReceipt stores only ids not already
                    // present, so rows that were kept are not inserted twice.
                    for (final Receipt receipt : pendingReceipts) {
                        manager.handleReceipt(purchaseUpdatesResponse.getRequestId().toString(), receipt, purchaseUpdatesResponse.getUserData());
                    }
                    // The sync runs once, after all pages, so listeners see one final state per
                    // round.
                    manager.syncSubscriptions();
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                // A failed update request clears entitlement and reports the new state.
                manager.onPurchaseFailed();
                break;
        }
    }

    /**
     * Handles {@link PurchasingService#getUserData()} replies.
     *
     * @param response User Data Response
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        new StringBuilder()
          .append("onGetUserDataResponse: requestId (").append(response.getRequestId())
          .append(") userIdRequestStatus: ").append(response.getRequestStatus()).append(")");
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                new StringBuilder()
                  .append("onUserDataResponse: get user id (").append(response.getUserData().getUserId())
                  .append(", marketplace (").append(response.getUserData().getMarketplace()).append(") ");
                // setUser runs before publishing, so subscribers see the response after the
                // current subscription already matches this user.
                manager.setUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                manager.publishUserData(response);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                new StringBuilder().append("onUserDataResponse failed, status code is ").append(response.getRequestStatus());
                // A failed request clears the user. If a subscription existed, it is dropped and
                // the cleared state is reported once.
                manager.setUser(null, null);
                break;
        }
    }
}
