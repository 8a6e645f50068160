// Stand-ins: the Kotlin standard library's text, collection and object helpers under the names
// the sources call; each hands on to the served kotlin-stdlib.
package unnamed

import java.io.Closeable
import java.nio.charset.Charset

object StringUtils {
    @JvmStatic fun isBlank(s: CharSequence): Boolean = s.isBlank()
    @JvmStatic fun substringBefore(s: String, delimiter: String): String = s.substringBefore(delimiter)
    @JvmStatic fun substringAfter(s: String, delimiter: Char): String = s.substringAfter(delimiter)
    @JvmStatic fun substringAfterOr(s: String, delimiter: String, missing: String): String =
        s.substringAfter(delimiter, missing)
    @JvmStatic fun trimWhitespace(s: CharSequence): CharSequence = s.trim()
    @JvmStatic fun splitByString(s: CharSequence, delimiter: String): List<String> = s.split(delimiter)
    @JvmStatic fun splitByChars(s: CharSequence, delimiters: CharArray): List<String> = s.split(*delimiters)
}

object StringUtil {
    @JvmStatic fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)
}

object StringsHelper {
    @JvmStatic fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean = StringUtil.startsWith(s, prefix, ignoreCase)
}

object StringTools {
    @JvmStatic fun isBlank(s: CharSequence): Boolean = s.isBlank()
    @JvmStatic fun trimEnd(s: String, c: Char): String = s.trimEnd(c)
}

object NumberParser {
    @JvmStatic fun toIntOrNull(s: String): Int? = s.toIntOrNull()
}

object StringParsing {
    @JvmStatic fun toIntOrNull(s: String): Int? = NumberParser.toIntOrNull(s)
}

object TextEncoding {
    @JvmField val DEFAULT: Charset = Charsets.UTF_8
}

object IntCoercer {
    @JvmStatic fun coerceIn(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}

object ListUtils {
    @JvmStatic fun <T> singletonList(value: T): List<T> = listOf(value)
    @JvmStatic fun <T> last(list: List<T>): T = list.last()
}

object SingletonUtils {
    @JvmStatic fun <T> singletonList(value: T): List<T> = ListUtils.singletonList(value)
}

object ArrayUtils {
    @JvmStatic fun <T> listOf(values: Array<T>): List<T> = values.asList()
}

object EmptyCollections {
    @JvmField val LIST: List<Any?> = emptyList()
}

object CollectionSizes {
    @JvmStatic fun sizeOrDefault(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}

/** A pair: key, value. */
class KeyValue(@JvmField val key: Any?, @JvmField val value: Any?)

object MapTools {
    @JvmStatic fun mapOf(pairs: Array<KeyValue>): Map<Any?, Any?> = pairs.associate { it.key to it.value }
}

object MapUtil {
    @JvmStatic fun mapOf(pairs: Array<KeyValue>): Map<Any?, Any?> = MapTools.mapOf(pairs)
}

object ObjectUtil {
    @JvmStatic fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

object CloseUtil {
    @JvmStatic fun closeFinally(resource: Closeable?, cause: Throwable?) {
        if (resource == null) return
        if (cause == null) resource.close()
        else try { resource.close() } catch (t: Throwable) { cause.addSuppressed(t) }
    }
}

object Logger {
    @JvmStatic fun error(message: String): Nothing = throw IllegalStateException(message)
    @JvmStatic fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object ErrorUtil {
    @JvmStatic fun fail(message: String): Nothing = Logger.error(message)
}

/** A lazy value made by the factory it is given. */
class BufferPool(factory: () -> Any?) {
    private val lazyValue = lazy(factory)
    fun getValue(): Any? = lazyValue.value
    fun acquire(): Any? = getValue()
}
