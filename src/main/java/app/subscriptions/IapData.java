package app.subscriptions;

import java.util.ArrayList;
import java.util.List;

/** The Amazon user's in-app state: who and where, the stored receipts, and the one that is active now. */
public class IapData {
    private final String userId;
    private final String market;
    private List<ReceiptStatus> receipts = new ArrayList<>();
    private String amazonReceiptId;

    public IapData(String userId, String market) {
        this.userId = userId;
        this.market = market;
    }

    public String getUserId() { return userId; }
    public String getMarket() { return market; }
    public void setReceipts(List<ReceiptStatus> receipts) { this.receipts = receipts; }

    /** Picks the receipt that is active now, if any. */
    public void refreshState() {
        amazonReceiptId = null;
        long now = System.currentTimeMillis();
        for (ReceiptStatus receipt : receipts) {
            if (receipt.isActiveAt(now)) amazonReceiptId = receipt.getReceiptId();
        }
    }

    public boolean isInactive() { return amazonReceiptId == null; }
    public String getAmazonReceiptId() { return amazonReceiptId; }
    public boolean hasAmazonReceipt() { return amazonReceiptId != null; }
}
