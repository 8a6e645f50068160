// Stand-in for library internals, only what callers use.
package unnamed;

public interface ValueConsumer {
    void accept(Object obj);
}
