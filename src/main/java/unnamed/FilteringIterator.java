/*
 * Lazily walks the source sequence of a MappedSequence and yields only the elements for which the
 * sequence's predicate returns false. state is -1 when nothing has been looked up yet, 1 when
 * nextItem holds the next element, and 0 when the source is exhausted. Both hasNext and next look
 * ahead only when state is -1, so calling hasNext repeatedly never skips an element.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator, FilterIterable {
    public int state = -1;
    public Object nextItem;
    public final MappedSequence sequence;
    public final Iterator sourceIterator;

    public FilteringIterator(MappedSequence mappedSequence) {
        this.sequence = mappedSequence;
        // Casts the sequence's source to MappedSequence, so a source of another type fails here
        // with ClassCastException.
        this.sourceIterator = new SequenceIterator((MappedSequence) mappedSequence.source);
    }

    // Yüklemi sağlamayan bir sonraki öğeyi arar
    public final void computeNext() {
        while (this.sourceIterator.hasNext()) {
            Object next = this.sourceIterator.next();
            if (!((Boolean) ((BooleanPredicate) this.sequence.predicate).invoke(next)).booleanValue()) {
                this.nextItem = next;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            computeNext();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1) {
            computeNext();
        }
        if (this.state != 0) {
            Object obj = this.nextItem;
            // Clears the reference to the returned element and resets state to -1, so the next
            // call searches again.
            this.nextItem = null;
            this.state = -1;
            return obj;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
