// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): receives the
// identity service's events.
package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaEvent;

public interface IMdaEventsListener {

    void onEvent(MdaEvent event);
}
