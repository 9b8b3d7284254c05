/*
 * Runs the main screen: a two-page pager with a service list and a subscription page, plus the
 * logic that loads the account, checks the store subscription and starts or stops the VPN.
 * onCreate builds the tabs, starts the status monitor and the VPN manager and controller, loads
 * enabled services from the Firestore "services" collection into static lists, and connects
 * billing to show the price and check the subscription. onResume waits 4000 ms, splits the
 * services into installed and uninstalled lists, updates the trial text and starts the VPN if the
 * account is active. At 4200 ms it wires the stop/start toggle. StreamFragment reads the same
 * static lists after its own 4200 ms delay, so it sees the lists that the activity's 4000 ms task
 * has just filtered. While the activity is resumed, accountPoller runs every ten seconds.
 */
package com.zentetra.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.q;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.melvinia.beacon.ui.BeaconActivity;
import com.zentetra.remote.ApiService;
import com.zentetra.utils.AppListAdapter;
import com.zentetra.utils.ConfigLoader;
import com.zentetra.utils.ExcludedAppAdapter;
import com.zentetra.utils.ItemLoader;
import com.zentetra.utils.PrefsStore;
import com.zentetra.utils.RoundRectCornerImageView;
import com.zentetra.utils.ServiceInfo;
import com.zentetra.utils.StatusMonitor;
import com.zentetra.vpn.control.VpnController;
import com.zentetra.vpn.control.VpnSetup;
import com.zentetra.vpn.services.PHVpnService;
import com.zentetra.vpn.services.VpnServiceManager;

import core.client.api.HistoryItem;
import core.client.api.TokenResponse;
import core.client.data.Account;
import core.client.data.LogTags;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import m.u;

/**
 * Receives callbacks from the account loading task, the item loader, the app list adapter, the
 * billing client and the status monitor, and keeps the account, subscription and VPN state they
 * update.
 */
public class MainActivity extends FragmentActivity implements LoadAccountTask.LoadAccountListener, ItemLoader.ItemLoaderListener, AppListAdapter.AppListAdapterListener, PurchasesUpdatedListener, StatusMonitor.StatusListener {

    /**
     * Shared by VpnSetup and VpnController, and receives this activity's onStart, onActivityResult
     * and onDestroy calls.
     */
    private VpnServiceManager vpnServiceManager;

    VpnController vpnController;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; only accountPoller is posted to it.
     */
    private Handler handler = new Handler();
    private Account account;
    /**
     * Last status seen by accountPoller, kept so that a change can be detected by equals.
     */
    private Account.Status lastAccount;
    u retrofit;
    /**
     * registerPushToken passes its disposable to c() on this container, and onDestroy calls a() on
     * it when b() is false.
     */
    f.c.o.a_2 disposables;
    BillingClient billingClient;
    /**
     * Reset in onCreate to one entry; index 0 is the only SKU compared in checkSubscription and in
     * the price label callback.
     */
    static List<String> subscriptionSkus;

    AccountStore accountStore;
    TextView priceLabel;
    List<HistoryItem> purchaseHistory;
    boolean vpnRunning = false;
    /**
     * Started by handler.post in onResume and removed in onPause; while account is non-null it
     * copies the account's status into lastAccount whenever the two are not equal.
     */
    private Runnable accountPoller = new Runnable() {
        @Override
        public void run() {
            if (account != null) {
                if (!account.getStatus().equals(lastAccount)) {
                    lastAccount = account.getStatus();
                }
            }
            // Reposting itself keeps the loop alive; 10 * 1000 gives a 10000 ms period until
            // onPause removes it.
            handler.postDelayed(this, 10 * 1000);
        }
    };
    /**
     * Static so that StreamFragment and the adapters can read them; filled asynchronously by the
     * Firestore callback in onCreate and split by filterInstalledServices.
     */
    public static List<ServiceInfo> allServices;
    StatusMonitor statusMonitor;
    public static List<ServiceInfo> uninstalledServices;
    public static List<ServiceInfo> installedServices;

    /**
     * Set to true only by checkSubscription and never reset here; onAccountLoaded,
     * syncAccountState and onResume read it.
     */
    public boolean subscribed = false;
    /**
     * Last value reported by StatusMonitor through onStatusChanged.
     */
    boolean hasAccess = false;


    private FirebaseAnalytics analytics;

    static {
        // Runs once when the class loads, before any instance exists.
        LogTags.tag(MainActivity.class);
    }

    /**
     * Works out the screen diagonal in inches from pixel size and dots per inch. Example: 1080 x
     * 1920 pixels at 420 dpi on both axes gives 2.57 and 4.57 inches, squares 6.61 + 20.90 =
     * 27.51, root 5.24, so the result is false.
     */
    private boolean isLargeScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        double x = 0, y = 0;
        // Obtain the display metrics of device

        display.getMetrics(metrics);
        // Dividing an int by the float xdpi gives a float, so fractional inches are kept before
        // squaring.
        x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double inches = (Math.sqrt(x + y));
        // A diagonal of 7 inches or more selects activity_main in onCreate; anything smaller
        // selects activity_main_small.
        if (inches >= 7)
            return true;
        else
            return false;
    }

    /**
     * Asks the billing client for its known subscription purchases and, for each one whose d()
     * equals subscriptionSkus index 0, marks the activity and account as subscribed, shows the
     * active message and hides the thirtyDays view. It runs only from the billing setup callback
     * after an OK connection, and it needs account and subscriptionSkus to be set. If no purchase
     * matches, nothing changes.
     */
    private void checkSubscription() {
        Purchase.PurchasesResult purchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchasesList;
        purchasesList = purchase.getPurchasesList();
        // A null list means there is nothing to check, and the flag stays as it was.
        if (purchasesList != null) {
            for (Purchase purchasedSubscription : purchasesList) {
                if (subscriptionSkus.get(0).equals(purchasedSubscription.d())) {

                    subscribed = true;
                    account.setSubscribed(subscribed);
                    LinearLayout thirtyDays = (LinearLayout) findViewById(R.id.thirtyDays);
                    TextView subMessage = (TextView) findViewById(R.id.subMessage);
                    subMessage.setText("Your account is active");
                    thirtyDays.setVisibility(View.GONE);

                }
            }
        }
    }

    /**
     * Only the STARTED state counts as running; every other state leaves vpnRunning false, which
     * lets onResume start the VPN.
     */
    private void updateVpnState() {
        vpnRunning = vpnController.getState().equals(PHVpnService.VpnState.STARTED);
    }

    /**
     * Rebuilds installedServices and uninstalledServices from allServices, based on which package
     * names are installed on the device. A service whose package is present and not yet listed
     * goes to installed. One whose package is absent and not yet listed goes to uninstalled. A
     * repeat of a service that is already listed matches neither branch, so each list holds it
     * once.
     */
    private void filterInstalledServices() {
        // Clearing first makes each call start from scratch, so services removed from allServices
        // or packages uninstalled since the last run drop out.
        uninstalledServices.clear();
        installedServices.clear();
        List<ApplicationInfo> packageList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> installedPackageNames = new ArrayList<>();
        // Collects each package name once, so later contains checks see a list with no duplicates.
        for (int e = 0; e < packageList.size(); e++) {
            if (!installedPackageNames.contains(packageList.get(e).packageName)) {
                installedPackageNames.add(packageList.get(e).packageName);
            }
        }
        for (int i = 0; i < allServices.size(); i++) {
            if (!installedServices.contains(allServices.get(i)) && installedPackageNames.contains(allServices.get(i).packageName)) {

                installedServices.add(allServices.get(i));

            } else {
                if (!uninstalledServices.contains(allServices.get(i))) {
                    if (!installedPackageNames.contains(allServices.get(i).packageName)) {
                        uninstalledServices.add(allServices.get(i));
                    }
                }
            }
        }
    }

    /**
     * Copies the subscription flag into the account and marks the account expired whenever it is
     * not subscribed. Example: subscribed false gives subscription null, so markExpired runs;
     * subscribed true gives "active" and the account is left as is.
     */
    private void syncAccountState() {
        account.setSubscribed(subscribed);

        // If the subscription is empty, consider it expired
        String subscription = subscribed ? "active" : null;
        if (subscription == null)
            account.markExpired();


    }

    /**
     * Delegates to the account, passing the application context rather than the activity.
     */
    private long getTrialMillis() {
        return this.account.getTrialMillis(getApplicationContext());
    }


    /**
     * Sends the stored push token and the account's user id to the integration API and records
     * whether it was accepted. The flag is cleared first, so only a TokenResponse sets it back to
     * true. Both an error and a call that never completes leave it false, which lets
     * onAccountLoaded try again later.
     */
    private void registerPushToken() {
        accountStore.setTokenSent(false);

        u.b_2 builder = new u.b_2();
        u retrofit = builder.a("https://203.0.113.10/integration/api/")
                .a(m.a0.a.a_2.a())
                .a(m.z.a.h_2.a())
                .a();

        ApiService apiService = retrofit.a(ApiService.class);


        apiService.updatePushToken(accountStore.getPushToken(), (account.getUserId()))
                .b(f.c.t.b_2.a())
                .a(f.c.n.b.a_2.a())
                .a(new f.c.l_2<TokenResponse>() {
                    // Passes the disposable to the activity's container so that onDestroy's call
                    // on disposables reaches this request.
                    @Override
                    public void a(f.c.o.b_2 disposable) {
                        MainActivity.this.disposables.c(disposable);
                    }

                    @Override
                    public void a(TokenResponse response) {
                        MainActivity.this.accountStore.setTokenSent(true);
                    }

                    @Override
                    public void a(Throwable e) {
                        MainActivity.this.accountStore.setTokenSent(false);
                    }
                });
    }

    /**
     * Left empty: the activity's own billing client never launches a purchase flow. Purchase
     * results come to SubscriptionFragment through its separate client.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
    }

    /**
     * Routes the service package and country through onCountrySelected, which sets the VPN country
     * and launches the app. It then shows a toast and logs a select_content analytics event with
     * the action, country and app name.
     */
    public void launchService(ServiceInfo service, String iso) {
        onCountrySelected(service.packageName, iso);
        Toast.makeText(this, "Launching " + service.displayName, Toast.LENGTH_LONG).show();
        Bundle params = new Bundle();
        params.putString("app_action", "Launch");
        params.putString("country", iso);
        params.putString("app_name", service.displayName);
        analytics.logEvent("select_content", params);
    }

    /**
     * A null account is ignored and the current one is kept. The token is sent only when it has
     * not been sent yet and the user is subscribed.
     */
    @Override
    public void onAccountLoaded(Account account) {
        if (account != null) {
            this.account = account;
            // Because subscribed becomes true only after the billing check, an account that loads
            // first does not send the token on this call.
            if (!accountStore.isTokenSent() && subscribed) {
                registerPushToken();
            }
        }
    }


    /**
     * Builds a new VpnSetup on each call around the shared service manager. The country is set
     * before launchApp, so the app starts with that country selected.
     */
    @Override
    public void onCountrySelected(String service, String country) {
        VpnSetup vpnSetup = new VpnSetup(this, vpnServiceManager);
        vpnSetup.setCountry(service, country);
        vpnSetup.launchApp(service);
    }

    /**
     * When access is granted, it loads the account if none is held and restarts the VPN only if it
     * is already STARTED. When access is lost, it drops the account, so later null checks treat
     * the user as having no account.
     */
    @Override
    public void onStatusChanged(boolean hasAccess) {
        this.hasAccess = hasAccess;

        if (this.hasAccess) {
            if (null == this.account) {
                // Runs asynchronously; its result comes back through onAccountLoaded.
                new LoadAccountTask(this, this).execute();
            }
            if (vpnController != null) {
                if (vpnController.getState().equals(PHVpnService.VpnState.STARTED)) {
                    vpnController.restart();
                }
            }
        } else {
            this.account = null;
        }
    }

    public Account getAccount() {
        return this.account;
    }

    /**
     * Syncs the subscription into the account only when one is loaded, then refreshes vpnRunning
     * either way.
     */
    public void refreshState() {
        if (this.account != null) {
            this.syncAccountState();
            this.getTrialMillis();


        }
        updateVpnState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every activity result to the service manager after the framework's own handling.
        vpnServiceManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Order matters here. The layout must be set before any findViewById. The service manager must
     * exist before VpnSetup and VpnController use it. subscriptionSkus must be filled before the
     * billing callbacks read index 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Picks one of two layouts from the diagonal computed by isLargeScreen.
        setContentView(isLargeScreen() ? R.layout.activity_main : R.layout.activity_main_small);

        getApplicationContext();
        MainPagerAdapter viewPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), 1);

        com.melvinia.beacon.a_2.b_2 builder = new com.melvinia.beacon.a_2.b_2();


        builder.a("YOUR_BEACON_ID");
        builder.a();

        // Starts from the shared account instance. onAccountLoaded, onStatusChanged and onResume
        // can later replace or clear it.
        this.account = Account.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(viewPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        LinearLayout vpnOnOff = findViewById(R.id.vpnOnOff);
        RoundRectCornerImageView icon = findViewById(R.id.icon);
        ImageView dismiss = findViewById(R.id.dismiss);
        Button cancel = findViewById(R.id.cancel);
        // The two listeners keep the tabs and the pager in step in both directions: swiping moves
        // the tab and tapping a tab moves the page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


                // The loop bound of 2 matches MainPagerAdapter.getCount. Each custom TabView gets
                // selected set only for the new position and is then invalidated so it redraws.
                for (int i = 0; i < 2; i++) {

                    View tab = tabLayout.getTabAt(i).getCustomView();

                    if (position == i) {
                        ((TabView) tab).selected = true;
                    } else {
                        ((TabView) Objects.requireNonNull(tab)).selected = false;
                    }

                    ((TabView) tabLayout.getTabAt(i).getCustomView()).invalidate();

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each tab gets a custom TabView; createTabView marks position 0 as selected, which
        // matches the pager's first page.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(viewPagerAdapter.createTabView(i, getApplicationContext()));
        }


        // Reports access changes through onStatusChanged until onDestroy stops it.
        statusMonitor = new StatusMonitor(this, this);
        statusMonitor.start();


        vpnServiceManager = new VpnServiceManager(this);

        VpnSetup vpnSetup = new VpnSetup(this, vpnServiceManager);
        vpnController = new VpnController(this, vpnServiceManager);
        // Sets vpnRunning from the controller's state at creation, before onResume's own check.
        updateVpnState();


        priceLabel = findViewById(R.id.priceLabel);

        u.b_2 builderg = new u.b_2();
        builderg = builderg.a("http://203.0.113.10/integration/api/");
        builderg = builderg.a(m.a0.a.a_2.a());
        builderg = builderg.a(m.z.a.h_2.a());
        // The retrofit field is built from this builder chain with the integration API as its
        // base.
        retrofit = builderg.a();

        ApiService apiService = retrofit.a(ApiService.class);
        // Created here, so registerPushToken only has a container to add to once onCreate has
        // reached this line.
        disposables = new f.c.o.a_2();
        accountStore = AccountStore.getInstance(this);

        purchaseHistory = new ArrayList<>();

        // Receives purchaseHistory as the list to fill and this activity as its listener.
        ItemLoader itemLoader = new ItemLoader(this, purchaseHistory, this);
        ConfigLoader config = new ConfigLoader();

        allServices = new ArrayList<>();
        uninstalledServices = new ArrayList<>();
        installedServices = new ArrayList<>();
        // Queries the "services" collection asynchronously. When task.e() is true, every document
        // in task.b() that parses to a non-null, enabled ServiceInfo is appended to allServices.
        // Otherwise the error from task.a() is logged and the list stays empty. Until the callback
        // runs, filterInstalledServices sees an empty or partial list.
        FirebaseFirestore.getInstance().a("services")
                .a()
                .a(task -> {
                    if (task.e()) {
                        for (QueryDocumentSnapshot document : task.b()) {
                            ServiceInfo service = ServiceInfo.fromDocument(document);
                            if (service != null) {
                                if (service.enabled) allServices.add(service);
                            }
                        }

                    } else {
                        Log.e("SERVICES", "Error getting documents.", task.a());
                    }
                });


        subscriptionSkus = new ArrayList<>();
        subscriptionSkus.add("standard_subscription");

        // The client built here is replaced by the one built below, which is the one that gets
        // connected.
        BillingClient.Builder builderb = BillingClient.newBuilder(MainActivity.this);
        builderb.setListener(MainActivity.this);
        billingClient = builderb.build();

        PrefsStore prefs = new PrefsStore(getApplicationContext());

        BillingClient.Builder builder7 = BillingClient.newBuilder(MainActivity.this);
        builder7.setListener(MainActivity.this);
        billingClient = builder7.build();
        // On an OK setup, it asks for the subscription's details to show its price, then calls
        // checkSubscription at once without waiting for that answer. Any other setup code does
        // nothing, and a disconnect is ignored.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponse) {
                switch (billingResponse) {
                    case BillingClient.BillingResponse.OK:
                        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                        skuParams.setSkusList(subscriptionSkus);
                        skuParams.setType(BillingClient.SkuType.SUBS);
                        billingClient.querySkuDetailsAsync(skuParams.build(), (responseCode, skuDetailsList) -> {
                            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                String priceValue;
                                String title;
                                for (SkuDetails skuDetails : skuDetailsList) {

                                    String sku = skuDetails.b();
                                    String price = skuDetails.a();
                                    priceValue = price;

                                    // Only the first SKU updates the label. Example: a price of
                                    // "$4.99" gives "Sign up for only $4.99/month!".
                                    if (subscriptionSkus.get(0).equals(sku)) {
                                        TextView subMessage = findViewById(R.id.subLabel);
                                        title = "Sign up for only " + priceValue + "/month!";
                                        subMessage.setText(title);

                                    }

                                }
                            }
                        });


                        checkSubscription();

                        break;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Resets "expired?" to false, but only when the key already exists; a missing key is not
        // created.
        if (prefs.preferences.contains("expired?")) {
            prefs.put("expired?", false);
        }

    }




    /**
     * Releases the service manager, then processes the disposables if b() is false, then stops the
     * status monitor so no status callbacks arrive after destruction.
     */
    @Override
    protected void onDestroy() {
        Log.d("debug", ">> onDestroy " + this);
        vpnServiceManager.onDestroy();
        if (!disposables.b()) {
            disposables.a();
        }
        statusMonitor.stop();
        super.onDestroy();
    }

    /**
     * Stops the ten-second poller; onResume posts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(accountPoller);
    }

    /**
     * On each resume it hides the state text and price label and reloads the shared account. It
     * then schedules two tasks on the overlay view. At 4000 ms it filters services, updates the
     * trial text and may start the VPN. At 4200 ms it shows the toggle text and wires its click
     * handler. Both tasks read fields of the activity at the moment they run, not at the moment
     * they were posted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FrameLayout overlay = findViewById(R.id.overlay);

        PrefsStore prefs = new PrefsStore(getApplicationContext());
        LinearLayout thirtyDays = (LinearLayout) findViewById(R.id.vpnToggle);
        TextView vpnState = findViewById(R.id.vpnState);

        // Refreshes vpnRunning now so the delayed task sees the controller's current state.
        updateVpnState();


        vpnState.setVisibility(View.INVISIBLE);
        priceLabel.setVisibility(View.INVISIBLE);

        Log.e("price", prefs.get("price").toString());


        this.account = Account.getInstance();

        overlay.postDelayed(() -> {

            filterInstalledServices();


            Date currentTime = Calendar.getInstance().getTime();

            // Stores the account's country under "localcountry" only the first time; later resumes
            // keep the first value.
            if (!prefs.preferences.contains("localcountry")) {
                prefs.put("localcountry", account.getCountry());
            }
            // The pattern gives dates such as 05-Mar-2021. The "expiryDate" key is written at most
            // once, because it is checked for before being written.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            if (account != null) {
                String formattedDate = sdf.format(account.getExpiryDate());
                if (!prefs.preferences.contains("expiryDate")) {
                    if (formattedDate.contains("2020") || formattedDate.contains("2021")) {
                        prefs.put("expiryDate", formattedDate);
                    }
                }
            }


            // An active, unsubscribed and unpaid account sees the trial end date. An inactive,
            // unsubscribed account sees the expired message and the toggle is hidden. In every
            // other case the label stays hidden.
            if (account.isActive() && !subscribed && !account.isPaid()) {
                priceLabel.setVisibility(View.VISIBLE);
                priceLabel.setText("Your free trial ends:" + prefs.get("expiryDate"));
            } else if (account != null)
                if (!account.isActive() && !subscribed) {
                    priceLabel.setVisibility(View.VISIBLE);
                    thirtyDays.setVisibility(View.INVISIBLE);
                    priceLabel.setText("Your free trial has expired.");

                }
            // Starts the VPN automatically only when it is not already running and the account is
            // active, and logs a Start VPN analytics event.
            if (!vpnRunning) {
                if (account.isActive()) {
                    vpnController.start();
                    Bundle params = new Bundle();
                    params.putString("VPN_action", "Start VPN");
                    analytics.logEvent("select_content", params);

                }
            }

        }, 4000);

        // Runs 200 ms after the first task. It sets the toggle text to Stop VPN and installs a
        // click handler for stopping.
        overlay.postDelayed(() -> {
            vpnState.setVisibility(View.VISIBLE);

            // The first tap stops the VPN, logs the action, shows the installed services in
            // stream_list with a new adapter, changes the text to Start VPN and replaces this
            // handler with the restart handler below.
            thirtyDays.setOnClickListener(v -> {

                vpnController.stop();
                Bundle paramsa = new Bundle();
                paramsa.putString("VPN_action", "Stop VPN");
                analytics.logEvent("select_content", paramsa);

                @SuppressWarnings("UnnecessaryLocalVariable") RecyclerView list = (RecyclerView) findViewById(R.id.stream_list);

                // Inside the lambda, this refers to MainActivity, so the activity is the adapter's
                // listener.
                @SuppressWarnings("UnnecessaryLocalVariable") AppListAdapter adapter = new AppListAdapter(MainActivity.this, MainActivity.installedServices, this, false, false);

                list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                list.setItemAnimator(new DefaultItemAnimator());
                list.setAdapter(adapter);

                list.setVisibility(View.VISIBLE);

                Toast.makeText(MainActivity.this, "ZenteTra VPN Stopped", Toast.LENGTH_SHORT).show();
                @SuppressWarnings("unused") int imageResource = MainActivity.this.getResources().getIdentifier(MainActivity.this.getPackageName() + ":drawable/" + "on", null, null);
                vpnState.setText("Start\nVPN");

                // Next tap restarts the activity, which starts the VPN again
                thirtyDays.setOnClickListener(view2 -> {

                    Intent intent1 = new Intent(MainActivity.this, MainActivity.class);
                    startActivity(intent1);

                    Toast.makeText(MainActivity.this, "ZenteTra VPN Started", Toast.LENGTH_SHORT).show();
                });

            });

            @SuppressWarnings("unused") int imageResourceon = MainActivity.this.getResources().getIdentifier(MainActivity.this.getPackageName() + ":drawable/" + "off", null, null);
            vpnState.setText("Stop\nVPN");

        }, 4200);

        // Runs the poller once at once; it then reposts itself every ten seconds.
        handler.post(accountPoller);

    }


    /**
     * Forwards onStart to the service manager after the framework call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("debug", ">> onStart " + this);
        vpnServiceManager.onStart();
    }

    /**
     * Supplies the pager's two pages and their tab views. The title and icon arrays and getCount
     * all assume exactly two positions.
     */
    public static class MainPagerAdapter extends q {
        private String tabTitles[] = new String[]{"Stream", "Account"};
        private int tabIcons[] = new int[]{R.drawable.icon_app, R.drawable.icon_account};

        public MainPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        /**
         * Reads the parallel title and icon arrays, so position must be 0 or 1. Only position 0
         * starts as selected.
         */
        public View createTabView(int position, Context context) {
            TabView tabView = new TabView(context);
            tabView.title = tabTitles[position];
            tabView.icon = tabIcons[position];
            if (position == 0) {
                tabView.selected = true;
            }
            return tabView;
        }

        /**
         * Returns a new fragment on each call: position 1 gives SubscriptionFragment, and any
         * other index gives StreamFragment.
         */
        @Override
        public Fragment a(int position) {
            switch (position) {
                case 0:
                    return new StreamFragment();
                case 1:
                    return new SubscriptionFragment();


                default:
                    return new StreamFragment();

            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }


    /**
     * Runs the subscription page with its own billing client. A tap on change launches the
     * purchase flow for the first SKU. The results arrive in onPurchasesUpdated, which handles and
     * consumes each purchase. The subscribe button hands off to BeaconActivity, and the page also
     * shows the device serial.
     */
    public static class SubscriptionFragment extends Fragment implements PurchasesUpdatedListener {
        private BillingClient billingClient;
        Button subscribeButton;
        static List<String> subscriptionSkus;
        private FirebaseAnalytics analytics;

        /**
         * Reads system properties through reflection, trying each key in order until one gives a
         * non-empty value, then falls back to Build.SERIAL. Example: an empty gsm.sn1 and a
         * ril.serialnumber of ABC returns ABC, and the later lookups are skipped because serial is
         * no longer empty. It returns null if every source is empty or if any exception occurs,
         * including a null from invoke.
         */
        public static String getDeviceSerial() {
            String deviceSerial = null;
            try {
                @SuppressWarnings("rawtypes") Class<?> clazz = Class.forName("android.os.SystemProperties");
                @SuppressWarnings("rawtypes") Method get = clazz.getMethod("get", String.class);

                String serial = (String) get.invoke(clazz, "gsm.sn1");
                if (serial.equals("")) {
                    serial = (String) get.invoke(clazz, "ril.serialnumber");
                }
                if (serial.equals("")) {
                    serial = (String) get.invoke(clazz, "ro.serialno");
                }
                if (serial.equals("")) {
                    serial = (String) get.invoke(clazz, "sys.serialnumber");
                }
                if (serial.equals("")) {
                    serial = Build.SERIAL;
                }
                if (!serial.equals("")) {
                    deviceSerial = serial;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return deviceSerial;
        }

        /**
         * For OK with a list, each purchase is passed to handlePurchase and then consumed by its
         * token from b(). A user cancel is logged to analytics and to the log. Any other code
         * except already-owned is only logged.
         */
        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                    purchase.b();
                    String PurchaseToken = purchase.b();
                    billingClient.consumeAsync(PurchaseToken,

                            (responseCode1, purchaseToken) -> {
                            });

                }
            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {

                Bundle params = new Bundle();
                params.putString("purchase_action", "User canceled purchase flow");
                analytics.logEvent("select_content", params);
                Log.d("InAppBilling", "User Canceled" + responseCode);
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                // Already owned: nothing to log
            } else {
                Log.d("tag", "Other code" + responseCode);
            }
        }

        /**
         * A purchase whose d() equals "standard_subscription" starts a new MainActivity, whose
         * onCreate runs the billing check again and can mark the account subscribed.
         */
        private void handlePurchase(Purchase purchase) {

            String details = purchase.d();
            if (details.equals("standard_subscription")) {
                Intent intent2 = new Intent(getActivity(), MainActivity.class);
                startActivity(intent2);
            }



        }

        /**
         * Inflates the page and wires the subscribe and change views. It also fills the device id
         * label and connects this fragment's billing client, with the fragment itself as the
         * purchase listener.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.subscription, container, false);
            subscribeButton = rootView.findViewById(R.id.btnSubscribe);
            TextView subMessage = (TextView) rootView.findViewById(R.id.subMessage);
            LinearLayout thirtyDays = (LinearLayout) rootView.findViewById(R.id.thirtyDays);
            analytics = FirebaseAnalytics.getInstance(getContext());

            Account account1 = Account.getInstance();
            subscribeButton.setOnClickListener(view -> BeaconActivity.b(getActivity()));

            // Replaces the fragment's static SKU list on every view creation; index 0 is what the
            // change handler buys.
            subscriptionSkus = new ArrayList<>();
            subscriptionSkus.add("standard_subscription");
            TextView change = (TextView) rootView.findViewById(R.id.change);


            TextView deviceId = (TextView) rootView.findViewById(R.id.deviceId);
            deviceId.setText(getDeviceSerial());

            BillingClient.Builder billingBuilder = BillingClient.newBuilder(getActivity());
            billingBuilder.setListener(this);
            billingClient = billingBuilder.build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponse) {
                    switch (billingResponse) {
                        case BillingClient.BillingResponse.OK:
                            SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                            skuParams.setSkusList(subscriptionSkus);
                            skuParams.setType(BillingClient.SkuType.SUBS);
                            billingClient.querySkuDetailsAsync(skuParams.build(), (responseCode, skuDetailsList) -> {
                                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {

                                        String sku = skuDetails.b();
                                        skuDetails.a();
                                        subscriptionSkus.get(0).equals(sku);

                                    }
                                }
                            });
                            break;

                    }

                }


                @Override
                public void onBillingServiceDisconnected() {
                }
            });

            // Builds flow parameters from the first SKU and the SUBS type, logs an Initiate
            // purchase event and launches the flow on the hosting activity. The result is
            // delivered to onPurchasesUpdated.
            change.setOnClickListener(view -> {


                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                flowBuilder.a(subscriptionSkus.get(0));
                flowBuilder.b(BillingClient.SkuType.SUBS);
                BillingFlowParams skuDetailsParams = flowBuilder.build();
                Bundle params = new Bundle();
                params.putString("purchase_action", "Initiate purchase");
                analytics.logEvent("select_content", params);
                billingClient.launchBillingFlow(getActivity(), skuDetailsParams);
            });


            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * Shows shimmer placeholders and then, after a delay, fills one list from installedServices
     * and one from uninstalledServices.
     */
    public static class StreamFragment extends Fragment {
        RecyclerView streamList;
        RecyclerView accountList;
        FrameLayout overlay;
        boolean localOnly = false;
        ShimmerRecyclerView shimmerStreams;
        ShimmerRecyclerView shimmerAccounts;
        ShimmerRecyclerView shimmerServices;

        MainActivity parentActivity;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.app_list, container, false);
            overlay = (FrameLayout) rootView.findViewById(R.id.overlay);
            streamList = (RecyclerView) rootView.findViewById(R.id.stream_list);
            accountList = (RecyclerView) rootView.findViewById(R.id.account_list);
            // The cast requires this fragment to be hosted by MainActivity; the reference becomes
            // the adapter's listener.
            parentActivity = (MainActivity) getActivity();
            shimmerStreams = rootView.findViewById(R.id.shimmer_streams);
            shimmerStreams.a();
            shimmerAccounts = rootView.findViewById(R.id.shimmer_accounts);
            shimmerAccounts.a();
            shimmerServices = rootView.findViewById(R.id.shimmer_services);
            shimmerServices.a();
            LinearLayout thirtyDays = (LinearLayout) rootView.findViewById(R.id.btnSubscribe);
            return rootView;
        }


        /**
         * On every resume it hides both lists and shows the placeholders again, so the lists are
         * rebuilt each time. The 4200 ms delay falls after the activity's 4000 ms filtering task,
         * which repopulates the static lists.
         */
        @Override
        public void onResume() {
            PrefsStore prefs = new PrefsStore(getContext());


            streamList.setVisibility(View.GONE);
            accountList.setVisibility(View.GONE);

            shimmerStreams.setVisibility(View.VISIBLE);
            shimmerAccounts.setVisibility(View.VISIBLE);
            shimmerServices.setVisibility(View.VISIBLE);
            shimmerStreams.a();
            shimmerAccounts.a();
            shimmerServices.a();

            overlay.postDelayed(() -> {


                // The adapter reads the static installedServices and reports to parentActivity,
                // which implements AppListAdapterListener.
                final AppListAdapter adapter = new AppListAdapter(getActivity(), installedServices, parentActivity, localOnly, true);
                streamList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                streamList.setItemAnimator(new DefaultItemAnimator());
                streamList.setAdapter(adapter);
                streamList.setVisibility(View.VISIBLE);

                // Services whose packages are not installed go to the second list through
                // ExcludedAppAdapter.
                final ExcludedAppAdapter excludedAdapter = new ExcludedAppAdapter(getActivity(), uninstalledServices);
                accountList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                accountList.setItemAnimator(new DefaultItemAnimator());
                accountList.setAdapter(excludedAdapter);
                accountList.setVisibility(View.VISIBLE);

                // The placeholders are hidden only after both lists have been given their adapters
                // and made visible.
                shimmerStreams.setVisibility(View.GONE);
                shimmerAccounts.setVisibility(View.GONE);
                shimmerServices.setVisibility(View.GONE);


            }, 4200);



            super.onResume();
        }
    }
}
