/*
 * Runs the phone home screen: it shows a VPN on/off switch, a list of active apps and a list of
 * inactive apps grouped by "Paid"/"Free" category, plus a first-run onboarding slider and two help
 * tooltips. As the MainView of the MainPresenter singleton it takes the presenter's callbacks
 * (showAppList, setVpnToggle, showTrialText and others) and passes user actions (switch taps, row
 * clicks, dialog buttons) back to it. The app lists and group maps are shared by reference with
 * the two RecyclerView adapters, so they are refilled in place and the adapters then notified. A
 * full-screen loading dialog is shown by hideDialog and dismissed by showRequestPermission, which
 * showAppList calls once the lists are built.
 */
package com.zentetra.vpn.ui.mobile.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.skydoves.balloon.Balloon;
import com.smarteist.autoimageslider.SliderView;
import com.zentetra.vpn.R;
import com.zentetra.vpn.ui.mobile.support.MobileSupportActivity;
import com.zentetra.vpndns.services.PHVpnService;

import com.android.billingclient.api.ProductDetails;

import account.AccountModels;

import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.OnBalloonClickListener;

import model.ServerEntry;

import home.country.AppClickListener;
import home.country.CountryGroupAdapter;
import home.country.RegionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.main.BannerSliderAdapter;
import app.main.OnboardingPage;
import app.ui.DeviceType;
import app.ui.GlideHelper;
import app.ui.WindowHelper;
import app.vpn.presenter.MainPresenter;
import app.vpn.presenter.MainView;

public class MobileHomeActivity extends Activity implements MainView, AppClickListener {
    /**
     * Handed to CountryGroupAdapter in onCreate, so it must be cleared and refilled in place
     * rather than replaced. Multi-country apps are kept at its front by showAppList.
     */
    public List<ServerEntry> activeApps = new CopyOnWriteArrayList<>();
    public List<ServerEntry> inactiveApps = new CopyOnWriteArrayList<>();
    /**
     * Sent to MobileSupportActivity as the "nonPortableApps" extra. CopyOnWriteArrayList is
     * Serializable, so putExtra takes the Serializable overload.
     */
    public CopyOnWriteArrayList<ServerEntry> nonPortableApps = new CopyOnWriteArrayList<>();
    public ProgressBar progressBar;
    /**
     * Set true by showActive and showTrialText. Until then, setVpnToggle leaves progressBar as it
     * is. After that, every toggle update hides it.
     */
    public boolean errorShown = false;
    /**
     * Forwarded to MobileSupportActivity as "paymentOptionsVisibility". showActive and
     * showTrialText set it to true.
     */
    public boolean paymentOptionsVisible = true;
    /**
     * Filled by showAppList in the order inactive apps arrive, keyed "Paid <category>" or "Free
     * <category>". It is then copied into sortedGroups to get alphabetical order.
     */
    public LinkedHashMap<String, ArrayList<ServerEntry>> groupedApps = new LinkedHashMap<>();
    public LinkedHashMap<String, ArrayList<ServerEntry>> categoryGroups = new LinkedHashMap<>();
    /**
     * Natural String order puts all "Free ..." keys before "Paid ..." keys. For example, "Paid
     * Music", "Free Video", "Free Music" become "Free Music", "Free Video", "Paid Music".
     * categoryGroups, the map RegionAdapter holds, is refilled from this, so the adapter sees that
     * order.
     */
    public TreeMap<String, ArrayList<ServerEntry>> sortedGroups = new TreeMap<>();
    /**
     * Created once, the first time showDialog runs, and reused after that. onPause and onResume
     * dismiss it if it is open.
     */
    public Dialog messageDialog;
    /**
     * A full-screen panel dialog that cannot be cancelled. hideDialog shows it.
     * showRequestPermission, or the start of first-run onboarding, dismisses it.
     */
    public Dialog loadingDialog;
    /**
     * False while onboarding is on screen, so onBackPressed ignores the back key until the user
     * finishes the slides.
     */
    public boolean backEnabled = true;
    public AppCompatTextView messageText;
    /**
     * These four fields hold values pushed by the presenter: contactEmail from showStatusText,
     * supportUrl from showServer, feedbackUrl from showAccountName, and termsUrl from
     * showNotification.
     */
    public String contactEmail;
    public String supportUrl;
    public String feedbackUrl;
    public String termsUrl;
    public NestedScrollViewWithDisableSupport scrollView;
    /**
     * Set by setLoading. It is forwarded to MobileSupportActivity as "isDeviceLinked".
     */
    public boolean deviceLinked;
    public ProgressBar loadingSpinner;
    public AppCompatButton onboardingNextButton;
    public RelativeLayout onboardingLayout;
    public SliderView onboardingSlider;
    public ConstraintLayout backgroundLayout;
    public ImageButton supportButton;
    public SwitchCompat vpnSwitch;
    public AppCompatTextView vpnStatusText;
    public BannerSliderAdapter onboardingAdapter;
    public RecyclerView appListView;
    public RecyclerView categoryListView;
    public CountryGroupAdapter appListAdapter;
    public RegionAdapter categoryAdapter;
    public MainPresenter presenter;
    public ImageView relocateIcon;
    public ImageView installAppsIcon;
    /**
     * Builds the screen, wires the adapters to the shared lists, attaches the presenter, installs
     * the switch, onboarding and tooltip handlers, and shows the loading dialog until the
     * presenter delivers the app list.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_home_activity);
        // The panel theme makes the loading dialog cover the whole screen. setCancelable(false)
        // keeps back presses from closing it while data loads.
        loadingDialog = new Dialog(this, android.R.style.Theme_Panel);
        loadingDialog.setCancelable(false);
        presenter = MainPresenter.getInstance();
        backgroundLayout = findViewById(R.id.mobile_home_main);
        // The background is decoded asynchronously and darkened by a negative brightness filter.
        // The layout keeps its default background until onResourceReady runs.
        GlideHelper.getRequestManager(this).load(R.drawable.background).transform(new com.bumptech.glide.load.MultiTransformation<>(new jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation(-0.14f))).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                backgroundLayout.setBackground(resource);
            }
        });
        scrollView = findViewById(R.id.scroll);
        messageText = findViewById(R.id.dns_mode_message);
        progressBar = findViewById(R.id.countries_progress_spinner);
        supportButton = findViewById(R.id.support_button);
        vpnSwitch = findViewById(R.id.mobile_home_switch);
        vpnStatusText = findViewById(R.id.vpn_status_text);
        loadingSpinner = findViewById(R.id.progress_circular);
        appListView = findViewById(R.id.countries_list);
        appListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter keeps a reference to activeApps itself, which is why showAppList mutates
        // that list instead of assigning a new one.
        appListAdapter = new CountryGroupAdapter(activeApps, this, this);
        categoryListView = findViewById(R.id.mobile_home_categories_list);
        categoryListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        categoryAdapter = new RegionAdapter(categoryGroups, this, this);
        appListView.setAdapter(appListAdapter);
        categoryListView.setAdapter(categoryAdapter);
        progressBar.setVisibility(View.VISIBLE);
        // Every view that the MainView callbacks write to (switch, status text, progress bars,
        // message text, scroll view, loading dialog) is assigned above this line. Attaching
        // earlier could let a callback reach a null view.
        presenter.attach(this, this);
        // Despite its name, hideDialog shows the loading dialog and spinner. They stay up until
        // showRequestPermission dismisses them at the end of showAppList.
        hideDialog();
        // Opens MobileSupportActivity with the same extras used by showSubscribeDialog and by the
        // app dialog's contact button.
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MobileHomeActivity.this, MobileSupportActivity.class);
                intent.putExtra("nonPortableApps", nonPortableApps);
                intent.putExtra("paymentOptionsVisibility", paymentOptionsVisible);
                intent.putExtra("isDeviceLinked", deviceLinked);
                intent.putExtra("paymentOptionsVisibility", paymentOptionsVisible);
                startActivity(intent);
            }
        });

        vpnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on starts the VPN only for a subscribed account whose VPN is
                // STOPPED or FAILED, showing the spinner while it starts. If the VPN is already
                // STARTED the switch is just resynced. Any other state leaves things as they are.
                if (b) {
                    if (presenter.isSubscribed()) {
                        if (presenter.getVpnStatus() == PHVpnService.State.STOPPED || presenter.getVpnStatus() == PHVpnService.State.FAILED) {
                            progressBar.setVisibility(View.VISIBLE);
                            presenter.startVpn(false);
                        } else if (presenter.getVpnStatus() == PHVpnService.State.STARTED) {
                            // The status is known to be STARTED here, so this is
                            // setVpnToggle(true). setChecked(true) on an already checked switch
                            // does not fire this listener again, because CompoundButton only
                            // notifies on a change.
                            setVpnToggle(presenter.getVpnStatus() == PHVpnService.State.STARTED);
                        }
                    } else {
                        // Unchecking fires this listener again with b false. That branch calls
                        // stopVpn only if the status is not STOPPED, so an unsubscribed tap with
                        // the VPN stopped ends without a call.
                        vpnSwitch.setChecked(false);
                        // isPressed tells a user's tap apart from a programmatic setChecked(true).
                        // Only a tap brings up the toast and the subscribe screen.
                        if (compoundButton.isPressed()) {
                            showSnackbar("Please subscribe to enable streaming.");
                            showSubscribeDialog();
                        }
                    }
                } else {
                    // Any state other than STOPPED, FAILED included, leads to stopVpn when the
                    // switch is turned off.
                    if (presenter.getVpnStatus() != PHVpnService.State.STOPPED) {
                        progressBar.setVisibility(View.VISIBLE);
                        presenter.stopVpn();
                    }
                }
            }
        });
        WindowHelper.setup(this);
        onboardingLayout = findViewById(R.id.onboarding_layout);
        onboardingNextButton = findViewById(R.id.next_button);
        onboardingSlider = findViewById(R.id.onboarding_slider);
        // Four onboarding pages in display order, each naming the image it shows.
        OnboardingPage sliderItem = new OnboardingPage();
        sliderItem.setImageName("android_phone_welcome");
        OnboardingPage sliderItem2 = new OnboardingPage();
        sliderItem2.setImageName("android_phone_1");
        OnboardingPage sliderItem3 = new OnboardingPage();
        sliderItem3.setImageName("android_phone_2");
        OnboardingPage sliderItem4 = new OnboardingPage();
        sliderItem4.setImageName("android_phone_3");
        List<OnboardingPage> slides = new ArrayList<>();
        slides.add(sliderItem);
        slides.add(sliderItem2);
        slides.add(sliderItem3);
        slides.add(sliderItem4);
        onboardingAdapter = new BannerSliderAdapter(this);
        onboardingSlider.setSliderAdapter(onboardingAdapter, false);
        onboardingSlider.setIndicatorAnimation(com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType.WORM);
        onboardingSlider.setSliderTransformAnimation(com.smarteist.autoimageslider.SliderAnimations.SIMPLETRANSFORMATION);
        onboardingSlider.setIndicatorSelectedColor(Color.WHITE);
        onboardingSlider.setIndicatorUnselectedColor(Color.GRAY);
        onboardingSlider.setAutoCycle(false);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key defaults to false, so a fresh install shows onboarding. The finish branch below
        // writes true, so it appears once.
        boolean onboarding = sharedPrefs.getBoolean("COMPLETED_ONBOARDING", false);
        if (!onboarding) {
            // Slides are set only on first run, so after onboarding the adapter stays empty and
            // the slider is never shown.
            onboardingAdapter.setSlides(slides);
            backEnabled = false;
            // The loading dialog shown by hideDialog would sit on top of the onboarding layout, so
            // it is dismissed here. showRequestPermission dismisses it again later.
            loadingDialog.dismiss();
            onboardingSlider.setVisibility(View.VISIBLE);
            onboardingLayout.setVisibility(View.VISIBLE);
            onboardingNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With four slides, the count is 4 and the last index is 3. A tap on page 2
                    // passes 2 < 3, slides to page 3, and since 3 >= 3 it sets the finish label.
                    // The next tap fails both tests and takes the finish branch.
                    if (onboardingSlider.getCurrentPagePosition() < onboardingAdapter.getCount() - 1 && !onboardingNextButton.getText().equals(getResources().getString(R.string._finish))) {

                        onboardingSlider.slideToNextPosition();
                        if (onboardingSlider.getCurrentPagePosition() >= onboardingAdapter.getCount() - 1) {
                            onboardingNextButton.setText(R.string._finish);
                        }
                    } else {
                        backEnabled = true;
                        // apply() writes the flag asynchronously. The layout is hidden at once
                        // either way.
                        sharedPrefs.edit().putBoolean("COMPLETED_ONBOARDING", true).apply();
                        onboardingLayout.setVisibility(View.GONE);
                        onboardingSlider.setVisibility(View.GONE);
                    }
                }
            });
            // Swiping to the last page sets the finish label as well, so the button matches the
            // page whether the user taps or swipes.
            onboardingSlider.setCurrentPageListener(new SliderView.OnSliderPageListener() {
                @Override
                public void onSliderPageChanged(int position) {
                    if (position >= onboardingAdapter.getCount() - 1) {
                        onboardingNextButton.setText(R.string._finish);
                    }
                }
            });
        } else {
            backEnabled = true;
            onboardingLayout.setVisibility(View.GONE);
        }

        relocateIcon = findViewById(R.id.relocate_icon);
        installAppsIcon = findViewById(R.id.install_apps_icon);
        // A tooltip anchored under relocateIcon. It fades in and closes itself after 5000 ms. A
        // tap on the tooltip or on the icon also closes it.
        final Balloon relocateBalloon = new Balloon.Builder(this)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setWidth(Integer.MIN_VALUE)
                .setHeight(65)
                .setTextSize(18f)
                .setCornerRadius(4f)
                .setAlpha(1f)
                .setText("  Relocate and watch apps already installed on your device.  ")
                .setTextColor(ContextCompat.getColor(this, R.color.white))
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setAutoDismissDuration(5000L)
                .build();

        relocateBalloon.setOnBalloonClickListener(new OnBalloonClickListener() {
            @Override
            public void onBalloonClick(View view) {
                relocateBalloon.dismiss();
            }
        });
        // The icon toggles its tooltip: a tap while it is showing closes it, otherwise it opens
        // below the icon.
        relocateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (relocateBalloon.isShowing()) {
                    relocateBalloon.dismiss();
                } else {
                    relocateBalloon.showAlignBottom(relocateIcon);
                }
            }
        });

        // Same layout and timing as the relocate tooltip, anchored to installAppsIcon.
        final Balloon installAppsBalloon = new Balloon.Builder(this)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setWidth(Integer.MIN_VALUE)
                .setHeight(65)
                .setTextSize(18f)
                .setCornerRadius(4f)
                .setAlpha(1f)
                .setText(" Install other apps we support. ")
                .setTextColor(ContextCompat.getColor(this, R.color.white))
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setAutoDismissDuration(5000L)
                .build();

        installAppsBalloon.setOnBalloonClickListener(new OnBalloonClickListener() {
            @Override
            public void onBalloonClick(View view) {
                installAppsBalloon.dismiss();
            }
        });
        installAppsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (installAppsBalloon.isShowing()) {
                    installAppsBalloon.dismiss();
                } else {
                    installAppsBalloon.showAlignBottom(installAppsIcon);
                }
            }
        });
    }


    /**
     * A row's connect action hands the chosen entry straight to presenter.openApp.
     */
    @Override
    public void onConnectClick(View view, int position, ServerEntry server) {
        presenter.openApp(server);
    }

    /**
     * A portable app whose selected country differs from its current code is reported through
     * presenter.reportError. If it has a non-empty support message, that message also opens in
     * showDialog with action "Support" and no cancel button. Choosing the current code does
     * nothing. A non-portable app opens showAppDialog instead. Example: current code "US",
     * selected "GB", message "Clear cache and retry" gives a report plus a dialog whose OK button
     * opens the app settings of its package.
     */
    @Override
    public void onCodeClick(View view, ServerEntry info, String selected, int defaultIndex) {
        if (!info.isNonPortable()) {
            if (!selected.equals(info.getCountryCode())) {
                if (info.getSupportMessage() != null && !info.getSupportMessage().isEmpty()) {
                    presenter.reportError(info.getId(), info.getName(), selected);
                    showDialog(info.getSupportMessage(), "Support", info.getPackageName(), false);
                } else {
                    presenter.reportError(info.getId(), info.getName(), selected);
                }
            }
        } else {
            showAppDialog(info);
        }
    }

    /**
     * Syncs the switch and label with the VPN state and asks the presenter for grayscale when off.
     * setChecked fires the switch listener whenever the checked state actually changes. So
     * reporting off while the switch is on runs the off branch, which calls stopVpn unless the
     * status is STOPPED.
     */
    @Override
    public void setVpnToggle(boolean isOn) {
        if (!isOn) {
            vpnSwitch.setChecked(false);
            vpnStatusText.setText("OFF");
            // The spinner is hidden here only after showActive or showTrialText has set
            // errorShown. Before that, it stays as the switch handler left it.
            if (errorShown) {
                progressBar.setVisibility(View.GONE);
            }
            presenter.setGrayscale(true);
        } else {
            vpnSwitch.setChecked(true);
            vpnStatusText.setText("ON");
            if (errorShown) {
                progressBar.setVisibility(View.GONE);
            }
            presenter.setGrayscale(false);
        }
    }

    /**
     * Builds a new dialog on each call, unlike the reused messageDialog. It shows the app's icon,
     * flag and country and offers contact support or open.
     */
    public final void showAppDialog(ServerEntry app) {
        Dialog mobileAppDialog = new Dialog(this);
        mobileAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mobileAppDialog.setContentView(R.layout.mobile_app_dialog);
        mobileAppDialog.setCancelable(true);
        ImageView mobileDialogIconImage = mobileAppDialog.findViewById(R.id.mobile_dialog_icon_image);
        ImageView mobileDialogFlagImage = mobileAppDialog.findViewById(R.id.mobile_dialog_flag_image);
        AppCompatTextView mobileDialogFlagCountryText = mobileAppDialog.findViewById(R.id.mobile_dialog_flag_country_text);
        // The icon is loaded only for a non-empty URL, and Glide caches both source and
        // transformed images on disk.
        if (app.getIconUrl() != null && !app.getIconUrl().isEmpty()) {
            RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(app.getIconUrl()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
            requestBuilder.into(mobileDialogIconImage);
        }
        if (app.getCountryCode() != null) {
            RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(Uri.parse("file:///android_asset/flags/4x3/" + app.getCountryCode().toLowerCase(Locale.ROOT) + "_result.jpg")).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
            requestBuilder.into(mobileDialogFlagImage);
            mobileDialogFlagCountryText.setText(new Locale("", app.getCountryCode()).getDisplayCountry(new Locale("EN")));
        }
        AppCompatButton mobileDialogContactSupport = mobileAppDialog.findViewById(R.id.mobile_dialog_contact_support_button);
        AppCompatButton mobileDialogOpenButton = mobileAppDialog.findViewById(R.id.mobile_dialog_open_button);
        mobileDialogContactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobileAppDialog.dismiss();
                Intent intent = new Intent(MobileHomeActivity.this, MobileSupportActivity.class);
                intent.putExtra("nonPortableApps", nonPortableApps);
                intent.putExtra("paymentOptionsVisibility", paymentOptionsVisible);
                intent.putExtra("isDeviceLinked", deviceLinked);
                intent.putExtra("paymentOptionsVisibility", paymentOptionsVisible);
                startActivity(intent);
            }
        });

        // The dialog is dismissed before presenter.openApp runs, so it is gone whatever the
        // presenter opens next.
        mobileDialogOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobileAppDialog.dismiss();
                presenter.openApp(app);
            }
        });

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        mobileAppDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Showing a dialog for a finishing or destroyed activity can throw a bad-token error, so
        // the dialog is shown only while the activity is alive.
        if (!isFinishing() && !isDestroyed()) {
            mobileAppDialog.show();
        }
    }

    @Override
    public void showSnackbar(String message) {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showAccountEmail(String email) {
    }

    @Override
    public void showAccountName(String name) {
        // The presenter's account name is stored in feedbackUrl.
        feedbackUrl = name;
    }

    @Override
    public void showTrialStatus(AccountModels.AccountStatusType accountStatus) {

    }

    @Override
    public void showSubscribeDialog() {
        Intent intent = new Intent(this, MobileSupportActivity.class);
        intent.putExtra("nonPortableApps", nonPortableApps);
        intent.putExtra("paymentOptionsVisibility", paymentOptionsVisible);
        intent.putExtra("isDeviceLinked", deviceLinked);
        intent.putExtra("paymentOptionsVisibility", paymentOptionsVisible);
        startActivity(intent);
    }

    @Override
    public void showAppList(ArrayList<ServerEntry> appList) {

        // All collections are cleared first so a repeated call rebuilds from scratch. Clearing in
        // place keeps the adapters' references valid.
        activeApps.clear();
        inactiveApps.clear();
        groupedApps.clear();
        sortedGroups.clear();
        categoryGroups.clear();
        nonPortableApps.clear();
        // Each index marks where the next multi-country app goes, which is the end of the
        // multi-country run at the front of its list.
        int swapIndexActive = 0;
        int swapIndexInactive = 0;
        for (int i = 0; i < appList.size(); i++) {
            // Only apps with at least one mapping write to AccountModels.domainMaps, under their
            // id. Apps without mappings leave any earlier entry for their id as it was.
            if (appList.get(i).getDomainMappings() != null && !appList.get(i).getDomainMappings().isEmpty() && appList.get(i).getDomainMappings().size() > 0) {
                // Each entry has the form "key=value"
                HashMap<String, String> domainMap = new HashMap<>();
                // The key is the text before the first '=' and the value all after it, so "a=b=c"
                // gives "a" and "b=c". An entry without '=' is skipped. A repeated key keeps its
                // last value.
                for (int n = 0; n < appList.get(i).getDomainMappings().size(); n++) {
                    String ds = appList.get(i).getDomainMappings().get(n);
                    int eq = ds.indexOf("=");
                    if (eq >= 0) {
                        domainMap.put(ds.substring(0, eq), ds.substring(eq + 1));
                    }
                }
                AccountModels.domainMaps.put(appList.get(i).getId(), domainMap);
            }
            // Only active, non-portable apps offered in more than one country go to
            // nonPortableApps.
            if (appList.get(i).isActive() && appList.get(i).isNonPortable() && appList.get(i).getCountries().size() > 1) {
                nonPortableApps.add(appList.get(i));
            }
            // Apps available in several countries are moved to the front of their list
            if (appList.get(i).isActive()) {
                activeApps.add(appList.get(i));
                if (appList.get(i).getCountries().size() > 1) {
                    // Example for active apps A(1 country), B(2), C(1), D(3): [A] → [A,B] swapped
                    // to [B,A] → [B,A,C] → [B,A,C,D] swapped at 1 and 3 to [B,D,C,A].
                    // Multi-country apps keep their arrival order. Single-country apps can change
                    // order, as A moves to the end.
                    Collections.swap(activeApps, swapIndexActive, activeApps.size() - 1);
                    swapIndexActive++;
                }
            } else {
                inactiveApps.add(appList.get(i));
                if (appList.get(i).getCountries().size() > 1) {
                    Collections.swap(inactiveApps, swapIndexInactive, inactiveApps.size() - 1);
                    swapIndexInactive++;
                }
            }
        }

        // Only inactive apps are grouped, by a key of "Paid " or "Free " plus the category. A paid
        // "Music" app lands in "Paid Music". Later apps with the same key are appended to that
        // group's list.
        for (ServerEntry app : inactiveApps) {
            ArrayList<ServerEntry> apps = null;
            if (app.isPaid()) {
                if (!groupedApps.containsKey("Paid " + app.getCategory())) {
                    apps = new ArrayList<>();
                } else {
                    apps = groupedApps.get("Paid " + app.getCategory());
                }
                if (apps != null) {
                    apps.add(app);
                }
                groupedApps.put("Paid " + app.getCategory(), apps);
            } else {
                if (!groupedApps.containsKey("Free " + app.getCategory())) {
                    apps = new ArrayList<>();
                } else {
                    apps = groupedApps.get("Free " + app.getCategory());
                }
                if (apps != null) {
                    apps.add(app);
                }
                groupedApps.put("Free " + app.getCategory(), apps);
            }
        }

        // The TreeMap sorts the keys. Copying into the LinkedHashMap keeps that sorted order for
        // RegionAdapter.
        sortedGroups.putAll(groupedApps);
        categoryGroups.putAll(sortedGroups);

        // Both adapters are notified after all lists are final. showRequestPermission then hides
        // the spinner and dismisses the loading dialog.
        appListAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
        showRequestPermission();
    }

    @Override
    public void showApp(ServerEntry app) {
        for (int i = 0; i < activeApps.size(); i++) {
            ServerEntry temp = activeApps.get(i);
            if (temp.getCountries().size() > 1 && temp.getId() == app.getId()) {
                activeApps.set(i, app);
                appListAdapter.notifyItemChanged(i);
                break;
            }
        }

        for (int i = 0; i < nonPortableApps.size(); i++) {
            ServerEntry temp = nonPortableApps.get(i);
            if (temp.getCountries().size() > 1 && temp.getId() == app.getId()) {
                nonPortableApps.set(i, app);
                break;
            }
        }
    }

    @Override
    public void showMessage(String message, boolean allowForward) {

    }

    @Override
    public void hideDialog() {
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingDialog.show();
    }

    @Override
    public void showLoginScreen() {

    }

    @Override
    public void showConnected() {

    }

    @Override
    public void showActive() {
        messageText.setVisibility(View.GONE);
        paymentOptionsVisible = true;
        progressBar.setVisibility(View.GONE);
        errorShown = true;
    }

    @Override
    public void showAccountStatus(AccountModels.AccountStatusType accountStatus) {
        if (accountStatus != AccountModels.AccountStatusType.GOOGLE_ACTIVE) {
            if (accountStatus == AccountModels.AccountStatusType.AMAZON_ACTIVE) {
            }
        }
    }

    @Override
    public void showStatusText(String id) {
        contactEmail = id;
    }

    @Override
    public void setSaturated(boolean disabled) {
        scrollView.setDisabled(disabled);
    }

    @Override
    public void showDomains(List<ProductDetails.SubscriptionOfferDetails> domains) {

    }

    @Override
    public void showNotification(String text) {
        // A null or empty text is stored as "Not available".
        if (text != null && !text.isEmpty()) {
            termsUrl = text;
        } else {
            termsUrl = "Not available";
        }
    }

    @Override
    public void showTrialText(String text) {
        messageText.setText(text);
        messageText.setVisibility(View.VISIBLE);
        paymentOptionsVisible = true;
        progressBar.setVisibility(View.GONE);
        errorShown = true;
    }

    @Override
    public void showNoPermission() {

    }

    @Override
    public void showRequestPermission() {
        loadingSpinner.setVisibility(View.GONE);
        loadingDialog.dismiss();
    }

    /** An account that may use the VPN is asked for the VPN consent. */
    @Override
    public void requestVpnPermission(boolean show) {
        // A false show makes no call.
        if (show) presenter.requestVpnPermission(false);
    }

    @Override
    public void setLoading(boolean isDeviceLinked) {
        deviceLinked = isDeviceLinked;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including any from settings screens opened with startActivityIfNeeded(...,
        // 0) in showDialog, is passed to the presenter after the framework's handling.
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While backEnabled is false during onboarding, back presses do nothing.
        if (this.backEnabled) {
            super.onBackPressed();
            return;
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the framework tears the activity down.
        presenter.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the message dialog when the screen leaves the foreground keeps it from outliving
        // its window.
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Called on each return to the screen: true when the VPN is not STARTED, false when it is.
        setSaturated(presenter.getVpnStatus() != PHVpnService.State.STARTED);
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void showRegion(String id) {
        // The id is parsed as a URI and handed to ACTION_VIEW, so an http link opens in a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
        startActivity(browserIntent);
    }

    @Override
    public void showServer(String id) {
        // A null or empty id is stored as "Not available".
        if (id != null && !id.isEmpty()) {
            supportUrl = id;
        } else {
            supportUrl = "Not available";
        }
    }

    @Override
    public void showDialog(String message, final String action, final String packageName, boolean showCancel) {
        if (this.messageDialog == null) {
            this.messageDialog = new Dialog(this);
            this.messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.messageDialog.setContentView(R.layout.app_dialog);
            this.messageDialog.setCancelable(true);
        }

        AppCompatTextView mobileDialogTitleText = this.messageDialog.findViewById(R.id.dialog_title_text);
        AppCompatTextView mobileDialogMessageText = this.messageDialog.findViewById(R.id.dialog_message_text);
        AppCompatButton mobileDialogOkButton = this.messageDialog.findViewById(R.id.dialog_ok_button);
        AppCompatButton mobileDialogCancelButton = this.messageDialog.findViewById(R.id.dialog_cancel_button);

        mobileDialogMessageText.setText(message);

        // Cancel brings the loading dialog back through hideDialog and clears the presenter's
        // flags before closing this one. Without showCancel, the button is hidden.
        if (showCancel) {
            mobileDialogCancelButton.setVisibility(View.VISIBLE);
            mobileDialogCancelButton.requestFocus();
            mobileDialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideDialog();
                    presenter.clearFlags();
                    messageDialog.dismiss();
                }
            });

        } else {
            mobileDialogCancelButton.setVisibility(View.GONE);
        }

        mobileDialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "Change Timezone" action opens general settings on Fire devices and date
                // settings elsewhere. A message containing "clear cache" or "force stop" in any
                // case, such as "Please Clear Cache", opens the details page for packageName.
                // Anything else just closes the dialog.
                if (action.equals("Change Timezone")) {
                    messageDialog.dismiss();
                    if (DeviceType.isFireDevice(MobileHomeActivity.this)) {
                        Intent deviceIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(deviceIntent);
                    } else {
                        Intent deviceIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                        deviceIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Request code 0 means any result comes back through onActivityResult.
                        startActivityIfNeeded(deviceIntent, 0);
                    }
                } else if (message.toLowerCase().contains("Clear cache".toLowerCase()) || message.toLowerCase().contains("Force stop".toLowerCase())) {
                    messageDialog.dismiss();
                    Intent deviceIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
                    deviceIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityIfNeeded(deviceIntent, 0);
                } else {
                    messageDialog.dismiss();
                }
            }
        });
        this.messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        this.messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!isFinishing() && !isDestroyed()) {
            // The isShowing check avoids showing it twice when a call updates a dialog that is
            // already open.
            if (!messageDialog.isShowing()) messageDialog.show();
        }
    }

    /**
     * Returns the activity's onboarding adapter, which is null until that activity's onCreate has
     * run.
     */
    public static BannerSliderAdapter getOnboardingAdapter(MobileHomeActivity activity) {
        return activity.onboardingAdapter;
    }

    @Override
    public void setColorFilter(Paint paint) {

    }

}
