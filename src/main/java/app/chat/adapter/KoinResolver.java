/*
 * Supplies the value for the holders' lazy LocalizedStrings field by asking Koin for it. The
 * holders pass this class as the component and null for both the qualifier and the parameters, so
 * the lookup goes by type alone. The Lazy calls invoke when it first needs its value.
 */
package app.chat.adapter;

import app.attachment.LocalizedStrings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.qualifier.Qualifier;

public final class KoinResolver extends Lambda implements Function0 {

    public final KoinComponent koinComponent;

    public final Qualifier qualifier;

    public final Function0 parameters;

    public KoinResolver(KoinComponent koinComponent, Qualifier qualifier, Function0 parameters) {
        // Arity 0 matches Function0, since invoke takes no arguments.
        super(0);
        this.koinComponent = koinComponent;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    // Resolves LocalizedStrings from the component's own scope, or from the root scope otherwise
    @Override
    public final Object invoke() {
        KoinComponent component = this.koinComponent;
        Qualifier qualifier = this.qualifier;
        Function0 parameters = this.parameters;
        return (component instanceof KoinScopeComponent
                ? ((KoinScopeComponent) component).getScope()
                : component.getKoin().getScopeRegistry().getRootScope())
                .get(Reflection.getOrCreateKotlinClass(LocalizedStrings.class), qualifier, parameters);
    }
}
