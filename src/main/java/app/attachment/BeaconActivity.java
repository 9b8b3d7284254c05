/*
 * Base for this module's screens: it lazily finds the toolbar and root view, resolves the theme
 * colours, localized strings and close handler from Koin, and applies them to the action bar, menu
 * and window. onCreate updates the locale, then subscribes to the state holder, handing each
 * non-null state to onStateChanged and each event to onEvent for subclasses to override. updateUi
 * reapplies colours before the abstract renderContent draws the screen.
 */
package app.attachment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.lifecycle.Observer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.textinput.DrawableKt;
import app.textinput.MenuKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.melvinia.beacon.ui.R;

import com.melvinia.beacon.internal.core.di.KoinAware;
import core.LocaleUpdater;

import app.event.EventObserver;

import kotlin.Unit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import mvi.DefaultStateHolder;
import mvi.MviView;
import mvi.StateHolder;
import mvi.MessageOutcome;
import mvi.ViewEvent;

import navigation.CloseHandler;

public abstract class BeaconActivity extends AppCompatActivity implements MviView, KoinAware {

    public abstract void renderContent();

    /**
     * The lookup runs on first access and its result is kept, null included, so getToolbar must
     * first be called after the layout is set. A layout without this id makes each toolbar step
     * below skip.
     */
    public final Lazy toolbarView = LazyKt.lazy(new Function0<Toolbar>() {
        public final Toolbar invoke() {
            return findViewById(R.id.toolbar);
        }
    });

    public final Lazy rootView = LazyKt.lazy(new Function0<View>() {
        public final View invoke() {
            return findViewById(R.id.beacon_root);
        }
    });

    /**
     * Resolved once under a lock; every colour step below reads this one instance.
     */
    public final Lazy beaconColors = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new Function0<Object>() {
        public final Object invoke() {
            return getKoin().get(Reflection.getOrCreateKotlinClass(Theme.class), null, null);
        }
    });

    public final Lazy strings = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new Function0<Object>() {
        public final Object invoke() {
            return getKoin().get(Reflection.getOrCreateKotlinClass(LocalizedStrings.class), null, null);
        }
    });

    public final Lazy closeHandler = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new Function0<Object>() {
        public final Object invoke() {
            return getKoin().get(Reflection.getOrCreateKotlinClass(CloseHandler.class), null, null);
        }
    });
    /**
     * observeState reads the holder through getStateHolder, so a subclass that overrides that
     * getter has its own holder observed instead of this default.
     */
    public final StateHolder stateHolder = new DefaultStateHolder();

    public final Theme getBeaconColors() {
        return (Theme)this.beaconColors.getValue();
    }

    public final LocalizedStrings strings() {
        return (LocalizedStrings)this.strings.getValue();
    }

    public final CloseHandler getCloseHandler() {
        return (CloseHandler)this.closeHandler.getValue();
    }

    public final View getRootView() {
        return (View)this.rootView.getValue();
    }

    public final Toolbar getToolbar() {
        return (Toolbar)this.toolbarView.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLocale();
        observeState();
    }


    public final void observeState() {
        // Both subscriptions take this activity as lifecycle owner, so delivery follows its
        // lifecycle.
        getStateHolder().getState().observe(this, new Observer<MessageOutcome>() {
            @Override
            public final void onChanged(MessageOutcome state) {
                if (state != null) {
                    onStateChanged(state);
                }

            }
        });
        getStateHolder().getEvents().observe(this, new EventObserver<>(new Function1<ViewEvent, Unit>() {
            public final Unit invoke(ViewEvent it) {
                Intrinsics.checkNotNullParameter(it, "event");
                onEvent(it);
                return Unit.INSTANCE;
            }
        }));
    }

    public StateHolder getStateHolder() {
        return this.stateHolder;
    }

    public boolean navigateUp() {
        // The target is the activity's declared parent, and without one this throws
        // IllegalStateException. Otherwise the parent starts with the added flags, this activity
        // finishes, and true marks the item as handled.
        Intent intent = NavUtils.getParentActivityIntent(this);
        if (intent == null) {
            throw new IllegalStateException("No Parent Activity Intent defined for this activity " + this.getClass());
        } else {
            intent.addFlags(603979776);
            startActivity(intent);
            finish();
            return true;
        }
    }

    public final void finishWithoutAnimation() {
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Menu icons take the text colour, the one chosen to read on the primary-coloured
            // toolbar.
            MenuKt.tintItems(menu, getBeaconColors().getTextColor());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        int itemId = item.getItemId();
        // The home button goes up to the parent, the close item returns whatever the close handler
        // returns, and any other item falls to the superclass.
        return itemId == android.R.id.home ? navigateUp() :
                itemId == R.id.menu_close ? getCloseHandler().close(this) :
                        super.onOptionsItemSelected(item);
    }

    public final void setupToolbar() {
        if (getToolbar() != null) {
            // The toolbar must become the support action bar first, because applyNavigationIcon
            // and the lines after it act on getSupportActionBar.
            setSupportActionBar(getToolbar());
            applyNavigationIcon();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

        }
    }

    public final void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public final void applyLocale() {

        LocaleUpdater.Companion companion = LocaleUpdater.Companion;
        Context baseContext = this.getBaseContext();
        Intrinsics.checkNotNullExpressionValue(baseContext, "baseContext");
        companion.updateLocale(baseContext, null);
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return KoinAware.DefaultImpls.getKoin(this);
    }

    /**
     * The title uses the text colour, the background the primary colour and the status bar the
     * dark colour, all three read from the same Theme.
     */
    public void applyColors() {
        Toolbar toolBar = getToolbar();
        if (toolBar != null) {
            toolBar.setTitleTextColor(getBeaconColors().getTextColor());
        }

        if (getToolbar() != null) {
            this.getToolbar().setBackgroundColor(getBeaconColors().getPrimaryColor());
        }

        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        window.setStatusBarColor(getBeaconColors().getDarkColor());
    }

    /**
     * The back drawable is tinted with the text colour and set both as the toolbar's navigation
     * icon and as the action bar's up indicator. If the drawable can't be loaded, nothing changes.
     */
    private void applyNavigationIcon() {
        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back);
        if (drawable != null) {
            DrawableKt.tintDrawable(drawable, getBeaconColors().getTextColor());
            Toolbar toolbar = getToolbar();
            if (toolbar != null) {
                toolbar.setNavigationIcon(drawable);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(drawable);
            }

        }
    }

    public final void updateUi() {
        if (getToolbar() != null) {
            // Reattaching the toolbar before applyColors and renderContent keeps the support
            // action bar pointing at it when the screen is redrawn.
            setSupportActionBar(getToolbar());
        }

        applyColors();
        renderContent();
    }

    public final void refresh() {
        updateUi();
    }

    public final void refreshAndShowBack() {
        // Besides redrawing, this restores the back icon and up arrow that hideActionBar removes.
        updateUi();
        applyNavigationIcon();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public final void closeWithResult() {
        // 2001 is the code onActivityResult below matches, so the BeaconActivity that started this
        // one for a result also sets it and finishes. With A starting B and B starting C, both for
        // results, closeWithResult in C closes C, then B, then A.
        setResult(2001);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2001) {
            setResult(2001);
            finish();
        }

    }

    /**
     * Forwards to the MviView default; subclasses override this and onEvent to react.
     */
    public void onStateChanged(MessageOutcome state) {
        Intrinsics.checkNotNullParameter(state, "state");
        MviView.DefaultImpls.onStateChanged(this, state);
    }

    public void onEvent(ViewEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        MviView.DefaultImpls.onEvent(this, event);
    }

}
