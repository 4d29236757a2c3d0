package com.seldezo.client.core;

public final class SubscribeResultTask implements Runnable {
   public final ResultCallback callback;
   public final SubscribeRequest owner;

   @Override
   public final void run() {
      BaseConnection request = this.owner;
      ResultCallback callback = this.callback;
      // A failed subscribe reports onResult(1). Otherwise onComplete is called.
      if (!request.failed) {
         callback.onComplete();
      } else {
         callback.onResult(1);
      }
   }

   public SubscribeResultTask(SubscribeRequest owner, ResultCallback callback) {
      this.owner = owner;
      this.callback = callback;
   }
}
