package com.seldezo.client.core;

import java.util.List;

/**
 * Sends block_contact for the given names in chunks as soon as it is constructed.
 */
class BlockContactRequest extends DeclineContactTask {
   public BlockContactRequest(ClientCore client, List<String> names) {
      super(client);
      this.queue = DeclineContactTask.buildChunks("block_contact", names);
      this.sendNext();
   }
}
