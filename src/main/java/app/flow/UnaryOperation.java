/*
 * An identity function object with arity 1 that returns its argument unchanged, exposed as a
 * shared instance.
 */
package app.flow;

import function.UnaryFunction;

import support.FixedArityFunction;

public final class UnaryOperation extends FixedArityFunction implements UnaryFunction {
    public static final UnaryOperation UNARY_INSTANCE = new UnaryOperation(1);

    public UnaryOperation(int i) {
        super(i);
    }

    @Override
    public final Object transform(Object obj) {
        return obj;
    }
}
