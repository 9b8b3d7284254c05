/*
 * Main screen that acts as the view for a shared MainPresenter. onCreate binds the layout and
 * wires D-pad focus and key handling across four tab buttons, two vertical grids and two lists,
 * and shows onboarding slides on first run. The presenter then calls back into the show and set
 * methods to fill in account, server and VPN text, build the server rows and category sections,
 * flip the VPN switch and open dialogs. For downloads, showMessage checks install and storage
 * permissions and asks for confirmation, then startDownload fetches the file with a progress
 * dialog and either opens the folder or starts an install. hideDialog shows the shared loading
 * dialog and showRequestPermission dismisses it; lastFocusedButton, pendingUrl and openFolder
 * carry state between callbacks.
 */
package app.main;

import com.zentetra.vpn.R;
import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.DeviceType;
import app.ui.WindowHelper;
import app.vpn.presenter.MainPresenter;
import app.vpn.presenter.MainView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.zentetra.vpndns.services.PHVpnService;

import com.android.billingclient.api.ProductDetails;
import account.AccountModels;
import model.ServerEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements MainView so the presenter can drive the UI, and PlanSelectionListener so the adapters
 * can report plan, country and focus events back here.
 */
public class MainActivity extends Activity implements MainView, PlanSelectionListener {
    public MainPresenter presenter;
    /**
     * lastSelectedItem is the mainGrid row background currently painted white; it is reset to
     * transparent when another row is selected.
     */
    public ConstraintLayout topLayout, lastSelectedItem;
    /**
     * lastFocusedButton is the tab that last took focus; onFocusDown sends focus back to it, and
     * the tab focus listener compares against it to skip repeat work.
     */
    public AppCompatButton primaryTabButton, secondTabButton, payButton, toggleButton, thirdTabButton, nextButton, getStartedButton, fourthTabButton, lastFocusedButton;
    public AppCompatTextView statusText, planText, toggleLabel, serverText, dnsText, ipText, versionText, descriptionText, infoText, freeText, premiumText, headlineText;
    public SwitchCompat streamSwitch;
    public View shadeView, bottomView;
    public VerticalGridView mainGrid, sideGrid;
    public RecyclerView primaryList, secondaryList;
    public GridRowAdapter channelAdapter;
    public SectionAdapter categoryAdapter;
    public CountrySpinnerAdapter favoriteAdapter;
    public OfferAdapter detailAdapter;
    public Dialog loadingDialog, infoDialog, errorDialog;
    public RelativeLayout channelPanel, serverPanel, favoritesPanel, onboardingPanel, errorPanel;
    public ProgressBar loadingBar, downloadProgressBar;
    /**
     * Rows of mainGrid. Each featured entry with several countries gets its own one-element row,
     * and all featured single-country entries share one extra row at the end.
     */
    public List<List<ServerEntry>> groupedItems = new CopyOnWriteArrayList<>();
    /**
     * singleItems holds featured single-country entries, otherItems holds non-featured entries
     * (grouped into sections later), and favoriteItems holds featured multi-country favourites
     * shown in primaryList.
     */
    public List<ServerEntry> singleItems = new CopyOnWriteArrayList<>(), otherItems = new CopyOnWriteArrayList<>(), favoriteItems = new CopyOnWriteArrayList<>();
    public List<ArrayList<ServerEntry>> sectionItems = new CopyOnWriteArrayList<>();
    public List<String> sectionTitles = new CopyOnWriteArrayList<>();
    /**
     * selectedPosition is -1 until a grid row is selected. installRequestCode is the request code
     * for the unknown-sources settings screen. downloadId is reset to 0 when a download is
     * cancelled, completes or fails.
     */
    public int selectedPosition = -1, installRequestCode = 99, downloadId = 0;
    public ProgressDialog downloadDialog;
    /**
     * openFolder comes from showMessage's isInstall flag: when true, a finished download opens its
     * folder; when false, the file is handed to the package installer.
     */
    public boolean dataLoaded = false, onboardingCompleted = false, openFolder = true, canInstallApks = false;
    /**
     * pendingUrl keeps the last requested download URL so onRequestPermissionsResult can call
     * showMessage again once storage access is granted.
     */
    public String downloadFileName, pendingUrl;
    public SliderView sliderView;
    public BannerSliderAdapter sliderAdapter;
    public File downloadDir;
    /**
     * sectionMap groups entries by title in insertion order; sortedSectionMap copies it into a
     * TreeMap, so section titles appear in alphabetical order.
     */
    public LinkedHashMap<String, ArrayList<ServerEntry>> sectionMap = new LinkedHashMap<>();
    public TreeMap<String, ArrayList<ServerEntry>> sortedSectionMap = new TreeMap<>();

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Full-panel loading dialog that the user cannot dismiss; hideDialog shows it and
        // showRequestPermission dismisses it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Panel);
        loadingDialog.setCancelable(false);

        // The presenter is a shared instance, so attach below must run before any presenter
        // callback can reach these views.
        presenter = MainPresenter.getInstance();

        topLayout = findViewById(R.id.main_top_layout);
        primaryTabButton = findViewById(R.id.primaryTab);
        primaryTabButton.setSelected(true);

        secondTabButton = findViewById(R.id.secondaryTab);
        thirdTabButton = findViewById(R.id.thirdTab);
        fourthTabButton = findViewById(R.id.fourthTab);
        toggleButton = findViewById(R.id.toggle_button);
        statusText = findViewById(R.id.statusText);
        toggleLabel = findViewById(R.id.toggle_label);
        serverText = findViewById(R.id.serverText);
        dnsText = findViewById(R.id.dnsText);
        ipText = findViewById(R.id.ipText);
        streamSwitch = findViewById(R.id.stream_switch);
        channelPanel = findViewById(R.id.channel_panel);
        infoText = findViewById(R.id.info_text);
        loadingBar = findViewById(R.id.progress_circular);
        downloadProgressBar = findViewById(R.id.download_progress_circular);
        planText = findViewById(R.id.planText);
        serverPanel = findViewById(R.id.server_panel);
        versionText = findViewById(R.id.versionText);
        headlineText = findViewById(R.id.headlineText);
        descriptionText = findViewById(R.id.descriptionText);
        onboardingPanel = findViewById(R.id.onboarding_panel);
        nextButton = findViewById(R.id.next_button);
        getStartedButton = findViewById(R.id.getStartButton);
        premiumText = findViewById(R.id.premiumText);
        freeText = findViewById(R.id.freeText);
        // The device type only selects which pair of onboarding strings to show; TV devices get
        // the TV wording and everything else gets the mobile wording.
        String deviceType = DeviceType.getDeviceType(this);
        if (deviceType.equals("androidtv")) {
            headlineText.setText(R.string.intro_onboarding_1_0);
            descriptionText.setText(R.string.intro_onboarding_1_1);
        } else {
            headlineText.setText(R.string.intro_onboarding_1_0_mobile);
            descriptionText.setText(R.string.intro_onboarding_1_1_mobile);
        }
        favoritesPanel = findViewById(R.id.favorites_panel);
        shadeView = findViewById(R.id.shade_view);
        bottomView = findViewById(R.id.bottom_view);
        primaryList = findViewById(R.id.primaryList);
        secondaryList = findViewById(R.id.secondaryList);
        mainGrid = findViewById(R.id.mainVerticalGrid);
        sideGrid = findViewById(R.id.sideVerticalGrid);
        payButton = findViewById(R.id.pay_button);
        errorPanel = findViewById(R.id.error_panel);

        // hideDialog shows the loading dialog and the download spinner so the screen stays covered
        // until a presenter callback such as showAppList calls showRequestPermission.
        hideDialog();
        loadingBar.setVisibility(View.VISIBLE);

        // Attaching here, after all views are found, lets the presenter call any show method
        // without hitting an unbound field.
        this.presenter.attach(this, this);

        versionText.setText("App Version: 3.0.0.2023092823");

        // Paints the newly selected grid row white and clears the previous one. A row is only
        // highlighted when the position changed and no tab has focus. The last adapter row is
        // never highlighted or remembered: with 5 rows, positions 0 to 3 turn white, while
        // selecting position 4 only clears the earlier highlight.
        mainGrid.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View child, int position, long id) {
                if (child != null) {
                    ConstraintLayout childView = child.findViewById(R.id.cl_main);
                    if (selectedPosition != position && !primaryTabButton.isFocused() && !secondTabButton.isFocused() && !thirdTabButton.isFocused() && !fourthTabButton.isFocused()) {
                        RecyclerView.Adapter adapter = mainGrid.getAdapter();
                        Objects.requireNonNull(adapter);
                        if (position < adapter.getItemCount() - 1) {
                            if (childView != null) {
                                childView.setBackgroundColor(Color.WHITE);
                            }
                        }
                    }
                    // Clears the old highlight whenever a different child is selected, including
                    // when moving onto the last row.
                    if (lastSelectedItem != null && lastSelectedItem != childView) {
                        if (lastSelectedItem != null) {
                            lastSelectedItem.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    RecyclerView.Adapter adapter = mainGrid.getAdapter();
                    Objects.requireNonNull(adapter);
                    if (position < adapter.getItemCount() - 1) {
                        lastSelectedItem = childView;
                    }
                    selectedPosition = position;
                }
            }
        });
        // D-pad right from the third tab moves into its content. With channelPanel visible, it
        // goes to payButton if shown, otherwise to secondaryList. With channelPanel gone and
        // favourites visible, it goes to the first favourite. The event is consumed so default
        // focus search does not also run.
        thirdTabButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && channelPanel != null && channelPanel.getVisibility() == View.VISIBLE) {
                    if (payButton != null && payButton.getVisibility() == View.VISIBLE) {
                        thirdTabButton.clearFocus();
                        payButton.requestFocus();
                    } else {
                        if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
                            thirdTabButton.clearFocus();
                            secondaryList.requestFocus();
                        }
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && channelPanel != null && channelPanel.getVisibility() == View.GONE && favoritesPanel != null && favoritesPanel.getVisibility() == View.VISIBLE) {
                    thirdTabButton.clearFocus();
                    // Depends on favoritesPanel being visible only when favoriteItems is
                    // non-empty, which showAppList enforces, so child 0 exists.
                    primaryList.getChildAt(0).requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Shared by all four tabs. Each tab shows one content area and hides the others: first tab
        // mainGrid, second sideGrid, third errorPanel, fourth serverPanel. It also marks only that
        // tab as selected. It runs on every focus change, and the guard skips the switch when the
        // view is already lastFocusedButton.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onFocusChange(View view, boolean b) {
                if (lastFocusedButton == null || lastFocusedButton.getId() != view.getId()) {
                    switch (view.getId()) {
                        case R.id.primaryTab:
                            lastFocusedButton = primaryTabButton;
                            sideGrid.setVisibility(View.GONE);
                            errorPanel.setVisibility(View.GONE);
                            serverPanel.setVisibility(View.GONE);
                            mainGrid.setVisibility(View.VISIBLE);
                            primaryTabButton.setSelected(true);
                            secondTabButton.setSelected(false);
                            thirdTabButton.setSelected(false);
                            fourthTabButton.setSelected(false);
                            break;
                        case R.id.secondaryTab:
                            lastFocusedButton = secondTabButton;
                            mainGrid.setVisibility(View.GONE);
                            errorPanel.setVisibility(View.GONE);
                            serverPanel.setVisibility(View.GONE);
                            sideGrid.setVisibility(View.VISIBLE);
                            secondTabButton.setSelected(true);
                            primaryTabButton.setSelected(false);
                            thirdTabButton.setSelected(false);
                            fourthTabButton.setSelected(false);
                            break;
                        case R.id.thirdTab:
                            lastFocusedButton = thirdTabButton;
                            mainGrid.setVisibility(View.GONE);
                            sideGrid.setVisibility(View.GONE);
                            serverPanel.setVisibility(View.GONE);
                            errorPanel.setVisibility(View.VISIBLE);
                            secondTabButton.setSelected(false);
                            primaryTabButton.setSelected(false);
                            thirdTabButton.setSelected(true);
                            fourthTabButton.setSelected(false);
                            break;
                        case R.id.fourthTab:
                            lastFocusedButton = fourthTabButton;
                            mainGrid.setVisibility(View.GONE);
                            sideGrid.setVisibility(View.GONE);
                            errorPanel.setVisibility(View.GONE);
                            serverPanel.setVisibility(View.VISIBLE);
                            secondTabButton.setSelected(false);
                            primaryTabButton.setSelected(false);
                            thirdTabButton.setSelected(false);
                            fourthTabButton.setSelected(true);
                            break;
                    }
                }
            }
        };
        primaryTabButton.setOnFocusChangeListener(onFocusChangeListener);
        secondTabButton.setOnFocusChangeListener(onFocusChangeListener);
        thirdTabButton.setOnFocusChangeListener(onFocusChangeListener);
        fourthTabButton.setOnFocusChangeListener(onFocusChangeListener);

        // Both overrides only forward to the base listener; the same object is registered through
        // both the add and the set calls.
        OnChildViewHolderSelectedListener mainGridCallback = new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
            }

            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
            }
        };
        mainGrid.addOnChildViewHolderSelectedListener(mainGridCallback);
        mainGrid.setOnChildViewHolderSelectedListener(mainGridCallback);

        // Pressing up on the first sideGrid item leaves the grid for the stream switch through
        // onFocusUp instead of letting the grid handle the key.
        sideGrid.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
            @Override
            public boolean onInterceptKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && sideGrid.getSelectedPosition() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    onFocusUp();
                    return true;
                }
                return false;
            }
        });
        // D-pad left anywhere in the favourites list returns focus to the last focused tab.
        primaryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    onFocusDown();
                    return true;
                }
                return false;
            }
        });
        // Key routing for payButton. Left returns to the last tab, and up goes to the stream
        // switch. Down goes to the first favourite when favourites are visible, otherwise back to
        // the tabs. Every handled key is consumed.
        payButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        onFocusDown();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        onFocusUp();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && favoritesPanel != null && favoritesPanel.getVisibility() == View.VISIBLE) {
                        payButton.clearFocus();
                        primaryList.getChildAt(0).requestFocus();
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && favoritesPanel != null && favoritesPanel.getVisibility() == View.GONE) {
                        onFocusDown();
                        return true;
                    }
                }
                return false;
            }
        });
        // Drives the VPN from the switch. When checked by a subscriber, the VPN starts if the
        // service state is STOPPED or FAILED, and the spinner shows until setVpnToggle hides it.
        // If the VPN is already STARTED, the toggle is only resynced. When unchecked, the VPN is
        // stopped unless its state is already STOPPED.
        streamSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (presenter.isSubscribed()) {
                        if (presenter.getVpnStatus() == PHVpnService.State.STOPPED || presenter.getVpnStatus() == PHVpnService.State.FAILED) {
                            loadingBar.setVisibility(View.VISIBLE);
                            presenter.startVpn(false);
                        } else if (presenter.getVpnStatus() == PHVpnService.State.STARTED) {
                            setVpnToggle(presenter.getVpnStatus() == PHVpnService.State.STARTED ? true : false);
                        }
                    } else {
                        // Reverting the switch re-enters this listener with checked false. That
                        // branch calls stopVpn only when the VPN state is not STOPPED.
                        streamSwitch.setChecked(false);
                        // The toast and the jump to the subscribe tab happen only when the switch
                        // has focus, so a programmatic uncheck stays silent.
                        if (streamSwitch.isFocused()) {
                            showSnackbar("Please subscribe to enable streaming.");
                            showSubscribeDialog();
                        }
                    }
                } else {
                    if (!(presenter.getVpnStatus() == PHVpnService.State.STOPPED)) {
                        loadingBar.setVisibility(View.VISIBLE);
                        presenter.stopVpn();
                    }
                }
            }
        });
        // D-pad down from the switch pre-paints the selected grid row white, except the last row,
        // and returns false so normal focus movement still happens. Left is consumed and returns
        // focus to the tabs.
        streamSwitch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && mainGrid != null && mainGrid.getVisibility() == View.VISIBLE && mainGrid.getChildAt(mainGrid.getSelectedPosition()) != null) {
                    int position = mainGrid.getSelectedPosition();
                    RecyclerView.Adapter adapter = mainGrid.getAdapter();
                    Objects.requireNonNull(adapter);
                    if (position < adapter.getItemCount() - 1) {
                        ConstraintLayout childView = mainGrid.getChildAt(mainGrid.getSelectedPosition()).findViewById(R.id.cl_main);
                        if (childView != null) {
                            childView.setBackgroundColor(Color.WHITE);
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    onFocusDown();
                    return true;
                }
                return false;
            }
        });
        // Clicking payButton only reloads the account when the presenter reports an isAmazonDevice
        // device; otherwise it does nothing.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter.isAmazonDevice()) {
                    presenter.reloadAccount();
                }
            }
        });

        // Only one purchase control is shown. isAmazonDevice devices get payButton, and all others
        // get the offer list in secondaryList, which showDomains fills.
        if (presenter.isAmazonDevice()) {
            payButton.setText("Pay with Amazon");
            payButton.setVisibility(View.VISIBLE);
            secondaryList.setVisibility(View.GONE);
        } else {
            payButton.setText("Pay with PlayStore");
            payButton.setVisibility(View.GONE);
            secondaryList.setVisibility(View.VISIBLE);
        }
        WindowHelper.setup(this);
        sliderView = findViewById(R.id.slider);

        // Four onboarding slides identified by image name; the same list is reused by the
        // getStartedButton replay below.
        OnboardingPage onboardingPage1 = new OnboardingPage();
        onboardingPage1.setImageName("android_tv_welcome_screen");

        OnboardingPage onboardingPage2 = new OnboardingPage();
        onboardingPage2.setImageName("android_tv_1");

        OnboardingPage onboardingPage3 = new OnboardingPage();
        onboardingPage3.setImageName("android_tv_2");

        OnboardingPage onboardingPage4 = new OnboardingPage();
        onboardingPage4.setImageName("android_tv_3");

        List<OnboardingPage> onboardingPages = new ArrayList<>();
        onboardingPages.add(onboardingPage1);
        onboardingPages.add(onboardingPage2);
        onboardingPages.add(onboardingPage3);
        onboardingPages.add(onboardingPage4);

        sliderAdapter = new BannerSliderAdapter(this);
        sliderView.setSliderAdapter(sliderAdapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        // Auto-cycling is off, so slides only advance through nextButton.
        sliderView.setAutoCycle(false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // firstStart actually holds whether onboarding was completed. It defaults to false on a
        // fresh install, which shows the slides.
        boolean firstStart = prefs.getBoolean("COMPLETED_ONBOARDING", false);
        if (!firstStart) {
            sliderAdapter.setSlides(onboardingPages);
            nextButton.setText(R.string.next_cap);
            onboardingCompleted = false;
            loadingDialog.dismiss();
            onboardingPanel.setVisibility(View.VISIBLE);
            sliderView.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes onboarding when the slider is on the last page or the button
                    // already reads get_started. It then saves the flag so the slides are skipped
                    // on later launches and moves focus to the first tab. Otherwise it advances
                    // one page. With 4 slides, count - 1 is 3: going from page 2 to 3 relabels the
                    // button, and the next click finishes.
                    if (!(sliderView.getCurrentPagePosition() < sliderAdapter.getCount() - 1) || nextButton.getText().equals(getResources().getString(R.string.get_started))) {
                        onboardingCompleted = true;
                        prefs.edit().putBoolean("COMPLETED_ONBOARDING", true).apply();
                        onboardingPanel.setVisibility(View.GONE);
                        sliderView.setVisibility(View.GONE);
                        primaryTabButton.requestFocus();
                    } else {
                        sliderView.slideToNextPosition();
                        if (sliderView.getCurrentPagePosition() >= sliderAdapter.getCount() - 1) {
                            nextButton.setText(R.string.get_started);
                        }
                    }
                }
            });
            sliderView.setSelected(true);
            nextButton.requestFocus();
        } else {
            onboardingCompleted = true;
            onboardingPanel.setVisibility(View.GONE);
            sliderView.setVisibility(View.GONE);
        }
        // Replays the onboarding slides on demand. Unlike the first-run path, finishing here does
        // not write the preference, resets the slider to page 0 for the next replay, and focuses
        // the fourth tab.
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sliderAdapter.setSlides(onboardingPages);
                nextButton.setText(R.string.next_cap);
                onboardingCompleted = false;
                loadingDialog.dismiss();
                onboardingPanel.setVisibility(View.VISIBLE);
                sliderView.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!(sliderView.getCurrentPagePosition() < sliderAdapter.getCount() - 1) || nextButton.getText().equals(getResources().getString(R.string.get_started))) {
                            onboardingCompleted = true;
                            onboardingPanel.setVisibility(View.GONE);
                            sliderView.setVisibility(View.GONE);
                            sliderView.setCurrentPagePosition(0);
                            fourthTabButton.requestFocus();
                        } else {
                            sliderView.slideToNextPosition();
                            if (sliderView.getCurrentPagePosition() >= sliderAdapter.getCount() - 1) {
                                nextButton.setText(R.string.get_started);
                            }
                        }
                    }
                });
                sliderView.setSelected(true);
                nextButton.requestFocus();
            }
        });

    }

    /**
     * Downloads url into a folder under the public Documents directory, named downloadFileName,
     * with a cancelable progress dialog. The loading dialog shown at the start is dismissed by
     * every start, pause, cancel, complete and error callback through showRequestPermission.
     * dialogInterface and i are unused; the parameters only match the AlertDialog button callback.
     */
    private void startDownload(String url, DialogInterface dialogInterface, int i) {
        hideDialog();
        // mkdir creates only the last folder level; Documents itself is expected to exist.
        File baseStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        downloadDir = new File(baseStorageDir.getAbsolutePath() + "/Tunelia");
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        downloadDialog = new ProgressDialog(MainActivity.this);
        downloadDialog.setTitle("Downloading, please wait");
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);
        downloadDialog.setProgress(0);

        // Cancelling the progress dialog, for example with back, cancels all PRDownloader requests
        // and drops the loading overlay.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                PRDownloader.cancelAll();
                showRequestPermission();
            }
        });
        downloadId = PRDownloader.download(url, downloadDir.getAbsolutePath(), downloadFileName).build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                downloadDialog.show();
                showRequestPermission();
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                showRequestPermission();
            }
        }).setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                downloadId = 0;
                downloadDialog.dismiss();
                downloadDialog = null;
                showRequestPermission();
            }
        }).setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // Percentage from the byte counts. For example, 2,500,000 of 10,000,000 bytes
                // gives 250,000,000 / 10,000,000 = 25.
                final int currentProgress = (int) ((progress.currentBytes * 100L) / progress.totalBytes);
                downloadDialog.setProgress(currentProgress);
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // The progress dialog is cleared before any follow-up intent, so a later download
                // creates a fresh one.
                downloadDialog.dismiss();
                downloadDialog = null;
                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(MainActivity.this, "Download successful", Toast.LENGTH_LONG).show();
                }
                File file = new File(downloadDir.getAbsolutePath(), downloadFileName);
                Uri apkUri = Uri.fromFile(file);
                Uri uri = Uri.parse(downloadDir.getAbsolutePath());

                // In folder mode, the intent asks any handler for the "resource/folder" type to
                // open the download directory path. In install mode, the APK is opened for
                // installation, or the app's unknown-sources settings page is shown when installs
                // are not allowed.
                if (openFolder) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "resource/folder");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    if (canInstallApks) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From Android N, the file is exposed through FileProvider with the
                            // authority packageName + ".provider", because raw file URIs cannot be
                            // passed to other apps there.
                            Uri contentUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", file);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setData(contentUri);
                            startActivity(intent);

                        } else {
                            // Before N, the plain file URI is passed with the APK MIME type so the
                            // system installer handles it.
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            viewIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            startActivity(viewIntent);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                            startActivity(intent);
                        }
                    }
                }
                // downloadId returns to 0 after every completion path, whichever action was
                // chosen.
                downloadId = 0;
            }

            @Override
            public void onError(Error error) {
                downloadDialog.dismiss();
                downloadDialog = null;
                showRequestPermission();
                if (!isFinishing() && !isDestroyed()) {
                    // The toast joins the server error message with the connection exception
                    // message, when there is one, without a separator.
                    Toast.makeText(MainActivity.this, "Download failed : " + error.getServerErrorMessage() + (error.getConnectionException() != null ? error.getConnectionException().getMessage() : ""), Toast.LENGTH_LONG).show();
                }
                downloadId = 0;
            }
        });
    }

    /**
     * Static helper used as the negative button of the download confirmation; it only closes the
     * dialog.
     */
    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Opens the store listing for the file manager package named in the URI; showNoPermission's OK
     * button calls it.
     */
    private void openXploreStore(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lonelycatgames.Xplore"));
        startActivity(intent);
    }

    /**
     * Refreshes presenter status first, then opens the system app-details page of that same file
     * manager package so its file permission can be granted.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        presenter.refreshStatus();
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.lonelycatgames.Xplore", null));
        startActivity(appSettingsIntent);
    }

    /**
     * Entry point for a download link. A null or empty url shows a device-specific error.
     * Otherwise the url and mode are saved for a possible permission retry. In folder mode
     * (isInstall true) the download is offered directly. In install mode it is offered only when
     * this app may install packages; if not, the user is sent to grant that.
     */
    @Override
    public void showMessage(String url, boolean isInstall) {
        if (url != null && !url.isEmpty()) {
            pendingUrl = url;
            this.openFolder = isInstall;
            if (!isInstall) {
                // canInstallApks is only refreshed in install mode. From Android O it reflects the
                // per-app unknown-sources grant, and before O it is treated as allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canInstallApks = getPackageManager().canRequestPackageInstalls();
                } else {
                    canInstallApks = true;
                }
            }
            if (canInstallApks || isInstall) {
                // When storage permission must still be requested, nothing is shown here;
                // onRequestPermissionsResult calls this method again with the saved url if the
                // grant succeeds.
                if (checkStoragePermission()) {
                    // The file name is guessed from the URL; for example, ".../files/tool.apk"
                    // gives "tool.apk".
                    downloadFileName = URLUtil.guessFileName(url, null, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Download");
                    builder.setMessage("Do you want to save " + this.downloadFileName);
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> startDownload(url, dialogInterface, i));
                    builder.setNegativeButton("Cancel", (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                    if (!isFinishing() && !isDestroyed()) {
                        builder.create().show();
                    }
                }
            } else {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("Permission to install apps");
                builder2.setMessage("Please enable Tunelia to install apps from other sources.");
                builder2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Uri packageURI = Uri.parse(String.format("package:%s", getPackageName()));
                            Intent intentOthers = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                            intentOthers.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The settings screen result comes back through onActivityResult with
                            // installRequestCode and is forwarded to the presenter.
                            startActivityForResult(intentOthers, installRequestCode);
                        }
                    }
                });
                builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                if (!isFinishing() && !isDestroyed()) {
                    builder2.create().show();
                }
            }
        } else {
            // Fire devices and other devices get different error strings for a missing link.
            if (DeviceType.isFireDevice(this)) {
                showError(this.getResources().getString(R.string.support_link_not_available));
            } else {
                showError(this.getResources().getString(R.string.error_update_privacy_policy));
            }
        }
    }

    @Override
    public void showAccountName(String accountName) {
        planText.setText(String.format("%s %s", getString(R.string.plan_type), accountName));
    }

    /**
     * Shows step-by-step instructions for granting file access to the file manager app; OK opens
     * that app's settings page through openAppSettings.
     */
    @Override
    public void showLoginScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable permission");
        builder.setMessage("Go to Settings -> Apps -> X-plore File Manager -> Permissions -> File&Media -> Allow all the time");
        builder.setPositiveButton("OK", (dialogInterface, i) -> openAppSettings(dialogInterface, i));
        if (!isFinishing() && !isDestroyed()) {
            builder.create().show();
        }
    }

    @Override
    public void showRegion(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    public void showServer(String server) {
        // A null or empty server name is shown as "Not available" after the server label.
        if (server == null || server.isEmpty()) {
            server = "Not available";
        }
        ipText.setText(String.format("%s %s", getString(R.string.server_star), server));
    }

    /**
     * Storage access is only checked at runtime on API 23 to 29. Above Q or below M, this returns
     * true without asking. On API 28 without the grant, it requests WRITE_EXTERNAL_STORAGE with
     * code 111, which onRequestPermissionsResult matches, and returns false.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Builds a new details dialog for a favourite server on each call. It shows the logo, the
     * country flag and the country's English display name. OK switches to the third tab's view,
     * and the edit button opens the entry through the presenter.
     */
    public final void showServerDialog(ServerEntry app) {
        Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_device);
        if (!getPackageManager()
                .hasSystemFeature("amazon.hardware.fire_tv")) {
            // Dim behind the dialog everywhere except on Fire TV
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dim settings start from the activity window's attributes and are applied to the
            // dialog window.
            lp.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setCancelable(true);
        final ImageView imageView = dialog.findViewById(R.id.imageView);
        final ImageView flagView = dialog.findViewById(R.id.flag);
        AppCompatTextView appName = dialog.findViewById(R.id.headlineText);

        if (app.getLogoUrl() != null && !app.getLogoUrl().isEmpty()) {
            Glide.with(this)
                    .load(app.getLogoUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        }
        if (app.getCountry() != null) {
            // The flag image path comes from the lowercased country code; "DE" loads
            // flags/4x3/de_result.jpg from assets, and the title becomes "Germany".
            Glide.with(this)
                    .load(Uri.parse("file:///android_asset/flags/4x3/" + app.getCountry().toLowerCase(Locale.ROOT) + "_result.jpg"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(flagView);
            appName.setText(new Locale("", app.getCountry()).getDisplayCountry(new Locale("EN")));
        }
        final Button okButton = dialog.findViewById(R.id.okButton);
        final Button editButton = dialog.findViewById(R.id.editButton);
        // OK mirrors the third tab's focus handling: it shows errorPanel, hides the other panels,
        // selects and focuses the third tab, then closes the dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainGrid.setVisibility(View.GONE);
                serverPanel.setVisibility(View.GONE);
                sideGrid.setVisibility(View.GONE);
                errorPanel.setVisibility(View.VISIBLE);
                secondTabButton.setSelected(false);
                primaryTabButton.setSelected(false);
                thirdTabButton.setSelected(true);
                thirdTabButton.requestFocus();
                fourthTabButton.setSelected(false);

                dialog.dismiss();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                presenter.openApp(app);
            }
        });

        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!isFinishing() && !isDestroyed()) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * The error dialog is created once and reused. Each call replaces the message and the OK
     * handler. If the dialog is already open, only its text changes, and it is not shown a second
     * time.
     */
    @Override
    public void showError(String errorMessage) {
        if (errorDialog == null) {
            errorDialog = new Dialog(MainActivity.this);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setContentView(R.layout.dialog_error);
            if (!getPackageManager()
                    .hasSystemFeature("amazon.hardware.fire_tv")) {
                // Dim behind the dialog everywhere except on Fire TV
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.dimAmount = 0.7f;
                errorDialog.getWindow().setAttributes(lp);
                errorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            errorDialog.setCancelable(true);
        }
        final AppCompatTextView title = errorDialog.findViewById(R.id.title_text);
        final TextView error = errorDialog.findViewById(R.id.error_text);
        final Button okButton = errorDialog.findViewById(R.id.ok_button);

        if (error != null) {
            error.setText(errorMessage);
        }
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialog.dismiss();
                }
            });
        }
        // The dismiss listener has no action; it only replaces any listener set earlier.
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
    }

    @Override
    public void showNoPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Install File Manager");
        builder.setMessage("You will need a File explorer to install the app. Please install the 'X-plore File Manager' from PlayStore.");
        builder.setPositiveButton("OK", (dialogInterface, i) -> openXploreStore(dialogInterface, i));
        if (!isFinishing() && !isDestroyed()) {
            builder.create().show();
        }
    }


    @Override
    public void onSelectPlan(ServerEntry plan) {
        presenter.openApp(plan);
    }

    /**
     * Refreshes one featured multi-country entry in place. It finds the one-element row with the
     * same id, moves data's current country to the front of its list, swaps the row and redraws
     * only that position. For example, countries [US, DE, FR] with current FR become [FR, DE, US].
     * Favourites are redrawn as well when the entry is a favourite.
     */
    @Override
    public void showApp(ServerEntry data) {
        for (int position = 0; position < groupedItems.size(); position++) {
            List<ServerEntry> groupedItemsList = groupedItems.get(position);
            if (groupedItemsList.size() == 1 && groupedItemsList.get(0).getCountries().size() > 1 && groupedItemsList.get(0).getId() == data.getId()) {
                for (int i = 0; i < data.getCountries().size(); i++) {
                    if (data.getCountries().get(i).equals(data.getCountry())) {
                        Collections.swap(data.getCountries(), 0, i);
                    }
                }
                groupedItems.set(position, Collections.singletonList(data));
                channelAdapter.notifyItemChanged(position);
                break;
            }

        }
        if (favoriteAdapter != null && data.isFavorite()) {
            favoriteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCountrySelected(String link) {
        presenter.showLink(link);
    }

    /**
     * Moves focus up to the stream switch and removes the highlight from the selected grid row so
     * two items do not look active. Nothing happens when the switch is not focusable.
     */
    @Override
    public void onFocusUp() {
        if (streamSwitch.isFocusable()) {
            if (mainGrid != null && mainGrid.getVisibility() == View.VISIBLE && mainGrid.getChildAt(mainGrid.getSelectedPosition()) != null) {
                ConstraintLayout selectedCL = mainGrid.getChildAt(mainGrid.getSelectedPosition()).findViewById(R.id.cl_main);
                if (selectedCL != null) {
                    selectedCL.clearFocus();
                    selectedCL.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            streamSwitch.requestFocus();
        }

    }

    @Override
    public void showAccountEmail(String accountEmail) {
        statusText.setText(accountEmail);
    }

    /**
     * Syncs the switch, the ON/OFF label and the grayscale filter with the VPN state; the filter
     * is grayscale while the VPN is off. The spinner is hidden only after dataLoaded is set by
     * showActive or showTrialText, so the first spinner stays up until account data arrives.
     * Setting the switch can re-run its change listener.
     */
    @Override
    public void setVpnToggle(boolean on) {
        if (!on) {
            streamSwitch.setChecked(false);
            toggleButton.setText("OFF");
            toggleButton.setFocusable(false);
            toggleButton.setFocusableInTouchMode(false);
            if (dataLoaded) {
                loadingBar.setVisibility(View.GONE);
            }
            presenter.setGrayscale(true);
        } else {
            streamSwitch.setChecked(true);
            toggleButton.setText("ON");
            toggleButton.setFocusable(false);
            toggleButton.setFocusableInTouchMode(false);
            if (dataLoaded) {
                loadingBar.setVisibility(View.GONE);
            }
            presenter.setGrayscale(false);
        }
    }

    /**
     * For a non-favourite, choosing a country other than the entry's current one reports it to the
     * presenter, and the entry's support message is shown first when it has one. Choosing the
     * current country does nothing. A favourite opens the server details dialog instead.
     */
    @Override
    public void onCountryClick(String link, ServerEntry server) {
        if (!server.isFavorite()) {
            if (!link.equals(server.getCountry())) {
                if (server.getSupportMessage() != null && !server.getSupportMessage().isEmpty()) {
                    presenter.reportError(server.getId(), server.getName(), link);
                    showDialog(server.getSupportMessage(), "Support", server.getPackageName(), false);
                } else {
                    presenter.reportError(server.getId(), server.getName(), link);
                }
            }

        } else {
            showServerDialog(server);
        }
    }

    @Override
    public void showSnackbar(String message) {
        if (!this.isFinishing() && !this.isDestroyed()) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Rebuilds all server lists from serverList. It clears every collection, creates fresh
     * adapters, records each entry's key=value parameters, and sorts entries into grid rows,
     * favourites and paid/free category sections. It finishes by dismissing the loading overlay.
     * The same lists are cleared and refilled rather than replaced, so the fields stay the objects
     * handed to the new adapters.
     */
    @Override
    public void showAppList(ArrayList<ServerEntry> serverList) {
        groupedItems.clear();
        otherItems.clear();
        sectionMap.clear();
        sortedSectionMap.clear();
        singleItems.clear();
        favoriteItems.clear();
        sectionTitles.clear();
        sectionItems.clear();
        primaryList.setLayoutManager(new LinearLayoutManager(this));
        secondaryList.setLayoutManager(new LinearLayoutManager(this));
        // The divider is added only on the first call, so repeated list loads do not stack
        // decorations.
        if (mainGrid.getItemDecorationCount() == 0) {
            mainGrid.addItemDecoration(new DividerItemDecoration(this, 1, 16, 27));
        }
        channelAdapter = new GridRowAdapter(groupedItems, this, this);
        channelAdapter.setHasStableIds(true);
        mainGrid.setAdapter(channelAdapter);
        // Selection is reset to -1 so no row starts highlighted in the new grid.
        mainGrid.setSelectedPosition(-1);
        categoryAdapter = new SectionAdapter(sectionItems, sectionTitles, MainActivity.this, MainActivity.this);
        categoryAdapter.setHasStableIds(true);
        sideGrid.setAdapter(categoryAdapter);
        for (int i = 0; i < serverList.size(); i++) {
            if (serverList.get(i).getParameters() != null && !serverList.get(i).getParameters().isEmpty() && serverList.get(i).getParameters().size() > 0) {
                HashMap<String, String> map = new HashMap<>();
                for (int p = 0; p < serverList.get(i).getParameters().size(); p++) {
                    String param = serverList.get(i).getParameters().get(p);
                    // Each parameter is split at its first "=", so "mode=a=b" gives key "mode" and
                    // value "a=b". Entries without "=" are skipped, and a later duplicate key
                    // overwrites an earlier one. The resulting map is stored in
                    // AccountModels.parameters under the entry id.
                    int eq = param.indexOf("=");
                    if (eq >= 0) {
                        map.put(param.substring(0, eq), param.substring(eq + 1));
                    }
                }
                AccountModels.parameters.put(serverList.get(i).getId(), map);
            }
            // A featured multi-country entry gets its own row, with its current country moved to
            // index 0 of its country list first.
            if (serverList.get(i).isFeatured() && serverList.get(i).getCountries().size() > 1) {
                for (int j = 0; j < serverList.get(i).getCountries().size(); j++) {
                    if (serverList.get(i).getCountries().get(j).equals(serverList.get(i).getCountry())) {
                        Collections.swap(serverList.get(i).getCountries(), 0, j);
                    }
                }
                groupedItems.add(Collections.singletonList(serverList.get(i)));
            } else if (serverList.get(i).isFeatured() && !(serverList.get(i).getCountries().size() > 1)) {
                singleItems.add(serverList.get(i));
            } else {
                otherItems.add(serverList.get(i));
            }
            // Favourites are limited to featured multi-country entries; other favourite entries do
            // not appear in primaryList.
            if (serverList.get(i).isFeatured() && serverList.get(i).isFavorite() && serverList.get(i).getCountries().size() > 1) {
                favoriteItems.add(serverList.get(i));
            }
        }
        // When present, the shared single-country row is appended last, which makes it the grid
        // row the selection listener leaves unhighlighted.
        if (singleItems.size() > 0) {
            groupedItems.add(singleItems);
        }
        // Non-featured entries are grouped under "Paid <category>" or "Free <category>" depending
        // on isPaid. For example, paid Movies, free News and free Movies become the keys "Paid
        // Movies", "Free News" and "Free Movies".
        for (ServerEntry entry : otherItems) {
            if (entry.isPaid()) {
                ArrayList<ServerEntry> sectionList;
                if (!sectionMap.containsKey("Paid " + entry.getCategory())) {
                    sectionList = new ArrayList<>();
                } else {
                    sectionList = sectionMap.get("Paid " + entry.getCategory());
                }
                sectionList.add(entry);
                sectionMap.put("Paid " + entry.getCategory(), sectionList);
            } else {
                ArrayList<ServerEntry> sectionList;
                if (!sectionMap.containsKey("Free " + entry.getCategory())) {
                    sectionList = new ArrayList<>();
                } else {
                    sectionList = sectionMap.get("Free " + entry.getCategory());
                }
                sectionList.add(entry);
                sectionMap.put("Free " + entry.getCategory(), sectionList);
            }
        }
        // Sorting the keys puts those sections in the order "Free Movies", "Free News", "Paid
        // Movies". sectionTitles and sectionItems are filled in step, so index i of one matches
        // index i of the other.
        sortedSectionMap = new TreeMap<>(sectionMap);
        for (Map.Entry<String, ArrayList<ServerEntry>> entry : sortedSectionMap.entrySet()) {
            String key = entry.getKey();
            sectionTitles.add(key);
            ArrayList<ServerEntry> value = entry.getValue();
            sectionItems.add(value);
        }
        // Hiding the favourites panel when the list is empty is what lets the key handlers call
        // primaryList.getChildAt(0) safely.
        if (favoriteItems != null && favoriteItems.size() > 0) {
            favoritesPanel.setVisibility(View.VISIBLE);
        } else {
            favoritesPanel.setVisibility(View.GONE);
        }
        channelAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
        favoriteAdapter = new CountrySpinnerAdapter(MainActivity.this, favoriteItems, this);
        primaryList.setAdapter(favoriteAdapter);
        favoriteAdapter.notifyDataSetChanged();
        showRequestPermission();
    }

    /**
     * Shows the shared info dialog, created once and reused. isDialog shows a retry button that
     * clears presenter flags and puts the loading overlay back. OK depends on the content: type
     * "Change Timezone" opens settings, text mentioning clear cache or force stop
     * (case-insensitive) opens packageName's app-details page, and anything else just closes.
     */
    @Override
    public void showDialog(String logs, String type, String packageName, boolean isDialog) {
        if (infoDialog == null) {
            infoDialog = new Dialog(MainActivity.this);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.dialog_info);
            infoDialog.setCancelable(true);
        }
        final AppCompatTextView title = infoDialog.findViewById(R.id.title_text);
        final TextView error = infoDialog.findViewById(R.id.error_text);
        final Button okButton = infoDialog.findViewById(R.id.ok_button);
        final Button retryButton = infoDialog.findViewById(R.id.retry_button);
        if (isDialog) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.requestFocus();
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideDialog();
                    presenter.clearFlags();
                    infoDialog.dismiss();
                }
            });

        } else {
            retryButton.setVisibility(View.GONE);
        }

        error.setText(logs);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("Change Timezone")) {
                    infoDialog.dismiss();
                    // Fire devices open general settings, and other devices open the date settings
                    // screen directly.
                    if (DeviceType.isFireDevice(MainActivity.this)) {
                        Intent intentOthers = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intentOthers);
                    } else {
                        Intent intentOthers = new Intent(Settings.ACTION_DATE_SETTINGS);
                        intentOthers.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityIfNeeded(intentOthers, 0);
                    }

                } else if (logs.toLowerCase().contains("Clear cache".toLowerCase()) || logs.toLowerCase().contains("Force stop".toLowerCase())) {
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
                    appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityIfNeeded(appSettingsIntent, 0);
                    infoDialog.dismiss();
                } else {
                    infoDialog.dismiss();
                }
            }
        });
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
            if (!infoDialog.isShowing()) {
                infoDialog.show();
            }
        }

    }

    @Override
    public void showAccountStatus(AccountModels.AccountStatusType accountStatusType) {
        // premiumText is shown for any status other than the two active subscription types.
        if (accountStatusType != AccountModels.AccountStatusType.GOOGLE_ACTIVE && accountStatusType != AccountModels.AccountStatusType.AMAZON_ACTIVE) {
            premiumText.setVisibility(View.VISIBLE);
        } else {
            premiumText.setVisibility(View.GONE);
        }
    }

    /**
     * Moves focus to the third tab; its focus listener then reveals errorPanel.
     */
    @Override
    public void showSubscribeDialog() {
        thirdTabButton.requestFocus();
    }

    /**
     * Shows the loading dialog and download spinner; showRequestPermission undoes both.
     */
    @Override
    public void hideDialog() {
        downloadProgressBar.setVisibility(View.VISIBLE);
        loadingDialog.show();
    }

    @Override
    public void showDomains(List<ProductDetails.SubscriptionOfferDetails> domains) {
        // Each call replaces the offer adapter on secondaryList with the new offer details.
        detailAdapter = new OfferAdapter(domains, this);
        detailAdapter.setHasStableIds(true);
        secondaryList.setAdapter(detailAdapter);
        detailAdapter.notifyDataSetChanged();
    }

    @Override
    public void showNotification(String notification) {
        // A null or empty value is shown as "Not available" after the DNS label.
        if (notification == null || notification.isEmpty()) {
            notification = "Not available";
        }
        dnsText.setText(String.format("%s %s", getString(R.string.dns_star), notification));
    }

    @Override
    public void showTrialStatus(AccountModels.AccountStatusType accountStatusType) {
        // freeText follows the same rule as premiumText in showAccountStatus.
        if (accountStatusType != AccountModels.AccountStatusType.GOOGLE_ACTIVE && accountStatusType != AccountModels.AccountStatusType.AMAZON_ACTIVE) {
            freeText.setVisibility(View.VISIBLE);
        } else {
            freeText.setVisibility(View.GONE);
        }
    }

    /**
     * Active account: the trial panel and overlays are hidden, and dataLoaded is set so later VPN
     * toggles may hide the spinner.
     */
    @Override
    public void showActive() {
        infoText.setVisibility(View.GONE);
        channelPanel.setVisibility(View.GONE);
        shadeView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        dataLoaded = true;
    }

    @Override
    public void showRequestPermission() {
        // Ends the loading state started by hideDialog; the download callbacks and showAppList
        // call this.
        downloadProgressBar.setVisibility(View.GONE);
        loadingDialog.dismiss();
    }

    @Override
    public void showStatusText(String username) {
        serverText.setText(username);
    }


    @Override
    public void showTrialText(String trial_status_text) {
        infoText.setText(trial_status_text);
        infoText.setVisibility(View.VISIBLE);
        channelPanel.setVisibility(View.VISIBLE);
        shadeView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        dataLoaded = true;
    }

    /**
     * Returns focus to the last tab the user focused, or to the first tab when none has been
     * focused yet.
     */
    @Override
    public void onFocusDown() {
        if (lastFocusedButton != null) {
            lastFocusedButton.requestFocus();
        } else {
            primaryTabButton.requestFocus();
        }
    }

    /** An account that may use the VPN is asked for the VPN consent. */
    @Override
    public void requestVpnPermission(boolean show) {
        if (show) presenter.requestVpnPermission(false);
    }

    @Override
    public void setLoading(boolean loading) {
        // While loading, the status text is hidden, and the toggle label and premium text switch
        // to loading wording; they are restored when loading ends.
        if (loading) {
            statusText.setVisibility(View.GONE);
            toggleLabel.setText(R.string.connecting);
            premiumText.setText(R.string.loading);
        } else {
            statusText.setVisibility(View.VISIBLE);
            toggleLabel.setText(R.string.text_ready_to);
            premiumText.setText(R.string.premium_text);
        }
    }

    @Override
    public void setColorFilter(Paint paint) {
        // Hardware layers composite each grid with the given paint, so the paint's color filter,
        // such as grayscale, applies to the whole grid and its children.
        mainGrid.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        sideGrid.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }


    @Override
    public void onCountryFocus(String link, ServerEntry server) {
        // Focusing a country reports it to the presenter in the same way as clicking a different
        // country does.
        presenter.reportError(server.getId(), server.getName(), link);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results, including the unknown-sources settings request, are forwarded to the presenter
        // for handling.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while onboarding is on screen, so the slides must be finished with
        // nextButton.
        if (onboardingCompleted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the activity, for example from a settings screen, closes any info dialog
        // still open.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground cancels every PRDownloader request, so a download does not
        // continue after this screen is paused.
        PRDownloader.cancelAll();
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the activity finishes destroying.
        presenter.dispose();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 matches the request made in checkStoragePermission. On a grant, showMessage runs
        // again with the saved url and mode; on a denial, only a toast is shown.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMessage(pendingUrl, openFolder);
            } else {
                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(this, "App was denied of storage permission needed to download.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void showConnected() {

    }

    @Override
    public void setSaturated(boolean b) {
    }
}
