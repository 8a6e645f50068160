// Stand-in for library internals, only what callers use.
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class ContinuationBase implements Continuation<Object> {
    public ContinuationBase(Continuation continuation) {}

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    /**
     * Resuming does nothing in this stub, unlike Kotlin's own compiled continuations, which run
     * invokeSuspend when resumed.
     */
    @Override
    public void resumeWith(Object result) {}
}
