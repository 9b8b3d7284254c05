/*
 * Shows a bottom-sheet dialog that offers two escalation choices, search and talk. Its texts come
 * from LocalizedStrings and its icons are tinted from Theme; both are fetched lazily from Koin.
 * The constructor inflates the layout, onCreate fills in the texts and tints the icons, and
 * showWithListeners wires the card clicks and the dismiss and cancel callbacks before showing the
 * sheet. A card click runs its handler and then dismisses the sheet, which in turn fires the
 * dismiss callback.
 */
package app.escalation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.attachment.LocalizedStrings;
import app.attachment.Theme;

import com.melvinia.beacon.internal.core.di.KoinAware;

import com.melvinia.beacon.internal.ui.extensions.ViewExtensionsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.melvinia.beacon.ui.R;

import kotlin.Unit;

import org.koin.mp.KoinPlatformTools;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;

public final class EscalationBottomSheet extends BottomSheetDialog implements KoinAware {

    public EscalationBottomSheet(Context context) {
        super(context, R.style.hs_beacon_BottomSheetDialog);
        Intrinsics.checkNotNullParameter(context, "context");
        KoinPlatformTools platformTools = KoinPlatformTools.INSTANCE;
        // Both lookups are deferred. Koin is first asked for these objects when onCreate calls the
        // getters, not during construction.
        this.dataModel = LazyKt.lazy(platformTools.defaultLazyMode(), new DataLazyInit(this, null, null));
        this.viewConfig = LazyKt.lazy(platformTools.defaultLazyMode(), new ViewConfigLazyInit(this, null, null));
        // The content view is set here so that findViewById already finds the cards when
        // showWithListeners wires them, before show triggers onCreate.
        this.setContentView(View.inflate(context, R.layout.hs_beacon_view_article_rating_bar_negative, null));
    }


    @Override
    public Koin getKoin() {
        // Uses the interface's default Koin instance, which the lazy initializers reach through
        // getKoin when this sheet has no own scope.
        return KoinAware.DefaultImpls.getKoin(this);
    }

    public final LocalizedStrings getDataModel() {
        Lazy lazy = this.dataModel;
        return (LocalizedStrings)lazy.getValue();
    }

    public final Theme getViewConfig() {
        Lazy lazy = this.viewConfig;
        return (Theme)lazy.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These run after super.onCreate, and each findViewById check throws if the inflated
        // layout lacks the expected id.
        this.populateText();
        this.tintIcons();
    }

    public final void populateText() {
        LocalizedStrings strings = this.getDataModel();
        TextView titleView = (TextView)this.findViewById(R.id.escalationTitle);
        Intrinsics.checkNotNullExpressionValue(titleView, "escalationTitle");
        titleView.setText(strings.getEscalationWhatNextText());
        TextView searchTitleView = (TextView)this.findViewById(R.id.escalationCardSearchTitle);
        Intrinsics.checkNotNullExpressionValue(searchTitleView, "escalationCardSearchTitle");
        searchTitleView.setText(strings.getEscalationSearchTitle());
        TextView searchMessageView = (TextView)this.findViewById(R.id.escalationCardSearchMessage);
        Intrinsics.checkNotNullExpressionValue(searchMessageView, "escalationCardSearchMessage");
        searchMessageView.setText(strings.getEscalationSearchText());
        TextView talkTitleView = (TextView)this.findViewById(R.id.escalationCardTalkTitle);
        Intrinsics.checkNotNullExpressionValue(talkTitleView, "escalationCardTalkTitle");
        talkTitleView.setText(strings.getEscalationTalkTitle());
        TextView talkMessageView = (TextView)this.findViewById(R.id.escalationCardTalkMessage);
        Intrinsics.checkNotNullExpressionValue(talkMessageView, "escalationCardTalkMessage");
        talkMessageView.setText(strings.getEscalationTalkText());
        Button feedbackButton = (Button)this.findViewById(R.id.hs_beacon_feedbackText);
        Intrinsics.checkNotNullExpressionValue(feedbackButton, "hs_beacon_feedbackText");
        feedbackButton.setText(strings.getEscalationThanksFeedback());
    }

    public final void tintIcons() {
        Theme colorConfig = this.getViewConfig();
        ImageView searchIcon = (ImageView)this.findViewById(R.id.escalationSearchIcon);
        Intrinsics.checkNotNullExpressionValue(searchIcon, "escalationSearchIcon");
        // Each icon gets the theme colour only when it sits on a light background, as the shared
        // view extension decides.
        ViewExtensionsKt.applyBeaconColorWhenOnLightBackground(searchIcon, colorConfig);
        ImageView talkIcon = (ImageView)this.findViewById(R.id.escalationTalkIcon);
        Intrinsics.checkNotNullExpressionValue(talkIcon, "escalationTalkIcon");
        ViewExtensionsKt.applyBeaconColorWhenOnLightBackground(talkIcon, colorConfig);
    }

    public final void showWithListeners(final Function1<? super View, Unit> onSearchClick, final Function1<? super View, Unit> onTalkClick, Function0<Unit> onDismiss) {
        Intrinsics.checkNotNullParameter(onSearchClick, "onSearchClick");
        Intrinsics.checkNotNullParameter(onTalkClick, "onTalkClick");
        // onDismiss may be null; the adapters then do nothing. The same callback goes to both
        // listeners, and an Android cancel also dismisses the dialog, so one cancellation can
        // reach onDismiss through both.
        this.setOnDismissListener((DialogInterface.OnDismissListener)(new DismissCallback(onDismiss)));
        this.setOnCancelListener((DialogInterface.OnCancelListener)(new CancelCallback(onDismiss)));
        ((CardView)this.findViewById(R.id.escalationCardSearch)).setOnClickListener((View.OnClickListener)
                (new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        EscalationBottomSheet sheet = EscalationBottomSheet.this;
                        Intrinsics.checkNotNullExpressionValue(it, "it");
                        invokeClickHandler(sheet, it, onSearchClick);
                    }
                }));
        ((CardView)this.findViewById(R.id.escalationCardTalk)).setOnClickListener((View.OnClickListener)
                (new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        EscalationBottomSheet sheet = EscalationBottomSheet.this;
                        Intrinsics.checkNotNullExpressionValue(it, "it");
                        invokeClickHandler(sheet, it, onTalkClick);
                    }
                }));
        // show comes last, so both cards already carry their click listeners when the sheet
        // appears.
        this.show();
    }

    public final void onButtonClicked(View view, Function1<? super View, Unit> handler) {
        // With a null handler, a click only closes the sheet.
        if (handler != null) {
            handler.invoke(view);
        }

        // The dismissal happens after the handler, so the dismiss callback always runs after the
        // card's own handler.
        this.dismiss();
    }

    // Static bridge used by the card click listeners.
    public static final void invokeClickHandler(EscalationBottomSheet $this, View view, Function1<? super View, Unit> handler) {
        $this.onButtonClicked(view, handler);
    }

    /**
     * Lazy holder for LocalizedStrings, filled through DataLazyInit on first getDataModel call.
     */
    public final Lazy dataModel;
    /**
     * Lazy holder for Theme, filled through ViewConfigLazyInit on first getViewConfig call.
     */
    public final Lazy viewConfig;
}
