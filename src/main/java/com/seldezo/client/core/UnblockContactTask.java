/*
 * Queues unblock_contact messages, chunked by DeclineContactTask.buildChunks, for the given names
 * and starts sending them.
 */
package com.seldezo.client.core;

import java.util.List;

class UnblockContactTask extends DeclineContactTask {
   public UnblockContactTask(ClientCore core, List<String> list) {
      super(core);
      this.queue = DeclineContactTask.buildChunks("unblock_contact", list);
      this.sendNext();
   }
}
