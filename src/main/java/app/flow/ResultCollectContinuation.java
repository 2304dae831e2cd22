/*
 * A resumable frame for ResultOwner.collect. invokeSuspend stores the incoming object in value,
 * sets the top bit of flags and calls collect again with a null first argument and this frame.
 */
package app.flow;

import coroutine.SuspendCallback;
import pipeline.FlowState;
import suspension.SuspendFrame;

public final class ResultCollectContinuation extends SuspendFrame {
    public FlowState result;
    public Object value;
    public int flags;
    public final ResultOwner owner;

    public ResultCollectContinuation(ResultOwner resultOwner, SuspendCallback callback) {
        super(callback);
        owner = resultOwner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        value = obj;
        // set the sign bit before re-entering the suspending call
        flags = flags | 0x80000000;
        return owner.collect(null, this);
    }
}
