/*
 * Shows an error screen as a compound LinearLayout: it inflates its error layout at construction,
 * and setErrorType then fills the title, description, image and optional action button from one
 * ErrorType case. Each case supplies its text either from its own fields or from the injected
 * LocalizedStrings, and picks a drawable or keeps the default one. Because children are looked up
 * by id on every call, the inflate in init must run before setErrorType, which returns the view
 * itself for chaining.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.LocalizedStrings
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import org.koin.core.component.inject
import app.textinput.hide
import app.textinput.setVisible
import app.textinput.show

internal class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinHolder {
    /**
     * Resolved lazily through Koin on first use; supplies the fixed titles and texts, the
     * throwable message and the fallback button label.
     */
    private val stringResolver: LocalizedStrings by inject()

    init {
        // Attaches the inflated layout to this view, which is why the findViewById calls below
        // find its children.
        View.inflate(context, R.layout.hs_beacon_view_error, this)
    }

    internal fun setErrorType(errorType: ErrorType): ErrorView {
        var title: String = ""
        var description: String = ""
        var errorAction: ErrorAction? = null
        // Default image, kept by GeneralError and BeaconViewStateError because neither sets
        // imageRes.
        var imageRes: Int = R.drawable.hs_beacon_error_blocks

        when (errorType) {
            is ErrorType.MisconfigurationError -> {
                title = stringResolver.configErrorTitle
                description = stringResolver.configErrorText
                imageRes = R.drawable.hs_beacon_ic_config_error
            }
            is ErrorType.NoResults -> {
                errorAction = errorType.errorAction
                title = errorType.title
                description = errorType.description
                imageRes = R.drawable.hs_beacon_ic_search_empty
            }
            is ErrorType.GeneralError -> {
                errorAction = errorType.errorAction
                // A null title becomes empty, so the title view is hidden further down.
                title = errorType.title ?: ""
                description = errorType.description
            }
            is ErrorType.BeaconViewStateError -> {
                errorAction = errorType.errorAction
                // BeaconViewStateError sets no title, so only this resolved message is shown.
                description = stringResolver.getErrorMessage(errorType.throwable)
            }
            is ErrorType.ArticleDetailError -> {
                errorAction = errorType.errorAction
                title = stringResolver.articleErrorTitle
                description = errorType.description
                imageRes = R.drawable.hs_beacon_ic_article_error
            }
        }

        findViewById<TextView>(R.id.beaconErrorTitle).apply {
            text = title
            // Hidden when the title is blank; a title of only spaces counts as blank and is hidden
            // too.
            setVisible(title.isNotBlank())
        }
        findViewById<TextView>(R.id.beaconErrorDescription).apply {
            text = description
            // Shown in every case, even when the description is empty.
            show()
        }
        findViewById<ImageView>(R.id.beaconErrorImage).setImageResource(imageRes)

        if (errorAction != null) {
            findViewById<Button>(R.id.beaconErrorActionButton).apply {
                // Only null or "" falls back to the try-again label; a text of spaces is shown as
                // given.
                text = if (errorAction.buttonText.isNullOrEmpty()) {
                    stringResolver.tryAgainLabel
                } else {
                    errorAction.buttonText
                }
                // Each call replaces the previous listener, so only the latest action runs.
                setOnClickListener {
                    errorAction.onButtonClick()
                }
                show()
            }
        } else {
            // Hides a button that an earlier call may have shown.
            findViewById<Button>(R.id.beaconErrorActionButton).hide()
        }

        return this
    }

    sealed class ErrorType {
        object MisconfigurationError : ErrorType()
        data class NoResults(
            val title: String,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
        data class ArticleDetailError(
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
        data class GeneralError(
            val title: String? = null,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
        data class BeaconViewStateError(
            val throwable: Throwable,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
    }

    /**
     * buttonText is optional; when it is null or empty the button shows the localized try-again
     * label.
     */
    data class ErrorAction(val buttonText: String? = null, val onButtonClick: () -> Unit)
}
