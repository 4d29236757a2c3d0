/*
 * Setting observer that, on each change, queues the contact actions menu's refresh on the given
 * TaskExecutor rather than calling it directly.
 */
package com.seldezo.ui;

import app.device.TaskExecutor;
import settings.SettingObserver;

public final class DeferredCallbackTask implements SettingObserver {
   public final ContactActionsMenu owner;
   public final TaskExecutor queue;

   @Override
   public final void onChanged() {
      ContactActionsMenu menu = this.owner;
      this.queue.submit(menu::refresh);
   }

   public DeferredCallbackTask(ContactActionsMenu owner, TaskExecutor queue) {
      this.owner = owner;
      this.queue = queue;
   }
}
