/*
 * Receiver for one value per emit call, which also takes a SuspendCallback.
 */
package app.flow;

import coroutine.SuspendCallback;

public interface Emitter {
    Object emit(Object obj, SuspendCallback callback);
}
