package app.beacon.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.attachment.LocalizedStrings;
import app.koin.KoinHolder;
import app.list.LoadingListAdapter;
import app.textinput.ViewVisibilityKt;

import bc.l_2;

import cc.q_2;

import com.melvinia.beacon.internal.domain.model.ArticleDocUI;
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI;
import com.melvinia.beacon.internal.domain.model.ArticleUI;
import com.melvinia.beacon.internal.presentation.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Unit;

/**
 * Adapter for article results with a "can't find an answer" footer row. Item taps go to the item
 * callback and the footer button goes to footerClick.
 */
public final class ArticleAdapter extends LoadingListAdapter<ArticleUI> {
    public final bc.a_2<Unit> footerClick;

    public ArticleAdapter(l_2<? super ArticleUI, Unit> itemClick, bc.a_2<Unit> footerClick) {
        super(itemClick, false, 2, null);
        this.footerClick = footerClick;
    }

    @Override
    public int getItemLayout() {
        return R.layout.hs_beacon_item_article;
    }

    @Override
    public int getFooterLayout() {
        return R.layout.hs_beacon_item_article_cant_find;
    }

    @Override
    public FooterViewHolder createFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getFooterLayout(), parent, false);
        return new CantFindHolder(view, footerClick);
    }

    @Override
    public ItemViewHolder<ArticleUI> createItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        return new ArticleHolder(view);
    }

    public static final class ArticleHolder extends ItemViewHolder<ArticleUI> implements ve.a_2 {
        public HashMap viewCache;

        public final View containerView;

        @Override
        public View f() {
            return this.containerView;
        }

        /**
         * Looks up a child view once and caches it. A null lookup result is searched again on the
         * next call, because a cached null reads the same as a miss. This returns null only when
         * there is no container view.
         */
        public View getCachedView(int id) {
            if (this.viewCache == null) {
                this.viewCache = new HashMap();
            }

            View view = (View) this.viewCache.get(id);
            if (view == null) {
                View containerView = this.f();
                if (containerView != null) {
                    view = containerView.findViewById(id);
                    this.viewCache.put(id, view);
                } else {
                    return null;
                }
            }

            return view;
        }

        public ArticleHolder(View containerView) {
            super(containerView);
            this.containerView = containerView;
        }

        @Override
        public void bind(ArticleUI articleUI, l_2<? super ArticleUI, Unit> itemClick) {
            q_2.e(articleUI, "articleUI");
            q_2.e(itemClick, "itemClick");
            if (articleUI instanceof ArticleDocUI) {
                String title = articleUI.getTitle();
                String preview = ((ArticleDocUI) articleUI).getPreview();
                this.bindDocArticle(title, preview);
            } else if (articleUI instanceof ArticleLinkUI) {
                String title = articleUI.getTitle();
                this.bindLinkTitle(title);
            }

            // The listener is set on every bind because holders are recycled and must report the
            // article they show now.
            ConstraintLayout layout1 = (ConstraintLayout) this.getCachedView(R.id.articleContainer);
            q_2.d(layout1, "articleContainer");
            // mask 1 with 0L leaves the listener's default delay in place
            ViewVisibilityKt.setDebouncedClickListener(layout1, 0L, (l_2<View, Unit>) clickedView -> {
                itemClick.invoke(articleUI);
                return Unit.INSTANCE;
            }, 1, null);
        }

        /**
         * Both visibilities are set each time, since a recycled holder may have shown a doc
         * article before.
         */
        public final void bindLinkTitle(String title) {
            TextView textView = (TextView) this.getCachedView(R.id.articleTitle);
            q_2.d(textView, "articleTitle");
            textView.setText(title);
            ImageView imageView = (ImageView) this.getCachedView(R.id.articleLinkIcon);
            q_2.d(imageView, "articleLinkIcon");
            ViewVisibilityKt.show(imageView);
            TextView articleBody = (TextView) this.getCachedView(R.id.articleBody);
            q_2.d(articleBody, "articleBody");
            ViewVisibilityKt.hide(articleBody);
        }

        /**
         * The link icon is hidden here, and filling the body is left to bindPreviewText.
         */
        public final void bindDocArticle(String title, String preview) {
            TextView textView = (TextView) this.getCachedView(R.id.articleTitle);
            q_2.d(textView, "articleTitle");
            textView.setText(title);
            ImageView imageView = (ImageView) this.getCachedView(R.id.articleLinkIcon);
            q_2.d(imageView, "articleLinkIcon");
            ViewVisibilityKt.hide(imageView);
            TextView articleBody = (TextView) this.getCachedView(R.id.articleBody);
            StringExtensionsKt.bindPreviewText(preview, articleBody);
        }
    }

    /**
     * Footer row. Its strings come through the delegate built in the constructor and are read on
     * each bind.
     */
    public static final class CantFindHolder extends FooterViewHolder implements KoinHolder {
        public final TextView answerText;
        public final Button answerButton;
        public final pb.i_2 viewModel$delegate;

        public final LocalizedStrings getViewModel() {
            pb.i_2 lazy = this.viewModel$delegate;
            return (LocalizedStrings) lazy.getValue();
        }

        @Override
        public wg.a_2 getKoin() {
            return KoinHolder.Companion.getKoin(this);
        }

        public CantFindHolder(View view, bc.a_2<Unit> footerClick) {
            super(view);
            // Resolves the strings from the component's own scope, or else from Koin's root scope
            this.viewModel$delegate = pb.j_2.b(lh.a_2.a.b(), (bc.a_2) () -> {
                xg.a_2 component = this;
                return (component instanceof xg.b_2 ? ((xg.b_2) component).c() : component.getKoin().e().i())
                        .g(cc.e0_2.b(LocalizedStrings.class), (fh.a_2) null, (bc.a_2) null);
            });
            q_2.e(view, "view");
            q_2.e(footerClick, "footerClick");
            View foundView = view.findViewById(R.id.cantFindAnswerText);
            q_2.d(foundView, "view.findViewById(R.id.cantFindAnswerText)");
            this.answerText = (TextView) foundView;
            foundView = view.findViewById(R.id.cantFindAnswerButton);
            q_2.d(foundView, "view.findViewById(R.id.cantFindAnswerButton)");
            this.answerButton = (Button) foundView;
            // The click is wired once here rather than in bind, because footerClick is the same
            // for every bind of this holder.
            this.answerButton.setOnClickListener((listener) -> {
                footerClick.invoke();
            });
        }

        @Override
        public void bind() {
            this.answerButton.setText(this.getViewModel().getGetInTouchLabel());
            this.answerText.setText(this.getViewModel().getNoArticlesFoundText());
        }
    }
}
