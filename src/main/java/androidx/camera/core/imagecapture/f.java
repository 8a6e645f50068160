/*
 * Wraps a ProcessingNode as a ValueConsumer for InputPacket values. The tag set in the constructor
 * chooses between two static ProcessingNode helpers, tag 0 or any other value.
 */
package androidx.camera.core.imagecapture;

import unnamed.ValueConsumer;

public final class f implements ValueConsumer {
    public final int a;
    public final ProcessingNode b;

    public f(ProcessingNode processingNode, int i) {
        this.a = i;
        this.b = processingNode;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.a;
        ProcessingNode processingNode = this.b;
        // The cast runs before the switch, so every tag needs an InputPacket and any other value
        // throws ClassCastException here.
        ProcessingNode.InputPacket inputPacket = (ProcessingNode.InputPacket) obj;
        switch (i) {
            case 0:
                ProcessingNode.b(processingNode, inputPacket);
                return;
            default:
                ProcessingNode.d(processingNode, inputPacket);
                return;
        }
    }
}
