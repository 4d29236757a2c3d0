package app.session;

/**
 * Consumes a single value.
 */
public interface ValueConsumer<TParam>
{
    /**
     * Receives one value; the meaning of null is left to the implementation.
     */
    void accept(TParam param);
}
