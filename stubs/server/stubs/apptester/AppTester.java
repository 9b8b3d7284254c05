package stubs.apptester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.MessageQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Amazon App Tester, the store that the Amazon Appstore SDK talks to in its sandbox
 * mode (a debuggable app on a device whose property debug.amazon.sandboxmode is "debug"; the SDK's
 * other store, the Appstore itself, answers only when signed by Amazon). A store where this user has
 * bought nothing: it gives the user's id and marketplace, its own catalogue of the two Fire TV
 * subscriptions, purchase updates without receipts, and a purchase that fails (nothing is granted).
 *
 * The SDK starts the tester's command service (com.amazon.sdktestclient/.command.CommandBroker) with
 * a request and takes the answer as the broadcast com.amazon.inapp.purchasing.NOTIFY, which the
 * app's manifest gives to com.amazon.device.iap.ResponseReceiver. Robolectric records a started
 * service of another package without running it: the stand-in answers the recorded requests each
 * time the main looper goes idle. {@link #start} puts the device in sandbox mode and begins that; the
 * SDK picks its store at its first call and keeps it for the process, so it comes before the app's.
 * Test hook: only a test's own {@link #recordReceipt} makes a receipt appear in purchase updates.
 */
public final class AppTester implements MessageQueue.IdleHandler {
    static final ComponentName BROKER = new ComponentName("com.amazon.sdktestclient", "com.amazon.sdktestclient.command.CommandBroker");
    static final String PREFIX = "com.amazon.testclient.iap.";
    private static final SimpleDateFormat DATE = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private final Application app;
    private final String userId;
    private final String marketplace;
    private final List<JSONObject> receipts = new ArrayList<>();
    private int seen;

    private AppTester(Application app, String userId, String marketplace) {
        this.app = app;
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public static AppTester start(Application app, String userId, String marketplace) {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
        AppTester tester = new AppTester(app, userId, marketplace);
        Looper.getMainLooper().getQueue().addIdleHandler(tester);
        return tester;
    }

    public void stop() {
        Looper.getMainLooper().getQueue().removeIdleHandler(this);
    }

    /** Test hook: an active subscription to sku, bought now, shown in the purchase updates. */
    public synchronized void recordReceipt(String receiptId, String sku) throws JSONException {
        receipts.add(new JSONObject().put("receiptId", receiptId).put("sku", sku).put("itemType", "SUBSCRIPTION")
                .put("purchaseDate", DATE.format(new Date())));
    }

    @Override
    public boolean queueIdle() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        if (started.size() < seen) seen = 0;
        for (Intent request : started.subList(seen, started.size())) {
            if (BROKER.equals(request.getComponent())) {
                try {
                    answer(request);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        seen = started.size();
        return true;
    }

    private synchronized void answer(Intent request) throws JSONException {
        String type = request.getAction().substring(PREFIX.length());
        Intent response = new Intent("com.amazon.inapp.purchasing.NOTIFY").setPackage(app.getPackageName())
                .putExtra("responseType", request.getAction());
        switch (type) {
            case "appUserId": {
                JSONObject in = new JSONObject(request.getStringExtra("userInput"));
                response.putExtra("userInput", in.toString()).putExtra("userOutput", user(in).put("status", "SUCCESSFUL").toString());
                break;
            }
            case "purchaseUpdates": {
                JSONObject in = new JSONObject(request.getStringExtra("purchaseUpdatesInput"));
                response.putExtra("purchaseUpdatesOutput", user(in).put("status", "SUCCESSFUL")
                        .put("receipts", new JSONArray(receipts)).put("isMore", false).put("offset", String.valueOf(receipts.size())).toString());
                break;
            }
            case "itemData": {
                JSONObject in = new JSONObject(request.getStringExtra("itemDataInput"));
                JSONObject items = new JSONObject();
                JSONArray unavailable = new JSONArray();
                JSONArray skus = in.getJSONArray("skus");
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject item = catalogue(skus.getString(i));
                    if (item == null) unavailable.put(skus.getString(i));
                    else items.put(skus.getString(i), item);
                }
                response.putExtra("itemDataOutput", new JSONObject().put("requestId", in.getString("requestId")).put("status", "SUCCESSFUL")
                        .put("items", items).put("unavailableSkus", unavailable).toString());
                break;
            }
            case "purchase": {
                // The purchase is not completed: nothing is bought.
                JSONObject in = new JSONObject(request.getStringExtra("purchaseInput"));
                response.putExtra("purchaseOutput", user(in).put("purchaseStatus", "FAILED").toString());
                break;
            }
            default:
                return; // purchaseFulfilled: nothing to answer
        }
        app.sendBroadcast(response);
    }

    private JSONObject user(JSONObject in) throws JSONException {
        return new JSONObject().put("requestId", in.getString("requestId")).put("userId", userId).put("marketplace", marketplace);
    }

    /** The tester's own catalogue: the two Fire TV subscriptions, monthly. */
    private static JSONObject catalogue(String sku) throws JSONException {
        String title = sku.equals("sl-firetv-sub") ? "Streaming subscription"
                : sku.equals("sl-sports-firetv-sub") ? "Sports streaming subscription" : null;
        if (title == null) return null;
        String price = sku.equals("sl-firetv-sub") ? "4.99" : "6.99";
        return new JSONObject().put("itemType", "SUBSCRIPTION").put("title", title).put("description", title + ", monthly")
                .put("priceJson", new JSONObject().put("currency", "USD").put("value", price)).put("term", "Monthly");
    }
}
