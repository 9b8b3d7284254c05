/*
 * Runs Amazon purchase-update responses through PurchasingObserver into SubscriptionManager, then
 * checks the stored records, receipt matching and the current subscription. Each test gets a fresh
 * Configurator and manager. tearDown closes the manager and clears the Configurator singleton, so
 * the next getOrCreate builds a new one. Every response is successful, final (hasMore false) and
 * for one fixed Amazon user.
 */
package app.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import app.config.Configurator;

/** Amazon receipts on a Fire device: stored in SLSubscriptions.db, matched, cancelled and reset. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private final UserData user = new UserDataBuilder().setUserId("amzn-user").setMarketplace("US").build();
    private Configurator configurator;
    private SubscriptionManager manager;
    private PurchasingObserver observer;

    @Before
    public void setUp() {
        configurator = Configurator.getOrCreate(RuntimeEnvironment.getApplication());
        manager = new SubscriptionManager(RuntimeEnvironment.getApplication(), configurator);
        observer = new PurchasingObserver(manager);
    }

    @After
    public void tearDown() {
        manager.close();
        Configurator.Companion.setInstance(null);
    }

    /**
     * A subscription receipt for a single SKU, bought 30 days ago; a null cancel date leaves it
     * active, a past one marks it cancelled.
     */
    private static Receipt receipt(String id, Date cancelDate) {
        return new ReceiptBuilder().setReceiptId(id).setSku("sl-firetv-sub").setProductType(ProductType.SUBSCRIPTION)
                .setPurchaseDate(new Date(System.currentTimeMillis() - 30 * DAY)).setCancelDate(cancelDate).build();
    }

    /**
     * Delivers the receipts to the observer as the store's answer to a purchase-updates request,
     * each call with a new request id.
     */
    private void updates(Receipt... receipts) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(Arrays.asList(receipts)).setHasMore(false).build();
        observer.onPurchaseUpdatesResponse(response);
    }

    @Test
    public void aReceiptFromTheStoreIsStoredMatchedAndMakesTheUserActive() {
        Receipt receipt = receipt("receipt-1", null);
        updates(receipt);
        assertTrue(manager.isReceiptStored(receipt));
        assertEquals(1, manager.getStoredRecordCount());
        // Matching against the same receipt succeeds and makes it the current subscription.
        assertTrue(manager.matchReceipts(new java.util.ArrayList<>(Arrays.asList(receipt))));
        assertEquals("receipt-1", manager.currentSubscription.getAmazonReceiptId());
        // The configurator publishes the very same subscription object.
        assertSame(manager.currentSubscription, configurator.getIapDataSubject().getValue());
    }

    @Test
    public void aCancelledReceiptStaysStoredButInactiveAndUnmatchedRecordsAreReset() {
        updates(receipt("receipt-1", null));
        // The observer's pending receipts are cleared before each later answer in this test.
        observer.clearPendingReceipts();
        // The same receipt id, now cancelled a day ago, updates the stored record rather than
        // adding one, and leaves the current subscription without an Amazon receipt.
        updates(receipt("receipt-1", new Date(System.currentTimeMillis() - DAY)));
        assertEquals(1, manager.getStoredRecordCount());
        assertFalse(manager.currentSubscription.hasAmazonReceipt());

        // A store answer that no longer holds the stored receipt replaces the records.
        observer.clearPendingReceipts();
        Receipt renewed = receipt("receipt-2", null);
        updates(renewed);
        assertFalse(manager.isReceiptStored(receipt("receipt-1", null)));
        assertTrue(manager.isReceiptStored(renewed));
        assertEquals("receipt-2", manager.currentSubscription.getAmazonReceiptId());
    }
}
