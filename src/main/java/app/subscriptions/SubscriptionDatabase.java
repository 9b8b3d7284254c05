/*
 * Stores Amazon subscription receipts as rows of the helper's subscriptions table. Receipts are
 * inserted with their validity dates, cancelled by overwriting date_to, checked for presence, and
 * read back for one user as ReceiptStatus objects. IapData.refreshState scans those objects for
 * the receipt that is active now. Each call opens its database through the helper, and close
 * releases it.
 */
package app.subscriptions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.amazon.device.iap.model.Receipt;
import java.util.ArrayList;
import java.util.List;

/** The local store of Amazon subscription receipts (table subscriptions of SubscriptionDatabaseHelper). */
public class SubscriptionDatabase {
    private final SubscriptionDatabaseHelper helper;

    public SubscriptionDatabase(Context context) {
        helper = new SubscriptionDatabaseHelper(context);
    }

    public void close() {
        helper.close();
    }

    public void insertReceipt(String receiptId, String userId, long dateFrom, long dateTo, String sku) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        values.put("date_from", dateFrom);
        values.put("date_to", dateTo);
        values.put("sku", sku);
        // With CONFLICT_REPLACE, a row that breaks one of the table's constraints is deleted and
        // this row is written in its place, so the insert does not fail.
        helper.getWritableDatabase().insertWithOnConflict("subscriptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void cancelReceipt(String receiptId, long cancelDate) {
        ContentValues values = new ContentValues();
        values.put("date_to", cancelDate);
        // Only date_to changes. An unknown receipt id matches no row, and nothing reports that.
        helper.getWritableDatabase().update("subscriptions", values, "receipt_id = ?", new String[]{receiptId});
    }

    public boolean containsReceipt(String receiptId) {
        // Counts the rows with this receipt id; any count above zero means the receipt is stored.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "subscriptions", "receipt_id = ?", new String[]{receiptId}) > 0;
    }

    /** True when every given receipt is stored. */
    public boolean matchReceipts(List<Receipt> receipts) {
        // An empty list gives true. The loop stops at the first receipt that is not stored, and
        // each receipt costs one count query.
        for (Receipt receipt : receipts) {
            if (!containsReceipt(receipt.getReceiptId())) return false;
        }
        return true;
    }

    public void deleteAll() {
        helper.getWritableDatabase().delete("subscriptions", null, null);
    }

    public long getRecordCount() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "subscriptions");
    }

    public List<ReceiptStatus> getReceiptStatuses(String userId) {
        List<ReceiptStatus> statuses = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = helper.getReadableDatabase().query("subscriptions",
                new String[]{"receipt_id", "date_from", "date_to", "sku"}, "user_id = ?", new String[]{userId}, null, null, null)) {
            while (c.moveToNext()) {
                // Columns are read by their position in the projection: 0 receipt_id, 1 date_from,
                // 2 date_to, 3 sku. A null date_to becomes NO_END_DATE, which isActiveAt treats as
                // having no end.
                statuses.add(new ReceiptStatus(c.getString(0), c.getLong(1), c.isNull(2) ? ReceiptStatus.NO_END_DATE : c.getLong(2), c.getString(3)));
            }
        }
        return statuses;
    }
}
