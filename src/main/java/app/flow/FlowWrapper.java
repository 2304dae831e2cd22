/*
 * Collects an upstream flow through a SuspendProducer that is built around this wrapper, a fresh
 * ValueHolder and the caller's emitter. The constructor pairs the upstream with an identity mapper
 * and an equality combiner, each taken from a shared instance. collect either passes on the
 * upstream's suspension marker or, once collection returns directly, returns NoValue.INSTANCE.
 */
package app.flow;

import core.NoValue;
import coroutine.SuspendCallback;
import function.BinaryFunction;
import function.UnaryFunction;
import marker.SuspendMarker;
import producer.SuspendProducer;
import sentinel.Sentinels;
import source.UpstreamFlow;
import support.ValueHolder;

public final class FlowWrapper implements Collectable {
    public final Collectable delegate;
    public final UnaryFunction mapper;
    public final BinaryFunction combiner;

    public FlowWrapper(UpstreamFlow upstream) {
        UnaryFunction unary = UnaryOperation.UNARY_INSTANCE;
        BinaryFunction binary = BinaryOperation.BINARY_INSTANCE;
        delegate = upstream;
        mapper = unary;
        combiner = binary;
    }

    @Override
    public final Object collect(Emitter emitter, SuspendCallback callback) {
        ValueHolder holder = new ValueHolder();
        // start from the placeholder value
        holder.value = Sentinels.NO_VALUE;
        SuspendProducer suspendProducer = new SuspendProducer(this, holder, emitter);
        Object outcome = delegate.collect(suspendProducer, callback);
        // Suspension is passed up unchanged, while any other direct result of the upstream is
        // replaced by NoValue.INSTANCE.
        if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return NoValue.INSTANCE;
    }
}
