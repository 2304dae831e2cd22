/*
 * A two-argument function object, with arity 2, that answers whether its arguments are equal by
 * calling Equality.areEqual, exposed as a shared instance.
 */
package app.flow;

import function.BinaryFunction;

import support.Equality;
import support.FixedArityFunction;

public final class BinaryOperation extends FixedArityFunction implements BinaryFunction {
    public static final BinaryOperation BINARY_INSTANCE = new BinaryOperation(2);

    public BinaryOperation(int i) {
        super(i);
    }

    @Override
    public final Object combine(Object obj, Object obj2) {
        return Equality.areEqual(obj, obj2);
    }
}
