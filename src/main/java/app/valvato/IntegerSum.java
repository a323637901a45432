/*
 * Stateless singleton RxJava BiFunction that unboxes two Integer arguments and returns their sum,
 * used to add count streams.
 */
package app.valvato;

import io.reactivex.rxjava3.functions.BiFunction;

public final class IntegerSum implements BiFunction {

    public static final IntegerSum INSTANCE = new IntegerSum();

    private IntegerSum() {}

    @Override
    public final Object apply(Object t1, Object t2) {
        return (Integer) t1 + (Integer) t2;
    }
}
