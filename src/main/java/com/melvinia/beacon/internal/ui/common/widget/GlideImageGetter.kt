/*
 * Supplies images for Html-rendered text in a TextView. Each image source gets an empty
 * placeholder returned at once, while Glide loads the bitmap in the background. When the bitmap
 * arrives, its target sizes it to the TextView's width, puts it inside the placeholder and sets
 * the text again so the span is laid out anew.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {
    /**
     * Each target is appended here, and nothing in this class removes them.
     */
    var targets: MutableList<DrawablePlaceHolder> = mutableListOf()

    override fun getDrawable(source: String?): Drawable? {
        val placeholder = PlaceholderDrawable()
        val holder = DrawablePlaceHolder(textView, placeholder)

        Glide.with(textView.context)
            .asBitmap()
            .load(source)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .into(holder)

        targets.add(holder)

        return placeholder
    }

    class DrawablePlaceHolder(
        val textView: TextView,
        val placeholder: PlaceholderDrawable
    ) :
        SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            replaceImagePlaceholder(BitmapDrawable(textView.resources, resource))
        }

        private fun replaceImagePlaceholder(drawable: BitmapDrawable) {
            // Posting runs the update on the TextView's UI thread, so the width read is its
            // current laid-out size; e.g. width 600 and a 300x200 bitmap give a height of
            // 600*200/300 = 400.
            textView.post {
                val width = textView.width
                // calculating the height so it could be drawn equally sized by width
                val height = width * drawable.intrinsicHeight / drawable.intrinsicWidth
                // setting bounds to both placeholder and drawable
                val rect = Rect(0, 0, width, height)
                drawable.bounds = rect
                this@DrawablePlaceHolder.placeholder.bounds = rect
                this@DrawablePlaceHolder.placeholder.drawable = drawable
                // invalidating text view to call draw on it and this way showing the image
                textView.text = textView.text
                textView.invalidate()
            }
        }
    }

    inner class PlaceholderDrawable : BitmapDrawable() {
        var drawable: Drawable? = null

        /**
         * Draws nothing until a loaded bitmap has been assigned, since the placeholder itself
         * holds no bitmap.
         */
        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }
}
