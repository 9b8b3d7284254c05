/*
 * Resolves a ViewModel of the given class for a ViewModelStoreOwner, choosing the resolver by the
 * owner's type. Owners that are also ComponentCallbacks resolve through their component scope, and
 * all others resolve through the global Koin instance. Both branches pass the same qualifier, a
 * null third argument, a factory producing the store owner from this, the class and the
 * parameters.
 */
package app.viewmodel.ext

import android.content.ComponentCallbacks
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import app.component.ComponentViewModelResolver
import app.koin.KoinHolder
import app.owner.ViewModelStoreOwnerFactory
import app.parameter.ParametersHolder
import app.resolve.KoinViewModelResolver
import app.scope.ComponentScopes
import app.value.Qualifier
import kotlin.reflect.KClass

fun <T : ViewModel> ViewModelStoreOwner.getViewModel(
    qualifier: Qualifier?,
    clazz: KClass<T>,
    parameters: (() -> ParametersHolder)?
): T {
    return if (this is ComponentCallbacks) {
        // Component owners resolve their ViewModels through their own scope
        ComponentViewModelResolver.resolve(
            ComponentScopes.scopeOf(this),
            qualifier,
            null,
            {
                // The lambda captures this owner, so the store owner is built from it only when
                // the resolver calls it.
                ViewModelStoreOwnerFactory.from(this)
            },
            clazz,
            parameters
        )
    } else {
        // Any other owner resolves its ViewModels through the global holder
        KoinViewModelResolver.resolve(
            KoinHolder.get(),
            qualifier,
            null,
            {
                ViewModelStoreOwnerFactory.from(this)
            },
            clazz,
            parameters
        )
    }
}
