/*
 * Casts each value to ItemActions and calls close2 on it; one shared stateless instance serves
 * every caller, and a value of another type fails with ClassCastException.
 */
package com.seldezo.ui;

import app.session.ValueConsumer;

public final class ConsumerHolder implements ValueConsumer {
     public static final ConsumerHolder INSTANCE = new ConsumerHolder();

     @Override
     public final void accept(Object value) {
          int noValue = SeldezoBaseApplication.NO_VALUE;
          ((ItemActions)value).close2();
     }

     private ConsumerHolder() {
     }
}
