/*
 * A resumable frame for SuspendProducer.emit. invokeSuspend keeps the incoming value in result,
 * sets the top bit of label and calls emit again with a null value and this frame.
 */
package app.flow;

import coroutine.SuspendCallback;
import producer.SuspendProducer;
import suspension.SuspendFrame;

public final class EmitContinuation extends SuspendFrame {
    public Object result;
    public int label;
    public final SuspendProducer owner;

    public EmitContinuation(SuspendProducer producer, SuspendCallback callback) {
        super(callback);
        owner = producer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // set the sign bit before re-entering the suspending call
        label = label | 0x80000000;
        return owner.emit(null, this);
    }
}
