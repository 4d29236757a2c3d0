/*
 * A stateless singleton ValueConsumer that casts each item to AlertListener and calls
 * onAlertCompleted on it; a non-AlertListener item fails the cast.
 */
package com.seldezo.ui;

import app.session.ValueConsumer;

public final class AlertCompletionConsumer implements ValueConsumer {
   public static final AlertCompletionConsumer INSTANCE = new AlertCompletionConsumer();

   private AlertCompletionConsumer() {
   }

   @Override
   public final void accept(Object item) {
      AlertListener listener = (AlertListener)item;
      listener.onAlertCompleted();
   }
}
