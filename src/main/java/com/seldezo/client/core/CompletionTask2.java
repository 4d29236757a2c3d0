package com.seldezo.client.core;

public final class CompletionTask2 implements Runnable {
   public final ResultCallback2 callback;
   public final SubscribeRequest owner;

   @Override
   public final void run() {
      BaseConnection request = this.owner;
      ResultCallback2 callback = this.callback;
      // A failed subscribe reports onResult(1). Otherwise onComplete is called.
      if (!request.failed) {
         callback.onComplete();
      } else {
         callback.onResult(1);
      }
   }

   public CompletionTask2(SubscribeRequest owner, ResultCallback2 callback) {
      this.owner = owner;
      this.callback = callback;
   }
}
