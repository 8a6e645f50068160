/*
 * A Runnable that carries one deferred LiveDataObservable step so it can be posted to an executor.
 * Each constructor fixes the tag itself, so the argument types chosen at construction decide which
 * branch run takes.
 */
package androidx.camera.core.impl;

public final class a implements Runnable {
    public final int c;
    public final LiveDataObservable.LiveDataObserverAdapter d;
    public final Object e;

    /**
     * Tag 1: run later passes this Result to the adapter class's static helper, and field e holds
     * the Result.
     */
    public a(LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter, LiveDataObservable.Result result) {
        this.c = 1;
        this.d = liveDataObserverAdapter;
        this.e = result;
    }

    @Override
    public final void run() {
        int i = this.c;
        Object obj = this.e;
        LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter = this.d;
        switch (i) {
            case 0:
                LiveDataObservable.a((LiveDataObservable) obj, liveDataObserverAdapter);
                return;
            default:
                LiveDataObservable.LiveDataObserverAdapter.a(liveDataObserverAdapter, (LiveDataObservable.Result) obj);
                return;
        }
    }

    /**
     * Tag 0: field e holds the observable instead of a Result, and run passes it with the adapter
     * to LiveDataObservable's static helper.
     */
    public a(LiveDataObservable liveDataObservable, LiveDataObservable.LiveDataObserverAdapter liveDataObserverAdapter) {
        this.c = 0;
        this.e = liveDataObservable;
        this.d = liveDataObserverAdapter;
    }
}
