package app.subscriptions;

/** One stored Amazon subscription receipt: its validity window (epoch ms) and SKU. */
public class ReceiptStatus {
    /** The end date stored for a receipt that has not been cancelled. */
    public static final long NO_END_DATE = -1;

    private final String receiptId;
    private final long validFrom;
    private final long validTo;
    private final String sku;

    public ReceiptStatus(String receiptId, long validFrom, long validTo, String sku) {
        this.receiptId = receiptId;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.sku = sku;
    }

    public String getReceiptId() { return receiptId; }
    public String getSku() { return sku; }

    /** Active from its purchase date until its cancel date, if it has one. */
    public boolean isActiveAt(long now) {
        return validFrom <= now && (validTo == NO_END_DATE || now < validTo);
    }
}
