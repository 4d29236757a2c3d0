// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): failure of an
// SDK call; unchecked, as MdaClient throws it from methods that declare nothing.
package com.zenvovo.imda.sdk.exceptions;

public class MdaSdkException extends RuntimeException {

    public MdaSdkException(String message) {
        super(message);
    }

    public MdaSdkException(Throwable cause) {
        super(cause);
    }
}
