package app.config


/**
 * A [Comparator] implementation that compares strings in reverse order.
 */
internal class ReverseStringComparator<T> : kotlin.Comparator<T> {
	/**
	 * Both arguments must be Strings; any other type throws ClassCastException.
	 */
	override fun compare(o1: T, o2: T): Int {
		// Arguments are swapped to invert the natural order
		return compareValues(o2 as String, o1 as String)
	}
}
