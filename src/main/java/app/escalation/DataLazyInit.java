/*
 * Builds the LocalizedStrings instance for a Koin-aware component, using the stored qualifier and
 * parameter supplier. It is handed to Kotlin's lazy, so the lookup runs on first access and that
 * Lazy caches the result.
 */
package app.escalation;

import app.attachment.LocalizedStrings;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;

import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;

public final class DataLazyInit extends Lambda implements Function0 {

    public DataLazyInit(KoinComponent component, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.component = component;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    // Looks the instance up in the component's own scope if it has one, else through its Koin instance.
    @Override
    public final Object invoke() {
        KoinComponent koinComponent = this.component;
        Qualifier qualifier = this.qualifier;
        Function0 parameters = this.parameters;
        return (koinComponent instanceof KoinScopeComponent
                ? ((KoinScopeComponent) koinComponent).getScope()
                : koinComponent.getKoin().getScopeRegistry().getRootScope()).get(Reflection.getOrCreateKotlinClass(LocalizedStrings.class), qualifier, parameters);
    }

    /**
     * EscalationBottomSheet passes itself here, with a null qualifier and null parameters, so the
     * plain LocalizedStrings binding is fetched.
     */
    public final KoinComponent component;
    public final Qualifier qualifier;
    public final Function0 parameters;
}
