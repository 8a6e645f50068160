// Stand-ins: the pieces of the Kotlin standard library's split-by-delimiters sequence that the
// sources name (ranges of a text between any of the delimiters).
package unnamed

/** A source with a predicate (or a delimiter matcher). */
class MappedSequence(@JvmField val source: Any?, @JvmField val predicate: Any?, @Suppress("UNUSED_PARAMETER") kind: Int)

class DelimiterMatcher(@Suppress("UNUSED_PARAMETER") kind: Int, @JvmField val delimiters: List<String>)

interface BooleanPredicate {
    fun invoke(value: Any?): Boolean
}

interface FilterIterable

/** An index range, first to last inclusive. */
class IndexSpan(@JvmField val first: Int, @JvmField val last: Int)

/** The ranges of the sequence's text between its delimiters. */
class SequenceView(private val sequence: MappedSequence) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> =
        SequenceViewIterator(sequence.source as CharSequence, (sequence.predicate as DelimiterMatcher).delimiters)
}

class SequenceViewIterator(private val text: CharSequence, private val delimiters: List<String>) : Iterator<Any?> {
    private var start = 0
    private var done = false

    override fun hasNext() = !done

    override fun next(): Any? {
        if (done) throw NoSuchElementException()
        val hit = text.findAnyOf(delimiters, start)
        if (hit == null || hit.second.isEmpty()) {
            done = true
            return IndexSpan(start, text.length - 1)
        }
        return IndexSpan(start, hit.first - 1).also { start = hit.first + hit.second.length }
    }
}

/** Iterates the elements of a sequence's view. */
class SequenceIterator(sequence: MappedSequence) : Iterator<Any?> by SequenceView(sequence).iterator()
