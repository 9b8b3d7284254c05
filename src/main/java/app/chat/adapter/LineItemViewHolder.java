/*
 * Shows a chat event's body as a single line of plain text, with no link handling, status or
 * author-dependent layout. bind finds the text view through findCachedViewById, which searches
 * containerView once per id and caches the result.
 */
package app.chat.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.chat3.ChatMessageUi;

import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.android.extensions.LayoutContainer;

public final class LineItemViewHolder extends BaseChatViewHolder<ChatMessageUi> implements LayoutContainer {
    public HashMap viewCache;
    public final View containerView;

    /**
     * Returns null when there is no container. A null search result is cached but read as a miss,
     * so that id is searched again on the next call.
     */
    public View findCachedViewById(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cached = (View)this.viewCache.get(id);
        View view;
        if(cached == null) {
            view = this.getContainerView();
            if(view == null) {
                return null;
            }

            view = view.findViewById(id);
            this.viewCache.put(id, view);
        } else {
            view = cached;
        }

        return view;
    }

    @Override
    public View getContainerView() {
        return this.containerView;
    }

    public void bind(ChatMessageUi event) {
        Intrinsics.checkNotNullParameter(event, "event");
        TextView tvChatItemLineItem = (AppCompatTextView)this.findCachedViewById(R.id.chatItemLineItemText);
        Intrinsics.checkNotNullExpressionValue(tvChatItemLineItem, "chatItemLineItemText");
        // Sets the body as-is, without the linkifying that CustomerMessageViewHolder applies.
        tvChatItemLineItem.setText(event.getBody());
    }

    public LineItemViewHolder(View containerView) {
        super(containerView);
        // Keeps the view so findCachedViewById can search under it. The same view is also given to
        // the base class.
        this.containerView = containerView;
    }
}
