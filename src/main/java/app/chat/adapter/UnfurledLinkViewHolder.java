/*
 * Shows a link preview's title and description, with the row laid out by the previous-author
 * helper. The three views are looked up once in the constructor and kept in fields, so bind only
 * sets text. Building the holder throws if the layout lacks any of the three ids, because each
 * lookup result is null-checked.
 */
package app.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat3.UnfurledLinkEvent;

import com.melvinia.beacon.ui.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class UnfurledLinkViewHolder extends BaseChatViewHolder<UnfurledLinkEvent> {
    public final TextView titleView;
    public final TextView descriptionView;
    public final ViewGroup rootContainer;

    public void bind(UnfurledLinkEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.titleView.setText(event.getTitle());
        this.descriptionView.setText(event.getDescription());
        // Uses the helper's default callbacks, so no custom bubble background is applied for link
        // previews.
        setupViewDependingOnPreviousMessage$default(this, this.rootContainer, event.hasPreviousSameAuthor(), (Function0)null, (Function0)null, 12, (Object)null);
    }

    public UnfurledLinkViewHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");


        // Each findViewById result is null-checked before the cast, so a missing id fails when the
        // holder is built rather than during bind.
        View found = view.findViewById(R.id.chatItemUnfurledTitle);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.chatItemUnfurledTitle)");
        TextView title = (TextView)found;

        found = view.findViewById(R.id.chatItemUnfurledDescription);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.c\u2026tItemUnfurledDescription)");
        TextView description = (TextView)found;

        found = view.findViewById(R.id.chatItemRootContainer);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.chatItemRootContainer)");
        ViewGroup rootContainer = (ViewGroup)found;
            this.rootContainer = rootContainer;
            this.titleView = title;
            this.descriptionView = description;


    }
}
