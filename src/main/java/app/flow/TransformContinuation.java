/*
 * A resumable frame for FlowEmission.emitAll. Its public fields keep the collector, source,
 * options and buffered flag, while invokeSuspend records the incoming value, sets the top bit of
 * label and calls emitAll with null and false arguments and this frame.
 */
package app.flow;

import coroutine.SuspendCallback;
import emitting.FlowEmission;
import pipeline.CollectOptions;
import pipeline.FlowSource;
import suspension.SuspendFrame;

public final class TransformContinuation extends SuspendFrame {
    public Emitter collector;
    public FlowSource source;
    public CollectOptions options;
    public boolean buffered;
    public Object value;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        value = obj;
        // set the sign bit before re-entering the suspending call
        label = label | 0x80000000;
        return FlowEmission.emitAll(null, null, false, this);
    }

    public TransformContinuation(SuspendCallback callback) {
        super(callback);
    }
}
