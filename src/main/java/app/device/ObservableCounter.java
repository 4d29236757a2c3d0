package app.device;

import g.a.a.k.a;

public class ObservableCounter {
    protected int count;
    private boolean countChanged;

    private g.a.a.k.e<Boolean> changedSubject;

    private g.a.a.k.e<Integer> countSubject;

    /**
     * Publishes 0 once at construction, matching the initial count.
     */
    public ObservableCounter() {
        g.a.a.k.e<Integer> counts = a.N();
        this.countSubject = counts;
        this.changedSubject = g.a.a.k.b.N();
        counts.f(0);
    }

    public void decrement() {
        boolean changed = false;
        synchronized (this) {
            // Never goes below zero; decrementing at zero neither flags a change nor publishes.
            if (this.count > 0) {
                this.count--;
                this.countChanged = true;
                changed = true;
            }
        }
        if (changed) {
            publish();
        }
    }

    public synchronized int getCount() {
        return this.count;
    }

    public g.a.a.b.y<Integer> getCountData() {
        return this.countSubject;
    }

    public g.a.a.b.y<Boolean> getFlagData() {
        return this.changedSubject;
    }

    public void increment() {
        synchronized (this) {
            this.count++;
            this.countChanged = true;
        }
        publish();
    }

    /**
     * Emits true on the flag stream on every call, even when already set; increment and decrement
     * never emit there.
     */
    public synchronized void markChanged() {
        this.countChanged = true;
        this.changedSubject.f(true);
    }

    public synchronized boolean isChanged() {
        return this.countChanged;
    }

    protected void publish() {
        this.countSubject.f(this.count);
    }

    public boolean setCount(int value) {
        boolean countWasUpdated = false;
        synchronized (this) {
            // The changed flag is cleared even when the value is unchanged; publishing and the
            // return value reflect only a real value change.
            this.countChanged = false;
            if (this.count != value) {
                this.count = value;
                countWasUpdated = true;
            }
        }
        if (countWasUpdated) {
            publish();
        }
        return countWasUpdated;
    }

    @Override
    public String toString() {
        return Integer.toString(this.count);
    }
}
