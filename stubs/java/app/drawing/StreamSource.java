package app.drawing;

import java.io.InputStream;

/**
 * Stand-in for the SVG library that the app carries under app.drawing (not served by any registry): the
 * holder of the stream a document is read from.
 */
abstract class StreamSource {
    private InputStream stream;

    protected StreamSource(InputStream stream) {
        this.stream = stream;
    }

    protected void setStream(InputStream stream) {
        this.stream = stream;
    }

    protected InputStream getStream() {
        return stream;
    }
}
