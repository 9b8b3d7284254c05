package app.subscriptions;

/** The Amazon user's in-app state: who and where, and the receipt of an active subscription if any. */
public class IapData {
    private final String userId;
    private final String market;
    private String amazonReceiptId;

    public IapData(String userId, String market) {
        this.userId = userId;
        this.market = market;
    }

    public String getUserId() { return userId; }
    public String getMarket() { return market; }
    public void setAmazonReceiptId(String amazonReceiptId) { this.amazonReceiptId = amazonReceiptId; }
    public String getAmazonReceiptId() { return amazonReceiptId; }
    public boolean hasAmazonReceipt() { return amazonReceiptId != null; }
}
