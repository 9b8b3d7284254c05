/*
 * Lazy initializer that fetches the Theme from Koin for PagedLoadingListAdapter, which wraps it in
 * a kotlin Lazy so the lookup runs on the first getColors() call. The qualifier and the parameter
 * supplier go to the Koin lookup unchanged, and the adapter passes null for both.
 */
package app.list;

import app.attachment.Theme;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class PagedColorsProvider extends Lambda implements Function0 {
    public final org.koin.core.component.KoinComponent owner;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final Function0 parameters;

    public PagedColorsProvider(org.koin.core.component.KoinComponent owner, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.owner = owner;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    // Resolves the colors from the owner's scope, or from the root scope.
    @Override
    public final Object invoke() {
        org.koin.core.component.KoinComponent component = this.owner;
        return (component instanceof org.koin.core.component.KoinScopeComponent ? ((org.koin.core.component.KoinScopeComponent) component).getScope() : component.getKoin().getScopeRegistry().getRootScope())
                .get(Reflection.getOrCreateKotlinClass(Theme.class), qualifier, parameters);
    }
}
