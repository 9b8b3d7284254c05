/*
 * Shows a participant avatar as a remote picture or as coloured initials, or hides itself when it
 * has neither. Border colour, border width and initials size are read from XML in the constructor
 * and applied to the inflated child views in onFinishInflate, so rendering works only after
 * inflation. Image URLs go through render, which hides the initials, starts a Glide load and runs
 * a fallback lambda if the load fails.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import com.melvinia.beacon.internal.core.di.KoinAware
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import app.attachment.Theme as BeaconColours
import android.widget.ImageView
import com.bumptech.glide.Glide
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_participant_avatar.view.avatarImage
import kotlinx.android.synthetic.main.hs_beacon_view_participant_avatar.view.avatarInitials

internal class AvatarView : RelativeLayout, KoinAware {

    // The root scope is taken on construction, the colours are resolved on first use
    private val colours: BeaconColours by getKoin().let { scope ->
        lazy { scope.get<BeaconColours>() }
    }

    private var borderColor = DEFAULT_BORDER_COLOR
    private var initialsTextSize = DEFAULT_INTIALS_TEXT_SIZE
    private var borderWidth = DEFAULT_BORDER_WIDTH

    /**
     * Passes no attributes and skips the styled-attribute read, so the three fields keep their
     * defaults.
     */
    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // Read against defStyleAttr with no default style resource; the TypedArray is recycled
        // once read.
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_AvatarView,
            defStyleAttr,
            0
        )
        borderColor = array.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            DEFAULT_BORDER_COLOR
        )
        borderWidth = array.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
            DEFAULT_BORDER_WIDTH
        )
        // getDimensionPixelSize converts an XML dimension to whole pixels but returns the default
        // unconverted, so with no attribute the initials are 15 px, not 15 sp.
        initialsTextSize = array.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size,
            DEFAULT_INTIALS_TEXT_SIZE
        )
        array.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The layout is inflated into this view itself, so avatarImage and avatarInitials exist
        // only from here on, and the constructor's values can be applied right after.
        inflate(context, R.layout.hs_beacon_view_participant_avatar, this)

        avatarImage.setBorderColor(borderColor)
        avatarImage.setBorderWidth(borderWidth)
        avatarInitials.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    /**
     * Draws the initials over a solid primary-colour drawable, which replaces any earlier picture
     * in the image view.
     */
    fun renderInitials(initials: String) {
        avatarInitials.show()
        avatarInitials.text = initials
        avatarInitials.setTextColor(colours.textColor)

        avatarImage.setImageDrawable(ColorDrawable(colours.primaryColor))
    }

    fun renderAvatarOrInitials(initials: String, imageUrl: String?) {
        // Blank counts as missing: for "  " isNullOrBlank is true and the initials branch runs, so
        // !! below only ever sees non-blank URLs.
        val shouldHandleImageUrl = imageUrl.isNullOrBlank().not()
        if (shouldHandleImageUrl) {
            // Initials appear only if the load fails; while loading they stay hidden.
            render(imageUrl!!) {
                renderInitials(initials)
            }
        } else {
            val shouldRenderInitials = initials.isNotBlank()
            if (shouldRenderInitials) {
                renderInitials(initials)
            } else {
                renderNoImageOrInitials()
            }
        }
    }

    /**
     * Never shows initials: a missing URL or a failed load hides the whole view.
     */
    fun renderOrHide(imageUrl: String?) {
        val shouldHandleImageUrl = imageUrl.isNullOrBlank().not()
        if (shouldHandleImageUrl) {
            render(imageUrl!!) {
                renderNoImageOrInitials()
            }
        } else {
            renderNoImageOrInitials()
        }
    }

    private fun render(imageUrl: String, onFallback: () -> Unit) {
        avatarInitials.hide()

        avatarImage.loadAvatarImage(imageUrl, object : DrawableImageViewTarget(avatarImage) {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                // The super call lets the target set its error drawable before the fallback
                // replaces it or hides the view.
                super.onLoadFailed(errorDrawable)
                onFallback.invoke()
            }

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                super.onResourceReady(resource, transition)
                avatarInitials.hide()
            }
        })
    }

    private fun renderNoImageOrInitials() {
        hide()
    }

    /** Loads the avatar picture into the given target (a placeholder colour while it loads). */
    private fun ImageView.loadAvatarImage(imageUrl: String, target: DrawableImageViewTarget) {
        Glide.with(context).load(imageUrl).placeholder(R.color.hs_beacon_white).into(target)
    }

    companion object {
        private const val DEFAULT_BORDER_COLOR = Color.WHITE
        private const val DEFAULT_BORDER_WIDTH = 0
        private const val DEFAULT_INTIALS_TEXT_SIZE = 15
    }
}
