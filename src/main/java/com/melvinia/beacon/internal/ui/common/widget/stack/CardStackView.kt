package com.melvinia.beacon.internal.ui.common.widget.stack

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.textinput.fadeIn

/** A card that asks to be faded in the first time it comes up. */
interface CardStackViewAnimatorHelper {
    fun shouldAnimate(): Boolean
}

/**
 * The article cards, one above the other: the newest (last) card fills the view, the ones below it
 * come back when it is dismissed.
 */
class CardStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    private val stackObserver = object : AdapterDataObserver() {
        override fun onChanged() = showTop()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = showTop()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = showTop()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(stackObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(stackObserver)
    }

    private fun showTop() {
        adapter?.let { if (it.itemCount > 0) scrollToPosition(it.itemCount - 1) }
    }

    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        val holder = getChildViewHolder(child)
        if (holder is CardStackViewAnimatorHelper && holder.shouldAnimate()) child.fadeIn()
    }
}
