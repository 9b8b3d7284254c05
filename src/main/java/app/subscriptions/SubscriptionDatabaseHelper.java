/*
 * Creates the SQLite database that keeps one row per subscription receipt, keyed by receipt id and
 * holding the user id, start time, optional end time and SKU. The schema is version 1, and
 * onUpgrade changes no tables.
 */
package app.subscriptions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SubscriptionDatabaseHelper extends SQLiteOpenHelper {

    public SubscriptionDatabaseHelper(Context context) {
        super(context, "SLSubscriptions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // date_to may be null, but storeReceipt writes ReceiptStatus.NO_END_DATE when a receipt
        // has no cancel date.
        String createQuery = "create table " +
          "subscriptions" +
          "(" +
          "receipt_id text primary key not null, " +
          "user_id text not null, " +
          "date_from integer not null, " +
          "date_to integer, " +
          "sku text not null" +
          ");";
        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new StringBuilder().append("Upgrading database from version ").append(oldVersion).append(" to ").append(newVersion);
    }
}
