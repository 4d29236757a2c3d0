/*
 * Runs one of two actions on a SignInTimeoutState each time the consumer is called; the kind given
 * at construction picks the action, and the accepted value itself is never used.
 */
package app.callback;

import io.reactivex.rxjava3.functions.Consumer;


/**
 * A consumer that forwards to a {@link SignInTimeoutState}; the kind selects the action.
 *
 */
public final class ForwardingConsumer implements Consumer<Object> {
    @Override
    public final void accept(Object o) {
        switch (kind) {
            case 0: {
                SignInTimeoutState.setActive((SignInTimeoutState)target, false);
                break;
            }
            case 1: {
                ((SignInTimeoutState)target).handleEvent();
                break;
            }
            default:
                // Any kind other than 0 or 1 throws a NullPointerException, since it throws null.
                throw null;
        }
    }

    public ForwardingConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;
}
