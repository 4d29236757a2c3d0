/*
 * Pairs a signaled flag with this object's monitor so one thread can wait with a timeout and
 * another can wake it. Waiting never looks at the flag, so callers check isSignaled after waking,
 * since wait can also return on timeout or spuriously; setAndSignal sets the flag and wakes
 * waiters in one synchronized step.
 */
package app.device;

public class Gate {

    private boolean signaled;

    /**
     * notifyAll needs the caller to hold this object's monitor; without it the resulting exception
     * is swallowed and no waiter wakes.
     */
    public void signal() {
        try {
            notifyAll();
        } catch (Throwable th) {
        }
    }

    public synchronized void signalAll() {
        try {
            notifyAll();
        } catch (Throwable th) {
        }
    }

    /**
     * A timeout of 0 waits until notified; an interrupt is swallowed, so the caller cannot tell it
     * from a wake-up.
     */
    public synchronized void waitFor(long timeout) {
        try {
            wait(timeout);
        } catch (Throwable th) {
        }
    }

    /**
     * Same monitor precondition as signal; interrupts and timeouts return silently.
     */
    public void await(long timeout) {
        try {
            wait(timeout);
        } catch (Throwable th) {
        }
    }

    public boolean isSignaled() {
        return this.signaled;
    }

    public void clear() {
        this.signaled = false;
    }

    public synchronized void clearSync() {
        this.signaled = false;
    }

    public void markSignaled() {
        this.signaled = true;
    }

    public synchronized void setAndSignal() {
        this.signaled = true;
        try {
            notifyAll();
        } catch (Throwable th) {
        }
    }
}
