/*
 * Shows a list of help articles, ending in a footer row for when none help. The base list adapter
 * builds rows through the two create methods: each ArticleHolder fills its row by article subtype,
 * and the one CantFindHolder fills the footer. Item clicks go to the function passed to the base
 * adapter, and footer clicks go to footerClick. The footer's labels come from a LocalizedStrings
 * object that is resolved through Koin when the footer is first bound.
 */
package app.beacon.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.attachment.LocalizedStrings;
import com.melvinia.beacon.internal.core.di.KoinAware;
import app.list.LoadingListAdapter;
import app.textinput.ViewVisibilityKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlinx.android.extensions.LayoutContainer;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.ArticleDocUI;
import com.melvinia.beacon.internal.ui.model.ArticleLinkUI;
import com.melvinia.beacon.internal.ui.model.ArticleUI;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Unit;

public final class ArticleAdapter extends LoadingListAdapter<ArticleUI> {
    /**
     * Kept so that each footer holder created later can be given the same callback.
     */
    public final Function0<Unit> footerClick;

    public ArticleAdapter(Function1<? super ArticleUI, Unit> itemClick, Function0<Unit> footerClick) {
        // Only itemClick is handed to the base adapter; footerClick stays here because only
        // CantFindHolder uses it.
        super(itemClick, false, 2, null);
        this.footerClick = footerClick;
    }

    @Override
    public int getDefaultViewType() {
        return R.layout.hs_beacon_item_article;
    }

    @Override
    public int getFooterViewType() {
        return R.layout.hs_beacon_item_article_cant_find;
    }

    @Override
    public FooterViewHolder createFooterViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false, as RecyclerView requires, because the list attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(getFooterViewType(), parent, false);
        return new CantFindHolder(view, footerClick);
    }

    @Override
    public ItemViewHolder<ArticleUI> createItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getDefaultViewType(), parent, false);
        return new ArticleHolder(view);
    }

    public static final class ArticleHolder extends ItemViewHolder<ArticleUI> implements LayoutContainer {
        /**
         * Maps view id to the view found for it, created on first lookup so that holders never
         * looked up allocate nothing.
         */
        public HashMap viewCache;

        public final View containerView;

        @Override
        public View getContainerView() {
            return this.containerView;
        }

        /**
         * On a miss, the view is looked up under containerView and stored, so each found id is
         * searched only once per holder. Returns null only when containerView is null.
         */
        public View getCachedView(int id) {
            if (this.viewCache == null) {
                this.viewCache = new HashMap();
            }

            View view = (View) this.viewCache.get(id);
            if (view == null) {
                View containerView = this.getContainerView();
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
        public void bind(ArticleUI articleUI, Function1<? super ArticleUI, Unit> itemClick) {
            Intrinsics.checkNotNullParameter(articleUI, "articleUI");
            Intrinsics.checkNotNullParameter(itemClick, "itemClick");
            // Link articles show the title and icon with no body. Doc articles show the title and
            // a preview body. Any other subtype only gets the click listener.
            if (articleUI instanceof ArticleDocUI) {
                String title = articleUI.getTitle();
                String preview = ((ArticleDocUI) articleUI).getPreview();
                this.bindDocArticle(title, preview);
            } else if (articleUI instanceof ArticleLinkUI) {
                String title = articleUI.getTitle();
                this.bindLinkTitle(title);
            }

            ConstraintLayout layout1 = (ConstraintLayout) this.getCachedView(R.id.articleContainer);
            Intrinsics.checkNotNullExpressionValue(layout1, "articleContainer");
            // The lambda captures this bind's articleUI, so setting it on every bind keeps a
            // recycled row reporting the article it now shows.
            ViewVisibilityKt.setDebouncedClickListener(layout1, clickedView -> {
                itemClick.invoke(articleUI);
                return Unit.INSTANCE;
            });
        }

        /**
         * The icon is shown and the body hidden, so a row that was last bound to a doc article
         * keeps no stale preview.
         */
        public final void bindLinkTitle(String title) {
            TextView textView = (TextView) this.getCachedView(R.id.articleTitle);
            Intrinsics.checkNotNullExpressionValue(textView, "articleTitle");
            textView.setText(title);
            ImageView imageView = (ImageView) this.getCachedView(R.id.articleLinkIcon);
            Intrinsics.checkNotNullExpressionValue(imageView, "articleLinkIcon");
            ViewVisibilityKt.show(imageView);
            TextView articleBody = (TextView) this.getCachedView(R.id.articleBody);
            Intrinsics.checkNotNullExpressionValue(articleBody, "articleBody");
            ViewVisibilityKt.hide(articleBody);
        }

        /**
         * Hides the icon that a previous link binding may have shown, and leaves the body's
         * content to bindPreviewText.
         */
        public final void bindDocArticle(String title, String preview) {
            TextView textView = (TextView) this.getCachedView(R.id.articleTitle);
            Intrinsics.checkNotNullExpressionValue(textView, "articleTitle");
            textView.setText(title);
            ImageView imageView = (ImageView) this.getCachedView(R.id.articleLinkIcon);
            Intrinsics.checkNotNullExpressionValue(imageView, "articleLinkIcon");
            ViewVisibilityKt.hide(imageView);
            TextView articleBody = (TextView) this.getCachedView(R.id.articleBody);
            StringExtensionsKt.bindPreviewText(preview, articleBody);
        }
    }

    /**
     * Footer row. The button's click is wired once in the constructor, while the texts are set on
     * each bind.
     */
    public static final class CantFindHolder extends FooterViewHolder implements KoinAware {
        public final TextView answerText;
        public final Button answerButton;
        /**
         * Set before the null checks run, but it does no Koin lookup until getViewModel is first
         * called.
         */
        public final Lazy viewModel$delegate;

        public final LocalizedStrings getViewModel() {
            Lazy lazy = this.viewModel$delegate;
            return (LocalizedStrings) lazy.getValue();
        }

        @Override
        public org.koin.core.Koin getKoin() {
            return KoinAware.DefaultImpls.getKoin(this);
        }

        public CantFindHolder(View view, Function0<Unit> footerClick) {
            super(view);
            // Resolves the strings from the SDK's Koin on first use
            this.viewModel$delegate = LazyKt.lazy(() ->
                    getKoin().get(Reflection.getOrCreateKotlinClass(LocalizedStrings.class), null, null));
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(footerClick, "footerClick");
            View foundView = view.findViewById(R.id.cantFindAnswerText);
            Intrinsics.checkNotNullExpressionValue(foundView, "view.findViewById(R.id.cantFindAnswerText)");
            this.answerText = (TextView) foundView;
            foundView = view.findViewById(R.id.cantFindAnswerButton);
            Intrinsics.checkNotNullExpressionValue(foundView, "view.findViewById(R.id.cantFindAnswerButton)");
            this.answerButton = (Button) foundView;
            // The callback is fixed for this holder's lifetime, because bind does not touch the
            // button's listener.
            this.answerButton.setOnClickListener((listener) -> {
                footerClick.invoke();
            });
        }

        @Override
        public void bind() {
            // The first call here triggers the lazy Koin lookup, and later binds reuse the same
            // strings object.
            this.answerButton.setText(this.getViewModel().getGetInTouchLabel());
            this.answerText.setText(this.getViewModel().getNoArticlesFoundText());
        }
    }
}
