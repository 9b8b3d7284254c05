/*
 * Connects a main screen to a VPN service manager, an account and billing repository, and an app
 * launcher, keeping a passive MainView in step with all three. attach() registers a service-state
 * observer and a set of RxJava subscriptions that do their work on the io scheduler and deliver to
 * the main thread; dispose() undoes them, so the two calls must be paired. VPN consent flows
 * through VpnService.prepare, and the result comes back through onActivityResult. The fields
 * appPackage and storedOnOpen carry a pending action across calls until the state observer sees
 * the service reach STARTED.
 */
package app.vpn.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;

import com.zentetra.vpn.R;
import com.zentetra.vpn.SLApp;
import com.zentetra.vpndns.services.PHVpnService;
import com.zentetra.vpndns.services.VpnServiceManager;

import com.android.billingclient.api.ProductDetails;

import account.AccountModels;
import account.AccountModels.AccountStatusType;

import callback.VpnCallback;
import callback.VpnCallbackImpl;

import app.config.AppPreferences;
import app.config.Configurator;

import model.ConfigPayload;
import model.ServerEntry;

import app.ui.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

import io.reactivex.functions.Consumer;

public class MainPresenter {
    public static MainPresenter instance;

    /**
     * Lazily builds the shared presenter on first call, using the Configurator for the application
     * instance; synchronized so concurrent first calls create only one.
     */
    public static synchronized MainPresenter getInstance() {
        if (instance == null)
            instance = new MainPresenter(Configurator.getOrCreate(SLApp.getInstance()));
        return instance;
    }

    public final Configurator repository;
    public io.reactivex.disposables.Disposable vpnStateSubscription = null;
    public io.reactivex.disposables.Disposable permissionSubscription = null;
    public Activity activity;
    public VpnServiceManager vpnManager;
    public VpnCallback appLauncher;
    public AppPreferences deviceInfo;
    public io.reactivex.disposables.CompositeDisposable subscriptions;
    public MainView view;
    /**
     * Set by attach() and cleared by the first purchased-subject emission after it, which forces
     * that emission to go through the consent path even when the VPN is not running.
     */
    public boolean attached = false;
    /**
     * Becomes true once a connect() has been issued, either after the consent dialog or directly;
     * onActivityResult reads it to choose between connect() and startIfStopped().
     */
    public boolean permissionRequested = false;
    /**
     * Package to launch once the VPN reaches STARTED; the empty string means nothing is pending.
     */
    public String appPackage = "";
    private java.util.Observer serviceObserver;

    public MainPresenter(Configurator repository) {
        this.repository = repository;
    }

    /**
     * requestCode is not checked, so any result that reaches this method is treated as the answer
     * to the VPN consent intent started with request code 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean enabled;
        // The first granted permission connects; later grants only start a stopped service.
        if (resultCode == Activity.RESULT_OK) {
            if (!permissionRequested) {
                vpnManager.connect();
                permissionRequested = true;
            } else
                vpnManager.startIfStopped();
        }
        // On refusal or cancel the toggle is reset to the real service state, so a switch the user
        // turned on snaps back when the service is not STARTED.
        if (resultCode != Activity.RESULT_OK) {
            enabled = vpnManager.getState() == PHVpnService.State.STARTED;
            view.setVpnToggle(enabled);
        }
    }

    public boolean hasDeviceFeature() {
        return deviceInfo.hasFeature();
    }

    /**
     * Runs on every state notification from the manager and applies up to three effects: it syncs
     * the toggle, launches a pending package once, and shows the permission request once.
     */
    private void onServiceStatusChanged(Observable observable, Object data) {
        new StringBuilder().append("Service Status Observer: ").append(vpnManager.getState());
        boolean selected = false;
        if (vpnManager.getState() == PHVpnService.State.STARTED) {
            selected = true;
        }

        view.setVpnToggle(selected);
        // Clearing appPackage right after launching makes this a one-shot. For example, openApp
        // sets a package, the service later reports STARTED, the app is launched, and further
        // notifications launch nothing.
        if (vpnManager.getState() == PHVpnService.State.STARTED && appPackage != null && !appPackage.isEmpty()) {
            appLauncher.launchApp(appPackage);
            appPackage = "";
        }

        // storedOnOpen is set when the repository emits a single app entry; the first STARTED
        // notification afterwards consumes it.
        if (storedOnOpen && vpnManager.getState() == PHVpnService.State.STARTED) {
            storedOnOpen = false;
            MainPresenter.this.view.showRequestPermission();
        }
    }

    public boolean isVpnRunning() {
        return vpnManager.isEnabled();
    }

    /**
     * Rebinds the shared presenter to a new view and activity, resets the per-screen state, and
     * rebuilds every subscription in a fresh CompositeDisposable. It must be balanced by
     * dispose(), or the old observer and subscriptions stay registered.
     */
    @SuppressLint("CheckResult")
    public void attach(MainView view, Activity activity) {
        repository.setDebug(false);
        this.view = view;
        this.activity = activity;
        attached = true;
        appPackage = "";
        // Clearing both references lets requestVpnPermission and the block below subscribe again
        // on this attach.
        vpnStateSubscription = null;
        permissionSubscription = null;
        deviceInfo = AppPreferences.getInstance(activity);
        vpnManager = VpnServiceManager.getInstance(SLApp.getContext());
        appLauncher = new VpnCallbackImpl(activity, vpnManager);

        subscriptions = new io.reactivex.disposables.CompositeDisposable();
        // The lambda is kept in a field so that dispose() can remove the same observer instance.
        serviceObserver = (observable, data) -> MainPresenter.this.onServiceStatusChanged(observable, data);
        vpnManager.addObserver(serviceObserver);
        subscriptions.add(repository.getTokenObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Configurator.Result<String>>() {
            @Override
            public void accept(Configurator.Result<String> tokenResult) throws Exception {
                if (tokenResult instanceof Configurator.Result.Failure) {
                    Configurator.Result.Failure<String> result = (Configurator.Result.Failure<String>) tokenResult;
                    // The dialog flag is true only when the HTTP code is exactly 0 or the error
                    // code is 1000 or 1001. Any other failure, including null codes, passes false.
                    boolean disabled = result.getHttpCode() != null && result.getHttpCode() == 0;
                    disabled = disabled || (result.getCode() != null &&
                            (result.getCode() == 1001 || result.getCode() == 1000));
                    MainPresenter.this.view.showDialog("Error code " + result.getCode() + "\nHTTP code " + result.getHttpCode() + "\n" + AccountModels.errorMessages.get(result.getCode()) + "\n" + result.getMessageCustom(), "Error", "", disabled);
                }
            }
        }));
        subscriptions.add(repository.getAccountStatusTypedStream().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<ConfigPayload>() {
            @Override
            public void accept(ConfigPayload res) throws Exception {
                new StringBuilder().append("accountStatus Observer: ").append(res.getStatus());
                MainPresenter.this.view.showTrialStatus(res.getStatus());
                MainPresenter.this.view.showAccountStatus(res.getStatus());
                // All three active kinds are handled alike: if the manager reports itself enabled
                // while the service is not STARTED, a consent or start is requested without the
                // purchase prompt.
                if (res.getStatus() == AccountStatusType.ACTIVE || res.getStatus() == AccountStatusType.GOOGLE_ACTIVE || res.getStatus() == AccountStatusType.AMAZON_ACTIVE) {
                    MainPresenter.this.view.showActive();
                    if (isVpnRunning() && (vpnManager.getState() != PHVpnService.State.STARTED)) {
                        requestVpnPermission(false);
                    }
                } else if (res.getStatus() == AccountStatusType.IN_TRIAL) {
                    // The repository's status code is read here as days left. For example, 0 shows
                    // the one-day text; 5 shows the days-left prefix, then 5, then the days
                    // suffix; -1 shows the trial-ended text.
                    int daysLeft = repository.getAccountStatusCode();
                    String new_line = "";

                    if (daysLeft == 0)
                        new_line = String.format(Locale.getDefault(), "%s", MainPresenter.this.activity.getResources().getString(R.string.one_day_left));
                    else if (daysLeft > 0)
                        new_line = String.format(Locale.getDefault(), "%s %d %s", MainPresenter.this.activity.getResources().getString(R.string.status_days_left), daysLeft, MainPresenter.this.activity.getResources().getString(R.string.days_left));
                    else
                        new_line = String.format(Locale.getDefault(), "%s", MainPresenter.this.activity.getResources().getString(R.string.status_trial_ended));

                    MainPresenter.this.view.showTrialText(new_line);

                    if (isVpnRunning() && (vpnManager.getState() != PHVpnService.State.STARTED)) {
                        requestVpnPermission(false);
                    }
                } else if (res.getStatus() == AccountStatusType.TRIAL_ENDED) {
                    MainPresenter.this.view.showTrialText(String.format(Locale.getDefault(), "%s", MainPresenter.this.activity.getResources().getString(R.string.status_trial_ended)));
                } else if (res.getStatus() == AccountStatusType.TERMINATED) {
                    MainPresenter.this.view.showTrialText(String.format(Locale.getDefault(), "%s", MainPresenter.this.activity.getResources().getString(R.string.terminated_status)));
                }

            }
        }));
        subscriptions.add(repository.getAccountStatusStream().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<ConfigPayload>() {
            @Override
            public void accept(ConfigPayload configPayload) throws Exception {
                new StringBuilder().append("accountInfoObserver: ").append(configPayload.getStatus());
                MainPresenter.this.view.showAccountEmail(configPayload.getEmail());
                // The payload's own flag decides whether the view asks for VPN permission;
                // connection state is only shown when true, never cleared here.
                MainPresenter.this.view.requestVpnPermission(configPayload.shouldRequestVpn());
                if (configPayload.isConnected()) {
                    MainPresenter.this.view.showConnected();
                }
            }
        }));
        subscriptions.add(repository.getCountrySubject().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String region) throws Exception {
                MainPresenter.this.view.showRegion(region);
            }
        }));
        // The product-details stream is only subscribed on devices that DeviceType does not report
        // as Fire devices.
        if (!isAmazonDevice()) {
            subscriptions.add(repository.getProductDetailsSubject().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<ProductDetails>>() {
                @Override
                public void accept(ArrayList<ProductDetails> data) throws Exception {
                    // Only the subscription offers of the first product in the list are passed to
                    // the view.
                    List<ProductDetails.SubscriptionOfferDetails> pains = data.get(0).getSubscriptionOfferDetails();
                    MainPresenter.this.view.showDomains(pains);
                }
            }));
        }

        subscriptions.add(repository.getAppsSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<ServerEntry>>() {
                    @Override
                    public void accept(ArrayList<ServerEntry> apps) throws Exception {
                        if (apps != null && !apps.isEmpty()) {
                            new StringBuilder().append("Apps=").append(apps.size());
                            MainPresenter.this.view.showAppList(apps);
                            // A non-empty app list cancels any pending launch set by openApp; an
                            // empty or null list changes nothing.
                            appPackage = "";
                        }
                    }
                }));

        subscriptions.add(repository.getAppObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ServerEntry>() {
                    @Override
                    public void accept(ServerEntry entry) throws Exception {
                        MainPresenter.this.view.showApp(entry);
                        // Arms the one-shot showRequestPermission call in onServiceStatusChanged.
                        storedOnOpen = true;
                    }
                }));

        // Always true here because of the reset above; the guard keeps one purchase-driven consent
        // subscriber per attach.
        if (permissionSubscription == null) {
            permissionSubscription = repository.getPurchasedSubject()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean data) throws Exception {
                            boolean enabled;
                            MainPresenter.this.view.setVpnToggle(vpnManager.getState() == PHVpnService.State.STARTED);
                            // Consent is requested when the manager is enabled, when it has no
                            // server, or on the first emission after attach; otherwise the
                            // emission only syncs the toggle.
                            if (isVpnRunning() || vpnManager.hasNoServer() || attached) {
                                attached = false;
                                Intent intent = VpnService.prepare(activity);
                                // A null intent means consent is already held. A non-null intent
                                // while the system confirm dialog is on top also connects directly
                                // instead of stacking a second dialog.
                                if (intent == null || !canShowVpnDialog(activity)){
                                    vpnManager.connect();
                                    permissionRequested = true;
                                }
                                else {
                                    // The answer arrives in onActivityResult with request code 0.
                                    activity.startActivityForResult(intent, 0);
                                }
                                if (vpnManager.getState() == PHVpnService.State.STARTED) {
                                    enabled = vpnManager.getState() == PHVpnService.State.STARTED;
                                    MainPresenter.this.view.setVpnToggle(enabled);
                                }
                            }
                        }
                    });
            subscriptions.add(permissionSubscription);
        }

        // Called after all subscriptions are in place, with debug already switched off.
        repository.startup(false);

        view.showAccountName(repository.readConfigFile());
        view.showServer(repository.getMacAddress());
        view.showNotification(repository.getSerialNumber());
    }

    /**
     * Pending flag for showing the permission request after the VPN next reaches STARTED; see
     * onServiceStatusChanged.
     */
    public boolean storedOnOpen = false;

    /**
     * The link string is handed to the repository's billing flow, which is launched from the
     * attached activity.
     */
    public void showLink(String link) {
        repository.launchBillingFlow(activity, link);
    }

    public void reloadAccount() {
        repository.onBuyClick();
    }

    public void stopVpn() {
        vpnManager.disconnect();
    }

    /**
     * Saturation 0 turns the matrix into a grey mapping wrapped in a Paint; the false branch
     * passes null so the view drops any filter.
     */
    public void setGrayscale(boolean isGreyscale) {
        ColorMatrix color = new ColorMatrix();
        if (isGreyscale) {
            color.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(color));
            view.setSaturated(true);
            view.setColorFilter(paint);
        } else {
            view.setSaturated(false);
            view.setColorFilter(null);
        }
    }

    public boolean isAmazonDevice() {
        return DeviceType.isFireDevice(activity);
    }

    /**
     * Asks PackageManager for the package with flags 0; NameNotFoundException is the only signal
     * of absence, and it is turned into false.
     */
    public final boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // False while the system VPN confirmation dialog is the top activity.
    public final boolean canShowVpnDialog(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService("activity"));

        // On API 23 and later the top activity of the app's first task is checked. Older releases
        // use getRunningTasks(1) instead.
        if (Build.VERSION.SDK_INT >= 23) {
            List<ActivityManager.AppTask> taskList = am.getAppTasks();
            ComponentName componentInfo = taskList.get(0).getTaskInfo().topActivity;
            String cls1 = componentInfo.getClassName();
            return !"com.android.vpndialogs.ConfirmDialog".equals(cls1);
        } else {
            ComponentName componentInfo;
            try {
                List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(1);
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfoList.get(0);
                componentInfo = runningTaskInfo.topActivity;
            } catch (Exception e) {
                // If the task list cannot be read on older releases, the dialog is treated as
                // showable.
                return true;
            }
            String cls1 = componentInfo.getClassName();
            return !"com.android.vpndialogs.ConfirmDialog".equals(cls1);
        }
    }

    /**
     * Routes a tap on an app entry. If the VPN is needed it is started and the launch is deferred;
     * available entries are launched, subject to support and timezone rules; free entries get
     * device-specific messages; anything else opens the store page.
     */
    public void openApp(ServerEntry entry) {
        // The first branch is taken when not subscribed, or when the VPN is not STARTED and the
        // entry is available. The later branches therefore run only for subscribed users with the
        // VPN started or an unavailable entry.
        if ((getVpnStatus() != PHVpnService.State.STARTED && entry.isAvailable()) || !isSubscribed()) {
            if (!isSubscribed()) {
                view.showSnackbar("Please subscribe to enable streaming.");
                view.showSubscribeDialog();
            } else {
                // With the purchase prompt allowed; appPackage is stored so the state observer can
                // launch the entry once the service reports STARTED.
                startVpn(true);
                appPackage = entry.getPackage();
            }
        } else if (entry.isAvailable()) {
            if (entry.getSupportMessage() != null && !entry.getSupportMessage().isEmpty()) {
                // Region codes 28 and 49 pass only for IDs starting with "US/" or matching one of
                // the listed America or Pacific zones, ignoring case. For example,
                // "America/Chicago" launches the app, while "Europe/Berlin" shows the support
                // message in a dialog.
                if (entry.getRegionCode() == 28 || entry.getRegionCode() == 49) {
                    TimeZone timeZone = TimeZone.getDefault();
                    new StringBuilder().append("Current device timezone: ").append(timeZone.getID());
                    if (!timeZone.getID().startsWith("US/")
                            && !timeZone.getID().equalsIgnoreCase("America/New_York")
                            && !timeZone.getID().equalsIgnoreCase("America/Chicago")
                            && !timeZone.getID().equalsIgnoreCase("America/Denver")
                            && !timeZone.getID().equalsIgnoreCase("America/Phoenix")
                            && !timeZone.getID().equalsIgnoreCase("America/Los_Angeles")
                            && !timeZone.getID().equalsIgnoreCase("America/Anchorage")
                            && !timeZone.getID().equalsIgnoreCase("America/Adak")
                            && !timeZone.getID().equalsIgnoreCase("Pacific/Honolulu")) {
                        if (entry.getSupportMessage() != null && !entry.getSupportMessage().isEmpty()) {
                            view.showDialog(entry.getSupportMessage(), "Change Timezone", "", false);
                        } else {
                            view.showDialog("Please change Time Zone in the settings to the United States.\nGo to Preferences -> Time Zone -> Select one of the United States time zone.", "Change Timezone", "", false);
                        }
                    } else {
                        appLauncher.launchApp(entry.getPackage());
                    }
                } else if (entry.getRegionCode() == 20 || entry.getRegionCode() == 33) {
                    TimeZone timeZone = TimeZone.getDefault();
                    new StringBuilder().append("Current device timezone: ").append(timeZone.getID());
                    // Region codes 20 and 33 pass for IDs starting with "Europe/London" or "GB",
                    // or exactly "Etc/GMT-1". For example, "GB-Eire" launches the app and
                    // "Europe/Paris" shows the dialog.
                    if (!timeZone.getID().startsWith("Europe/London")
                            && !timeZone.getID().equals("Etc/GMT-1")
                            && !timeZone.getID().startsWith("GB")) {
                        if (entry.getSupportMessage() != null && !entry.getSupportMessage().isEmpty()) {
                            view.showDialog(entry.getSupportMessage(), "Change Timezone", "", false);
                        } else {
                            view.showDialog("Please change Time Zone in the settings to the United Kingdom/British Summer Time.\nGo to Preferences -> Time Zone -> Select one of the United Kingdom time zone.", "Change Timezone", "", false);
                        }
                    } else {
                        appLauncher.launchApp(entry.getPackage());
                    }
                } else {
                    // Any other region code with a support message shows that message and never
                    // launches.
                    view.showDialog(entry.getSupportMessage(), "Support", "", false);
                }
            } else {
                appLauncher.launchApp(entry.getPackage());
            }
        } else if (entry.isFree()) {
            String id = DeviceType.getDeviceType(activity);
            switch (id) {
                case "firetv":
                    view.showMessage(entry.getDeviceName(), false);
                    break;
                case "androidtv":
                    // On that device type the message is shown only when a specific package is
                    // installed and the device feature is present. If the package is present but
                    // the feature is missing, the login screen is shown; if the package is
                    // missing, the no-permission view is shown.
                    if (isPackageInstalled("com.lonelycatgames.Xplore", activity.getPackageManager())) {
                        if (hasDeviceFeature()) {
                            view.showMessage(entry.getDeviceName(), true);
                        } else {
                            view.showLoginScreen();
                        }
                    } else {
                        view.showNoPermission();
                    }
                    break;
                // Both types show the entry's device name as status text when it is non-empty, and
                // otherwise the sideload dialog.
                case "android":
                case "fireos":
                    if (entry.getDeviceName() != null && !entry.getDeviceName().isEmpty()) {
                        view.showStatusText(entry.getDeviceName());
                        break;
                    } else {
                        view.showDialog(activity.getResources().getString(R.string.sideload_app_message), "Support", "", false);
                        break;
                    }
                default:
                    break;
            }
        } else if (DeviceType.isFireDevice(activity)) {
            if (entry.getAsin() != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=" + entry.getAsin())));
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + entry.getPackage())));
            }
        } else
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entry.getPackage())));
    }

    /**
     * When showPurchase is false a non-subscriber sees only the snackbar. A non-null consent
     * intent while the confirm dialog is on top does nothing, leaving that dialog to answer.
     */
    public void startVpn(boolean showPurchase) {
        if (!isSubscribed()) {
            view.showSnackbar("Please subscribe to enable streaming.");
            if (showPurchase)
                view.showSubscribeDialog();
        } else {
            Intent intent = VpnService.prepare(activity);
            if (intent != null && canShowVpnDialog(activity)) {
                activity.startActivityForResult(intent, 0);
            } else if (intent == null) {
                vpnManager.startIfStopped();
            }
        }
    }

    public void refreshStatus() {
        deviceInfo.sync();
    }

    /**
     * Subscribes once to the purchased subject, then runs the consent or start step on each
     * emission. The null check prevents duplicate subscribers until dispose() or attach() clears
     * the reference.
     */
    public void requestVpnPermission(boolean showPurchase) {
        if (!isSubscribed()) {
            view.showSnackbar("Please subscribe to enable streaming.");
            if (showPurchase)
                view.showSubscribeDialog();
        } else {
            if (vpnStateSubscription == null) {
                vpnStateSubscription = repository.getPurchasedSubject()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean result) throws Exception {
                                Intent intent = VpnService.prepare(activity);
                                if (intent != null && canShowVpnDialog(activity)) {
                                    activity.startActivityForResult(intent, 0);
                                } else if (intent == null) {
                                    vpnManager.startIfStopped();
                                }
                                if (vpnManager.getState() == PHVpnService.State.STARTED) {
                                    boolean enabled = vpnManager.getState() == PHVpnService.State.STARTED;
                                    view.setVpnToggle(enabled);
                                }
                            }
                        });
                subscriptions.add(vpnStateSubscription);
            }
        }
    }

    public PHVpnService.State getVpnStatus() {
        return vpnManager.getState();
    }

    /**
     * Subscription state is read from the repository on every call; nothing is cached here.
     */
    public boolean isSubscribed() {
        return repository.isSubscriptionActive();
    }

    /**
     * A country picked for a service by name (the support screen's non-portable apps): a new
     * country takes the same path as a country change on the home list.
     */
    public void selectServer(String name, String code, String country) {
        // A null country, or one equal to the current code, means no change and is ignored.
        if (country == null || country.equals(code)) return;
        // Reads the latest app list held by the subject without subscribing; nothing happens if no
        // list has been emitted.
        ArrayList<ServerEntry> apps = ((io.reactivex.subjects.BehaviorSubject<ArrayList<ServerEntry>>) repository.getAppsSubject()).getValue();
        if (apps == null) return;
        // Only the first entry whose name equals the given name is reported; if no entry matches,
        // nothing happens.
        for (ServerEntry entry : apps) {
            if (entry.getName() != null && entry.getName().equals(name)) {
                reportError(entry.getId(), name, country);
                return;
            }
        }
    }

    /**
     * For subscribers this closes any dialog, starts the VPN if needed without the purchase
     * prompt, and passes the three values on to the launcher's onError.
     */
    public void reportError(int appError, String errorMessage, String message) {
        if (!isSubscribed()) {
            view.showSnackbar("Please subscribe to enable streaming.");
            view.showSubscribeDialog();
        } else {
            view.hideDialog();
            if (getVpnStatus() != PHVpnService.State.STARTED)
                startVpn(false);
            appLauncher.onError(appError, errorMessage, message);
        }
    }

    /**
     * Disposing the composite also ends the consent subscriptions, because both were added to it.
     * The references are then nulled so the next attach or requestVpnPermission subscribes again.
     */
    public void dispose() {
        if (subscriptions != null)
            subscriptions.dispose();
        if (vpnManager != null && serviceObserver != null)
            vpnManager.stateObservable.deleteObserver(serviceObserver);
        serviceObserver = null;

        vpnStateSubscription = null;
        permissionSubscription = null;
    }

    /**
     * Repeats the debug reset and startup call that attach() makes, without touching
     * subscriptions.
     */
    public void clearFlags() {
        repository.setDebug(false);
        repository.startup(false);
    }
}
