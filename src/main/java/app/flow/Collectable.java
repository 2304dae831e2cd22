/*
 * Contract for a source that pushes its values into an Emitter.
 */
package app.flow;

import coroutine.SuspendCallback;

public interface Collectable {
    Object collect(Emitter collector, SuspendCallback callback);
}
