/*
 * Stateless RxJava BiFunction singleton that adds two Integer arguments and returns the boxed sum.
 * A null or non-Integer argument throws during the cast or the unboxing.
 */
package app.roster;

public final class IntegerSumOperator implements io.reactivex.rxjava3.functions.BiFunction {
    public static final IntegerSumOperator INSTANCE = new IntegerSumOperator();

    @Override
    public final Object apply(Object left, Object right) {
        Integer first = (Integer) left;
        Integer second = (Integer) right;
        int firstValue = first;
        return second.intValue() + firstValue;
    }

    private IntegerSumOperator() {
    }
}
