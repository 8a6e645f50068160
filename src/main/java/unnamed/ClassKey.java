/*
 * Wraps a Class so it can serve as a map key: equality and hash follow the wrapped Class alone,
 * and toString notes that Kotlin reflection is unavailable.
 */
package unnamed;

public final class ClassKey implements ClassBasedContainer {

    public final Class type;

    public ClassKey(Class cls) {
        this.type = cls;
    }

    @Override
    public final boolean equals(Object obj) {
        // The type must be non-null; any other ClassKey wrapping the same Class counts as equal.
        return (obj instanceof ClassKey) && this.type.equals(((ClassKey) obj).type);
    }

    @Override
    public final int hashCode() {
        return this.type.hashCode();
    }

    @Override
    public final String toString() {
        return this.type.toString() + " (Kotlin reflection is not available)";
    }
}
