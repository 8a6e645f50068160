// Stand-in for library internals, only what callers use.
package unnamed;

import kotlin.coroutines.Continuation;

public interface SuspendingTask {
    Object execute(Object value, Continuation continuation);
}
