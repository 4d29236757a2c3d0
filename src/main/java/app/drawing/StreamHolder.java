/*
 * A final StreamSource subclass built with a null argument whose stream accessors throw
 * AbstractMethodError whenever they are called.
 */
package app.drawing;

import java.io.InputStream;

final class StreamHolder extends StreamSource {
    protected void setStream(InputStream inputStream) {
        throw new AbstractMethodError();
    }

    protected InputStream getStream() {
        throw new AbstractMethodError();
    }

    protected StreamHolder() {
        super(null);
    }
}
