/*
 * Lists the actions that can be applied to a message.
 */
package com.seldezo.client.core.incoming

enum class MessageAction {
    COPY,
    DELETE,
    MEDIA_CONTROL,
    SHARE
}
