/*
 * Switches a container between three exclusive states: a loading spinner, an error or empty
 * message, and a vertical list. onFinishInflate inflates the child layout and binds the three
 * lateinit child views. It also sets up the list's layout, spacing and colours. Each show method
 * makes the container visible, shows one child and hides the other two. Binding an adapter moves
 * straight to the list state.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.core.di.KoinAware
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.Beacon
import app.attachment.Theme as BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject
import timber.log.Timber

internal class BeaconDataView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinAware {
    private val beaconColours: BeaconColours by inject()

    /**
     * These fields are set only in onFinishInflate, so using them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var errorView: BeaconErrorView
    lateinit var recyclerView: RecyclerView
    lateinit var loadingView: ProgressBar

    private fun setupRecyclerView() {
        // The list is laid out top to bottom and not reversed.
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Adds the item gap and extra top and bottom margins, taken from dimension resources,
        // around the list items.
        recyclerView.addItemDecoration(
            ListPaddingDecoration(
                context,
                R.dimen.hs_beacon_card_list_item_gap,
                R.dimen.hs_beacon_card_list_first_item_top_margin,
                R.dimen.hs_beacon_card_list_last_item_bottom_margin
            )
        )
        recyclerView.applyBeaconColour(beaconColours)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_data_view, this)

        errorView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)

        setupRecyclerView()
    }

    /**
     * Setting an adapter also hides the loading and error views.
     */
    fun <VH : RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
        showList()
    }

    // True while the list is not scrolled to its top
    fun canScroll() =
        ViewCompat.canScrollVertically(recyclerView, -1)

    /**
     * Passes onRetry, which may be null, through to the error view.
     */
    fun showError(errorState: ChatState.Error, onRetry: (() -> Unit)?) {
        this.show()
        loadingView.hide()
        recyclerView.hide()
        errorView.showError(errorState, onRetry)

        // The throwable is logged only while Beacon logging is enabled.
        if (Beacon.logsEnabled()) {
            Timber.e(errorState.throwable, "Beacon errorState: ${errorState.throwable.message}")
        }
    }

    /**
     * Reuses the error view to show the title and description of an empty state.
     */
    fun showEmpty(title: String, description: String) {
        this.show()
        errorView.showEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    fun showList() {
        this.show()
        loadingView.hide()
        errorView.hide()
        recyclerView.show()
    }

    fun showLoading() {
        this.show()
        loadingView.show()
        errorView.hide()
        recyclerView.hide()
    }
}
