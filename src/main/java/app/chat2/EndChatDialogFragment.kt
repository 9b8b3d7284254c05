/*
 * Shows a bottom sheet that lets the user end or hide the chat, and hands that choice to the
 * hosting activity. The activity is bound as listener in onAttach, the labels are set from
 * localized strings once the view exists, and onStart opens the sheet fully. Each button calls the
 * listener, then closes the sheet.
 */
package app.chat2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.attachment.LocalizedStrings
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

internal class EndChatDialogFragment : BottomSheetDialogFragment(), KoinHolder {

    /**
     * Callbacks the host activity implements; each button tap calls one of them.
     */
    interface EndChatDialogListener {
        fun onEndChat()

        fun onHideChat()
    }

    /**
     * Set in onAttach, which runs before the click handlers can fire, so they use it without a
     * check.
     */
    private lateinit var endChatDialogListener: EndChatDialogListener

    /**
     * Injected lazily through Koin and first read in bindLabels.
     */
    private val viewModel: LocalizedStrings by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.hs_beacon_view_bottom_end_chat_dialog, container, false)
    }

    /**
     * The sheet's container is the parent of the fragment view, and expanding it here shows the
     * whole dialog rather than only its peek height.
     */
    override fun onStart() {
        super.onStart()
        (requireView().parent as View).let { view ->
            BottomSheetBehavior.from(view).setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The labels need the inflated view, so they are set here rather than in onCreateView,
        // where requireView would throw.
        bindLabels()
        view.findViewById<RelativeLayout>(R.id.endChat)!!.setOnClickListener {
            endChatDialogListener.onEndChat()
            // The listener is notified before dismiss is called, in both handlers.
            dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.hideChat)!!.setOnClickListener {
            endChatDialogListener.onHideChat()
            dismiss()
        }
    }

    private fun bindLabels() {
        requireView().findViewById<TextView>(R.id.endChatDialogEndButtonLabel)!!.text = viewModel.getEndChatLabel()
        requireView().findViewById<TextView>(R.id.endChatDialogHideButtonLabel)!!.text = viewModel.getMinimizeChatLabel()
        requireView().findViewById<TextView>(R.id.endChatDialogHeader)!!.text = viewModel.getEndChatDialogHeader()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity must implement EndChatDialogListener, or attaching fails with
        // ClassCastException.
        if (activity is EndChatDialogListener) {
            endChatDialogListener = activity as EndChatDialogListener
        } else {
            throw ClassCastException("${activity} must implement EndChatDialogListener")
        }
    }

    companion object {
        fun newInstance(): EndChatDialogFragment = EndChatDialogFragment()
    }
}
