package app.list;

import app.attachment.Theme;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Lazy initializer for the adapter's Theme. The qualifier and parameters go unchanged to the
 * lookup, which is keyed by the Theme class.
 */
public final class PagedColorsProvider extends Lambda implements Function0 {
    public final xg.a_2 owner;
    public final fh.a_2 qualifier;
    public final Function0 parameters;

    public PagedColorsProvider(xg.a_2 owner, fh.a_2 qualifier, Function0 parameters) {
        super(0);
        this.owner = owner;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    // Resolves the colors from the owner's scope, or from the root scope.
    @Override
    public final Object invoke() {
        xg.a_2 component = this.owner;
        return (component instanceof xg.b_2 ? ((xg.b_2) component).c() : component.getKoin().e().i())
                .g(Reflection.getOrCreateKotlinClass(Theme.class), qualifier, parameters);
    }
}
