package app.subscriptions;

import android.content.Context;

import app.config.Configurator;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import io.reactivex.subjects.BehaviorSubject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SubscriptionManager {
    public final Context appContext;
    public final SubscriptionDatabase database;
    public final Configurator listener;
    public boolean entitled;
    public IapData currentSubscription;

    public SubscriptionManager(final Context appContext,
                        final Configurator listener) {
        this.appContext = appContext;
        this.database = new SubscriptionDatabase(appContext);
        this.listener = listener;
    }

    /**
     * Close the database
     */
    public void close() {
        database.close();
    }

    /**
     * Check whether the receipts passed in match the records in the database.
     *
     * @param receipts all the receipts received
     * @return true if the receipts received match the records in the database, false otherwise.
     */
    public boolean matchReceipts(final ArrayList<Receipt> receipts) {
        return database.matchReceipts(receipts);
    }

    /**
     * Check whether given receipt's ID exists in the database
     *
     * @param receipt receipt used to get receipt ID
     * @return true if receipt's ID found in the DB, false otherwise
     */
    public final boolean isReceiptStored(final Receipt receipt) {
        return database.containsReceipt(receipt.getReceiptId());
    }

    /**
     * Clears all receipts from the database
     */
    public void resetRecords() {
        database.deleteAll();
    }

    public void onPurchaseFailed() {
        setEntitled(false);
        notifyStatus();
    }

    public void onUnavailableSkus(final Set<String> skus) {
        if (skus.contains("sl-firetv-sub") || skus.contains("sl-sports-firetv-sub")) {
            entitled = false;
        }
    }

    public void onProductData(final Map<String, Product> productData) {
        if (productData.containsKey("sl-firetv-sub") || productData.containsKey("sl-sports-firetv-sub")) {
            entitled = true;
        }
    }

    /**
     * @return the number of rows stored in the database
     */
    public long getStoredRecordCount() {
        return database.getRecordCount();
    }

    /**
     * @param receipt  - The receipt to store
     * @param userData - The user the receipt is being stored for
     */
    public final void grantEntitlement(final Receipt receipt, final UserData userData) {
        try {
            storeReceipt(receipt, userData.getUserId());

            // once the receipt is stored, notify the service that fulfillment was successful
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

        } catch (final Throwable th) {
            new StringBuilder().append("Failed to grant entitlement purchase, with error ").append(th.getMessage());
        }
    }

    public void handleReceipt(final String requestId, final Receipt receipt, final UserData userData) {
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                processReceipt(receipt, userData);
                break;
            case ENTITLED:
            case CONSUMABLE:
                break;
        }
    }

    public void processReceipt(final Receipt receipt, final UserData userData) {
        try {
            if (!isReceiptStored(receipt)) {
                storeReceipt(receipt, userData.getUserId());
            }
            if (receipt.isCanceled()) {
                cancelReceipt(receipt, userData.getUserId());
            } else {
                if (!isReceiptValid(receipt.getReceiptId(), userData)) {
                    // The receipt is not valid, don't grant an entitlement
                    return;
                }
                grantEntitlement(receipt, userData);
            }
        } catch (Throwable th) {
        }
    }

    public void publishSubscription(final IapData proSubscription) {
        final BehaviorSubject<IapData> pss = this.listener.getIapDataSubject();
        Objects.requireNonNull(pss);
        pss.onNext(proSubscription);
    }

    public void publishProductData(final ProductDataResponse productDataResponse) {
        final BehaviorSubject<ProductDataResponse> pds = this.listener.getProductDataSubject();
        Objects.requireNonNull(pds);
        pds.onNext(productDataResponse);
        if (productDataResponse.getProductData().containsKey("sl-firetv-sub") || productDataResponse.getProductData().containsKey("sl-sports-firetv-sub")) {
            entitled = true;
        }
    }

    public void publishUserData(final UserDataResponse userDataResponse) {
        final BehaviorSubject<UserDataResponse> uds = this.listener.getUserDataSubject();
        Objects.requireNonNull(uds);
        uds.onNext(userDataResponse);
    }

    public void onSkuFailed(String sku) {
        // nothing is done for a failed SKU
    }

    public void notifyStatus() {
        final boolean anyValidReceipts = entitled && this.currentSubscription != null;
        listener.setProductState(anyValidReceipts, currentSubscription != null && !currentSubscription.isInactive());
    }

    public void syncSubscriptions() {
        final List<ReceiptStatus> receipts = this.database.getReceiptStatuses(this.currentSubscription.getUserId());
        currentSubscription.setReceipts(receipts);
        currentSubscription.refreshState();
        notifyStatus();
        publishSubscription(currentSubscription);
    }

    /**
     * Check if the receipt is valid for the user. Every receipt is currently accepted.
     *
     * @param receiptId - PurchaseResponse's Receipt ID
     * @param userData  - PurchaseResponse's userdata, containing UserID and MarketPlace information
     * @return - boolean stating whether or not the receipt is valid
     */
    public final boolean isReceiptValid(final String receiptId, final UserData userData) {
        return true;
    }

    /**
     * Stores the cancellation date of a receipt in the local database.
     *
     * @param receipt - The cancelled receipt
     * @param userId  - The user the receipt belongs to
     */
    public final void cancelReceipt(final Receipt receipt, final String userId) {
        final String receiptId = receipt.getReceiptId();
        database.cancelReceipt(receiptId, receipt.getCancelDate().getTime());
    }

    /**
     * Stores receipt into sqlite database
     */
    public final void storeReceipt(final Receipt receipt, final String userId) {
        database.insertReceipt(
          receipt.getReceiptId(),
          userId,
          receipt.getPurchaseDate().getTime(),
          receipt.getCancelDate() == null ? ReceiptStatus.NO_END_DATE : receipt.getCancelDate().getTime(),
          receipt.getSku()
        );
    }

    /**
     * Set the current user details; a new or cleared user resets the subscription data.
     *
     * @param userId - Unique user identifier
     * @param market - The user's marketplace
     */
    public void setUser(final String userId, final String market) {
        if (userId == null) {
            // reset subscription data
            if (this.currentSubscription != null) {
                this.currentSubscription = null;
                notifyStatus();
            }
        } else {
            // init or update
            if (this.currentSubscription == null || !userId.equals(this.currentSubscription.getUserId())) {
                // new user
                this.currentSubscription = new IapData(userId, market);
                notifyStatus();
            }
        }
    }

    public void setEntitled(boolean b) {
        this.entitled = b;
    }
}
