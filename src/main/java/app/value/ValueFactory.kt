/*
 * Creates Values; both factory methods wrap the given name in a StringValue.
 */
package app.value

object ValueFactory {

    fun createValue(name: String): Value = StringValue(name)

    fun createValueAlias(name: String): Value = StringValue(name)
}
