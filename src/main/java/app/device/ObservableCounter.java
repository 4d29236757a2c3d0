/*
 * Keeps a count under this object's lock and pushes each change to an RxJava BehaviorSubject, so a
 * subscriber gets the latest count on subscribing, starting from 0. A separate PublishSubject
 * emits true only from markChanged. Mutators update under the lock and publish after leaving it;
 * publish re-reads the count, so it emits the current value, which another thread may already have
 * changed.
 */
package app.device;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class ObservableCounter {
    protected int count;
    /**
     * Set by increment, decrement and markChanged; cleared by setCount even when the value is
     * unchanged.
     */
    private boolean countChanged;

    private Subject<Boolean> changedSubject;

    private Subject<Integer> countSubject;

    public ObservableCounter() {
        Subject<Integer> counts = BehaviorSubject.create();
        this.countSubject = counts;
        this.changedSubject = PublishSubject.create();
        counts.onNext(0);
    }

    public void decrement() {
        boolean changed = false;
        synchronized (this) {
            // decrement stops at 0: a count already at 0 is left alone and nothing is published.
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

    public Observable<Integer> getCountData() {
        return this.countSubject;
    }

    public Observable<Boolean> getFlagData() {
        return this.changedSubject;
    }

    public void increment() {
        synchronized (this) {
            this.count++;
            this.countChanged = true;
        }
        publish();
    }

    public synchronized void markChanged() {
        this.countChanged = true;
        this.changedSubject.onNext(true);
    }

    public synchronized boolean isChanged() {
        return this.countChanged;
    }

    protected synchronized void publish() {
        this.countSubject.onNext(this.count);
    }

    /**
     * Returns true and publishes only when value differs; e.g. with count 3, setCount(3) returns
     * false but still clears the changed flag.
     */
    public boolean setCount(int value) {
        boolean countWasUpdated = false;
        synchronized (this) {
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
