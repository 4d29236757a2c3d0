/*
 * A single-argument function from one type to another.
 */
package app.device;

public interface Transform<TParam, TReturn> {
    TReturn apply(TParam tparam);
}
