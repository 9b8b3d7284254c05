package com.melvinia.beacon.internal.ui.extensions

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Html.fromHtml drops list markup; the list tags are renamed so that this handler sees them and
 * writes each item on its own line, numbered in an ordered list and bulleted otherwise.
 */
internal class HtmlListTagHandler : Html.TagHandler {
    private val lists = ArrayDeque<Int>() // item count of each open list, -1 for a bullet list

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag) {
            UL -> if (opening) lists.addLast(-1) else lists.removeLastOrNull()
            OL -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            LI -> if (opening) {
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                val count = lists.removeLastOrNull() ?: -1
                output.append("  ".repeat(maxOf(lists.size, 0)))
                if (count < 0) output.append("• ") else output.append("${count + 1}. ")
                lists.addLast(if (count < 0) count else count + 1)
            } else if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
        }
    }

    companion object {
        private const val UL = "beacon_ul"
        private const val OL = "beacon_ol"
        private const val LI = "beacon_li"

        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$UL>")
            .replace(Regex("<(/?)ol(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$OL>")
            .replace(Regex("<(/?)li(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$LI>")
    }
}
