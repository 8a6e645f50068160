/*
 * Continuation that holds the saved state of a SuspendingTask's execute call, so that call can be
 * resumed later with a result.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendStateMachine extends ContinuationBase {
    public Object result;

    public int resumeFlags;

    public final SuspendingTask flow;

    public SuspendingTask source;

    public Object savedValue;

    public SuspendStateMachine(SuspendingTask task, Continuation continuation) {
        super(continuation);
        this.flow = task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Marks the re-entry by setting the highest bit of resumeFlags, then calls execute again
        // with this same object.
        this.resumeFlags |= Integer.MIN_VALUE;
        return this.flow.execute(null, this);
    }
}
