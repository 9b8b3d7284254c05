/*
 * Binds an unfurled link preview into a chat row. bind writes the title and description into their
 * text views, then picks the bubble background from whether the neighbouring messages share this
 * item's author. bindBubble hands the previous-same-author flag to the base class with two
 * callbacks: one applies the middle-or-normal bubble through applyMiddleBubble, the other sets the
 * initial bubble. Child views are found once per id and kept in findViewCache.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.chat3.UnfurledLinkEvent;

import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Unit;

public final class ChatLinkViewHolder extends BaseChatViewHolder<UnfurledLinkEvent> implements ve.a_2 {
    /**
     * Map from view id to child view, created lazily by findCachedViewById.
     */
    public HashMap findViewCache;
    public final View containerView;

    @Override
    public View f() {
        return this.containerView;
    }

    public ChatLinkViewHolder(View containerView) {
        super(containerView);
        cc.q_2.e(containerView, "containerView");
        this.containerView = containerView;
    }

    @Override
    public void bind(final UnfurledLinkEvent event) {
        cc.q_2.e(event, "event");
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemUnfurledTitle);
        cc.q_2.d(appCompatTextView, "chatItemUnfurledTitle");
        appCompatTextView.setText(event.getTitle());
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) findCachedViewById(R.id.chatItemUnfurledDescription);
        cc.q_2.d(appCompatTextView2, "chatItemUnfurledDescription");
        appCompatTextView2.setText(event.getDescription());
        // The bubble shape depends only on whether the previous and next messages share this
        // item's author; the link's own fields play no part in it.
        bindBubble(event.hasPreviousSameAuthor(), event.hasNextSameAuthor());
    }

    /**
     * isPreviousLineItem carries hasPreviousSameAuthor and isNextLineItem carries
     * hasNextSameAuthor. Only the first callback uses the next flag; the second sets the initial
     * bubble whatever its value.
     */
    public final void bindBubble(boolean isPreviousLineItem, final boolean isNextLineItem) {
        RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
        cc.q_2.d(relativeLayout, "chatItemRootContainer");
        setupViewDependingOnPreviousMessage(relativeLayout, isPreviousLineItem, new bc.a_2() {
            @Override
            public Object invoke() {
                ChatLinkViewHolder.this.applyMiddleBubble(isNextLineItem);
                return Unit.INSTANCE;
            }
        }, new bc.a_2() {
            @Override
            public Object invoke() {
                FrameLayout frameLayout = (FrameLayout) ChatLinkViewHolder.this.findCachedViewById(R.id.chatItemBubble);
                cc.q_2.d(frameLayout, "chatItemBubble");
                RelativeLayout rootLayout = (RelativeLayout) ChatLinkViewHolder.this.findCachedViewById(R.id.chatItemRootContainer);
                cc.q_2.d(rootLayout, "chatItemRootContainer");
                frameLayout.setBackground(b0.a_2.f(rootLayout.getContext(), R.drawable.hs_beacon_agent_chat_initial_bubble_bg));
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Chooses between two backgrounds from the next message's author: true gives the middle
     * bubble, false the normal bubble. The drawable is fetched with the root container's context,
     * and only the bubble frame's background changes.
     */
    public final void applyMiddleBubble(boolean nextMessageEqualsAuthor) {
        FrameLayout frameLayout;
        Context context;
        int i;
        if (nextMessageEqualsAuthor) {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            cc.q_2.d(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout, "chatItemRootContainer");
            context = relativeLayout.getContext();
            i = R.drawable.hs_beacon_agent_chat_middle_bubble_bg;
        } else {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            cc.q_2.d(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout2, "chatItemRootContainer");
            context = relativeLayout2.getContext();
            i = R.drawable.hs_beacon_agent_chat_normal_bubble_bg;
        }
        frameLayout.setBackground(b0.a_2.f(context, i));
    }

    // Looks up child views of the container once and caches them by id
    public View findCachedViewById(int i) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        // A null cache entry counts as a miss, so an absent id is searched for again on every
        // call.
        View containerView2 = f();
        if (containerView2 == null) {
            return null;
        }
        View findViewById = containerView2.findViewById(i);
        this.findViewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
