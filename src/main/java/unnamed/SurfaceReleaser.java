/*
 * Runs a deferred action on a DeferrableSurface: action 0 closes it, and any other value
 * decrements its use count.
 */
package unnamed;

import androidx.camera.core.impl.DeferrableSurface;

public final class SurfaceReleaser implements Runnable {
    public final int action;
    public final DeferrableSurface surface;

    public SurfaceReleaser(DeferrableSurface deferrableSurface, int i) {
        this.action = i;
        this.surface = deferrableSurface;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.surface.close();
                return;
            default:
                this.surface.decrementUseCount();
                return;
        }
    }
}
