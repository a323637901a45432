package app.valvato;

import app.function.BinaryOperator;

public final class IntegerSum implements BinaryOperator {

    public static final IntegerSum INSTANCE = new IntegerSum();

    private IntegerSum() {}

    @Override
    public final Object apply(Object t1, Object t2) {
        // Both arguments must be Integer: null throws NullPointerException on unboxing, and other
        // types throw ClassCastException.
        return (Integer) t1 + (Integer) t2;
    }
}
