package app.roster;

/**
 * Stateless singleton that adds two Integers. A null operand throws on unboxing.
 */
public final class IntegerSumOperator implements g.a.a.d.c {
    public static final IntegerSumOperator INSTANCE = new IntegerSumOperator();

    @Override
    public final Object a(Object left, Object right) {
        Integer first = (Integer) left;
        Integer second = (Integer) right;
        int firstValue = first;
        return second.intValue() + firstValue;
    }

    private IntegerSumOperator() {
    }
}
