/*
 * String helpers for the UI: turning HTML into styled text, checking file extensions and image
 * types, building preview text and initials, parsing hex colours and formatting conversation-title
 * dates. Most helpers stand alone. bindPreviewText chains cleanUpPreview, which uses
 * fromHtmlCompact and the shared whitespace regex, and hides the TextView when nothing visible is
 * left.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import java.util.Locale
import app.textinput.hide
import app.textinput.show
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

private val whiteSpacePattern = "\\s+".toRegex()

internal fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)

internal fun String.fromHtml(imageGetter: Html.ImageGetter): Spanned {
    // Patch to maintain list items like <ol> and <ul>
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API N the list tags are rewritten by HtmlListTagHandler before parsing with that
        // same handler; older versions parse the unmodified string with the handler.
        val formattedString = HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this)
        Html.fromHtml(formattedString, Html.FROM_HTML_MODE_LEGACY, imageGetter, HtmlListTagHandler())
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this, imageGetter, HtmlListTagHandler())
    }
}

internal fun String.fromHtmlCompact(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Find the last dot in the string (starting at 1 because cannot start with "."), and grab the
 * extension that is next to it.
 */
internal fun String.isExtensionValid(validExtensions: List<String>): Boolean {
    val lastDotIndex = lastIndexOf('.')
    // An index of 0 (a leading dot, as in ".png") or -1 (no dot) gives false. The extension is
    // lowercased, so validExtensions must hold lowercase entries: "photo.JPG" matches "jpg".
    return if (lastDotIndex > 0) {
        val extension = substring(lastDotIndex + 1).toLowerCase()
        validExtensions.contains(extension)
    } else {
        false
    }
}

internal fun String.isImage() = this.contains(other = MIME_IMAGE)

internal fun String.imageUrlExtension(): String? =
        split("/").let {
            if (it.size >= 6) it[5].substringBefore("?").substringAfterLast(".") else null
        }

internal fun String.imageUrlNameAndExtension(): String? =
        split("/").let {
            if (it.size >= 6) it[5].substringBefore("?") else null
        }

internal fun String.isImageFileExtension(): Boolean {
    val lastDotIndex = lastIndexOf('.')
    if (lastDotIndex > 0) {
        val extension = substring(lastDotIndex + 1).toLowerCase()
        when (extension) {
            "png", "bmp", "jpg", "jpeg" -> return true
        }
    }

    return false
}

internal fun String.linkifyWithoutFromHtml(): Spannable = SpannableString(this).apply {
    LinkifyCompat.addLinks(this, Linkify.ALL)
}

internal fun String?.formatName(name: String): String {
    // Replaces every "{{ name }}" placeholder with name; a null receiver yields an empty string.
    return this?.replace("$PARAM_START$PARAM_NAME$PARAM_END", name) ?: ""
}

/**
 * Runs of whitespace, including newlines left by the HTML conversion, collapse to one space, and
 * the ellipsis is added only when visible text remains.
 */
internal fun String.cleanUpPreview(): String = fromHtmlCompact().trim().replace(whiteSpacePattern, " ").let {
    if (it.isNotBlank()) "$it…" else it
}

internal fun String.initials(): String {
    return if (isNotBlank()) {
        // The string is trimmed first, so the first and last parts are never empty: "ada king
        // lovelace" gives "AL".
        val split = trim().split("\\s".toRegex())

        if (split.size == 1) {
            split.first().firstLetterAsCaptial()
        } else if (split.size > 1) {
            split.first().firstLetterAsCaptial() + split.last().firstLetterAsCaptial()
        } else {
            ""
        }
    } else {
        ""
    }
}

/**
 * Requires at least one non-whitespace character, otherwise substring throws.
 */
internal fun String.firstLetterAsCaptial(): String = this.trim().substring(0, 1).capitalize()

internal fun String.parseColor(): Int {
    if (get(0) != '#') {
        throw IllegalArgumentException("Unknown color")
    }

    // A non-hex digit makes toLong throw NumberFormatException.
    var color = substring(1).toLong(16)
    if (length == 7) {
        // "#RRGGBB" gets a fully opaque alpha: "#336699" becomes 0xFF336699. "#AARRGGBB" keeps its
        // own alpha, and any other length throws.
        color = color or -0x1000000L
    } else if (length != 9) {
        throw IllegalArgumentException("Unknown color")
    }

    return color.toInt()
}

internal fun String.toSpannableStringBuilder(): SpannableStringBuilder = SpannableStringBuilder(this)

/**
 * Matches the exact MIME type "image/gif" or the bare extension "gif" in any case.
 */
internal fun String.isGif() = this == MIME_GIF || this.toLowerCase(Locale.ROOT) == GIF

private fun Int.dayNumberSuffix(): String {
    // 11th, 12th and 13th don't follow the last-digit rule
    if (this in 11..13) return "th"
    // Falls to the last digit for all other days: 22 gives "nd", 31 gives "st", while 12 was
    // caught above as "th".
    return when (this % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

internal fun String.formatForConversationTitle(): String {
    // The string must be an ISO-8601 instant; it is read in UTC, so day 2 renders as " 2nd"
    // followed by the month name and year, with a leading space.
    val dateTimeToFormat = LocalDateTime.ofInstant(Instant.parse(this), ZoneOffset.UTC)
    return DateTimeFormatter.ofPattern(" d'${dateTimeToFormat.dayOfMonth.dayNumberSuffix()}' MMMM yyyy").format(dateTimeToFormat)
}

internal fun bindPreviewText(
        previewText: String?,
        previewTV: TextView
) = previewText?.cleanUpPreview().let {
    // A plain let, not ?.let, so a null preview reaches isNullOrBlank and hides the view.
    if (it.isNullOrBlank()) previewTV.hide() else {
        previewTV.text = it
        previewTV.show()
    }
}

private const val PARAM_START = "{{ "
private const val PARAM_END = " }}"
private const val PARAM_NAME = "name"
private const val MIME_IMAGE = "image"
private const val MIME_GIF = "image/gif"
private const val GIF = "gif"

internal fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
