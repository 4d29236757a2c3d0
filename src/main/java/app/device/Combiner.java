/*
 * A function of two arguments that merges them into one result of a third type.
 */
package app.device;

public interface Combiner<TParam1, TParam2, TReturn> {
    TReturn combine(TParam1 tparam1, TParam2 tparam2);
}
