// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): connection
// callbacks of IMdaClient.connect.
package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

public interface IMdaServiceConnectionListener {

    void onConnected();

    void onConnectionFailed(MdaSdkResult result);

    void onDisconnected();
}
