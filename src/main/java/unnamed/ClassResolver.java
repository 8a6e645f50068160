/*
 * Contract for finding the adapter for a class and for asking whether a class is supported.
 */
package unnamed;

public interface ClassResolver {
    ResolvedAdapter findAdapter(Class cls);

    boolean supportsType(Class cls);
}
