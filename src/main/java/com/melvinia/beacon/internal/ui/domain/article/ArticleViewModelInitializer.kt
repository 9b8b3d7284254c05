/*
 * Builds the chat view model on demand. The activity passes an instance to lazy, and invoking it
 * resolves the model through Koin under the given qualifier, with this activity as its owner.
 */
package com.melvinia.beacon.internal.ui.domain.article

import androidx.activity.ComponentActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.Qualifier

internal class ArticleViewModelInitializer(
  private val owner: ComponentActivity,
  private val qualifier: Qualifier
) : () -> ChatViewModel {
  override fun invoke(): ChatViewModel = owner.getViewModel<ChatViewModel>(qualifier)
}
