package app.config

import sb.c_2

/**
 * A [Comparator] implementation that compares strings in reverse order.
 */
internal class ReverseStringComparator<T> : kotlin.Comparator<T> {
	/**
	 * Both arguments must be Strings; any other type throws ClassCastException.
	 */
	override fun compare(o1: T, o2: T): Int {
		// Arguments are swapped to invert the natural order
		return c_2.a(o2 as String, o1 as String)
	}
}
