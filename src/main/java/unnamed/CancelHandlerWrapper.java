package unnamed;

import java.util.concurrent.ScheduledFuture;

public final class CancelHandlerWrapper implements CancellationCallback {
    public final int kind;
    public final Object payload;

    public CancelHandlerWrapper(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    public final String toString() {
        switch (this.kind) {
            case 0:
                return "CancelFutureOnCancel[" + ((ScheduledFuture) this.payload) + "]";
            case 1:
                return "CancelHandler.UserSupplied[" + ((UserCancelHandler) this.payload).getClass().getSimpleName() + "@" + DebugStrings.hexAddress(this) + "]";
            default:
                return "DisposeOnCancel[" + ((DisposeHandle) this.payload) + "]";
        }
    }
}
