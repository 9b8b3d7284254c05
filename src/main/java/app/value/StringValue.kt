/*
 * Wraps a String as a Value, with equality and hashing based only on the text.
 */
package app.value

class StringValue(override val value: String) : Value {
    override fun toString() = value

    override fun equals(other: Any?): Boolean = this === other || (other is StringValue && value == other.value)

    override fun hashCode(): Int = value.hashCode()
}
