/*
 * Builds a support and account screen that shows device and account details, contact links, a
 * server list, subscription plans and a four-slide phone tour. onCreate binds the views, reads
 * fixed values from the Configurator singleton and subscribes to three of its streams: account
 * status, a country name and product details. Those streams arrive on the main thread and update
 * the title, the activation text and link, the payment panel, the name line and the plan list.
 * Server-list clicks go to the MainPresenter singleton or start the billing flow. All
 * subscriptions share one CompositeDisposable, which is released in onDestroy.
 */
package com.zentetra.vpn.ui.mobile.support;

import com.bumptech.glide.request.target.SimpleTarget;

import account.AccountModels.AccountStatusType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;

import com.melvinia.beacon.ui.BeaconActivity;
import com.smarteist.autoimageslider.SliderView;
import com.zentetra.vpn.R;
import com.zentetra.vpn.SLApp;

import app.config.Configurator;

import home.country.CountrySpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.main.BannerSliderAdapter;
import app.main.OnboardingPage;
import app.main.PlanSelectionListener;

import model.ConfigPayload;
import model.ServerEntry;

import app.plans.PlanAdapter;

import app.vpn.presenter.MainPresenter;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

import app.ui.GlideHelper;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class MobileSupportActivity extends Activity implements PlanSelectionListener {

    /**
     * Account and billing source, taken from the singleton or created from the application
     * instance when none exists yet; every stream and device value on this screen comes from it.
     */
    public Configurator subscriptionManager;
    public Button chatButton;
    public RecyclerView nonPortableAppsView;
    /**
     * Server entries shown in nonPortableAppsView; onCreate replaces this empty list with a copy
     * of the intent extra.
     */
    public ArrayList<ServerEntry> nonPortableApps = new ArrayList<>();
    public RecyclerView appsView;
    public ProgressBar progressBar;
    public AppCompatButton activateButton;
    public RelativeLayout paymentLayout;
    public AppCompatTextView supportLink, emailText, versionText, orderText, purchaseText, nameText, titleText, subtitleText;
    public CountrySpinnerAdapter nonPortableAppsAdapter;
    /**
     * Starts true and is then overwritten by the "paymentOptionsVisibility" intent extra, which
     * also defaults to true when absent.
     */
    public boolean paymentOptionsVisible = true;
    public AppCompatTextView webLinkText;
    public AppCompatTextView phoneLinkText;
    public AppCompatTextView contactText, activateLinkView;
    public MainPresenter supportService;
    public ConstraintLayout backgroundLayout;
    public AppCompatButton nextButton, tourButton;
    public RelativeLayout sliderContainer;
    public SliderView slider;
    public PlanAdapter planAdapter;
    /**
     * Holds every Rx subscription made in onCreate, so that one dispose call in onDestroy ends
     * them all.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    @Override
    public void onBackPressed() {
        if (backEnabled) {
            super.onBackPressed();
        }
    }

    /**
     * Static accessor for the slider adapter; the tour's click handlers read the adapter through
     * it.
     */
    public static BannerSliderAdapter getSliderAdapter(MobileSupportActivity activity) {
        return activity.sliderAdapter;
    }

    public BannerSliderAdapter sliderAdapter;
    /**
     * Cleared when the tour opens and set again when the tour is closed from its last slide.
     */
    public boolean backEnabled = true;

    /**
     * Static entry point used by the product-details subscriber to hand the offer list to
     * showPlans.
     */
    public static void updatePlans(MobileSupportActivity activity, List<ProductDetails.SubscriptionOfferDetails> items) {
        activity.showPlans(items);
    }

    @Override
    public void onSelectPlan(ServerEntry plan) {

    }

    public void onPaymentsAvailable() {

    }
    @Override
    public void onCountryFocus(String country, ServerEntry server) {

    }
    @Override
    public void onFocusDown() {

    }

    @Override
    public void onFocusUp() {

    }

    /**
     * Passes the server's name and code plus the country id to the shared presenter, which handles
     * the selection.
     */
    @Override
    public void onCountryClick(String countryId, ServerEntry server) {
        supportService.selectServer(server.getName(), server.getCode(), countryId);
    }
    @Override
    public void onCountrySelected(String countryId) {
        // Starts the purchase flow with this activity as the host and the id supplied by the
        // adapter.
        subscriptionManager.launchBillingFlow(this, countryId);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.support_layout);

        // The presenter is taken as-is, but the Configurator gets a fallback below, because every
        // later step in onCreate calls it.
        supportService = MainPresenter.getInstance();
        subscriptionManager = Configurator.getInstance();

        if (subscriptionManager == null) {
            // no manager exists yet, so create one from the application
            subscriptionManager = Configurator.getOrCreate(SLApp.getInstance());
        }

        chatButton = findViewById(R.id.btn_chat);
        nonPortableAppsView = findViewById(R.id.non_portable_apps_view);
        activateButton = findViewById(R.id.activationBreakpoint);
        paymentLayout = findViewById(R.id.paymentLayout);
        supportLink = findViewById(R.id.supportLink);
        emailText = findViewById(R.id.txt_info_email);
        versionText = findViewById(R.id.txt_version);
        progressBar = findViewById(R.id.progress);
        orderText = findViewById(R.id.txt_info_order);
        purchaseText = findViewById(R.id.txt_info_purchase);
        nameText = findViewById(R.id.txt_info_name);
        titleText = findViewById(R.id.txt_title);
        subtitleText = findViewById(R.id.txt_secondary_title);
        activateLinkView = findViewById(R.id.activationLink);

        phoneLinkText = findViewById(R.id.txt_phone_link);
        // Turns phone numbers in the text into tappable links; the web link text below gets the
        // same treatment for URLs.
        Linkify.addLinks(phoneLinkText, Linkify.PHONE_NUMBERS);

        webLinkText = findViewById(R.id.txt_web_link);

        Linkify.addLinks(webLinkText, Linkify.WEB_URLS);

        contactText = findViewById(R.id.txt_contact);

        // Needed so that links in the contact text respond to taps rather than showing as plain
        // text.
        contactText.setMovementMethod(LinkMovementMethod.getInstance());
        appsView = findViewById(R.id.apps_view);

        supportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uri = Uri.parse("https://support.sampleapp.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uri = Uri.parse("http://activate.sampleapp.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        // Reactive pipeline: work is subscribed on the io scheduler and results are delivered on
        // the main thread, because the consumer changes views.
        disposables.add(subscriptionManager.getAccountStatusTypedStream()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ConfigPayload>() {
                    @Override
                    public void accept(ConfigPayload item) throws Exception {

                        setTitleText(item.getTitle());
                        // setActivationState runs before updateAccessLink, so the link visibility
                        // set by updateAccessLink is the one that stays; with ACTIVE and no block,
                        // for example, the link is first hidden and then shown again.
                        setActivationState(item.isAccessBlocked());
                        updateAccessLink(item.getStatus());

                        // Any of the three active states hides the payment panel; the trial, ended
                        // and terminated states show it with a status text, and other states leave
                        // it unchanged.
                        if (item.getStatus() == AccountStatusType.ACTIVE ||
                                item.getStatus() == AccountStatusType.GOOGLE_ACTIVE ||
                                item.getStatus() == AccountStatusType.AMAZON_ACTIVE) {
                            hidePaymentOptions();
                        } else if (item.getStatus() == AccountStatusType.IN_TRIAL) {
                            // The status code is read as days left in the trial: 3 gives "<expires
                            // in> 3 <days>", 0 gives the "expires today" text, and any negative
                            // value gives the "expired" text.
                            int accountStatusCode = subscriptionManager.getAccountStatusCode();
                            String text;
                            if (accountStatusCode == 0) {
                                text = String.format(Locale.getDefault(), "%s", getResources().getString(R.string.trial_expires_today));
                            } else if (accountStatusCode > 0) {
                                text = String.format(Locale.getDefault(), "%s %d %s", getResources().getString(R.string.trial_expires_in), accountStatusCode, getResources().getString(R.string.trial_days));
                            } else {
                                text = String.format(Locale.getDefault(), "%s", getResources().getString(R.string.trial_expired));
                            }
                            showPaymentOptions(text);
                        } else if (item.getStatus() == AccountStatusType.TRIAL_ENDED) {
                            String text = String.format(Locale.getDefault(), "%s", getResources().getString(R.string.trial_expired));
                            showPaymentOptions(text);
                        } else if (item.getStatus() == AccountStatusType.TERMINATED) {
                            String text = String.format(Locale.getDefault(), "%s", getResources().getString(R.string.account_suspended));
                            showPaymentOptions(text);
                        }
                        // Checked after the status branches, so every emission goes through it
                        // whatever its status.
                        if (item.isPaymentAvailable()) {

                            onPaymentsAvailable();

                        }
                    }
                }));

        // Each country name emitted is shown in the name line on the main thread.
        disposables.add(subscriptionManager.getCountrySubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String item) throws Exception {

                        setNameText(item);

                    }
                }));

        // These three values are read once when the screen is created; empty or null device values
        // are shown as "Not available" by the setters.
        setEmailText(subscriptionManager.readConfigFile());
        setPurchaseText(subscriptionManager.getMacAddress());
        setOrderText(subscriptionManager.getSerialNumber());

        // A false extra hides the payment panel at this point, but the subscription check further
        // down sets its visibility again.
        paymentOptionsVisible = getIntent().getBooleanExtra("paymentOptionsVisibility", true);

        if (!paymentOptionsVisible) {
            paymentLayout.setVisibility(View.GONE);
        }

        // The home screen sends a CopyOnWriteArrayList; the adapter gets an ArrayList copy of it.
        nonPortableApps = new ArrayList<>((List<ServerEntry>) getIntent().getSerializableExtra("nonPortableApps"));

        // This activity is passed both as the context and as the listener, so taps on the list
        // reach onCountryClick and onCountrySelected.
        nonPortableAppsAdapter = new CountrySpinnerAdapter(this, nonPortableApps, this);


        nonPortableAppsView.setLayoutManager(new LinearLayoutManager(this));
        nonPortableAppsView.setAdapter(nonPortableAppsAdapter);

        // The plan list gets its layout manager here, but its adapter is only set once product
        // details arrive in showPlans.
        appsView.setLayoutManager(new LinearLayoutManager(this));

        backgroundLayout = findViewById(R.id.belowContainer);
        // Loads the panel background through Glide, darkens it with a brightness filter of -0.14
        // and sets it on the layout once ready.
        GlideHelper
                .getRequestManager(MobileSupportActivity.this)
                .load((R.drawable.panel_background))
                .transform(new com.bumptech.glide.load.MultiTransformation<>(new jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation(-.14f)))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        backgroundLayout.setBackground(resource);

                    }
                });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the Beacon chat screen with this activity as its context.
                BeaconActivity.open(MobileSupportActivity.this);
            }
        });

        // Hides the payment panel only when a subscription is active and the status code is zero
        // or below; a code of 2, for example, keeps it visible. This runs after the intent-extra
        // check, so it sets what shows until a status emission arrives.
        if (subscriptionManager.isSubscriptionActive() && (subscriptionManager.getAccountStatusCode() <= 0)) {
            paymentLayout.setVisibility(View.GONE);
        } else {
            paymentLayout.setVisibility(View.VISIBLE);
        }
        // Sets the same label and config value as setEmailText did above.
        emailText.setText(String.format("%s %s", getString(R.string.email_text), subscriptionManager.readConfigFile()));
        String version = "3.0.0.2023092823";
        versionText.setText("App Version: " + version);

        sliderContainer = findViewById(R.id.slider_container);
        nextButton = findViewById(R.id.btn_next);
        slider = findViewById(R.id.slider_view);
        tourButton = findViewById(R.id.btn_tour);
        // Auto-cycling is off, so the tour moves only when the next button is pressed.
        slider.setAutoCycle(false);

        OnboardingPage welcomePage = new OnboardingPage();
        welcomePage.setImageName("android_phone_welcome");

        OnboardingPage page1 = new OnboardingPage();
        page1.setImageName("android_phone_1");

        OnboardingPage page2 = new OnboardingPage();
        page2.setImageName("android_phone_2");

        OnboardingPage page3 = new OnboardingPage();
        page3.setImageName("android_phone_3");

        // The four tour pages, in display order; the adapter only receives them when the tour
        // button is pressed.
        List<OnboardingPage> slides = new ArrayList<>();
        slides.add(welcomePage);
        slides.add(page1);
        slides.add(page2);
        slides.add(page3);


        sliderAdapter = new BannerSliderAdapter(this);
        slider.setSliderAdapter(sliderAdapter, false);

        slider.setIndicatorAnimation(IndicatorAnimationType.WORM);
        slider.setSliderTransformAnimation(com.smarteist.autoimageslider.SliderAnimations.SIMPLETRANSFORMATION);
        slider.setIndicatorSelectedColor(Color.WHITE);
        slider.setIndicatorUnselectedColor(Color.GRAY);

        tourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press reloads the slides, resets the button label and installs a new
                // next-button listener, so the tour always starts from the "next" state.
                getSliderAdapter(MobileSupportActivity.this).setSlides(slides);
                nextButton.setText(R.string.next);

                // Back presses are blocked until the tour is closed from its last slide.
                backEnabled = false;
                sliderContainer.setVisibility(View.VISIBLE);
                slider.setVisibility(View.VISIBLE);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves forward while the page is before the last and the label is not
                        // "done". With four slides the last index is 3; the move onto index 3
                        // switches the label to "done", and the next press takes the else branch.
                        if ((slider.getCurrentPagePosition() < getSliderAdapter(MobileSupportActivity.this).getCount() - 1) && !nextButton.getText().equals(getResources().getString(R.string.done))) {
                            slider.slideToNextPosition();
                            if (slider.getCurrentPagePosition() >= getSliderAdapter(MobileSupportActivity.this).getCount() - 1) {
                                // last slide is in view now
                                nextButton.setText(R.string.done);
                            }
                        } else {
                            // Closes the tour, allows back again and rewinds the slider to the
                            // first page so that the next tour starts there.
                            backEnabled = true;
                            sliderContainer.setVisibility(View.GONE);
                            slider.setVisibility(View.GONE);
                            slider.setCurrentPagePosition(0);
                        }
                    }
                });

                slider.setSelected(true);
                // Gives the next button focus so that it can be pressed at once.
                nextButton.requestFocus();
            }
        });

        disposables.add(subscriptionManager.getProductDetailsSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<ProductDetails>>() {
                    @Override
                    public void accept(ArrayList<ProductDetails> value) throws Exception {

                        // Only the first product in the emitted list is used; its subscription
                        // offers become the plan list.
                        List<ProductDetails.SubscriptionOfferDetails> offers = value.get(0).getSubscriptionOfferDetails();
                        MobileSupportActivity.updatePlans(MobileSupportActivity.this, offers);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Ends all three subscriptions before the activity is torn down, so that no consumer
        // updates views of a destroyed screen.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void showPaymentOptions(String info) {
        paymentLayout.setVisibility(View.VISIBLE);
    }

    public void hidePaymentOptions() {
        paymentLayout.setVisibility(View.GONE);
    }

    public void updateAccessLink(AccountStatusType statusType) {
        // The activation link is hidden only for the Google and Amazon active states; every other
        // state, including ACTIVE, shows it.
        if (statusType == AccountStatusType.GOOGLE_ACTIVE || statusType == AccountStatusType.AMAZON_ACTIVE) {
            activateLinkView.setVisibility(View.GONE);
        } else {
            activateLinkView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String titleText) {
        this.titleText.setText(titleText);
    }

    public void setEmailText(String emailText) {

        // Puts the localized email label in front of the value, separated by one space.
        this.emailText.setText(String.format("%s %s", getResources().getString(R.string.email_text), emailText));
    }


    public void setActivationState(boolean showActivation) {
        // When access is blocked, the title is hidden and the blocked texts are set, with URLs in
        // the link text made tappable. When it is not, the title returns and the link is hidden,
        // although updateAccessLink runs next in the subscriber and sets the link visibility
        // again.
        if (showActivation) {
            titleText.setVisibility(View.GONE);
            subtitleText.setText(R.string.unavailable_to_phone_access_blocked);
            activateLinkView.setText(R.string.unavailable_to_phone_access_blocked_use_laptop);
            Linkify.addLinks(activateLinkView, Linkify.WEB_URLS);
        } else {
            titleText.setVisibility(View.VISIBLE);
            subtitleText.setText(R.string.not_available_on_mobile);
            activateLinkView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setPurchaseText(String macAddress) {
        // A null or empty value is replaced before formatting, so the line never ends with a bare
        // label.
        if (macAddress == null || macAddress.isEmpty()) {
            macAddress = "Not available";
        }
        this.purchaseText.setText(String.format("%s %s", getResources().getString(R.string.mac_address), macAddress));

    }
    public final void showPlans(List<ProductDetails.SubscriptionOfferDetails> items) {

        // A new adapter is built for each emission, with this activity as its listener; stable ids
        // are switched on before the adapter is attached to the list.
        planAdapter = new PlanAdapter(items, this);
        planAdapter.setHasStableIds(true);

        appsView.setAdapter(planAdapter);

        planAdapter.notifyDataSetChanged();

    }

    @SuppressLint("SetTextI18n")
    public void setOrderText(String serialNumber) {
        // Same fallback as the MAC address: a null or empty serial number is shown as "Not
        // available" after the localized label.
        if (serialNumber == null || serialNumber.isEmpty()) {
            serialNumber = "Not available";
        }
        this.orderText.setText(String.format("%s %s", getResources().getString(R.string.serial_number), serialNumber));

    }


    @SuppressLint("SetTextI18n")
    public void setNameText(String nameText) {
        this.nameText.setText(nameText);
    }


}
