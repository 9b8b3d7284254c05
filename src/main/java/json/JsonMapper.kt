package json

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** The SDK's one Moshi instance, and string parsers over it. */
object JsonMapper {
    @JvmField
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun <T> parserFor(type: Class<T>): Parser<T> = Parser { json -> moshi.adapter(type).fromJson(json) }

    fun interface Parser<T> {
        fun parse(json: String): T?
    }
}
