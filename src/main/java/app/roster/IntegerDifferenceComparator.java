/*
 * Stateless RxJava BiFunction singleton that returns the first Integer minus the second, boxed.
 * Both arguments must be non-null Integers.
 */
package app.roster;

public final class IntegerDifferenceComparator implements io.reactivex.rxjava3.functions.BiFunction {
    public static final IntegerDifferenceComparator INSTANCE = new IntegerDifferenceComparator();

    @Override
    public final Object apply(Object left, Object right) {
        Integer first = (Integer) left;
        Integer second = (Integer) right;
        return first.intValue() - second.intValue();
    }

    private IntegerDifferenceComparator() {
    }
}
