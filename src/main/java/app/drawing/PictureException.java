/*
 * An unchecked exception that wraps another throwable as its cause.
 */
package app.drawing;

public class PictureException extends RuntimeException {
    public PictureException(Throwable thr) {
        super(thr);
    }
}
