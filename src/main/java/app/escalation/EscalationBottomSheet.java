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

import app.koin.KoinHolder;

import app.textinput.BeaconColorViewsKt;

import bc.Function0;
import bc.Function1;

import cc.Intrinsics;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.melvinia.beacon.ui.R$id;
import com.melvinia.beacon.ui.R$layout;
import com.melvinia.beacon.ui.R$style;

import kotlin.Unit;

import lh.KoinPlatformTools;

import pb.Lazy;
import pb.LazyKt;

import wg.Koin;

public final class EscalationBottomSheet extends BottomSheetDialog implements KoinHolder {

    public EscalationBottomSheet(Context context) {
        super(context, R$style.hs_beacon_BottomSheetDialog);
        Intrinsics.e(context, "context");
        KoinPlatformTools platformTools = KoinPlatformTools.a;
        this.dataModel = LazyKt.b(platformTools.b(), new DataLazyInit(this, null, null));
        this.viewConfig = LazyKt.b(platformTools.b(), new ViewConfigLazyInit(this, null, null));
        this.setContentView(View.inflate(context, R$layout.hs_beacon_view_article_rating_bar_negative, null));
    }


    @Override
    public Koin getKoin() {
        return KoinHolder.DefaultImpls.getKoin(this);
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
        this.populateText();
        this.tintIcons();
    }

    public final void populateText() {
        LocalizedStrings strings = this.getDataModel();
        TextView titleView = (TextView)this.findViewById(R$id.escalationTitle);
        Intrinsics.d(titleView, "escalationTitle");
        titleView.setText(strings.getEscalationWhatNextText());
        TextView searchTitleView = (TextView)this.findViewById(R$id.escalationCardSearchTitle);
        Intrinsics.d(searchTitleView, "escalationCardSearchTitle");
        searchTitleView.setText(strings.getEscalationSearchTitle());
        TextView searchMessageView = (TextView)this.findViewById(R$id.escalationCardSearchMessage);
        Intrinsics.d(searchMessageView, "escalationCardSearchMessage");
        searchMessageView.setText(strings.getEscalationSearchText());
        TextView talkTitleView = (TextView)this.findViewById(R$id.escalationCardTalkTitle);
        Intrinsics.d(talkTitleView, "escalationCardTalkTitle");
        talkTitleView.setText(strings.getEscalationTalkTitle());
        TextView talkMessageView = (TextView)this.findViewById(R$id.escalationCardTalkMessage);
        Intrinsics.d(talkMessageView, "escalationCardTalkMessage");
        talkMessageView.setText(strings.getEscalationTalkText());
        Button feedbackButton = (Button)this.findViewById(R$id.hs_beacon_feedbackText);
        Intrinsics.d(feedbackButton, "hs_beacon_feedbackText");
        feedbackButton.setText(strings.getEscalationThanksFeedback());
    }

    public final void tintIcons() {
        Theme colorConfig = this.getViewConfig();
        ImageView searchIcon = (ImageView)this.findViewById(R$id.escalationSearchIcon);
        Intrinsics.d(searchIcon, "escalationSearchIcon");
        BeaconColorViewsKt.applyBeaconColorToImageView(searchIcon, colorConfig, true);
        ImageView talkIcon = (ImageView)this.findViewById(R$id.escalationTalkIcon);
        Intrinsics.d(talkIcon, "escalationTalkIcon");
        BeaconColorViewsKt.applyBeaconColorToImageView(talkIcon, colorConfig, true);
    }

    public final void showWithListeners(final Function1<? super View, Unit> onSearchClick, final Function1<? super View, Unit> onTalkClick, Function0<Unit> onDismiss) {
        Intrinsics.e(onSearchClick, "onSearchClick");
        Intrinsics.e(onTalkClick, "onTalkClick");
        this.setOnDismissListener((DialogInterface.OnDismissListener)(new DismissCallback(onDismiss)));
        this.setOnCancelListener((DialogInterface.OnCancelListener)(new CancelCallback(onDismiss)));
        ((CardView)this.findViewById(R$id.escalationCardSearch)).setOnClickListener((View.OnClickListener)
                (new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        EscalationBottomSheet sheet = EscalationBottomSheet.this;
                        Intrinsics.d(it, "it");
                        invokeClickHandler(sheet, it, onSearchClick);
                    }
                }));
        ((CardView)this.findViewById(R$id.escalationCardTalk)).setOnClickListener((View.OnClickListener)
                (new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        EscalationBottomSheet sheet = EscalationBottomSheet.this;
                        Intrinsics.d(it, "it");
                        invokeClickHandler(sheet, it, onTalkClick);
                    }
                }));
        this.show();
    }

    public final void onButtonClicked(View view, Function1<? super View, Unit> handler) {
        if (handler != null) {
            Unit unit = (Unit)handler.invoke(view);
        }

        this.dismiss();
    }

    // Static bridge used by the card click listeners.
    public static final void invokeClickHandler(EscalationBottomSheet $this, View view, Function1<? super View, Unit> handler) {
        $this.onButtonClicked(view, handler);
    }

    public final Lazy dataModel;
    public final Lazy viewConfig;
}
